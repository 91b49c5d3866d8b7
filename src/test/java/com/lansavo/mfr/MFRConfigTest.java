/*
 * Saves options through MFRConfig, drops the loaded instance by reflection and checks that a fresh
 * load returns them. It then writes the old-style and make-old options back to their other values.
 */
package com.lansavo.mfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class MFRConfigTest {
	/** Drops the loaded instance, as a new start of the program would. */
	static MFRConfig restart() throws Exception {
		Field f = MFRConfig.class.getDeclaredField("config");
		f.setAccessible(true);
		// Nulling the static field makes getDefault load again instead of returning the cached
		// object.
		f.set(null, null);
		return MFRConfig.getDefault();
	}

	@Test
	public void optionsAndTempDirectorySurviveARestart() throws Exception {
		MFRConfig config = restart();
		File temp = new File("target/some-temp").getAbsoluteFile();
		config.setSaveTemp(true);
		config.setUseOldStyle(true);
		config.setMakeOld(false);
		config.setTempDir(temp);
		config.run();

		config = restart();
		assertTrue(config.getSaveTemp());
		assertTrue(config.getUseOldStyle());
		assertFalse(config.getMakeOld());
		assertFalse(config.getUseNative());
		assertEquals(temp, config.getTempDir());
		// A new wizard object takes its old-mets recovery default from the saved old-style option.
		assertTrue(new MFRWizardObject().getRecoveryOldMets());

		config.setUseOldStyle(false);
		config.setMakeOld(true);
		config.run();
	}
}
