/*
 * Exercises recovery of lost mets. recover() runs MetFileRegenerator.processRecovery with no frame
 * on a part file and returns the wizard object holding the candidate mets.
 * MFRCandidatePanel.writeCandidate then writes the chosen candidate and records whether the
 * download goes on or is finished. The second test restores a met from a PartMetBackup copy and
 * walks the part file, options and candidate panels to get it back.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecoveryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static MFRWizardObject recover(File temp, File part) throws Exception {
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(null);
		wizard.setTempDir(temp);
		wizard.setPartFile(part);
		wizard.setRecoveryBackup(false);
		MetFileRegenerator.processRecovery(wizard);
		return wizard;
	}

	@Test
	public void candidateStepWritesTheChosenMetAndFinishesCompleteFiles() throws Exception {
		File temp = tmp.getRoot();
		File whole = new File(temp, "5.part");
		File broken = new File(temp, "6.part");
		// Both files get seed 5, so they start byte-identical, and the met in the .bak is hashed
		// from whole.
		byte[] data = TestFiles.write(whole, 1200000, 5);
		TestFiles.write(broken, 1200000, 5);
		// The lost met's old copy is the only candidate.
		MetFileObjectWriter.print(new File(temp, "9.part.met.bak"), TestFiles.metOf(whole, "film.mkv"), 0);
		RandomAccessFile raf = new RandomAccessFile(broken, "rw");
		raf.seek(500000);
		// Ten zero bytes at 500000 change the data inside the span 486400 to 972800 that the gap
		// assertions expect.
		raf.write(new byte[10]);
		raf.close();

		// The second crumb no longer matches: the met gets that gap and the download goes on.
		MFRWizardObject wizard = recover(temp, broken);
		assertEquals(1, wizard.getMetFileObjects().length);
		wizard.setMetFileObject(wizard.getMetFileObjects()[0]);
		MFRCandidatePanel.writeCandidate(wizard);
		// Completion 0 means the part file stays a download; the finished case below gives 2.
		assertEquals(0, wizard.getRecoveryCompletion());
		MetFileObject met = MetFileObjectReader.readFromPartMet(new File(temp, "6.part.met"));
		assertEquals("film.mkv", met.getFileName());
		assertEquals(486400, met.getFileGaps()[0][0]);
		assertEquals(972800, met.getFileGaps()[0][1]);

		// All crumbs match: the part file becomes the finished file.
		wizard = recover(temp, whole);
		wizard.setMetFileObject(wizard.getMetFileObjects()[0]);
		MFRCandidatePanel.writeCandidate(wizard);
		assertEquals(2, wizard.getRecoveryCompletion());
		assertEquals(new File(temp, "film.mkv"), wizard.getCompletionOutputFile());
		assertArrayEquals(data, TestFiles.read(new File(temp, "film.mkv")));
		assertFalse(whole.exists());
	}

	@Test(timeout = 60000)
	public void lostMetIsRestoredFromItsBackup() throws Exception {
		File temp = tmp.getRoot();
		File part = new File(temp, "Seven.part");
		TestFiles.write(part, 1000, 7);
		MetFileObject mfo = TestFiles.metOf(part, "seven.bin");
		long[][] gaps = { { 100, 200 } };
		mfo.setFileGaps(gaps);
		File met = new File(temp, "Seven.part.met");
		// The met carries one gap, {100,200}, which must come back unchanged from the backup.
		MetFileObjectWriter.print(met, mfo, 0);
		File backups = new File(temp, "MFR_backup");
		backups.mkdir();
		// Started outside the temp directory, as a user would from anywhere.
		PartMetBackup.backup(temp, backups);
		assertEquals(1, backups.list().length);
		assertTrue(met.delete());

		JFrame frame = new JFrame();
		LanguageLoader langy = TestFiles.LANGY;
		MFRWizardObject wizard = TestFiles.wizard(frame, temp);
		// The part file step lists the name as it is, capitals and all.
		MFRPartFilePanel parts = new MFRPartFilePanel(frame);
		parts.setLanguageLoader(langy);
		parts.setWizardObject(wizard);
		((JList) ((JScrollPane) parts.getComponent(1)).getViewport().getView()).setSelectedIndex(0);
		assertTrue(parts.validateContents());
		assertEquals(part, wizard.getPartFile());
		MFRRecoveryOptionsPanel options = new MFRRecoveryOptionsPanel(frame);
		options.setLanguageLoader(langy);
		options.setWizardObject(wizard);
		assertTrue(options.validateContents());
		MFRCandidatePanel candidates = new MFRCandidatePanel(frame);
		candidates.setLanguageLoader(langy);
		candidates.setWizardObject(wizard);
		// Validating the candidate step writes the restored met that is read back below.
		assertTrue(candidates.validateContents());
		frame.dispose();

		MetFileObject restored = MetFileObjectReader.readFromPartMet(met);
		assertEquals("seven.bin", restored.getFileName());
		assertTrue(Arrays.deepEquals(gaps, restored.getFileGaps()));
		// The restored gap keeps the download unfinished, so completion stays 0.
		assertEquals(0, wizard.getRecoveryCompletion());
	}
}
