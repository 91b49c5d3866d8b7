/*
 * Wizard page that shows the name, size and hash of the selected met entry and lets the user pick
 * an output folder and a delete option for a conversion. setWizardObject fills the read-only
 * fields from the wizard data and proposes a folder; the browse button can replace it. Validation
 * probes for a usable folder path and stores it and the checkbox state in the wizard data. It then
 * calls showDialog and returns go, which run sets to true only when processConversion returns
 * without an exception.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardException;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MFRConversionOptionsPanel extends AbstractMFRWizardPanel implements ActionListener {
	/**
	 * Met data taken from the wizard object; supplies the values shown in the read-only fields.
	 */
	private MetFileObject met;
	private JCheckBox delete;
	private JTextArea area;
	private JTextField name, size, hash, file;
	private JLabel dummy, dummy2, nameLabel, sizeLabel, hashLabel, fileLabel;
	private JButton browse;
	/**
	 * Created on the first browse click and reused on later clicks.
	 */
	private JFileChooser fc;
	private GridBagConstraints c;
	
	public MFRConversionOptionsPanel(JFrame frame) {
		super(frame);
		delete = new JCheckBox();
		area = new JTextArea();
		name = new JTextField(20);
		size = new JTextField(20);
		hash = new JTextField(20);
		file = new JTextField(20);
		dummy = new JLabel();
		dummy2 = new JLabel();
		nameLabel = new JLabel();
		sizeLabel = new JLabel();
		hashLabel = new JLabel();
		fileLabel = new JLabel();
		browse = new JButton();
		c = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		browse.addActionListener(this);
		browse.setActionCommand("browse");
		// Only the folder field stays editable; the other three just mirror the met data.
		name.setEditable(false);
		size.setEditable(false);
		hash.setEditable(false);
		
		// One constraints object is changed between add calls, so each add inherits every field
		// not reset before it.
		c.fill = c.BOTH;
		c.insets = new Insets(10,10,10,10);
		c.gridwidth = 3;
		this.add(area,c);
		// Rows 1 and 7 hold empty labels with weighty 1, so extra height is split between them and
		// the form rows keep their natural height.
		c.weighty = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		this.add(dummy,c);
		
		c.gridy = 2;
		c.weighty = 0;
		c.gridwidth = 1;
		this.add(fileLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = c.HORIZONTAL;
		this.add(file,c);
		c.gridx = 2;
		c.weightx = 0;
		this.add(browse,c);
		c.gridx = 0;
		c.gridy = 3;
		c.weighty = 0;
		this.add(nameLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		c.gridwidth = 2;
		this.add(name,c);
		c.gridy = 4;
		c.gridx = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		this.add(sizeLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		c.gridwidth = 2;
		this.add(size,c);
		c.gridy = 5;
		c.gridx = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		this.add(hashLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		c.gridwidth = 2;
		this.add(hash,c);
		c.gridy = 6;
		c.gridx = 0;
		c.gridwidth = 3;
		this.add(delete,c);
		c.gridy = 7;
		c.weighty = 1;
		this.add(dummy2,c);
	}
	
	public void actionPerformed(ActionEvent event) {
		// Later clicks just move the existing chooser to whatever folder the text field holds now.
		if(fc == null) {
			fc = new JFileChooser(file.getText());
			fc.setDialogTitle(getString("folder"));
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			fc.setCurrentDirectory(new File(file.getText()));
		}
		
		// The file name is appended to the chosen folder: picking /data for movie.avi sets the
		// field to /data/movie.avi, the same shape as the default from setWizardObject.
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = new File(fc.getSelectedFile(),name.getText());
			this.file.setText(f.toString());
		}
	}

	public WizardObject getWizardObject() {
		return data;
	}

	public void setWizardObject(WizardObject o) throws WizardException {
		data = (MFRWizardObject)o;
		met = data.getMetFileObject();
		name.setText(met.getFileName());
		// Caret at 0 keeps the start of long values visible in the fields.
		name.setCaretPosition(0);
		size.setText(met.getFileSizeString());
		size.setCaretPosition(0);
		hash.setText(met.getMasterHashString());
		hash.setCaretPosition(0);
		// The default target is a subfolder of the temp directory named after the file.
		file.setText((new File(data.getTempDir(),met.getFileName())).toString());
		file.setCaretPosition(0);
		delete.setSelected(data.getConversionDelete());
	}

	public boolean validateContents() {
		return validateContents(true);
	}
	
	/**
	 * With dialog false, only the folder and checkbox are stored and true is returned without
	 * calling showDialog.
	 */
	public boolean validateContents(boolean dialog) {
		File f = new File(file.getText());
		// Tries to create the typed path; each failed mkdir moves to the path plus .1, .2 and so
		// on. mkdir is attempted up to .49, and after 50 failures f is left at .50. For example,
		// if out cannot be created, out.1 is tried next.
		for(int i = 0; i < 50 && !f.mkdir(); i++) {
			f = new File(file.getText() + "." + (i+1));
		}
		// A path that is not a directory after probing is rejected; otherwise the probe directory
		// is deleted again, so only the path is stored.
		if(!f.isDirectory()) {
			JOptionPane.showMessageDialog(frame,getString("conversionFolderError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			f.delete();
		}
		
		data.setConversionDirectory(f);
		data.setConversionDelete(delete.isSelected());
		// go is read straight after showDialog returns.
		if(dialog) {
			showDialog();
			return go;
		} else {
			return true;
		}
	}
	
	/**
	 * An IOException shows a message and leaves go unchanged; any other Throwable shows the crash
	 * report and exits. On the non-exit paths, runner is cleared and the dialog hidden.
	 */
	public void run() {
		try {
			MetFileRegenerator.processConversion(data);
			go = true;
		} catch(IOException e) {
			String mess = getString("conversionError") + " " + e.getMessage();
			JOptionPane.showMessageDialog(frame, mess,getString("error"),JOptionPane.ERROR_MESSAGE);
		} catch(Throwable t) {
			CrashReporter.showCrashMessage(frame,MFR.VERSION,MFR.LOG,t,"bugs@crashes.example");
			System.exit(1);
		}
		runner = null;
		hideDialog();
	}

	/**
	 * All text comes from getString keys, so calling this again relabels the page.
	 */
	public void setLanguage() {
		area.setText(getString("conversionText"));
		delete.setText(getString("conversionDeleteFiles"));
		delete.setToolTipText(getString("conversionDeleteFilesTip"));
		nameLabel.setText(getString("viewEditFileName") + ":");
		sizeLabel.setText(getString("viewEditFileSize") + ":");
		hashLabel.setText(getString("viewEditFileHash") + ":");
		fileLabel.setText(getString("folder") + ":");
		browse.setText(getString("browse"));
		browse.setToolTipText(getString("browseTip"));
	}
}
