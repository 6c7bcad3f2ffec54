/*
 * Compresses a byte array to gzip format in memory and returns the compressed bytes.
 */
package me.lanlalin.ppme.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

	public static final byte[] compress(byte[] input) throws IOException {
		GZIPOutputStream gzip = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
			gzip = new GZIPOutputStream(bos);
			gzip.write(input);
			// finish writes the gzip trailer into bos. Reading bos before this call would give an
			// incomplete stream.
			gzip.finish();
			return bos.toByteArray();
		} finally {
			if (gzip != null)
				try {
					gzip.close();
				} catch (Exception e) {
				}
		}
	}

}
