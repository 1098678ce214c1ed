/*
 * Offers to resend a taxi request that found no cab available. Retry rebuilds the request from the
 * intent extras left by the earlier booking and posts it to /servicios/nuevo under a progress
 * dialog. Cancel simply finishes. The reply reaches handlerServicio: an accepted request stores
 * the new service id and moves on to SearchingCab, and any other outcome shows a toast and keeps
 * this screen for another try.
 */
package com.fenroLix.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Servicio_e;

public class CabsNotAvailable extends AppCompatActivity {

	private ProgressDialog pDialog;
	private Context mContext;
	/**
	 * Holds the fields of the original request and is forwarded, with the new service id, to the
	 * next screen.
	 */
	private Bundle mExtras;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

		setContentView(R.layout.activity_cabs_not_available);
		mExtras = getIntent().getExtras();
		mContext = this;


		// Obtain the toolbar view
		Toolbar myChildToolbar =
				(Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myChildToolbar);
		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			// A null title leaves only the up arrow on the toolbar.
			ab.setTitle(null);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		Button btnReintentar = (Button) findViewById(R.id.btnRetry);

		btnReintentar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies each field from its extras key, so these keys must match the ones the
				// earlier booking stored.
				Servicio_e serv = new Servicio_e();
				XmlBuilder xmlb= new XmlBuilder();		

				serv.setNombre(mExtras.getString("serv_nombre"));
				serv.setNum(mExtras.getString("numero"));
				serv.setPiso(mExtras.getString("piso"));
				serv.setLatitud(mExtras.getString("serv_latitud"));
				serv.setLongitud(mExtras.getString("serv_longitud"));
				serv.setTlf(mExtras.getString("serv_tlf"));
				serv.setPin(mExtras.getString("serv_pin"));
				serv.setDestination(mExtras.getString("destination"));

				// A language flag is copied only when it is exactly "1"; "0" or a missing key
				// leaves the Servicio_e default in place.
				if("1".equals(mExtras.getString("ingles"))){
					serv.setIngles( mExtras.getString("ingles"));
				}
				if("1".equals(mExtras.getString("frances"))){
					serv.setFrances( mExtras.getString("frances"));
				} 
				if("1".equals(mExtras.getString("aleman"))){
					serv.setAleman( mExtras.getString("aleman"));
				}
				if("1".equals(mExtras.getString("italiano"))){
					serv.setItaliano( mExtras.getString("italiano"));
				}
				if("1".equals(mExtras.getString("ruso"))){
					serv.setRuso( mExtras.getString("ruso"));
				}
				if("1".equals(mExtras.getString("portugues"))){
					serv.setPortugues( mExtras.getString("portugues"));
				}
				serv.setViajeroNombre(mExtras.getString("nombre_viajero"));
				serv.setViajeroTelefono(mExtras.getString("tel_viajero"));
				serv.setFavoriteAlias(mExtras.getString("favoriteAlias"));
				serv.setDatosExtra(mExtras.getString("datos_extras"));
				serv.setPassengers(mExtras.getString("pasajeros"));

				// The dialog cannot be dismissed by the user and stays until handlerServicio
				// replies.
				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.book_new_service));
				pDialog.setIndeterminate(true);
				pDialog.show();

				Log.d("REENVIO SERV", " " + xmlb.xmlNuevoServicio(serv)); 
				// The reply is delivered to handlerServicio.
				ThreadConexion thread= new ThreadConexion(handlerServicio,xmlb.xmlNuevoServicio(serv), "/servicios/nuevo");
				Log.d("Serv", serv +" ");
				thread.start(); 

			}

		});

		Button btnCancelar = (Button) findViewById(R.id.btnCancel);

		btnCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}

		});

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}


	private Handler handlerServicio = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Safe to dismiss without a null check because the click sets pDialog before starting
			// the thread.
			pDialog.dismiss();
			if (msg.what==Tags.CONEXION_CORRECTA){
				XMLParser xmlp= new XMLParser();
				Servicio si= xmlp.parseaservicio((msg.obj).toString());
				// On acceptance the new id replaces "id" in the extras, the key the service
				// requests in this code read.
				if ( si.codigo.equals(Tags.SOLICITUD_ADMITIDA)){
					mExtras.putString("id", si.servicio_id);
					startActivityForResult(new Intent(mContext, SearchingCab.class).putExtras(mExtras), 0);
					finish();
				}else{
					// A service already in progress gets its own message; every other refusal is
					// reported as an address error.
					if (si.codigo.equals(Tags.SERVICIO_EXISTENTE_EN_PROCESO)){
						Toast.makeText(mContext, getString(R.string.existing_service), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mContext, getString(R.string.check_address_error), Toast.LENGTH_LONG).show();
					}
				}


			}else if (msg.what==Tags.SERVER_ERROR){
				// Server and connection errors only toast, leaving Retry available.
				Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			}

		}

	};
}
