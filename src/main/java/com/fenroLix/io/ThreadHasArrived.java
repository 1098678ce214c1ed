/*
 * Polls the service status every four seconds on a background thread and posts each status to the
 * Handler. It stops once the passenger is aboard or the service ends. Each round sends the same
 * request data to /servicios/estado_cliente and maps the parsed status code to a what value.
 */
package com.fenroLix.io;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.items.Estado;

public class ThreadHasArrived extends Thread{
	
	private Handler myHandler;
	private XMLParser xmlp;
	private String mData;
	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadHasArrived(Context mContext, Handler ha, String data){
		this.myHandler = ha;
		this.xmlp = new XMLParser();
		this.mData = data;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		boolean camino = true;
		try {
				while (camino){
					
					// Sleeping before each request means the first status arrives four seconds
					// after start().
					sleep(4000);
					
					String res_xml = Connector.getData(mData, "/servicios/estado_cliente");
					Estado es = null;
					Log.d("HAS_ARRIVED_THREAD", "" + res_xml);
					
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
					
					// Waiting-for-passenger and absent-passenger don't stop the loop. The handler
					// gets the same message every four seconds for as long as either status holds.
					if (es.codigo_estado.equals(Tags.ESPERANDOPASAJERO)){
	                 	Message msg = new Message();
						msg.what = Tags.TAXI_PUERTA;
						myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.PASAJEROAUSENTE)){
	                 	Message msg = new Message();
						msg.what = Tags.ABSENT_PASSENGER;
						myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.VIAJECURSO)){
	                 	// Trip in progress ends the loop with ABOARD. Together with cancellation,
	                 	// error, finish and no-taxis, it is one of the statuses that stop polling.
	                 	Message msg = new Message();
						msg.what = Tags.ABOARD;
						myHandler.sendMessage(msg);
						camino = false;
	                }else if (es.codigo_estado.equals(Tags.CANCELADO)){
	                	Message msg = new Message();
	 					msg.what = Tags.T_CANCELADO;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals(Tags.ERROR)){
	                	Message msg = new Message();
	 					// ERROR reaches the handler as a cancellation.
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
	                	// Codes 104, 102, 111 and 105 keep polling without a message. Any other
	                	// status is parsed as taxi data and sent as POSICION.
	                	Message msg = new Message();
						msg.obj = xmlp.parseataxi(res_xml);
						msg.what = Tags.POSICION;
						myHandler.sendMessage(msg);
	                }
				}
		} catch (Exception e) {
	        // Any exception, including an interrupt during sleep, ends the thread and reaches the
	        // handler as a connection error, what -1.
	        e.printStackTrace();
	        Message msg = new Message();
	        msg.what = Tags.CONEXION_ERROR;
	        myHandler.sendMessage(msg);
	  }
 }
}
