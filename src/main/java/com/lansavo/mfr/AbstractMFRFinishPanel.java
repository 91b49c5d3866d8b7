/*
 * Base for the wizard's closing panels: it shows the image from GUI.getDuke() above a read-only,
 * word-wrapped, transparent text area. setLanguage fills the area from the key in textKey, which
 * subclasses set. Going back is disabled, contents always validate, and returning the wizard
 * object marks it finished.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Abstract class inherited by all MFR finish panels so they don't have to rewrite code
 */
public abstract class AbstractMFRFinishPanel extends AbstractWizardPanel {
	protected JTextArea area = new JTextArea();
	protected MFRWizardObject wizObj;
	protected String textKey = "";
	private GridBagConstraints c = new GridBagConstraints();
	private JLabel dukie = new JLabel(GUI.getDuke());

	public AbstractMFRFinishPanel() {
		setLayout(new GridBagLayout());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(false);
		c.insets = new Insets(10, 10, 10, 10);
		// The first add keeps the default grid row, so the image sits at the top; the same
		// constraints are then reused to place the area in row 1, stretching over spare space.
		add(dukie, c);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridy = 1;
		c.fill = GridBagConstraints.BOTH;
		add(area, c);
	}

	public boolean isPrevAvailable() {
		return false;
	}

	public void setWizardObject(WizardObject wizardObject) {
		// Throws ClassCastException for any other WizardObject type.
		wizObj = (MFRWizardObject) wizardObject;
	}

	public WizardObject getWizardObject() {
		// -1 marks the wizard as finished
		wizObj.setPosition(-1);
		return wizObj;
	}

	public boolean validateContents() {
		return true;
	}

	public void setLanguage() {
		area.setText(getString(textKey));
	}
}
