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
		byte[] b = (byte[]) data.clone();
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
		File temp = tmp.getRoot();
		byte[] data = TestFiles.write(new File(temp, "whole"), 1000, 1);
		part(temp, "1.part", data, new long[][] { { 100, 500 }, { 600, 800 } });
		part(temp, "2.part", data, new long[][] { { 150, 200 }, { 300, 550 }, { 650, 1000 } });

		JFrame frame = new JFrame();
		LanguageLoader langy = TestFiles.LANGY;
		MFRWizardObject wizard = TestFiles.wizard(frame, temp);
		wizard.setSelectedMode(MFRWizardObject.MERGE);
		MFRMetFilePanel[] steps = { new MFRMergeDestinationPanel(frame), new MFRMergeSourcePanel(frame) };
		for (int i = 0; i < steps.length; i++) {
			steps[i].setLanguageLoader(langy);
			steps[i].setWizardObject(wizard);
			steps[i].list.setSelectedValue((i + 1) + ".part.met", false);
			assertTrue(steps[i].validateContents());
		}
		MFRMergeOptionsPanel options = new MFRMergeOptionsPanel(frame);
		options.setLanguageLoader(langy);
		options.setWizardObject(wizard);
		assertTrue(options.validateContents());
		frame.dispose();

		long[][] left = { { 150, 200 }, { 300, 500 }, { 650, 800 } };
		MetFileObject met = MetFileObjectReader.readFromPartMet(new File(temp, "1.part.met"));
		assertTrue(Arrays.deepEquals(left, met.getFileGaps()));
		assertEquals(600, met.getAmountTransferred());
		part(temp, "expected", data, left);
		assertArrayEquals(TestFiles.read(new File(temp, "expected")), TestFiles.read(new File(temp, "1.part")));
	}
}
