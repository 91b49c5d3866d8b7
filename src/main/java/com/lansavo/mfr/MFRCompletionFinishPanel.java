/*
 * Finish page whose only change is the completion-finished text key.
 */
package com.lansavo.mfr;

public class MFRCompletionFinishPanel extends AbstractMFRFinishPanel {
	public MFRCompletionFinishPanel() {
		textKey = "completionFinishedText";
	}
}
