/*
 * Shows the details of the taxi waiting at the door and tracks the service until it moves to
 * another state. On creation it fills the views from the Taxi parcel in the hosting activity's
 * intent extras and posts an "at the door" notification. It then starts a ThreadHasArrived whose
 * messages reach handlerService, which either refreshes the taxi data or opens the next screen and
 * finishes the activity. The call button either asks the server to call through mHandlerCall or
 * opens the dialer. The click listeners and handlers share pDialog, mExtras, taxi and yocancel.
 */
package com.fenroLix.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CabHasArrivedFragment extends Fragment {

	TableRow rowNumber;
	TextView tvCabModel, tvDriverName, tvNumber, tvLicense;
	ImageView ivDriverPricture;
	ImageButton btnCallTaxi;
	Button btnViewMap;
	private Context mContext;
	Bundle mExtras;
	private XmlBuilder xmlb;
	private TextView distance, serviceTime;	
	/**
	 * Set to true only by handlerCancelar after a successful cancel request, so a later
	 * T_CANCELADO message finishes quietly instead of opening TaxiHasCanceledService.
	 */
	private boolean yocancel;
	/**
	 * Starts as the parcel from the intent and is replaced by each POSICION message.
	 */
	private Taxi taxi;
	private XMLParser xmlp= new XMLParser();

	/**
	 * Shared by the call button and the cancel dialog; the response handlers dismiss it.
	 */
	private ProgressDialog pDialog;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_cab_has_arrived, container, false);	

		ivDriverPricture = (ImageView) rootView.findViewById(R.id.ivDriverPicture);

		tvDriverName = (TextView) rootView.findViewById(R.id.tvTaxiDriverName);
		tvLicense = (TextView) rootView.findViewById(R.id.tvLicense);		
		tvNumber = (TextView) rootView.findViewById(R.id.tvNumber);
		tvCabModel = (TextView) rootView.findViewById(R.id.tvCabModel);			
		distance = (TextView) rootView.findViewById(R.id.tvCabDistance);
		serviceTime = (TextView) rootView.findViewById(R.id.tvCabTime);

		btnCallTaxi = (ImageButton) rootView.findViewById(R.id.btnCallTaxi);

		btnViewMap = (Button) rootView.findViewById(R.id.bViewMap);

		rowNumber = (TableRow)  rootView.findViewById(R.id.rowNumber);
		// Both stay hidden until updateTaxiInfo picks a call mode.
		rowNumber.setVisibility(View.INVISIBLE);
		btnCallTaxi.setVisibility(View.INVISIBLE);

		// The intent must carry "taxi", "telefono", "pin" and "id"; updateTaxiInfo dereferences
		// the taxi without a null check.
		mExtras = getActivity().getIntent().getExtras();
		xmlb = new XmlBuilder();

		mContext = getActivity();		 

		yocancel=false;  

		NotificationManager mNM = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

		taxi = mExtras.getParcelable("taxi");

		updateTaxiInfo();

		btnViewMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ServiceWebView.class).putExtras(mExtras));
			}
		});


		// The request carries phone, pin, service id and the language code of the current locale,
		// for example "en".
		ThreadHasArrived thread= new ThreadHasArrived(mContext,handlerService,xmlb.xmlServicioWithLocale(mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id"), mContext.getResources().getConfiguration().locale.getLanguage()));
		thread.start();


		NotificationCompat.Builder not = new NotificationCompat.Builder(getActivity());
		not.setSmallIcon(R.drawable.ic_cabe);

		not.setContentTitle(getString(R.string.taxi_on_the_door_title));
		// DEFAULT_ALL adds the default sound, vibration and lights to a notification that has only
		// a title.
		not.setDefaults(Notification.DEFAULT_ALL);
		// Sets an ID for the notification
		mNM.notify(0, not.build());    


		return rootView;
	}

	/**
	 * Runs once on creation and again for every POSICION update, so it must also undo the
	 * visibility and listener set by the previous run.
	 */
	private void updateTaxiInfo() {
		distance.setText(taxi.distancia);
		serviceTime.setText(taxi.tiempo);
		tvLicense.setText(taxi.licencia);
		tvCabModel.setText(taxi.modelo);
		tvDriverName.setText(taxi.nombretaxista);

		// loadedAvatar remembers the last URL fetched, so position updates that repeat the same
		// avatar start no new download; an empty avatar never downloads.
		if(!taxi.avatar.equals("") && !taxi.avatar.equals(loadedAvatar)) {
			loadedAvatar = taxi.avatar;
			new DownloadImageTask(ivDriverPricture).execute(taxi.avatar);
		}

		// IVR takes precedence over a direct number: with use_ivr_to_call_taxi "true" and a phone
		// set, the button calls through the server and the number row stays hidden; parseBoolean
		// accepts "true" in any case, and anything else falls through.
		if(!taxi.use_ivr_to_call_taxi.equals("") && Boolean.parseBoolean(taxi.use_ivr_to_call_taxi)) {
			btnCallTaxi.setVisibility(View.VISIBLE);
			rowNumber.setVisibility(View.INVISIBLE);
			btnCallTaxi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {

					// Built at click time, so it uses the locale current when the button is
					// pressed.
					String data = xmlb.xmlServicioWithLocale(mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id"), getResources().getConfiguration().locale.getLanguage());

					pDialog = new ProgressDialog(getActivity());
					pDialog.setCancelable(false);
					pDialog.setMessage(getString(R.string.checking_login));
					pDialog.setIndeterminate(true);
					pDialog.show();

					//Lanzo thread
					ThreadConexion thread= new ThreadConexion(mHandlerCall,data, "/servicios/call_to_taxi" );
					thread.start();
				}
			});
		} else if(!taxi.telefonotaxi.equals("")) {

			// The shown number is also the dial target, read back from tvNumber when the button is
			// clicked.
			tvNumber.setText(taxi.telefonotaxi);

			rowNumber.setVisibility(View.VISIBLE);
			btnCallTaxi.setVisibility(View.VISIBLE);

			btnCallTaxi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						// ACTION_DIAL only opens the dialer with the number filled in, so no call
						// permission is needed; a failure such as no dialer app is shown as a
						// toast.
						startActivity(new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + tvNumber.getText())));

					}
					catch(Exception ex){
						Toast.makeText(getActivity().getApplicationContext(),
								ex.getMessage(), Toast.LENGTH_SHORT)
								.show();              
					}
				}
			});

		} else {
			// Clears any visibility left by an earlier update that had a number or IVR.
			rowNumber.setVisibility(View.INVISIBLE);
			btnCallTaxi.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns a colour resource id, not a colour value: the app's primary colour on Lollipop or
	 * newer, otherwise transparent.
	 */
	private int getNotificationColor() {
		boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return lollipop ? R.color.Primarycolor : android.R.color.transparent;
	}


	/**
	 * Scales against a density of 3: a 3.0 screen gives 1.0 and a 1.0 screen gives about 0.33.
	 */
	public static float getImageFactor(Resources r) {
		DisplayMetrics metrics = r.getDisplayMetrics();
		float multiplier=metrics.density/3f;
		return multiplier;
	}

	private String loadedAvatar = "";



	/**
	 * Handles the reply to call_to_taxi: SOLICITUD_ADMITIDA shows the wait-for-call toast, any
	 * other code shows a connection error, and a failed connection logs and toasts.
	 */
	private Handler mHandlerCall= new Handler(){  
		@Override
		public void handleMessage(Message msg){

			if (pDialog!=null && pDialog.isShowing())
				pDialog.dismiss();

			Estandar respuesta;
			try {
				if (msg.what==Tags.CONEXION_CORRECTA){

					respuesta = xmlp.parseaestandar((msg.obj).toString());
					// An unparseable reply is only logged; the user sees no toast.
					if(respuesta==null){
						Log.i("Error al parsear la respuesta estandar en llamada al cliente");

					} else
						if ( respuesta.codigo.equals(Tags.SOLICITUD_ADMITIDA)){
							Toast.makeText(mContext, getString(R.string.wait_for_call), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
						}

				}else{
					Log.i("Llamada al cliente: Error de conexion");

					Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}    


		}
	};

	/**
	 * Dispatches the status messages from ThreadHasArrived. Passenger absent or aboard opens the
	 * matching screen with the current extras; end of service, no taxis and errors show a toast;
	 * all of these finish the activity. Unknown codes only show a toast and keep the screen.
	 */
	private Handler handlerService = new Handler(){


		@Override
		public void handleMessage(Message msg) {
			if (pDialog!=null)
				pDialog.dismiss();

			try {
				if (msg.what==Tags.TAXI_PUERTA){
					// status 3: nothing to do
				}else if(msg.what==Tags.ABSENT_PASSENGER){
					startActivityForResult(new Intent(mContext, AbsentPassenger.class).putExtras(mExtras), 0);
					getActivity().finish();
				}else if(msg.what==Tags.ABOARD){
					startActivityForResult(new Intent(mContext, BoardedPassenger.class).putExtras(mExtras), 0);
					getActivity().finish();
				}else if(msg.what==Tags.POSICION){

					// msg.obj must be a Taxi; writing it back into mExtras lets the map and any
					// next screen receive the latest data.
					taxi = (Taxi) msg.obj;
					mExtras.putParcelable("taxi", taxi);

					updateTaxiInfo();

				}else if(msg.what==Tags.T_CANCELADO){
					// Finishes even when the user cancelled, but skips the cancelled screen then.
					if(!yocancel){
						startActivityForResult(new Intent(mContext, TaxiHasCanceledService.class).putExtras(mExtras), 0);
					}
					getActivity().finish();
				}else if(msg.what==Tags.FIN_SERVICIO){
					Toast.makeText(mContext, getString(R.string.taxi_on_the_door_sectext), Toast.LENGTH_LONG).show();
					getActivity().finish();
				}else if(msg.what==Tags.SIN_TAXIS){
					Toast.makeText(mContext, getString(R.string.delayed_request_sectext), Toast.LENGTH_LONG).show();
					getActivity().finish();
				}else if(msg.what==Tags.SERVER_ERROR){
					Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
					getActivity().finish();
				}else if(msg.what==Tags.CONEXION_ERROR){
					Toast.makeText(mContext, "Error de conexión", Toast.LENGTH_LONG).show();
					getActivity().finish();
				}else{
					Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Handles the reply to cancelar_usuario; only a successful connection marks the cancel as the
	 * user's own.
	 */
	private Handler handlerCancelar= new Handler(){

		@Override
		public void handleMessage(Message msg){

			if(msg.what==Tags.CONEXION_CORRECTA){
				yocancel=true;		
			}else if (msg.what==Tags.SERVER_ERROR){
				Toast.makeText(mContext, getString(R.string.server_error), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(mContext, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
			}

		}
	};


	/**
	 * Asks for confirmation first; "yes" shows a non-cancelable progress dialog and sends the
	 * standard phone, pin and id request, "no" does nothing.
	 */
	private void cancelarServicio() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.title_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.ask_exit_service)
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Mostrar progreso
						pDialog = new ProgressDialog(mContext);
						pDialog.setCancelable(false);
						pDialog.setMessage(getString(R.string.checking_login));
						pDialog.setIndeterminate(true);
						pDialog.show();

						//Lanzo thread
						try {
							// Replaces the shared xmlb field, which the call button uses
							// afterwards.
							xmlb = new XmlBuilder();
							ThreadConexion thread = new ThreadConexion(handlerCancelar,xmlb.xmlEstandar(mExtras.getString("telefono"), mExtras.getString("pin"),mExtras.getString("id")),"/servicios/cancelar_usuario" );
							thread.start();
						} catch (Exception e) {
							e.printStackTrace();
						} 

					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		builder.create().show();
	}

}
