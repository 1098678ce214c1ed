/*
 * Decides at launch whether saved credentials exist, and goes to the map screen either way. When
 * both the key file and the encrypted file are present, onCreate rebuilds a DESede key from the
 * key file, decrypts the credentials into a temporary plaintext file, reads login and pass from
 * it, deletes it, and sends a login request on a ThreadConexion whose reply arrives in
 * handlerConexion. On an admitted login that handler fills the MyApp session, replaces the key
 * with a newly generated one and re-encrypts the credentials; on a rejected login it deletes the
 * stored files. Without both saved files the screen just waits SPLASH_TIME_OUT milliseconds.
 */
package com.fenroLix.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Cifrado;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.alarms.PendingPaymentAlarm;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Cliente;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class SplashActivity extends AppCompatActivity {

    private ImageView splash;
    private static final int STOPSPLASH = 0;
    private static final long SPLASHTIME = 3000;
    private String login, avatar, pass, empresa;
    private XMLParser _xmlp;
    private XmlBuilder _xmlb;
    private ProgressDialog pDialog;
    private Cifrado cifrado;
    private SecretKey secretKey;
    private SecretKey storedKey;
    private boolean guardado = false;
    /**
     * Delay in milliseconds before the no-credentials path opens MapsActivity; the credentials
     * path waits for the login reply instead.
     */
    private static int SPLASH_TIME_OUT = 2500;
    private PendingPaymentAlarm paymentAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        _xmlp = new XMLParser();
        _xmlb = new XmlBuilder();

        File cp_f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
        File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");
        // Both files are needed: the key alone has nothing to decrypt and the ciphertext alone
        // cannot be decrypted, so any other combination takes the plain splash path.
        if(cp_f.exists() && f.exists()){
            guardado = true;
            try{
                DataInputStream in = new DataInputStream(new FileInputStream(f));
                // The buffer is sized from the file length, and DESedeKeySpec reads the first 24
                // bytes, which is what handlerConexion writes. If any step throws, storedKey stays
                // null and is still handed to Cifrado below.
                byte[] rawkey = new byte[(int)f.length()];
                in.readFully(rawkey);
                in.close();
                DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
                SecretKeyFactory keyfactory = 	SecretKeyFactory.getInstance("DESede");
                storedKey = keyfactory.generateSecret(keyspec);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            cifrado = new Cifrado(storedKey);

            try {
                // Decrypts the stored ciphertext into settings.dat so readSettings can parse it;
                // the plaintext is deleted again right after the two lines are read.
                cifrado.descifrar(
                        new FileInputStream("/data/data/com.Smartcab.Cabit/files/ciphertext"),
                        new FileOutputStream("/data/data/com.Smartcab.Cabit/files/settings.dat"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            File f2 = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
            try {
                String readdata = readSettings("settings.dat");
                // readSettings returns a 255-character buffer padded with NUL characters, so
                // trim() on each line also strips that padding. Example: stored text
                // "5551234\nabcd" splits into "5551234" and "abcd" followed by 243 NULs, which
                // trims to "abcd".
                String[] sets = readdata.split("\n");
                login = sets[0].trim();
                pass = sets[1].trim();
            } catch (Exception e1) {
                // Missing or malformed settings leave login and pass unset
            }

            // The plaintext is deleted whether or not the read succeeded, so only the encrypted
            // copy is left.
            f2.delete();

            // The alarm gets login and pass as read above, which are null if the settings could
            // not be parsed.
            paymentAlarm = new PendingPaymentAlarm(this, login, pass);
            paymentAlarm.setAlarm(15000);

            // The request is built from the decrypted credentials; the non-cancelable dialog stays
            // up until handlerConexion dismisses it, so back cannot dismiss it while the request
            // is pending.
            String data = _xmlb.xmlLoginCliente(login, pass);
            pDialog = new ProgressDialog(this);
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.checking_login));
            pDialog.setIndeterminate(true);
            pDialog.show();

            ThreadConexion thread = new ThreadConexion(handlerConexion, data, "/servicios/login");
            thread.start();
        }else{

            new Handler().postDelayed(new Runnable() {

			 /*
			  * Showing splash screen with a timer.
			  */

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app main activity
                    Intent i = new Intent(SplashActivity.this, MapsActivity.class);
                    startActivity(i);

                    // close this activity
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    /**
     * Handles the login reply. It is only started from the saved-credentials branch of onCreate,
     * so pDialog is always set when it runs. Every outcome ends by opening MapsActivity and
     * finishing, so a failed login still reaches the map, just without a MyApp session.
     */
    private Handler handlerConexion = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pDialog.dismiss();
            if(msg.what==Tags.CONEXION_CORRECTA){
                Cliente cl=_xmlp.parsealogin(msg.obj.toString());
                // Only the admitted code counts as success; any other code in a parsed reply is
                // treated as bad credentials and wipes the stored files.
                if(cl.codigo.equals(Tags.SOLICITUD_ADMITIDA)){
                    empresa = cl.empresa;
                    ((MyApp)getApplicationContext()).setTel(login);
                    ((MyApp)getApplicationContext()).setPin(pass);
                    ((MyApp)getApplicationContext()).setEmpresa(empresa);
                    ((MyApp)getApplicationContext()).setNombre(cl.nombre);
                    ((MyApp)getApplicationContext()).setAvatar(cl.avatar);

                    try{
                        File keyfile = new File("/data/data/com.Smartcab.Cabit/files/keystore");
                        File diretorio = new File("/data/data/com.Smartcab.Cabit/files/");
                        diretorio.mkdirs(); 
                        keyfile.createNewFile();

                        // A fresh DESede key is generated on every successful login and overwrites
                        // the key file, and the credentials are re-encrypted with it below, so the
                        // key file and ciphertext stay paired.
                        secretKey = KeyGenerator.getInstance("DESede").generateKey();

                        SecretKeyFactory keyfactory  =
                                SecretKeyFactory.getInstance("DESede");
                        // The key factory turns the generated key into a DESedeKeySpec so its raw
                        // bytes can be written out and later rebuilt by onCreate.
                        DESedeKeySpec keyspec = (DESedeKeySpec)keyfactory.getKeySpec(
                                secretKey,
                                DESedeKeySpec.class
                        );

                        byte[] rawkey = keyspec.getKey();
                        FileOutputStream out = new FileOutputStream(keyfile);
                        out.write(rawkey);
                        out.close();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // The plaintext is written through openFileOutput and then encrypted from the
                    // absolute path below; the temporary file is deleted after cifrar returns.
                    writeSettings("settings.dat",login + "\n" + pass);

                    cifrado = new Cifrado(secretKey);

                    try {
                        cifrado.cifrar(
                                new FileInputStream("/data/data/com.Smartcab.Cabit/files/settings.dat"),
                                new FileOutputStream("/data/data/com.Smartcab.Cabit/files/ciphertext"));

                        File f = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
                        f.delete();

                    } catch (FileNotFoundException e) {
                        Toast.makeText(SplashActivity.this, "Exception", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(SplashActivity.this, getString(R.string.fail_login), Toast.LENGTH_LONG).show();
                    borrarArchivos();
                }

            }else{
                // SERVER_ERROR gets its own message; every other non-success code is reported as a
                // connection error.
                Toast.makeText(SplashActivity.this, getString(msg.what == Tags.SERVER_ERROR ? R.string.server_error : R.string.connection_error), Toast.LENGTH_LONG).show();
            }
            Intent intent=new Intent(SplashActivity.this, MapsActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Writes data to the named app file in private mode, replacing any earlier content; write
     * errors only reach the stack trace.
     */
    private void writeSettings(String file, String data) {

        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;

        try {

            fOut = this.openFileOutput(file, MODE_PRIVATE);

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

    /**
     * Reads at most 255 characters in a single read call and returns the whole buffer as a string,
     * unused slots included; returns null when the file cannot be opened, which makes the split in
     * onCreate throw.
     */
    private String readSettings(String file) {

        FileInputStream fIn = null;
        InputStreamReader isr = null;

        char[] inputBuffer = new char[255];
        String data = null;

        try {
            fIn = this.openFileInput(file);
            isr = new InputStreamReader(fIn);
            isr.read(inputBuffer);
            data = new String(inputBuffer);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isr != null)
                try {
                    isr.close();
                    fIn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return data;
    }

    /**
     * Removes the key, plaintext and ciphertext files so the next launch takes the no-credentials
     * path; each deletion has its own try block so one failure does not skip the others.
     */
    private void borrarArchivos() {
        try{
            File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");
            f.delete();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            File f = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
            f.delete();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            File f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
            f.delete();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
