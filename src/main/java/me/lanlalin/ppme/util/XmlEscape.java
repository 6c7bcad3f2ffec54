package me.lanlalin.ppme.util;

import java.io.StringWriter;

public final class XmlEscape
{
    public static boolean isEmpty(final CharSequence str)
    {
        return (str == null) || (str.length() == 0);
    }

    public static byte[] encodeBytes(final CharSequence str, final String charsetName)
    {
        try
        {
            return str.toString().getBytes(charsetName);
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /** XML特殊字符替换 */
    public static final CharSequence escapeXml(final CharSequence str)
    {
        try
        {
            if (str != null)
            {
                final StringWriter writer = new StringWriter(str.length() * 2);
                int i = 0;
                final int len = str.length();
                while (i < len) {
                    final int skipCharCount = writeEscaped(str, i, writer);
                    if (skipCharCount == 0)
                    {
                        final char[] cs = Character.toChars(Character.codePointAt(str, i));
                        writer.write(cs);
                        i += cs.length;
                    }
                    else
                    {
                        int k = 0;
                        while (k < skipCharCount)
                        {
                            i += Character.charCount(Character.codePointAt(str, i));
                            ++k;
                        }
                    }
                }
                return writer.toString();
            }
        }
        catch (final Exception e)
        {}
        return null;
    }

    private static int writeEscaped(final CharSequence txt, final int offset, final StringWriter out)
    {
        int skipCharCount;
        final char c = txt.charAt(offset);
        switch (c)
        {
        case '&':
            skipCharCount = 1;
            out.write("&amp;");
            break;
        case '<':
            skipCharCount = 1;
            out.write("&lt;");
            break;
        case '>':
            skipCharCount = 1;
            out.write("&gt;");
            break;
        case '"':
            skipCharCount = 1;
            out.write("&quot;");
            break;
        case '\'':
            skipCharCount = 1;
            out.write("&apos;");
            break;
        default:
            skipCharCount = 0;
            break;
        }
        return skipCharCount;
    }
}
