/*
 * Sends GET or POST requests over HttpURLConnection and returns the body as bytes or as text, or
 * null on any failure. Each client keeps a cookie store and the last URL as shared state. Both are
 * sent with the next request as Cookie and Referer, and both are updated after every attempt,
 * whether it failed or not.
 */
package me.lanlalin.ppme.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class HttpClient {

	private String referer;
	private int timeoutMs = 30000;
	private CookieStore cookieStore = new CookieStore();

	public String requestText(String url, String encodeParams, boolean isPost, String charset) {
		try {
			byte[] buffer = requestBytes(url, encodeParams, isPost, charset);
			// The same charset names the decoding. An unknown charset name makes this method
			// return null even when bytes arrived.
			return buffer == null ? null : new String(buffer, charset);
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Every exception is caught and becomes null, so callers cannot tell a network error from a
	 * bad URL or an HTTP error status.
	 */
	public byte[] requestBytes(String url, String encodeParams, boolean isPost, String charset) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setReadTimeout(timeoutMs);
			con.setConnectTimeout(timeoutMs);
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);

			con.setRequestProperty("Referer", referer);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; Uni; Android; en-US; rv:1.9.1) Gecko/20090624 Mobile Safari/3.5");
			con.setRequestProperty("Cookie", cookieStore.toString());

			if (isPost) {
				OutputStream os = null;
				try {
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.connect();
					os = con.getOutputStream();
					// The parameters must already be form-encoded text. A null encodeParams on a
					// POST throws here and ends in null.
					os.write(encodeParams.getBytes());
					os.flush();
				} finally {
					if (os != null)
						os.close();
				}
			}

			is = con.getInputStream();

			byte[] buffer = new byte[1024];
			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(2048);
			int byteRead = 0;
            while ((byteRead = is.read(buffer)) != -1)
                byteBuffer.append(buffer, 0, byteRead);
			return byteBuffer.toByteArray();

		} catch (Exception e) {
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e1) {
				}

			if (con != null) {
				// getHeaderField returns a single Set-Cookie value, so at most one cookie per
				// response reaches the store.
				cookieStore.parseCookieHeader(con.getHeaderField("Set-Cookie"));
				referer = url;
				con.disconnect();
			}
		}

		return null;
	}

}
