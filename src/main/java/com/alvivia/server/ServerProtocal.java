/*
 * HandlerActivity writes intent extras under these keys, and the tests read them back by the same
 * keys.
 */
package com.alvivia.server;

/**
 * Names of the extras that hand the game's server and player to NotifyService.
 */
public class ServerProtocal {
	public static final String ip = "ip";
	public static final String uid = "uid";
	public static final String notifyInternal = "notifyInternal";
}
