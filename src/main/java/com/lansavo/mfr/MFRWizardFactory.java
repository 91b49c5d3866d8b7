/*
 * Maps a wizard context's selected mode and step position to a panel, building each panel on first
 * request and reusing that instance afterwards. getPanel reads the mode and position from the
 * MFRWizardObject, picks that mode's step sequence and delegates to a per-panel getter; each
 * getter constructs its panel (passing the frame to those whose constructors take one) and gives
 * it the current LanguageLoader. setLanguageLoader stores the loader for panels built later and
 * pushes it to panels already built, so the order of the two calls does not matter. In all six
 * modes, step 0 is the start panel and step 1 the temp directory panel.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.LanguageLoader;
import com.lansavo.wizard.WizardFactory;
import com.lansavo.wizard.WizardObject;
import com.lansavo.wizard.WizardPanel;

import javax.swing.JFrame;

/**
 * WizardFactory implementation.
 *
 **/
public class MFRWizardFactory implements WizardFactory {

	/**
	 * Parent frame handed to panel constructors that accept one; fixed by the constructor.
	 */
	private JFrame frame;
	/**
	 * Loader last given to setLanguageLoader; null before that call, so a panel built earlier
	 * first receives null and gets the real loader when setLanguageLoader propagates it.
	 */
	private LanguageLoader langy;

	// Batch
	private MFRBatchPanel batch;

	// Candidate
	private MFRCandidatePanel candidate;

	// Completion
	private MFRCompletionFinishPanel completionFinish;
	private MFRCompletionOptionsPanel completionOptions;

	// Conversion
	private MFRConversionFinishPanel conversionFinish;
	private MFRConversionOptionsPanel conversionOptions;

	// Merge
	private MFRMergeDestinationPanel mergeDestination;
	private MFRMergeFinishPanel mergeFinish;
	private MFRMergeOptionsPanel mergeOptions;
	private MFRMergeSourcePanel mergeSource;

	// File selection
	private MFRMetFilePanel metFile;
	private MFRPartFilePanel partFile;

	// Recovery
	private MFRRecoveryFinishPanel recoveryFinish;
	private MFRRecoveryOptionsPanel recoveryOptions;

	// General
	private MFRStartPanel start;
	private MFRTempDirectoryPanel tempDirectory;

	// ViewEdit
	private MFRViewEditFinishPanel viewEditFinish;
	private MFRViewEditOnePanel viewEditOne;
	private MFRViewEditTwoPanel viewEditTwo;

	/**
	 * Creates a new instance.
	 * @param frame The frame used by panels for dialogs.
	 */
	public MFRWizardFactory(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * @return The panel associated with specified selectedMode and position.
	 */
	public WizardPanel getPanel(WizardObject context) {
		// The cast requires the context to be an MFRWizardObject; any other WizardObject subtype
		// throws ClassCastException here.
		MFRWizardObject obj = (MFRWizardObject) context;

		// Each mode has its own step list, so one position means different panels: position 3 is
		// the merge source panel in MERGE but the recovery options panel in RECOVERY. A position
		// beyond a mode's list falls through to break and ends at the null return.
		switch (obj.getSelectedMode()) {
			// Batch has three steps, positions 0 to 2.
			case MFRWizardObject.BATCH: // Batch
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getBatchPanel();
				}
				break;

			// Completion and Recovery both take a .part file at position 2, sharing one part file
			// panel instance.
			case MFRWizardObject.COMPLETION: // Completion mode
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getPartFilePanel();
					case 3:
						return getCompletionOptionsPanel();
					case 4:
						return getCompletionFinishPanel();
				}
				break;

			// Conversion and View/Edit both start from a .met file at position 2, sharing one met
			// file panel instance.
			case MFRWizardObject.CONVERSION: // Conversion Mode
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getMetFilePanel();
					case 3:
						return getConversionOptionsPanel();
					case 4:
						return getConversionFinishPanel();
				}
				break;

