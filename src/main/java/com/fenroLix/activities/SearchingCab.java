/*
 * Hosts SearchingCabFragment while a cab is searched for, and turns the Back key into a request to
 * cancel the service. After the user confirms, the phone, PIN and service id from the launching
 * intent go to /servicios/cancelar_usuario on a ThreadConexion. handlerCancelar closes the screen
 * only when the server answers success, and first marks the fragment with yocancel so its own
 * cancellation notice is not shown. On an error the screen stays open and shows a toast.
 */
package com.fenroLix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;

public class SearchingCab extends AppCompatActivity {

    private Bundle mExtras;
    XmlBuilder xmlb;
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searching_cab);
        // The toolbar's own title is cleared and the text goes into the layout's toolbar_title
        // view instead; no up arrow is shown.
        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.searching_cab));

            ab.setDisplayHomeAsUpEnabled(false);
        }

        // Null when the activity was started without extras; the Yes button then just closes the
        // screen.
        mExtras = getIntent().getExtras();

    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly. It only closes after the server confirms the
        // cancellation, or once confirmed when there is no service (no extras).
        cancelarServicio();
    }

    private void cancelarServicio()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_warning)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.ask_exit_service)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without extras there is no service to cancel, so the screen only closes.
                        if (mExtras == null) {
                            finish();
                            return;
                        }
                        // Blocks the screen until handlerCancelar dismisses the dialog.
                        pDialog = new ProgressDialog(SearchingCab.this);
                        pDialog.setCancelable(false);
                        pDialog.setMessage(getString(R.string.checking_login));
                        pDialog.setIndeterminate(true);
                        pDialog.show();
                        try {
                            xmlb = new XmlBuilder();
                            // The extras must hold telefono, pin and id, the same keys
                            // SearchingCabFragment reads when it opens CancelServiceReason.
                            ThreadConexion t = new ThreadConexion(handlerCancelar, xmlb.xmlEstandar(mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id")), "/servicios/cancelar_usuario");
                            t.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    // Choosing No leaves the search running and the screen open.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private Handler handlerCancelar = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (pDialog != null)
                pDialog.dismiss();

            // yocancel is set before finish so that a T_CANCELADO report reaching the fragment's
            // handlerTaxi does not open TaxiHasCanceledService for the user's own cancellation.
            if (msg.what == Tags.CONEXION_CORRECTA)  // OK
            {
                ((SearchingCabFragment) getFragmentManager().findFragmentById(R.id.searching_cab_fragment)).yocancel = true;
                finish();
            } else if (msg.what == Tags.SERVER_ERROR)
                Toast.makeText(SearchingCab.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(SearchingCab.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    };


}
