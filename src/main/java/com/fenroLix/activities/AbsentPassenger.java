/*
 * Shows the taxi and driver details to a passenger marked absent, posts a notification, and starts
 * ThreadHasArrived, whose status messages arrive in handlerService. Each POSICION message replaces
 * the taxi, stores it back into mExtras and redraws through updateTaxiInfo, while ABOARD or
 * T_CANCELADO forward the same extras to the next screen and close this one. updateTaxiInfo
 * decides how the call button works: through the server via ThreadConexion and mHandlerCall, or by
 * opening the dialer with the taxi's number.
 */
package com.fenroLix.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.Log;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.io.ThreadHasArrived;
import com.fenroLix.items.Estandar;
import com.fenroLix.items.Taxi;

public class AbsentPassenger extends AppCompatActivity {

    Bundle mExtras;
    TextView tvDriverName;
    TextView tvCabModel;
    TextView tvLicense;
    TextView tvNumber;
    TableRow rowNumber;
    ImageButton btnCallTaxi;
    Button btnViewMap;
    ImageView ivDriverPricture;

    private Context mContext;

    /**
     * Objeto taxi que contendra la informacion del taxi del servicio
     */
    private Taxi taxi;

    /**
     * Text View donde se mostrará la distancia al usuario
     */
    private TextView distance;

    /**
     * Text View donde se mostrará el tiempo estimado del servicio
     */
    private TextView serviceTime;

    /**
     * Objeto que creará mensajes xml
     */
    private XmlBuilder xmlb;

    /**
     * Objeto que parseara mensajes xml
     * */
    private XMLParser xmlp = new XMLParser();

    /**
     * Dialog que se muestra mientras se realiza la comunicacion con el web service
     */
    private ProgressDialog pDialog;

