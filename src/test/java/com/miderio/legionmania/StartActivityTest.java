/*
 * Launches StartActivity through Game.start and checks what the game relies on: the activity
 * registers with UIUtility, lays the splash over the engine view and removes it once loading ends,
 * answers AppChannel's static queries, and shows toasts on the UI thread.
 */
package com.miderio.legionmania;

import static host.ShadowAppChannel.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvivia.framework.ui.UIUtility;
import com.alvivia.legionmania.AppChannel;
import com.alvivia.legionmania.StartActivity;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void launchShowsTheSplashOverTheGameViewAndResumesTheGame() {
		StartActivity activity = Game.start().get();
		assertSame(activity, UIUtility.getMainActivity());
		assertEquals("miderio", AppChannel.appId);
		assertEquals("1.0", AppChannel.versionName);
		FrameLayout frame = activity.getFrameLayout();
		// Child 0 is the engine view Cocos2dxActivity adds in onCreate, and the splash sits on top
		// of it as child 1.
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		RelativeLayout splash = (RelativeLayout) frame.getChildAt(1);
		// The drawables' resource ids show which images the splash uses.
		assertEquals(R.drawable.splash_bk, shadowOf(splash.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.logo, shadowOf(((ImageView) splash.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(1, calls("onResume").size());
	}

	@Test
	public void loadGameEndRemovesTheSplashForGood() {
		ActivityController<StartActivity> game = Game.start();
		// loadGameEnd posts the removal, so the main looper has to be idled before counting.
		AppChannel.loadGameEnd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, game.get().getFrameLayout().getChildCount());
		// The splash does not come back after recreation; the static isSplashed flag that
		// Game.start resets outlives the activity.
		game.recreate();
		assertEquals(1, game.get().getFrameLayout().getChildCount());
		// Recreation passes a second resume to the game.
		assertEquals(2, calls("onResume").size());
	}

	@Test
	public void clientFactsForTheGame() {
		ActivityController<StartActivity> game = Game.start();
		// getClientLan reads the default locale on each call: China gives cn, Taiwan gives tw, and
		// the UK falls back to en.
		Locale.setDefault(Locale.CHINA);
		assertEquals("cn", AppChannel.getClientLan());
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("tw", AppChannel.getClientLan());
		Locale.setDefault(Locale.UK);
		assertEquals("en", AppChannel.getClientLan());
		assertEquals("miderio", AppChannel.getChannelName());
		assertEquals("android 15", AppChannel.getDeviceOSVersion());
		// The stored Android id, read as base 16, must equal the long returned.
		Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a60");
		assertEquals(0x3f2a9c1d5e7b8a60L, AppChannel.getDeviceIDInt64()); // no phone id to read: each device keeps its own id
	}

	@Test
	public void toastShowShowsItsTextOnTheUiThread() {
		Game.start();
		AppChannel.toastShow("Welcome back");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
		// A resource id is resolved to its string; app_name is "Game" here.
		AppChannel.toastShow(R.string.app_name);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Game", ShadowToast.getTextOfLatestToast());
	}
}
