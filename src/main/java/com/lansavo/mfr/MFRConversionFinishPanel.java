/*
 * Finish page whose only change is the conversion-finished text key.
 */
package com.lansavo.mfr;

public class MFRConversionFinishPanel extends AbstractMFRFinishPanel {
	public MFRConversionFinishPanel() {
		textKey = "conversionFinishedText";
	}
}
