/*
 * Turns message batches fetched by `NotifyService` into one status-bar notification that opens
 * `StartActivity`. Each JSON element needs "title" and "content". Every notification uses id
 * 10000, so a newer one replaces the older one and `finish` clears it. `lastActiveTime` limits
 * display to one notification per `NotifyService.WaitTime` window.
 */
package com.alvivia.legionmania.desktopnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.miderio.legionmania.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyController{
 	private NotificationManager notificationManager;
	/**
	 * Starts at 0, so the first message is shown as long as the clock exceeds `WaitTime`.
	 */
	private long lastActiveTime;
	private NotifyService service;
	public NotifyController(NotifyService service) {
		this.service = service;
		notificationManager = (NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * A missing key throws `JSONException`, which skips the rest of the array; earlier elements
	 * are already handled. Because of the throttle, only the first element of a batch is normally
	 * shown. Example: three messages arrive at once, the first is posted, and the other two come
	 * within 0 ms of it and are dropped.
	 */
	public void onResponse(JSONArray ja) throws JSONException {
		for (int i = 0; i < ja.length(); ++i) {
			JSONObject jo = ja.getJSONObject(i);
			String title = jo.getString("title");
			String content = jo.getString("content");
			showNotification(title, content);
		}
	}
	
	private void showNotification(String title, String content) {
		long currentTime = System.currentTimeMillis();
		// Example: with `WaitTime` 600000 ms and a notification shown at time t, the next can
		// appear only after t + 600000 ms.
		if(currentTime - lastActiveTime > NotifyService.WaitTime){
			lastActiveTime = currentTime;
			Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
			notification.tickerText = title;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;
			Intent messageIntent = getIntent();
			PendingIntent messagePendingIntent = PendingIntent.getActivity(service, 0, messageIntent, 0);
			notification.setLatestEventInfo(service, title, content, messagePendingIntent);
			// The fixed id must match the one cancelled in `finish`.
			notificationManager.notify(10000, notification);	
		}
	}
	
	private Intent getIntent() {
		// An explicit component makes the MAIN intent open `StartActivity` in the package
		// "com.miderio.legionmania".
		ComponentName componentName = new ComponentName("com.miderio.legionmania", "com.alvivia.legionmania.StartActivity");
		Intent result = new Intent("android.intent.action.MAIN");
    	result.setComponent(componentName);

    	return result;
	}	
			
	public void finish() {
		if(notificationManager!=null){
			notificationManager.cancel(10000);
		}
	}	
}
