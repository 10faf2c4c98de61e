/*
 * Polls a game server over HTTP in a background service and passes the JSON messages it gets to
 * `NotifyController`. `onStartCommand` builds the URL from the ip and uid extras, reads the
 * interval and starts a `MessageThread`. That thread sleeps `WaitTime`, issues a GET, and hands a
 * 200 response to the controller. A new start replaces the running thread, and `onDestroy` stops
 * it and cancels the notification. Helpers also format second counts as localised hour, minute and
 * second text.
 */
package com.alvivia.legionmania.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miderio.legionmania.R;
import com.alvivia.server.ServerProtocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;

public class NotifyService extends Service {
	private MessageThread msgThread;
	private static final String notifyApi = "/game/android_msg.php?uid=";
	private String url = null;
	/**
	 * Milliseconds. It is static because `MessageThread`'s sleep and `NotifyController`'s throttle
	 * both read it.
	 */
	public static int WaitTime = 600 * 1000;
	private NotifyController notifyController;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		url = "http://" + intent.getStringExtra(ServerProtocal.ip) + notifyApi + intent.getStringExtra(ServerProtocal.uid);
		notifyController = new NotifyController(this);
		// The extra is in seconds: a missing value gives 600, which becomes 600000 ms.
		WaitTime = intent.getIntExtra(ServerProtocal.notifyInternal, 600) * 1000;
		// The old thread is only flagged to stop. After its current sleep it rechecks the flag and
		// exits without polling.
		if (msgThread != null) {
			msgThread.isRunning = false;
			msgThread = null;
		}
		msgThread = new MessageThread();
		msgThread.start();
		// With `START_REDELIVER_INTENT`, a restarted service gets the last intent again, so the
		// URL can be rebuilt.
		return START_REDELIVER_INTENT;
	}

	public void onDestroy() {
		super.onDestroy();
		if (notifyController != null) {
			notifyController.finish();
			notifyController = null;
		}
		if (msgThread != null) {
			msgThread.isRunning = false;
			msgThread = null;
		}
	}

	private class MessageThread extends Thread {
		/**
		 * In seconds; it is used as 30000 ms for both the connect and the read timeout.
		 */
		private static final int TimeOut = 30;
		private volatile boolean isRunning = true;

		public void run() {
			// The thread sleeps before the first poll, so the first request comes one full
			// `WaitTime` after start. An interrupt is only logged and the loop goes on.
			while (isRunning) {
				try {
					Thread.sleep(WaitTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (isRunning) {
					syncServer();
				}
			}
		}

		private synchronized void syncServer() {
			HttpURLConnection conn = null;
			try {
				URL httpUrl = new URL(url);
				conn = (HttpURLConnection) httpUrl.openConnection();
				conn.setConnectTimeout(TimeOut * 1000);
				conn.setReadTimeout(TimeOut * 1000);
				conn.setDoInput(true); 
				conn.setDoOutput(true); 
				conn.setRequestMethod("GET");
				// Non-200 responses are ignored. Every exception is logged, the connection is
				// always closed in `finally`, and the loop carries on.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String content = inputStream2String(conn.getInputStream());
					JSONArray ja = new JSONArray(content);
					notifyController.onResponse(ja);
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Joins the lines without their line breaks and decodes with the platform default charset.
	 */
	public String inputStream2String(InputStream is) throws IOException { 
    	BufferedReader in = new BufferedReader(new InputStreamReader(is));
    	StringBuffer buffer = new StringBuffer();
    	String line = "";
    	while ((line = in.readLine()) != null){
    	buffer.append(line);
    	} 
    	return buffer.toString();
	}
	
	// 时分秒
	public String toHourMinSecString(int time) {
		// `time` is in seconds. Example: 3725 gives hour 1 and minSec 125, producing "1", the hour
		// string, then "2" and minutes, "5" and seconds.
		int hour = time / 3600;
		int minSec = time % 3600;
		StringBuilder sb = new StringBuilder();
		if (hour > 0) {
			sb.append(hour);
			sb.append(getString(R.string.hour));
		}
		sb.append(toMinSecString(minSec));
		return sb.toString();
	}
	
	// 分秒
	public String toMinSecString(int time) {
		// Zero parts are left out, so an input of 0 returns an empty string.
		int min = time / 60;
		int sec = time % 60;
		if (sec == 59) {
			min += 1;
			sec = 0;
		}
		StringBuilder sb = new StringBuilder();
		if (min > 0) {
			sb.append(min);
			sb.append(getString(R.string.minutes));
		}
		if (sec > 0) {
			sb.append(sec);
			sb.append(getString(R.string.seconds));
		}
		return sb.toString();
	}	
}
