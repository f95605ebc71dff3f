package com.peldatia.band.annotations.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Signs a relative url with the app's secret key: Base64 of the MAC (e.g. HmacSHA256)
public class UrlEncrypter {
	private final String algorithm;

	public UrlEncrypter(String algorithm) {
		this.algorithm = algorithm;
	}

	public String encryptSignature(String secretKey, String url) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), algorithm));
			return Base64.encodeToString(mac.doFinal(url.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("cannot sign url with " + algorithm, e);
		}
	}
}
