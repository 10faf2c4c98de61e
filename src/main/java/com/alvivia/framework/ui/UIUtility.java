/*
 * Keeps one activity in a static field: setMainActivity replaces it, and getMainActivity returns
 * it, or null before the first set.
 */
package com.alvivia.framework.ui;

import android.app.Activity;

/**
 * Holds the game's main activity for the code that the game calls from outside it.
 */
public class UIUtility {
	private static Activity mainActivity;

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	public static Activity getMainActivity() {
		return mainActivity;
	}
}
