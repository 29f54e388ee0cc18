/*
 * Hashes the UTF-8 bytes of text with MD5 and formats the 16-byte digest as a positive number in
 * hex.
 */
package com.calnerel.myex.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text as 32 lower-case hex digits.
 */
public class MD5 {

	public String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			// Signum 1 reads the bytes as a positive value. %032x pads with leading zeros, so a
			// digest starting with 0x0a keeps its leading 0.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// The Java platform must provide both MD5 and UTF-8, so these exceptions are not
			// expected; they are wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}
}
