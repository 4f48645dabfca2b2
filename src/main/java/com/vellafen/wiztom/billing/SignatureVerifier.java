package com.vellafen.wiztom.billing;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of purchase data: SHA1withRSA with the app's X.509 public key,
 * given in Base64.
 */
public class SignatureVerifier {

	/** False on any bad input: a missing or malformed key, data or signature. */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null
				|| signature == null || signature.length() == 0) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
