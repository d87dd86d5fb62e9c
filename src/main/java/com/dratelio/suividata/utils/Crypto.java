package com.dratelio.suividata.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signature of a sync request: the MD5, in 32 hex digits, of the method name, then each
 * parameter as name=value in name order, then the shared secret.
 */
public class Crypto {

	public static String getSig(String method, Map<String, String> params, String secret) throws Exception {
		StringBuilder text = new StringBuilder(method);
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			text.append(param.getKey()).append('=').append(param.getValue());
		}
		text.append(secret);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return String.format("%032x", new BigInteger(1, md5.digest(text.toString().getBytes("UTF-8"))));
	}
}
