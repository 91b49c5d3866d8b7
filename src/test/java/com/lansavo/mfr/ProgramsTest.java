/*
 * Starts the programs' main classes in separate JVMs on the built classes and checks their exit
 * codes and output. The cases covered are the console view of a met, unsupported, unknown and
 * incomplete flags, and a backup loop stopped by a second process. The last test opens the example
 * wizard in this JVM and collects its button labels by walking the component tree.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.wizard.example.ExampleWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The programs as a user starts them from the command line. */
public class ProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs a main class in its own JVM, in dir, and gives its exit code and output. */
	static Object[] run(File dir, String main, String[] args) throws Exception {
		// The child uses this JVM's java binary and the test's user.home. target/classes is made
		// absolute because the child runs in dir.
		ArrayList cmd = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", new File("target/classes").getAbsolutePath(), main }));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so both end up in the returned text.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// The output is drained before waiting, so the child cannot block on a full pipe.
		for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Index 0 holds the exit code as an Integer and index 1 the combined output.
		return new Object[] { Integer.valueOf(p.exitValue()), out.toString() };
	}

	@Test
	public void consoleViewPrintsTheMetFoundInTheTempDirectory() throws Exception {
		File temp = tmp.newFolder("temp");
		File part = new File(temp, "1.part");
		TestFiles.write(part, 1000, 1);
		MetFileObject met = TestFiles.metOf(part, "tune.ogg");
		// Priorities 2 and 1 are expected to print as Normal and Low.
		met.setDownloadPriority((byte) 2);
		met.setUploadPriority((byte) 1);
		MetFileObjectWriter.print(new File(temp, "1.part.met"), met, 0);
		// A second metOf of the same data gives the hash expected in the ed2k link.
		String hash = TestFiles.metOf(part, "tune.ogg").getMasterHashString();

		Object[] r = run(tmp.getRoot(), "com.lansavo.mfr.MFR", new String[] { "--nolog", "--nogui", "--temp", temp.toString(), "--view", "1.part.met" });
		String out = (String) r[1];
		assertTrue(out, out.indexOf("File name: tune.ogg") != -1);
		assertTrue(out, out.indexOf("Crumb hashes: Present") != -1);
		assertTrue(out, out.indexOf("Download priority: Normal\nUpload priority: Low") != -1);
		assertTrue(out, out.indexOf("ed2k://|file|tune.ogg|1000|" + hash + "|") != -1);
	}

	@Test
	public void consoleFlags() throws Exception {
		// An unsupported action still exits with 0, while a missing value after --temp exits with
		// 1.
		Object[] r = run(tmp.getRoot(), "com.lansavo.mfr.MFR", new String[] { "--nolog", "--nogui", "--edit", "x.part.met" });
		assertEquals(0, r[0]);
		assertTrue((String) r[1], ((String) r[1]).indexOf("NOT CURRENTLY SUPPORTED") != -1);
		r = run(tmp.getRoot(), "com.lansavo.mfr.MFR", new String[] { "--nolog", "--bogus" });
		assertTrue((String) r[1], ((String) r[1]).indexOf("Command line options:") != -1);
		r = run(tmp.getRoot(), "com.lansavo.mfr.MFR", new String[] { "--nolog", "--temp" });
		assertEquals(1, r[0]);
	}

	@Test(timeout = 90000)
	public void backupLoopEndsOnStop() throws Exception {
		File temp = tmp.newFolder("temp");
		final File dir = tmp.getRoot();
		final String[] args = { "--temp", temp.toString(), "--loop" };
		// A one-element holder, because the anonymous thread can only reach final locals.
		final Object[][] loop = new Object[1][];
		Thread t = new Thread() {
			public void run() {
				try {
					loop[0] = ProgramsTest.run(dir, "com.lansavo.mfr.PartMetBackup", args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		// Gives the looping process time to start before the stop request.
		Thread.sleep(3000);
		assertEquals(0, run(dir, "com.lansavo.mfr.PartMetBackup", new String[] { "--temp", temp.toString(), "--stop" })[0]);
		t.join();
		assertEquals(0, loop[0][0]);
		// The stop request leaves a stop file in the MFR_backup folder of the temp directory.
		assertTrue(new File(temp, "MFR_backup/stop").exists());
	}

	@Test
	public void exampleWizardOpensWithItsButtonLabels() throws Exception {
		ExampleWizard.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		Frame example = null;
		for (int i = 0; i < frames.length; i++) {
			if ("Example Wizzzzard".equals(frames[i].getTitle())) example = frames[i];
		}
		assertTrue(example.isVisible());
		ArrayList labels = new ArrayList();
		buttons(example, labels);
		assertTrue(labels.toString(), labels.contains("Next") && labels.contains("Back"));
		example.dispose();
	}

	/**
	 * Adds the text of every button at any depth. Buttons are containers too, so the walk also
	 * goes into them.
	 */
	static void buttons(Container c, ArrayList labels) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton) labels.add(((AbstractButton) children[i]).getText());
			if (children[i] instanceof Container) buttons((Container) children[i], labels);
		}
	}
}
