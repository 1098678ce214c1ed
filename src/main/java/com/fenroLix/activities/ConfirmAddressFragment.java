/*
 * Builds and submits a ride request for a pickup address passed in the hosting activity's intent
 * extras, letting the user add a destination, reference, schedule, passengers, driver language,
 * extras, zone and favorite alias. onCreateView reads the extras, binds the views, wires one
 * listener per control and posts the client configuration request. The reply goes to
 * handlerConfiguracionCliente, which chains the agrupation request whose handler decides which
 * option buttons show and rebuilds extras_data. Dialog choices are kept in fields until Save
 * copies them into a Servicio_e and into mBundle and posts it, handled by handlerServicio. A
 * destination picked on the map comes back through onActivityResult, which requests the fare
 * estimate that handlerGetFare displays.
 */
package com.fenroLix.activities;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenroLix.R;
import com.fenroLix.Utils.AgrupationApp;
import com.fenroLix.Utils.DownloadImageTask;
import com.fenroLix.Utils.RoundedImageView;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.Views.CustomDialogClass;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Agrupacion;
import com.fenroLix.items.Agrupaciones;
import com.fenroLix.items.ConfiguracionCliente;
import com.fenroLix.items.Extras;
import com.fenroLix.items.Fare;
import com.fenroLix.items.Lenguajes;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Servicio_e;
import com.fenroLix.items.Taxi;
import com.fenroLix.items.Zone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment whose state lives in fields shared by the click listeners and the four Handler fields;
 * nothing here saves that state across recreation.
 */
public class ConfirmAddressFragment extends Fragment {
	
	private Context mContext;
	/**
	 * Extras bundle read from the activity intent; it is also written to on save and on
	 * destination lookup, then forwarded to MapsDestination and SearchingCab.
	 */
	private Bundle mBundle;
	
	/**
	 * Null until a destination is picked on the map in onActivityResult; editing the destination
	 * text by hand leaves them unchanged.
	 */
	private String dest_lng;
	private String dest_lat;
	/**
	 * Pickup coordinates as strings, read from serv_longitud and serv_latitud and used for the
	 * fare request and the route intent.
	 */
	private String orig_lng;
	private String orig_lat;
	private String tel;
	private String pin;
	/**
	 * Replaced on each request that shows progress; handlerConfiguracionCliente, handlerServicio
	 * and handlerAgrupacion dismiss whatever dialog this field holds when they run.
	 */
	private ProgressDialog pDialog;
	/**
	 * Null until the configuration reply is parsed; the language dialog and the language branch of
	 * save read listaLenguajes from it.
	 */
	private ConfiguracionCliente config;
	private XMLParser xmlp;
	private XmlBuilder xmlb;
	private String empresa;
	/**
	 * A new instance is built on every save attempt, so nothing from an earlier attempt is carried
	 * over through it.
	 */
	private Servicio_e serv;

	private TextView taxiName;
	private TextView taxiLicense;
	private TextView taxiExtras;
	private RoundedImageView taxiAvatar;
	private ImageButton closeTaxiInfo;
	private LinearLayout taxiLayout;
	private TextView tvEstimatedDistanceData;
	private TextView tvEstimatedTimeData;
	private TextView tvEstimatedFareData;
	private LinearLayout llEstimates;
	private Button btnRoute;

	/**
	 * Preferred taxi passed in the extras; when present, the extras and language buttons stay
	 * hidden and its codigo is sent with the service.
	 */
	private Taxi mTaxi;
	/**
	 * ag is the parsed agrupation reply and agr is the first entry of its list.
	 */
	private Agrupaciones agr;
	private Agrupacion ag;
	/**
	 * Null means any zone; selectedZoneIndex is the dialog position, where 0 is the any-zone item
	 * and zone k sits at k + 1.
	 */
	private Zone selectedZone;
	private int selectedZoneIndex;

	/**
	 * Index into config.listaLenguajes; -1 means nothing chosen, but handlerAgrupacion sets it to
	 * 0, so after that reply save applies the first listed language unless the user picks another.
	 */
	private int currentLanguage = -1;
	/**
	 * Index into passengers, so 0 sends "1".
	 */
	private int currentPassengers = 0;

