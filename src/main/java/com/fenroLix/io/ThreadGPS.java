/*
 * Waits on its own Looper thread for a GPS fix accurate to 25 meters, then asks the server for
 * addresses near it and sends the reply to the Handler. A ThreadTimer bounds the wait at five
 * minutes. Whichever comes first (an accurate fix, the timeout or the provider going out of
 * service) removes the listener, sends one message and quits the Looper, which ends run. kill ends
 * the wait from outside.
 */
package com.fenroLix.io;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XmlBuilder;

public class ThreadGPS extends Thread {

	private static final int MIN_TIME_GPS = 0; // tiempo entre actualizaciones:
												// 10000 = 10 segs
	private static final int MIN_DISTANCE_GPS = 0; // distancia entre
													// actualizaciones: 250 =
													// 250m
	private static final int MIN_TIME_NETWORK = 0; // tiempo entre actualizaciones:
													// 10000 = 10 segs
	private static final int MIN_DISTANCE_NETWORK = 0; // distancia entre
														// actualizaciones: 250 =
														// 250m
	private static final int MIN_ACCURACY = 25; // 25m de margen de error
	private static final int MAX_TIME = 300000;

	private Handler mHandler;
	private Looper mLooper;
	private Context mContext;
	private String mTelefono;
	private String mPin;
	private LocationManager lm;
	private LocationListener locationListener;
	private ThreadTimer mTimer;
	
	public ThreadGPS(Context ctx, Handler handler, String tlfn, String pin){
		this.mHandler = handler;
		this.mContext = ctx;
		this.mTelefono = tlfn;
		this.mPin = pin;
	}
	
	public void run() {
		// requestLocationUpdates without a Looper argument delivers callbacks on the calling
		// thread's Looper. This thread therefore needs one before registering, and it stays in
		// Looper.loop() until something calls quit.
		Looper.prepare();
		mLooper = Looper.myLooper();

		lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
	
		// With zero minimum time and distance, every fix the provider produces reaches the
		// listener.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_GPS, MIN_DISTANCE_GPS, locationListener);

		mTimer = new ThreadTimer(MAX_TIME,handlerTimer);
		mTimer.start();

		Looper.loop();
	}

	// Realizamos un método público para parar el Thread.
	public void kill() {
		// Valid only after run has assigned lm, mTimer and mLooper; calling it earlier throws a
		// NullPointerException.
		lm.removeUpdates(locationListener);
		mTimer.kill();
		mLooper.quit();
	}

	/**
	 * Built with the no-argument constructor while ThreadGPS itself is being constructed, so it
	 * runs on the constructing thread's Looper, not this one. The timeout path therefore reaches
	 * across threads to lm and mLooper.
	 */
	private Handler handlerTimer = new Handler() {
		public void handleMessage(Message msg) {

			if(msg.what==Tags.GPS_TIEMPO_EXPIRADO){
				Message msg1 = new Message();
				lm.removeUpdates(locationListener);
				msg1.what = Tags.GPS_SENAL_INSUFICIENTE;
				mHandler.sendMessage(msg1);
				mLooper.quit();
			}

		}
	};
	
	private class MyLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null){
				Message msg;
				// A fix worse than 25 meters, say 40, is ignored and the listener keeps waiting
				// while the timer runs on.
				if (loc.getAccuracy() <= MIN_ACCURACY){
					
					msg = new Message();
					// Stopping the timer and the updates first keeps a timeout or a later fix from
					// sending a second message.
					mTimer.kill();
					lm.removeUpdates(this);
		
					XmlBuilder xmlb = new XmlBuilder();
					// The accuracy is truncated to whole meters, so 12.7 is sent as "12".
					String s = xmlb.xmlBuscarGPS(mTelefono, mPin, 
							Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()), Integer.toString((int)loc.getAccuracy()));
					
					try {
						String xmlDirecciones = Connector.getData(s, "/direcciones/buscar_gps");
						if (xmlDirecciones.equals("500")){
							msg.what = Tags.SERVER_ERROR;
							msg.obj = null;
						}else{
							msg.what = Tags.CONEXION_CORRECTA;
							msg.obj = xmlDirecciones;
						}
			        } catch (Exception e) {
			            e.printStackTrace();
			            msg.what = Tags.CONEXION_ERROR;
			            msg.obj = null;
			        } finally {
			         	mHandler.sendMessage(msg);
			         	mLooper.quit();
			        }
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Message msg;
			
			if(status == LocationProvider.OUT_OF_SERVICE){
				msg = new Message();
				mTimer.kill();
				lm.removeUpdates(this);
				msg.what = Tags.GPS_PROVIDER_OUT_OF_SERVICE;
				msg.obj = provider;
				mHandler.sendMessage(msg);
				mLooper.quit();
			}	
		}
	}
}
