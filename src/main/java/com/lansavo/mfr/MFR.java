/*
 * Starts the regenerator tool: it sets up console and optional file logging, parses command-line
 * options into working, temp and met-file paths, and then opens the GUI or hands the same
 * arguments to the command-line mode. The temp directory is resolved from the command line, then
 * the saved configuration, then a default beside the working directory, stored back into the
 * configuration, which runs as a shutdown hook. purge deletes .part.met.old files below a
 * directory.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.Utils;
import com.lansavo.util.ReallySimpleFormatter;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MFR {
	public static final String VERSION = "MetFileRegenerator v3.0.16";
	/**
	 * Resolved against the process working directory when the class loads, not against the --cwd
	 * option.
	 */
	public static final String LOG = new File("mfr.log").getAbsolutePath();

	/**
	 * Set by --cwd; main replaces it with "." when it is missing or not a directory.
	 */
	private static File cwd;

	private MFR() {
	}

	public static File getCWD() {
		return cwd;
	}

	/**
	 *  Recursively removes all files ending with .part.met.old,
	 *  skipping the MFR_backup and MFR_cache directories.  Directories
	 *  left empty are deleted unless leaveDir is set for the top one.
	 */
	protected static void purge(File dir, boolean leaveDir) {
		if (dir.getName().equals("MFR_backup") || dir.getName().equals("MFR_cache")) return;
		File[] files = dir.listFiles();
		// A directory that cannot be listed is passed over.
		if (files == null) return;
		for (int idx = 0; idx < files.length; idx++)
			if (files[idx].isDirectory()) purge(files[idx], false);
			else if (files[idx].getName().endsWith(".part.met.old")) files[idx].delete();
		// Lists again after the deletions, so a directory emptied here can be removed.
		if (dir.listFiles().length == 0 && !leaveDir) dir.delete();
	}

	private static void printHelp() {
		p("\n" + VERSION + "\n\n");
		p("Command line options:\n");
		p(" --help");
		p("        Prints this help screen.\n\n");
		p(" --cwd Directory");
		p("        Sets the directory of the eDonkey client.\n");
		p(" --debug <Level>");
		p("        Sets the level of output: SEVERE, WARNING, INFO, FINE, FINER, FINEST, ALL");
		p("        Defaults to INFO\n");
		p(" --edit <File> <Options>");
		p("        Edits the given file. Run without args for list of options.\n");
		p(" --nogui");
		p("        Triggers CLC mode.\n");
		p(" --nolog");
		p("        Prevents a log file from being created\n");
		p(" --temp Directory");
		p("        Sets the temp directory of the eDonkey client.\n");
		p(" --view File");
		p("        The .met file to view/edit.\n");
		System.exit(0);
	}

	private static void p(String s) {
		System.err.println(s);
	}

	public static void main(String[] args) {
		MFRConfig config = MFRConfig.getDefault();
		boolean gui = true;
		File tempFile = null;
		File metFile = null;
		try {
			ReallySimpleFormatter formatter = new ReallySimpleFormatter();
			Logger.global.setUseParentHandlers(false);
			ConsoleHandler ch = new ConsoleHandler();
			ch.setFormatter(formatter);
			ch.setLevel(Level.ALL);
			Logger.global.addHandler(ch);
			boolean dolog = true;
			// --nolog is scanned for before the main parse because the file handler must exist
			// before the first log message.
			for (int idx = 0; idx < args.length; idx++)
				if (args[idx].equals("--nolog")) {
					dolog = false;
					break;
				}
			if (dolog) {
				FileHandler fh = new FileHandler("mfr.log");
				fh.setFormatter(formatter);
				Logger.global.addHandler(fh);
			}
		} catch (Exception e) {
			Logger.global.log(Level.WARNING, "Error creating handlers", e);
		}
		Logger.global.info(VERSION + " starting...");
		int idx = 0;
		// Options with a value advance idx past it; a missing value raises the index exception
		// caught below, where args[idx - 1] is the flag: args {"--cwd"} reports "--cwd".
		while (idx < args.length)
			try {
				// printHelp exits the process, so no else is needed before the other options.
				if (args[idx].equals("--help")) printHelp();
				if (args[idx].equals("--temp")) tempFile = new File(args[++idx]);
				else if (args[idx].equals("--cwd")) cwd = new File(args[++idx]);
				else if (args[idx].equals("--nogui")) gui = false;
				else if (args[idx].equals("--edit")) {
					// The rest of the arguments belong to the console mode's edit.
					gui = false;
					break;
				}
				else if (args[idx].equals("--nolog")) ;
				else if (args[idx].equals("--view")) metFile = new File(args[++idx]);
				else if (args[idx].equals("--debug")) try {
					Logger.global.setLevel(Level.parse(args[++idx]));
				} catch (Exception e) {
					Logger.global.warning("Invalid debug level: " + args[idx]);
				} else {
					Logger.global.severe("Unknown option: " + args[idx]);
					printHelp();
				}
				idx++;
			} catch (ArrayIndexOutOfBoundsException e) {
				Logger.global.severe("Flag " + args[idx - 1] + " requires a parameter");
				System.exit(1);
			}
		if (cwd == null || !cwd.isDirectory()) cwd = new File(".");
		// Priority: the --temp directory, then the saved directory when getSaveTemp is set, then
		// Utils.getTempDirectory for the working directory.
		if (tempFile == null || !tempFile.isDirectory()) {
			if (config.getSaveTemp()) tempFile = config.getTempDir();
			if (tempFile == null || !tempFile.isDirectory())
				tempFile = Utils.getTempDirectory(cwd);
		}
		config.setTempDir(tempFile);
		// The configuration itself is the hook thread, so it runs when the JVM exits.
		Runtime.getRuntime().addShutdownHook(config);
		// Loaded before any hashing; if it fails, hashing stays in Java.
		MD4.loadNative();
		MD4.useNative(config.getUseNative());
		if (gui) {
			GUI.headlessCheck();
			new GUI(metFile);
		} else CLC.main(args);
	}
}
