/*
 * Looks up addresses for one position on a background thread. It sends a single Message to the
 * Handler carrying the server's XML reply or an error code.
 */
package com.fenroLix.io;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XmlBuilder;

public class ThreadDireccionGPS extends Thread{
	
	private Handler mHandler;
	private Location mLocation;
	private String mTelefono;
	private String mPin;
	private String latt = "";
	private String lonn = "";

	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadDireccionGPS(Handler handler, String tlfn, String pin, Location loc, String ltt, String lnn){
		this.mHandler = handler;
		this.mTelefono = tlfn;
		this.mPin = pin;
		this.mLocation = loc;
		this.latt = ltt;
		this.lonn = lnn;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		Message msg = new Message();	
		XmlBuilder xmlb = new XmlBuilder();
		
		String xmlCoordenadas;
		// Without a Location, the latitude and longitude strings given to the constructor are sent
		// unchanged. "25" fills the slot where ThreadGPS passes a fix's accuracy in meters.
		if (mLocation == null) {
			xmlCoordenadas =  xmlb.xmlBuscarGPS(mTelefono, mPin, latt, lonn, "25");
		} else {
			xmlCoordenadas =  xmlb.xmlBuscarGPS(mTelefono, mPin, Double.toString(mLocation.getLatitude()), Double.toString(mLocation.getLongitude()), "25");
		}
		
		try {
			String xmlDirecciones = Connector.getData(xmlCoordenadas, "/direcciones/buscar_gps");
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
         	// Sent in finally, so exactly one message reaches the handler whichever branch ran.
         	mHandler.sendMessage(msg);
        }
    }
}
