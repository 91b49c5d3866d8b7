/*
 * Recovery step that lists the candidate mets found by processRecovery (or the restored backup)
 * for the user to pick one. The chosen met is written beside the part file; when it has no gaps
 * left the download is finished as well: a single part file is renamed to the file name, a
 * segmented one is completed into that file. The outcome goes to the wizard object as the
 * recovery completion code read by MFRRecoveryFinishPanel: 0 finished, 1 complete and deleted,
 * 2 complete and not deleted, 3 delete failed, 4 rename failed.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.overnet.MetFileObjectWriter;
import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardException;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class MFRCandidatePanel extends AbstractMFRWizardPanel {
	private JTextArea area = new JTextArea();
	private DefaultListModel model = new DefaultListModel();
	private JList list = new JList(model);
	private JCheckBox delete = new JCheckBox();
	private GridBagConstraints c = new GridBagConstraints();
	private MetFileObject[] mets;

	public MFRCandidatePanel(JFrame frame) {
		super(frame);
		this.setLayout(new GridBagLayout());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		c.fill = c.BOTH;
		c.insets = new Insets(10,10,10,10);
		c.weightx = 1;
		this.add(area,c);
		c.gridy = 1;
		c.weighty = 1;
		this.add(new JScrollPane(list),c);
		c.gridy = 2;
		c.weighty = 0;
		this.add(delete,c);
	}

	public void setWizardObject(WizardObject o) throws WizardException {
		data = (MFRWizardObject)o;
		mets = data.getMetFileObjects();
		model.clear();
		// No candidate leaves nothing to write, so the step is refused.
		if(mets == null || mets.length == 0) {
			JOptionPane.showMessageDialog(frame,getString("recoveryNoCandidates"),getString("error"),JOptionPane.ERROR_MESSAGE);
			throw new WizardException();
		}
		for(int i = 0; i < mets.length; i++) {
			model.addElement(mets[i].getFileName() + " (" + mets[i].getAmountTransferredString() + " / " + mets[i].getFileSizeString() + ")");
		}
		list.setSelectedIndex(0);
		delete.setSelected(data.getCompletionDelete());
	}

	public WizardObject getWizardObject() {
		return data;
	}

	public boolean validateContents() {
		if(list.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(frame,getString("selectionError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		data.setMetFileObject(mets[list.getSelectedIndex()]);
		data.setCompletionDelete(delete.isSelected());
		showDialog();
		return go;
	}

	public void run() {
		try {
			writeCandidate(data);
			go = true;
		} catch(Exception e) {
			String error = getString("recoveryError", new String[] { e.getMessage() });
			JOptionPane.showMessageDialog(frame, error, getString("error"), JOptionPane.ERROR_MESSAGE);
		} catch(Throwable t) {
			CrashReporter.showCrashMessage(frame, MFR.VERSION, MFR.LOG, t, "bugs@mfr.example");
			System.exit(1);
		}
		runner = null;
		hideDialog();
	}

	/**
	 * Writes the wizard's met object for its part file and finishes the download when no gap is
	 * left, setting the recovery completion code and the output file.
	 */
	static void writeCandidate(MFRWizardObject data) throws Exception {
		MetFileObject mfo = data.getMetFileObject();
		File part = data.getPartFile();
		String name = part.getName();
		boolean segmented = name.indexOf(".") != name.lastIndexOf(".");
		// A restored backup keeps its own gaps; a found candidate gets them from the hash matches.
		if(!data.getRecoveryBackup()) {
			mfo.countNumberOfGaps();
		}
		mfo.setNewMets(!data.getRecoveryOldMets());
		mfo.setNewParts(segmented);
		File metFile;
		if(segmented) {
			metFile = new File(part.getParentFile(), name.substring(0, name.indexOf(".")) + ".part.met");
		} else {
			metFile = new File(part.getParentFile(), name + ".met");
		}
		mfo.setParent(metFile);
		MetFileObjectWriter.print(metFile, mfo, MFRConfig.getDefault().getMakeOld() ? MetFileObjectWriter.OPT_MAKEOLD : 0);

		data.setRecoveryCompletion(0);
		if(mfo.getFileGaps().length != 0) return;
		File output = new File(part.getParentFile(), mfo.getFileName());
		data.setCompletionOutputFile(output);
		if(segmented) {
			data.setCompletionAlign(true);
			MetFileRegenerator.processCompletion(data);
			if(data.getCompletionDelete()) {
				data.setRecoveryCompletion(part.exists() ? 3 : 1);
			} else {
				data.setRecoveryCompletion(2);
			}
		} else if(!part.renameTo(output)) {
			data.setRecoveryCompletion(4);
		} else if(data.getCompletionDelete()) {
			data.setRecoveryCompletion(metFile.delete() ? 1 : 3);
		} else {
			data.setRecoveryCompletion(2);
		}
	}

	public void setLanguage() {
		area.setText(getString("candidateText"));
		delete.setText(getString("completionDeleteFiles"));
		delete.setToolTipText(getString("completionDeleteFilesTip"));
	}
}
