/*
 * Finish page whose only change is the merge-finished text key.
 */
package com.lansavo.mfr;

public class MFRMergeFinishPanel extends AbstractMFRFinishPanel {
	public MFRMergeFinishPanel() {
		textKey = "mergeFinishedText";
	}
}
