/*
 * Drives a conversion through the met file step and the conversion options step, then checks the
 * result on disk. A 10000000-byte single part file with upper-case names should be split into
 * numbered part files in a folder named after the met's file name. The new met read back from that
 * folder must be marked as a segmented layout and keep that name.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConversionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void conversionPanelWritesNumberedPartFiles() throws Exception {
		File temp = tmp.getRoot();
		File part = new File(temp, "2.PART");
		byte[] data = TestFiles.write(part, 10000000, 2);
		MetFileObjectWriter.print(new File(temp, "2.PART.MET"), TestFiles.metOf(part, "big.iso"), 0);

		JFrame frame = new JFrame();
		LanguageLoader langy = TestFiles.LANGY;
		MFRWizardObject wizard = TestFiles.wizard(frame, temp);
		wizard.setSelectedMode(MFRWizardObject.CONVERSION);
		MFRMetFilePanel metStep = new MFRMetFilePanel(frame);
		metStep.setLanguageLoader(langy);
		metStep.setWizardObject(wizard);
		// The list is expected to show the met under its upper-case name as found on disk.
		metStep.list.setSelectedValue("2.PART.MET", false);
		assertTrue(metStep.validateContents());
		MFRConversionOptionsPanel options = new MFRConversionOptionsPanel(frame);
		options.setLanguageLoader(langy);
		options.setWizardObject(wizard);
		assertTrue(options.validateContents());
		frame.dispose();

		File folder = new File(temp, "big.iso");
		assertArrayEquals(Arrays.copyOfRange(data, 0, 9728000), TestFiles.read(new File(folder, "1.1.part")));
		// The first 9728000 bytes go to 1.1.part and the remaining 272000 to 1.2.part.
		assertArrayEquals(Arrays.copyOfRange(data, 9728000, data.length), TestFiles.read(new File(folder, "1.2.part")));
		assertTrue(MetFileObjectReader.readFromPartMet(new File(folder, "1.part.met")).isNewParts());
		assertEquals("big.iso", MetFileObjectReader.readFromPartMet(new File(folder, "1.part.met")).getFileName());
		// Delete is on by default: the single part file and its met are gone.
		assertFalse(part.exists());
	}
}
