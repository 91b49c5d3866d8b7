/*
 * Acts as the first wizard page, where the user picks one of six operating modes with radio
 * buttons. setWizardObject selects the button that matches the stored mode number. getWizardObject
 * writes the selected button's number back, using 0 for batch, 1 completion, 2 conversion, 3
 * merge, 4 recovery and 5 view/edit. The page never allows going back and accepts any state as
 * valid.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class MFRStartPanel extends AbstractWizardPanel {
    private MFRWizardObject data;
    private JRadioButton batch = new JRadioButton();
    private JRadioButton completion = new JRadioButton();
    private JRadioButton conversion = new JRadioButton();
    private JRadioButton merge = new JRadioButton();
    private JRadioButton recovery = new JRadioButton();
    private JRadioButton verification = new JRadioButton();
    private JTextArea area = new JTextArea();
    /**
     * Groups all six buttons, so selecting one deselects the others.
     */
    private ButtonGroup options;
    private GridBagConstraints c = new GridBagConstraints();

    public MFRStartPanel() {
        setLayout(new GridBagLayout());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        options = new ButtonGroup();
        options.add(batch);
        options.add(completion);
        options.add(conversion);
        options.add(merge);
        options.add(recovery);
        options.add(verification);
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10,10,10,10);
        add(area, c);
        // Each option row gets weighty 1, so spare height is shared equally among the rows.
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 1;
        c.gridx = 0;
        c.weighty = 1;
        c.weightx = 1;
        // The user cannot choose batch mode, but its button still shows as selected when the
        // stored mode is 0.
        batch.setEnabled(false);
        add(batch, c);
        c.gridy++;
        add(completion, c);
        c.gridy++;
        add(conversion, c);
        c.gridy++;
        add(merge, c);
        c.gridy++;
        add(recovery, c);
        c.gridy++;
        add(verification, c);
    }

    /**
     * As the starting page, it has no previous page.
     */
    public boolean isPrevAvailable() {
        return false;
    }

    public void setWizardObject(WizardObject data) {
        this.data = (MFRWizardObject) data;
        // A mode number with no case here leaves the group's current selection as it is.
        switch (this.data.getSelectedMode()) {
            case MFRWizardObject.BATCH:
                batch.setSelected(true);
                break;
            case MFRWizardObject.COMPLETION:
                completion.setSelected(true);
                break;
            case MFRWizardObject.CONVERSION:
                conversion.setSelected(true);
                break;
            case MFRWizardObject.MERGE:
                merge.setSelected(true);
                break;
            case MFRWizardObject.RECOVERY:
                recovery.setSelected(true);
                break;
            case MFRWizardObject.VIEWEDIT:
                verification.setSelected(true);
                break;
        }
    }

    public WizardObject getWizardObject() {
        // The buttons are checked in a fixed order; if none is selected, the stored mode stays
        // unchanged.
        if (batch.isSelected()) {
            data.setSelectedMode(MFRWizardObject.BATCH);
        }
        else if (completion.isSelected()) {
            data.setSelectedMode(MFRWizardObject.COMPLETION);
        }
        else if (conversion.isSelected()) {
            data.setSelectedMode(MFRWizardObject.CONVERSION);
        }
        else if (merge.isSelected()) {
            data.setSelectedMode(MFRWizardObject.MERGE);
        }
        else if (recovery.isSelected()) {
            data.setSelectedMode(MFRWizardObject.RECOVERY);
        }
        else if (verification.isSelected()) {
            data.setSelectedMode(MFRWizardObject.VIEWEDIT);
        }
        return data;
    }

    /**
     * Any state, including no selection, is accepted; the mode is read only through
     * getWizardObject.
     */
    public boolean validateContents() {
        return true;
    }

    public void setLanguage() {
        area.setText(getString("mainText"));
        batch.setText(getString("batchMode"));
        batch.setToolTipText(getString("batchToolTip"));
        completion.setText(getString("completionMode"));
        completion.setToolTipText(getString("completionToolTip"));
        conversion.setText(getString("conversionMode"));
        conversion.setToolTipText(getString("conversionToolTip"));
        merge.setText(getString("mergeMode"));
        merge.setToolTipText(getString("mergeToolTip"));
        recovery.setText(getString("recoveryMode"));
        recovery.setToolTipText(getString("recoveryToolTip"));
        // The verification button carries the view/edit texts and maps to mode 5.
        verification.setText(getString("viewEditMode"));
        verification.setToolTipText(getString("viewEditToolTip"));
    }
}
