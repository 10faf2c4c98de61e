/*
 * postRunnable queues work on the main looper from any thread. activeDeskTopNotification starts or
 * stops NotifyService. It reads the server address, player id and interval from AppChannel's
 * static fields at the moment it is called, so they must be set before notifications are turned
 * on.
 */
package com.alvivia.legionmania;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alvivia.legionmania.desktopnotify.NotifyService;
import com.alvivia.server.ServerProtocal;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: runs the game's calls on the UI thread and starts or stops the desktop
 * notifications.
 */
public abstract class HandlerActivity extends Cocos2dxActivity {

	public static void postRunnable(Runnable runnable) {
		postRunnable(runnable, 0);
	}

	public static void postRunnable(Runnable runnable, long delayMillis) {
		// A zero delay still queues the runnable behind pending main-thread work; it never runs
		// inline.
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}

	public FrameLayout getFrameLayout() {
		return mFrameLayout;
	}

	public void activeDeskTopNotification(boolean active) {
		Intent intent = new Intent(this, NotifyService.class);
		if (active) {
			intent.putExtra(ServerProtocal.ip, AppChannel.ip);
			intent.putExtra(ServerProtocal.uid, AppChannel.uid);
			intent.putExtra(ServerProtocal.notifyInternal, AppChannel.notifyInternal);
			startService(intent);
		} else {
			// Stopping needs no extras, because the intent only has to name the service class.
			stopService(intent);
		}
	}
}
