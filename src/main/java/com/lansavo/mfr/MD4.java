/*
 * Computes eDonkey-style MD4 hashes over a span of up to 9,728,000 bytes: one hash over the whole
 * span, plus a hash per 486,400-byte crumb of which only the first two words are kept. Two running
 * states, chunk and crumb, are reset, fed full crumbs through hashMultiPart, then finished through
 * hashEnd, and getHash turns the chunk state into 16 bytes. Every block goes through hash, which
 * uses native code when both flags allow it and otherwise hashJava, which pads the final block and
 * runs calc. moveTo separately copies or zero-fills a byte range between streams.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.eDonkeyConstants;
import com.lansavo.util.ProgressListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

/**
 *  This class handles the hashing of a file into the format
 *  required by the eDonkey network: a hash for the whole chunk
 *  and a hash for each crumb in it.<p>
 *
 *  Hashing is done in Java or, if loaded and enabled, in native code.
 */
public class MD4 implements eDonkeyConstants {
	/**
	 * Set by useNative; it has effect only together with nativeAvail, so enabling it without a
	 * loaded library still hashes in Java.
	 */
	private static boolean nativeCode = false;
	/**
	 * Becomes true only when loadNative succeeds; any Throwable from loading leaves it false.
	 */
	private static boolean nativeAvail = false;
	/**
	 * Running state of the whole-span hash; calc updates it in place, so it is the same array
	 * before and after each hash call.
	 */
	private int[] chunk = new int[4];
	/**
	 * Running state of the current crumb's hash, reset after each full crumb so that each crumb is
	 * hashed independently.
	 */
	private int[] crumb = new int[4];

	public MD4() {
	}

	public static void loadNative() {
		try {
			System.loadLibrary("md4");
			nativeAvail = true;
		} catch (Throwable t) {
			// The failure is only logged, so callers need not check before calling hash.
			Logger.global.info("Native code unavailable");
		}
	}

	public static boolean isNativeAvailable() {
		return nativeAvail;
	}

	public static void useNative(boolean doIt) {
		nativeCode = doIt;
	}

	/**
	 *  Finishes off the hash by calculating using
	 *  the final data block and then getting the
	 *  hash.
	 *
	 */
	private void hashEnd(byte[] rawData, long size) {
		// The crumb is finished with its own length as the message size, while the chunk below is
		// finished with the total size of the span; an empty tail leaves the crumb state from the
		// last full crumb alone.
		if (rawData.length != 0) crumb = hash(rawData, crumb, rawData.length);
		chunk = hash(rawData, chunk, size);
	}

	/**
	 *  Runs a full crumb through the crumb and chunk states.
	 *
	 */
	private void hashMultiPart(byte[] rawData) {
		// A full crumb is a complete message for the crumb state, so it is padded here, but the
		// chunk state gets size 0 and stays open; 486,400 is 7,600 whole 64-byte blocks, so no
		// bytes are left unprocessed.
		crumb = hash(rawData, crumb, CRUMB_SIZE);
		chunk = hash(rawData, chunk, 0);
	}

	/**
	 *  Hashes the data with native or java code.
	 *
	 *  @param rawData Array of bytes to hash
	 *  @param hash Array of 4 ints to hash into
	 *  @param size Total size of the hashed data, or 0 if more data follows
	 */
	private static int[] hash(byte[] rawData, int[] hash, long size) {
		// hashNative receives the same arguments and its result replaces the state the same way.
		if (nativeAvail && nativeCode) return hashNative(rawData, hash, size);
		else return hashJava(rawData, hash, size);
	}

	private static native int[] hashNative(byte[] rawData, int[] hash, long size);

