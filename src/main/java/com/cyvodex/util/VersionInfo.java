/*
 * Fixed version numbers plus two facts read at run time from this class's own code source; those
 * lookups return an empty string when the source cannot be read.
 */
package com.cyvodex.util;

import java.io.File;
import java.sql.Timestamp;

/**
 * The driver's version, and where and when its classes were built.
 */
public class VersionInfo {

	private VersionInfo() {
	}

	public static int getMajorVersion() {
		return 1;
	}

	public static int getMinorVersion() {
		return 0;
	}

	public static String getClientVersion() {
		// Built from the two numbers above, so it reads "1.0".
		return getMajorVersion() + "." + getMinorVersion();
	}

	// the JDBC version of java.sql in Java 17
	public static String getJDBCVersion() {
		return "4.3";
	}

	// the jar (or class folder) this class was loaded from
	public static String getJarFileName() {
		try {
			// Any failure on the way, a missing code source included, ends in the catch and gives
			// "".
			return new File(VersionInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		} catch (Exception e) {
			return "";
		}
	}

	// the modification time of this class file, or of the jar holding it
	public static String compiledAt() {
		try {
			return new Timestamp(VersionInfo.class.getResource("VersionInfo.class").openConnection().getLastModified()).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
