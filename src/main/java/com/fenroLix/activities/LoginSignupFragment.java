/*
 * Entry screen that sends the user to the login form, the signup form or the verification screen,
 * or through Facebook login. A successful Facebook login triggers a Graph request for id, name and
 * email, which are handed to FacebookLogin, started for result with code 300. An OK result from
 * there is forwarded, extras and all, to LoginForm with FLAG_ACTIVITY_FORWARD_RESULT, and this
 * activity finishes so LoginForm answers whoever started it. Every result also goes to the
 * callback manager, and each resume logs out of Facebook.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/*
	Clase LoginSignupFragment
	Aplicación, actividad: LoginSignupFragment
	Funcionalidad: Permite elegir entre iniciar sesión, registrarse o entrar con Facebook.
	 */

public class LoginSignupFragment extends Fragment {
	Button btnLogin, btnSignUp;
	TextView txtReEntryCode;
	private CallbackManager callbackManager;
	LoginButton btnLoginUsingFacebook;
	private Context mContext;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The SDK is initialized before the layout holding the Facebook LoginButton is inflated.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		// Asociar el layout creado a la actividad
		View rootView = inflater.inflate(R.layout.fragment_login_signup,
				container, false);
		// Held in a field so the Facebook callbacks below can show toasts.
		mContext = getActivity();

		// Agrega el OnClickListener al Button Login
		btnLogin = (Button) rootView.findViewById(R.id.btnLogin_LoginSignup);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The login result goes on to whoever started LoginSignup for it
				startActivity(new Intent(getActivity(),
						LoginForm.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				// Finishing right after starting LoginForm with the forward flag drops this screen
				// from the stack; the caller's result then comes from LoginForm.
				getActivity().finish();
			}
		});

		// Agrega el OnClickListener al Button Signup
		btnSignUp = (Button) rootView.findViewById(R.id.btnSignUp_LoginSingup);
		btnSignUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// No forward flag here, so the signup form's result does not travel back to this
				// screen's caller.
				startActivity(new Intent(getActivity(),
						SignupForm.class));
				getActivity().finish();
			}
		});

		txtReEntryCode = (TextView) rootView.findViewById(R.id.txtReEntryCode);
		txtReEntryCode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						Verification.class));
				getActivity().finish();
			}
		});

		btnLoginUsingFacebook = (LoginButton) rootView
				.findViewById(R.id.btnLoginFacebook_Login);
		// email and public_profile are the permissions behind the email and name fields read from
		// the Graph response.
		btnLoginUsingFacebook.setReadPermissions(Arrays.asList("email",
				"public_profile"));
		// Binding the button to this fragment routes Facebook's login activity result to
		// onActivityResult here, which hands it to callbackManager.
		btnLoginUsingFacebook.setFragment(this);
		callbackManager = CallbackManager.Factory.create();
		btnLoginUsingFacebook.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {

									@Override
									public void onCompleted(JSONObject object,
											GraphResponse response) {

										Log.v("LoginActivity",
												response.toString());
										try {
											// A failed profile request hands no object, only the response's error
											if (object == null)
												throw new JSONException(String.valueOf(response.getError()));
											// getString throws JSONException when a field is
											// missing, for example if email was not granted, which
											// ends in the connection error toast.
											String email = object
													.getString("email");
											String name = object
													.getString("name");
											String fb_uid = object
													.getString("id");
											Intent fbLogin = new Intent(getActivity(),
													FacebookLogin.class);
											fbLogin.putExtra("email", email);
											fbLogin.putExtra("name", name);
											fbLogin.putExtra("fb_uid", fb_uid);
											
						                    // Code 300 matches the case in onActivityResult that
						                    // hands FacebookLogin's extras to LoginForm.
						                    startActivityForResult(fbLogin, 300);

										} catch (JSONException e) {
											Toast.makeText(mContext,
													R.string.connection_error,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						Bundle parameters = new Bundle();
						// Limits the Graph response to the three fields read in onCompleted.
						parameters.putString("fields", "id,name,email");
						request.setParameters(parameters);
						request.executeAsync();

					}

					@Override
					public void onCancel() {
						Toast.makeText(mContext,
								R.string.connection_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(FacebookException exception) {
						Toast.makeText(mContext,
								R.string.connection_error,
								Toast.LENGTH_SHORT).show();
					}
				});

		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 300:
			if (resultCode == Activity.RESULT_OK) {
				Bundle mBundle = data.getExtras();
				startActivity(new Intent(getActivity(), LoginForm.class).putExtras(mBundle)
						.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
				getActivity().finish();
			}
			break;

		}
		// Called for every request code, including 300, so Facebook's own login result still
		// reaches the registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logging out on each resume clears any Facebook session, so the button starts logged out
		// every time the screen returns.
		LoginManager fbLoginManager = LoginManager.getInstance();
		if (fbLoginManager != null) {
			fbLoginManager.logOut();
		}
	}
}
