/*
 * Wizard page that works out which byte ranges of the merge destination can be filled from the
 * merge source, shows their total and both file locations, and runs the merge. setWizardObject
 * walks the two gap lists in step, stores the ranges in the wizard data and sets amount. That
 * total enables Next and hides the red error text when it is nonzero. validateContents calls
 * showDialog and returns go, which run sets only when processMerge succeeds.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.eDonkeyConstants;
import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardObject;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MFRMergeOptionsPanel extends AbstractMFRWizardPanel {
	private GridBagConstraints c; 
	private JLabel dataLabel, fromLabel, fromFileLabel, toLabel, toFileLabel, spacer, spacer2; 
	private JTextArea errorLabel, area; 
	/**
	 * Total bytes of the computed merge ranges; 0 until setWizardObject runs.
	 */
	private long amount;
	
	public MFRMergeOptionsPanel(JFrame frame) {
		super(frame);
		c = new GridBagConstraints();
		dataLabel = new JLabel();
		fromLabel = new JLabel();
		fromFileLabel = new JLabel();
		toLabel = new JLabel();
		toFileLabel = new JLabel();
		spacer = new JLabel();
		spacer2 = new JLabel();
		errorLabel = new JTextArea();
		area = new JTextArea();
		amount = 0;
		setLayout(new GridBagLayout());
		
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		errorLabel.setEditable(false);
		errorLabel.setLineWrap(true);
		errorLabel.setWrapStyleWord(true);
		errorLabel.setOpaque(false);
		
		c.weightx = 1;
		c.insets = new Insets(10,10,10,10);
		c.fill = c.BOTH;
		c.gridwidth = 2;
		add(area,c);
		c.gridy = 1;
		c.weighty = 1;
		add(spacer2,c);
		// Rows count up from 2 via gridy++; the to row places its file label in column 1 before
		// resetting gridx for its caption.
		c.gridy++;
		c.weighty = 0;
		add(dataLabel,c);
		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 0;
		add(fromLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		add(fromFileLabel,c);
		c.gridy++;
		add(toFileLabel,c);
		c.gridx = 0;
		c.weightx = 0;
		add(toLabel,c);
		c.gridy++;
		c.gridwidth = 2;
		errorLabel.setForeground(Color.RED);
		add(errorLabel,c);
		c.gridy++;
		c.weighty = 1;
		add(spacer,c);
	}
	
	public boolean isNextAvailable() {
		return amount != 0;
	}
	
	public void setWizardObject(WizardObject o) {
		data = (MFRWizardObject)o;
		ArrayList list = new ArrayList();
		MetFileObject from = data.getMergeSourceObject();
		MetFileObject to = data.getMergeDestinationObject();
		long[][] fromGaps = from.getFileGaps();
		long[][] toGaps = to.getFileGaps();
		int curPlace = 0;
		int toPlace;
		
		// collect start/end pairs of the destination's gaps that the source can fill
		for(toPlace = 0; toPlace < toGaps.length; toPlace++) {
			// Advances to the first source gap that starts after this destination gap starts.
			// Running off the end leaves the remaining destination gaps to the tail loop.
			while(!(toGaps[toPlace][0] < fromGaps[curPlace][0])) {
				curPlace++;
				if(curPlace == fromGaps.length) {
					break;
				}
			}
			if(curPlace == fromGaps.length) break;
			
			// The range starts at the destination gap start when no source gap precedes it, or
			// when the preceding one ends before it. Otherwise it starts where that source gap
			// ends.
			if(curPlace == 0) {
				list.add(new Long(toGaps[toPlace][0]));
			} else if(fromGaps[curPlace - 1][1] < toGaps[toPlace][0]) {
				list.add(new Long(toGaps[toPlace][0]));
			} else if(fromGaps[curPlace - 1][1] >= toGaps[toPlace][1]) {
				// The destination gap lies inside the preceding source gap: nothing to copy.
				continue;
			} else {
				list.add(new Long(fromGaps[curPlace - 1][1]));
			}
			
			// The range ends at the destination gap end if the next source gap starts after it, or
			// else at that source gap's start. When that source gap ends inside the destination
			// gap, toPlace-- revisits the same destination gap for the part after it.
			if(fromGaps[curPlace][0] > toGaps[toPlace][1]) {
				list.add(new Long(toGaps[toPlace][1]));
			} else if(fromGaps[curPlace][1] > toGaps[toPlace][1]) {
				list.add(new Long(fromGaps[curPlace][0]));
			} else {
				// Example: destination gap [0,100] and source gaps [40,60] and [200,300]. The
				// first pass adds 0 and 40 and revisits; the second adds 60 and 100. That gives
				// ranges [0,40] and [60,100] and an amount of 80.
				list.add(new Long(fromGaps[curPlace][0]));
				curPlace++;
				// With no source gaps left, the tail loop takes the rest of this gap.
				if(curPlace == fromGaps.length) break;
				toPlace--;
			}
		}
		
		// Remaining destination gaps count only from the end of the last source gap up to the
		// source size, and ends are cut to that size. For example, gap [900,2000] with size 1000
		// gives [900,1000].
		for(int i = toPlace; i < toGaps.length; i++) {
			long start = Math.max(toGaps[i][0], fromGaps[curPlace - 1][1]);
			if(start < toGaps[i][1] && start < from.getFileSize()) {
				list.add(new Long(start));
				if(toGaps[i][1] <= from.getFileSize()) {
					list.add(new Long(toGaps[i][1]));
				} else {
					list.add(new Long(from.getFileSize()));
				}
			}
		}
		
		this.amount = 0;
		// Entries are read two at a time as start and end; an unpaired last entry is not used.
		long[][] gaps = new long[list.size() / 2][2];
		data.setMergeGaps(gaps);
		for(int i = 0 ; i < list.size() - 1; i += 2) {
			gaps[i / 2][0] = ((Long)list.get(i)).longValue();
			gaps[i / 2][1] = ((Long)list.get(i+1)).longValue();
			amount += gaps[i / 2][1] - gaps[i / 2][0];
		}
		String[] args = {MetFileObject.formatSize(amount)};
		dataLabel.setText(getString("mergeOptionsAmount",args));
		errorLabel.setVisible(amount == 0);
		// Integer division scales the byte total, so totals below 486400 give a length of 0.
		data.getProgressListener().setLength((int)(amount / eDonkeyConstants.CRUMB_SIZE));
		
		// Version -1 marks a plain file picked as source in MFRMergeSourcePanel. For other sources
		// the label shows a part-file pattern built from the name up to its first dot. For
		// example, 001.part.met in /t gives /t/001.part, or /t/001.*.part with new parts.
		if(from.getVersion() != -1 && !data.getMergeSourceFile().isDirectory()) {
			String sourcePrefix = data.getMergeSourceFile().getName();
			sourcePrefix = sourcePrefix.substring(0,sourcePrefix.indexOf("."));
			if(from.isNewParts()) {
				fromFileLabel.setText(data.getMergeSourceFile().getParent() + File.separator + sourcePrefix + ".*.part");
			} else {
				fromFileLabel.setText(data.getMergeSourceFile().getParent() + File.separator + sourcePrefix + ".part");
			}
		} else {
			fromFileLabel.setText(data.getMergeSourceFile().toString());
		}
		// A directory destination is shown as it is; otherwise its part-file pattern is built the
		// same way.
		if(data.getMergeDestinationFile().isDirectory()) {
			toFileLabel.setText(data.getMergeDestinationFile().toString());
		} else {
			String destinationPrefix = data.getMergeDestinationFile().getName();
			destinationPrefix = destinationPrefix.substring(0,destinationPrefix.indexOf("."));
			if(to.isNewParts()) {
				toFileLabel.setText(data.getMergeDestinationFile().getParent() + File.separator + destinationPrefix + ".*.part");
			} else {
				toFileLabel.setText(data.getMergeDestinationFile().getParent() + File.separator + destinationPrefix + ".part");
			}
		}
	}
	
	public WizardObject getWizardObject() {
		return data;
	}
	
	/**
	 * FileNotFoundException is caught before its superclass IOException, so it gets its own
	 * message; other Throwables report a crash and exit.
	 */
	public void run() {
		try {
			MetFileRegenerator.processMerge(data);
			go = true;
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(frame,getString("mergeFileNotFoundError"),getString("error"),JOptionPane.ERROR_MESSAGE);
		} catch (IOException e) {
			String[] args = {e.toString()};
			JOptionPane.showMessageDialog(frame,getString("mergeIOError",args),getString("error"),JOptionPane.ERROR_MESSAGE);
		} catch(Throwable t) {
			CrashReporter.showCrashMessage(frame,MFR.VERSION,MFR.LOG,t,"bugs@crashes.example");
			System.exit(1);
		}
		hideDialog();
	}
	
	/**
	 * The merge ranges were already stored by setWizardObject; this only runs the dialog and
	 * reports go.
	 */
	public boolean validateContents() {
		showDialog();
		return go;
	}
	
	/**
	 * Rebuilds the amount text too, so switching language keeps the current total.
	 */
	public void setLanguage() {
		area.setText(getString("mergeOptionsText"));
		String[] args = {MetFileObject.formatSize(amount)};
		dataLabel.setText(getString("mergeOptionsAmount",args));
		fromLabel.setText(getString("from"));
		toLabel.setText(getString("to"));
		errorLabel.setText(getString("mergeOptionsAmountError"));
	}
}
