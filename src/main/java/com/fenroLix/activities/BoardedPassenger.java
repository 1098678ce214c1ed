package com.fenroLix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.alarms.PendingPaymentAlarm;
import com.fenroLix.io.ThreadCamino;
import com.fenroLix.items.Taxi;

/**
 * Screen shown once the passenger is on board. It schedules the pending payment reminder and
 * follows the trip through ThreadCamino until code 8 marks the service as finished.
 */
public class BoardedPassenger extends AppCompatActivity {

    Bundle mExtras;
    TextView tvDriverName;
    TextView tvCabModel;
    TextView tvLicense;
    TextView tvNumber;
    TextView tvMessage;
    Button btnViewMap;
    ImageView ivDriverPricture;
    private TableRow rowNumber;

    Context mContext;

    /**
     * Clase que programara las llamadas para solicitar el pago del usuario
     */
    private PendingPaymentAlarm paymentAlarm;

    private ThreadCamino thread;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boarded_passenger);

        mContext = this;

        // Set our Toolbar for this Activity
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(null);
            TextView mTitle = (TextView) myChildToolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getString(R.string.boarded_passenger));
            ab.setDisplayHomeAsUpEnabled(true);
        }


        ivDriverPricture = (ImageView)findViewById(R.id.ivDriverPicture);
        tvDriverName = (TextView)findViewById(R.id.tvTaxiDriverName);
        tvLicense = (TextView)findViewById(R.id.tvLicense);
        tvNumber = (TextView)findViewById(R.id.tvNumber);
        tvCabModel = (TextView)findViewById(R.id.tvCabModel);
        distance = (TextView) findViewById(R.id.tvCabDistance);
        serviceTime = (TextView) findViewById(R.id.tvCabTime);
        tvMessage = (TextView)findViewById(R.id.tvMessage);
        rowNumber = (TableRow)findViewById(R.id.rowNumber);


        // Almacenamos en la variable mExtras la intend que fuer llamada por esta activity
        mExtras = getIntent().getExtras();
        // Extras must hold "taxi", "telefono", "pin" and "id". The taxi fields used below must be
        // non-null.
        taxi = mExtras.getParcelable("taxi");

        tvLicense.setText(taxi.licencia);
        tvCabModel.setText(taxi.modelo);
        tvDriverName.setText(taxi.nombretaxista);
        // Download the driver image if the taxi has one
        if(!taxi.avatar.equals(""))
            new DownloadImageTask(ivDriverPricture).execute(taxi.avatar);

        // Se programa el recordatorio de pago pendiente
        paymentAlarm = new PendingPaymentAlarm(this,
                mExtras.getString("telefono"), mExtras.getString("pin"));

        // The reminder is scheduled as soon as this screen opens, using the phone and pin from the
        // extras.
        paymentAlarm.setAlarm(5000L);

        btnViewMap = (Button)findViewById(R.id.bViewMap);

        // Cuando se pulse sobre el botón de ver mapa se abrirá la activity correspondiente
        btnViewMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Se crea una nueva intend con la clase correspondiente
                startActivity(new Intent(mContext,
                        ServiceWebView.class).putExtras(mExtras));
            }
        });

        if(!taxi.telefonotaxi.equals("")){
            tvNumber.setText(taxi.telefonotaxi);
            rowNumber.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so an empty phone number leaves no blank row.
            rowNumber.setVisibility(View.GONE);
        }

        xmlb = new XmlBuilder();

        // The thread gets mExtras as well as the XML request built with the device language.
        thread = new ThreadCamino(mContext, handlerCamino,
                xmlb.xmlServicioWithLocale(mExtras.getString("telefono"),
                        mExtras.getString("pin"), mExtras.getString("id"),
                        mContext.getResources().getConfiguration().locale.getLanguage()), mExtras);

        thread.start();

    }

    @Override
    protected void onDestroy() {
        // The status thread ends with the screen; a new screen starts its own.
        thread.interrupt();
        super.onDestroy();
    }

    /**
     * Objeto que proceará los mensajes de respuesta recibidos desde del thread de conexion con el servicio web
     */
    private Handler handlerCamino = new Handler() {

        @Override
        public void handleMessage(Message msg)
        {
            try {

                // El servicio finalizó correctamente, se muestra la información y el botón
                // pasa a cerrar la activity
                if (msg.what==Tags.FIN_SERVICIO){

                    // Html.fromHtml renders the markup held in the thanks string.
                    tvMessage.setText(Html.fromHtml(getString(R.string.thanks)));
                    // After code 8 the map button is reused to close the screen, since the service
                    // is over.
                    btnViewMap.setText(getString(R.string.finish));
                    btnViewMap.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                        }
                    });

                } else if (msg.what==Tags.SERVER_ERROR){
                    // Error codes only show a message; the screen stays open.
                    Toast.makeText(mContext, getString(R.string.server_error) , Toast.LENGTH_LONG).show();
                } else if (msg.what==Tags.CONEXION_ERROR){
                    Toast.makeText(mContext, getString(R.string.connection_error) , Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }    };


}
