package com.lansavo.mfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.overnet.MetFileObjectWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerificationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void retrieveTakesTheCrumbHashesFromTheStandInClient() throws Exception {
		File part = new File(tmp.getRoot(), "4.part");
		TestFiles.write(part, 2000000, 4);
		MetFileObject expected = TestFiles.metOf(part, "clip.mpg");
		MetFileObject lacking = TestFiles.metOf(part, "clip.mpg");
		// The met is written with no crumbs, so any crumbs found afterwards came over the
		// connection.
		lacking.setCrumbHashes(new int[0][0][0]);
		File met = new File(tmp.getRoot(), "4.part.met");
		MetFileObjectWriter.print(met, lacking, 0);

		// Runs the single source file with the java launcher, with port 0 so the system picks a
		// free one.
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"stubs/HashSetClient.java", "0", part.toString()).redirectErrorStream(true).start();
		String port;
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = out.readLine();
			while (!line.startsWith("Listening on ")) line = out.readLine();
			port = line.substring("Listening on ".length());
			verify(met, port);
		} finally {
			// Destroyed in finally so the child never outlives the test; the second verify then
			// finds no listener.
			client.destroy();
			client.waitFor();
		}
		assertTrue(Arrays.deepEquals(expected.getCrumbHashes(), MetFileObjectReader.readFromPartMet(met).getCrumbHashes()));

		try {
			verify(met, port);
			fail("nothing listens");
		} catch (IOException e) {
			// The message is a text key, which LanguageTest finds through its new IOException(
			// pattern.
			assertEquals("connectionRefused", e.getMessage());
		}
	}

	@Test
	public void gapsGainTheTailPastTheData() throws Exception {
		TestFiles.write(new File(tmp.getRoot(), "5.part"), 600, 5);
		MetFileObject mfo = new MetFileObject();
		mfo.setFileSize(1000);
		mfo.setFileGaps(new long[][] { { 100, 200 } });
		File met = new File(tmp.getRoot(), "5.part.met");
		MetFileObjectWriter.print(met, mfo, 0);
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(null);
		wizard.setMetFile(met);
		wizard.setVerifyGaps(true);
		MetFileRegenerator.processVerification(wizard);
		mfo = MetFileObjectReader.readFromPartMet(met);
		// The 600-byte data file ends short of the 1000-byte size, so {600,1000} is added, and
		// transferred becomes 1000 - 100 - 400 = 500.
		assertTrue(Arrays.deepToString(mfo.getFileGaps()), Arrays.deepEquals(new long[][] { { 100, 200 }, { 600, 1000 } }, mfo.getFileGaps()));
		assertEquals(500, mfo.getAmountTransferred());
	}

	static void verify(File met, String port) throws IOException {
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(null);
		wizard.setMetFile(met);
		wizard.setVerifyGaps(false);
		wizard.setVerifyTransferred(false);
		wizard.setVerifyRetrieve(true);
		wizard.setVerifyRetrieveIP("127.0.0.1");
		wizard.setVerifyRetrievePort(port);
		MetFileRegenerator.processVerification(wizard);
	}
}
