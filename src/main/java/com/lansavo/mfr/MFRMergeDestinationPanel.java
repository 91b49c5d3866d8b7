/*
 * Met-file selection page that only swaps in the merge-destination prompt text.
 */
package com.lansavo.mfr;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class MFRMergeDestinationPanel extends MFRMetFilePanel {
	public MFRMergeDestinationPanel(JFrame frame) {
		super(frame);
	}
	
	/**
	 * Also stores the chosen met as the merge destination, which the source step and the merge
	 * read; a met that cannot be read or has no gaps is refused.
	 */
	public boolean validateContents() {
		if(!super.validateContents()) return false;
		try {
			data.setMergeDestinationFile(data.getMetFile());
		} catch(Exception e) {
			JOptionPane.showMessageDialog(frame,getString("metFolderError"),getString("error"),JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	public void setLanguage() {
		this.area.setText(getString("mergeDestinationText"));
	}
}
