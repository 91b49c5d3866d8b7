/*
 * Tests completion end to end in two ways: once through MFRCompletionOptionsPanel with a real
 * frame and language loader, and once by calling MetFileRegenerator.processCompletion directly,
 * without alignment, on single and segmented part files. Each case compares the written output
 * byte for byte with the data put into the part files, or with just the part of that data lying
 * outside the gaps.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.LanguageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompletionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void completionPanelWritesTheFinishedFile() throws Exception {
		File temp = tmp.getRoot();
		File part = new File(temp, "8.part");
		byte[] data = TestFiles.write(part, 1000000, 8);
		MetFileObjectWriter.print(new File(temp, "8.part.met"), TestFiles.metOf(part, "done.bin"), 0);

		JFrame frame = new JFrame();
		LanguageLoader langy = TestFiles.LANGY;
		MFRWizardObject wizard = TestFiles.wizard(frame, temp);
		wizard.setPartFile(part);
		MFRCompletionOptionsPanel panel = new MFRCompletionOptionsPanel(frame);
		panel.setLanguageLoader(langy);
		panel.setWizardObject(wizard);

		// validateContents returns go, so this holds only when processCompletion ran without an
		// exception.
		assertTrue(panel.validateContents());
		// The panel proposes the met's file name in the wizard's temp directory, so the finished
		// file is expected as done.bin beside the part file.
		assertArrayEquals(data, TestFiles.read(new File(temp, "done.bin")));
		frame.dispose();
	}

	/** Runs processCompletion without alignment and gives what it wrote. */
	static byte[] completeUnaligned(File part, MetFileObject met, boolean delete) throws Exception {
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(null);
		wizard.setPartFile(part);
		wizard.setMetFileObject(met);
		wizard.setCompletionAlign(false);
		wizard.setCompletionDelete(delete);
		// The output goes one folder above the part file, outside the folder that holds the part
		// files.
		File output = new File(part.getParentFile().getParentFile(), part.getName() + ".out");
		wizard.setCompletionOutputFile(output);
		MetFileRegenerator.processCompletion(wizard);
		return TestFiles.read(output);
	}

	/** The data outside the gaps, in order. */
	static byte[] known(byte[] data, long[][] gaps) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long end = 0;
		// Gaps must be sorted, non-overlapping and end-exclusive; for 1000 bytes with gaps
		// {100,200} and {500,600} this copies bytes 0–99, 200–499 and 600–999, 800 bytes in all.
		for (int i = 0; i <= gaps.length; i++) {
			long begin = i < gaps.length ? gaps[i][0] : data.length;
			out.write(data, (int) end, (int) (begin - end));
			if (i < gaps.length) end = gaps[i][1];
		}
		return out.toByteArray();
	}

	@Test
	public void unalignedCompletionWritesAllKnownData() throws Exception {
		File single = tmp.newFolder("single");
		byte[] data = TestFiles.write(new File(single, "1.part"), 1000, 1);
		MetFileObject met = new MetFileObject();
		met.setFileSize(1000);
		long[][] gaps = { { 100, 200 }, { 500, 600 } };
		met.setFileGaps(gaps);
		assertArrayEquals(known(data, gaps), completeUnaligned(new File(single, "1.part"), met, false));
		// With no gaps the unaligned output must equal the whole part file.
		met.setFileGaps(new long[0][]);
		assertArrayEquals(data, completeUnaligned(new File(single, "1.part"), met, false));

		// Segmented: 3.1.part holds the first 9728000 bytes, 3.2.part the rest; 30.* is another download.
		File segmented = tmp.newFolder("segmented");
		data = TestFiles.write(new File(segmented, "30.1.part"), 10728000, 3);
		FileOutputStream out = new FileOutputStream(new File(segmented, "3.1.part"));
		out.write(data, 0, 9728000);
		out.close();
		out = new FileOutputStream(new File(segmented, "3.2.part"));
		out.write(data, 9728000, 1000000);
		out.close();
		met.setNewParts(true);
		met.setFileSize(data.length);
		met.setChunkHashes(new byte[2][16]);
		assertArrayEquals(data, completeUnaligned(new File(segmented, "3.1.part"), met, false));
		gaps = new long[][] { { 100, 200 }, { 9700000, 9800000 }, { 10000000, 10100000 } };
		met.setFileGaps(gaps);
		// The three gaps cover 100 + 100000 + 100000 = 200100 bytes, so the transferred amount is
		// the file size less that.
		met.setAmountTransferred(data.length - 200100);
		assertArrayEquals(known(data, gaps), completeUnaligned(new File(segmented, "3.1.part"), met, true));
		// Delete removes the second part of download 3 but must leave 30.1.part, whose name only
		// shares the prefix.
		assertFalse(new File(segmented, "3.2.part").exists());
		assertTrue(new File(segmented, "30.1.part").exists());
	}
}
