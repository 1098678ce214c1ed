/*
 * Signs a user in with their Facebook identity, switches to a signup form when the server asks for
 * one, and hands the resulting credentials back to the starting activity. onCreate checks the
 * fb_uid, name and email extras and then calls loginToFenrolix, which shows a non-cancelable
 * progress dialog and posts XML to the server on a ThreadConexion. Every reply, whether from that
 * first request or from the signup button, arrives in handlerConexion on the main thread. The
 * handler dismisses the dialog and then returns the result, shows signupForm, shows an error, or
 * finishes. signupForm depends on countries and timezones having been stored from the reply just
 * before it.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.FBResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class FacebookLogin extends Activity {

	private Context mContext;
	private XMLParser _xmlp;
	private XmlBuilder _xmlb;

	private ProgressDialog pDialog;
	/**
	 * Each map comes from a code 105 reply and is read through its "name" key (shown in the
	 * spinner) and its "id" key (sent to the server); timezones has the same shape.
	 */
	private List<HashMap<String, String>> countries;
	private List<HashMap<String, String>> timezones;
	/**
	 * Server ids set only by the spinner listeners in signupForm and sent unchanged in the signup
	 * request.
	 */
	private String selectedTimezone;
	private String selectedCountry;
	private EditText etPromoCode;
	private String fb_uid;
	private String name;
	private String email;

	// Handles the server response to the Facebook login / signup requests
	private Handler handlerConexion = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Hide progress dialog if it is shown already
			pDialog.dismiss();
			// msg.what holds the outcome reported by ThreadConexion; in the CONEXION_CORRECTA case
			// msg.obj holds the reply text to parse.
			if (msg.what == Tags.CONEXION_CORRECTA) {
				FBResponse response = _xmlp.parseaFB(msg.obj.toString());

				// On success the four extras reach the caller together with RESULT_OK, because
				// finish() runs right after setResult.
				if (response.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {
					// Everything went fine, create an extras bundle with user
					// data and return it to the requestor
					Bundle extras = new Bundle();
					extras.putString("telefono", response.telephone);
					extras.putString("pin", response.generated_password);
					extras.putString("empresa", response.empresa);
					extras.putString("nombre", response.nombre);

					Intent intent = new Intent();
					intent.putExtras(extras);

					setResult(RESULT_OK, intent);
					finish();
				} else if (response.codigo.equals("105")) {
					countries = response.countries;
					timezones = response.timezones;
					signupForm();
				} else if (response.codigo.equals(Tags.ERROR_NO_ESPECIFICADO)) {
					Toast.makeText(mContext, response.descripcion,
							Toast.LENGTH_LONG).show();
				} else {
					// No setResult is called on these paths, so the caller gets the activity
					// default, RESULT_CANCELED.
					Toast.makeText(mContext, getString(R.string.fail_login),
							Toast.LENGTH_LONG).show();
					finish();
				}
			} else if (msg.what == Tags.SERVER_ERROR) {
				Toast.makeText(mContext, getString(R.string.server_error),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(mContext, getString(R.string.connection_error),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		_xmlp = new XMLParser();
		_xmlb = new XmlBuilder();

		// All three extras are required: each missing or empty value shows a toast and finishes
		// before any request is sent.
		Bundle extras = getIntent().getExtras();
		this.fb_uid = extras.getString("fb_uid");
		this.name = extras.getString("name");
		this.email = extras.getString("email");

		if (this.fb_uid == null || this.fb_uid.isEmpty()) {
			Toast.makeText(mContext,
					"ID from Facebook needed to signup",
					Toast.LENGTH_SHORT).show();
			finish();
			// The return stops loginToFenrolix() from running after finish() has been called.
			return;
		}

		if (this.name == null || this.name.isEmpty()) {
			Toast.makeText(mContext,
					"Name from Facebook needed to signup",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		if (this.email == null || this.email.isEmpty()) {
			Toast.makeText(mContext, 
					"Email from Facebook needed to signup",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		loginToFenrolix();
	}

	/**
	 * Sends the uid, email and device language code; the dialog cannot be cancelled, so the screen
	 * stays blocked until handlerConexion dismisses it.
	 */
	private void loginToFenrolix() {
		// Get XML data to communicate with server
		String data = _xmlb.xmlFBLogin(
				this.fb_uid,
				this.email,
				mContext.getResources().getConfiguration().locale.getLanguage());
		
		// Show progress dialog
		pDialog = new ProgressDialog(mContext);
		pDialog.setCancelable(false);
		pDialog.setMessage(getString(R.string.checking_login));
		pDialog.setIndeterminate(true);
		pDialog.show();

		// Send data to server
		ThreadConexion thread = new ThreadConexion(handlerConexion, data,
				"/clientes/login_or_create_with_facebook");
		thread.start();
	}

	/**
	 * Swaps the content view for the signup layout; it must run only after handlerConexion has
	 * stored countries and timezones from the code 105 reply.
	 */
	private void signupForm() {
		setContentView(R.layout.fb_signup);

		Spinner countriesSpinner = (Spinner) findViewById(R.id.signup_select_country);
		Spinner timezonesSpinner = (Spinner) findViewById(R.id.signup_select_timezone);

		List<String> countries_values = new ArrayList<String>();
		int default_country = 0;
		// Preselects the country whose name equals the locale's display country, and the last
		// match wins; for example, if the device reports "Spain" and entry 3 is "Spain", the
		// spinner starts at index 3.
		for (int i = 0; i < this.countries.size(); i++) {
			String country_name = this.countries.get(i).get("name");
			if (country_name.equals(mContext.getResources()
					.getConfiguration().locale.getDisplayCountry()))
				default_country = i;
			countries_values.add(country_name);
		}

		ArrayAdapter<String> countriesAdp = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries_values);
		countriesAdp
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countriesSpinner.setAdapter(countriesAdp);
		countriesSpinner.setSelection(default_country);
		countriesSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// pos indexes countries directly because the adapter list was built from
						// it in the same order.
						selectedCountry = FacebookLogin.this.countries.get(pos)
								.get("id");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		List<String> timezones_values = new ArrayList<String>();
		int default_timezone = 0;
		// Build the device's raw GMT offset label to preselect a matching timezone
        long offsetInMillis = TimeZone.getDefault().getRawOffset();              
              
        String offset = null;
		// Example: +5h30 gives 19800000 ms, 5 hours, 330 % 60 = 30 minutes and "(GMT+05:30)";
		// −3h30 gives −3 hours (integer division truncates), −210 % 60 = −30, abs 30 and
		// "(GMT-03:30)", where %03d yields the sign plus two digits.
		if ( offsetInMillis / DateUtils.HOUR_IN_MILLIS >= 0 )
			offset = String.format("(GMT+%02d:%02d)", Math.abs((offsetInMillis / DateUtils.HOUR_IN_MILLIS)), Math.abs((offsetInMillis / DateUtils.MINUTE_IN_MILLIS) % 60 ));
		else
			offset = String.format("(GMT%03d:%02d)", (offsetInMillis / DateUtils.HOUR_IN_MILLIS), Math.abs((offsetInMillis / DateUtils.MINUTE_IN_MILLIS) % 60 ));

		for (int i = 0; i < this.timezones.size(); i++) {
			// Matching runs only while default_timezone is still 0, so the first match after index
			// 0 fixes the choice; every name is still added to the list.
			if (default_timezone == 0) {
				String timezone_name = this.timezones.get(i).get("name");
				if (timezone_name.contains(offset)) {
					default_timezone = i;
				}
			}
			timezones_values.add(this.timezones.get(i).get("name"));
		}

		ArrayAdapter<String> timezonesAdp = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timezones_values);
		timezonesAdp
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timezonesSpinner.setAdapter(timezonesAdp);
		timezonesSpinner.setSelection(default_timezone);
		timezonesSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// As with countries, pos maps back to the same index in timezones.
						selectedTimezone = FacebookLogin.this.timezones.get(pos)
								.get("id");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Listener for Button Enter
		Button btnSiguiente = (Button) findViewById(R.id.ButtonLoginEnter);
		btnSiguiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setProgressBarIndeterminateVisibility(true);
// Buscamos los EditText en el layout
				EditText ph = (EditText) findViewById(R.id.signup_edit_phone);
				// etPromoCode is assigned further down in signupForm, before the form can be
				// clicked, so it is set by the time this runs.
				String promo_code = etPromoCode.getText().toString();

				
				// Get XML data to communicate with server
				String data = _xmlb.xmlFBCreateUser(
					fb_uid, 
    				email, 
					ph.getText().toString(), 
					selectedTimezone,
					selectedCountry,
					name,
					promo_code);

				// Show progress dialog
				pDialog = new ProgressDialog(mContext);
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.checking_login));
				pDialog.setIndeterminate(true);
				pDialog.show();

				// Send data to server
				ThreadConexion thread = new ThreadConexion(handlerConexion, data,
						"/clientes/login_or_create_with_facebook");
				// The signup reply goes to handlerConexion, which ends the activity on success or
				// handles it like the login reply.
				thread.start();
			}
		});

		Button btnSalir = (Button) findViewById(R.id.ButtonLoginExit);

		// init promo code
		etPromoCode = (EditText) findViewById(R.id.etPromoCode);
		
		btnSalir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pDialog is non-null here because loginToFenrolix created it before this form
				// could be shown.
				pDialog.dismiss();   // dismiss progress dialog if it is showing
				finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
