/*
 * Lets the user choose the working temp directory by typing a path or browsing for one.
 * setWizardObject fills the field from the wizard object's temp dir and falls back to the
 * configured default if there is none. validateContents accepts the field only if it names an
 * existing directory, then stores it both in the configuration and in the wizard object. The
 * browse button opens a directory-only chooser, which is created on first use and reused
 * afterwards.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class MFRTempDirectoryPanel extends AbstractWizardPanel implements ActionListener {
    private MFRWizardObject wizObj;
    /**
     * Holds the last path checked by validateContents, whether or not it was accepted.
     */
    private File temp;
    private JFileChooser fc;
    private JFrame frame;
    private GridBagConstraints c = new GridBagConstraints();
    private JButton browse = new JButton();
    private JLabel spacer = new JLabel();
    private JLabel spacer2 = new JLabel();
    private JLabel label = new JLabel();
    private JTextArea area = new JTextArea();
    private JTextField field = new JTextField(20);

    public MFRTempDirectoryPanel(JFrame frame) {
        this.frame = frame;
        setLayout(new GridBagLayout());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        browse.addActionListener(this);
        browse.setActionCommand("browse");
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        c.weightx = 1;
        add(area, c);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 1;
        c.gridx = 0;
        c.weighty = 1;
        c.gridwidth = 1;
        // Rows below the text use only a left inset; the browse button at gridx 1 shares row 3
        // with the field.
        c.insets = new Insets(0, 10, 0, 0);
        add(spacer, c);
        c.gridy = 2;
        c.weighty = 0;
        add(label, c);
        c.gridy = 3;
        add(field, c);
        c.gridx = 1;
        c.weightx = 0;
        c.insets = new Insets(0, 10, 0, 10);
        add(browse, c);
        c.gridy = 4;
        c.weighty = 1;
        add(spacer2, c);
    }

    /**
     * Registered only on the browse button, so every event opens the chooser.
     */
    public void actionPerformed(ActionEvent evt) {
        if (fc == null) {
            // The chooser first opens at whatever path the field holds, and later opens follow the
            // field again through setCurrentDirectory.
            fc = new JFileChooser(field.getText());
            fc.setDialogTitle(getString("tempDirectory"));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        else {
        	fc.setCurrentDirectory(new File(field.getText()));
        }
        int returnVal = fc.showOpenDialog(this);
        // Cancelling or closing the chooser leaves the field as it was.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            field.setText(fc.getSelectedFile().toString());
        }
    }

    public void setWizardObject(WizardObject wizObj) {
        this.wizObj = (MFRWizardObject) wizObj;
        if (this.wizObj.getTempDir() != null) {
            field.setText(this.wizObj.getTempDir().toString());
        }
        else {
            field.setText(MFRConfig.getDefault().getTempDir().toString());
        }
    }

    public WizardObject getWizardObject() {
        return wizObj;
    }

    public boolean validateContents() {
        temp = new File(field.getText());
        if (temp.isDirectory()) {
            // Stored through the same configuration accessor that setWizardObject reads as its
            // fallback.
            MFRConfig.getDefault().setTempDir(temp);
            wizObj.setTempDir(temp);
            return true;
        }
        JOptionPane.showMessageDialog(frame, getString("tempDirectoryError"), getString("error"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    public void setLanguage() {
        area.setText(getString("tempDirectoryText"));
        browse.setText(getString("browse"));
        browse.setToolTipText(getString("browseTip"));
        // The chooser exists only after the first browse, so only from then on is its title
        // refreshed here.
        if (fc != null) {
            fc.setDialogTitle(getString("tempDirectory"));
        }
        field.setToolTipText(getString("tempDirectoryFieldTip"));
        label.setText(getString("tempDirectory"));
    }
}
