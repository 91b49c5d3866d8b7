package com.lansavo.wizard;

/**
 * Thrown by a <code>WizardPanel</code> when it cannot accept a
 * <code>WizardObject</code>.
 */
public class WizardException extends Exception{}
