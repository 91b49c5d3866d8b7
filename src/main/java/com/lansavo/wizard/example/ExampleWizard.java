/*
 * Entry point that builds a Wizard for the default locale, gives it the example factory, sets its
 * title and shows it.
 */
package com.lansavo.wizard.example;

import com.lansavo.wizard.Wizard;

import java.util.Locale;

public final class ExampleWizard {
    /**
     * Hidden constructor for example class.
     */
    private ExampleWizard() {
    }

    /**
     *
     * @param params command line arguments are not supported at this time
     */
    public static void main(final String[] params) {
        // Locale.getDefault() ties the wizard to the JVM's current default locale.
        Wizard wizard = new Wizard(Locale.getDefault());
        wizard.setWizardFactory(new ExampleWizardFactory());
        // set the title of the wizard
        wizard.setWizardTitle("Example Wizzzzard");

        // display the wizard
        wizard.displayWizard();
    }
}
