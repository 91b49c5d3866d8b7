/*
 * Reports a fatal error either as a modal Swing error dialog or as text on standard error, and
 * both paths first go through dumpInfo. dumpInfo writes the program name, Java vendor and version,
 * three heap figures and the full exception to the global logger at SEVERE. It then returns the
 * user-facing text naming the log file and the address to mail it to. Logging therefore happens
 * before the user sees anything, and the class keeps no state of its own.
 */
package com.lansavo.util;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * <code>CrashReporter</code> provides a common way of reporting to the end
 * user that a fatal error has occurred. The user is presented with a
 * descriptive error message, and the detailed information, including the
 * stack trace, is written to the global logger. The user is asked to email
 * the log file to the programmers.
 */
public class CrashReporter{

	/**
     * This class only provides static methods, so instantiation is
     * prevented.
     */
    private CrashReporter(){}
	/**
	 * Displays the crash message in a <code>showMessageDialog(...)</code>
	 *
	 * @param parent The parent <code>Component</code> of this error dialog
	 * @param program The name of the program
	 * @param logFile The absolute pathname of the location of the log file
	 * @param exception The exception that caused the crash
	 * @param email The email address to send logfiles to
	 */
	public static void showCrashMessage(
		Component parent,
		String program,
		String logFile,
		Throwable exception,
		String email){
		// dumpInfo runs first as an argument, so the log is written before the dialog appears;
		// showMessageDialog then blocks until the user dismisses it.
		JOptionPane.showMessageDialog(
			parent,
			CrashReporter.dumpInfo(program, logFile, email, exception),
			"Crash Report",
			JOptionPane.ERROR_MESSAGE
		);
	}

	/**
	 * Prints the crash message to <code>System.err</code>
	 *
	 * @param program The name of the program
	 * @param logFile The absolute pathname of the location of the log file
	 * @param exception The exception that caused the crash
	 * @param email The email address to send logfiles to
	 */
	public static void showCrashMessageCLC(
		String program,
		String logFile,
		Throwable exception,
		String email){
		// Console variant for programs without a window; the same log records are written, and
		// only the message goes to System.err instead of a dialog.
		System.err.println(
			CrashReporter.dumpInfo(program, logFile, email, exception)
		);
	}

	/**
	 * Writes all the information to the global logger and builds the message
	 * shown to the user.
	 *
	 * @param progName The name of the program
	 * @param logFile The absolute pathname of the location of the log file
	 * @param email The email address to send logfiles to
	 * @param exception The exception that caused the crash
	 * @return The message for the user
	 */
	private static String dumpInfo(
		String progName,
		String logFile,
		String email,
		Throwable exception){
		/*-- Log Info --*/
		Logger.global.setLevel(Level.ALL);
		Logger.global.severe("Program:      " + progName);
		Logger.global.severe("Java Vendor:  "
			+ System.getProperty("java.vendor"));
		Logger.global.severe("Java Version: "
			+ System.getProperty("java.version"));
		// Runtime memory figures are in bytes; free and total describe the current heap, and max
		// is the ceiling the JVM may grow to.
		Logger.global.severe("Free Memory:  "
			+ Runtime.getRuntime().freeMemory());
		Logger.global.severe("Total Memory: "
			+ Runtime.getRuntime().totalMemory());
		Logger.global.severe("Max Memory:   "
			+ Runtime.getRuntime().maxMemory());
		// The message is empty and the Throwable is attached, so the handler's formatter prints
		// the stack trace as part of this record.
		Logger.global.log(Level.SEVERE, "", exception);
		return progName + " has detected an internal error. A log file can be "
			+ "found  here:\n" + logFile
			+ "\nPlease email it to " + email + " with a brief description "
			+ "of what you were doing. Thanks";
	} //dumpInfo(String, String, String, Throwable)
} //class CrashReporter
