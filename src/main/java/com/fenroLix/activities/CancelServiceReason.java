/*
 * Lets the user pick a reason for cancelling a service and send it. On creation it posts the
 * phone, pin and language to /clientes/configuration on a ThreadConexion. The reply reaches
 * handlerConfiguracionCliente, which parses it into config and fills the radio group from its
 * reason list. Clicking the send button maps the checked radio button back to a reason key and
 * posts it, with phone, pin and service id, to /servicios/cancelar_usuario; that reply goes to
 * handlerCancel. Both requests share the single pDialog field, and reason buttons exist only after
 * a successful configuration reply.
 */
package com.fenroLix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.ConfiguracionCliente;

public class CancelServiceReason extends AppCompatActivity {
    XmlBuilder xmlb;
    XMLParser xmlp;
    private Bundle mExtras;
    private Context mContext;
    private ConfiguracionCliente config;
    private ProgressDialog pDialog;
    private Button btnSendCancelServiceReason;
    private RadioGroup cancellationReasonRG;
    private boolean yocancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_service_reason);

        cancellationReasonRG = (RadioGroup)findViewById(R.id.cancellationReasonRG);

        Button btnSendCancelServiceReason = (Button)findViewById(R.id.btn_send_cancel_service_reason);
        mExtras = getIntent().getExtras();

        mContext = this;

        xmlb = new XmlBuilder();

        /* Progress dialog to recover user settings */
        pDialog = new ProgressDialog(mContext);
        // Not cancelable, so the user cannot close it; it is closed only when
        // handlerConfiguracionCliente gets the reply.
        pDialog.setCancelable(false);
        pDialog.setMessage(getString(R.string.recuperando_configuracion));
        pDialog.setIndeterminate(true);
        pDialog.show();

        // The third argument to xmlConfiguracionCliente is the current locale's language code,
        // such as "en"; the extras must hold "phone" and "pin".
        ThreadConexion thread = new ThreadConexion(handlerConfiguracionCliente, xmlb.xmlConfiguracionCliente(mExtras.getString("phone"), mExtras.getString("pin"), mContext.getResources().getConfiguration ().locale.getLanguage()), "/clientes/configuration");
        thread.start();

        btnSendCancelServiceReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /* New progress dialog to show cancellation progress */
                pDialog = new ProgressDialog(mContext);
                pDialog.setCancelable(false);
                pDialog.setMessage(getString(R.string.checking_login));
                pDialog.setIndeterminate(true);
                pDialog.show();

                // Stays empty when no radio button is checked, so the request is still sent, with
                // an empty reason key.
                String cancel_reason_key = "";

                // Radio button ids are the list indices set in showReasons, so the checked id is
                // also the index into reasons; -1 means nothing is checked. For example, checking
                // the third button gives id 2 and reasons.get(2).
                int reason_id = cancellationReasonRG.getCheckedRadioButtonId();

                if(reason_id != -1) {
                    cancel_reason_key = config.cancellationReasonsList.reasons.get(reason_id).key;
                }

                try {
                    xmlb = new XmlBuilder();
                    // The "id" extra is sent along with phone, pin and the chosen key.
                    ThreadConexion thread = new ThreadConexion(handlerCancel, xmlb.xmlCancelServiceReason(mExtras.getString("phone"), mExtras.getString("pin"), mExtras.getString("id"), cancel_reason_key), "/servicios/cancelar_usuario");
                    thread.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Adds one enabled RadioButton per reason, in list order, using the loop index as its view id
     * so the click listener can map the checked id straight back to the list entry.
     */
    private void showReasons(){
        for(int i = 0; i < config.cancellationReasonsList.reasons.size(); i++){
            RadioButton rb = new RadioButton(CancelServiceReason.this);
            rb.setId(i);
            rb.setText(config.cancellationReasonsList.reasons.get(i).description);
            rb.setEnabled(true);

            cancellationReasonRG.addView(rb);
        }
    }

    /**
     * Created with the activity on the main thread, so it can touch views; it closes the progress
     * dialog, then finishes the activity on success or keeps it open with a toast otherwise, which
     * lets the user send again.
     */
    private Handler handlerCancel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (pDialog != null)
                pDialog.dismiss();
            if (msg.what == Tags.CONEXION_CORRECTA) {
                finish();
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The radio group is made visible on any parsed reply, but it is filled only when
     * config.codigo equals Tags.SOLICITUD_ADMITIDA; otherwise it stays empty and a toast is shown.
     */
    private Handler handlerConfiguracionCliente = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (pDialog != null)
                pDialog.dismiss();
            if (msg.what == Tags.CONEXION_CORRECTA) {
                XMLParser xmlp = new XMLParser();
                config = xmlp.parseaConfiguracionCliente(msg.obj.toString());
                cancellationReasonRG.setVisibility(View.VISIBLE);
                if (config.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                    showReasons();
                }
                else{
                    Toast.makeText(mContext, getString(R.string.fav_error), Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }
    };
}
