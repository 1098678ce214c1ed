/*
 * Shows the waiting screen for a requested cab: the service id, an optional advertisement banner
 * and a cab image that spins without end. A ThreadDatosTaxi started in onCreateView with the
 * intent extras reports the service state to handlerTaxi. The handler opens the next screen or
 * shows a message, then closes the activity, and onDestroy interrupts that thread. The cancel
 * button asks for confirmation, opens CancelServiceReason when there is a service, and closes the
 * screen. It also sets yocancel so that a later cancellation report is not shown to the user as
 * the taxi's doing.
 */
package com.fenroLix.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadDatosTaxi;
import com.fenroLix.items.Servicio;

public class SearchingCabFragment extends Fragment {

    private ImageView banner;
    private ImageView ivCabSpin;
    private ThreadDatosTaxi mThread;
    private Bundle mExtras;
    private Servicio service;
    private ProgressDialog pDialog;
    private Context mContext;
    private static final float ROTATE_FROM = 0.0f;
    /**
     * Ten full turns counterclockwise over the 8 second duration, 450 degrees per second, around
     * the view's centre.
     */
    private static final float ROTATE_TO = -10.0f * 360.0f;
    XmlBuilder xmlb;
    XMLParser xmlp;
    /**
     * Set when the user cancels, either here or from SearchingCab, which writes the field
     * directly; handlerTaxi reads it on T_CANCELADO. It is reset to false each time the view is
     * created.
     */
    boolean yocancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_searching_cab, container, false);
        // The extras come from the activity's intent, the same bundle SearchingCab uses for its
        // cancel request.
        mExtras = getActivity().getIntent().getExtras();
        mContext = getActivity();
        yocancel = false;

        TextView tvServiceId = (TextView) rootView.findViewById(R.id.tvServiceId);
        if(mExtras != null){
            service = mExtras.getParcelable("service");
            // The id is appended to the text set in the layout, so a label followed by service
            // 1234 reads as the label, a space and 1234.
            tvServiceId.setText(tvServiceId.getText().toString() + " " + service.servicio_id);
            tvServiceId.setVisibility(View.VISIBLE);
        } else {
            tvServiceId.setVisibility(View.GONE);
        }

        banner = (ImageView) rootView.findViewById(R.id.banner);
        ivCabSpin = (ImageView) rootView.findViewById(R.id.ivCabSpin);

        // With no service the banner is hidden. A service with an empty banner address leaves the
        // view as laid out, and a non-empty address is loaded by DownloadImageTask.
        if(service != null){
            if (!service.advertisement_banner.equals(""))
                new DownloadImageTask(banner).execute(service.advertisement_banner);
        } else {
            banner.setVisibility(View.GONE);
        }
        RotateAnimation r = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        r.setDuration(8 * 1000);
        // Repeats with no count, so the spin only stops when the view goes away.
        r.setRepeatCount(Animation.INFINITE);

        ivCabSpin.startAnimation(r);

        // The thread receives the raw extras, which may be null, and reports each state change to
        // handlerTaxi below.
        mThread = new ThreadDatosTaxi(mContext, handlerTaxi, mExtras);
        mThread.start();

        Button btnSalir = (Button) rootView.findViewById(R.id.btnCancelService);
        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarServicio();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The status thread ends with the screen; a new screen starts its own.
        mThread.interrupt();
        super.onDestroy();
    }

    private Handler handlerCancelar = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Tags.CONEXION_CORRECTA)  // OK
            {
                yocancel = true;
            } else if (msg.what == Tags.SERVER_ERROR)
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    };

    private void cancelarServicio()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_exit_service)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Without extras there is no service to cancel, so the screen only closes.
                        if (mExtras != null) {
                            // CancelServiceReason gets the phone under the key phone rather than
                            // telefono, plus pin and id.
                            Bundle mBundle = new Bundle();
                            mBundle.putString("phone", mExtras.getString("telefono"));
                            mBundle.putString("pin", mExtras.getString("pin"));
                            mBundle.putString("id", mExtras.getString("id"));
                            startActivityForResult(new Intent(mContext, CancelServiceReason.class).putExtras(mBundle), 0);
                        }
                        // yocancel is set even without extras. The activity finishes right after
                        // starting the reason screen, so this screen does not wait for that
                        // screen's result.
                        yocancel = true;

                        getActivity().finish();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each recognised code acts and then closes the activity; an unrecognised code only shows the
     * connection error, and the screen stays open.
     */
    private Handler handlerTaxi = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (pDialog != null)
                pDialog.dismiss();

            // A report already on its way when the screen closed finds no activity to act on.
            if (getActivity() == null)
                return;

            if (msg.what == Tags.NO_TAXIS) // No hay taxis disponibles
            {
                // CabsNotAvailable gets the same extras this screen was started with.
                startActivityForResult(new Intent(mContext, CabsNotAvailable.class).putExtras(mExtras), 0);
                getActivity().finish();
            } else if (msg.what == Tags.TAXI_CONFIRMADO) // Hay un taxi asignado
            {
                // For a confirmed taxi the thread supplies a bundle in msg.obj, and OnHisWay gets
                // that bundle instead of the original extras.
                startActivityForResult(new Intent(mContext, OnHisWay.class).putExtras((Bundle) msg.obj), 0);
                getActivity().finish();
            } else if(msg.what == Tags.T_CANCELADO)
            {
                // Only a cancellation the user did not make leads to TaxiHasCanceledService; after
                // the user's own cancellation, the screen just closes.
                if (!yocancel)
                    startActivityForResult(new Intent(mContext, TaxiHasCanceledService.class).putExtras(mExtras), 0);

                if(getActivity() != null)
                    getActivity().finish();
            }
            else if(msg.what == Tags.FIN_SERVICIO){
                // Service finished: a toast is shown and the screen closes with no further screen.
                Toast.makeText(mContext, getString(R.string.taxi_on_the_door_sectext), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            else if (msg.what == Tags.SERVER_ERROR){
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            else if (msg.what == Tags.CONEXION_ERROR){
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
            else
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    };

}
