// Stand-in for the framework's crypto API: AES with a key derived from the host setting osd.crypto.key, Base64 text.
package com.me.devicemanagement.framework.server.factory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAPI {

	private static Cipher cipher(int mode) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("osd.crypto.key", "osd-server").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		return cipher;
	}

	public Object encrypt(String text, int type) {
		try {
			return text == null ? null : Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String text, int type) {
		try {
			return text == null ? null : new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
