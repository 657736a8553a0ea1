package com.nostra13.universalimageloader.a.a.b;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds names from the MD5 hash of the given string, written in base 36.
 */
public class c implements a_2 {

	@Override
  public String a(String imageUri) {
		byte[] md5 = a(imageUri.getBytes());
		// BigInteger reads the digest as a signed number, so abs() keeps a minus sign out of the
		// base-36 name.
		return new BigInteger(md5).abs().toString(36);
	}
	
	private byte[] a(byte[] data) {
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			com.nostra13.universalimageloader.b.c.a(e);
		}
		return hash;
	}
}
