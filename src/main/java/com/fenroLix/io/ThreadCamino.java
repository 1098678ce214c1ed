/*
 * Polls the service status on a background thread and reports each status to a Handler as a
 * Message. Each round POSTs the same request data to /servicios/estado_cliente, parses the status
 * code and maps it to a what value. Terminal statuses end the loop, while codes not otherwise
 * handled are read as taxi position updates. For a cancellation, the caller's Bundle is written to
 * and sent back in msg.obj, so that Bundle is shared with the receiving side.
 */
package com.fenroLix.io;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.items.Estado;
import com.fenroLix.items.Servicio;

public class ThreadCamino extends Thread{
	
	private Handler myHandler;
	private XMLParser xmlp;
	private String mData;
	private Bundle mExtras;
	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadCamino(Context mContext, Handler ha, String data, Bundle extras){
		this.myHandler = ha;
		this.xmlp = new XMLParser();
		this.mData = data;
		this.mExtras = extras;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		boolean camino = true;
		try {
				while (camino){
					
					// The wait comes before each request, so the first poll happens four seconds
					// after start().
					sleep(4000);
					
					String res_xml = Connector.getData(mData, "/servicios/estado_cliente");
					Estado es = null;
					Log.d("ThreadCamino", 
							"" + res_xml );
					if(res_xml.equals("500")){
	                	Message msg = new Message();
	                	msg.what = Tags.SERVER_ERROR;
	                	myHandler.sendMessage(msg);
	                	camino = false;
	                	// No status to read: the loop ends here, past the checks below.
	                	continue;
	                }else{
	                	es = xmlp.parseaestado(res_xml);
	                }
					
					if (es.codigo_estado.equals(Tags.ESPERANDOPASAJERO)){
	                 	Message msg = new Message();
						msg.what = Tags.TAXI_PUERTA;
						myHandler.sendMessage(msg);
						camino = false;
	                }else if (es.codigo_estado.equals(Tags.PASAJEROAUSENTE)){
	                 	Message msg = new Message();
						msg.what = Tags.ABSENT_PASSENGER;
						myHandler.sendMessage(msg);
						camino = false;
	                }else if (es.codigo_estado.equals(Tags.CANCELADO)){
	                	Message msg = new Message();
	 					msg.what = Tags.T_CANCELADO;
	 					camino = false;
	 					// The cancellation reply is parsed a second time, as a Servicio, to read
	 					// the driver's reason. That reason is stored in the caller's Bundle, which
	 					// then travels as msg.obj.
	 					Servicio service = xmlp.parseaservicio(res_xml);
	 					mExtras.putString("taxi_driver_cancellation_reason", service.cancellation_reason_taxi_driver);

	 					msg.obj = mExtras;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.ERROR)){
	                	// ERROR is reported with the same what as a cancellation, but without the
	                	// Bundle in obj.
	                	Message msg = new Message();
	 					msg.what = Tags.T_CANCELADO;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.FINALIZADO)){
	                	Message msg = new Message();
	 					msg.what = Tags.FIN_SERVICIO;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.SINTAXIS)){
	                	Message msg = new Message();
	 					msg.what = Tags.SIN_TAXIS;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("104") || es.codigo_estado.equals("102") || es.codigo_estado.equals("111") || es.codigo_estado.equals("105")) {
	                	//Sigo buscando
	                }else{	
	                	// The four codes checked just above keep polling without a message. Any
	                	// other status is read as carrying the taxi's data, which goes out as
	                	// POSICION while polling continues.
	                	Message msg = new Message();
						msg.obj = xmlp.parseataxi(res_xml);
						msg.what = Tags.POSICION;
						myHandler.sendMessage(msg);
	                }
				}
		} catch (InterruptedException e) {
	        // Interrupted by its closing screen: the thread ends with nothing to tell.
		} catch (Exception e) {
	        // Any other exception ends the thread and reaches the handler as a connection error,
	        // what -1.
	        e.printStackTrace();
	        Message msg = new Message();
	        msg.what = Tags.CONEXION_ERROR;
	        myHandler.sendMessage(msg);
	  }
 }
}
