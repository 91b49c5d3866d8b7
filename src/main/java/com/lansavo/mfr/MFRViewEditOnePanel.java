/*
 * Shows the details of one loaded met file, lets the user rename it and change its upload
 * priority, download priority and pause state, and can copy an ed2k link for it to the system
 * clipboard. setLanguage fills the three combo boxes, so it has to run before setWizardObject
 * selects indices in them. setWizardObject copies the MetFileObject from the wizard object into
 * the fields. validateContents checks the name and writes the edits back into that same object.
 * The link button validates before building its link, so the copied name is always one that was
 * just accepted.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardException;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MFRViewEditOnePanel extends AbstractWizardPanel implements ActionListener
{
	private MFRWizardObject wizObj;
	private JFrame frame;
	private GridBagConstraints c = new GridBagConstraints();
	private JLabel amountLabel = new JLabel(), chunkHash = new JLabel(), chunkHashLabel = new JLabel(), crumbHash = new JLabel(), crumbHashLabel = new JLabel(), downloadLabel = new JLabel(), fileHashLabel = new JLabel(), fileNameLabel = new JLabel(), fileSizeLabel = new JLabel(), numSent = new JLabel(), numSentLabel = new JLabel(), pauseLabel = new JLabel(), uploadLabel = new JLabel();
	private JComboBox upload = new JComboBox(), download = new JComboBox(), state = new JComboBox();
	private JTextArea area = new JTextArea();
	private JTextField amount = new JTextField(), fileHash = new JTextField(), fileName = new JTextField(), fileSize = new JTextField();
	private JButton ed2k = new JButton();
	/**
	 * Met file being shown; setWizardObject reads it from wizObj, and setLanguage reloads it from
	 * there.
	 */
	private MetFileObject met;
	
	public MFRViewEditOnePanel(JFrame frame)
	{
		this.frame = frame;
		this.setLayout(new GridBagLayout());
		this.area.setEditable(false);
		this.area.setLineWrap(true);
		this.area.setWrapStyleWord(true);
		this.area.setOpaque(false);
		
		// Column 0 holds the labels and column 1 the values; the help text on row 0 spans five
		// columns across both.
		this.c.fill = this.c.HORIZONTAL;
		this.c.insets = new Insets(10, 10, 10, 10);
		this.c.weightx = 1;
		this.c.gridwidth = 5;
		this.add(this.area, this.c);
		
		this.c.gridy = 1;
		this.c.weightx = 0;
		this.c.weighty = 1;
		this.c.gridwidth = 1;
		this.c.insets = new Insets(4, 5, 2, 5);
		this.add(this.fileNameLabel, this.c);
		this.c.gridy++;
		this.add(this.fileHashLabel, this.c);
		this.c.gridy++;
		this.add(this.fileSizeLabel, this.c);
		this.c.gridy++;
		this.add(this.amountLabel, this.c);
		// row 5 is left empty
		this.c.gridy += 2;
		// Row 5 is skipped, so the priority labels sit on rows 6 to 10 and match the value column
		// below.
		this.add(this.chunkHashLabel, this.c);
		this.c.gridy++;
		this.add(this.crumbHashLabel, this.c);
		this.c.gridy++;
		this.add(this.downloadLabel, this.c);
		this.c.gridy++;
		this.add(this.uploadLabel, this.c);
		this.c.gridy++;
		this.add(this.pauseLabel, this.c);

		// Value widgets go in column 1, spanning two cells, on the same rows as their labels.
		this.c.gridx = 1;
		this.c.gridy = 1;
		this.c.weightx = 1;
		this.c.gridwidth = 2;
		this.add(this.fileName, this.c);
		this.c.gridy++;
		this.fileHash.setEditable(false);
		this.add(this.fileHash, this.c);
		this.c.gridy++;
		this.fileSize.setEditable(false);
		this.add(this.fileSize, this.c);
		this.c.gridy++;
		this.amount.setEditable(false);
		this.add(this.amount, this.c);
		// row 5 is left empty
		this.c.gridy += 2;
		this.add(this.chunkHash, this.c);
		this.c.gridy++;
		this.add(this.crumbHash, this.c);
		this.c.gridy++;
		// The three combo boxes use one cell and are left-aligned, so they stay narrow instead of
		// stretching like the text fields.
		this.c.gridwidth = 1;
		this.c.weightx = 0;
		this.c.anchor = this.c.WEST;
		this.add(this.download, this.c);
		this.c.gridy++;
		this.add(this.upload, this.c);
		this.c.gridy++;
		this.add(this.state, this.c);
		
		// The link button goes on row 11, below the pause row, and is centred across three
		// columns.
		this.c.gridx = 0;
		this.c.gridy++;
		this.c.gridwidth = 3;
		this.c.fill = this.c.NONE;
		this.c.anchor = this.c.CENTER;
		this.ed2k.addActionListener(this);
		this.add(this.ed2k, this.c);
	}
	
	public void setWizardObject(WizardObject o) throws WizardException
	{
		String notPresent = this.getString("notPres");
		String present = this.getString("pres");
		
		this.wizObj = (MFRWizardObject) o;
		this.met = this.wizObj.getMetFileObject();
		
		// A null object means the met file could not be read; the error names that file, and the
		// exception stops the wizard from showing this panel.
		if (this.met == null)
		{
			String[] args = { this.wizObj.getMetFile().toString() };
			JOptionPane.showMessageDialog(this.frame, this.getString("readError", args), this.getString("error"), JOptionPane.ERROR_MESSAGE);
			throw new WizardException();
		}
		
		this.fileName.setText(this.met.getFileName());
		this.fileName.setCaretPosition(0);
		this.fileHash.setText(this.met.getMasterHashString());
		this.fileHash.setCaretPosition(0);
		this.fileSize.setText(this.met.getFileSizeString());
		this.fileSize.setCaretPosition(0);
		this.amount.setText(this.met.getAmountTransferredString());
		this.amount.setCaretPosition(0);
		this.numSent.setText("unknown");
		// Only whether hashes exist is shown: an empty array shows the "not present" text and any
		// other length shows "present".
		this.chunkHash.setText(this.met.getChunkHashes().length != 0 ? present : notPresent);
		this.crumbHash.setText(this.met.getCrumbHashes().length != 0 ? present : notPresent);
		
		// Priorities are combo indices 0 to 5 (very low up to auto); any other stored value falls
		// back to index 2, normal, so a stored 9 selects normal.
		byte upPri = this.met.getUploadPriority();
		if (upPri < 0 || upPri > 5)
			upPri = 2;
		
		byte downPri = this.met.getDownloadPriority();
		if (downPri < 0 || downPri > 5)
			downPri = 2;
		
		this.upload.setSelectedIndex(upPri);
		this.download.setSelectedIndex(downPri);
		// The pause state is used as an index as it stands, with no range check.
		this.state.setSelectedIndex(this.met.getPauseState());
	}
	
	public WizardObject getWizardObject()
	{
		return this.wizObj;
	}
	
	/**
	 * This panel is valid if the fileName is a legal filesystem name.
	 */
	public boolean validateContents()
	{
		try
		{
			// The name is tested only if the user changed it, so an unchanged name is never
			// re-tested.
			if (!this.fileName.getText().equals(this.met.getFileName()))
			{
				// Creating and deleting a file of that name in the temp directory tests whether
				// the filesystem accepts it; if createNewFile returns false, for example because
				// the file already exists, the name is rejected in the same way as an invalid one.
				File test = new File(System.getProperty("java.io.tmpdir"), this.fileName.getText());
				if (test.createNewFile())
					test.delete();
				else
					throw new IOException();
				this.met.setFileName(this.fileName.getText());
			}
			// The combo indices go back as bytes unchanged, so index 5 stores the auto priority as
			// 5.
			this.met.setUploadPriority((byte) this.upload.getSelectedIndex());
			this.met.setDownloadPriority((byte) this.download.getSelectedIndex());
			this.met.setPauseState((byte) this.state.getSelectedIndex());
			// Puts the changed object back on the wizard object so later panels see the edits.
			this.wizObj.setMetFileObject(this.met);
			return true;
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this.frame, this.getString("badFileNameError"), this.getString("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		// Validation first commits the name and settings, and stops the link if the name is
		// rejected.
		if (!this.validateContents())
			return;
		try
		{
			String ed2kLink = "ed2k://|file|" + this.fileName.getText() + "|";
			ed2kLink += this.met.getFileSize() + "|" + this.met.getMasterHashString() + "|";
			StringSelection stringSelection = new StringSelection(ed2kLink);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The selection is also passed as the clipboard owner, so no separate owner object is
			// needed.
			clipboard.setContents(stringSelection, stringSelection);
		}
		catch (Exception ee)
		{
			JOptionPane.showMessageDialog(this.frame, this.getString("copyED2KLinkError"), this.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void setLanguage()
	{
		this.area.setText(this.getString("viewEditOneText"));
		
		// Each combo box is rebuilt in the current language; the selection is saved first and
		// restored afterwards so a language change keeps the chosen priority. On the first call
		// nothing is selected, so -1 is restored.
		int dl = this.download.getSelectedIndex();
		this.download.removeAllItems();
		this.download.addItem(this.getString("veryLow"));
		this.download.addItem(this.getString("low"));
		this.download.addItem(this.getString("norm"));
		this.download.addItem(this.getString("high"));
		this.download.addItem(this.getString("highest"));
		this.download.addItem(this.getString("auto"));
		this.download.setSelectedIndex(dl);
		int up = this.upload.getSelectedIndex();
		this.upload.removeAllItems();
		this.upload.addItem(this.getString("veryLow"));
		this.upload.addItem(this.getString("low"));
		this.upload.addItem(this.getString("norm"));
		this.upload.addItem(this.getString("high"));
		this.upload.addItem(this.getString("highest"));
		this.upload.addItem(this.getString("auto"));
		this.upload.setSelectedIndex(up);
		int pause = this.state.getSelectedIndex();
		this.state.removeAllItems();
		this.state.addItem(this.getString("resume"));
		this.state.addItem(this.getString("pause"));
		this.state.setSelectedIndex(pause);
		
		this.fileNameLabel.setText(this.getString("viewEditFileName"));
		this.fileHashLabel.setText(this.getString("viewEditFileHash"));
		this.fileSizeLabel.setText(this.getString("viewEditFileSize"));
		this.amountLabel.setText(this.getString("viewEditAmountTransferred"));
		this.numSentLabel.setText(this.getString("viewEditNumSent"));
		this.chunkHashLabel.setText(this.getString("viewEditChunkHash"));
		this.crumbHashLabel.setText(this.getString("viewEditCrumbHash"));
		this.downloadLabel.setText(this.getString("viewEditDownloadPriority"));
		this.uploadLabel.setText(this.getString("viewEditUploadPriority"));
		this.pauseLabel.setText(this.getString("viewEditPauseState"));
		this.ed2k.setText(this.getString("copyED2KLink"));
		
		// The present and not-present texts were set in the previous language, so they are set
		// again if a file is loaded.
		if (this.wizObj != null)
		{
			this.met = this.wizObj.getMetFileObject();
			if (this.met != null)
			{
				String notPresent = this.getString("notPres");
				String present = this.getString("pres");
				
				this.chunkHash.setText(this.met.getChunkHashes().length != 0 ? present : notPresent);
				this.crumbHash.setText(this.met.getCrumbHashes().length != 0 ? present : notPresent);
			}
		}
	}
}
