/*
 * Stand-in for ShareSDK's bridge to the game (the sharing service is not part of this project):
 * there is nothing to prepare.
 */
package cn.sharesdk;

public class ShareSDKUtils {
	public static void prepare() {
	}
}