			// Merge has six steps; the destination is chosen before the source.
			case MFRWizardObject.MERGE: // Merge Mode
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getMergeDestinationPanel();
					case 3:
						return getMergeSourcePanel();
					case 4:
						return getMergeOptionsPanel();
					case 5:
						return getMergeFinishPanel();
				}
				break;

			// Recovery inserts the candidate panel between options and finish, giving six steps.
			case MFRWizardObject.RECOVERY: // Recovery Mode
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getPartFilePanel();
					case 3:
						return getRecoveryOptionsPanel();
					case 4:
						return getCandidatePanel();
					case 5:
						return getRecoveryFinishPanel();
				}
				break;

			case MFRWizardObject.VIEWEDIT: // View/Edit Mode
				switch (obj.getPosition()) {
					case 0:
						return getStartPanel();
					case 1:
						return getTempDirectoryPanel();
					case 2:
						return getMetFilePanel();
					case 3:
						return getViewEditOnePanel();
					case 4:
						return getViewEditTwoPanel();
					case 5:
						return getViewEditFinishPanel();
				}
				break;
		} // End selectedMode switch

		// Reached for a mode value outside the six constants or a position outside the chosen
		// mode's range; callers receive null, not an exception.
		return null;
	}

	/**
	 * @return batch panel.
	 */
	private WizardPanel getBatchPanel() {
		return batch;
	}

	/**
	 * @return candidate panel.
	 */
	protected WizardPanel getCandidatePanel() {
		// First call builds the panel with the frame and the current loader; later calls return
		// the same object, so whatever the panel holds is kept when the user moves between steps.
		if (candidate == null) {
			candidate = new MFRCandidatePanel(frame);
			candidate.setLanguageLoader(langy);
		}
		return candidate;
	}

	/**
	 * @return completion finish panel.
	 */
	private WizardPanel getCompletionFinishPanel() {
		if (completionFinish == null) {
			// Finish panels and the start panel are built without the frame.
			completionFinish = new MFRCompletionFinishPanel();
			completionFinish.setLanguageLoader(langy);
		}
		return completionFinish;
	}

	/**
	 * @return completion options panel.
	 */
	protected WizardPanel getCompletionOptionsPanel() {
		// Protected, so a subclass may override which completion options panel is supplied.
		if (completionOptions == null) {
			completionOptions = new MFRCompletionOptionsPanel(frame);
			completionOptions.setLanguageLoader(langy);
		}
		return completionOptions;
	}

	/**
	 * @return conversion finish panel.
	 */
	private WizardPanel getConversionFinishPanel() {
		if (conversionFinish == null) {
			conversionFinish = new MFRConversionFinishPanel();
			conversionFinish.setLanguageLoader(langy);
		}
		return conversionFinish;
	}

	/**
	 * @return conversion options panel.
	 */
	protected WizardPanel getConversionOptionsPanel() {
		if (conversionOptions == null) {
			conversionOptions = new MFRConversionOptionsPanel(frame);
			conversionOptions.setLanguageLoader(langy);
		}
		return conversionOptions;
	}

	/**
	 * @return merge destination panel.
	 */
	private WizardPanel getMergeDestinationPanel() {
		if (mergeDestination == null) {
			mergeDestination = new MFRMergeDestinationPanel(frame);
			mergeDestination.setLanguageLoader(langy);
		}
		return mergeDestination;
	}

	/**
	 * @return merge finish panel.
	 */
	private WizardPanel getMergeFinishPanel() {
		if (mergeFinish == null) {
			mergeFinish = new MFRMergeFinishPanel();
			mergeFinish.setLanguageLoader(langy);
		}
		return mergeFinish;
	}

	/**
	 * @return merge options panel.
	 */
	private WizardPanel getMergeOptionsPanel() {
		if (mergeOptions == null) {
			mergeOptions = new MFRMergeOptionsPanel(frame);
			mergeOptions.setLanguageLoader(langy);
		}
		return mergeOptions;
	}

	/**
	 * @return merge source panel.
	 */
	private WizardPanel getMergeSourcePanel() {
		if (mergeSource == null) {
			mergeSource = new MFRMergeSourcePanel(frame);
			mergeSource.setLanguageLoader(langy);
		}
		return mergeSource;
	}

	/**
	 * @return .met file panel.
	 */
	protected WizardPanel getMetFilePanel() {
		if (metFile == null) {
			metFile = new MFRMetFilePanel(frame);
			metFile.setLanguageLoader(langy);
		}
		return metFile;
	}

	/**
	 * @return .part panel.
	 */
	protected WizardPanel getPartFilePanel() {
		if (partFile == null) {
			partFile = new MFRPartFilePanel(frame);
			partFile.setLanguageLoader(langy);
		}
		return partFile;
	}

	/**
	 * @return recovery finish panel.
	 */
	private WizardPanel getRecoveryFinishPanel() {
		if (recoveryFinish == null) {
			recoveryFinish = new MFRRecoveryFinishPanel();
			recoveryFinish.setLanguageLoader(langy);
		}
		return recoveryFinish;
	}

	/**
	 * @return recovery options panel.
	 */
	protected WizardPanel getRecoveryOptionsPanel() {
		if (recoveryOptions == null) {
			recoveryOptions = new MFRRecoveryOptionsPanel(frame);
			recoveryOptions.setLanguageLoader(langy);
		}
		return recoveryOptions;
	}

	/**
	 * @return start panel.
	 */
	public WizardPanel getStartPanel() {
		// Shared by all six modes at position 0, so one instance serves whichever mode is chosen.
		if (start == null) {
			start = new MFRStartPanel();
			start.setLanguageLoader(langy);
		}
		return start;
	}

	/**
	 * @return tempDirectory panel.
	 */
	private WizardPanel getTempDirectoryPanel() {
		// Shared by all six modes at position 1.
		if (tempDirectory == null) {
			tempDirectory = new MFRTempDirectoryPanel(frame);
			tempDirectory.setLanguageLoader(langy);
		}
		return tempDirectory;
	}

	/**
	 * @return view/edit finish panel.
	 */
	private WizardPanel getViewEditFinishPanel() {
		if (viewEditFinish == null) {
			viewEditFinish = new MFRViewEditFinishPanel();
			viewEditFinish.setLanguageLoader(langy);
		}
		return viewEditFinish;
	}

	/**
	 * @return view/edit step one panel.
	 */
	private WizardPanel getViewEditOnePanel() {
		if (viewEditOne == null) {
			viewEditOne = new MFRViewEditOnePanel(frame);
			viewEditOne.setLanguageLoader(langy);
		}
		return viewEditOne;
	}

	/**
	 * @return view/edit step two panel.
	 */
	private WizardPanel getViewEditTwoPanel() {
		if (viewEditTwo == null) {
			viewEditTwo = new MFRViewEditTwoPanel(frame);
			viewEditTwo.setLanguageLoader(langy);
		}
		return viewEditTwo;
	}

	/**
	 * Sets LanguageLoader and propagates it to contained panels.
	 * @param langy GUI string resources.
	 */
	public void setLanguageLoader(LanguageLoader langy) {
		// Stored first so that panels the lazy getters create after this call also pick up the
		// loader.
		this.langy = langy;

		// Propagate to active panels
		if (batch != null) batch.setLanguageLoader(langy);
		// The null checks update only panels already built; the others take the loader from the
		// field when their getter first creates them.
		if (candidate != null) candidate.setLanguageLoader(langy);
		if (completionFinish != null) completionFinish.setLanguageLoader(langy);
		if (completionOptions != null) completionOptions.setLanguageLoader(langy);
		if (conversionFinish != null) conversionFinish.setLanguageLoader(langy);
		if (conversionOptions != null) conversionOptions.setLanguageLoader(langy);
		if (mergeDestination != null) mergeDestination.setLanguageLoader(langy);
		if (mergeFinish != null) mergeFinish.setLanguageLoader(langy);
		if (mergeOptions != null) mergeOptions.setLanguageLoader(langy);
		if (mergeSource != null) mergeSource.setLanguageLoader(langy);
		if (metFile != null) metFile.setLanguageLoader(langy);
		if (partFile != null) partFile.setLanguageLoader(langy);
		if (recoveryFinish != null) recoveryFinish.setLanguageLoader(langy);
		if (recoveryOptions != null) recoveryOptions.setLanguageLoader(langy);
		if (tempDirectory != null) tempDirectory.setLanguageLoader(langy);
		if (start != null) start.setLanguageLoader(langy);
		if (viewEditFinish != null) viewEditFinish.setLanguageLoader(langy);
		if (viewEditOne != null) viewEditOne.setLanguageLoader(langy);
		if (viewEditTwo != null) viewEditTwo.setLanguageLoader(langy);
	}
}
