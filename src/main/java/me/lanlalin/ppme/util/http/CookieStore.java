package me.lanlalin.ppme.util.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps cookies as name to value pairs in a HashMap, so the serialized order is not stable.
 */
public class CookieStore {

	private HashMap<String, String> cookies = new HashMap<String, String>();

	public CookieStore() {
	}

	public void setCookie(String name, String value) {
		// A repeated name overwrites the earlier value.
		cookies.put(name, value);
	}

	/**
	 * Takes the part before the first ';' (the parts after it are attributes such as path and
	 * expiry) and splits it at the first '=' only, so "a=b=c" stores name "a" and value "b=c".
	 * The part is not trimmed, and one with no '=' is ignored. A null header does nothing.
	 */
	public void parseCookieHeader(String cookie) {
		if (null != cookie) {
			String[] cookieArray = { cookie.split(";", 2)[0] };
			for (int i = 0; i < cookieArray.length; i++) {
				for (int j = 0; j < cookieArray[i].length(); j++) {
					if (cookieArray[i].charAt(j) == '=') {

						setCookie(cookieArray[i]
								.substring(0, j),
								cookieArray[i].substring(j + 1,
										cookieArray[i].length()));
						// only the first '=' separates name and value
						break;
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		if (cookies.isEmpty())
			return "";

		Set<Map.Entry<String, String>> set = cookies.entrySet();
		int nominalBytesPerCookie = 50;
		StringBuilder builder = new StringBuilder(set.size() * nominalBytesPerCookie);
		for (Map.Entry<String, String> entry : set)
			builder.append(String.format("%s=%s;", entry.getKey(), entry.getValue()));
		// Drops the trailing ';', so {a=1, b=2} gives "a=1;b=2" in map order.
		builder.delete(builder.length() - 1, builder.length());
		return builder.toString();
	}

}
