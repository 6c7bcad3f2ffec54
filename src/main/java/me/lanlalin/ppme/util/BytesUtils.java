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

    public static String bytesToHex(byte... key) {
        return (key == null || key.length == 0) ? "" : bytesToHexRange(key, 0, key.length);
    }

    public static String bytesToHexRange(byte[] bytes, int offset, int len) {
        char[] out = new char[len * 2];
        int i = 0;
        for (int end = offset + len; offset < end; offset++) {
            int k = bytes[offset];
            int i2 = i + 1;
            out[i] = HEX_CHARS[(k >> 4) & 15];
            i = i2 + 1;
            out[i2] = HEX_CHARS[k & 15];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        return hex == null ? null : hexToBytesRange(hex, 0, hex.length());
    }

    public static byte[] hexToBytesRange(String hex, int offset, int len) {
        byte[] result = new byte[len / 2];
        int offset2 = offset - 1;
        int count = len + offset2;
        int i = 0;
        while (offset2 < count) {
            offset2++;
            int high = "0123456789ABCDEF".indexOf(hex.charAt(offset2));
            offset2++;
            result[i] = (byte) (((high * 16) + "0123456789ABCDEF".indexOf(hex.charAt(offset2))) & 255);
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
                int i2 = 0;
                while (i2 < rangeLen) {
                    int j2 = j + 1;
                    if (bs[j] >= -64) {
                        return false;
                    }
                    i2++;
                    j = j2;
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
        byte[] bytes1 = longToBytes(uuid.getMostSignificantBits());
        byte[] bytes2 = longToBytes(uuid.getLeastSignificantBits());
        byte[] result = new byte[(bytes1.length + bytes2.length)];
        System.arraycopy(bytes2, 0, result, 0, bytes2.length);
        System.arraycopy(bytes1, 0, result, bytes2.length, bytes1.length);
        return result;
    }

    private static byte[] longToBytes(long v) {
        byte[] bytes = new byte[8];
        int i = bytes.length - 1;
        while (i >= 0) {
            bytes[i] = (byte) ((int) (255 & v));
            i--;
            v >>= 8;
        }
        return bytes;
    }
}
