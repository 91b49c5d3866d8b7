/*
 * Carries the wizard's position, starting at 0, which Wizard shifts by one per next or prev and
 * which a factory reads to choose a panel. The accessors are final, so subclasses can add data but
 * cannot change how position is stored.
 */
package com.lansavo.wizard;

/**
 * Object that holds information for a <code>Wizard</code>.
 * <p>
 * A <code>WizardObject</code> is best used when it has the ability to provide
 * complete knowledge to a <code>WizardPanel</code>. This includes:
 * <ol>
 *    <li> Where we are in the <code>Wizard</code> processing order
 *    <li> What input and output elements exist
 *    <li> etc.
 * </ol>
 * </p>
 * <p>
 * The <code>Wizard</code> requires a <code>WizardFactory</code>. With the
 * combination of these three types, wizards can be created based on
 * previously saved object-information. Like a server and it's client there
 * should be no information held.
 * </p>
 *
 * This class is not abstract because there are no methods that should be overridden.
 */
public class WizardObject{
	private int position = 0; //Start

	public final int getPosition(){ return this.position; }
	public final void setPosition(int place){
		this.position = place;
	} //setPosition(int)
} //class WizardObject
