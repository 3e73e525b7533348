/*
 * Reads user, host, program and platform facts from system properties, the environment and the
 * JVM. Each method has a fallback, so it still returns a value when its first source is missing.
 */
package com.cyvodex.util;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteOrder;

/**
 * Facts about the client machine sent on connect. No method returns null.
 */
public class MachineInfo {

	private MachineInfo() {
	}

	public static String getUserName() {
		String s = System.getProperty("user.name");
		// Falls back to USER, then USERNAME, then an empty string.
		return s != null ? s : env("USER", "USERNAME", "");
	}

	public static String getMachineName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return env("HOSTNAME", "COMPUTERNAME", "localhost");
		}
	}

	/**
	 * The program: the jar or main class the JVM was started with, else the JVM executable.
	 */
	public static String getExeName() {
		String s = System.getProperty("sun.java.command", "").trim();
		if (s.isEmpty())
			s = ProcessHandle.current().info().command().orElse("java");
		// Keeps the first word and drops the directories: "app.jar arg" gives "app.jar", and
		// "/opt/jdk/bin/java" gives "java" where '/' is the separator.
		s = s.split(" ")[0];
		return s.substring(s.lastIndexOf(File.separatorChar) + 1);
	}

	/**
	 * One byte each: 0 address size in bytes, 1 big-endian (1) or not (0), 2 Java feature version,
	 * 3 processors (at most 127), 4-7 the first four numbers of os.version (at most 255 each),
	 * 8 OS family (1 other, 2 Windows, 3 Mac).
	 */
	public static byte[] getOSInfo() {
		String os = System.getProperty("os.name", "");
		byte[] b = new byte[9];
		// Any value but "32", including a missing property, counts as 8 bytes.
		b[0] = (byte) ("32".equals(System.getProperty("sun.arch.data.model")) ? 4 : 8);
		b[1] = (byte) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 : 0);
		b[2] = (byte) Runtime.version().feature();
		b[3] = (byte) Math.min(Runtime.getRuntime().availableProcessors(), 127);
		int i = 4;
		// Digits build the current number, and any other char moves to the next slot. For example,
		// "5.15.0-91" gives 5, 15, 0 and 91, and a fifth number is never read.
		for (char c : System.getProperty("os.version", "").toCharArray()) {
			if (c >= '0' && c <= '9')
				b[i] = (byte) Math.min((b[i] & 0xFF) * 10 + c - '0', 255);
			else if (++i > 7)
				break;
		}
		b[8] = (byte) (os.startsWith("Windows") ? 2 : os.startsWith("Mac") ? 3 : 1);
		return b;
	}

	private static String env(String a, String b, String dflt) {
		String s = System.getenv(a);
		if (s == null)
			s = System.getenv(b);
		return s != null ? s : dflt;
	}
}
