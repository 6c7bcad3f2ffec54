package me.lanlalin.ppme.util;

import android.text.format.Time;

import java.io.StringWriter;

public final class FormatUtils {
	public static String nullToEmpty(String str) {
		String ret;
		if (str != null) {
			ret = str;
		} else {
			ret = "";
		}

		return ret;
	}

	public static CharSequence formatText(String format, Object... args) {
		return String.format(format, args);
	}

	public static String formatDateTime(Time time) {
		return time.format("%Y-%m-%d %H:%M:%S");
	}

	public static String formatDateTimeWithSuffix(Time time, String suffix) {
		return time.format("%Y%m%d_%H%M%S") + suffix;
	}

	public static String formatDateMinute(Time time) {
		return time.format("%Y-%m-%d %H:%M");
	}

	public static String join(String spliter, String... items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(spliter);
			}
			sb.append(item);
		}

		return sb.toString();
	}

	/**
	 * XML特殊字符替换
	 */
	public static final CharSequence escapeXml(CharSequence str) {
		if (str != null) {
			try {
				StringWriter out = new StringWriter(str.length() * 2);
				for (int i = 0, len = str.length(); i < len;) {
					int skipCharCount = writeEscaped(str, i, out);
					if (skipCharCount == 0) {
						char[] cs = Character.toChars(Character.codePointAt(str, i));
						out.write(cs);
						i += cs.length;
					} else {
						for (int k = 0; k < skipCharCount; ++k) {
							i += Character.charCount(Character.codePointAt(str, i));
						}
					}
				}

				return out.toString();
			} catch (Exception ex) {
			}
		}

		return null;
	}

	private static int writeEscaped(CharSequence seq, int i, StringWriter out) {
		int skipCharCount = 0;

		char c = seq.charAt(i);
		switch (c) {
			case '<':
				++skipCharCount;
				out.write("&lt;");
				break;
			case '>':
				++skipCharCount;
				out.write("&gt;");
				break;
			case '&':
				++skipCharCount;
				out.write("&amp;");
				break;
			case '\'':
				++skipCharCount;
				out.write("&apos;");
				break;
			case '"':
				++skipCharCount;
				out.write("&quot;");
				break;
		}

		return skipCharCount;
	}
}
