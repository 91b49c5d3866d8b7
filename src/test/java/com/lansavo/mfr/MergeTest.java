/*
 * Runs the merge mode end to end. part() writes two copies of one 1000-byte download, each with
 * different gaps zeroed, and their mets. merge() drives the destination, source and options panels
 * on a shared wizard object and reads the result back. The destination's gaps must shrink to their
 * overlap with the source's gaps, its transferred count must match, and its data must equal the
 * download with only those overlaps zeroed.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the download's data with zeros in the gaps, and its met. */
	static void part(File temp, String name, byte[] data, long[][] gaps) throws Exception {
		// Cloned so the caller's data stays whole for the expected file written later.
		byte[] b = (byte[]) data.clone();
		// Each gap is zeroed from its start inclusive to its end exclusive.
		for (int i = 0; i < gaps.length; i++) Arrays.fill(b, (int) gaps[i][0], (int) gaps[i][1], (byte) 0);
		FileOutputStream out = new FileOutputStream(new File(temp, name));
		out.write(b);
		out.close();
		MetFileObject mfo = new MetFileObject();
		mfo.setFileName("album.zip");
		mfo.setFileSize(data.length);
		mfo.setFileGaps(gaps);
		MetFileObjectWriter.print(new File(temp, name + ".met"), mfo, 0);
	}

	@Test(timeout = 60000)
	public void mergeFillsTheDestinationWithTheSourceData() throws Exception {
		// Expected gaps are the overlaps: {100,500} against {150,200} and {300,550} leaves
		// {150,200} and {300,500}, and {600,800} against {650,1000} leaves {650,800}.
		merge(new long[][] { { 100, 500 }, { 600, 800 } }, new long[][] { { 150, 200 }, { 300, 550 }, { 650, 1000 } },
				new long[][] { { 150, 200 }, { 300, 500 }, { 650, 800 } }, "part.met");
		// A destination gap that starts inside a source gap, or runs past the last one, or holds it.
		merge(new long[][] { { 50, 150 } }, new long[][] { { 0, 100 }, { 500, 600 } }, new long[][] { { 50, 100 } }, "part.met");
		merge(new long[][] { { 50, 150 }, { 400, 700 } }, new long[][] { { 0, 100 }, { 500, 600 }, { 900, 950 } },
				new long[][] { { 50, 100 }, { 500, 600 } }, "part.met");
		merge(new long[][] { { 550, 700 } }, new long[][] { { 0, 100 }, { 500, 600 } }, new long[][] { { 550, 600 } }, "part.met");
		merge(new long[][] { { 0, 100 } }, new long[][] { { 40, 60 } }, new long[][] { { 40, 60 } }, "part.met");
		// Mets named in upper case: the source is read as a met, not merged as a plain file, and
		// both data files are found.
		merge(new long[][] { { 100, 500 } }, new long[][] { { 300, 400 } }, new long[][] { { 300, 400 } }, "PART.MET");
	}

	/** Merges 2.part (source gaps from) into 1.part (destination gaps to) through the wizard's steps; the mets end in "." + metSuffix. */
	void merge(long[][] to, long[][] from, long[][] left, String metSuffix) throws Exception {
		File temp = tmp.newFolder();
		byte[] data = TestFiles.write(new File(temp, "whole"), 1000, 1);
		String[] mets = { "1." + metSuffix, "2." + metSuffix };
		long[][][] gaps = { to, from };
		for (int i = 0; i < mets.length; i++) {
			// Cuts the four-character met suffix, so 1.part.met gives 1.part and 1.PART.MET gives
			// 1.PART.
			String name = mets[i].substring(0, mets[i].length() - 4);
			part(temp, name, data, gaps[i]);
			// part() always writes a lower-case .met, so the rename gives the met the case under
			// test.
			new File(temp, name + ".met").renameTo(new File(temp, mets[i]));
		}

		JFrame frame = new JFrame();
		LanguageLoader langy = TestFiles.LANGY;
		MFRWizardObject wizard = TestFiles.wizard(frame, temp);
		wizard.setSelectedMode(MFRWizardObject.MERGE);
		MFRMetFilePanel[] steps = { new MFRMergeDestinationPanel(frame), new MFRMergeSourcePanel(frame) };
		for (int i = 0; i < steps.length; i++) {
			steps[i].setLanguageLoader(langy);
			steps[i].setWizardObject(wizard);
			// Index 0 selects the destination met and index 1 the source met, by their listed
			// names.
			steps[i].list.setSelectedValue(mets[i], false);
			assertTrue(steps[i].validateContents());
		}
		MFRMergeOptionsPanel options = new MFRMergeOptionsPanel(frame);
		options.setLanguageLoader(langy);
		options.setWizardObject(wizard);
		// Nothing else runs before the destination met is read back, so the merge is done by the
		// time this step validates.
		assertTrue(options.validateContents());
		frame.dispose();

		MetFileObject met = MetFileObjectReader.readFromPartMet(new File(temp, mets[0]));
		assertTrue(Arrays.deepToString(met.getFileGaps()), Arrays.deepEquals(left, met.getFileGaps()));
		long missing = 0;
		for (int i = 0; i < left.length; i++) missing += left[i][1] - left[i][0];
		// In the first case 50 + 200 + 150 = 400 bytes stay missing, so 600 are expected as
		// transferred.
		assertEquals(1000 - missing, met.getAmountTransferred());
		part(temp, "expected", data, left);
		assertArrayEquals(TestFiles.read(new File(temp, "expected")), TestFiles.read(new File(temp, mets[0].substring(0, mets[0].length() - 4))));
	}
}
