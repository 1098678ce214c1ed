/*
 * Runs the navigation panel. onCreateView binds the panel's views and wires each button, and
 * onResume redraws the header from the login data held by the MyApp application object. The
 * schedule, favourites and history buttons open their screen and finish the host activity, so
 * backing out of those screens does not return here. The avatar opens Preferences when tel, pin,
 * empresa and nombre are all set, and the login/sign-up screen otherwise. Log-out deletes the
 * stored credential files, clears MyApp and closes the host, and onActivityResult puts a picked
 * image into the avatar.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class MainNavegationFragment extends Fragment{
    ImageButton btnSchedule,
                btnFav,
                btnHistory,
                ibClose;

    RoundedImageView btnLogIn;
    Button btnLogOut;

    TextView tvPlaceholder;
    TextView tvUserName;

    private Context mContext;
    /**
     * Request code matched in onActivityResult; only a result with this code (1) and RESULT_OK
     * changes the avatar.
     */
    private int PICK_IMAGE_REQUEST = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_navegation, container, false);
        // Kept for building the Preferences intent; getActivity() returns the host only while the
        // fragment is attached, which holds throughout onCreateView.
        mContext = getActivity();

        btnSchedule = (ImageButton)rootView.findViewById(R.id.btnSchedule);
        btnFav = (ImageButton)rootView.findViewById(R.id.btnFav);
        btnHistory = (ImageButton)rootView.findViewById(R.id.btnHistory);
        btnLogIn = (RoundedImageView)rootView.findViewById(R.id.btnLogIn);
        ibClose = (ImageButton)rootView.findViewById(R.id.ibClose);
        tvPlaceholder = (TextView)rootView.findViewById(R.id.tvPlaceholder);
        tvUserName = (TextView)rootView.findViewById(R.id.tvUserName);
        btnLogOut = (Button)rootView.findViewById(R.id.btnLogOut);

        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(),ScheduleServices.class));
                getActivity().finish();
            }
        });

        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), FavoriteAddresses.class));
                getActivity().finish();
            }
        });

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ServicesHistory.class));
                getActivity().finish();
            }
        });

        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four values must be non-null to count as logged in, the same rule onResume
                // uses for the header; this branch keeps the host open, unlike the login branch,
                // which finishes it.
                if(((MyApp)getActivity().getApplication()).getTel() != null
                        && ((MyApp)getActivity().getApplication()).getPin() != null
                        && ((MyApp)getActivity().getApplication()).getEmpresa() != null
                        && ((MyApp)getActivity().getApplication()).getNombre() != null) {

                    Intent intent = new Intent(mContext, Preferences.class);
                    startActivityForResult(intent, 0);

                }else{
                    startActivity(new Intent(getContext(), LoginSignup.class));
                    getActivity().finish();
                }
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        btnLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The files are removed first and then the values held by MyApp, so neither store
                // still holds credentials once the host finishes.
                borrarArchivos();
                ((MyApp)getActivity().getApplication()).clear();

                Toast.makeText(getActivity(), getString(R.string.deleted_credentials),Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every return to the panel, so a login or log-out made on another screen shows
        // here without rebuilding the view.
        String tel = ((MyApp)getActivity().getApplication()).getTel();
        String pin = ((MyApp)getActivity().getApplication()).getPin();
        String empresa = ((MyApp)getActivity().getApplication()).getEmpresa();
        String nombre = ((MyApp)getActivity().getApplication()).getNombre();
        String avatar_url = ((MyApp)getActivity().getApplication()).getAvatar();
        // Like the login button, this check takes nombre too, so the header and the avatar agree.
        if ((tel != null) && (pin != null) && (empresa != null) && (nombre != null)){
            // A null or empty URL keeps whatever image the avatar already shows; cab_trans is
            // shown while the image loads and if the load fails.
            if(avatar_url != null && avatar_url.length() > 0) {
                Picasso.with(getContext()).load(avatar_url).placeholder(R.drawable.cab_trans).error(R.drawable.cab_trans).into(btnLogIn);
            }
            tvUserName.setText(nombre);
            tvPlaceholder.setVisibility(View.GONE);
            tvUserName.setVisibility(View.VISIBLE);
            btnLogOut.setVisibility(View.VISIBLE);
        }else{
            tvPlaceholder.setVisibility(View.VISIBLE);
            tvUserName.setVisibility(View.GONE);
            btnLogOut.setVisibility(View.GONE);
        }
        super.onResume();
    }

    // Deletes the locally stored credential files
    private void borrarArchivos(){
        // Each delete has its own try block, so a failure on one file does not stop the other two;
        // File.delete returns false instead of throwing when a file does not exist, so missing
        // files are passed over silently.
        String directorio = getActivity().getFilesDir().getAbsolutePath();
        try {
            File file = new File(directorio + "/keystore");
            file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            File file = new File(directorio + "/settings.dat");
            file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            File file = new File(directorio + "/ciphertext");
            file.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All of these must hold: request code 1, RESULT_OK, and an Intent that carries a Uri. A
        // cancelled pick or any other request code leaves the avatar as it is.
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null){
            Uri uri = data.getData();
            try {
                // Decodes the whole image through the ContentResolver on the main thread; an
                // unreadable Uri raises IOException, and its message is shown as a toast while the
                // avatar stays unchanged.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),uri);
                btnLogIn.setImageBitmap(bitmap);
            }catch (IOException iex){
                Toast.makeText(getActivity(), iex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
