/*
 * Holds the settings that outlive a run: the four options of the Options dialog and the temp
 * directory. The one default instance is loaded from mfr.properties in the .mfr folder of the
 * user's home, with defaults where the file or a key is missing. It is a Thread so that MFR can
 * register it as a shutdown hook; run stores the settings back into the same file.
 */
package com.lansavo.mfr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class MFRConfig extends Thread {
	private static final File FILE = new File(System.getProperty("user.home"), ".mfr" + File.separator + "mfr.properties");
	private static MFRConfig config;
	private Properties props = new Properties();

	private MFRConfig() {
		try {
			FileInputStream in = new FileInputStream(FILE);
			props.load(in);
			in.close();
		} catch (IOException e) {
			Logger.global.fine("No saved settings: " + FILE);
		}
	}

	public static synchronized MFRConfig getDefault() {
		if (config == null) config = new MFRConfig();
		return config;
	}

	/**
	 * Stores the settings; runs as the shutdown hook.
	 */
	public void run() {
		try {
			FILE.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(FILE);
			props.store(out, MFR.VERSION);
			out.close();
		} catch (IOException e) {
			Logger.global.warning("Cannot save settings: " + FILE);
		}
	}

	public File getTempDir() {
		String dir = props.getProperty("tempDir");
		return dir == null ? null : new File(dir);
	}

	public void setTempDir(File dir) {
		props.setProperty("tempDir", dir.getAbsolutePath());
	}

	private boolean get(String key, boolean def) {
		return Boolean.valueOf(props.getProperty(key, String.valueOf(def))).booleanValue();
	}

	private void set(String key, boolean value) {
		props.setProperty(key, String.valueOf(value));
	}

	public boolean getSaveTemp() {
		return get("saveTemp", true);
	}

	public void setSaveTemp(boolean b) {
		set("saveTemp", b);
	}

	public boolean getUseOldStyle() {
		return get("useOldStyle", false);
	}

	public void setUseOldStyle(boolean b) {
		set("useOldStyle", b);
	}

	public boolean getMakeOld() {
		return get("makeOld", true);
	}

	public void setMakeOld(boolean b) {
		set("makeOld", b);
	}

	public boolean getUseNative() {
		return get("useNative", false);
	}

	/**
	 * Also hands the setting on to MD4.
	 */
	public void setUseNative(boolean b) {
		set("useNative", b);
		MD4.useNative(b);
	}
}
