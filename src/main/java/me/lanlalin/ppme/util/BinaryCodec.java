/*
 * Bytes FB FF encode as -_8, where standard Base64 gives +/8=. decode must use the same flags to
 * read such text back.
 */
package me.lanlalin.ppme.util;

import android.util.Base64;

/** URL-safe Base64 text of bytes, one line, without padding. */
public final class BinaryCodec {
	private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, FLAGS);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, FLAGS);
	}
}
