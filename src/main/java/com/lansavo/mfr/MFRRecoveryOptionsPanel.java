/*
 * Collects recovery options for the chosen part file, then runs the recovery or restores a backup.
 * setWizardObject loads the backup hash cache from the temp directory's "MFR_backup" folder and
 * enables each checkbox only where it applies to the part file. validateContents copies the
 * checkbox states into the wizard object and by default opens the inherited progress dialog. It
 * then returns the inherited go flag, which run sets when it succeeds.
 */
package com.lansavo.mfr;

import com.lansavo.overnet.MetFileObject;
import com.lansavo.util.CrashReporter;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MFRRecoveryOptionsPanel extends AbstractMFRWizardPanel {
    /**
     * Static, so entries loaded by one panel stay visible to every instance; lookups use the part
     * File as the key.
     */
    private static HashMap backupCache = new HashMap();
    private GridBagConstraints c = new GridBagConstraints();
    private JTextArea area = new JTextArea();
    private JCheckBox backup = new JCheckBox();
    private JCheckBox chunks = new JCheckBox();
    private JCheckBox oldMets = new JCheckBox();
    private JCheckBox partFilt = new JCheckBox();
    private JCheckBox split = new JCheckBox();
    private JCheckBox truncate = new JCheckBox();
    private JLabel spacer = new JLabel();
    private JLabel spacer2 = new JLabel();

    public MFRRecoveryOptionsPanel(JFrame frame) {
        super(frame);
        setLayout(new GridBagLayout());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        add(area, c);
        c.gridy++;
        c.weighty = 1;
        // The empty labels above and below the checkboxes have weighty 1, so they take the spare
        // height and keep the options vertically centred.
        add(spacer, c);
        c.gridy++;
        c.weighty = 0;
        add(truncate, c);
        c.gridy++;
        add(split, c);
        c.gridy++;
        add(chunks, c);
        c.gridy++;
        add(oldMets, c);
        c.gridy++;
        add(partFilt, c);
        c.gridy++;
        add(backup, c);
        c.gridy++;
        c.weighty = 1;
        add(spacer2, c);
    }

    public void setWizardObject(WizardObject data) {
        this.data = (MFRWizardObject) data;
        MetFileRegenerator.loadHashCache(backupCache, new File(this.data.getTempDir(), "MFR_backup"));
        // The backup option is offered only when the cache holds an entry for this exact part
        // file; otherwise it is forced off.
        if (backupCache.get(this.data.getPartFile()) != null) {
            backup.setEnabled(true);
            backup.setSelected(this.data.getRecoveryBackup());
        }
        else {
            backup.setEnabled(false);
            backup.setSelected(false);
        }
        chunks.setSelected(this.data.getRecoveryChunks());
        oldMets.setSelected(this.data.getRecoveryOldMets());
        partFilt.setSelected(this.data.getRecoveryPartFilter());
        split.setSelected(this.data.getRecoverySplit());
        File part = this.data.getPartFile();
        String name = part.getName();
        // A single-dot name such as "movie.part" is not part of a split set, so split and truncate
        // are both disabled and cleared.
        if (name.indexOf(".") == name.lastIndexOf(".")) {
            split.setEnabled(false);
            split.setSelected(false);
            truncate.setEnabled(false);
            truncate.setSelected(false);
        }
        else {
            // Split needs the first file of a split set at least 19,456,000 bytes long. For
            // example, a 20,000,000-byte "movie.1.part" qualifies, while "movie.2.part" never
            // does, whatever its size.
            if (name.endsWith(".1.part") && part.length() >= 19456000L)
            {
                split.setEnabled(true);
                split.setSelected(this.data.getRecoverySplit());
            }
            else {
                split.setEnabled(false);
                split.setSelected(false);
            }
            truncate.setEnabled(true);
            truncate.setSelected(this.data.getRecoveryTruncate());
        }
    }

    public WizardObject getWizardObject() {
        return data;
    }

    public boolean validateContents() {
        return validateContents(true);
    }

    protected boolean validateContents(boolean fork) {
        data.setRecoveryBackup(backup.isSelected());
        data.setRecoveryChunks(chunks.isSelected());
        data.setRecoveryOldMets(oldMets.isSelected());
        data.setRecoveryPartFilter(partFilt.isSelected());
        data.setRecoverySplit(split.isSelected());
        // When the truncate box is disabled, the truncate choice already stored in the wizard
        // object is left untouched.
        if (truncate.isEnabled()) {
            data.setRecoveryTruncate(truncate.isSelected());
        }
        // With fork false the options are only stored and no recovery starts.
        if (fork) {
            showDialog();
            return go;
        }
        return true;
    }

    public void run() {
        // The restore path skips regeneration and passes the cached MetFileObject on as the only
        // result.
        if (backup.isEnabled() && backup.isSelected()) {
            File part = data.getPartFile();
            MetFileObject mfo = (MetFileObject) backupCache.get(part);
            data.setMetFileObjects(new MetFileObject[] { mfo});
            go = true;
            hideDialog();
        }
        else {
            try {
                MetFileRegenerator.processRecovery(data);
                go = true;
            }
            catch (IOException e) {
                String error = getString("recoveryError", new String[] { e.getMessage() });
                JOptionPane.showMessageDialog(frame, error, getString("error"), JOptionPane.ERROR_MESSAGE);
            }
            catch (Throwable t) {
                CrashReporter.showCrashMessage(frame, MFR.VERSION, MFR.LOG, t, "bugs@mfr.example");
                System.exit(1);
            }
            // The dialog is hidden both after success and after a reported I/O error.
            hideDialog();
        }
    }

    public void setLanguage() {
        area.setText(getString("recoveryText"));
        split.setText(getString("recoverySplit"));
        split.setToolTipText(getString("recoverySplitTip"));
        chunks.setText(getString("recoveryChunks"));
        chunks.setToolTipText(getString("recoveryChunksTip"));
        oldMets.setText(getString("recoveryOldMets"));
        oldMets.setToolTipText(getString("recoveryOldMetsTip"));
        partFilt.setText(getString("recoveryPartFilter"));
        partFilt.setToolTipText(getString("recoveryPartFilterTip"));
        truncate.setText(getString("recoveryTruncate"));
        truncate.setToolTipText(getString("recoveryTruncateTip"));
        backup.setText(getString("recoveryBackup"));
        backup.setToolTipText(getString("recoveryBackupTip"));
    }
}
