package com.rentalor.zhitu.phone.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

	/** The key the app and the course server share for passwords. */
	private static final byte[] TEXT_KEY = "zhitu.phone.key!".getBytes();

	/** A password as the server expects it: AES with the shared key, in Base64. */
	public static String encryptText(String text) {
		try {
			// Mode and padding must match the server's decryption, or it cannot read the password.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TEXT_KEY, "AES"));
			// NO_WRAP keeps the result on one line, with no breaks inside the form field.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// A null text also ends here, as an IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 of the values joined in order, in lower-case hex: a request's sign. */
	public static String setHashMD5List(List<String> list) throws Exception {
		// Values are joined with no separator: ["ab","c"] and ["a","bc"] give one sign; a null
		// value counts as "null".
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (String value : list) {
			md5.update(String.valueOf(value).getBytes("UTF-8"));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// %02x keeps leading zeros, so the sign is always 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
