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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroLix.MyApp;
import com.fenroLix.R;
import com.fenroLix.Utils.Cifrado;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Cliente;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/*
	Clase LoginFragment
	Aplicación, actividad: LoginFragment
	Funcionalidad: Encargada de iniciar sesión o recordar un usuario de la aplicación.
	 */

public class LoginFragment extends Fragment {

	//Resources
	EditText etPhone;
	EditText etPassword;
	CheckBox cbRememberLogin;
	Button btnLogin;
	TextView txtPasswordRecovery;
	private String login;
	private String pass;
	private SecretKey secretKey;
	private XMLParser _xmlp = new XMLParser();
	private XmlBuilder _xmlb = new XmlBuilder();
	private ProgressDialog pDialog;
	private Cifrado cifrado;


	/*
                onCreateView - Función para definir la actividad
                Utilizado: XmlBuilder, ThreadConexion
    */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Asociar el layout creado a la actividad
		View rootView = inflater.inflate(R.layout.fragment_login, container,
				false);


		//Agrega el OnClickListener al Button Login
		btnLogin = (Button) rootView.findViewById(R.id.btnLogin_Login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Editable elogin, epassword;
				elogin = etPhone.getText();
				epassword = etPassword.getText();

				if (elogin.length() != 0 && epassword.length() != 0) {

					login = elogin.toString();
					pass = epassword.toString();

					// Construye un string xml para la comunicación del login.
					String data = _xmlb.xmlLoginCliente(login, pass);

					// Se muestran mensajes de "validando", espera.
					pDialog = new ProgressDialog(getActivity());
					pDialog.setCancelable(false);
					pDialog.setMessage(getString(R.string.checking_login));
					pDialog.setIndeterminate(true);
					pDialog.show();

					// llama a un hilo para la conexion en un nuevo thread
					ThreadConexion thread = new ThreadConexion(handlerConexion, data, "/servicios/login");
					thread.start();

				}
			}

		});

		// Asocia los EditText a la actividad
		etPhone = (EditText) rootView.findViewById(R.id.etPhone_Login);
		etPassword = (EditText) rootView.findViewById(R.id.etPassword_Login);

		// Le da el foco al etPhoneNo
		etPhone.requestFocus();

		// Accion al dar click en "Recuperar Contraseña"
		txtPasswordRecovery = (TextView) rootView
				.findViewById(R.id.txtPasswordRecovery);
		txtPasswordRecovery.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						PasswordRecovery.class));
			}

		});

		// Inicializa el Checkbox para recordar Login
		cbRememberLogin = (CheckBox) rootView
				.findViewById(R.id.chckBoxRememberPassword);

		// Capturar los Extras pasados por el intent
		Bundle mBundle = getActivity().getIntent().getExtras();

		// Si hay Extras...
		if (mBundle != null) {

			// Debe recibir por lo menos un telefono y pin.
			login = mBundle.getString("telefono");
			pass = mBundle.getString("pin");

			if (login != null && pass != null) {

				// Construye un string xml para la comunicación del login.
				String dataxml = _xmlb.xmlLoginCliente(login, pass);

				// Se muestran mensajes de "validando", espera.
				pDialog = new ProgressDialog(getActivity());
				pDialog.setCancelable(false);
				pDialog.setMessage(getString(R.string.checking_login));
				pDialog.setIndeterminate(true);
				pDialog.show();

				// llama a un hilo para la conexion en un nuevo thread
				ThreadConexion thread = new ThreadConexion(handlerConexion,
						dataxml, "/servicios/login");
				thread.start();
			}
		}

		return rootView;
	}

	/*
        writeSettings - Guarda el login en settings.dat
                Utilizado: OutputStreamWriter, FileOutputStream
    */
	private void writeSettings(String file, String data) {

		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;

		try {
			// abre el archivo
			fOut = (getActivity()).openFileOutput(file, Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);

			// Escribe los datos en settings
			osw.write(data);
			osw.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// cierra las capas de escritor
			try {
				osw.close();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
        borrarArchivos - Borra los archivos guardados (keystore, settings.dat, ciphertext)
    */
	private void borrarArchivos() {
		String directorio = (getActivity()).getFilesDir().getAbsolutePath();
		File f;

		try {
			f = new File(directorio + "/keystore");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			f = new File(directorio + "/settings.dat");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			f = new File(directorio + "/ciphertext");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*
                onActivityResult - Recibe la información de los resultados obtenidos
                de las actividades llamadas por esta Activity.
            */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case 300:
				if (resultCode == Activity.RESULT_OK) {
					Bundle mBundle = data.getExtras();

					// Almacena los datos:
					login = mBundle.getString("telefono");
					pass = mBundle.getString("pin");

						if (login != null && pass != null) {

							// Construye un string xml para la comunicación del login.
							String dataxml = _xmlb.xmlLoginCliente(login, pass);

							// Se muestran mensajes de "validando", espera.
							pDialog = new ProgressDialog(getActivity());
							pDialog.setCancelable(false);
							pDialog.setMessage(getString(R.string.checking_login));
							pDialog.setIndeterminate(true);
							pDialog.show();

							// llama a un hilo para la conexion en un nuevo thread
							ThreadConexion thread = new ThreadConexion(handlerConexion, dataxml, "/servicios/login");
							thread.start();
					}

				}
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/*
        handlerConexion - Realiza lo necesario cuando se recibe respuesta del servidor
        de terminar la espera que se mostraba
    */
	private Handler handlerConexion = new Handler() {
		public void handleMessage(Message msg) {

			// Se elimina el mensaje de espera
			pDialog.dismiss();

			// si la conexión fue exitosa
			if (msg.what == Tags.CONEXION_CORRECTA) {
				Cliente cl = _xmlp.parsealogin(msg.obj.toString());

				// El Login es válido
				if (cl.codigo.equals(Tags.SOLICITUD_ADMITIDA)) {

					if (cbRememberLogin.isChecked()) {

						// crea un archivo para almacenar la llave de
						// cifrado
						try {
							File keyfile = new File(
									"/data/data/com.Smartcab.Cabit/files/keystore");
							File fpath = new File("/data/data/com.Smartcab.Cabit/files/");
							fpath.mkdirs();
							keyfile.createNewFile();

							// Un generador de llaves para triple DES
							KeyGenerator keygen = KeyGenerator
									.getInstance("DESede");
							secretKey = keygen.generateKey();

							// fabrica de llaves
							SecretKeyFactory keyfactory = SecretKeyFactory
									.getInstance("DESede");
							DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory
									.getKeySpec(secretKey, DESedeKeySpec.class);

							// obtiene el objeto que contiene un array de
							// bytes con la llave
							// de triple DES y la almacena
							byte[] rawkey = keyspec.getKey();
							FileOutputStream out = new FileOutputStream(keyfile);
							out.write(rawkey);
							out.close();

						} catch (Exception e) {
							Toast.makeText(getActivity(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}

						// Se almacena el telefono y pin del cliente
						writeSettings("settings.dat", login + "\n" + pass);

						// Objeto para leer y encriptar los datos de
						// configuración
						cifrado = new Cifrado(secretKey);

						// Intenta crear datos encriptados el registro
						try {

							//Cifra los datos de configuración
							cifrado.cifrar(new FileInputStream("/data/data/com.Smartcab.Cabit/files/settings.dat"),
									new FileOutputStream("/data/data/com.Smartcab.Cabit/files/ciphertext"));

							// borra el archivo original
							File f = new File("/data/data/com.Smartcab.Cabit/files/settings.dat");
							f.delete();

						} catch (FileNotFoundException e) {
							Toast.makeText(getActivity(),
									"Error: " + e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}

					// Asigna valores globales
					((MyApp) getActivity().getApplication()).setTel(login);
					((MyApp) getActivity().getApplication()).setPin(pass);
					((MyApp) getActivity().getApplication())
							.setEmpresa(cl.empresa);
					((MyApp) getActivity().getApplication()).setNombre(cl.nombre);
					((MyApp) getActivity().getApplication()).setAvatar(cl.avatar);


					// Prepara el Extra para regresar a la actividad que
					// solicito
					Bundle mBundle = new Bundle();

					mBundle.putString("telefono", login);
					mBundle.putString("pin", pass);
					mBundle.putString("empresa", cl.empresa);
					mBundle.putString("nombre", cl.nombre);
					mBundle.putString("avatar", cl.avatar);

					Intent intent = new Intent();
					intent.putExtras(mBundle);

					// Regresa los valores por el Extra del Intent y cierra la
					// actividad
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();

				} else {
					// Datos incorrectos
					Toast.makeText(getActivity(), getString(R.string.fail_login), Toast.LENGTH_LONG).show();
					borrarArchivos();
				}
			}

			// Hubo un error al conectarse al servidor
			else if ( msg.what == Tags.SERVER_ERROR) {
				Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
			}

			// No hubo conección con el servidor
			else {
				Toast.makeText(getActivity(), getString(R.string.connection_error),	Toast.LENGTH_LONG).show();
			}
		}
	};
}
