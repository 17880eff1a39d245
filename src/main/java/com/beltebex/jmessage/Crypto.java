package com.beltebex.jmessage;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/**
	 * Marks a property value as encrypted, so clear and encrypted values can stand side by side.
	 */
	private static final String ENCRYPTED_PREFIX = "ENC:";

	/**
	 * Encrypts the value with AES/CBC under the key and init vector (16, 24 or 32 and 16 bytes),
	 * as Base64 text behind the prefix. An already encrypted value is returned unchanged.
	 * 
	 * @param value
	 * @param key
	 * @param initVector
	 * @return
	 */
	public static String encryptPropertyValue(String value, String key, String initVector) {
		if (value == null || value.startsWith(ENCRYPTED_PREFIX))
			return value;
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8), key, initVector);
		return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * Decrypts an encrypted value. A clear value, or null, is returned as it is.
	 * 
	 * @param value
	 * @param key
	 * @param initVector
	 * @return
	 */
	public static String getClearValue(String value, String key, String initVector) {
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX))
			return value;
		byte[] encrypted = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
		return new String(crypt(Cipher.DECRYPT_MODE, encrypted, key, initVector), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int iMode, byte[] input, String key, String initVector) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(iMode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(initVector.getBytes(StandardCharsets.UTF_8)));
			return cipher.doFinal(input);
		} catch(GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot encrypt or decrypt with this key and init vector.", e);
		}
	}

}
