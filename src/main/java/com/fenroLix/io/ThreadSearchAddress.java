/*
 * Sends one free-text address search to the server on a background thread. It reports the XML
 * reply, or a server or connection error, to the Handler in a single Message.
 */
package com.fenroLix.io;

import android.os.Handler;
import android.os.Message;

import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XmlBuilder;

public class ThreadSearchAddress extends Thread {
	
	private Handler _handler;
	private String _address;
	
	public ThreadSearchAddress(Handler handler, String address){
		this._handler = handler;
		this._address = address;
	}
	
	public void run() {
		Message msg = new Message();	
		XmlBuilder xmlb = new XmlBuilder();
		
		String xml_search_address =  xmlb.xmlSearchAddress(_address);
		
		try {
			String xml_addresses = Connector.getData(xml_search_address, "/direcciones/search");
			if (xml_addresses.equals("500")){
				msg.what = Tags.SERVER_ERROR;
				msg.obj = null;
			}else{
				msg.what = Tags.CONEXION_CORRECTA;
				msg.obj = xml_addresses;
			}
        } catch (Exception e) {
            e.printStackTrace();
            msg.what = Tags.CONEXION_ERROR;
            msg.obj = null;
        } finally {
         	// In finally, so the handler hears back exactly once, with obj null on either error.
         	_handler.sendMessage(msg);
        }
    }
}
