package com.fenroLix.io;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenroLix.Utils.XMLParser;
import com.fenroLix.items.Estado;

/**
 * Polls every 4 seconds like ThreadCamino, but stops on code 7 and reports it as what 12.
 */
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
					
					sleep(4000);
					
					String res_xml = Connector.getData(mData, "/servicios/estado_cliente");
					Estado es = null;
					Log.d("HAS_ARRIVED_THREAD", "" + res_xml);
					
					if(res_xml.equals("500")){
	                	Message msg = new Message();
	                	msg.what = -2;
	                	myHandler.sendMessage(msg);
	                	camino = false;
	                	// No status to read: the loop ends here, past the checks below.
	                	continue;
	                }else{
	                	es = xmlp.parseaestado(res_xml);
	                }
					
					// 10 and 11 are reported without ending the loop, so they are sent again every
					// cycle while the status holds.
					if (es.codigo_estado.equals("10")){
	                 	Message msg = new Message();
						msg.what = 3;
						myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("11")){
	                 	Message msg = new Message();
						msg.what = 11;
						myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("7")){
	                 	Message msg = new Message();
						msg.what = 12;
						myHandler.sendMessage(msg);
						camino = false;
	                }else if (es.codigo_estado.equals("4")){
	                	Message msg = new Message();
	 					msg.what = 4;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("5")){
	                	Message msg = new Message();
	 					msg.what = 4;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("8")){
	                	Message msg = new Message();
	 					msg.what = 8;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("9")){
	                	Message msg = new Message();
	 					msg.what = 9;
	 					camino = false;
	 					myHandler.sendMessage(msg);
	                }else if (es.codigo_estado.equals("104") || es.codigo_estado.equals("102") || es.codigo_estado.equals("111") || es.codigo_estado.equals("105")) {
	                	//Sigo buscando
	                }else{	
	                	// Any other code sends the parsed taxi as what 5 and keeps polling.
	                	Message msg = new Message();
						msg.obj = xmlp.parseataxi(res_xml);
						msg.what = 5;
						myHandler.sendMessage(msg);
	                }
				}
		} catch (Exception e) {
	        // Any exception, including an interrupt during sleep, ends the thread and reaches the
	        // handler as a connection error, what -1.
	        e.printStackTrace();
	        Message msg = new Message();
	        msg.what = -1;
	        myHandler.sendMessage(msg);
	  }
 }
}
