/*
 * Stand-in for ShareSDK (the sharing service is not part of this project): starting and stopping
 * it does nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