    /**
     * URL of the driver picture last sent to DownloadImageTask; updateTaxiInfo compares against it
     * so repeated position updates with the same avatar do not download it again.
     */
    private String loadedAvatar = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_absent);

        mContext = this;

        // Set our Toolbar for this Activity
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.absent_passenger));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        ivDriverPricture = (ImageView)findViewById(R.id.ivDriverPicture);
        tvDriverName = (TextView)findViewById(R.id.tvTaxiDriverName);
        tvLicense = (TextView)findViewById(R.id.tvLicense);
        tvNumber = (TextView)findViewById(R.id.tvNumber);
        tvCabModel = (TextView)findViewById(R.id.tvCabModel);
        distance = (TextView) findViewById(R.id.tvCabDistance);
        serviceTime = (TextView) findViewById(R.id.tvCabTime);
        btnCallTaxi = (ImageButton)findViewById(R.id.btnCallTaxi);
        btnViewMap = (Button)findViewById(R.id.bViewMap);
        rowNumber  = (TableRow)findViewById(R.id.rowNumber);

        // Almacenamos en la variable mExtra la intend que fuer llamada por esta activity
        mExtras = getIntent().getExtras();
        xmlb = new XmlBuilder();

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The launching intent must carry the "taxi" parcelable plus "telefono", "pin" and "id",
        // which the status and call requests read later; with no extras at all, getExtras returns
        // null and this line throws.
        taxi = mExtras.getParcelable("taxi");

        // Must run after the views and taxi are set, since it writes the taxi fields into those
        // views.
        updateTaxiInfo();

        // Cuando se pulse sobre el botón de ver mapa se abrirá la activity correspondiente
        btnViewMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Se crea una nueva intend con la clase correspondiente
                startActivity(new Intent(AbsentPassenger.this,
                        ServiceWebView.class).putExtras(mExtras));
            }
        });

        // These run after updateTaxiInfo, so the number row and call button start hidden whatever
        // the taxi holds, and appear only when a POSICION message calls updateTaxiInfo again.
        rowNumber.setVisibility(View.INVISIBLE);
        btnCallTaxi.setVisibility(View.INVISIBLE);

        // The request carries phone, pin, service id and the device language code, such as "es";
        // the handler was created on the UI thread, so replies are handled there.
        ThreadHasArrived thread = new ThreadHasArrived(this, handlerService,
                xmlb.xmlServicioWithLocale(mExtras.getString("telefono"),
                        mExtras.getString("pin"), mExtras.getString("id"),
                        getResources().getConfiguration().locale.getLanguage()));
        thread.start();

        NotificationCompat.Builder not = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cabe)
                .setContentTitle(getString(R.string.absent_passenger))
                .setContentText(getString(R.string.absentPassengerMessage));

        not.setDefaults(NotificationCompat.DEFAULT_ALL);

        // With the fixed id 0, a later notify using the same id replaces this notification instead
        // of adding another.
        mNM.notify(0 /*ID*/, not.build());
    }

    /**
     * Called from onCreate and on each POSICION message, so every branch sets both visibilities
     * and reassigns the click listener to stay correct when repeated.
     */
    private void updateTaxiInfo() {
        /*Aquí se configuran los TextView con la información correspodiente al taxi recibido*/
        distance.setText(taxi.distancia);
        serviceTime.setText(taxi.tiempo);

        tvLicense.setText(taxi.licencia);
        tvCabModel.setText(taxi.modelo);
        tvDriverName.setText(taxi.nombretaxista);

        // Download new image from url only if it is different from the loaded image
        if(!taxi.avatar.equals("") && !taxi.avatar.equals(loadedAvatar)) {
            loadedAvatar = taxi.avatar;
            new DownloadImageTask(ivDriverPricture).execute(taxi.avatar);
        }

        // parseBoolean is true only for "true" in any letter case, so "TRUE" selects the server
        // call while "yes" falls through to the phone branch.
        if(!taxi.use_ivr_to_call_taxi.equals("") && Boolean.parseBoolean(taxi.use_ivr_to_call_taxi)){
            btnCallTaxi.setVisibility(View.VISIBLE);
            rowNumber.setVisibility(View.INVISIBLE);

            btnCallTaxi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Same request body as the status thread, posted to "/servicios/call_to_taxi";
                    // the answer comes back to mHandlerCall.
                    String data = xmlb.xmlServicioWithLocale(mExtras.getString("telefono"),
                            mExtras.getString("pin"), mExtras.getString("id"),
                            getResources().getConfiguration().locale.getLanguage());

                    pDialog = new ProgressDialog(mContext);
                    // Not cancelable, so the passenger cannot send a second call request while one
                    // is pending; mHandlerCall dismisses it on any reply.
                    pDialog.setCancelable(false);
                    pDialog.setMessage(getString(R.string.checking_login));
                    pDialog.setIndeterminate(true);
                    // Showing progress dialog before making http request
                    pDialog.show();

                    ThreadConexion thread = new ThreadConexion(mHandlerCall, data, "/servicios/call_to_taxi");
                    thread.start();
                }
            });

        } else if (!taxi.telefonotaxi.equals("")) {
            tvNumber.setText(taxi.telefonotaxi);

            rowNumber.setVisibility(View.VISIBLE);
            btnCallTaxi.setVisibility(View.VISIBLE);

            btnCallTaxi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call; failures such as no app handling the intent appear as a toast
                        // with the exception message.
                        startActivity(new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + tvNumber.getText()))
                        );
                    } catch (Exception ex) {
                        Toast.makeText(AbsentPassenger.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else{
            rowNumber.setVisibility(View.INVISIBLE);
            btnCallTaxi.setVisibility(View.INVISIBLE);
        }
    }

    private Handler mHandlerCall = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Dismissed before parsing so the dialog closes even if parsing throws.
            if(pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            try {
                // Only a CONEXION_CORRECTA reply is parsed; every other code is treated as a
                // connection failure.
                if(msg.what==Tags.CONEXION_CORRECTA){

                    Estandar respuesta = xmlp.parseaestandar(msg.obj.toString());

                    if(respuesta==null){
                        Log.i("Error al parsear la respuesta estandar en llamada al cliente");
                    }else{

                        // Only SOLICITUD_ADMITIDA tells the passenger to wait for the call; any
                        // other code shows the generic connection error.
                        if(respuesta.codigo.equals(Tags.SOLICITUD_ADMITIDA)){
                            Toast.makeText(mContext, getString(R.string.wait_for_call), Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext, getString(R.string.connection_error) , Toast.LENGTH_LONG).show();
                        }
                    }

                }else{
                    Log.i("Llamada al cliente: Error de conexion");
                    Toast.makeText(mContext, getString(R.string.connection_error) , Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Objeto que proceará los mensajes de respuesta recibidos desde del thread de conexion con el servicio web
     */
    private Handler handlerService = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            // pDialog stays null until the call button is first used; after that, every status
            // message dismisses it.
            if(pDialog != null)
                pDialog.dismiss();

            try {
                if(msg.what==Tags.ABSENT_PASSENGER){

                } else if(msg.what==Tags.ABOARD){
                    // mExtras holds the latest taxi stored by POSICION, so BoardedPassenger reads
                    // current data; finish removes this screen so back does not return to it.
                    startActivityForResult(new Intent(AbsentPassenger.this,
                            BoardedPassenger.class).putExtras(mExtras), 0);

                    finish();

                } else if(msg.what==Tags.POSICION){
                    // Se actualiza el objeto taxi y se extraen los nuevos datos demandados
                    taxi = (Taxi)msg.obj;
                    // Writing the taxi back into mExtras keeps the map screen and the next screens
                    // in step with the newest position.
                    mExtras.putParcelable("taxi", taxi);
                    updateTaxiInfo();

                } else if(msg.what==Tags.T_CANCELADO){
                    startActivityForResult(new Intent(AbsentPassenger.this,
                            TaxiHasCanceledService.class).putExtras(mExtras), 0);

                    finish();
                }else if(msg.what==Tags.FIN_SERVICIO){
                    // FIN_SERVICIO, SIN_TAXIS, SERVER_ERROR and CONEXION_ERROR each show a toast
                    // and close the screen.
                    Toast.makeText(AbsentPassenger.this, getString(R.string.taxi_on_the_door_sectext) , Toast.LENGTH_LONG).show();
                    finish();
                }else if(msg.what==Tags.SIN_TAXIS){
                    Toast.makeText(AbsentPassenger.this, getString(R.string.delayed_request_sectext) , Toast.LENGTH_LONG).show();
                    finish();
                }else if(msg.what==Tags.SERVER_ERROR){
                    Toast.makeText(AbsentPassenger.this, getString(R.string.server_error) , Toast.LENGTH_LONG).show();
                    finish();
                }else if(msg.what==Tags.CONEXION_ERROR){
                    Toast.makeText(AbsentPassenger.this, "Error de conexión" , Toast.LENGTH_LONG).show();
                    finish();
                }
                else{
                    // Unrecognised codes show the generic error but keep the screen open.
                    Toast.makeText(AbsentPassenger.this, getString(R.string.connection_error) , Toast.LENGTH_LONG).show();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }    };

    private int getNotificationColor(){
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.color.Primarycolor : android.R.color.transparent;
    }
}
