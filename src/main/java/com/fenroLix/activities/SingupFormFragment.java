/*
 * Runs the sign-up screen: it first requests the country and time-zone lists from
 * "/clientes/signup" on a background thread, and handlerForm fills two spinners from the reply,
 * preselecting the device's country and UTC offset. The sign-up button checks the fields, builds
 * an XML request and posts it to the same path, and handlerAlta decides from the reply whether to
 * open Verification, show the server's message or close the screen. In parallel, the Facebook
 * button fetches the user's profile and hands it to FacebookLogin under request code 300;
 * onActivityResult forwards that result to LoginForm. Both handlers share pDialog, and the spinner
 * listeners write selectedCountry and selectedTimezone, which the submit then reads.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.io.ThreadConexionGET;
import com.fenroLix.items.Cliente;
import com.fenroLix.items.SignValuesResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SingupFormFragment extends Fragment {
	
	LoginButton btnLoginFacebook;
	private CallbackManager callbackManager;
	/**
	 * Looked up at the end of onCreateView, after the click listener is set; that order works
	 * because the listener reads them only when clicked.
	 */
	EditText etName, etPhone, etPassword, etPasswordConfirm, etEmail, etEmailConfirm, etPromoCode;
	CheckBox empresaChck;
	Button btnSignup;
	private XMLParser _xmlp = new XMLParser();
	private XmlBuilder _xmlb = new XmlBuilder();
	/**
	 * Each map carries a "name" shown in the spinner and an "id" sent to the server, and the list
	 * index equals the spinner position.
	 */
	private List<HashMap<String, String>> countries, timezones;
	/**
	 * The two selected ids are set only by the spinner listeners; login and pass keep the phone
	 * and password of the last submit so that handlerAlta can pass them on.
	 */
	private String selectedCountry,selectedTimezone, login, pass;
	private ProgressDialog pDialog;
	private Context mContext;
	private Handler handlerForm = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			// Closes the dialog opened in onCreateView before the GET request started.
			pDialog.dismiss();

			if (msg.what == Tags.CONEXION_CORRECTA) {
				try {					
					String res_xml = msg.obj.toString();
					SignValuesResponse response = _xmlp.parseaSingValues(res_xml);
					countries = response.countries;
					timezones = response.timezones;
					
					Spinner countriesSpinner = (Spinner) getView().findViewById(R.id.spPaises);
					Spinner timezonesSpinner = (Spinner) getView().findViewById(R.id.signup_select_timezone);

					List<String> countries_values = new ArrayList<String>();
					// Stays 0, the first country, when no name matches the device's country.
					int default_country = 0;
					for (int i = 0; i < countries.size(); i++) {
						String country_name = countries.get(i).get("name");

						// The server's name must match the locale's display country exactly; if
						// several match, the last one wins because the loop keeps overwriting.
						if (country_name.equals(getActivity().getResources().getConfiguration().locale.getDisplayCountry())) {
							default_country = i;
						}

						countries_values.add(country_name);
					}

					ArrayAdapter<String> countriesAdp = new ArrayAdapter<String>(
							getActivity(), android.R.layout.simple_spinner_item,
							countries_values);
					countriesAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					countriesSpinner.setAdapter(countriesAdp);
					countriesSpinner.setSelection(default_country);
					countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							selectedCountry = countries.get(pos).get("id");
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
					
					List<String> timezones_values = new ArrayList<String>();
					int default_timezone = -1;
					// The raw offset leaves out daylight saving, so the match is made on standard
					// time.
					long offsetInMillis = TimeZone.getDefault().getRawOffset();
			        String offset;
			        // Builds a label such as "(GMT+05:30)": 19800000 ms gives 19800000/3600000 = 5
			        // hours and (19800000/60000) % 60 = 30 minutes. For -12600000 ms the else
			        // branch gives -3 hours through "%03d" and |-210 % 60| = 30, so "(GMT-03:30)".
			        if (offsetInMillis/(60 * 60 * 1000) >= 0)
			        	offset = String.format("(GMT+%02d:%02d)", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
			        else
			        	offset = String.format("(GMT%03d:%02d)", offsetInMillis / 3600000, Math.abs((offsetInMillis / 60000) % 60));
					
					for (int i = 0; i < timezones.size(); i++) {
						// Only the first matching zone is kept.
						if(default_timezone == -1)
						{
							String timezone_name = timezones.get(i).get("name");
							
							if(timezone_name.contains(offset))
								default_timezone = i;
						}
						
						timezones_values.add(timezones.get(i).get("name"));
					}
					
					ArrayAdapter<String> timezonesAdp = new ArrayAdapter<String>(
							getActivity(), android.R.layout.simple_spinner_item,
							timezones_values);
					timezonesAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					timezonesSpinner.setAdapter(timezonesAdp);
					// With no matching zone, default_timezone is -1 and Math.max picks the first
					// entry.
					timezonesSpinner.setSelection(Math.max(default_timezone, 0));
					timezonesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							selectedTimezone = timezones.get(pos).get("id");
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
				} catch (Exception e) {
					// A parse or layout failure is only logged, so the spinners stay empty and the
					// form stays open.
					e.printStackTrace();
				}

			}else if (msg.what == Tags.SERVER_ERROR) {
				
				Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
				// Without the lists the form cannot be filled, so the host activity is closed.
				getActivity().finish();
			} 
			else {
				Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Initialises the Facebook SDK before the layout, which contains the LoginButton, is
		// inflated.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		View rootView = inflater.inflate(R.layout.fragment_singupform, container, false);		
		
		mContext = SingupFormFragment.this.getActivity();
		
		TextView link = (TextView) rootView.findViewById(R.id.linkcondiciones);
		// Html.fromHtml with LinkMovementMethod makes the links in the terms text clickable; the
		// click listener also opens TermsAndConditions.
		link.setText(Html.fromHtml(getResources().getString(R.string.condiciones)));
		link.setMovementMethod(LinkMovementMethod.getInstance());

		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						TermsAndConditions.class);
				getActivity().startActivity(intent);
			}
		});
		btnLoginFacebook = (LoginButton) rootView.findViewById(R.id.btnFacebookSignup);
		// The "email" permission is what lets the profile request below return an email field.
		btnLoginFacebook.setReadPermissions(Arrays.asList("email","public_profile"));
		// Sends the login activity's result to this fragment's onActivityResult, which must pass
		// it to callbackManager.
		btnLoginFacebook.setFragment(this);
		callbackManager = CallbackManager.Factory.create();
	
		btnLoginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
		    @Override
		    public void onSuccess(LoginResult loginResult) {
		    	 GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
		                 new GraphRequest.GraphJSONObjectCallback() {
			                 @Override
			                 public void onCompleted(JSONObject object, GraphResponse response) {
			                     Log.v("LoginActivity", response.toString());

			                     try {			                    		            	 		                    		
			                         // A failed profile request hands no object, only the response's error
			                         if (object == null)
			                             throw new JSONException(String.valueOf(response.getError()));
			     	                 // getString throws JSONException when a field is absent, for
			     	                 // example when the user withheld the email, and that ends in
			     	                 // the error toast.
			     	                 String email = object.getString("email");
			     	                 String name = object.getString("name");
			     	                 String fb_uid = object.getString("id");

			     	                 Intent fbLogin = new Intent(SingupFormFragment.this.getActivity(), FacebookLogin.class);
			     	                 fbLogin.putExtra("email", email);
			     	                 fbLogin.putExtra("name", name);
			     	                 fbLogin.putExtra("fb_uid", fb_uid);

			     	         		 // Code 300 is the one onActivityResult checks before
			     	         		 // forwarding the result to LoginForm.
			     	         		 startActivityForResult(fbLogin, 300);    
			     	                 
			                     } catch (JSONException e) {
			                         Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
			                     }
			                 }
			             });
		            Bundle parameters = new Bundle();
		            // A "me" request returns only the fields listed here.
		            parameters.putString("fields", "id,name,email");
		            request.setParameters(parameters);
		            request.executeAsync();
		    }
			
		    @Override
		    public void onCancel() {			    	
		    	Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
		    }

		    @Override
		    public void onError(FacebookException exception) {			    	
		    	Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
		    }
		});
		
		btnSignup = (Button) rootView.findViewById(R.id.btnLogin_Singup);
		btnSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable eNombre = etName.getText();
				Editable eTelefono = etPhone.getText();
				Editable eContrasena1 = etPassword.getText();
				Editable eContrasena2 = etPasswordConfirm.getText();
				Editable eEmail1 = etEmail.getText();
				Editable eEmail2 = etEmailConfirm.getText();
				Editable ePromoCode = etPromoCode.getText();
				
				// Every field except the promo code is required; any empty one stops the submit
				// with a single toast.
				if (eNombre.length() == 0 || eTelefono.length() == 0
						|| eContrasena1.length() == 0
						|| eContrasena2.length() == 0
						|| eEmail1.length() == 0
						|| eEmail2.length() == 0) {
					Toast.makeText(SingupFormFragment.this.getActivity(), R.string.llene_campos, Toast.LENGTH_LONG).show();

				} else {
					String empresa = "false";
					// The server receives the company flag as the text "true" or "false".
					if (empresaChck.isChecked())
						empresa = "true";

					String nombre = eNombre.toString();
					String telefono = eTelefono.toString();
					String contrasena1 = eContrasena1.toString();
					String contrasena2 = eContrasena2.toString();
					String email1 = eEmail1.toString();
					String email2 = eEmail2.toString();
					String promo_code = ePromoCode.toString();

					// Both the passwords and the emails must match; if both pairs differ, the else
					// branch shows two toasts.
					if (equals2(contrasena1,contrasena2)	&& equals2(email1,email2)) {

						login = telefono;
						pass = contrasena1;

						// The device's language code goes along with the form values;
						// selectedCountry and selectedTimezone are whatever the spinner listeners
						// last stored.
						String data = _xmlb.xmlCreateUser(empresa,
								selectedCountry, selectedTimezone, nombre,
								telefono, contrasena1, contrasena2, email1, SingupFormFragment.this.getActivity()
											.getResources()
											.getConfiguration().locale.getLanguage(), promo_code);

						// Replaces the field's dialog so that handlerAlta dismisses this one.
						pDialog = new ProgressDialog(SingupFormFragment.this.getActivity());
						pDialog.setCancelable(false);
						pDialog.setMessage(getString(R.string.checking_login));
						pDialog.setIndeterminate(true);
						pDialog.show();

						// The reply goes to handlerAlta, not handlerForm.
						ThreadConexion thread = new ThreadConexion(handlerAlta,	data, "/clientes/signup");
						thread.start();
					} else {
						if (!equals2(email1, email2)) 
							Toast.makeText(SingupFormFragment.this.getActivity(), R.string.error_emails, Toast.LENGTH_LONG).show();
						
						if (!equals2(contrasena1, contrasena2)) 
							Toast.makeText(SingupFormFragment.this.getActivity(), R.string.error_contrasenas, Toast.LENGTH_LONG).show();
					}

				}
			}
		});
		
		etName = (EditText) rootView.findViewById(R.id.etName_Signup);
		etPhone = (EditText) rootView.findViewById(R.id.etPhone_Signup);
		etPassword = (EditText) rootView.findViewById(R.id.etPassword1_Signup);
		etEmail = (EditText) rootView.findViewById(R.id.etEmail1Signup);
		etPasswordConfirm = (EditText) rootView.findViewById(R.id.etPassword2_Signup);
		etEmailConfirm = (EditText) rootView.findViewById(R.id.etEmail2Signup);
		empresaChck = (CheckBox) rootView.findViewById(R.id.checkBoxEmpresa);
		etPromoCode = (EditText) rootView.findViewById(R.id.etPromoCode);
		
		// Kept non-cancelable until handlerForm dismisses it, so the form cannot be used before
		// the lists arrive.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setCancelable(false);
		pDialog.setMessage(getString(R.string.checking_login));
		pDialog.setIndeterminate(true);
		pDialog.show();

		ThreadConexionGET thread = new ThreadConexionGET(handlerForm, "",	"/clientes/signup");
		thread.start();

		return rootView;
	}
	
	/**
	 * Uses object1's equals, so object1 must not be null; callers pass Editable.toString()
	 * results.
	 */
	public boolean equals2(Object object1, Object object2) {
		return object1.equals(object2);
	}
	
	private Handler handlerAlta = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the dialog opened by the sign-up click.
			pDialog.dismiss();

			if (msg.what == Tags.CONEXION_CORRECTA) {
				
					Cliente cl = _xmlp.parsealogin(msg.obj.toString());
					
					// An admitted request opens Verification with the phone as "telefono" and the
					// password as "pin", then closes the host activity.
					if (cl.codigo.equals(Tags.SOLICITUD_ADMITIDA)) 
					{
						Bundle extras = new Bundle();
						extras.putString("telefono", login);
						extras.putString("pin", pass);
						extras.putString("empresa", cl.empresa);
						// Forwards the requestCode field below as an extra.
						extras.putInt("requestCode", requestCode);
						
						startActivityForResult(new Intent(getActivity(), Verification.class).putExtras(extras), 0);
						getActivity().finish();
					} 
					else if(cl.codigo.equals(Tags.ERROR_NO_ESPECIFICADO)) {
						Toast.makeText(getActivity(), cl.descripcion, Toast.LENGTH_LONG).show();
					}
					else {
						// Any other result code closes the screen after a generic failure message.
						Toast.makeText(getActivity(), getString(R.string.fail_login), Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				

			}else if (msg.what == Tags.SERVER_ERROR)
			{
				Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				getActivity().finish();
			}

		}
	};
	
    /**
     * Read only when handlerAlta builds the Verification extras.
     */
    private int requestCode;
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only code 300 with RESULT_OK is handled here; the FacebookLogin extras go to LoginForm
		// unchanged and the host activity closes.
		switch(requestCode) {
		case 300:
			if (resultCode == Activity.RESULT_OK) {
				Bundle mBundle = data.getExtras();
				startActivity(new Intent(getActivity(), LoginForm.class).putExtras(mBundle));
		    	getActivity().finish();
		    }
		}
		// Every result, code 300 included, is also given to callbackManager so the LoginButton
		// callback registered in onCreateView receives login results.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		  super.onResume();
		  // Logging out on each resume clears any earlier Facebook session, so the button starts a
		  // fresh login every time.
		  LoginManager fbLoginManager = LoginManager.getInstance();	  
		  if(fbLoginManager !=null)
			  fbLoginManager.logOut();
		}
}
