/*
 * Finish panel for view/edit mode, differing only in its message key.
 */
package com.lansavo.mfr;

public class MFRViewEditFinishPanel extends AbstractMFRFinishPanel {
    public MFRViewEditFinishPanel() {
        textKey = "viewEditFinishedText";
    }
}