	/**
	 *  Hashes the data.  If size is not zero this is the last block:
	 *  the data is padded with a 0x80 byte and zeros to a multiple of
	 *  64 bytes, the last 8 of which hold the bit length of the data.<p>
	 *
	 *  This method takes care of the proper data padding as required.
	 */
	private static int[] hashJava(byte[] rawData, int[] hash, long size) {
		byte[] data;
		int pad = 0;
		long LAST8BITS = 0xFF;
		// Bit length of the whole message: size 100 gives 800.
		long fileSize = size << 3;
		// With size 0, no padding is added and calc only processes whole 64-byte blocks, so
		// callers pass block-aligned data then.
		if (size != 0) {
			// Pads so 8 bytes remain for the length: 100 bytes (100 % 64 = 36) get 28 bytes for
			// 128 in all; 60 bytes (60 % 64 = 60, too few left for the length) get 68 for 128.
			if (rawData.length % 64 < 56) pad = 64 - rawData.length % 64;
			else pad = 64 - rawData.length % 64 + 64;
			data = new byte[rawData.length + pad];
			for (int i = 0; i < rawData.length; i++)
				data[i] = rawData[i];
			// The 0x80 marker sits right after the data; the freshly allocated bytes between it
			// and the length are already zero.
			data[rawData.length] = (byte) (1 << 7);
			for (int i = 0; i < 8; i++) {
				// Writes the bit length lowest byte first into the last 8 bytes.
				data[data.length - 8 + i] = (byte) (fileSize & LAST8BITS);
				fileSize >>= 8;
			}
		} else data = rawData;

		int[] hex = new int[data.length / 4];
		for (int i = 0; i < hex.length; i++) {
			// Packs each group of 4 bytes into one int, the first byte lowest, so bytes 01 02 03
			// 04 become 0x04030201.
			hex[i] = ((data[i * 4 + 0] & 0xFF) << 0) + ((data[i * 4 + 1] & 0xFF) << 8) + ((data[i * 4 + 2] & 0xFF) << 16) + ((data[i * 4 + 3] & 0xFF) << 24);
		}
		return calc(hex, hash);
	}

	/**
	 *  Resets the crumb state and chunk state
	 */
	private void resetAll() {
		resetCrumbs();
		resetChunks();
	}

	/**
	 *  Resets the state for the crumb calculation
	 */
	private void resetCrumbs() {
		// The standard MD4 starting state words.
		crumb[0] = 0x67452301;
		crumb[1] = 0xEFCDAB89;
		crumb[2] = 0x98BADCFE;
		crumb[3] = 0x10325476;
	}

	/**
	 *  Resets the state for the chunk calculation
	 */
	private void resetChunks() {
		chunk[0] = 0x67452301;
		chunk[1] = 0xEFCDAB89;
		chunk[2] = 0x98BADCFE;
		chunk[3] = 0x10325476;
	}


	/**
	 *  Returns the state in byte format.
	 */
	private byte[] getHash() {
		byte[] rtn = new byte[HASH_SIZE];
		for (int i = 0; i < 4; i++) {
			// Emits each state word lowest byte first; the byte cast keeps the low 8 bits even
			// when the remainder is negative.
			rtn[i + 0] = (byte) ((chunk[0] >> i * 8) % 256);
			rtn[i + 4] = (byte) ((chunk[1] >> i * 8) % 256);
			rtn[i + 8] = (byte) ((chunk[2] >> i * 8) % 256);
			rtn[i + 12] = (byte) ((chunk[3] >> i * 8) % 256);
		}
		return rtn;
	}


