/*
 * Holds the state that the wizard steps share: the selected mode, option flags with their
 * defaults, chosen input and output files, parsed .met objects, and the progress and cancel
 * controls for long tasks. Panels record choices through the setters and read them back at later
 * steps. File setters accept a file or a directory, searching a directory for a .part.met or .part
 * file, and parse .met data with MetFileObjectReader. setLanguageLoader and setWorkingThread use
 * the dialog and button that setFrame creates only for a non-null frame, so setFrame with a frame
 * must come first.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectReader;
import com.lansavo.util.ProgressListener;
import com.lansavo.util.ProgressListenerCLC;
import com.lansavo.util.ProgressListenerGUI;
import com.lansavo.wizard.LanguageLoader;
import com.lansavo.wizard.Multilingual;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * WizardObject implementation.
 *
 **/
public class MFRWizardObject extends WizardObject implements Multilingual {

	// Modes
	public static final int BATCH = 0;
	/**
	 * These values are what the factory's getPanel switches on; any other value makes it return
	 * null.
	 */
	public static final int COMPLETION = 1;
	public static final int CONVERSION = 2;
	public static final int MERGE = 3;
	public static final int RECOVERY = 4;
	public static final int VIEWEDIT = 5;

	// Default options
	private int complete = 0; // Recovery completion level
	/**
	 * Recovery is the mode until setSelectedMode changes it.
	 */
	private int mode = MFRWizardObject.RECOVERY;
	private boolean align = true; // Completion alignment
	private boolean backup = true; // Recovery backup
	private boolean chunks = false; // Recovery chunks
	private boolean convDelete = true; // Conversion delete
	private boolean delete = false; // Completion delete
	private boolean gaps = true; // Verify gaps
	private boolean oldMets = false; // Load old-style .met files
	private boolean partFilter = true; // Recovery part filter
	private boolean remove = false; // Verify remove
	private boolean retrieve = false; // Verify retrieve
	private boolean split = true; // Recovery split
	private boolean transferred = true; // Verify transferred
	private boolean truncate = true; // Recovery truncation
	/**
	 * Stored and returned as the same array reference, without copying.
	 */
	private long[][] mergeGaps;
	private File tempDir; // temporary directory

	// File selection
	private File partFile;
	private File metFile;
	private File completionOutput; // Completion output
	private File conversionDirectory; // Conversion output directory
	private File mergeDestinationFile;
	private File mergeSourceFile;
	private String ip; // Verification Retrieve network
	private String port; // Verification Retrieve network
	/**
	 * Interrupted by the cancel button's listener; set through setWorkingThread.
	 */
	private Thread workingThread; // Thread on which the long-running task executes
	private JDialog working; // - This is a modal wait dialog packaged with the
	private JButton cancel; // - object so panel classes can get it to 
	private ProgressListener progress; // - stop user interation.

	// Recovered file objects
	private MetFileObject met = null;
	private MetFileObject[] mets;

	// Merge Objects
	private MetFileObject mergeDestination;
	private MetFileObject mergeSource;

	private ActionListener cancelListener;

	/**
	 * Creates a new instance.
	 */
	public MFRWizardObject() {
		metFile = null;
		partFile = null;
		// Runs after the field initializers, so the configured default replaces the false set
		// above.
		oldMets = MFRConfig.getDefault().getUseOldStyle();
	}

