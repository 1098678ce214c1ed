package com.fenroLix.io;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.items.Estado;
import com.fenroLix.items.Taxi;

/**
 * Polls the status until the taxi is assigned, cancelled or fails, then confirms the assignment.
 * An interrupt ends it at its next wait between polls.
 */
public class ThreadDatosTaxi extends Thread{
	
private Handler myHandler;
	
	private XmlBuilder xmlb;
	private XMLParser xmlp;
	private Bundle mExtras;
	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadDatosTaxi(Context mContext, Handler ha, Bundle extras){
		this.myHandler = ha;
		this.xmlp = new XMLParser();
		this.xmlb = new XmlBuilder();
		this.mExtras = extras;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		// One Message instance is used for every outcome.
		Message msg = new Message();			
		try {
						
			String xml_res = "";
			boolean buscando = true;
 			
 			while (buscando){
 				// The request is rebuilt on every pass from telefono, pin and id in mExtras.
 				xml_res = Connector.getData(xmlb.xmlEstandar(mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id")), "/servicios/estado_cliente");
 				Estado es = new Estado();
 				if(xml_res.equals("500")){
                	msg.what = Tags.SERVER_ERROR;
                	myHandler.sendMessage(msg);
                	buscando = false;
                }else{
                	es = xmlp.parseaestado(xml_res);
                }
 				
 				// Code 9 is reported here as what 1, not 9 as in the other pollers.
 				if (es.codigo_estado.equals(Tags.SINTAXIS)){
 					//El taxi no tiene suficiente chófer
 					msg.what = Tags.NO_TAXIS;
 					buscando = false;
 					myHandler.sendMessage(msg);
 				}
 				
 				if (es.codigo_estado.equals(Tags.CANCELADO)){
 					msg.what = Tags.T_CANCELADO;
 					buscando = false;
 					myHandler.sendMessage(msg);
 				}
 				
 				if (es.codigo_estado.equals(Tags.ERROR)){
 					//El taxi ha sido cancelado
 					msg.what = Tags.T_CANCELADO;
 					buscando = false;
 					myHandler.sendMessage(msg);
 					// continue skips the remaining checks once code 5 is reported. The loop then
 					// exits because buscando is false.
 					continue;
 				}
				
 				// Code 2 and unknown codes wait 4 seconds. 104, 102, 111 and 105 loop again
 				// without waiting, so they poll back to back.
 				if (es.codigo_estado.equals(Tags.ENPROCESO)){
 					//El taxi todavía no la aceptado
 					try {
 						sleep(4000);
 					} catch (InterruptedException e) {
 						e.printStackTrace();
 						// Interrupted by the closing screen: polling ends.
 						buscando = false;
 					}
 				}else{
 					if (es.codigo_estado.equals("104") || es.codigo_estado.equals("102") || es.codigo_estado.equals("111") || es.codigo_estado.equals("105")) {
		             //Sigo buscando
 					} else {
 						// These codes call confirmar_usuario. Taxi code "009" sends what 2 with
 						// the taxi parcelable in the extras; any other code sends what -1.
 						if (es.codigo_estado.equals(Tags.ATENDIDO) || es.codigo_estado.equals(Tags.CONFIRMADO) || es.codigo_estado.equals(Tags.VIAJECURSO) || es.codigo_estado.equals(Tags.ESPERANDOPASAJERO) || es.codigo_estado.equals(Tags.PASAJEROAUSENTE)) {
 							String xml_confirmar = Connector.getData(xmlb.xmlEstandar(mExtras.getString("telefono"), mExtras.getString("pin"), mExtras.getString("id")), "/servicios/confirmar_usuario");
 							Taxi ta = xmlp.parseataxi(xml_confirmar);
 							if (ta.codigo.equals(Tags.SERVICIO_CONFIRMADO)){
 								//El taxi ha sido asignado
 								mExtras.putParcelable("taxi", ta);
 								buscando = false;						
 								msg.what = Tags.TAXI_CONFIRMADO;
 								msg.obj = mExtras;
 								myHandler.sendMessage(msg);
 							}else{
 								buscando = false;
 								msg.what = Tags.CONEXION_ERROR;
 								myHandler.sendMessage(msg);
 							}
 						} else {
 							if (es.codigo_estado.equals(Tags.FINALIZADO)) {
 								//El taxi ha sido cancelado
 								msg.what = Tags.FIN_SERVICIO;
	 		 					buscando = false;
	 		 					myHandler.sendMessage(msg);
 							} else {
 								try {
 									sleep(4000);
 								} catch (InterruptedException e) {
 									e.printStackTrace();
 									buscando = false;
 								}
 									
 							}
 						}
	                	
 					}
 				}
 			}
		} catch (Exception e) {
			// A request or reply that fails ends the polling as a connection error, what -1.
			e.printStackTrace();
			msg.what = Tags.CONEXION_ERROR;
			myHandler.sendMessage(msg);
        }
 }
}
