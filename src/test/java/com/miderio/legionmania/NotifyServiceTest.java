/*
 * gameExit starts NotifyService with the server, player and interval as extras. The service
 * fetches messages from a local MessageServer and posts them as notifications, and resuming the
 * game stops it. A second test checks the service's duration text.
 */
package com.miderio.legionmania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvivia.legionmania.AppChannel;
import com.alvivia.legionmania.StartActivity;
import com.alvivia.legionmania.desktopnotify.NotifyService;
import com.alvivia.server.ServerProtocal;

import java.time.Duration;

import host.MessageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
	@Test
	public void exitStartsTheServiceThatShowsTheServersMessagesAndResumeStopsIt() throws Exception {
		MessageServer server = new MessageServer();
		// Two messages are queued for the player, and only the first is expected within the first
		// interval.
		server.queue("u7", "Gems", "Your gems are ready");
		server.queue("u7", "Later", "Shown in a later interval");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ActivityController<StartActivity> game = Game.start();
		// Logging in with the test server's address and both numbers set to 1 gives the values the
		// started intent must carry.
		AppChannel.setContextParms("u7", server.address(), 1, 1);
		// Cleared so that the next started service is the one gameExit starts, not one left from
		// the launch.
		app.clearStartedServices();
		AppChannel.gameExit();
		Intent started = app.getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		assertEquals(server.address(), started.getStringExtra(ServerProtocal.ip));
		assertEquals("u7", started.getStringExtra(ServerProtocal.uid));
		// notifyInternal travels as an int; the default of 0 makes a missing extra fail this
		// check.
		assertEquals(1, started.getIntExtra(ServerProtocal.notifyInternal, 0));

		// Robolectric records startService without running the service, so the test drives it by
		// hand with the captured intent.
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1);
		// The game's package runs on Robolectric's clock: an interval passes on it.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// Fetching runs off the main thread, so await polls until a notification has been posted.
		Game.await(() -> notifications.size() == 1);
		Thread.sleep(300);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Gems", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your gems are ready", shown.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens StartActivity.
		assertEquals(StartActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Pausing and then resuming the game is what stops the service.
		game.pause().resume();
		assertEquals(NotifyService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Destroying the service removes its notification.
		assertEquals(0, notifications.size());
		server.stop();
	}

	@Test
	public void timeAsText() {
		NotifyService service = Robolectric.setupService(NotifyService.class);
		// 3665 s is 1 h, 1 min and 5 s. 119 s is 1 min 59 s, yet the minute form prints 2m, so it
		// gives whole minutes and rounds that case up.
		assertEquals("1h1m5s", service.toHourMinSecString(3665));
		assertEquals("2m", service.toMinSecString(119));
	}
}