	/**
	 * Initialize the working dialog and progress bar.
	 * @param frame used as the progress dialog's parent
	 */
	public void setFrame(JFrame frame) {
		// With a frame, builds a modal 200 by 90 dialog holding a progress bar above a cancel
		// button; without one, only a console progress listener is made and the dialog and button
		// stay null.
		if (frame != null) {

			working = new JDialog(frame, true);
			// Closing the window does nothing, so the modal dialog cannot be dismissed that way;
			// the cancel button is the user's means to stop the task.
			working.setDefaultCloseOperation(working.DO_NOTHING_ON_CLOSE);
			working.setSize(200, 90);
			working.setResizable(false);

			progress = new ProgressListenerGUI();
			((ProgressListenerGUI) progress).setStringPainted(true);
			working.getContentPane().setLayout(new GridBagLayout());

			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.insets = new Insets(2, 0, 2, 0);
			working.getContentPane().add((ProgressListenerGUI) progress, gc);

			gc.gridy = 1;
			cancel = new JButton("Cancel");
			// Stays disabled until setWorkingThread supplies a non-null thread.
			cancel.setEnabled(false);
			working.getContentPane().add(cancel, gc);

			// Set the cancel button action 
			cancelListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Disables itself before interrupting so a second click sends no second
					// interrupt; the interrupt is only a flag, which the task must check to stop.
					cancel.setEnabled(false);
					workingThread.interrupt();
				}
			};
			cancel.addActionListener(cancelListener);

		} else {

			progress = new ProgressListenerCLC();
		}
	}

	/**
	 * @param langy GUI string resources.
	 */
	public void setLanguageLoader(LanguageLoader langy) {
		// Requires a prior setFrame with a non-null frame; otherwise working and cancel are null
		// here.
		working.setTitle(langy.getString("working"));
		cancel.setText(langy.getString("cancel"));
	}

	/**
	 * @return Selected mode.
	 */
	public int getSelectedMode() {
		return mode;
	}

	/**
	 * Sets the selected mode.
	 * @param mode The selected mode.
	 */
	public void setSelectedMode(int mode) {
		this.mode = mode;
	}

	public void setMergeDestinationFile(File f) throws Exception {
		File file;
		// A directory is searched for a .part.met file; if none is found, findPartMet's
		// NullPointerException propagates to the caller.
		if (f.isDirectory()) {
			file = findPartMet(f);
		} else {
			file = f;
		}

		this.mergeDestination = MetFileObjectReader.readFromPartMet(file);
		// A .met with no gaps is rejected by throwing; mergeDestinationFile is assigned only once
		// the check passes and keeps the path as passed, directory or not.
		if (mergeDestination.getFileGaps().length == 0) {
			throw new Exception();
		}
		this.mergeDestinationFile = f;
	}

	public MetFileObject getMergeDestinationObject() {
		return mergeDestination;
	}

	public File getMergeDestinationFile() {
		return mergeDestinationFile;
	}

	public void setMergeGaps(long[][] gaps) {
		this.mergeGaps = gaps;
	}

	public long[][] getMergeGaps() {
		return mergeGaps;
	}

	public void setMergeSourceFile(File f) throws Exception {
		File file;
		if (f.isDirectory()) {
			file = findPartMet(f);
		} else {
			file = f;
		}

		this.mergeSource = MetFileObjectReader.readFromPartMet(file);
		// Same rule as the destination: no gaps throws, and the file field is set only after the
		// check.
		if (mergeSource.getFileGaps().length == 0) {
			throw new Exception();
		}
		this.mergeSourceFile = f;
	}

	/**
	 * Takes an already parsed object, skipping both the read and the gap check.
	 */
	public void setMergeSourceObject(MetFileObject mergeSource, File mergeSourceFile) {
		this.mergeSource = mergeSource;
		this.mergeSourceFile = mergeSourceFile;
	}

	public MetFileObject getMergeSourceObject() {
		return mergeSource;
	}

	public File getMergeSourceFile() {
		return mergeSourceFile;
	}

	public File getMetFile() {
		return metFile;
	}

	/**
	 * Sets the .met file to be used in input.
	 */
	public void setMetFile(File f) {
		if (f.isDirectory()) {
			// Lies outside the try below, so a directory without a .part.met throws
			// NullPointerException; setPartFile catches exactly that.
			metFile = findPartMet(f);
		} else {
			metFile = f;
		}

		// A parse failure is swallowed and leaves met null, so callers test getMetFileObject for
		// null rather than catch.
		try {
			met = MetFileObjectReader.readFromPartMet(metFile);
		} catch (Exception e) {
			met = null;
		}
	}

	public MetFileObject getMetFileObject() {
		return met;
	}

	public void setMetFileObject(MetFileObject mfo) {
		met = mfo;
	}

	public MetFileObject[] getMetFileObjects() {
		return mets;
	}

	public void setMetFileObjects(MetFileObject[] mfo) {
		// Copies the array, not its elements, so later changes to the caller's array do not reach
		// this one.
		mets = new MetFileObject[mfo.length];
		for (int i = 0; i < mfo.length; i++) {
			mets[i] = mfo[i];
		}
	}

	public File getPartFile() {
		return partFile;
	}

	public void setPartFile(File f) {
		// Cleared first so a failed .met lookup cannot leave the previous choice's .met file
		// behind.
		metFile = null; // Not yet assigned
		if (f.isDirectory()) {
			// Gets the derived ".1.part" name, not the file actually found; a directory with no
			// .part file throws NullPointerException from here, outside the try.
			partFile = findPart(f);
			try {
				setMetFile(f);
			} catch (NullPointerException e) {
				// Only a missing .part.met is tolerated; the part file stays set and the .met
				// remains null.
				Logger.global.finer("Couldn't find .met: " + f.getAbsolutePath());
			}
		} else {
			partFile = f;

			String fn = f.getName();

			// Looks for the .met in tempDir; with tempDir unset the path is relative. "abc.part"
			// has one dot, giving abc.part.met; "abc.1.part" has two, so the prefix "abc" gives
			// abc.part.met too; a name without dots, "abc", gives abc.met.
			if (fn.indexOf(".") == fn.lastIndexOf(".")) {
				setMetFile(new File(tempDir, fn + ".met"));
			} else {
				String prefix = fn.substring(0, fn.indexOf("."));
				setMetFile(new File(tempDir, prefix + ".part.met"));
			}
		}
	}

	public File getTempDir() {
		return tempDir;
	}

	public void setTempDir(File dir) {
		this.tempDir = dir;
	}

	public void setCompletionAlign(boolean align) {
		this.align = align;
	}

	public boolean getCompletionAlign() {
		return align;
	}

	public void setCompletionDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean getCompletionDelete() {
		return delete;
	}

	public void setCompletionOutputFile(File f) {
		completionOutput = f;
	}

	public File getCompletionOutputFile() {
		return completionOutput;
	}

	public void setConversionDirectory(File dir) {
		conversionDirectory = dir;
	}

	public File getConversionDirectory() {
		return conversionDirectory;
	}

	public void setConversionDelete(boolean b) {
		convDelete = b;
	}

	public boolean getConversionDelete() {
		return convDelete;
	}

	public void setRecoveryBackup(boolean backup) {
		this.backup = backup;
	}

	public boolean getRecoveryBackup() {
		return backup;
	}

	public void setRecoveryChunks(boolean chunks) {
		this.chunks = chunks;
	}

	public boolean getRecoveryChunks() {
		return chunks;
	}

	public void setRecoveryCompletion(int percent) {
		// Completion level, stored as given with no range check.
		complete = percent;
	}

	public int getRecoveryCompletion() {
		return complete;
	}

	public void setRecoveryOldMets(boolean oldMets) {
		this.oldMets = oldMets;
	}

	public boolean getRecoveryOldMets() {
		return oldMets;
	}

	public void setRecoveryPartFilter(boolean partFilter) {
		this.partFilter = partFilter;
	}

	public boolean getRecoveryPartFilter() {
		return partFilter;
	}

	public void setRecoverySplit(boolean split) {
		this.split = split;
	}

	public boolean getRecoverySplit() {
		return split;
	}

	public void setRecoveryTruncate(boolean truncate) {
		this.truncate = truncate;
	}

	public boolean getRecoveryTruncate() {
		return truncate;
	}

	public ProgressListener getProgressListener() {
		return progress;
	}

	public boolean getVerifyGaps() {
		return gaps;
	}

	public void setVerifyGaps(boolean gaps) {
		this.gaps = gaps;
	}

	public boolean getVerifyRemove() {
		return remove;
	}

	public void setVerifyRemove(boolean remove) {
		this.remove = remove;
	}

	public boolean getVerifyRetrieve() {
		return retrieve;
	}

	public void setVerifyRetrieve(boolean retrieve) {
		this.retrieve = retrieve;
	}

	public String getVerifyRetrieveIP() {
		return ip;
	}

	public void setVerifyRetrieveIP(String ip) {
		this.ip = ip;
	}

	public String getVerifyRetrievePort() {
		return port;
	}

	public void setVerifyRetrievePort(String port) {
		this.port = port;
	}

	public boolean getVerifyTransferred() {
		return transferred;
	}

	public void setVerifyTransferred(boolean transferred) {
		this.transferred = transferred;
	}

	public JDialog getWorkingDialog() {
		return working;
	}

	/*
	 * Sets the thread on which to listen for interruption. If there is no thread
	 * (null), disable the cancel button.
	 */
	public void setWorkingThread(Thread workingThread) {
		this.workingThread = workingThread;
		// Cancel is clickable only while a thread exists to interrupt; passing null disables it.
		cancel.setEnabled(workingThread != null);
	}

	/* =====================================
	 * Helper methods
	 */
	/**
	 * Searches the indicated directory for a .part.met file.
	 */
	protected static File findPartMet(File dir) {
		// Matches the suffix case-insensitively and returns the first hit in listing order; if
		// listFiles returns null (not a directory or an I/O error), reading length throws
		// NullPointerException as well.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(".part.met")) {
				return files[i];
			}
		}
		// No match is signalled by NullPointerException, which setPartFile catches.
		throw new NullPointerException();
	}

	/**
	 * Searches the indicated directory for a .part file and
	 * returns the matching ".1.part" file beside it.
	 */
	private static File findPart(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(".part")) {
				String fn = files[i].getName();
				// The prefix ends at the first dot: "movie.3.part" gives movie.1.part in the same
				// directory, returned whether or not that file exists.
				String prefix = fn.substring(0, fn.indexOf("."));
				return new File(files[i].getParentFile(), prefix + ".1.part");
			}
		}
		throw new NullPointerException();
	}
}
