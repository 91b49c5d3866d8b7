/*
 * Shows the outcome message of a recovery run, choosing a text by the wizard object's recovery
 * completion code and inserting the output file path wherever the message takes one.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.WizardObject;

import java.io.File;

public class MFRRecoveryFinishPanel extends AbstractMFRFinishPanel {
    public void setWizardObject(WizardObject wizObj) {
        this.wizObj = (MFRWizardObject) wizObj;
        // The text is built before the output file is cleared, so a later setLanguage call shows
        // an empty string where the path was.
        setLanguage();
        this.wizObj.setCompletionOutputFile(null);
    }

    public void setLanguage() {
        if (wizObj != null) {
            File output = wizObj.getCompletionOutputFile();
            String outputS;
            if (output == null) {
                outputS = "";
            }
            else {
                outputS = output.toString();
            }
            String[] replacements = { outputS };
            // Codes 0 to 4 each pick a message; any other code leaves the area's current text
            // unchanged.
            switch (wizObj.getRecoveryCompletion()) {
                case 0:
                    area.setText(getString("recoveryFinishedText"));
                    break;
                case 1:
                    area.setText(getString("recoveryCompleteDelete", replacements));
                    break;
                case 2:
                    area.setText(getString("recoveryCompleteNoDelete", replacements));
                    break;
                case 3:
                    area.setText(getString("recoveryCompleteDeleteFail", replacements));
                    break;
                case 4:
                    area.setText(getString("recoveryCompleteRenameFail", replacements));
                    break;
            }
        }
        else {
            area.setText(getString("recoveryFinishedText"));
        }
    }
}
