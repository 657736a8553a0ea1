/*
 * Names disk cache files by hashing the image URI, giving each URI one fixed name made only of
 * digits and lowercase letters.
 */
package com.nostra13.universalimageloader.a.a.b;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.L;

/**
 * Builds names from the MD5 hash of the given string, written in base 36.
 */
public class c implements FileNameGenerator {

	@Override
  public String generate(String imageUri) {
		byte[] md5 = getMD5(imageUri.getBytes());
		// abs turns the signed BigInteger made from the 16-byte digest into a non-negative value,
		// so no minus sign appears in the name.
		return new BigInteger(md5).abs().toString(36);
	}
	
	private byte[] getMD5(byte[] data) {
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			L.e(e);
		}
		return hash;
	}
}
