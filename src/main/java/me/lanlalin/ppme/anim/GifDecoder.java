/*
 * Decodes a GIF stream into full-canvas ARGB_4444 bitmaps, each saved with its delay in
 * milliseconds. read parses the header and global color table and decodes only the first image,
 * because headerRead is still false at that point. close resumes readContents with headerRead set,
 * decoding the remaining images up to the trailer. Each image goes through readFrame,
 * decompressLzw and composeFrame, and resetFrame then carries its state forward for the next
 * image. Any nonzero status stops parsing.
 */
package me.lanlalin.ppme.anim;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {
	/**
	 * 0 while parsing succeeds, 1 after a format or read error, and 2 when read was given a null
	 * stream.
	 */
	protected int status;

	protected int width;
	protected int height;

	protected boolean hasGlobalTable;
	protected int[] globalColorTable;

	protected boolean hasLocalTable;
	protected int[] localColorTable;

	protected int[] activeColorTable;
	protected int bgColor;
	protected int previousBgColor;
	protected int bgColorIndex;
	protected int globalTableSize;
	protected int pixelAspect;
	protected int localTableSize;

	protected InputStream input;
	protected int frameCount;
	protected int loopCount = 1;

	private boolean headerRead = false;

	protected Vector<SavedFrame> frames;
	protected Bitmap frameBitmap;
	protected int frameLeft;
	protected int frameTop;
	protected int frameWidth;
	protected int frameHeight;
	protected byte[] block = new byte[256];
	protected int blockSize = 0;
	protected byte[] indexPixels;
	/**
	 * prefixTable and suffixTable form the LZW dictionary, sized for the 4096 codes that 12-bit
	 * codes can address. pixelStack collects one code's pixels in reverse order.
	 */
	protected short[] prefixTable;
	protected byte[] suffixTable;
	protected byte[] pixelStack;
	protected int disposal = 0;
	protected Bitmap lastBitmap;
	protected int lastDisposal = 0;
	protected int lastLeft;
	protected int lastTop;
	protected int lastWidth;
	protected int lastHeight;

	protected boolean hasTransparency = false;
	protected int transparentIndex;
	protected int delay = 0;
	protected boolean interlaced;

	public int getDelay(int n) {
		// Returns -1 for an out-of-range index, and as a side effect also overwrites the delay
		// field.
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = frames.elementAt(n).delay;
		}
		return delay;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getLoopCount() {
		return this.loopCount;
	}

	protected void composeFrame() {
		int pixelCount = width * height;
		int[] newPixels = new int[pixelCount];

		if (lastDisposal > 0) {
			if (lastDisposal == 3) {
				// frameCount already includes the current image. For the fourth image, n is 2 and
				// getFrame(1), the second image, is restored. For the second image, n is 0 and the
				// canvas starts fully transparent.
				int n = frameCount - 2;
				if (n > 0) {
					lastBitmap = getFrame(n - 1);
				} else {
					lastBitmap = null;
				}
			}
			if (lastBitmap != null) {
				lastBitmap.getPixels(newPixels, 0, width, 0, 0, width, height);
				// Disposal 2 clears the previous image's rectangle, clipped to the canvas. It is
				// cleared to the earlier background color, or to transparent 0 when the current
				// image has transparency.
				if (lastDisposal == 2) {
					int c = 0;
					if (!hasTransparency) {
						c = previousBgColor;
					}
					for (int i = 0; i < lastHeight; i++) {
						int row = lastTop + i;
						if (row >= height) {
							break;
						}
						int start = row * width + lastLeft;
						int end = row * width
								+ Math.min(lastLeft + lastWidth, width);
						while (start < end) {
							newPixels[start] = c;
							start++;
						}
					}
				}
			}
		}

		int pass = 1;
		int nextRow = 8;
		int j = 0;
		int i;
		for (i = 0; i < frameHeight; i++) {
			int k;

			int row = i;
			// Interlaced rows arrive in four passes: rows 0, 8, 16…, then from 4 step 8, then from
			// 2 step 4, then from 1 step 2. A 10-row image maps decode order to rows 0, 8, 4, 2,
			// 6, 1, 3, 5, 7, 9.
			if (this.interlaced) {
				if (j >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						j = 4;
						break;
					case 3:
						j = 2;
						nextRow = 4;
						break;
					case 4:
						j = 1;
						nextRow = 2;
					}
				}
				row = j;
				j += nextRow;
			}

			k = row + frameTop;
			if (k < height) {
				int lineStart = k * width;

				int dx = lineStart + frameLeft;

				int dlim = dx + frameWidth;
				if (lineStart + width < dlim) {
					dlim = lineStart + width;
				}
				int sx = i * frameWidth;

				while (dx < dlim) {
					byte index = indexPixels[(sx++)];
					int c = activeColorTable[(index & 0xFF)];
					// Zero marks the transparent index, which readFrame blanked in the color
					// table, so the canvas pixel underneath shows through.
					if (c != 0) {
						newPixels[dx] = c;
					}
					dx++;
				}
			}
		}
		frameBitmap = Bitmap.createBitmap(newPixels, width, height,
				Bitmap.Config.ARGB_4444);
	}

	public Bitmap getFrame(int n) {
		Bitmap frame = null;
		if (frameCount > 0) {
			// n wraps modulo the frame count, e.g. n = 5 with 3 frames gives frame 2. It expects n
			// >= 0 and returns null when nothing was decoded.
			int index = n % frameCount;
			frame = frames.elementAt(index).bitmap;
		}
		return frame;
	}

	public int read(InputStream input) {
		reset();
		if (input != null) {
			this.input = input;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) {
					this.status = 1;
				}
			}
		} else {
			this.status = 2;
		}
		this.headerRead = true;
		return status;
	}

	public void close() {
		// With headerRead now true, this decodes every image left in the stream. read must have
		// been called first with a non-null stream. Failures while closing are ignored.
		readContents();
		try {
			this.input.close();
		} catch (Exception e) {
		}
	}

	protected void decompressLzw() {
		int frameSize = frameWidth * frameHeight;
		if ((indexPixels == null) || (indexPixels.length < frameSize)) {
			indexPixels = new byte[frameSize];
		}
		if (prefixTable == null) {
			prefixTable = new short[4096];
		}
		if (suffixTable == null) {
			suffixTable = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}

		int dataSize = readByte();
		if (dataSize < 0 || dataSize > 11) {
			this.status = 1;
			return;
		}

		// For dataSize 8, the clear code is 256, end-of-information is 257, the first free code is
		// 258, and codes start 9 bits wide.
		int clearCode = 1 << dataSize;
		int endOfInformationCode = clearCode + 1;
		int availableCode = clearCode + 2;
		int oldCode = -1;
		int codeSizeInBitsPlus1 = dataSize + 1;
		int codeMask = (1 << codeSizeInBitsPlus1) - 1;
		for (int key = 0; key < clearCode; key++) {
			prefixTable[key] = 0;
			suffixTable[key] = (byte) key;
		}

		int bytesLeft = 0;
		int firstCode = 0;
		int numBits = 0;
		int datum = 0;
		int topStackPtr = 0;
		int code = 0;
		int blockIndex = 0;

		int pixelNumber = 0;
		while (pixelNumber < frameSize) {
			if (topStackPtr == 0) {
				if (numBits < codeSizeInBitsPlus1) {
					if (bytesLeft == 0) {
						bytesLeft = readBlock();
						if (bytesLeft <= 0) {
							break;
						}

						blockIndex = 0;
					}

					datum += (this.block[blockIndex] & 0xFF) << numBits;

					numBits += 8;
					blockIndex++;
					bytesLeft--;
					continue;
				} else {
					code = datum & codeMask;
					datum >>= codeSizeInBitsPlus1;
					numBits -= codeSizeInBitsPlus1;

					if ((code > availableCode)
							|| (code == endOfInformationCode)) {
						break;
					}
					if (code == clearCode) {
						codeSizeInBitsPlus1 = dataSize + 1;
						codeMask = (1 << codeSizeInBitsPlus1) - 1;
						availableCode = clearCode + 2;
						oldCode = -1;
						continue;
					} else if (oldCode == -1) {
						pixelStack[(topStackPtr++)] = suffixTable[code];
						oldCode = code;
						firstCode = code;
					} else {
						int inCode = code;
						// A code equal to the next free slot is not in the table yet. Its string
						// is the previous code's string plus that string's first pixel.
						if (code == availableCode) {
							pixelStack[(topStackPtr++)] = ((byte) firstCode);
							code = oldCode;
						}
						while (code > clearCode) {
							pixelStack[(topStackPtr++)] = suffixTable[code];
							code = prefixTable[code];
						}
						firstCode = suffixTable[code] & 0xFF;
						if (availableCode >= 4096) {
							break;
						}
						pixelStack[(topStackPtr++)] = ((byte) firstCode);
						prefixTable[availableCode] = ((short) oldCode);
						suffixTable[availableCode] = ((byte) firstCode);
						availableCode++;

						// The code width grows when the next free code reaches a power of two.
						// After code 511 is added, 512 & 511 is 0, so codes become 10 bits wide
						// and the mask becomes 1023.
						if (((availableCode & codeMask) == 0)
								&& (availableCode < 4096)) {
							codeSizeInBitsPlus1++;
							codeMask += availableCode;
						}
						oldCode = inCode;
					}
				}
			}
			topStackPtr--;
			indexPixels[(pixelNumber++)] = pixelStack[topStackPtr];
		}

		for (; pixelNumber < frameSize; pixelNumber++)
			indexPixels[pixelNumber] = 0;
	}

	protected boolean hasError() {
		return this.status != 0;
	}

	protected void reset() {
		this.status = 0;
		this.frameCount = 0;
		this.frames = new Vector<SavedFrame>();
		this.globalColorTable = null;
		this.localColorTable = null;
	}

	/**
	 * Returns -1 at end of stream. A thrown exception sets status 1 and yields 0.
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			curByte = this.input.read();
		} catch (Exception e) {
			this.status = 1;
		}
		return curByte;
	}

	protected int readBlock() {
		this.blockSize = readByte();
		int n = 0;
		if (this.blockSize > 0)
			try {
				int count = 0;
				// InputStream.read may return fewer bytes than asked for, so this loops until the
				// sub-block is full or the stream ends. A short block sets status 1.
				while (n < this.blockSize) {
					count = this.input.read(this.block, n,
							this.blockSize - n);
					if (count == -1)
						break;
					n += count;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		if (n < this.blockSize)
			status = 1;

		return n;
	}

	/**
	 * Returns a 256-entry table whatever ncolors is, so unused indices stay 0. Each RGB triple
	 * becomes an opaque color, e.g. 0x12, 0x34, 0x56 gives 0xFF123456. A short read sets status 1
	 * and returns null.
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			int count;
			while (n < nbytes && (count = this.input.read(c, n, nbytes - n)) != -1)
				n += count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			this.status = 1;
		} else {
			tab = new int[256];
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = c[(j++)] & 0xFF;
				int g = c[(j++)] & 0xFF;
				int b = c[(j++)] & 0xFF;

				tab[i] = (0xFF000000 | r << 16 | g << 8 | b);
				i++;
			}
		}

		return tab;
	}

	protected void readContents() {
		boolean done = false;
		while ((!done) && (!hasError())) {
			int code = readByte();

			switch (code) {
			// 33, 44 and 59 are the GIF extension introducer, image separator and trailer. Any
			// other byte, including end of stream, is a format error.
			case 33:
				switch (readByte()) {
				// Label 249 is a graphic control extension and 255 an application extension.
				// Comment, plain text and unknown extensions are skipped one sub-block at a time.
				case 249:
					readGraphicControl();
					break;
				case 255:
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++)
						app = app + (char) this.block[i];
				
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExt();
					} else {
						skipBlocks();
					}
					break;
				case 254:
				case 1:
				default:
					skipBlocks();
				}

				break;
			case 44:
				readFrame();
				// While the header is being read only the first frame is decoded
				if (!this.headerRead) {
					return;
				}
				break;
			case 59:
				done = true;
				break;
			case 0:
			default:
				this.status = 1;
			}
		}
	}

	protected void readGraphicControl() {
		readByte();
		int packed = readByte();
		// Disposal sits in bits 2 to 4. A value of 0 is treated as 1, so composeFrame sees a
		// positive lastDisposal and keeps the previous canvas.
		this.disposal = ((packed & 0x1C) >> 2);
		if (this.disposal == 0)
			this.disposal = 1;

		this.hasTransparency = ((packed & 0x1) != 0);

		// The delay is stored in hundredths of a second, so 10 becomes 100 ms.
		this.delay = (readShort() * 10);

		this.transparentIndex = readByte();

		readByte();
	}

	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; ++i) {
			id = id + (char) readByte();
		}
		if (!id.startsWith("GIF"))
			this.status = 1;
		else {
			readLogicalScreen();
			if ((this.hasGlobalTable) && (!hasError())) {
				this.globalColorTable = readColorTable(this.globalTableSize);
				if (this.globalColorTable != null && this.bgColorIndex >= 0
						&& this.bgColorIndex < this.globalColorTable.length) {
					this.bgColor = this.globalColorTable[this.bgColorIndex];
				}
			}
		}
	}

	protected void readFrame() {
		this.frameLeft = readShort();
		this.frameTop = readShort();
		this.frameWidth = readShort();
		this.frameHeight = readShort();
		int packed = readByte();
		// readShort returns a negative value only when the stream ended. The area is checked in
		// long arithmetic because two 16-bit sizes can overflow an int.
		if (this.frameLeft < 0 || this.frameTop < 0 || this.frameWidth < 0
				|| this.frameHeight < 0
				|| (long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE) {
			this.status = 1;
			return;
		}

		this.hasLocalTable = ((packed & 0x80) != 0);

		// The low three bits give the table size as 2^(n+1), e.g. 7 gives 256 entries.
		this.localTableSize = (int) Math.pow(2.0D, (packed & 0x7) + 1);

		this.interlaced = ((packed & 0x40) != 0);
		if (this.hasLocalTable) {
			this.localColorTable = readColorTable(this.localTableSize);
			this.activeColorTable = this.localColorTable;
		} else {
			this.activeColorTable = this.globalColorTable;
			if (this.bgColorIndex == this.transparentIndex)
				this.bgColor = 0;

		}

		int save = 0;
		// The transparent entry is set to 0 while the image is composed, so those pixels are
		// skipped. The original color is put back afterwards.
		boolean replaceTransparent = this.hasTransparency
				&& this.activeColorTable != null
				&& this.transparentIndex >= 0
				&& this.transparentIndex < this.activeColorTable.length;
		if (replaceTransparent) {
			save = this.activeColorTable[this.transparentIndex];
			this.activeColorTable[this.transparentIndex] = 0;
		}
		if (this.activeColorTable == null) {
			this.status = 1;
		}
		if (!hasError()) {
			decompressLzw();
			skipBlocks();
			if (!hasError()) {
				this.frameCount += 1;
				this.frameBitmap = Bitmap.createBitmap(this.width, this.height,
						Bitmap.Config.ARGB_4444);

				this.composeFrame();
				this.frames.addElement(new SavedFrame(this.frameBitmap,
						this.delay));

				if (replaceTransparent) {
					this.activeColorTable[this.transparentIndex] = save;
				}
				this.resetFrame();
			}
		}
	}

	protected void readLogicalScreen() {
		this.width = readShort();
		this.height = readShort();
		int packed = readByte();
		this.hasGlobalTable = ((packed & 0x80) != 0);

		this.globalTableSize = (2 << (packed & 0x7));

		this.bgColorIndex = readByte();
		this.pixelAspect = readByte();
		if (this.width <= 0 || this.height <= 0
				|| (long) this.width * this.height > Integer.MAX_VALUE) {
			this.status = 1;
		}
	}

	protected void readNetscapeExt() {
		do {
			readBlock();
			if (this.block[0] == 1) {
				int b1 = this.block[1] & 0xFF;
				int b2 = this.block[2] & 0xFF;
				this.loopCount = (b2 << 8 | b1);
			}
		} while ((this.blockSize > 0) && (!hasError()));
	}

	protected int readShort() {
		// Reads little-endian, so bytes 0x10 then 0x02 give 0x0210, which is 528.
		return readByte() | readByte() << 8;
	}

	protected void resetFrame() {
		this.lastDisposal = this.disposal;
		this.lastLeft = this.frameLeft;
		this.lastTop = this.frameTop;
		this.lastWidth = this.frameWidth;
		this.lastHeight = this.frameHeight;
		this.lastBitmap = this.frameBitmap;
		this.previousBgColor = this.bgColor;

		this.disposal = 0;
		this.hasTransparency = false;
		this.delay = 0;
		this.localColorTable = null;
	}

	protected void skipBlocks() {
		do {
			readBlock();
		} while ((this.blockSize > 0) && (!hasError()));
	}

	private static class SavedFrame {
		public Bitmap bitmap;
		public int delay;

		public SavedFrame(Bitmap bitmap, int delay) {
			this.bitmap = bitmap;
			this.delay = delay;
		}
	}
}
