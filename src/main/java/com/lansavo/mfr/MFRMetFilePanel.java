/*
 * Base wizard page that lists met files and folders found in the wizard's temp directory and
 * stores the selected one as the met file. setWizardObject refills the list through addFiles,
 * which subclasses extend, and fails the step if nothing was found. validateContents turns the
 * selection into a path and checks it against the selected mode.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardException;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class MFRMetFilePanel extends AbstractWizardPanel {
	protected JTextArea area;
	/**
	 * Set by setWizardObject; addFiles reads its temp directory, so it must be set first.
	 */
	protected MFRWizardObject data;
	protected DefaultListModel model;
	protected JList list;
	/**
	 * Left on row 1 with weightx and weighty 1 after the constructor, so subclasses continue from
	 * it with gridy++ and reset what they need.
	 */
	protected GridBagConstraints c;
	private JScrollPane scroll;
	protected JFrame frame;
	
	public MFRMetFilePanel(JFrame frame) {
		area = new JTextArea();
		model = new DefaultListModel();
		list = new JList(model);
		c = new GridBagConstraints();
		scroll = new JScrollPane(list);
		this.frame = frame;
		this.setLayout(new GridBagLayout());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With no horizontal scroll bar, long names are cut off at the list width.
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		c.fill = c.BOTH;
		c.insets = new Insets(10,10,10,10);
		c.weightx = 1;
		this.add(area,c);
		c.weighty = 1;
		c.gridy = 1;
		this.add(scroll,c);
	}
	
	public void setWizardObject(WizardObject o) throws WizardException {
		data = (MFRWizardObject)o;
		// Cleared before each fill, so revisiting the page does not duplicate entries.
		model.clear();
		addFiles();
		// An empty list shows an error and throws WizardException to the caller.
		if(model.isEmpty()) {
			JOptionPane.showMessageDialog(frame,getString("metFileError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			throw new WizardException();
		}
	}
	
	public WizardObject getWizardObject() {
		return data;
	}
	
	public boolean validateContents() {
		if(list.getSelectedIndex() == -1) {
			JOptionPane.showMessageDialog(frame,getString("selectionError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			// List entries are plain names, resolved against the temp directory.
			File f = new File(data.getTempDir(),list.getSelectedValue().toString());
			data.setMetFile(f);
		} catch(Exception e) {
			JOptionPane.showMessageDialog(frame,getString("metFolderError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		MetFileObject met = data.getMetFileObject();
		if(data.getSelectedMode() == MFRWizardObject.CONVERSION && met != null) {
			// In that mode, met files using new parts are refused.
			if(met.isNewParts()) {
				JOptionPane.showMessageDialog(frame,getString("conversionPartFileError"),getString("error"),JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		return true;
	}
	
	public void setLanguage() {
		area.setText(getString("metFileText"));
	}
	
	protected void addFiles() {
		File[] files = data.getTempDir().listFiles();
		if(files != null) {
			// Sorted by pathname so the list order is stable.
			Arrays.sort(files);
			for(int i = 0; i < files.length; i++) {
				// Keeps folders and names ending in .part.met in any letter case, skipping the
				// four listed folder names.
				if(files[i].isDirectory() || files[i].getName().toLowerCase().endsWith(".part.met")) {
					if(!files[i].getName().equals("MFR_backup") && !files[i].getName().equals("MFR_cache") 
							&& !files[i].getName().equals("split") && !files[i].getName().equals("temp_BT")) {
						model.addElement(files[i].getName());
					}
				}
			}
		}
	}
}
