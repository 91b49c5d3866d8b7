package com.lansavo.mfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.util.Locale;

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
		LanguageLoader langy = new LanguageLoader("langs.MFR", Locale.ENGLISH);
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(frame);
		wizard.setLanguageLoader(langy);
		wizard.setTempDir(temp);
		wizard.setPartFile(part);
		MFRCompletionOptionsPanel panel = new MFRCompletionOptionsPanel(frame);
		panel.setLanguageLoader(langy);
		panel.setWizardObject(wizard);

		assertTrue(panel.validateContents());
		assertArrayEquals(data, TestFiles.read(new File(temp, "done.bin")));
		frame.dispose();
	}
}
