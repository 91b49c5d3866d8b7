/*
 * Merge-source page: the base panel's met list plus a final entry that takes a path from a text
 * field with a browse button. Validation either wraps a plain file as a source object or hands a
 * met file or folder to the wizard data. In the second case it then rejects a source whose parent
 * equals the destination's.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class MFRMergeSourcePanel extends MFRMetFilePanel implements ActionListener {
	private JFileChooser fc;
	private JTextField fileBox;
	private JButton browse;
	
	public MFRMergeSourcePanel(JFrame frame) {
		super(frame);
		fileBox = new JTextField(10);
		browse = new JButton();
		// Adds a row below the list; weightx is still 1 from the base constraints, so the text
		// field stretches while the button does not.
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		this.add(fileBox, c);
		c.gridx = 1;
		c.weightx = 0;
		browse.addActionListener(this);
		this.add(browse, c);
	}

	public void actionPerformed(ActionEvent event) {
		// Built on first use, then moved to the typed path on later clicks.
		if(fc == null) {
			fc = new JFileChooser(fileBox.getText());
		} else {
			fc.setCurrentDirectory(new File(fileBox.getText()));
		}
		
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			fileBox.setText(fc.getSelectedFile().toString());
		}
	}

	public boolean validateContents() {
		if(list.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(frame,getString("selectionError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			File f;
			// The last entry is the one appended by addFiles, so choosing it reads the path from
			// the text field.
			if(list.getSelectedIndex() == model.size() - 1) {
				f = new File(fileBox.getText());
			} else {
				f = new File(data.getTempDir(),list.getSelectedValue().toString());
			}
			
			// Anything that is neither a .part.met name, in any letter case as the list takes it,
			// nor a folder is treated as a complete file. It becomes a MetFileObject with its own
			// size, one zeroed gap row and version -1, and this path returns true without the
			// same-parent check.
			if(!f.getName().toLowerCase().endsWith(".part.met") && !f.isDirectory()) {
				if(f.exists()) {
					MetFileObject met = new MetFileObject();
					met.setFileName(f.getName());
					met.setFileSize(f.length());
					met.setFileGaps(new long[1][2]);
					met.setParent(f);
					met.setVersion(-1);
					met.setNewParts(false);
					data.setMergeSourceObject(met,f);
					return true;
				} else {
					JOptionPane.showMessageDialog(frame,getString("mergeNoSourceError"),getString("error"),JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				data.setMergeSourceFile(f);
			}
			// Source and destination objects with equal parents are refused.
			File source = data.getMergeSourceObject().getParent();
			File destination = data.getMergeDestinationObject().getParent();

			if(destination.equals(source)) {
				JOptionPane.showMessageDialog(frame,getString("mergeSameError"),getString("error"),JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch(Exception e) {
			// Any exception while storing or reading the source is reported as the met folder
			// error.
			JOptionPane.showMessageDialog(frame,getString("metFolderError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	public void setLanguage() {
		area.setText(getString("mergeSourceText"));
		browse.setText(getString("browse"));
	}

	/**
	 * The extra entry is added after the base entries, so it is last, which validateContents
	 * relies on.
	 */
	protected void addFiles() {
		super.addFiles();
		model.addElement(getString("mergeOtherSource"));
	}
}
