/*
 * Stand-in for the product's column encryptor (com.g1.cdq.util.security.ColumnEncryptor), which is not
 * available here. It really encrypts: AES/CBC with a random IV that leads the cipher text, under a key
 * made from the system property "cdq.column.encryption.key", or a built-in default.
 */
package com.g1.cdq.util.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ColumnEncryptor {

	private static final String KEY_PROPERTY = "cdq.column.encryption.key";
	private static final String DEFAULT_KEY = "spectrum-column-encryption";
	private static final int IV_LENGTH = 16;

	private static final ColumnEncryptor INSTANCE = new ColumnEncryptor();

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	private ColumnEncryptor() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(System.getProperty(KEY_PROPERTY, DEFAULT_KEY).getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ColumnEncryptor getInstance() {
		return INSTANCE;
	}

	/** the Base64 form of the encrypted UTF-8 bytes of the value */
	public String encrypt(String value) {
		return Base64.getEncoder().encodeToString(encrypt(value.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String value) {
		return new String(decrypt(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	public byte[] encrypt(byte[] value) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv, value, 0);
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	public byte[] decrypt(byte[] value) {
		return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(value, IV_LENGTH), value, IV_LENGTH);
	}

	private byte[] cipher(int mode, byte[] iv, byte[] value, int offset) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher.doFinal(value, offset, value.length - offset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
