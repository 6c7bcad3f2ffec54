/*
 * Static helpers that set, mask and test bits of an int flag word.
 */
package me.lanlalin.ppme;

public final class BitFlags {
	public static int combine(int first, int second) {
		return first | second;
	}

	public static int lowBits24(int flags) {
		return flags & 0xffffff;
	}

	/**
	 * Keeps only the low 24 bits, then sets bit 31, so the result is always negative; e.g.
	 * 0x7F000001 becomes 0x80000001.
	 */
	public static int withBit31(int flags) {
		return lowBits24(flags) | 1 << 31;
	}

	/**
	 * Sets bit 30 on top of withBit31's result, so bits 31 and 30 are both set and bits 24 to 29
	 * are cleared.
	 */
	public static int withBit30(int flags) {
		return withBit31(flags) | 1 << 30;
	}

	public static int maskLow24(int flags) {
		return flags & 0xffffff;
	}

	public static boolean isBit31Clear(int flags) {
		return (flags & 1 << 31) == 0;
	}

	public static boolean isBit31Set(int flags) {
		return (flags & 1 << 31) == 1 << 31;
	}

	public static boolean isBit24Clear(int flags) {
		return (flags & 1 << 24) == 0;
	}

	public static boolean isBit30Set(int flags) {
		return (flags & 1 << 30) == 1 << 30;
	}
}
