/*
 * Static helpers shared by the sharding classes for argument errors, this host's name, level-gated
 * logging and range limits; the class holds no state beyond its logger.
 */
package com.cyvodex.sqf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the sharding classes.
 */
public final class Utilities {
	private static final Logger logger = Logger.getLogger("com.cyvodex.sqf");

	/**
	 * Always throws an IllegalArgumentException with the formatted message.
	 */
	public static void fail(String format, Object... args) {
		throw new IllegalArgumentException(String.format(format, args));
	}

	/**
	 * The canonical name of this host, as Address.normalize gives it; "localhost" if it has none.
	 */
	public static String hostname() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * Logs the formatted message at level FINE of logger "com.cyvodex.sqf".
	 */
	public static void log(String format, Object... args) {
		// Checking the level first skips the String.format work when FINE logging is off.
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format(format, args));
	}

	/**
	 * Returns value limited to [low, high]; low wins when high is below it.
	 */
	public static int clamp(int low, int value, int high) {
		// For example, clamp(0, 15, 10) gives 10, clamp(0, -3, 10) gives 0, and clamp(5, 3, 2)
		// gives 5.
		return Math.max(low, Math.min(value, high));
	}
}
