/*
 * Met-file selection page that only swaps in the merge-destination prompt text.
 */
package com.lansavo.mfr;

import javax.swing.JFrame;

public class MFRMergeDestinationPanel extends MFRMetFilePanel {
	public MFRMergeDestinationPanel(JFrame frame) {
		super(frame);
	}
	
	public void setLanguage() {
		this.area.setText(getString("mergeDestinationText"));
	}
}
