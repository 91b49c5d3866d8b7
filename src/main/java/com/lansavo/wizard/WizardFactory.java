package com.lansavo.wizard;

/**
 * Describes a translation between a <code>WizardObject</code> and an
 * appropriate <code>WizardPanel</code> in a wizarding process.
 */
public interface WizardFactory extends Multilingual
{
	/**
	 * Returns a <code>WizardPanel</code> that corresponds to the supplied
	 * <code>WizardObject</code>.
	 *
	 * @param wizObj The <code>WizardObject</code> from which to make a
	 * <code>WizardPanel</code> from
	 * @return A <code>WizardPanel</code> of the appropriate type for the
	 * supplied information
	 */
	public abstract WizardPanel getPanel(WizardObject wizObj);

	/**
	 * Returns the initial <code>WizardPanel</code> to display in a wizarding process.
	 *
	 * @return The opening panel to the <code>Wizard</code>
	 */
	public abstract WizardPanel getStartPanel();
}
