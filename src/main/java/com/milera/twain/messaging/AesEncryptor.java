package com.milera.twain.messaging;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Deterministic AES: the same text always gives the same output, so stored and typed passwords can
 * be compared through it.
 */
public final class AesEncryptor {

	private static final String KEY_SEED = "com.milera.twain";

	private AesEncryptor() {
	}

	/**
	 * AES/ECB/PKCS5Padding with a key from the first 16 bytes of SHA-256 of a fixed string, as
	 * Base64 text without line breaks. Both callers pass true; the flag does not change the result.
	 */
	public static String encrypt(String text, boolean flag) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
			SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
