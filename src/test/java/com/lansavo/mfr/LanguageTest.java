/*
 * Checks that the English resource bundles hold a non-empty text for every key the main sources
 * ask for and that the icons are on the class path, then builds the language dialog under a US
 * default locale and checks its list. The first test scans source files with a regular expression
 * and looks each captured key up in the bundle of its directory. The second changes the JVM-wide
 * default locale and puts it back in a finally block.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ListModel;

import org.junit.Test;

public class LanguageTest {
	@Test
	public void everyKeyTheCodeAsksForHasEnglishText() throws Exception {
		ResourceBundle mfr = ResourceBundle.getBundle("langs.MFR", Locale.ENGLISH);
		// Fails if the lookup fell back to a bundle other than an English one.
		assertTrue(mfr.getLocale().equals(Locale.ENGLISH));
		ResourceBundle wizard = ResourceBundle.getBundle("langs.Wizard", Locale.ENGLISH);
		// Group 2 is the quoted word after getString(, textKey = or new IOException(, so exception
		// messages count as keys too.
		Pattern key = Pattern.compile("(getString\\(|textKey = |new IOException\\()\\s*\"(\\w+)\"");
		File[] dirs = { new File("src/main/java/com/lansavo/mfr"), new File("src/main/java/com/lansavo/wizard") };
		for (int d = 0; d < dirs.length; d++) {
			File[] files = dirs[d].listFiles();
			for (int i = 0; i < files.length; i++) {
				if (!files[i].getName().endsWith(".java")) continue;
				Matcher m = key.matcher(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
				while (m.find()) {
					// Index 0 is the mfr directory, checked against langs.MFR; index 1 is the
					// wizard directory, checked against langs.Wizard.
					ResourceBundle bundle = d == 0 ? mfr : wizard;
					assertTrue(files[i].getName() + ": " + m.group(2), bundle.containsKey(m.group(2)) && bundle.getString(m.group(2)).length() > 0);
				}
			}
		}
		String[] icons = { "Right.gif", "Left.gif", "DukeBig.gif", "mfr.png", "Check.gif", "Delete.gif" };
		for (int i = 0; i < icons.length; i++) {
			assertTrue(icons[i], getClass().getResource("/icons/" + icons[i]) != null);
		}
	}

	@Test
	public void languageListHoldsTheLanguageInUseUnderACountryLocale() throws Exception {
		Locale before = Locale.getDefault();
		// Set before the GUI is built so that it takes US as the locale in use.
		Locale.setDefault(Locale.US);
		try {
			GUI.headlessCheck();
			// The icons are found on the class path of a modular runtime too.
			assertTrue(GUI.getOkayIcon() != null);
			GUI gui = new GUI(null);
			gui.createLanguageDialog();
			gui.frame.dispose();
			// One row, English, and it is the name the same-language check compares with.
			ListModel names = gui.list.getModel();
			assertEquals(1, names.getSize());
			assertEquals(gui.current.getDisplayName(gui.current), names.getElementAt(0));
		} finally {
			Locale.setDefault(before);
		}
	}
}
