/*
 * Wizard page that shows the name, size and hash of the part file's met entry and lets the user
 * pick the output file and the align and delete options for a completion. setWizardObject fills
 * the read-only fields from the wizard data and proposes a file in the temp directory; the browse
 * button can replace its folder. Validation stores the file and the checkbox states in the wizard
 * data, then calls showDialog and returns go, which run sets to true only when processCompletion
 * returns without an exception.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MFRCompletionOptionsPanel extends AbstractMFRWizardPanel implements ActionListener {
	private JCheckBox align, delete;
	private JTextArea area;
	private JTextField name, size, hash, file;
	private JLabel dummy, dummy2, nameLabel, sizeLabel, hashLabel, fileLabel;
	private JButton browse;
	private JFileChooser fc;
	private GridBagConstraints c;

	public MFRCompletionOptionsPanel(JFrame frame) {
		super(frame);
		align = new JCheckBox();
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
		name.setEditable(false);
		size.setEditable(false);
		hash.setEditable(false);

		c.fill = c.BOTH;
		c.insets = new Insets(10,10,10,10);
		c.gridwidth = 3;
		this.add(area,c);
		c.weighty = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		this.add(dummy,c);

		c.gridy = 2;
		c.weighty = 0;
		this.add(fileLabel,c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = c.HORIZONTAL;
		this.add(file,c);
		c.gridx = 2;
		c.weightx = 0;
		this.add(browse,c);
		JLabel[] labels = { nameLabel, sizeLabel, hashLabel };
		JTextField[] fields = { name, size, hash };
		for(int i = 0; i < labels.length; i++) {
			c.gridy = 3 + i;
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			this.add(labels[i],c);
			c.gridx = 1;
			c.weightx = 1;
			c.gridwidth = 2;
			this.add(fields[i],c);
		}
		c.gridx = 0;
		c.gridwidth = 3;
		c.gridy = 6;
		this.add(align,c);
		c.gridy = 7;
		this.add(delete,c);
		c.gridy = 8;
		c.weighty = 1;
		this.add(dummy2,c);
	}

	public void actionPerformed(ActionEvent event) {
		File current = new File(file.getText());
		if(fc == null) {
			fc = new JFileChooser(current.getParentFile());
			fc.setDialogTitle(getString("folder"));
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else {
			fc.setCurrentDirectory(current.getParentFile());
		}

		// The file name is kept and put into the chosen folder.
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = new File(fc.getSelectedFile(),current.getName());
			this.file.setText(f.toString());
		}
	}

	public WizardObject getWizardObject() {
		return data;
	}

	public void setWizardObject(WizardObject o) {
		data = (MFRWizardObject)o;
		MetFileObject met = data.getMetFileObject();
		String fileName = data.getPartFile().getName();
		// Without a met only the aligned copy works, since the gaps are unknown.
		align.setEnabled(met != null);
		align.setSelected(met == null || data.getCompletionAlign());
		if(met != null) {
			fileName = met.getFileName();
			size.setText(met.getFileSizeString());
			hash.setText(met.getMasterHashString());
		}
		name.setText(fileName);
		name.setCaretPosition(0);
		file.setText((new File(data.getTempDir(),fileName)).toString());
		file.setCaretPosition(0);
		delete.setSelected(data.getCompletionDelete());
	}

	public boolean validateContents() {
		data.setCompletionOutputFile(new File(file.getText()));
		data.setCompletionAlign(align.isSelected());
		data.setCompletionDelete(delete.isSelected());
		showDialog();
		return go;
	}

	/**
	 * An IOException or other Exception shows a message and leaves go unchanged; any other
	 * Throwable shows the crash report and exits.
	 */
	public void run() {
		try {
			MetFileRegenerator.processCompletion(data);
			go = true;
		} catch(Exception e) {
			String mess = getString("completionError") + " " + e.getMessage();
			JOptionPane.showMessageDialog(frame, mess,getString("error"),JOptionPane.ERROR_MESSAGE);
		} catch(Throwable t) {
			CrashReporter.showCrashMessage(frame,MFR.VERSION,MFR.LOG,t,"bugs@crashes.example");
			System.exit(1);
		}
		runner = null;
		hideDialog();
	}

	public void setLanguage() {
		area.setText(getString("completionText"));
		align.setText(getString("completionAlign"));
		align.setToolTipText(getString("completionAlignTip"));
		delete.setText(getString("completionDeleteFiles"));
		delete.setToolTipText(getString("completionDeleteFilesTip"));
		nameLabel.setText(getString("viewEditFileName") + ":");
		sizeLabel.setText(getString("viewEditFileSize") + ":");
		hashLabel.setText(getString("viewEditFileHash") + ":");
		fileLabel.setText(getString("file") + ":");
		browse.setText(getString("browse"));
		browse.setToolTipText(getString("browseTip"));
	}
}
