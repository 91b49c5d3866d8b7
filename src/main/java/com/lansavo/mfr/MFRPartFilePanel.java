/*
 * Lists the recoverable candidates found in the wizard's temp directory and stores the user's pick
 * as the part file. setWizardObject rebuilds the list each time it receives the wizard object. It
 * lists subdirectories other than four reserved names, single-dot ".part" files, and one
 * "prefix.*.part" entry for each group of multi-dot ".part" files. validateContents maps the
 * selected entry back to a File under the same temp directory, turning a group entry into that
 * group's ".1.part" member. setLanguage fills in the instruction text.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardException;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class MFRPartFilePanel extends AbstractWizardPanel {
    private MFRWizardObject wizObj;
    private DefaultListModel model = new DefaultListModel();
    private JFrame frame;
    private JList list = new JList(model);
    private JScrollPane scroll = new JScrollPane(list);
    private JTextArea area = new JTextArea();
    private GridBagConstraints c = new GridBagConstraints();
    /**
     * Serves as a set of prefixes already listed, so each group of split part files appears only
     * once; only its keys are read.
     */
    private HashMap map = new HashMap();

    public MFRPartFilePanel(JFrame frame) {
        this.frame = frame;
        setLayout(new GridBagLayout());
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        c.weightx = 1;
        // Row 0 holds the instructions with no vertical weight; the list below gets weighty 1, so
        // it takes all the extra height.
        add(area, c);
        c.weighty = 1;
        c.gridy = 1;
        add(scroll, c);
    }

    public void setWizardObject(WizardObject wizObj) throws WizardException {
        this.wizObj = (MFRWizardObject) wizObj;
        model.clear();
        File[] files = this.wizObj.getTempDir().listFiles();
        if (files != null) {
            String file;
            String prefix;
            // Sorting by pathname keeps the list order stable, since listFiles itself returns
            // entries in no particular order.
            Arrays.sort(files);
            map.clear();
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    file = files[i].getName();
                    if (!file.equals("MFR_backup") && !file.equals("MFR_cache") && !file.equals("split") && !file.equals("temp_BT")) {
                        model.addElement(file);
                    }
                }
                else {
                    if (files[i].getName().toLowerCase().endsWith(".part")) {
                        file = files[i].getName();
                        // One dot means a plain "name.part". For example, "movie.1.part" and
                        // "movie.2.part" both reduce to the prefix "movie" and yield a single
                        // "movie.*.part" entry.
                        if (file.indexOf(".") == file.lastIndexOf(".")) {
                            model.addElement(file);
                        }
                        else {
                            prefix = file.substring(0, file.indexOf("."));
                            if (map.get(prefix) == null) {
                                model.addElement(prefix+".*.part");
                                map.put(prefix, prefix);
                            }
                        }
                    }
                }
            }
        }
        // Covers both a temp directory that could not be listed (listFiles returned null) and one
        // with nothing listable; the exception reaches the caller after the dialog closes.
        if (model.isEmpty()) {
            JOptionPane.showMessageDialog(frame, getString("partFileError"), getString("error"), JOptionPane.ERROR_MESSAGE);
            throw new WizardException();
        }
    }

    public WizardObject getWizardObject() {
        return wizObj;
    }

    public boolean validateContents() {
        if (list.getSelectedIndex() == -1) {
            JOptionPane.showMessageDialog(frame, getString("selectionError"), getString("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            String file = list.getSelectedValue().toString();
            File f = new File(wizObj.getTempDir(), file);
            // A real directory whose name happens to end in ".*.part" is taken as it is, not
            // expanded into a ".1.part" file.
            if (file.endsWith(".*.part") && !f.isDirectory()) {
                file = file.substring(0, file.indexOf(".*.part"));
                wizObj.setPartFile(new File(wizObj.getTempDir(), file+".1.part"));
            }
            else {
                wizObj.setPartFile(f);
            }
            return true;
        }
        catch (NullPointerException e) {
            JOptionPane.showMessageDialog(frame, getString("partFolderError"), getString("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    public void setLanguage() {
        area.setText(getString("partFileText"));
    }
}
