/*
 * Hashes a string with MD5 and returns 32 lowercase hex characters, used for every request sign
 * here.
 */
package com.welriria.androidsdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 32位小写MD5
	 */
	public static String encryption(String plain) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] digest = md.digest(plain.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns each signed byte into 0..255, so every byte gives exactly two
				// digits, e.g. -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
