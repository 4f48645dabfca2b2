package com.vellafen.wiztom.billing;

/** Decodes the Base64 texts of the server's settings and of the store's keys and signatures. */
public class Base64 {
	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
