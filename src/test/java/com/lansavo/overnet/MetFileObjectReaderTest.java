/*
 * Round-trips MetFileObject through MetFileObjectWriter.print and MetFileObjectReader in the old
 * and new layouts, with and without chunk hashes and with a local part path. It also builds a
 * known.met from two written mets. Further tests check that getMetContent skips given folders and
 * hands out each met only once until clear. A cut file must throw IOException, and the size
 * getters must read 32-bit values as unsigned.
 */
package com.lansavo.overnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetFileObjectReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 20,000,000-byte download: 3 chunks, 42 crumbs, two gaps. */
	static MetFileObject sample(boolean newMets) {
		MetFileObject mfo = new MetFileObject();
		mfo.setNewMets(newMets);
		mfo.setFileName("movie.avi");
		mfo.setFileSize(20000000L);
		mfo.setAmountTransferred(15000000L);
		mfo.setFileGaps(new long[][] { { 100, 5000 }, { 12000000, 12100000 } });
		mfo.setDownloadPriority((byte) 2);
		mfo.setUploadPriority((byte) 3);
		mfo.setPauseState((byte) 1);
		byte[] master = new byte[16];
		byte[][] chunks = new byte[3][16];
		int[][][] crumbs = new int[3][][];
		// Distinct bytes, so a swapped or zeroed master hash fails the comparison.
		for (int i = 0; i < 16; i++) master[i] = (byte) (i * 7 - 60);
		for (int i = 0; i < 3; i++) {
			Arrays.fill(chunks[i], (byte) (i + 1));
			// Chunks 0 and 1 get 20 crumbs and chunk 2 gets 2, making 42. Each crumb pair
			// {i*100+j, -j} is unique.
			crumbs[i] = new int[i < 2 ? 20 : 2][2];
			for (int j = 0; j < crumbs[i].length; j++) crumbs[i][j] = new int[] { i * 100 + j, -j };
		}
		mfo.setMasterHash(master);
		mfo.setChunkHashes(chunks);
		mfo.setCrumbHashes(crumbs);
		return mfo;
	}

	/**
	 * Crumb hashes are left out here and compared only in the new-layout test.
	 */
	static void assertSameMet(MetFileObject expected, MetFileObject actual) {
		assertEquals(expected.getFileName(), actual.getFileName());
		assertEquals(expected.getFileSize(), actual.getFileSize());
		assertEquals(expected.getAmountTransferred(), actual.getAmountTransferred());
		assertTrue(Arrays.deepEquals(expected.getFileGaps(), actual.getFileGaps()));
		assertEquals(expected.getDownloadPriority(), actual.getDownloadPriority());
		assertEquals(expected.getUploadPriority(), actual.getUploadPriority());
		assertEquals(expected.getPauseState(), actual.getPauseState());
		assertArrayEquals(expected.getMasterHash(), actual.getMasterHash());
		assertTrue(Arrays.deepEquals(expected.getChunkHashes(), actual.getChunkHashes()));
	}

	@Test
	public void oldLayoutReadsBackWhatPrintWrote() throws IOException {
		MetFileObject mfo = sample(false);
		File met = new File(tmp.getRoot(), "001.part.met");
		MetFileObjectWriter.print(met, mfo, 0);

		MetFileObject read = MetFileObjectReader.readFromPartMet(met);
		assertSameMet(mfo, read);
		// The reader records the met file it came from and gives the part file name as the met's
		// name without .met.
		assertEquals(met, read.getParent());
		assertEquals("001.part", read.getPartFileName());
		assertTrue(!read.isNewMets());
	}

	@Test
	public void newLayoutReadsBackHashesAfterTheTags() throws IOException {
		MetFileObject mfo = sample(true);
		mfo.setLocalPart("sub/002.part");
		File met = new File(tmp.getRoot(), "002.part.met");
		// OPT_LOCAL writes the local part path, which is read back below.
		MetFileObjectWriter.print(met, mfo, MetFileObjectWriter.OPT_LOCAL);

		MetFileObject read = MetFileObjectReader.readFromPartMet(met);
		assertSameMet(mfo, read);
		assertTrue(read.isNewMets());
		assertTrue(Arrays.deepEquals(mfo.getCrumbHashes(), read.getCrumbHashes()));
		assertEquals("sub/002.part", read.getLocalPart());

		// Without chunk hashes only the crumb marker and crumbs follow the tags.
		mfo.setChunkHashes(new byte[0][]);
		MetFileObjectWriter.print(met, mfo, 0);
		read = MetFileObjectReader.readFromPartMet(met);
		assertEquals(0, read.getChunkHashes().length);
		assertTrue(Arrays.deepEquals(mfo.getCrumbHashes(), read.getCrumbHashes()));
	}

	@Test
	public void knownMetAndFolderGiveTheirCandidates() throws IOException {
		File dir = tmp.newFolder("temp");
		File skipped = new File(dir, "MFR_cache");
		skipped.mkdir();
		MetFileObject a = sample(false);
		MetFileObject b = sample(false);
		b.setFileName("other.iso");
		MetFileObjectWriter.print(new File(dir, "1.part.met"), a, 0);
		MetFileObjectWriter.print(new File(dir, "2.part.met"), b, 0);
		MetFileObjectWriter.print(new File(skipped, "3.part.met"), b, 0);

		// A known.met holds the records of old-layout mets after its own format byte and count.
		File known = new File(tmp.getRoot(), "known.met");
		FileOutputStream out = new FileOutputStream(known);
		// 0x0E is the known.met's own format byte, followed by the record count 2 in four bytes,
		// low byte first.
		out.write(new byte[] { 0x0E, 2, 0, 0, 0 });
		for (int i = 1; i <= 2; i++) {
			byte[] met = Files.readAllBytes(new File(dir, i + ".part.met").toPath());
			// Offset 1 drops each met's leading format byte, leaving the record.
			out.write(met, 1, met.length - 1);
		}
		out.close();
		MetFileObject[] records = MetFileObjectReader.readFromKnownMet(known);
		assertEquals(2, records.length);
		assertSameMet(a, records[0]);
		assertSameMet(b, records[1]);

		MetFileObjectReader.clear();
		// MFR_cache is skipped, so only 1.part.met and 2.part.met come back.
		MetFileObject[] found = MetFileObjectReader.getMetContent(dir, new File[] { skipped });
		assertEquals(2, found.length);
		// Files already handed out are not returned again until clear; the skipped one now is.
		assertEquals(1, MetFileObjectReader.getMetContent(dir).length);
		MetFileObjectReader.clear();
		assertEquals(3, MetFileObjectReader.getMetContent(dir).length);
	}

	@Test
	public void truncatedMetIsAnIOException() throws IOException {
		File met = new File(tmp.getRoot(), "3.part.met");
		MetFileObjectWriter.print(met, sample(false), 0);
		RandomAccessFile raf = new RandomAccessFile(met, "rw");
		// Removing the last 5 bytes must surface as an IOException from the reader, not as a
		// partly filled object.
		raf.setLength(raf.length() - 5);
		raf.close();
		try {
			MetFileObjectReader.readFromPartMet(met);
			fail("read a cut met");
		} catch (IOException expected) {
		}
	}

	@Test
	public void sizesReadAsNegativeIntsComeBackUnsigned() {
		MetFileObject mfo = new MetFileObject();
		// The cast gives -1294967296; the getter returns the low 32 bits as unsigned, 3000000000.
		mfo.setFileSize((int) 3000000000L);
		mfo.setAmountTransferred(-1);
		assertEquals(3000000000L, mfo.getFileSize());
		// -1 sets all 32 bits, which read back as 2^32 - 1.
		assertEquals(4294967295L, mfo.getAmountTransferred());
	}
}
