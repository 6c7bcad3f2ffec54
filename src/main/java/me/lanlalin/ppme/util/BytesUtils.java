package me.lanlalin.ppme.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

public final class BytesUtils {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(bytes, 8));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    public static int bytesToIntRange(byte[] bytes, int offset, int len) {
        int value = 0;
        for (int end = offset + len; offset < end; offset++) {
            value = (value << 8) | (bytes[offset] & 255);
        }
        return value;
    }

    public static int bytesToIntReversed(byte[] bytes, int offset, int len) {
        int value = 0;
        while (offset >= 0 && len > 0) {
            value = (value << 8) | (bytes[offset] & 255);
            offset--;
            len--;
        }
        return value;
    }

    public static int bytesToInt(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 255);
        }
        return value;
    }

    public static String bytesToHex(byte... bytes) {
        return (bytes == null || bytes.length == 0) ? "" : bytesToHexRange(bytes, 0, bytes.length);
    }

    public static String bytesToHexRange(byte[] bytes, int offset, int len) {
        char[] out = new char[len * 2];
        int i = 0;
        for (int end = offset + len; offset < end; offset++) {
            int b = bytes[offset];
            int next = i + 1;
            out[i] = HEX_CHARS[(b >> 4) & 15];
            i = next + 1;
            out[next] = HEX_CHARS[b & 15];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        return hex == null ? null : hexToBytesRange(hex, 0, hex.length());
    }

    public static byte[] hexToBytesRange(String hex, int offset, int len) {
        byte[] result = new byte[len / 2];
        int pos = offset - 1;
        int last = len + pos;
        int i = 0;
        while (pos < last) {
            pos++;
            int high = "0123456789ABCDEF".indexOf(hex.charAt(pos));
            pos++;
            result[i] = (byte) (((high * 16) + "0123456789ABCDEF".indexOf(hex.charAt(pos))) & 255);
            i++;
        }
        return result;
    }

    public static String intToBcdString(int value) {
        StringBuilder builder = new StringBuilder(16).append('0');
        long longValue = ((long) value) & 4294967295L;
        while (longValue != 0) {
            builder.append((int) (longValue % 100));
            longValue /= 100;
        }
        return builder.toString();
    }

    public static int bcdRangeToInt(byte[] bcd, int offset, int len) {
        int result = 0;
        for (int end = offset + len; offset < end; offset++) {
            result = (result * 100) + (((bcd[offset] & 240) >> 4) * 10) + (bcd[offset] & 15);
        }
        return result;
    }

    public static int bcdToInt(byte... bcd) {
        return bcdRangeToInt(bcd, 0, bcd.length);
    }

    public static boolean isValidUtf8(byte[] bs) {
        int len = bs.length;
        int i = 0;
        while (i < len) {
            byte b = bs[i];
            i++;
            if (b < 0) {
                if (b < -64 || b > -3) {
                    return false;
                }
                int rangeLen = b > -4 ? 5 : b > -8 ? 4 : b > -16 ? 3 : b > -32 ? 2 : 1;
                if (i + rangeLen > len) {
                    return false;
                }
                int j = i;
                int k = 0;
                while (k < rangeLen) {
                    int next = j + 1;
                    if (bs[j] >= -64) {
                        return false;
                    }
                    k++;
                    j = next;
                }
                i = j;
            }
        }
        return true;
    }

    public static String decodeText(byte[] bytes) {
        return isValidUtf8(bytes) ? new String(bytes, Charset.forName("UTF8")) : new String(bytes, Charset.forName("GBK"));
    }

    public static void addIfAbsent(Collection<byte[]> container, byte[] item) {
        if (item != null) {
            for (byte[] b : container) {
                if (Arrays.equals(item, b)) {
                    return;
                }
            }
            container.add(item);
        }
    }

    public static byte[] randomUuidBytes() {
        UUID uuid = UUID.randomUUID();
        byte[] mostBytes = longToBytes(uuid.getMostSignificantBits());
        byte[] leastBytes = longToBytes(uuid.getLeastSignificantBits());
        byte[] result = new byte[(mostBytes.length + leastBytes.length)];
        System.arraycopy(leastBytes, 0, result, 0, leastBytes.length);
        System.arraycopy(mostBytes, 0, result, leastBytes.length, mostBytes.length);
        return result;
    }

    private static byte[] longToBytes(long v) {
        byte[] bytes = new byte[8];
        int i = bytes.length - 1;
        while (i >= 0) {
            bytes[i] = (byte) (255 & v);
            i--;
            v >>= 8;
        }
        return bytes;
    }
}
