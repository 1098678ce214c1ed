package com.fenroLix.io;

import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;

/**
 * One-shot timer: after mTime ms it sends what 10 unless kill() was called first.
 */
public class ThreadTimer extends Thread{

	private boolean mParar = false;
	private Handler mHandler;
	private long mTime;
	
	public ThreadTimer(long time, Handler handler){
		this.mHandler = handler;
		this.mTime = time;
	}
	
	// Metodo run, no llamarlo directamente, usar el Thread.start()
	public void run() {
 		try {
 			//esperar mTime milisegundos
 			sleep(mTime);
 			if(!mParar){
 				Message msg = new Message();
				msg.what = Tags.GPS_TIEMPO_EXPIRADO;
				mHandler.sendMessage(msg);
         	}
 		} catch (InterruptedException e) {
 			e.printStackTrace();
 		}
 	}
 	   
	// Realizamos un método público para parar el Thread.
 	public void kill(){
 		// Only sets a flag. The thread sleeps out the full mTime, then exits without sending.
 		mParar = true;
 	}
}
