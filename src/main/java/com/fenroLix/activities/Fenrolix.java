/*
 * Startup activity that stores device parameters in static fields and, when both a ciphertext file
 * and a keystore file exist, restores a stored login and password. The keystore bytes become a
 * DESede SecretKey, which goes to Cifrado; descifrar then gets the ciphertext file as input and
 * settings.dat as output. settings.dat is read back, split into lines and deleted.
 * TIPO_APLICACION, VERSION_PLATAFORMA and MODELO_DISPOSITIVO are public statics, so other classes
 * can read them once onCreate has run.
 */
package com.fenroLix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.fenroLix.R;
import com.fenroLix.Utils.Cifrado;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.gc.materialdesign.views.CheckBox;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Fenrolix extends Activity {

	private CheckBox cb;
	private String login;
	private String pass;
	private XmlBuilder _xmlb;
	private XMLParser _xmlp;
	private Context mContext;
	private SecretKey storedKey = null;
	private SecretKey secretKey = null;
	private Cifrado cifrado;
	private boolean guardado = false;
	private String empresa;
	private ProgressDialog pDialog;
	/**
	 * Holds 3 until setParametrosDispositivo picks a value from the screen width.
	 */
	public static int TIPO_APLICACION = 3;
	public static String VERSION_PLATAFORMA = "";
	public static String MODELO_DISPOSITIVO = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setParametrosDispositivo();

		mContext = this;
		_xmlp = new XMLParser();
		_xmlb = new XmlBuilder();

		// Both files are looked up under a fixed absolute files path rather than through
		// getFilesDir().
		File cp_f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
		File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");

		// Both files are required; with either one missing, no layout is set and login and pass
		// stay null.
		if (cp_f.exists() && f.exists()) {
			guardado = true;
			setContentView(R.layout.login_b);

			try {
				DataInputStream in = new DataInputStream(
						new FileInputStream(f));
				// The whole keystore file is taken as the raw key. DESedeKeySpec needs at least 24
				// bytes, otherwise it throws and storedKey stays null.
				byte[] rawkey = new byte[(int) f.length()];
				in.readFully(rawkey);
				in.close();
				DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
				SecretKeyFactory keyfactory = SecretKeyFactory
						.getInstance("DESede");

				storedKey = keyfactory.generateSecret(keyspec);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Built even when key loading failed, in which case storedKey is still null.
			cifrado = new Cifrado(storedKey);
			try {
				cifrado.descifrar(new FileInputStream(
						"/data/data/com.Smartcab.Cabit/files/ciphertext"),
						new FileOutputStream(
								"/data/data/com.Smartcab.Cabit/files/settings.dat"));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			File f2 = new File(
					"/data/data/com.Smartcab.Cabit/files/settings.dat");

			try {
				String[] sets = readSettings("settings.dat").split("\n");
				login = sets[0].trim();
				pass = sets[1].trim();

			} catch (Exception e) {
			}
			// Removes the decrypted copy once its lines have been read.
			f2.delete();
		}
	}

	private void writeSettings(String file, String data) {
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		try {
			fOut = openFileOutput(file, MODE_PRIVATE); // Truncar archivo si
														// existe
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

	private String readSettings(String file) {
		FileInputStream fin = null;
		InputStreamReader reader = null;
		char[] inputBuffer = new char[255];
		String data = null;
		try {
			fin = openFileInput(file);
			reader = new InputStreamReader(fin);
			reader.read(inputBuffer);
			data = new String(inputBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Deletes the same three files under the fixed path; a missing file is passed over quietly
	 * because delete just returns false.
	 */
	private void borrarArchivos() {
		try {
			File f = new File("/data/data/com.Smartcab.Cabit/files/keystore");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(
					"/data/data/com.Smartcab.Cabit/files/settings.dat");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File("/data/data/com.Smartcab.Cabit/files/ciphertext");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setParametrosDispositivo(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Only the exact widths 240, 320 and 480 get their own codes. For example, 320 gives 16,
		// while 720 or any other width falls to 3.
		switch (metrics.widthPixels) {
	        case 240:
	        	TIPO_APLICACION = 17;
	            break;
	        case 320:
	        	TIPO_APLICACION = 16;
	            break;
	        case 480:
	        	TIPO_APLICACION = 15;
	            break;
	        default:
	        	TIPO_APLICACION = 3;
	            break;
	    }
		
		// Android release string and device model, read once per onCreate and kept in the public
		// statics.
		VERSION_PLATAFORMA = Build.VERSION.RELEASE;
		MODELO_DISPOSITIVO = Build.MODEL;
	}
}
