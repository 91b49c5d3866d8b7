package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;

import javax.swing.JFrame;

/** Made download data and mets for the tests. */
class TestFiles {
	static final LanguageLoader LANGY = new LanguageLoader("langs.MFR", Locale.ENGLISH);

	/** A wizard object as the GUI makes it: working dialog on the frame, English texts, the temp directory. */
	static MFRWizardObject wizard(JFrame frame, File temp) {
		MFRWizardObject wizard = new MFRWizardObject();
		wizard.setFrame(frame);
		wizard.setLanguageLoader(LANGY);
		wizard.setTempDir(temp);
		return wizard;
	}

	static byte[] write(File f, int size, long seed) throws IOException {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return data;
	}

	static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** A complete download of the file's data, hashed with the project's MD4. */
	static MetFileObject metOf(File data, String name) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(data, "r");
		int chunks = (int) ((raf.length() + 9727999L) / 9728000L);
		byte[][] chunk = new byte[chunks][];
		int[][][] crumbs = new int[chunks][][];
		for (int i = 0; i < chunks; i++) {
			MD4.HashObject ho = new MD4().hash(i * 9728000L, false, raf, null, null);
			chunk[i] = ho.getChunk();
			crumbs[i] = ho.getCrumbs();
		}
		raf.close();
		MetFileObject mfo = new MetFileObject();
		mfo.setNewMets(true);
		mfo.setFileName(name);
		mfo.setFileSize(data.length());
		mfo.setAmountTransferred(data.length());
		mfo.setMasterHash(chunk[0]);
		mfo.setChunkHashes(chunk);
		mfo.setCrumbHashes(crumbs);
		return mfo;
	}
}
