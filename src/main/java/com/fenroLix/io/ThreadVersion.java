/*
 * Fetches a full URL with a GET through the Apache HTTP client, bypassing Connector's server base,
 * and sends the body to the Handler as a String.
 */
package com.fenroLix.io;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.fenroLix.Utils.Tags;

public class ThreadVersion extends Thread {

	private Handler myHandler;
	private String mUrl;

	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadVersion(Handler ha, String url) {
		this.myHandler = ha;
		this.mUrl = url;
	}

	// Metodo run, no llamarlo directamente, usar el Thread.start()
	public void run() {

		Message msg = new Message();
		try {
			URL url = new URL(mUrl);

			HttpGet httpRequest = new HttpGet(url.toURI());

			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient
					.execute(httpRequest);

			HttpEntity entity = response.getEntity();
			// BufferedHttpEntity reads the whole body into memory before it is read back here.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream input = bufHttpEntity.getContent();

			String res = "";
			int c;
			while ((c = input.read()) != -1) {
				res += (char) c;
			}
			input.close();

			// The status code isn't consulted, so any body read here goes out as
			// CONEXION_CORRECTA.
			msg.what = Tags.CONEXION_CORRECTA;
			msg.obj = res;

		} catch (Exception e) {
			// obj stays null on failure.
			msg.what = Tags.CONEXION_ERROR;
		} finally {
			myHandler.sendMessage(msg);
		}
	}
}
