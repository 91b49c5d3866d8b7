/*
 * Base Swing panel for wizard pages that serves itself as the displayed component and leaves both
 * buttons enabled by default. Setting a LanguageLoader stores it, then calls the subclass's
 * setLanguage before revalidating and repainting, so subclasses fill in their text there.
 */
package com.lansavo.wizard;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractWizardPanel extends JPanel implements WizardPanel
{
	private LanguageLoader loader;

	public AbstractWizardPanel(){}

	public final JComponent getComponent(){ return (JComponent)this; }

	public boolean isPrevAvailable(){ return true; }

	public boolean isNextAvailable(){ return true; }

	/**
	 * Is called by the <code>Wizard</code> to indicate that the
	 * <code>WizardPanel</code> is now on the screen.
	 * <p>
	 * Useful for doing post-setup routines like focus requesting.
	 * </p>
	 */
	public void panelInstalled(){}

	protected abstract void setLanguage();

	/**
	 * loader stays null until setLanguageLoader is called.
	 */
	protected final String getString(String s){
		return loader.getString(s);
	} //getString(String)

	protected final String getString(String s, String[] args){
		return loader.getString(s, args);
	} //getString(String, String[])

	public final void setLanguageLoader(LanguageLoader loader){
		this.loader = loader;

		setLanguage();
		validate();
		repaint();
	} //setLanguageLoader(LanguageLoader)
}
