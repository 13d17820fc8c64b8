package com.crushftp.client;

/*
 * Stand-in for the host's Base64 helper: hands on to java.util.Base64.
 */

public class Base64 {

	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
