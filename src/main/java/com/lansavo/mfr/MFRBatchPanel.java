/*
 * Batch step of the wizard. Batch mode is switched off in the start panel and the factory never
 * builds this page; it only gives the factory's batch field its type.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardObject;

public class MFRBatchPanel extends AbstractWizardPanel {
	private WizardObject data;

	public void setWizardObject(WizardObject o) {
		data = o;
	}

	public WizardObject getWizardObject() {
		return data;
	}

	public boolean validateContents() {
		return true;
	}

	public void setLanguage() {
	}
}
