package com.fenroLix.io;

import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;

/**
 * Same message protocol as ThreadConexion but over getDataGET, which does not send mData.
 */
public class ThreadConexionGET extends Thread{
	
	private Handler myHandler;
	private String mData;
	private String mUrl;
	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadConexionGET(Handler ha, String data, String url){
		this.myHandler = ha;
		this.mData = data;
		this.mUrl = url;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		Message msg = new Message();			
		try {
			
			msg.obj = Connector.getDataGET(mData, mUrl);
			if (msg.obj.toString().equals("500")){
				msg.what = Tags.SERVER_ERROR;
				msg.obj = null;
			}else{
				msg.what = Tags.CONEXION_CORRECTA;
			}
        } catch (Exception e) {
            e.printStackTrace();
            msg.what = Tags.CONEXION_ERROR;
            msg.obj = null;
        }
		 finally {
         		// Sent from finally so the handler always gets an answer.
         		myHandler.sendMessage(msg);
         }
 }
}