	/**
	 * Shown only when AgrupationApp.show_hours_count is set; its raw text is sent as the hours
	 * count.
	 */
	private EditText etHoursCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_confirm_address, container, false);

		mContext = getActivity();
		// The code dereferences mBundle right away, so the launching intent must carry extras.
		mBundle = getActivity().getIntent().getExtras();

		// obtenemos los datos de login
		tel = mBundle.getString("telefono");
		// tel and pin are sent with every server request built here.
		pin = mBundle.getString("pin");
		// "false" or "0" (any case) marks a private user and any other value a company user; the
		// value is dereferenced without a null check.
		empresa = mBundle.getString("empresa");

		btnAdd2Favorite = (ImageButton) rootView.findViewById(R.id.ibAdd2Favorite);
		btnSchedule = (Button) rootView.findViewById(R.id.btnScheduleConfirmAddress);
		btnSave = (Button) rootView.findViewById(R.id.btnSaveConfirmAddress);
		btnBack = (Button) rootView.findViewById(R.id.btnBackConfirmAddres);
		btnExtraOptions = (Button) rootView.findViewById(R.id.btnExtraOptionsConfirmAddress);
		btnDriverLanguage = (Button) rootView.findViewById(R.id.btnDriverLanguageConfirmAddress);
		btnPassengers = (Button) rootView.findViewById(R.id.btnPassengersConfirmAddress);
		btnZones = (Button) rootView.findViewById(R.id.btnZones);

		etPassengerName = (EditText) rootView.findViewById(R.id.etPassengerNameConfirmAddress);
		etPassengerPhone = (EditText) rootView.findViewById(R.id.etPassengerPhoneConfirmAddress);

		tvAddress = (EditText) rootView.findViewById(R.id.tvAddressConfirmAddress);
		etAddressDestination = (EditText) rootView.findViewById(R.id.etAddressDestination);
		tvLocality = (TextView) rootView.findViewById(R.id.tvLocality);
		etReference = (EditText) rootView.findViewById(R.id.etReference);

		// taxi info
		taxiLayout = (LinearLayout) rootView.findViewById(R.id.taxiLayout);
		taxiName = (TextView) rootView.findViewById(R.id.taxiName);
		taxiLicense = (TextView) rootView.findViewById(R.id.taxiLicense);
		taxiExtras = (TextView) rootView.findViewById(R.id.taxiExtra);
		closeTaxiInfo = (ImageButton) rootView.findViewById(R.id.taxiCloseBtn);
		taxiAvatar = (RoundedImageView) rootView.findViewById(R.id.taxiAvatar);
		// The taxi panel stays hidden unless a taxi parcelable is found below.
		taxiLayout.setVisibility(View.GONE);

		// hours count
		etHoursCount = (EditText) rootView.findViewById(R.id.etHoursCount);

		// fares views
		tvEstimatedDistanceData = (TextView) rootView.findViewById(R.id.tvEstimatedDistanceData);
		tvEstimatedTimeData = (TextView) rootView.findViewById(R.id.tvEstimatedTimeData);
		tvEstimatedFareData = (TextView) rootView.findViewById(R.id.tvEstimatedFareData);
		btnRoute = (Button) rootView.findViewById(R.id.btnRoute);
		llEstimates = (LinearLayout) rootView.findViewById(R.id.llEstimates);
		// The estimates panel waits for handlerGetFare and the route button waits for a
		// destination chosen on the map.
		llEstimates.setVisibility(View.GONE);
		btnRoute.setVisibility(View.GONE);


		orig_lng = mBundle.getString("serv_longitud");
		orig_lat = mBundle.getString("serv_latitud");

		// Hours count is hidden up front; the time picker re-applies the same flag after a
		// schedule is chosen.
		if (!AgrupationApp.show_hours_count) {
			etHoursCount.setVisibility(View.GONE);
		}
		
		// Si la dirección viene de favoritos, no mostramos la locallidad
		if(mBundle.getString("favorito") != null && mBundle.getString("favorito").equals("1")) {
			// Only the view is hidden; its text is still set below and still goes into the service
			// name on save.
			tvLocality.setVisibility(View.GONE);
		}

		tvAddress.setText(mBundle.getString("direccion_formato"));

		// Locality text combines localidad and pais through the formated_address string resource,
		// the same format save uses for the service name.
		tvLocality.setText(getString(R.string.formated_address, mBundle.getString("localidad"), mBundle.getString("pais")));
		etReference.setText(mBundle.getString("reference"));

		// Made clickable so that their click listeners open the edit dialogs or the destination
		// map.
		tvAddress.setClickable(true);
		etAddressDestination.setClickable(true);
		etReference.setClickable(true);

		// Passenger name and phone fields only apply to company users, matching the check repeated
		// in save.
		if (empresa.equalsIgnoreCase("false") || empresa.equalsIgnoreCase("0")) {
			// es un usuario particular
			etPassengerName.setVisibility(View.GONE);
			etPassengerPhone.setVisibility(View.GONE);
		} else {
			// es un usuario de empresa
			etPassengerName.setVisibility(View.VISIBLE);
			etPassengerPhone.setVisibility(View.VISIBLE);
		}
		
		// obtenemos el taxi elegido previamente (si se ha hecho click sobre el icono del mapa)
		mTaxi = mBundle.getParcelable("taxi");
		if (mTaxi != null) {
			// quitar configuración de servicio
			btnExtraOptions.setVisibility(View.INVISIBLE);
			// INVISIBLE keeps the layout space; handlerAgrupacion keeps both hidden while mTaxi is
			// set.
			btnDriverLanguage.setVisibility(View.INVISIBLE);
			// mostramos el layout de información del taxi
			// carga imagen del avatar
			if (!mTaxi.avatar.equals("")) {
				
				// Downloads the avatar asynchronously with the ic_cabe bitmap as fallback; an
				// empty avatar string uses that resource directly.
				new DownloadImageTask(taxiAvatar, BitmapFactory.decodeResource(mContext.getResources(), 
						R.drawable.ic_cabe)).execute(mTaxi.avatar);
			} else {
				taxiAvatar.setImageResource(R.drawable.ic_cabe);
			}
			// carga datos del taxi
			taxiName.setText(mTaxi.nombretaxista);
			// Each label is a string resource followed by the taxi value, with model and extra
			// options split onto two lines.
			taxiLicense.setText(getResources().getText(R.string.taxi_on_the_door_license) + ": " + mTaxi.licencia);
			taxiExtras.setText(getResources().getText(R.string.taxi_on_the_door_model) + ": " + mTaxi.modelo + "\n" +
							   getResources().getText(R.string.extra_options_button) + ": " + mTaxi.extra_options);
			taxiLayout.setVisibility(View.VISIBLE);
		}

        /*************************
         * OBTENEMOS LA CONFIGURACIÓN DEL SERVIDOR
         */
		// Inicializamos XmlBuilder
		xmlb = new XmlBuilder();

		// Not cancelable, so the user waits until handlerConfiguracionCliente dismisses it.
		pDialog = new ProgressDialog(mContext);
		pDialog.setCancelable(false);
		pDialog.setMessage(getString(R.string.recuperando_configuracion));
		pDialog.setIndeterminate(true);
		pDialog.show();

		// Posts the configuration XML, built with the device locale's language code, to
		// /clientes/configuration; the handlers read the reply status from msg.what and the
		// response text from msg.obj.
		ThreadConexion thread = new ThreadConexion(handlerConfiguracionCliente,
				xmlb.xmlConfiguracionCliente(tel, pin, mContext.getResources().getConfiguration().locale.getLanguage()),
				"/clientes/configuration");
		
		thread.start();
		
		/*************************
		 * MANEJADOR DE LA FECHA
		 */
		TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

	        // Second step of scheduling: applies the chosen time onto the date already written to
	        // myCalendar and formats both into fechaServicio.
	        @Override
	        public void onTimeSet(TimePicker view, int hourOfDay,
	                int minute) {
	            myCalendar.set(Calendar.MINUTE, minute);
	            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);

	            int day = myCalendar.get(Calendar.DAY_OF_MONTH);
	            int month = myCalendar.get(Calendar.MONTH);
	            int year = myCalendar.get(Calendar.YEAR);
	            int hours = myCalendar.get(Calendar.HOUR_OF_DAY);
	            int minutes = myCalendar.get(Calendar.MINUTE);
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	            // Rebuilds the instant from the picked fields with seconds at zero; for example
	            // day 2, month index 2 and 9:05 format as "yyyy-03-02 09:05", since MM prints the
	            // zero-based Calendar month plus one.
	            fechaServicio = sdf.format(new GregorianCalendar(year, month, day, hours, minutes).getTime());

	            btnSchedule.setText(fechaServicio);
				// Re-applies the hours-count flag now that a schedule exists.
				if (AgrupationApp.show_hours_count) {
					etHoursCount.setVisibility(View.VISIBLE);
				} else {
					etHoursCount.setVisibility(View.GONE);
				}
	        }
	    };
		
		DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

	        // First step: stores the date in myCalendar and opens the time picker; fechaServicio
	        // only changes once a time is set as well.
	        @Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear,
	                int dayOfMonth) {
	            myCalendar.set(Calendar.YEAR, year);
	            myCalendar.set(Calendar.MONTH, monthOfYear);
	            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            
	            // The final false asks for a 12-hour picker, seeded from myCalendar's current
	            // time.
	            new TimePickerDialog(getActivity(), time, myCalendar.get(Calendar.HOUR_OF_DAY), 
	            									myCalendar.get(Calendar.MINUTE), false).show();
	            
	        }
	    };

	    /*************************
		 * CLICK ON BACK BUTTON
		 */
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the activity without sending anything.
				getActivity().finish();
			}
		});

 
		/*************************
		 * CLICK ON ADD TO FAVORITES BUTTON
		 */
		btnAdd2Favorite.setOnClickListener(new OnClickListener() {

			// Asks for a favorite alias in a dialog pre-filled with the current one; the alias is
			// only stored when the accept button is pressed.
			@Override
			public void onClick(View arg0) {
				// pedimos el alias del favorito
				final CustomDialogClass cdd = new CustomDialogClass(getActivity(),
						getString(R.string.favorite_alias), "");
				cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				cdd.show();
				final EditText et = cdd.etTextReference;
				et.setText(favoriteAlias);
				cdd.btnAccept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						favoriteAlias = et.getText().toString();
						// Yellow star when an alias is set, gray when it is empty, so clearing the
						// text also clears the favorite mark.
						if (favoriteAlias.length() > 0){ 
							btnAdd2Favorite.setImageResource(R.drawable.ic_star);
						} else {
							btnAdd2Favorite.setImageResource(R.drawable.ic_star_gray);
						}
						cdd.dismiss();
					}
				});
				
			}
		});

		/*************************
		 * CLICK SOBRE LA DIRECCIÓN
		 */
		tvAddress.setOnClickListener(new OnClickListener() {

			// Edits only the pickup text; the coordinates sent on save still come from the bundle.
			@Override
			public void onClick(View arg0) {
				final CustomDialogClass cdd = new CustomDialogClass(getActivity(),
						getString(R.string.changeLocation), "");
				cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				cdd.show();
				 final EditText et = cdd.etTextReference;
				 et.setText(tvAddress.getText().toString().trim());
				cdd.btnAccept.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						tvAddress.setText(et.getText());
						cdd.dismiss();
					}
				});
				
			}
		});

		/*************************
		 * CLICK ON DESTINATION ADDRESS
		 */
		etAddressDestination.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no destination yet the map picker opens; once text is present a plain text
				// edit dialog opens instead.
				if ( etAddressDestination.getText().toString().isEmpty() ) {
					// Passes the origin and credentials under extra keys that MapsDestination
					// reads alongside the existing extras.
					mBundle.putString("orig_lng", orig_lng);
					mBundle.putString("orig_lat", orig_lat);

					mBundle.putString("pin", pin);
					mBundle.putString("tel", tel);
					// The result comes back in onActivityResult under DESTINATION_ADDRESS_REQUEST.
					startActivityForResult(new Intent(mContext, MapsDestination.class).putExtras(mBundle),
							DESTINATION_ADDRESS_REQUEST);
				} else {
					final CustomDialogClass cdd = new CustomDialogClass(getActivity(),
							getString(R.string.changeDestination), "");
					cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					cdd.show();
					final EditText et = cdd.etTextReference;
					et.setText(etAddressDestination.getText().toString().trim());
					cdd.btnAccept.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Changes the text only; dest_lat and dest_lng keep the last values
							// picked on the map.
							etAddressDestination.setText(et.getText());
							cdd.dismiss();
						}
					});
				}
			}
		});

		/*************************
		 * CLICK SOBRE LA REFERENCIA
		 */
		etReference.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same dialog as the address edit, with a hint for the reference text.
				final CustomDialogClass cdd = new CustomDialogClass(getActivity(),
						getString(R.string.changeReference), getString(R.string.hint_reference_address));
				cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				cdd.show();
				 final EditText et = cdd.etTextReference;
				 et.setText(etReference.getText());
				cdd.btnAccept.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						etReference.setText(et.getText());
						cdd.dismiss();
					}
				});
			}
		});

		
		/*************************
		 * CLICK ON DATE-TIME BUTTON
		 */
		btnSchedule.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The date picker opens at myCalendar's value, which starts at the current time
				// and then keeps the last choice.
				new DatePickerDialog(getActivity(), date, myCalendar
						.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		/*************************
		 * CLICK ON EXTRA OPTIONS BUTTON
		 */
		btnExtraOptions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// muestra un popup con los extras disponibles y selecciónalos
				String[] itemsExtras = new String[extras_data.size()];
				for (int i = 0; i < extras_data.size(); i++) {
					Extras extra = extras_data.get(i);
					itemsExtras[i] = extra.spec_description;
				}

				new MaterialDialog.Builder(mContext)
						.title(R.string.opciones_extras)
						.items(itemsExtras)
						.itemsCallbackMultiChoice(selectedExtras, new MaterialDialog.ListCallbackMultiChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
								// Stored as-is and only applied to the Extras objects when Save is
								// pressed.
								selectedExtras = which;
								return true;
							}
						})
						.positiveText(R.string.accept_button)
						.show();
			}
		});

		/*************************
		 * CLICK ON DRIVER LANGUAGES BUTTON
		 */
		btnDriverLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// muestra un popup con lenguajes disponibles y selecciónalos

				String[] itemsLang = new String[config.listaLenguajes.size()];

				for (int i = 0; i < config.listaLenguajes.size(); i++) {
					Lenguajes lang = config.listaLenguajes.get(i);
					itemsLang[i] = lang.lang_description;
				}

				new MaterialDialog.Builder(mContext)
						.title(R.string.languague_title)
						.items(itemsLang)
						.itemsCallbackSingleChoice(currentLanguage, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								// Position in config.listaLenguajes, mapped to a language flag on
								// save.
								currentLanguage = which;
								return true;
							}
						})
						.positiveText(R.string.accept_button)
						.show();
			}
		});

		/*************************
		 * CLICK ON PASSENGERS BUTTON
		 */
		btnPassengers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// muestra un popup con el número de pasajeros y selecciónalo
				new MaterialDialog.Builder(mContext)
						.title(R.string.passengers_title)
						.items(passengers)
						.itemsCallbackSingleChoice(currentPassengers, new MaterialDialog.ListCallbackSingleChoice() {
							@Override
							public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								currentPassengers = which;
								return true;
							}
						})
						.positiveText(R.string.accept_button)
						.show();
			}
		});


		
		/*************************
		 * CLICK ON SAVE BUTTON
		 */
		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With AgrupationApp.reference_required set, a blank or whitespace-only reference
				// stops the save: focus and keyboard go to the field and a toast explains it.
				if (AgrupationApp.reference_required &&  etReference.getText().toString().trim().length() <= 0) {
					if (etReference.requestFocus()) {
						getActivity().getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
					Toast.makeText(
							mContext,
							getString(R.string.reference_not_null),
							Toast.LENGTH_LONG).show();
				} else {

					// xmlp must be set before the request, because handlerServicio parses the
					// reply with it.
					xmlp = new XMLParser();
					xmlb = new XmlBuilder();
					serv = new Servicio_e();

					// The service name combines the edited address text with the locality text,
					// even when the locality view is hidden.
					serv.setNombre(getString(R.string.formated_address, tvAddress.getText().toString().trim(),
									tvLocality.getText().toString()));
					serv.setNum(mBundle.getString("numero"));
					serv.setPiso(mBundle.getString("piso"));
					// Pickup coordinates come from the original extras, whatever the address text
					// now says.
					serv.setLatitud(mBundle.getString("serv_latitud"));
					serv.setLongitud(mBundle.getString("serv_longitud"));
					serv.setTlf(tel);
					serv.setPin(pin);
					serv.setDestination(etAddressDestination.getText().toString());

					// Destination coordinates are only sent once the map picker has supplied both.
					if (dest_lat != null && dest_lng != null) {
						serv.setDestLatitude(dest_lat);
						serv.setDestLongitude(dest_lng);
					}

					// Values put in mBundle are mirrored for SearchingCab, which receives this
					// bundle if the service is accepted.
					mBundle.putString("destination",
							etAddressDestination.getText().toString());

					// meter los campos nombre y teléfono de viajero?
					if (!empresa.equalsIgnoreCase("false") && !empresa.equalsIgnoreCase("0")) {
						// nombre y teléfono de viajero
						serv.setViajeroNombre(etPassengerName.getText().toString());
						// Company users send the passenger fields; private users send empty
						// strings.
						serv.setViajeroTelefono(etPassengerPhone.getText().toString());
					} else {

						// es un usuario particular...
						serv.setViajeroNombre("");
						serv.setViajeroTelefono("");
					}

					// The bundle gets the passenger fields for both user types, even when the
					// views are hidden.
					mBundle.putString("nombre_viajero",
							etPassengerName.getText().toString());
					mBundle.putString("tel_viajero",
							etPassengerPhone.getText().toString());


					// When the dialog was never accepted, the flags stay as the handlers last
					// reset them, which is false.
					if (selectedExtras != null) {
						// This sets selected on objects that are shared with config.listaExtras.
						// The whole extras_data list is sent, and each item carries its own flag,
						// cleared first so an extra chosen for an earlier, failed save is not kept.
						for (int x = 0; x < extras_data.size(); x++) {
							extras_data.get(x).selected = false;
						}
						// Each chosen index marks the item at that position in extras_data.
						for (int extra_index : selectedExtras) {
							Extras ext = extras_data.get(extra_index);
							ext.selected = true;
						}
					}

					// favoriteAlias starts as an empty string, so this runs on every save and
					// sends an empty alias when none was given.
					if (favoriteAlias != null) {
						serv.setFavoriteAlias(favoriteAlias);
						mBundle.putString("favoriteAlias", favoriteAlias);
					}

					if (!"232".equals("")) {
						serv.setAgrupacion("232");
					} else {
						serv.setAgrupacion(mBundle.getString("agrupation_id"));
					}
					// The reference is trimmed both for the service and for the bundle copy below.
					serv.setDatosExtra(etReference.getText().toString().trim());
					// The whole visible list is sent, and each item's selected flag tells the
					// server what was picked.
					serv.extras = extras_data;
					// For example currentPassengers 2 sends "3".
					serv.setPassengers(passengers[currentPassengers]);

					// Asks for the taxi the user tapped on the map, identified by its codigo.
					if (mTaxi != null) {
						serv.setPreferredTaxi(mTaxi.codigo);
					}

					mBundle.putString("datos_extras",
							etReference.getText().toString().trim());
					mBundle.putString("pasajeros", passengers[currentPassengers]);

					// Only runs once a language index is set, which handlerAgrupacion's reset to 0
					// guarantees after that reply.
					if (currentLanguage >= 0) {

						// A language flag put for an earlier, failed save does not travel on with this one.
						for (String lang : new String[] {"ingles", "frances", "aleman", "italiano", "ruso", "portugues"}) {
							mBundle.remove(lang);
						}

						// Matches lang_key case-insensitively against six known keys and sets the
						// matching flag on both the service and the bundle; an unknown key sets
						// none, for example "IDIOMA_FRANCES" sets setFrances("1") and frances="1".
						if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_ingles")) {
							serv.setIngles("1");
							mBundle.putString("ingles", "1");
						} else if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_frances")) {
							serv.setFrances("1");
							mBundle.putString("frances", "1");
						} else if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_aleman")) {
							serv.setAleman("1");
							mBundle.putString("aleman", "1");
						} else if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_italiano")) {
							serv.setItaliano("1");
							mBundle.putString("italiano", "1");
						} else if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_ruso")) {
							serv.setRuso("1");
							mBundle.putString("ruso", "1");
						} else if (config.listaLenguajes.get(currentLanguage)
								.lang_key
								.equalsIgnoreCase("idioma_portugues")) {
							serv.setPortugues("1");
							mBundle.putString("portugues", "1");
						}
					}

					// A zone is sent only when the agrupation has zones and one was picked; null
					// selectedZone means any zone.
					if (agr != null && agr.zones.size() > 0 && selectedZone != null) {
						serv.setZone(selectedZone.zoneId);
					}

					// Empty string when no schedule was picked.
					serv.setFechaServicio(fechaServicio);

					// Hours count is sent as typed, without parsing.
					if (AgrupationApp.show_hours_count) {
						serv.setHoursCount(etHoursCount.getText().toString());
					}
					
					// Credentials are copied under the serv_ keys for the next screen.
					mBundle.putString("serv_tlf", tel);
					mBundle.putString("serv_pin", pin);


					// Dismissed by handlerServicio whatever the outcome.
					pDialog = new ProgressDialog(mContext);
					pDialog.setCancelable(false);
					pDialog.setMessage(getString(R.string.validating_address));
					pDialog.setIndeterminate(true);
					pDialog.show();

					// Posts the service XML to /servicios/nuevo; the reply goes to
					// handlerServicio.
					ThreadConexion thread = new ThreadConexion(
							handlerServicio, xmlb.xmlNuevoServicio(serv),
							"/servicios/nuevo");
					thread.start();
				
				}
			}
		});
		
		/*************************
		 * CLICK ON ROUTE BUTTON
		 */
		btnRoute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//  http://maps.google.com/maps?saddr=start&daddr=destination
				Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri
						.parse("http://maps.google.com/maps?saddr=" + orig_lat + "," + orig_lng
								+ "&daddr=" + dest_lat + "," + dest_lng)
				);
				startActivity(navigation);
			}
		});

        return rootView;
    }
	
	 /**
	  * View references bound in onCreateView; their listeners and the handlers read them after
	  * that.
	  */
	 Button btnPassengers;
	 Button btnBack;
	 ImageButton btnAdd2Favorite;
	 Button btnSchedule;
	 Button btnSave;
	 Button btnZones;
	 Button btnExtraOptions;
	 Button btnDriverLanguage;
	 EditText etPassengerName;
	 EditText etPassengerPhone;
	 EditText tvAddress;
	 TextView tvLocality;
	 EditText etAddressDestination;
	 EditText etReference;
	 private String favoriteAlias = "";
	 /**
	  * Starts at the current time; the date and time pickers write into it and reopen from it.
	  */
	 Calendar myCalendar = Calendar.getInstance();
	 /**
	  * Sent as the service date; empty means no schedule.
	  */
	 private String fechaServicio = "";
	 /**
	  * Positions in extras_data chosen in the extras dialog; null until it is first accepted.
	  */
	 private Integer[] selectedExtras;

	 /**
	  * Passenger counts as strings, so the label at index i is i + 1.
	  */
	 private String[] passengers = {"1", "2", "3", "4", "5", "6", "7", "8"};

	 private boolean scrolling = false;

	/**
	 * Visible subset of config.listaExtras holding the same objects, so flags set on one are seen
	 * through the other.
	 */
	private ArrayList<Extras> extras_data;
	
	 /**
	  * Links the destination map launch to its result in onActivityResult.
	  */
	 static final int DESTINATION_ADDRESS_REQUEST = 1;  // The request code

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == DESTINATION_ADDRESS_REQUEST) {
			// A cancelled map picker returns no data; it is only logged and nothing changes.
			if (data == null) {
				Log.d("onActivityResult", "Empty data");
			} else {
				Bundle bundle = data.getExtras();
				String destination_address = bundle.getString("address");
				// Stores the picked coordinates for save and for the route button.
				dest_lat = bundle.getString("lat");
				dest_lng = bundle.getString("lng");
				etAddressDestination.setText(destination_address);
				// Show button and get routes estimates
				btnRoute.setVisibility(View.VISIBLE);
				// Requests a fare estimate between origin and destination, passing longitude
				// before latitude for each point; no progress dialog is shown, and handlerGetFare
				// dismisses none.
				ThreadConexion thread = new ThreadConexion(handlerGetFare, xmlb.xmlGetFare(
						tel, pin, orig_lng, orig_lat, dest_lng, dest_lat),
						"/fares/get_fare");
				thread.start();
			}
		}
	}
	
	/**
	 * Handles the configuration reply on the thread that created this handler; an admitted reply
	 * fills config and extras_data and then starts the agrupation request.
	 */
	private Handler handlerConfiguracionCliente = new Handler() {

	public void handleMessage(Message msg) {
	    // ocultamos el progress dialog
		pDialog.dismiss();
		// Status in msg.what picks the branch: parse on success, server error toast, otherwise a
		// connection error toast.
		if (msg.what == Tags.CONEXION_CORRECTA) {
			XMLParser xmlParser = new XMLParser();
			config = xmlParser.parseaConfiguracionCliente(msg.obj.toString());
			if (config.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {

				// Mostrar su extras disponibles
				ArrayList<Extras> arrList = new ArrayList<>();
				// Keeps only extras the server marks visible ("1", any case).
				for (int y = 0; y < config.listaExtras.size(); y++) {
					if (config.listaExtras.get(y).visible
							.equalsIgnoreCase("1")) {
						arrList.add(config.listaExtras.get(y));
					}
				}
				extras_data = arrList;
				
				// obtenemos los datos de la agrupación
				if (!"69d37f52".equals("")) {
					// Posted only after config is set, since handlerAgrupacion matches the
					// agrupation's extras against config.listaExtras.
					ThreadConexion thread_agr = new ThreadConexion(handlerAgrupacion, xmlb.xmlAgrupacionInfo(
							tel, pin, "69d37f52"),
							"/agrupations/info");
					thread_agr.start();
				}
				
			} else {
				// A parsed reply whose code is not SOLICITUD_ADMITIDA leaves config set but
				// extras_data unfilled.
				Toast.makeText(mContext, getString(R.string.fav_error),
						Toast.LENGTH_LONG).show();
			}
		} else if (msg.what == Tags.SERVER_ERROR) {
			Toast.makeText(mContext, getString(R.string.server_error),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, getString(R.string.connection_error),
					Toast.LENGTH_LONG).show();
		}

	}
    };
    
    /**
     * Handles the reply to a new service: a scheduled service closes the screen, while any other
     * admitted state hands over to SearchingCab.
     */
    private Handler handlerServicio = new Handler() {

	public void handleMessage(Message msg) {
	    // ocultamos el progress dialog
		pDialog.dismiss();
		if (msg.what == Tags.CONEXION_CORRECTA) {

			// Parses with xmlp, set by the save listener just before the request.
			Servicio si = xmlp.parseaservicio(msg.obj.toString());

			if (si.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
				// State "13" is reported as a scheduled service; the activity then closes.
				if (si.estado.equals("13")) {
					Toast.makeText(mContext, getString(R.string.service_scheduled),
							Toast.LENGTH_LONG).show();
					getActivity().finish();
				} else {
					// SearchingCab gets the service id, the parsed service and every value
					// mirrored into mBundle during save.
					mBundle.putString("id", si.servicio_id);
					mBundle.putParcelable("service", si);
					startActivityForResult(new Intent(mContext, SearchingCab.class)
							.putExtras(mBundle), 0);
					getActivity().finish();
				}
			} else {
				// A rejection shows the server's description and leaves the form open for another
				// try.
				Toast.makeText(mContext, si.description, Toast.LENGTH_LONG)
						.show();
			}
		} else if (msg.what == Tags.SERVER_ERROR) {
			Toast.makeText(mContext, getString(R.string.server_error),
					Toast.LENGTH_LONG).show();
		} else {
			// mandar mensaje de reintentar conexión
			Toast.makeText(mContext, getString(R.string.connection_error),
					Toast.LENGTH_LONG).show();
		}

	}
    };
	   
    /**
     * Applies the agrupation settings: resets choices, copies the extras visibility, shows or
     * hides option buttons and sets up the zone picker.
     */
    private Handler handlerAgrupacion = new Handler() {

	public void handleMessage(Message msg) {
	    // ocultamos el progress dialog
		pDialog.dismiss();
		if (msg.what == Tags.CONEXION_CORRECTA) {
			
			XMLParser xmlParser = new XMLParser();
			ag = xmlParser.parseaAgrupaciones(msg.obj.toString());
			// "007" is treated as success, and only the first agrupation in the list is used.
			if (ag.codigo.equals("007")) {
				agr = ag.lista.get(0);

				// Clears earlier picks so that a new agrupation starts with no extras, one
				// passenger and the first language.
				if (extras_data != null) {
					for (int x = 0; x < extras_data.size(); x++) {
						Extras ext = extras_data.get(x);
						ext.selected = false;
					}
				}
				currentPassengers = 0;
				currentLanguage = 0;

				if (agr != null) {
					// la visibilidad de cada extra la decide la agrupación

					boolean showExtrasButton = false;
					// For each agrupation extra whose name matches a config spec_key
					// (case-insensitive), its show value replaces visible; showExtrasButton
					// becomes true if any match shows "1". The inner loop also clears selected on
					// every config extra.
					for (int x = 0; x < agr.listaExtras.size(); x++) {
						for (int y = 0; y < config.listaExtras.size(); y++) {
							if (agr.listaExtras.get(x).name.equalsIgnoreCase(config.listaExtras.get(y).spec_key)) {
								if (agr.listaExtras.get(x).show.equalsIgnoreCase("1")) {
									showExtrasButton = true;
								}
								config.listaExtras.get(y).visible = agr.listaExtras.get(x).show;
							}
							config.listaExtras.get(y).selected = false;
						}
					}

					// extra options...
					if (mTaxi ==  null && showExtrasButton) {
						// si se ha escogido taxi, no mostramos extras sino que toma el valor del taxi
						btnExtraOptions.setVisibility(View.VISIBLE);
					} else {
						btnExtraOptions.setVisibility(View.INVISIBLE);
					}

					// passengers extra option
					if (agr.show_extra_passengers.equals("0")) {
						btnPassengers.setVisibility(View.INVISIBLE);
					} else {
						btnPassengers.setVisibility(View.VISIBLE);
					}

					// special languajes extra option
					if (mTaxi ==  null && !agr.show_special_languages.equals("0")) {
						// si se ha escogido taxi, no mostramos extras sino que toma el valor del taxi
						btnDriverLanguage.setVisibility(View.VISIBLE);
					} else {
						btnDriverLanguage.setVisibility(View.INVISIBLE);
					}

					// zones
					if (agr.zones.size() > 1 ) {
						selectedZone = null;
						btnZones.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								// Item 0 is "any"; zone i is listed at i + 1.
								String[] itemsZones = new String[agr.zones.size() + 1];

								itemsZones[0] = getString(R.string.agrupacion_cualquiera);
								for (int i = 0; i <agr.zones.size(); i++) {
									Zone zone = agr.zones.get(i);
									itemsZones[i + 1] = zone.zoneName;
								}

								selectedZoneIndex = 0;
								if (selectedZone != null) {
									// Maps the stored zone back to its dialog position, for
									// example zone index 1 preselects item 2.
									selectedZoneIndex = agr.zones.lastIndexOf(selectedZone) + 1;
								}

								new MaterialDialog.Builder(mContext)
										.title(R.string.destination_zone)
										.items(itemsZones)
										.itemsCallbackSingleChoice(selectedZoneIndex, new MaterialDialog.ListCallbackSingleChoice() {
											@Override
											public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
												// Position 0 clears the zone; for example with three
												// zones, position 2 selects zones.get(1).
												if (which == 0) {
													selectedZone = null;
												} else {
													selectedZone = agr.zones.get(which - 1);
												}
												return true;
											}
										})
										.positiveText(R.string.accept_button)
										.show();
							}
						});
						btnZones.setVisibility(View.VISIBLE);
					} else {
						// With zero or one zone there is no picker, and no zone is sent on save.
						selectedZone = null;
						btnZones.setVisibility(View.INVISIBLE);
					}

				} else {

					// no tiene agrupación, disponibles todas las opciones

					// schedule extra option
					btnSchedule.setVisibility(View.VISIBLE);

					// special languajes extra option
					btnDriverLanguage.setVisibility(View.VISIBLE);

					// extra options...
					btnExtraOptions.setVisibility(View.VISIBLE);

					// passengers extra option
					btnPassengers.setVisibility(View.VISIBLE);

					// Without an agrupation no zone can be chosen, and every config extra becomes
					// visible and unselected.
					selectedZone = null;
					btnZones.setVisibility(View.INVISIBLE);

					for (int y = 0; y < config.listaExtras.size(); y++) {
						config.listaExtras.get(y).visible = "1";
						config.listaExtras.get(y).selected = false;
					}


				}

				// Mostrar su extras disponibles
				ArrayList<Extras> arrList = new ArrayList<>();
				// Rebuilds extras_data from the updated visibility, so the extras dialog lists
				// only what is shown now.
				for (int y = 0; y < config.listaExtras.size(); y++) {
					if (config.listaExtras.get(y).visible
							.equalsIgnoreCase("1")) {
						arrList.add(config.listaExtras.get(y));
					}
				}
				extras_data = arrList;

			} else {
				// A reply code other than "007" is reported as a server error and nothing is
				// applied.
				Toast.makeText(mContext, getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
			}
		} else if (msg.what == Tags.SERVER_ERROR) {
			Toast.makeText(mContext, getString(R.string.server_error),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, getString(R.string.connection_error),
					Toast.LENGTH_LONG).show();
		}

	}
    };

			private Handler handlerGetFare = new Handler() {

		// Fills the estimates panel from the fare reply; it dismisses no dialog because the fare
		// request shows none.
		public void handleMessage(Message msg) {
			if (msg.what == Tags.CONEXION_CORRECTA) {

				XMLParser xmlParser = new XMLParser();
				Fare fare = xmlParser.parseFare(msg.obj.toString());
				tvEstimatedDistanceData.setText(fare.distance);
				tvEstimatedTimeData.setText(fare.time);
				String fare_display_string;
				// An empty fare_type shows the not-available text; otherwise the estimated_fare
				// format gets low estimate, high estimate and currency in that order.
				if (fare.fare_type.equals("")) {
					fare_display_string = getResources().getString(R.string.fare_not_available);
				} else {
					String fare_string_format = getResources().getString(R.string.estimated_fare);
					fare_display_string = String.format(fare_string_format,
							fare.low_estimate, fare.high_estimate, fare.currency);
				}
				tvEstimatedFareData.setText(fare_display_string);
				// The panel is revealed only after a successful reply; errors just toast and leave
				// it hidden.
				llEstimates.setVisibility(View.VISIBLE);
			} else if (msg.what == Tags.SERVER_ERROR) {
				Toast.makeText(mContext, getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, getString(R.string.connection_error),
						Toast.LENGTH_LONG).show();
			}

		}
	};
}
