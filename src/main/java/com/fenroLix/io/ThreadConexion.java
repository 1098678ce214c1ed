package com.fenroLix.io;

import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;

/**
 * One POST to mUrl. Sends exactly one message: 0 with the body, -2 on a 500 status, -1 on
 * exception.
 */
public class ThreadConexion extends Thread{
	
	private Handler myHandler;
	private String mData;
	private String mUrl;
	
	// Constructor de la clase, pasándole el Handler al que mandará los msg
	public ThreadConexion(Handler ha, String data, String url){
		this.myHandler = ha;
		this.mData = data;
		this.mUrl = url;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start() 
	public void run() {
		Message msg = new Message();			
		try {
			
			msg.obj = Connector.getData(mData, mUrl);
			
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
