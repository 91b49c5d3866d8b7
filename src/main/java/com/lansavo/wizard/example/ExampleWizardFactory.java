/*
 * Factory that returns one lazily built ExampleWizardPanel for any wizard position, giving that
 * panel the stored language loader when it is first built.
 */
package com.lansavo.wizard.example;

import com.lansavo.wizard.LanguageLoader;
import com.lansavo.wizard.WizardFactory;
import com.lansavo.wizard.WizardObject;
import com.lansavo.wizard.WizardPanel;

/**
 * This class shows you how to setup your own wizard.
 */
public final class ExampleWizardFactory implements WizardFactory {
    /** Keep a reference to the language loader we were given. */
    private LanguageLoader langy;
    /** This wizard has a single panel and no flow logic at this time. */
    private ExampleWizardPanel panel;

    /**
     * {@inheritDoc}
     */
    public WizardPanel getPanel(final WizardObject wizObj) {
        // There are no case labels, so every position falls to default and gets the same panel.
        switch (wizObj.getPosition()) {
            // there is only one panel for this wizard
             default:
                return getStartPanel();
        }
    }

    /**
     * {@inheritDoc}
     */
    public WizardPanel getStartPanel() {
        if (panel == null) {
            // setup the starting panel and pass along language references
            panel = new ExampleWizardPanel();
            // The loader is handed over only here, so a loader set after the first call never
            // reaches the cached panel.
            panel.setLanguageLoader(langy);
        }

        return panel;
    }

    /**
     * {@inheritDoc}
     */
    public void setLanguageLoader(final LanguageLoader langy) {
        this.langy = langy;
    }
}
