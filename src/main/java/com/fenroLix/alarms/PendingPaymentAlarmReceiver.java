/*
 * Handles the repeating pending-payment broadcast by querying /servicios/lasts for the user and
 * posting a notification when the returned service can be paid. onReceive stores the context,
 * parser and notification manager in fields, then starts a ThreadConexion whose reply arrives in
 * serviceHandler. The handler reads those fields, so it depends on onReceive having run first. It
 * parses the first servicio element into a Servicio with its Taxi and notifies once per service
 * id, tracked in StaticValues.last_service_to_pay.
 */
package com.fenroLix.alarms;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.fenroLix.R;
import com.fenroLix.Utils.StaticValues;
import com.fenroLix.Utils.Tags;
import com.fenroLix.Utils.XMLDOMParser;
import com.fenroLix.Utils.XmlBuilder;
import com.fenroLix.activities.FinalizedServiceInfo;
import com.fenroLix.io.ThreadConexion;
import com.fenroLix.items.Servicio;
import com.fenroLix.items.Taxi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PendingPaymentAlarmReceiver extends BroadcastReceiver {
	
	private Context mContext;
	private XMLDOMParser parser;
	private Bundle extras;
	private Intent mIntent;
	private NotificationManager mNotificationManager;
	
	@Override	
	public void onReceive(Context context, Intent intent) {
				
		// Only the action set by PendingPaymentAlarm is handled, and other broadcasts are ignored.
		if (intent.getAction().equals("com.fenroLix.alarms.PendingPaymentAlrmReceiver")){
			
			mContext = context;
			mIntent = intent;
			extras = mIntent.getExtras();
			parser = new XMLDOMParser();	
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Log.d("extras", " " + (extras != null ? extras.keySet() : null));
			
			if (extras != null){
				
				String user = extras.getString("telefono");
				String pin = extras.getString("pin");
												
				// Without both credentials no request is made, so no notification can follow.
				if (user != null && pin != null) {
					
					XmlBuilder xmlb = new XmlBuilder();				
					
					// The request XML carries the credentials and the device's language code, and
					// the result is posted to serviceHandler.
					ThreadConexion thread = new ThreadConexion(serviceHandler, xmlb.xmlFinalizedServices(user, pin, mContext.getResources().getConfiguration().locale.getLanguage(), 1, 0) , "/servicios/lasts");
					thread.start();
					
				}					
			}
			
		}
		
	}
	
	// --- Respuesta del socket---
		@SuppressLint("HandlerLeak")
		private Handler serviceHandler =new Handler(){
			// Any message other than Tags.CONEXION_CORRECTA is ignored, so an unsuccessful request
			// produces no notification.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Tags.CONEXION_CORRECTA){
					String xml = msg.obj.toString();
					
					Servicio service = new Servicio();
					
					try {
						Document doc = parser.getDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));

						NodeList nodeList = doc.getElementsByTagName("servicio");
						// Only the first servicio element is read. When there is none, e is null
						// and the reply is dropped.
						Element e = (Element) nodeList.item(0);
						if (e!=null){
							service.servicio_id = parser.getValue(e,"servicio_id");									
							service.can_be_paid = Boolean.parseBoolean(parser.getValue(e, "can_be_paid"));
							service.codigo_estado = parser.getValue(e,"codigo_estado");
							service.estado = parser.getValue(e,"estado");
							service.address = parser.getValue(e,"calle");
							service.latitude = parser.getValue(e,"latitud");
							service.longitude = parser.getValue(e,"longitud");
								
							// fecha and hora are joined with a space to match this day-first,
							// 24-hour pattern. A parse failure is swallowed and started_at keeps
							// its prior value.
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm" , Locale.getDefault());
							
							try {
								
								service.started_at = sdf.parse(parser.getValue(e,"fecha") + " " + parser.getValue(e,"hora"));
								
							} catch (ParseException ex) {
							}
							
							
							service.total_amount_without_tip = Float.parseFloat(parser.getValue(e,"total_amount_without_tip"));
							service.tip = Float.parseFloat(parser.getValue(e,"tip"));	
							service.currency = parser.getValue(e,"currency");
							
							Taxi taxi = new Taxi();
							
							taxi.nombretaxista = parser.getValue(e,"usual_taxi_driver_name");
							
							taxi.licencia = parser.getValue(e,"licencia");
							taxi.telefonotaxi = parser.getValue(e,"telefono");
							taxi.modelo = parser.getValue(e,"modelo");
							taxi.avatar = parser.getValue(e,"avatar");
							
							service.taxi = taxi;
							
							try {
								
								// A missing or non-numeric rate leaves the Servicio's default
								// value in place.
								service.rate = Integer.parseInt(parser.getValue(e,"rate"));
								
							} catch(NumberFormatException excep) {
								
							}
							
							Log.d("PENDINGPAYMENT", " ser_id: " + service.servicio_id
									+ "  can_be_paid: " + service.can_be_paid
									+ "  lastservice_topay: " + StaticValues.last_service_to_pay
									+ "   " + service.started_at);
							
							// All three conditions must hold: the id differs from the last one
							// notified, the service is payable, and it started within the last 24
							// hours (86400 s × 1000 = 86,400,000 ms before now). A service started
							// 25 hours ago is skipped.
							if (!service.servicio_id.equals(StaticValues.last_service_to_pay)
									   && service.can_be_paid 
									   && service.started_at.after(new Date(System.currentTimeMillis() - (86400*1000L)))){
								
									// The id is recorded before notifying, so later alarms that
									// get the same reply skip it. The value lives in a static
									// field and is lost when the process ends.
									StaticValues.last_service_to_pay = service.servicio_id;
									
									NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(mContext)
																			.setSmallIcon(R.drawable.ic_launcher)
																			.setContentTitle(mContext.getText(R.string.service_ready_to_pay))
																			.setContentText(mContext.getText(R.string.select_payment_method));
																			
									Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);								

									mBuilder.setSound(alarmSound);									
			
									Intent resultIntent = new Intent(mContext, FinalizedServiceInfo.class);
									resultIntent.putExtra("service", service);
     
									// The task stack places FinalizedServiceInfo's declared parent
									// activities beneath it, so pressing Back from the opened
									// screen goes to them.
									TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);									
									stackBuilder.addParentStack(FinalizedServiceInfo.class);									
									stackBuilder.addNextIntent(resultIntent);
									// Request code 0 with FLAG_UPDATE_CURRENT reuses one
									// PendingIntent, so its service extra is replaced by the
									// latest notification's.
									PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
									
									
									mBuilder.setContentIntent(resultPendingIntent);
									
									// Using the numeric service id as the notification id makes a
									// repeat post for the same service replace the earlier one
									// instead of adding another.
									int notificationID = Integer.parseInt(service.servicio_id);
									
									mNotificationManager.notify(notificationID, mBuilder.build());
									
			
							}
							
							
						}
						

					} catch (IOException e) {
						// Errors reading the reply are only printed, and no notification is shown.
						e.printStackTrace();
					}

	
				}				
			}
		};
}
