/*
 * Contract for one wizard page. Wizard displays getComponent, enables its buttons from the two
 * availability checks and calls validateContents before moving forward. It passes the shared
 * WizardObject through setWizardObject and calls panelInstalled once the page is displayed.
 */
package com.lansavo.wizard;

import javax.swing.JComponent;

public interface WizardPanel extends Multilingual
{
	/**
	 * Must not return null on a displayed panel, because Wizard reads it on every button press.
	 * This includes the start panel, which Wizard never hands an object.
	 */
	public abstract WizardObject getWizardObject();

	public abstract void setWizardObject(WizardObject wiz) throws WizardException;

	/**
     * Is called by the <code>Wizard</code> to indicate that the
     * <code>WizardPanel</code> is now on the screen.
	 * <p>
	 * Useful for doing post-setup routines like focus requesting.
	 * </p>
	 */
	void panelInstalled();

	/**
	 * Indicates whether the next button should be enabled while this panel
	 * is displayed.
	 *
	 * @return <code>true</code> if the next button should be an option
	 */
	public abstract boolean isNextAvailable();

	/**
	 * Indicates whether the prev button should be enabled while this panel
	 * is displayed.
	 *
	 * @return <code>true</code> if the prev button should be an option
	 */
	public abstract boolean isPrevAvailable();

	/**
	 * Checks all input fields. Is called when the next button is pressed.
	 *
	 * <p>
	 * This method should also display appropriate information for any invalid
	 * fields.
	 * </p>
	 *
	 * @return <code>true</code> if all data is valid
	 */
	public abstract boolean validateContents();

	public abstract void setLanguageLoader(LanguageLoader loader);

	/**
	 * Provides a <code>Component</code> of the <code>WizardPanel</code>
	 * for display in the <code>Wizard</code> window, along with the rest of
	 * the wizard buttons and elements.
	 *
	 * @return The component for this <code>WizardPanel</code>
	 */
	public abstract JComponent getComponent();
}
