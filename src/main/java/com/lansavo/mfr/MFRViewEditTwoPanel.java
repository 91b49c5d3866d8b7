/*
 * Second step of viewing and editing a met file: the user picks verification options that are run
 * against the file. The options are the transferred-amount fix, the gap check, removing crumb
 * hashes, and retrieving them from an IP and port. stateChanged keeps the check boxes consistent.
 * validateContents calls the inherited showDialog and returns the go flag. run copies the options
 * into the shared MFRWizardObject, calls MetFileRegenerator.processVerification, and sets go only
 * when that finishes without an exception.
 */
package com.lansavo.mfr;

import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MFRViewEditTwoPanel extends AbstractMFRWizardPanel implements ChangeListener
{
	private GridBagConstraints c = new GridBagConstraints();
	private JCheckBox gaps = new JCheckBox(), remove = new JCheckBox(), retrieve = new JCheckBox(), trans = new JCheckBox();
	private JTextArea area = new JTextArea();
	private JTextField ip = new JTextField(9), port = new JTextField(4);
	private JLabel ipLabel = new JLabel(), portLabel = new JLabel(), spacer = new JLabel();
	
	public MFRViewEditTwoPanel(JFrame frame)
	{
		super(frame);
		this.setLayout(new GridBagLayout());
		// Every check box reports to stateChanged, which keeps the choices consistent.
		this.gaps.addChangeListener(this);
		this.trans.addChangeListener(this);
		this.remove.addChangeListener(this);
		this.retrieve.addChangeListener(this);
		// The IP and port fields are disabled until retrieve is checked.
		this.ip.setEnabled(false);
		this.ipLabel.setEnabled(false);
		this.port.setEnabled(false);
		this.portLabel.setEnabled(false);
		this.area.setEditable(false);
		this.area.setLineWrap(true);
		this.area.setWrapStyleWord(true);
		this.area.setOpaque(false);
		
		this.c.fill = this.c.BOTH;
		this.c.insets = new Insets(10, 10, 10, 10);
		this.c.weightx = 1;
		this.c.gridwidth = 4;
		this.add(this.area, this.c);
		
		this.c.gridy = 1;
		this.c.insets = new Insets(5, 10, 5, 10);
		this.add(this.trans, this.c);
		this.c.gridy++;
		this.add(this.gaps, this.c);
		this.c.gridy++;
		this.add(this.remove, this.c);
		this.c.gridy++;
		this.add(this.retrieve, this.c);
		
		// The IP label, IP field, port label and port field share one row, each in its own cell;
		// labels are right-aligned and fields left-aligned.
		this.c.fill = this.c.NONE;
		this.c.anchor = this.c.EAST;
		this.c.insets = new Insets(5, 5, 5, 5);
		this.c.gridwidth = 1;
		this.c.gridy++;
		this.add(this.ipLabel, this.c);
		this.c.gridx = 1;
		this.c.anchor = this.c.WEST;
		this.add(this.ip, this.c);
		this.c.gridx++;
		this.c.anchor = this.c.EAST;
		this.add(this.portLabel, this.c);
		this.c.gridx++;
		this.c.anchor = this.c.WEST;
		this.add(this.port, this.c);
		// The empty label on the last row takes the spare height, keeping the options at the top.
		this.c.gridy++;
		this.c.weighty = 1;
		this.c.anchor = this.c.CENTER;
		this.add(this.spacer, this.c);
	}
	
	public void setWizardObject(WizardObject o)
	{
		// Setting the check boxes fires stateChanged, so a stored retrieve choice also enables the
		// IP and port fields.
		this.data = (MFRWizardObject) o;
		this.gaps.setSelected(this.data.getVerifyGaps());
		this.remove.setSelected(this.data.getVerifyRemove());
		this.retrieve.setSelected(this.data.getVerifyRetrieve());
		this.trans.setSelected(this.data.getVerifyTransferred());
	}
	
	public WizardObject getWizardObject()
	{
		return this.data;
	}
	
	public boolean validateContents()
	{
		// Whether the panel passes is the go flag, which run sets only after processing succeeds.
		this.showDialog();
		return this.go;
	}
	
	public void run()
	{
		try
		{
			// The IP and port are trimmed and passed as text; they are parsed only during
			// processing, which is where an UnknownHostException or NumberFormatException can come
			// from.
			this.data.setVerifyGaps(this.gaps.isSelected());
			this.data.setVerifyRemove(this.remove.isSelected());
			this.data.setVerifyRetrieve(this.retrieve.isSelected());
			this.data.setVerifyRetrieveIP(this.ip.getText().trim());
			this.data.setVerifyRetrievePort(this.port.getText().trim());
			this.data.setVerifyTransferred(this.trans.isSelected());
			MetFileRegenerator.processVerification(this.data);
			this.go = true;
			// Clears the runner reference after a successful pass.
			this.runner = null;
		}
		catch (UnknownHostException e)
		{
			// Each handler clears the thread's interrupt flag before showing its modal error
			// dialog.
			Thread.interrupted();
			JOptionPane.showMessageDialog(this.frame, this.getString("viewEditIPError"), this.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		catch (NumberFormatException e)
		{
			Thread.interrupted();
			JOptionPane.showMessageDialog(this.frame, this.getString("viewEditPortError"), this.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			Thread.interrupted();
			// The exception message is used as a resource key, so the error text is shown in the
			// current language.
			JOptionPane.showMessageDialog(this.frame, this.getString(e.getMessage()), this.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		catch (Throwable t)
		{
			Thread.interrupted();
			// Any other failure shows a crash report and ends the program with status 1.
			CrashReporter.showCrashMessage(this.frame, MFR.VERSION, MFR.LOG, t, "bugs@mfr.example");
			System.exit(1);
		}
		// Reached after success and after each handled error; go stays unset on errors, so
		// validateContents then fails.
		this.hideDialog();
	}
	
	public void stateChanged(ChangeEvent evt)
	{
		if (evt.getSource() == this.remove)
		{
			// Remove and retrieve exclude each other; checking remove unchecks retrieve and
			// disables the IP and port fields.
			if (this.remove.isSelected())
			{
				this.retrieve.setSelected(false);
				this.ip.setEnabled(false);
				this.ipLabel.setEnabled(false);
				this.port.setEnabled(false);
				this.portLabel.setEnabled(false);
			}
		}
		else if (evt.getSource() == this.retrieve)
		{
			// The IP and port fields are enabled only while retrieve is checked.
			if (this.retrieve.isSelected())
			{
				this.remove.setSelected(false);
				this.ip.setEnabled(true);
				this.ipLabel.setEnabled(true);
				this.port.setEnabled(true);
				this.portLabel.setEnabled(true);
			}
			else
			{
				this.ip.setEnabled(false);
				this.ipLabel.setEnabled(false);
				this.port.setEnabled(false);
				this.portLabel.setEnabled(false);
			}
		}
		else if (evt.getSource() == this.gaps)
		{
			// The gap check needs the transferred fix, so checking gaps also checks trans.
			if (this.gaps.isSelected())
				this.trans.setSelected(true);
		}
		else if (evt.getSource() == this.trans)
		{
			// While gaps is checked, unchecking trans checks it again at once.
			if (this.gaps.isSelected())
				this.trans.setSelected(true);
		}
	}
	
	public void setLanguage()
	{
		this.gaps.setText(this.getString("viewEditCheckGaps"));
		this.gaps.setToolTipText(this.getString("viewEditCheckGapsTip"));
		this.trans.setText(this.getString("viewEditFixTransferred"));
		this.trans.setToolTipText(this.getString("viewEditFixTransferredTip"));
		this.remove.setText(this.getString("viewEditRemoveCrumbs"));
		this.remove.setToolTipText(this.getString("viewEditRemoveCrumbsTip"));
		this.retrieve.setText(this.getString("viewEditRetrieveCrumbs"));
		this.retrieve.setToolTipText(this.getString("viewEditRetrieveCrumbsTip"));
		this.area.setText(this.getString("viewEditOptionsText"));
		this.ipLabel.setText(this.getString("viewEditRetrieveCrumbsIP"));
		this.portLabel.setText(this.getString("viewEditRetrieveCrumbsPort"));
	}
}
