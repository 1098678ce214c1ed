/*
 * Schedules and cancels a repeating broadcast to PendingPaymentAlarmReceiver that carries the
 * phone number and PIN given at construction.
 */
package com.fenroLix.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PendingPaymentAlarm {
	
	private final int REQUEST_CODE = 0;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	
	public PendingPaymentAlarm(Context ctx, String user, String pass){
		
		Intent intent = new Intent(ctx, PendingPaymentAlarmReceiver.class);
		intent.setAction("com.fenroLix.alarms.PendingPaymentAlrmReceiver");
        
		Bundle bundle = new Bundle();
	    bundle.putString("telefono", user);
	    bundle.putString("pin", pass);	
	    intent.putExtras(bundle);
		
		// Every instance uses a fixed request code with FLAG_UPDATE_CURRENT, so all of them map to
		// the same PendingIntent and replace its extras. As a result, cancelAlarm on any instance
		// stops the alarm.
		pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			
	}
	
	public void setAlarm(long intervalo){
				
		// RTC fires in wall-clock time without waking the device. The first broadcast comes 500 ms
		// from now, then one every intervalo milliseconds.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+500, intervalo, pendingIntent);
	}
	
	public void cancelAlarm(){
		alarmManager.cancel(pendingIntent);
	}
	
}
