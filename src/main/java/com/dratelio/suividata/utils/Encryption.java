package com.dratelio.suividata.utils;

import android.content.Context;
import android.util.Base64;

import com.dratelio.suividata.R;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encoding of the statistics sync: AES/CBC/PKCS5Padding under the first 16 bytes of the
 * SHA-256 of the sync secret, a random IV put before the cipher text, the whole in Base64.
 */
public class Encryption {
	private final SecretKeySpec key;

	public Encryption(Context ctx) throws Exception {
		String secret = ctx.getString(R.string.val1) + ctx.getString(R.string.test2) + ctx.getString(R.string.bogus);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
		key = new SecretKeySpec(hash, 0, 16, "AES");
	}

	public String encrypt(String text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
