/*
 * Decodes a GIF stream into a list of full-size ARGB bitmaps with their delays in milliseconds.
 * read clears the earlier results, parses the header and the global colour table, then walks the
 * blocks. A graphic control extension sets disposal, transparency and delay for the next image,
 * and each image is LZW-decoded by decodePixels, painted onto one shared canvas and copied into a
 * new bitmap. The canvas carries over from image to image, so each frame is built on the one
 * before it, after that one's disposal. All state lives in fields, so an instance should serve one
 * read at a time.
 */
package ru.ralnerel.util;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a, animated or not) into full-size frames with their delays. Frame
 * disposal (keep, clear to transparent, restore previous) and interlacing are applied, so each
 * frame is the picture as shown at that moment.
 */
public class GifReader {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	private static final int MAX_CODES = 4096;

	private InputStream in;
	private int status;
	private int width;
	private int height;
	/**
	 * Null when the header has no global table; each image then needs a local table.
	 */
	private int[] globalTable;

	// graphic control of the next image
	private int dispose;
	private boolean transparency;
	private int transIndex;
	private int delay;

	// the previous image, for its disposal
	private int lastDispose;
	private int lastX, lastY, lastW, lastH;

	/**
	 * width*height ARGB pixels, row by row; 0 means transparent and is never painted over the
	 * canvas.
	 */
	private int[] canvas;
	/**
	 * The canvas as it was before an image with disposal 3, put back before the next image is
	 * drawn.
	 */
	private int[] savedCanvas;
	private final byte[] block = new byte[256];

	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();

