/*
 * Command-line tool that prints the contents of a .part.met download file. main scans the
 * arguments: --view takes the next argument as the file to show, and --edit prints a notice and
 * exits. view resolves the path, trying the configured temp directory when the path does not exist
 * and a .part.met file inside it when the path is a directory. It then reads the file with
 * MetFileObjectReader and prints its name, hash, sizes, whether chunk and crumb hashes exist, its
 * priorities and its pause state, using labels from a LanguageLoader for the default locale. The
 * output ends with an ed2k link.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.wizard.LanguageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Standalone Command Line Methods for the MFR
 */
public class CLC {
	private static Locale curr = Locale.getDefault();
	private static LanguageLoader langy = new LanguageLoader("langs.MFR", curr);

	private CLC() {
	}

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			try {
				if (args[i].equals("--view")) {
					// The file name after --view is later scanned as an argument too, but it
					// matches no flag and is skipped.
					view(new File(args[i + 1]));
				} else if (args[i].equals("--edit")) {
					System.out.println("NOT CURRENTLY SUPPORTED");
					System.exit(0);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Only the last index can overflow in args[i + 1], so the last argument is the
				// flag missing its value.
				Logger.global.severe("Flag " + args[args.length - 1] + " requires a parameter");
				System.exit(1);
			}
		}
	}

	private static void view(File file) {
		//verify this is a valid met file
		File tempDir = MFRConfig.getDefault().getTempDir();
		System.out.println("Temp Directory: " + tempDir);
		if (!file.exists()) {
			// A name that does not exist is retried inside the temp directory, so "x.part.met"
			// becomes tempDir/x.part.met.
			file = new File(tempDir, file.toString());
		}
		if (file.isDirectory()) {
			try {
				// A NullPointerException is taken to mean nothing was found; file stays the
				// directory and fails the check below.
				file = MFRWizardObject.findPartMet(file);
			} catch (NullPointerException e) {
				Logger.global.fine("Can't find .part.met file in directory");
			}
		}
		System.out.println("View File: " + file + "\n");
		if ((!file.exists()) || (file.isDirectory())) {
			Logger.global.severe(langy.getString("viewMetFileError"));
			System.exit(1);
		}
		try {
			MetFileObject metFile = MetFileObjectReader.readFromPartMet(file);
			String notPresent = langy.getString("notPres");
			String present = langy.getString("pres");
			String pause = langy.getString("pause");
			String resume = langy.getString("resume");
			System.out.println(langy.getString("viewEditFileName") + ": " + metFile.getFileName());
			System.out.println(langy.getString("viewEditFileHash") + ": " + metFile.getMasterHashString());
			System.out.println(langy.getString("viewEditFileSize") + ": " + metFile.getFileSizeString());
			System.out.println(langy.getString("viewEditAmountTransferred") + ": " + metFile.getAmountTransferredString());
			System.out.println(langy.getString("viewEditChunkHash") + ": " + (metFile.getChunkHashes().length != 0 ? present : notPresent));
			System.out.println(langy.getString("viewEditCrumbHash") + ": " + (metFile.getCrumbHashes().length != 0 ? present : notPresent));
			// Priorities 0 to 5 print View/Edit's labels, very low up to auto; any other value
			// prints normal, as View/Edit shows it.
			String[] priorities = {"veryLow", "low", "norm", "high", "highest", "auto"};
			int down = metFile.getDownloadPriority();
			int up = metFile.getUploadPriority();
			System.out.println(langy.getString("viewEditDownloadPriority") + ": " + langy.getString(priorities[down < 0 || down > 5 ? 2 : down]));
			System.out.println(langy.getString("viewEditUploadPriority") + ": " + langy.getString(priorities[up < 0 || up > 5 ? 2 : up]));
			System.out.print(langy.getString("viewEditPauseState") + ": ");
			switch (metFile.getPauseState()) {
				case 0:
					System.out.println(resume);
					break;
				case 1:
					System.out.println(pause);
					break;
				default:
					System.out.println("unknown");
			}
			System.out.println("\n");
			System.out.println(metFile.toED2KLink());
		} catch (IOException e) {
			System.err.println("Unable to read from file.");
			System.err.println(e);
			System.exit(1);
		}
	}
}
