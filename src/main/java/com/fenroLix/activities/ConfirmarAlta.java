/*
 * Confirms a new account with a code, taking the phone from the launching intent or from what the
 * user types. onCreate reads the extras "telefono", "pin", "empresa" and "requestCode", and hides
 * the phone input when a phone was passed in. The click listener builds the confirmation XML,
 * shows a blocking progress dialog and starts a ThreadConexion. Its reply reaches handlerConexion,
 * which closes the dialog and parses the answer. Beside this flow the class holds helpers that
 * write and read small text files in the app's private files directory and delete three stored
 * files.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Estandar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Account confirmation: sends the phone and the typed code to /clientes/confirm. A confirmed
 * account hands the requestCode back to the caller; a refusal or an error shows a toast.
 */
public class ConfirmarAlta extends Activity {

    private XmlBuilder _xmlb;
    private XMLParser _xmlp;
    private Context mContext;
    private Bundle mBundle;
    private EditText codigo;
    private ProgressDialog pDialog;
    private String empresa;
    /**
     * Null or empty means the phone is read from tel_edit at click time; once filled from there it
     * is kept, so later clicks reuse the first number typed.
     */
    private String tel; 
    private String pin;
    private EditText tel_edit;
    /**
     * Echoed back unchanged in the result bundle under the same key.
     */
    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        _xmlp = new XMLParser();
        _xmlb = new XmlBuilder();
        setContentView(R.layout.confirmar_alta);
        mBundle = getIntent().getExtras();

        tel = mBundle.getString("telefono");
        pin = mBundle.getString("pin");
        empresa = mBundle.getString("empresa");
        requestCode = mBundle.getInt("requestCode");

        LinearLayout telLayout = (LinearLayout)findViewById(R.id.telephoneLayout);

        /* Hide the telephone input when a telephone was received */
        if(tel != null && !tel.equals("")){
            telLayout.setVisibility(View.GONE);
        }

        codigo = (EditText) findViewById(R.id.edit_codigo);
        tel_edit = (EditText)findViewById(R.id.edit_telefono);

        Button btnSiguiente = (Button) findViewById(R.id.ButtonConfirmarAlta);

        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setProgressBarIndeterminateVisibility(true);

                // Falls back to the typed number only while tel is still empty; if the field is
                // empty too, tel stays empty and the toast asks for the phone.
                if (tel == null || tel.equals(""))
                    tel = tel_edit.getText().toString();
                if (tel != null && !tel.equals("")) {
                    // Only the phone and the typed code go into this payload.
                    String data = _xmlb.xmlConfirmacionCliente(tel, codigo.getText().toString());

                    pDialog = new ProgressDialog(mContext);
                    // Not cancelable; handlerConexion closes it on every reply.
                    pDialog.setCancelable(false);
                    pDialog.setMessage(getString(R.string.checking_login));
                    pDialog.setIndeterminate(true);
                    pDialog.show();
                    ThreadConexion thread = new ThreadConexion(handlerConexion, data, "/clientes/confirm");
                    thread.start();

                } else
                    Toast.makeText(mContext, getString(R.string.login_hint_phone), Toast.LENGTH_LONG).show();

            }
        });
    }

    private Handler handlerConexion = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closed before any branch, so every outcome closes the dialog: success, refusal,
            // server error or connection error.
            pDialog.dismiss();
            if (msg.what == Tags.CONEXION_CORRECTA) {
                Estandar es = _xmlp.parseaestandar(msg.obj.toString());
                // Only SOLICITUD_ADMITIDA counts as confirmed; any other code keeps the activity
                // open for another try.
                if (es.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
                    Bundle res = new Bundle();
                    res.putInt("requestCode", requestCode);
                    // RESULT_OK plus the requestCode extra is what the caller receives; finish()
                    // then returns control to it.
                    setResult(RESULT_OK, new Intent().putExtras(res));
                    finish();
                } else {
                    Toast.makeText(mContext, getString(R.string.fail_login), Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == Tags.SERVER_ERROR) {
                Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();

            }
        }
    };

    /**
     * Writes data to a file in the app's private files directory, replacing any earlier content;
     * failures are printed, not thrown.
     */
    private void writeSettings(String file, String data) {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try {
            fOut = openFileOutput(file, MODE_PRIVATE); // Truncar archivo si
            // existe
            osw = new OutputStreamWriter(fOut);
            osw.write(data);
            osw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                osw.close();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String readSettings(String file) {
        FileInputStream fin = null;
        InputStreamReader reader = null;
        char[] inputBuffer = new char[255];
        String data = null;
        try {
            fin = openFileInput(file);
            reader = new InputStreamReader(fin);
            reader.read(inputBuffer);
            data = new String(inputBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Deletes keystore, settings.dat and ciphertext from the app's files directory. File.delete
     * returns false for a missing file rather than throwing, and the toast is shown whether or not
     * any file existed.
     */
    private void borrarArchivos() {
        String directorio = getFilesDir().getAbsolutePath();

        try {
            File f = new File(directorio + "/keystore");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f = new File(directorio + "/settings.dat");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f = new File(directorio + "/ciphertext");
            f.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(mContext, getString(R.string.deleted_credentials), Toast.LENGTH_LONG).show();
    }

    /**
     * This override and the three below it only call super and add no behavior.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