	/**
	 *  Hashes one chunk of the given file starting at offset.  At most
	 *  9500kb are hashed; if less remains in the file only the rest is
	 *  hashed.  If truncate is set, a file larger than 9500kb is first
	 *  truncated to that size.  The hashed data is also written to the
	 *  stream, if given.<p>
	 *
	 *  @return The hash of the whole chunk as byte[16] and the first two
	 *  ints of each crumb hash as int[crumbCount][2].
	 */
	public HashObject hash(long offset, boolean truncate, RandomAccessFile raf, FileOutputStream stream, ProgressListener listener) throws IOException {
		FileChannel channel = raf.getChannel();
		if (truncate) {
			if (raf.length() > CHUNK_SIZE) {
				try {
					channel.truncate(CHUNK_SIZE);
					Logger.global.finest("Truncated part file");
				} catch (Exception e) {
					// A failed truncation is logged and hashing continues on the untruncated file.
					Logger.global.finer("Failed truncating: " + e.getMessage());
				}
			}
		}
		long size = CHUNK_SIZE;
		// Only what remains after offset is hashed when it is under the maximum.
		if (channel.size() - offset < CHUNK_SIZE) size = channel.size() - offset;
		HashObject rtn = new HashObject();
		// One entry per started crumb: a 1,000,000-byte span gives ceil(2.06) = 3, two from the
		// loop and one from the tail; a full 9,728,000-byte span gives exactly 20.
		rtn.crumb = new int[(int) Math.ceil(size / (double) CRUMB_SIZE)][2];
		rtn.chunk = new byte[HASH_SIZE];
		MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, size);
		// The mapping is read into memory before the loop, and resetAll then starts both states
		// fresh.
		buffer.load();
		byte[] b = new byte[CRUMB_SIZE];
		resetAll();
		Logger.global.finest("Loaded buffer");
		for (int idx = 0; idx < size / CRUMB_SIZE; idx++) {
			// On interrupt the partly filled result is returned; entries not yet reached remain
			// zero.
			if (Thread.currentThread().isInterrupted()) return rtn;
			buffer.get(b);
			hashMultiPart(b);
			// The two words are copied out because resetCrumbs next overwrites the same crumb
			// array.
			rtn.crumb[idx] = new int[]{crumb[0], crumb[1]};
			resetCrumbs();
			if (stream != null) stream.write(b);
			if (listener != null) listener.incrementProgress();
			Logger.global.finer("Hashed crumb #" + (idx + 1) + "\t0: " + rtn.crumb[idx][0] + "\t1: " + rtn.crumb[idx][1]);
		}
		// The tail holds size % 486,400 bytes: 27,200 for a 1,000,000-byte span, and 0 when the
		// span is an exact multiple.
		b = new byte[(int) (size % CRUMB_SIZE)];
		buffer.get(b);
		hashEnd(b, size);
		if (b.length != 0) {
			// A non-empty tail always owns the last entry, which the loop never filled.
			rtn.crumb[rtn.crumb.length - 1] = new int[]{crumb[0], crumb[1]};
			Logger.global.finer("Hashed crumb #" + b.length + "\t0: " + crumb[0] + "\t1: " + crumb[1]);
		}
		rtn.chunk = getHash();
		Logger.global.finer("Chunk hash: " + toString());
		// Full crumbs were written inside the loop; here only the tail goes to the stream, in file
		// order.
		if (stream != null) stream.write(b);
		if (listener != null) listener.incrementProgress();
		return rtn;
	}

	/**
	 *  Hashes the whole array of bytes as whole thing.
	 *  Pretend no crumbs.
	 *
	 *  @return null if the array is null or of zero size.
	 */
	public HashObject hash(byte[] data) {
		if (data == null || data.length == 0) return null;
		HashObject rtn = new HashObject();
		rtn.crumb = new int[1][2];
		resetAll();
		// Crumb and chunk start equal and are finished with the same data and size, so the single
		// crumb entry equals the first two words of the chunk hash.
		hashEnd(data, data.length);
		rtn.crumb[0] = new int[]{crumb[0], crumb[1]};
		rtn.chunk = getHash();
		return rtn;
	}

	/**
	 *  Copies the bytes between from and to of the input stream to the
	 *  output stream.  If the input stream is null, zeros are written
	 *  instead.<p>
	 *
	 *  This method does not close any streams.
	 */
	public static void moveTo(long from, long to, FileInputStream in, FileOutputStream out, ProgressListener listener) throws IOException {
		long size = to - from;
		long copied = 0;
		if (in != null && size != 0) {
			try {
				FileChannel chan = in.getChannel();
				chan.position(from);
				// transferTo may copy fewer than size bytes; copied records how many were sent, and
				// the read loop below goes on after them.
				copied = chan.transferTo(from, size, out.getChannel());
				chan.position(from + copied);
			} catch (ClosedChannelException clo) {
				// A closed channel ends the copy silently, with no fallback writes and no progress
				// update.
				return;
			} catch (IOException e) {
				Logger.global.info("MD4: filechannel transfer failed");
			}
		}
		// Copies whatever transferTo did not send in 486,400-byte pieces plus a shorter tail; when
		// in is null the new arrays stay zero, so zeros are written.
		if (size - copied != 0) {
			byte[] b = new byte[CRUMB_SIZE];
			for (int idx = 0; idx < (size - copied) / CRUMB_SIZE; idx++) {
				if (Thread.currentThread().isInterrupted()) return;
				if (in != null) in.read(b);
				out.write(b);
			}
			b = new byte[(int) ((size - copied) % CRUMB_SIZE)];
			if (in != null) in.read(b);
			out.write(b);
		}
		// Progress grows by whole crumbs only: a 1,000,000-byte range adds 2.
		if (listener != null) listener.setProgress(listener.getProgress() + (int) (size / CRUMB_SIZE));
	}

	/**
	 *  Prints the chunk hash as hex.
	 */
	public String toString() {
		// Concatenates the four words through toHex, so the digest reads in the byte order getHash
		// produces.
		return toHex(chunk[0]) + toHex(chunk[1]) + toHex(chunk[2]) + toHex(chunk[3]);
	}

	/**
	 *  Runs each 16 int block of the given data through the
	 *  three rounds and adds the result to the state.
	 */
	private static int[] calc(int[] hex, int[] hash) {
		// Whole 16-int blocks only; leftover ints are ignored.
		int numBlocks = hex.length / 16;
		for (int i = 0; i < numBlocks; i++) {
			int a, b, c, d;

			a = hash[0];
			b = hash[1];
			c = hash[2];
			d = hash[3];

			round1(hex, i, hash);
			round2(hex, i, hash);
			round3(hex, i, hash);

			// The rounds overwrite the state in place; adding back the saved words completes each
			// block.
			hash[0] += a;
			hash[1] += b;
			hash[2] += c;
			hash[3] += d;
		}
		return hash;
	}

	/**
	 *  Returns the int as hex, lowest byte first.
	 */
	public static String toHex(int n) {
		String s = "";

		for (int i = 0; i < 4; i++) {
			// High nibble before low nibble of the lowest byte, then the next byte: 0x12345678
			// gives "78563412".
			s += Integer.toString((n >> 4) & 0xF, 16) +
					Integer.toString(n & 0xF, 16);
			n = n >> 8;
		}
		return s;
	}

	/**
	 *  Performs a left integer rotation.  Bits
	 *  shifted off the left are reinserted at the right.
	 */
	private static int rotintlft(int val, int numBits) {
		// numBits ranges from 3 to 19 here; the unsigned shift stops sign bits from filling the
		// right side.
		return ((val << numBits) | (val >>> (32 - numBits)));
	}

	/**
	 *  f is used in calculation round 1.
	 *  f(X, Y, Z) = XY v not(X) Z
	 */
	private static int F(int x, int y, int z) {
		return (x & y) | (~x & z);
	}

	/**
	 *  g is used in calculation round 2.
	 *  g(X, Y, Z) = XY v XZ v YZ
	 */
	private static int G(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	/**
	 *  h is used in calculation round 3.
	 *  h(X, Y, Z) = X xor Y xor Z
	 */
	private static int H(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/**
	 *  Does the first round of the calculation.
	 *
	 *  @param data The block of data to be processed.
	 *  @param n The index of the 16 int block being processed.
	 *  @param hash The current state of the hash.
	 */
	private static void round1(int[] data, int n, int[] hash) {
		int a, b, c, d;

		a = hash[0];
		b = hash[1];
		c = hash[2];
		d = hash[3];

		// Each step rotates a, d, c, b in turn with the rotations 3, 7, 11, 19 and walks the 16
		// words in order.
		a = rotintlft((a + F(b, c, d) + data[0 + (n * 16)]), 3);
		d = rotintlft((d + F(a, b, c) + data[1 + (n * 16)]), 7);
		c = rotintlft((c + F(d, a, b) + data[2 + (n * 16)]), 11);
		b = rotintlft((b + F(c, d, a) + data[3 + (n * 16)]), 19);
		a = rotintlft((a + F(b, c, d) + data[4 + (n * 16)]), 3);
		d = rotintlft((d + F(a, b, c) + data[5 + (n * 16)]), 7);
		c = rotintlft((c + F(d, a, b) + data[6 + (n * 16)]), 11);
		b = rotintlft((b + F(c, d, a) + data[7 + (n * 16)]), 19);
		a = rotintlft((a + F(b, c, d) + data[8 + (n * 16)]), 3);
		d = rotintlft((d + F(a, b, c) + data[9 + (n * 16)]), 7);
		c = rotintlft((c + F(d, a, b) + data[10 + (n * 16)]), 11);
		b = rotintlft((b + F(c, d, a) + data[11 + (n * 16)]), 19);
		a = rotintlft((a + F(b, c, d) + data[12 + (n * 16)]), 3);
		d = rotintlft((d + F(a, b, c) + data[13 + (n * 16)]), 7);
		c = rotintlft((c + F(d, a, b) + data[14 + (n * 16)]), 11);
		b = rotintlft((b + F(c, d, a) + data[15 + (n * 16)]), 19);

		hash[0] = a;
		hash[1] = b;
		hash[2] = c;
		hash[3] = d;
	}

	private static void round2(int[] data, int n, int[] hash) {
		int a, b, c, d;

		a = hash[0];
		b = hash[1];
		c = hash[2];
		d = hash[3];

		// Round 2 reads the words by column (0, 4, 8, 12, then 1, 5, ...) with rotations 3, 5, 9,
		// 13.
		a = rotintlft((a + G(b, c, d) + data[0 + (n * 16)] + 0x5a827999), 3);
		d = rotintlft((d + G(a, b, c) + data[4 + (n * 16)] + 0x5a827999), 5);
		c = rotintlft((c + G(d, a, b) + data[8 + (n * 16)] + 0x5a827999), 9);
		b = rotintlft((b + G(c, d, a) + data[12 + (n * 16)] + 0x5a827999), 13);
		a = rotintlft((a + G(b, c, d) + data[1 + (n * 16)] + 0x5a827999), 3);
		d = rotintlft((d + G(a, b, c) + data[5 + (n * 16)] + 0x5a827999), 5);
		c = rotintlft((c + G(d, a, b) + data[9 + (n * 16)] + 0x5a827999), 9);
		b = rotintlft((b + G(c, d, a) + data[13 + (n * 16)] + 0x5a827999), 13);
		a = rotintlft((a + G(b, c, d) + data[2 + (n * 16)] + 0x5a827999), 3);
		d = rotintlft((d + G(a, b, c) + data[6 + (n * 16)] + 0x5a827999), 5);
		c = rotintlft((c + G(d, a, b) + data[10 + (n * 16)] + 0x5a827999), 9);
		b = rotintlft((b + G(c, d, a) + data[14 + (n * 16)] + 0x5a827999), 13);
		a = rotintlft((a + G(b, c, d) + data[3 + (n * 16)] + 0x5a827999), 3);
		d = rotintlft((d + G(a, b, c) + data[7 + (n * 16)] + 0x5a827999), 5);
		c = rotintlft((c + G(d, a, b) + data[11 + (n * 16)] + 0x5a827999), 9);
		b = rotintlft((b + G(c, d, a) + data[15 + (n * 16)] + 0x5a827999), 13);

		hash[0] = a;
		hash[1] = b;
		hash[2] = c;
		hash[3] = d;
	}

	private static void round3(int[] data, int n, int[] hash) {
		int a, b, c, d;

		a = hash[0];
		b = hash[1];
		c = hash[2];
		d = hash[3];

		// Round 3 reads the words in the order 0, 8, 4, 12, 2, 10, ... with rotations 3, 9, 11,
		// 15.
		a = rotintlft((a + H(b, c, d) + data[0 + (n * 16)] + 0x6ed9eba1), 3);
		d = rotintlft((d + H(a, b, c) + data[8 + (n * 16)] + 0x6ed9eba1), 9);
		c = rotintlft((c + H(d, a, b) + data[4 + (n * 16)] + 0x6ed9eba1), 11);
		b = rotintlft((b + H(c, d, a) + data[12 + (n * 16)] + 0x6ed9eba1), 15);
		a = rotintlft((a + H(b, c, d) + data[2 + (n * 16)] + 0x6ed9eba1), 3);
		d = rotintlft((d + H(a, b, c) + data[10 + (n * 16)] + 0x6ed9eba1), 9);
		c = rotintlft((c + H(d, a, b) + data[6 + (n * 16)] + 0x6ed9eba1), 11);
		b = rotintlft((b + H(c, d, a) + data[14 + (n * 16)] + 0x6ed9eba1), 15);
		a = rotintlft((a + H(b, c, d) + data[1 + (n * 16)] + 0x6ed9eba1), 3);
		d = rotintlft((d + H(a, b, c) + data[9 + (n * 16)] + 0x6ed9eba1), 9);
		c = rotintlft((c + H(d, a, b) + data[5 + (n * 16)] + 0x6ed9eba1), 11);
		b = rotintlft((b + H(c, d, a) + data[13 + (n * 16)] + 0x6ed9eba1), 15);
		a = rotintlft((a + H(b, c, d) + data[3 + (n * 16)] + 0x6ed9eba1), 3);
		d = rotintlft((d + H(a, b, c) + data[11 + (n * 16)] + 0x6ed9eba1), 9);
		c = rotintlft((c + H(d, a, b) + data[7 + (n * 16)] + 0x6ed9eba1), 11);
		b = rotintlft((b + H(c, d, a) + data[15 + (n * 16)] + 0x6ed9eba1), 15);

		hash[0] = a;
		hash[1] = b;
		hash[2] = c;
		hash[3] = d;
	}

	/**
	 * Result of one hash call: chunk is the 16-byte whole-span hash and crumb holds two ints per
	 * crumb; only MD4 can build one, as the constructor is private.
	 */
	public static class HashObject {
		private byte[] chunk;
		private int[][] crumb;

		private HashObject() {
		}

		public byte[] getChunk() {
			return chunk;
		}

		public int[][] getCrumbs() {
			return crumb;
		}
	}
}