	/**
	 * @return STATUS_OK, STATUS_FORMAT_ERROR when the data is no GIF or holds no image,
	 *         STATUS_OPEN_ERROR when the stream is null
	 */
	public int read(InputStream is) {
		// lastDispose is reset so the first image clears nothing; savedCanvas and the graphic
		// control fields keep their values from any earlier read.
		frames.clear();
		delays.clear();
		status = STATUS_OK;
		lastDispose = 0;
		if (is == null) {
			status = STATUS_OPEN_ERROR;
			return status;
		}
		in = is;
		try {
			readHeader();
			readContents();
		} catch (IOException e) {
			status = STATUS_FORMAT_ERROR;
		}
		if (frames.isEmpty()) {
			status = STATUS_FORMAT_ERROR;
		}
		try {
			// Closed whatever the result, so the caller must not use the stream again.
			is.close();
		} catch (IOException e) {
		}
		return status;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Bitmap getFrame(int n) {
		return frames.get(n);
	}

	/**
	 * Delay of frame n in milliseconds.
	 */
	public int getDelay(int n) {
		return delays.get(n);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private int readShort() throws IOException {
		// Little endian, low byte first: bytes 0x40 0x01 give 0x40 | 0x100 = 320.
		return read() | (read() << 8);
	}

	/**
	 * One sub-block: a size byte, then that many bytes into block, looping because
	 * InputStream.read may return fewer bytes than asked. A size of 0 marks the end of a block
	 * chain.
	 */
	private int readBlock() throws IOException {
		int size = read();
		int n = 0;
		while (n < size) {
			int count = in.read(block, n, size - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
		return size;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			table[i] = 0xff000000 | (read() << 16) | (read() << 8) | read();
		}
		return table;
	}

	private void readHeader() throws IOException {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++)
			id.append((char) read());
		if (!id.toString().startsWith("GIF"))
			throw new IOException("Not a GIF");
		width = readShort();
		height = readShort();
		int packed = read();
		read(); // background colour index: cleared areas are transparent instead
		read(); // pixel aspect ratio
		// Bit 7 flags a global table of 2 << (packed & 7) entries; low bits 7 give 256 entries.
		if ((packed & 0x80) != 0)
			globalTable = readColorTable(2 << (packed & 7));
		canvas = new int[width * height];
	}

	private void readContents() throws IOException {
		while (true) {
			// A plain in.read, so the end of the stream shows up as -1 here instead of an
			// EOFException.
			int code = in.read();
			if (code == 0x2C) {
				readImage();
			} else if (code == 0x21) {
				if (read() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
			} else if (code == 0x3B || (code < 0 && !frames.isEmpty())) {
				// A stream cut off after at least one image ends quietly; one cut off before any
				// image reaches the exception below.
				return;
			} else if (code != 0) {
				throw new IOException("Bad GIF block " + code);
			}
		}
	}

	private void readGraphicControl() throws IOException {
		readBlock();
		int packed = block[0] & 0xff;
		// Bits 2 to 4 hold the disposal: 2 clears the image's rectangle and 3 restores the canvas
		// as it was before the image; other values keep it.
		dispose = (packed & 0x1c) >> 2;
		transparency = (packed & 1) != 0;
		// Hundredths of a second, little endian: bytes 10 and 0 give 10 * 10 = 100 ms.
		delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
		transIndex = block[3] & 0xff;
		skipBlocks();
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
		if (table == null)
			throw new IOException("No colour table");
		if (transparency) {
			// The table is copied before its transparent entry is set to 0, so the global table
			// stays whole for later images.
			table = table.clone();
			if (transIndex < table.length)
				table[transIndex] = 0;
		}
		byte[] pixels = decodePixels(iw * ih);

		// the previous image leaves the way its disposal says
		if (lastDispose == 2) {
			// The previous image's rectangle is cleared to transparent, not to the background
			// colour.
			fill(lastX, lastY, lastW, lastH);
		} else if (lastDispose == 3 && savedCanvas != null) {
			System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
		}
		// Saved after the previous disposal and before this image is drawn, which is the state
		// disposal 3 brings back.
		if (dispose == 3) {
			savedCanvas = canvas.clone();
		}

		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < ih; i++) {
			int line = i;
			if (interlace) {
				// Starts the next pass once the current one runs past the image. With ih 10 the
				// rows come out as 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9.
				if (iline >= ih) {
					pass++;
					if (pass == 2) {
						iline = 4;
					} else if (pass == 3) {
						iline = 2;
						inc = 4;
					} else {
						iline = 1;
						inc = 2;
					}
				}
				line = iline;
				iline += inc;
			}
			line += iy;
			if (line >= height)
				continue;
			int dx = line * width + ix;
			// Clipped at the right edge of the canvas, so a row that is too wide does not spill
			// into the next row.
			int end = Math.min(dx + iw, (line + 1) * width);
			for (int sx = i * iw; dx < end; dx++, sx++) {
				int index = pixels[sx] & 0xff;
				int c = index < table.length ? table[index] : 0;
				// A transparent entry and an index past the table both give 0, and 0 is skipped,
				// so the canvas underneath shows through.
				if (c != 0)
					canvas[dx] = c;
			}
		}
		// createBitmap copies the array, so later drawing leaves earlier frames unchanged.
		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		// The graphic control values are reset below, so they apply to this image only.
		lastDispose = dispose;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		dispose = 0;
		transparency = false;
		delay = 0;
	}

	private void fill(int x, int y, int w, int h) {
		for (int row = y; row < Math.min(y + h, height); row++) {
			for (int col = x; col < Math.min(x + w, width); col++) {
				canvas[row * width + col] = 0;
			}
		}
	}

	/**
	 * LZW: the image data blocks give variable-width codes that grow as the code table fills.
	 * Pixels missing at the end of the data stay 0. Reads the data up to its terminator.
	 */
	private byte[] decodePixels(int count) throws IOException {
		byte[] pixels = new byte[count];
		int dataSize = read();
		if (dataSize > 11)
			throw new IOException("Bad LZW code size");
		// With dataSize 8, clear is 256, end is 257, the first free entry is 258, and codes start
		// 9 bits wide with mask 511.
		int clear = 1 << dataSize;
		int end = clear + 1;
		int available = clear + 2;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int code = 0; code < clear; code++)
			suffix[code] = (byte) code;

		int oldCode = -1;
		int first = 0;
		int datum = 0;
		int bits = 0;
		int left = 0;
		int bi = 0;
		int top = 0;
		int pi = 0;
		while (pi < count) {
			if (top == 0) {
				if (bits < codeSize) {
					if (left == 0) {
						left = readBlock();
						if (left == 0) {
							// the terminator was read here: nothing is left to skip
							return pixels;
						}
						bi = 0;
					}
					datum |= (block[bi++] & 0xff) << bits;
					bits += 8;
					left--;
					continue;
				}
				// Codes are taken from the low bits: with codeSize 9, datum 0x2A5 gives code 0xA5
				// and leaves 1 for the next code.
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// An end code or an undefined code stops decoding; the pixels not yet filled stay
				// 0, and the remaining data is skipped after the loop.
				if (code == end || code > available)
					break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				// The first code after a clear is a plain index: it is output and remembered, and
				// no entry is added.
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// A code that is being defined right now stands for the previous string plus that
				// string's first pixel.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				stack[top++] = (byte) first;
				// The new entry is the previous string plus this string's first pixel; once 4096
				// entries exist, no more are added and the width stays at 12 bits.
				if (available < MAX_CODES) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// The width grows when the next free entry reaches a power of two: with 9-bit
					// codes, available 512 makes codes 10 bits wide with mask 511 + 512 = 1023.
					if ((available & codeMask) == 0 && available < MAX_CODES) {
						codeSize++;
						codeMask += available;
					}
				}
				// The code as it was read, not the one rewritten for the self-referencing case,
				// becomes the previous code.
				oldCode = inCode;
			}
			// The stack holds each string in reverse, so popping yields its pixels in order.
			pixels[pi++] = stack[--top];
		}
		// the blocks read so far are used up: the rest of the data, up to the terminator
		skipBlocks();
		return pixels;
	}
}
