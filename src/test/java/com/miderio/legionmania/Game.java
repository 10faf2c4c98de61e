/*
 * start clears the static state that a new process would not have (the MiderioPlatform singleton,
 * the splash flag and the recorded calls), then creates, starts and resumes StartActivity, so
 * tests don't see each other's leftovers. await copes with worker threads by alternating a
 * main-looper idle with a short real sleep.
 */
package com.miderio.legionmania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvivia.legionmania.StartActivity;
import com.miderio.engine.MiderioPlatform;

import host.ShadowAppChannel;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the game as the host does, as in a new process, and waits for what threads hand on. */
final class Game {
	static ActivityController<StartActivity> start() {
		ReflectionHelpers.setStaticField(MiderioPlatform.class, "instance", null);
		ReflectionHelpers.setStaticField(StartActivity.class, "isSplashed", false);
		ShadowAppChannel.calls().clear();
		return Robolectric.buildActivity(StartActivity.class).setup();
	}

	/** Runs the UI thread's work until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms make up the five seconds; the time spent idling comes on top.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
