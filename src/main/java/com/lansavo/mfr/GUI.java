/*
 * Builds and drives the Swing front end. It loads a language bundle, creates a Wizard whose frame
 * becomes the main window, adds File and Help menus whose actions open modal dialogs built on
 * first use, and starts the wizard with a new MFRWizardObject. The four icons are shared by every
 * instance and are filled by headlessCheck; until then they stay null. Every visible string comes
 * from the LanguageLoader held in langy. Changing language builds a new loader, passes it to the
 * wizard, the factory and the data object, then re-texts each dialog through its own
 * set...Language method, while the options dialog reads and writes the shared MFRConfig default.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.LanguageLoader;
import com.lansavo.wizard.Wizard;
import com.lansavo.wizard.WizardException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * GUI bulder object
 */
public class GUI {
    /**
     * Window icon for the main frame; like the three icons below it, it is assigned only when
     * headlessCheck finds all four resources.
     */
    private static Image icon;
    private static ImageIcon cancelIcon;
    private static ImageIcon okayIcon;
    private static ImageIcon duke;
    /**
     * Set at the end of the constructor; setLanguage reaches the wizard through it.
     */
    private static GUI singleton;
    private MFRWizardFactory wizardFactory;
    private MFRWizardObject data;
    LanguageLoader langy;
    private Wizard wizard;
    /**
     * Sorted locale display names; loadLocales fills it and the language list shows it.
     */
    private DefaultListModel model = new DefaultListModel();
    /**
     * Reused scratch constraints; each create method starts a new instance, and GridBagLayout
     * stores a clone on each add, so later edits to c do not move components already placed.
     */
    private GridBagConstraints c;
    /**
     * One layout manager serves every dialog; it keeps constraints per component, and each dialog
     * holds its own components.
     */
    private GridBagLayout gridbag = new GridBagLayout();
    /**
     * Maps a locale's display name, written in that locale's own language, to its resource bundle;
     * loadLocales builds it.
     */
    HashMap hash;
    private JButton langCancel = new JButton();
    private JButton langOkay = new JButton();
    JDialog aboutDialog;
    JDialog language;
    JDialog optionsDialog;
    JDialog systemDialog;
    JFrame frame;
    private JLabel authorLabel = new JLabel();
    private JLabel languageLabel = new JLabel();
    private JLabel translatorLabel = new JLabel();
    JList list = new JList();
    private JMenuBar menu = new JMenuBar();
    private JMenu file = new JMenu();
    private JMenu help = new JMenu();
    private JScrollPane scroll;
    private JTextArea aboutText = new JTextArea();
    /**
     * Locale of the active language; it starts as the JVM default and setLanguage replaces it.
     */
    Locale current = Locale.getDefault();
    private JLabel javaHomeLabel = new JLabel();
    private JLabel javaVendorLabel = new JLabel();
    private JLabel javaVersionLabel = new JLabel();
    private JLabel osArchLabel = new JLabel();
    private JLabel osNameLabel = new JLabel();
    private JLabel osVersionLabel = new JLabel();
    private JLabel nativeHashLabel = new JLabel();
    /**
     * The four option check boxes mirror MFRConfig: the options action copies the config into them
     * on each opening, and optOkaySelected copies them back.
     */
    JCheckBox saveTempBox = new JCheckBox();
    JCheckBox useNativeBox = new JCheckBox();
    JCheckBox useOldStyleBox = new JCheckBox();
    JCheckBox makeOldBox = new JCheckBox();
    private JButton optOkay = new JButton();
    private JButton optCancel = new JButton();
    private JLabel optLabel = new JLabel();

    /**
     * Initializes static objects.
     */
    protected static void headlessCheck() {
        // Resources are looked up from the classpath root through this class; the icons are
        // assigned only if all four URLs are found, otherwise all four stay as they were.
        try {
            URL dukeUrl = GUI.class.getResource("/icons/DukeBig.gif");
            URL iconUrl = GUI.class.getResource("/icons/mfr.png");
            URL checkUrl = GUI.class.getResource("/icons/Check.gif");
            URL deleteUrl = GUI.class.getResource("/icons/Delete.gif");

            if (dukeUrl != null && iconUrl != null && checkUrl != null && deleteUrl != null) {
                duke = new ImageIcon(dukeUrl);
                icon = Toolkit.getDefaultToolkit().createImage(iconUrl);
                cancelIcon = new ImageIcon(deleteUrl);
                okayIcon = new ImageIcon(checkUrl);
            }
        }
        catch (Error e) {
            // An Error from the toolkit or image classes is logged as a warning, and the method
            // goes on to the stricter test below.
            Logger.global.warning("Possible headless environment");
        }
        try {
            // Creating even an empty ImageIcon needs the AWT image classes; if that throws an
            // Error, the JVM is taken to be unable to show a GUI, the reason is logged and the
            // process exits with status 1.
            if (duke == null) {
                duke = new ImageIcon();
            }
        }
        catch (Error e) {
            Logger.global.severe("\nThe Java VM cannot load properly. This may be ");
            Logger.global.severe("because you are trying to run a\ngraphical ");
            Logger.global.severe("application in a headless environment or the Java");
            Logger.global.severe(" VM cannot connect\nto your X server. If you do ");
            Logger.global.severe("not have a graphical environment then you will ");
            Logger.global.severe("need\nto add the --nogui flag to your command and");
            Logger.global.severe(" see the output of --help for a list\nof command ");
            Logger.global.severe("line options.\n\n");
            Logger.global.log(Level.SEVERE, "Error:", e);
            System.exit(1);
        }
    }

    private AbstractAction about =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Each dialog is built on first use and kept; later openings show the same
                    // instance with its earlier state.
                    if (aboutDialog == null) {
                        createAboutDialog();
                    }
                    aboutDialog.setVisible(true);
                }
            };

    private AbstractAction options =
            new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    if (optionsDialog == null) {
                        createOptionsDialog();
                    }
                    // The check boxes are reset from the config on every opening, so changes left
                    // in a cancelled visit are discarded.
                    MFRConfig config = MFRConfig.getDefault();
                    saveTempBox.setSelected(config.getSaveTemp());
                    useOldStyleBox.setSelected(config.getUseOldStyle());
                    makeOldBox.setSelected(config.getMakeOld());
                    useNativeBox.setSelected(config.getUseNative());
                    optionsDialog.setVisible(true);
                }
            };

    private AbstractAction system =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (systemDialog == null) {
                        createSystemDialog();
                    }
                    systemDialog.setVisible(true);
                }
            };

    private AbstractAction change =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (language == null) {
                        createLanguageDialog();
                    }
                    language.setVisible(true);
                }
            };

    private AbstractAction langOkaySelected =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    String selected = (String) list.getSelectedValue();
                    // The list holds display names. A null selection gets the no-selection
                    // message, a name equal to the current locale's display name gets the
                    // same-language message, and any other name is looked up in hash and applied.
                    if (selected != null &&
                            !selected.equals(current.getDisplayName(current))) {
                        setLanguage((ResourceBundle) hash.get(selected));
                        // The dialog is hidden only after a successful change; after an error it
                        // stays open for another choice.
                        language.setVisible(false);
                    } else {
                        String message;
                        if (selected == null) {
                            message = langy.getString("changeLanguageNoSelection");
                        } else {
                            message = langy.getString("changeLanguageSameLanguage");
                        }
                        JOptionPane.showMessageDialog(frame,
                                message, langy.getString("error"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

    private AbstractAction langCancelSelected =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    language.setVisible(false);
                }
            };

    private AbstractAction optOkaySelected =
            new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    // Copies each check box into the shared default config, then hides the dialog.
                    MFRConfig config = MFRConfig.getDefault();
                    config.setUseOldStyle(useOldStyleBox.isSelected());
                    config.setSaveTemp(saveTempBox.isSelected());
                    config.setMakeOld(makeOldBox.isSelected());
                    config.setUseNative(useNativeBox.isSelected());
                    optionsDialog.setVisible(false);
                }
            };

    private AbstractAction optCancelSelected =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Hides the dialog without touching the config; the boxes are reset from it
                    // the next time the dialog opens.
                    optionsDialog.setVisible(false);
                }
            };

    private AbstractAction exit =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Ends the JVM directly, as closing the main frame does, since it is set to
                    // EXIT_ON_CLOSE.
                    System.exit(0);
                }
            };

    private AbstractAction purge =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    File purgeDir = MFRConfig.getDefault().getTempDir();
                    // The confirmation text takes the temp directory as its argument. Only YES
                    // purges; NO, CANCEL or closing the box do nothing.
                    if (JOptionPane.showConfirmDialog(
                            frame,
                            langy.getString("purgeMessage",
                            new File[]{purgeDir}),
                            langy.getString("purgeTitle"),
                            JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
                        // Asks the config for the directory again instead of reusing purgeDir.
                        MFR.purge(MFRConfig.getDefault().getTempDir(), true);
                    }
                }
            };

    /**
     * Constructor for the GUI object
     *
     * @param metfiletoview  file of the met file to view
     */
    public GUI(File metfiletoview) {
        // Must come first: it creates langy, the wizard and the frame, which the data object and
        // the error dialog below use.
        setupLanguage();
        data = new MFRWizardObject();
        data.setFrame(frame);
        data.setLanguageLoader(langy);
        // With a met file given, the data object is preset to mode 5 at position 3 before display;
        // without one the wizard starts from the new data object as it is.
        if (metfiletoview != null) {
            data.setMetFile(metfiletoview);
            data.setTempDir(MFRConfig.getDefault().getTempDir());
            // met file viewing mode
            data.setSelectedMode(MFRWizardObject.VIEWEDIT);
            data.setPosition(3);
        }
        try {
            wizard.displayWizard(data);
        }
        catch (WizardException we) {
            // A WizardException is handled only when a met file was given: the user sees an error
            // and the wizard is shown again from the start panel with the data object. Without a
            // met file the exception is ignored.
            if (metfiletoview != null) {
                JOptionPane.showMessageDialog(frame,
                        langy.getString("viewMetFileError"),
                        langy.getString("error"), JOptionPane.ERROR_MESSAGE);
                data.setPosition(0);
                try {
                    wizard.displayWizard(data);
                }
                catch (WizardException e) {
                    Logger.global.warning("Cannot show the start panel");
                }
            }
        }
        // Assigned only after the wizard is shown, so setLanguage can rely on it only from this
        // point on.
        singleton = this;
        // Runs after display and fills the model that the language dialog reads when it is first
        // opened.
        loadLocales();
    }

    /**
     * Gets the static Duke icon
     *
     * @return    duke icon
     */
    public static ImageIcon getDuke() {
        // An empty icon if the resources were missing, or null if headlessCheck never ran.
        return duke;
    }

    /**
     * Gets the static cancel icon
     *
     * @return    cancel icon
     */
    public static ImageIcon getCancelIcon() {
        // Null when any of the four icon resources was missing.
        return cancelIcon;
    }

    /**
     * Gets the static okay icon
     *
     * @return    okay icon
     */
    public static ImageIcon getOkayIcon() {
        return okayIcon;
    }

    /**
     * Creates the system dialog
     */
    final void createSystemDialog() {
        // Two-column grid: each row puts a translated caption in column 0 and a value in column 1,
        // and gridy steps after each pair, giving seven rows from 0 to 6.
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(0, 0, 5, 5);
        // Modal and owned by the main frame; the values are read once here, so later changes to
        // them are not shown.
        systemDialog = new JDialog(frame, true);
        systemDialog.setSize(450, 200);
        systemDialog.setLocationRelativeTo(frame);
        systemDialog.getContentPane().setLayout(gridbag);
        systemDialog.getContentPane().add(javaVersionLabel, c);
        c.gridx = 1;
        JLabel javaVersion = new JLabel(System.getProperty("java.version"));
        systemDialog.getContentPane().add(javaVersion, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(javaVendorLabel, c);
        c.gridx = 1;
        JLabel javaVendor = new JLabel(System.getProperty("java.vendor"));
        systemDialog.getContentPane().add(javaVendor, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(javaHomeLabel, c);
        c.gridx = 1;
        JLabel javaHome = new JLabel(System.getProperty("java.home"));
        systemDialog.getContentPane().add(javaHome, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(osNameLabel, c);
        c.gridx = 1;
        JLabel osName = new JLabel(System.getProperty("os.name"));
        systemDialog.getContentPane().add(osName, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(osVersionLabel, c);
        c.gridx = 1;
        JLabel osVersion = new JLabel(System.getProperty("os.version"));
        systemDialog.getContentPane().add(osVersion, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(osArchLabel, c);
        c.gridx = 1;
        JLabel osArch = new JLabel(System.getProperty("os.arch"));
        systemDialog.getContentPane().add(osArch, c);
        c.gridx = 0;
        c.gridy++;
        systemDialog.getContentPane().add(nativeHashLabel, c);
        c.gridx = 1;
        // Shows true or false, whichever MD4 reports for its native code.
        JLabel nativeHash = new JLabel(Boolean.toString(MD4.isNativeAvailable()));
        systemDialog.getContentPane().add(nativeHash, c);
        // The captions start empty and get their text here, the same way they are re-texted after
        // a language change.
        setSystemLanguage();
    }

    /**
     * Creates the options dialog
     */
    final void createOptionsDialog() {
        // The label spans both columns on row 0 with weighty 1, the four check boxes take rows 1
        // to 4 with no extra height, and the two buttons share row 5.
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = 2;
        c.insets = new Insets(0, 5, 5, 5);
        c.weightx = 1;
        c.weighty = 1;
        optionsDialog = new JDialog(frame, true);
        optionsDialog.setSize(450, 220);
        optionsDialog.setLocationRelativeTo(frame);
        optionsDialog.getContentPane().setLayout(gridbag);
        optionsDialog.getContentPane().add(optLabel, c);
        c.gridy++;
        c.weighty = 0;
        optionsDialog.getContentPane().add(saveTempBox, c);
        c.gridy++;
        optionsDialog.getContentPane().add(useOldStyleBox, c);
        c.gridy++;
        optionsDialog.getContentPane().add(makeOldBox, c);
        c.gridy++;
        optionsDialog.getContentPane().add(useNativeBox, c);
        // setAction copies text and icon from the action, which carries neither, so the icon is
        // set after it and the text comes from setOptionsLanguage at the end.
        optOkay.setAction(optOkaySelected);
        optOkay.setIcon(okayIcon);
        c.gridy++;
        // OK anchored south-east in column 0 and Cancel south-west in column 1 pulls the pair
        // together at the bottom centre.
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.weighty = 1;
        optionsDialog.getContentPane().add(optOkay, c);
        optCancel.setAction(optCancelSelected);
        optCancel.setIcon(cancelIcon);
        c.gridx++;
        c.anchor = GridBagConstraints.SOUTHWEST;
        optionsDialog.getContentPane().add(optCancel, c);
        setOptionsLanguage();
    }

    /**
     * The null check lets setLanguage call this before the dialog exists; the texts are then
     * applied when createOptionsDialog builds it.
     */
    private void setOptionsLanguage() {
        if (optionsDialog != null) {
            optionsDialog.setTitle(langy.getString("options"));
            optOkay.setText(langy.getString("ok"));
            optCancel.setText(langy.getString("cancel"));
            optLabel.setText(langy.getString("optionsLabel"));
            saveTempBox.setText(langy.getString("optionsSaveTemp"));
            saveTempBox.setToolTipText(langy.getString("optionsSaveTempTip"));
            makeOldBox.setText(langy.getString("optionsMakeOld"));
            makeOldBox.setToolTipText(langy.getString("optionsMakeOldTip"));
            useNativeBox.setText(langy.getString("optionsNative"));
            useNativeBox.setToolTipText(langy.getString("optionsNativeTip"));
            useOldStyleBox.setText(langy.getString("optionsUseOld"));
            useOldStyleBox.setToolTipText(langy.getString("optionsUseOldTip"));
        }
    }

    /**
     * Same guard as setOptionsLanguage; only the captions change, and the value labels keep the
     * data they were built with.
     */
    private void setSystemLanguage() {
        if (systemDialog != null) {
            systemDialog.setTitle(langy.getString("system"));
            javaVersionLabel.setText(langy.getString("javaVersion"));
            javaVendorLabel.setText(langy.getString("javaVendor"));
            javaHomeLabel.setText(langy.getString("javaHome"));
            osNameLabel.setText(langy.getString("osName"));
            osVersionLabel.setText(langy.getString("osVersion"));
            osArchLabel.setText(langy.getString("osArch"));
            nativeHashLabel.setText(langy.getString("nativeAvail"));
        }
    }

    /**
     * Creates the about dialog
     */
    final void createAboutDialog() {
        // Components are added out of row order: the name row at the top, the scrolling text at
        // gridy 2, and the translator caption at gridy 1; grid positions, not the order of adds,
        // decide the layout.
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        aboutDialog = new JDialog(frame, true);
        aboutDialog.setSize(450, 200);
        aboutDialog.getContentPane().setLayout(gridbag);
        aboutDialog.getContentPane().add(authorLabel, c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.CENTER;
        JLabel author = new JLabel("Alex Sample");
        aboutDialog.getContentPane().add(author, c);

        c.gridy = 2;
        c.gridx = 0;
        c.gridwidth = 2;
        scroll = new JScrollPane(aboutText);
        // Read-only, transparent and word-wrapped, so the text looks like a label yet can scroll
        // inside its 300 by 100 area.
        aboutText.setWrapStyleWord(true);
        aboutText.setLineWrap(true);
        aboutText.setEditable(false);
        aboutText.setOpaque(false);
        scroll.setPreferredSize(new Dimension(300, 100));
        aboutDialog.getContentPane().add(scroll, c);
        c.gridy = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        aboutDialog.getContentPane().add(translatorLabel, c);
        aboutDialog.setLocationRelativeTo(frame);
        setAboutLanguage();
    }

    private void setAboutLanguage() {
        if (aboutDialog != null) {
            aboutDialog.setTitle(langy.getString("about"));
            // The scrolling area shows the bundle's translatedBy text, so it changes with the
            // language.
            aboutText.setText(langy.getString("translatedBy"));
            authorLabel.setText(langy.getString("author"));
            translatorLabel.setText(langy.getString("translator"));
        }
    }

    /**
     * Creates the language dialog
     */
    final void createLanguageDialog() {
        c = new GridBagConstraints();
        language = new JDialog(frame, true);
        // The list shares the model filled by loadLocales, with single selection so OK acts on one
        // name.
        list.setModel(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        langOkay.setAction(langOkaySelected);
        langOkay.setIcon(okayIcon);
        langCancel.setAction(langCancelSelected);
        langCancel.setIcon(cancelIcon);
        scroll = new JScrollPane(list);
        // The list only scrolls vertically.
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        language.setSize(350, 300);
        language.setLocationRelativeTo(frame);
        language.getContentPane().setLayout(gridbag);
        // The label and the list span both columns and fill their cells; only the list has weighty
        // 1, so it takes any extra height. The buttons sit centred in row 2.
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        c.gridwidth = 2;
        c.weightx = 1;
        language.getContentPane().add(languageLabel, c);
        c.gridy = 1;
        c.weighty = 1;
        language.getContentPane().add(scroll, c);
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = 1;
        c.gridy = 2;
        c.weighty = 0;
        language.getContentPane().add(langOkay, c);
        c.gridx = 1;
        language.getContentPane().add(langCancel, c);
        // Runs after setAction, which would otherwise leave the buttons with the action's empty
        // text.
        setLanguageLanguage();
    }

    private void setLanguageLanguage() {
        // There is no null check here, so language must exist when this runs; on the path through
        // the OK button it does.
        languageLabel.setText(langy.getString("chooseLanguage"));
        language.setTitle(langy.getString("chooseLanguage"));
        langOkay.setText(langy.getString("ok"));
        langCancel.setText(langy.getString("cancel"));
    }

    /**
     * Creates the wizard
     */
    private void createWizard() {
        // Builds the wizard for the current locale and takes its frame as the main window; frame
        // stays null until this runs.
        wizard = new Wizard(current);
        wizard.setWizardSize(500, 400);
        wizard.setWizardTitle(MFR.VERSION);
        frame = wizard.getFrame();
        frame.setIconImage(icon);
        // Closing the main window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        wizardFactory = new MFRWizardFactory(frame);
        wizardFactory.setLanguageLoader(langy);
        wizard.setWizardFactory(wizardFactory);
        // Menu items take their labels from each action's NAME; setWizardLanguage sets these, and
        // putValue notifies the items, so they relabel after a language change.
        file.add(change);
        file.add(options);
        file.add(purge);
        file.addSeparator();
        file.add(exit);
        help.add(about);
        help.add(system);
        menu.add(file);
        menu.add(help);
        frame.setJMenuBar(menu);
        setWizardLanguage();
    }

    private void setWizardLanguage() {
        // Also sets the dialog button texts, though createLanguageDialog and createOptionsDialog
        // set them again after setAction.
        file.setText(langy.getString("menuFile"));
        help.setText(langy.getString("menuHelp"));
        langOkay.setText(langy.getString("ok"));
        langCancel.setText(langy.getString("cancel"));
        optOkay.setText(langy.getString("ok"));
        optCancel.setText(langy.getString("cancel"));
        about.putValue(Action.NAME, langy.getString("about"));
        change.putValue(Action.NAME, langy.getString("changeLanguage"));
        exit.putValue(Action.NAME, langy.getString("exit"));
        options.putValue(Action.NAME, langy.getString("options"));
        purge.putValue(Action.NAME, langy.getString("purgeTitle"));
        system.putValue(Action.NAME, langy.getString("system"));
    }

    /**
     * Sets up the language
     */
    private void setupLanguage() {
        // Loads the langs.MFR bundle for the current locale, then builds the wizard, which needs
        // langy. current becomes the loaded bundle's locale, as setLanguage does.
        ResourceBundle bundle = ResourceBundle.getBundle("langs.MFR", current);
        current = bundle.getLocale();
        setupLanguage(bundle);
    }

    private void setupLanguage(ResourceBundle bundle) {
        langy = new LanguageLoader(bundle);
        createWizard();
    }

    /**
     * Sets the language
     *
     * @param bundle  language to set
     */
    final void setLanguage(ResourceBundle bundle) {
        // The active locale becomes the bundle's own locale, which for a bundle from loadLocales
        // equals the locale it was found for.
        current = bundle.getLocale();
        // langy is replaced before the setters below run, since each one reads its strings from
        // it.
        langy = new LanguageLoader(bundle);
        // Reaches the wizard through singleton, so the constructor must have finished first.
        singleton.getWizard().setLanguage(current);
        wizardFactory.setLanguageLoader(langy);
        data.setLanguageLoader(langy);
        setAboutLanguage();
        setLanguageLanguage();
        setOptionsLanguage();
        setSystemLanguage();
        setWizardLanguage();
    }

    /**
     * Gets the wizard
     *
     * @return    wizard
     */
    public Wizard getWizard() {
        return wizard;
    }

    /**
     * Load the available locales
     */
    private void loadLocales() {
        hash = new HashMap();
        // Every locale the JVM reports is tried. getBundle falls back to a parent or default
        // bundle when no exact one exists, and throws MissingResourceException if no langs.MFR
        // bundle exists at all.
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList arr = new ArrayList(10);
        for (int i = 0; i < (locales).length; i++) {
            ResourceBundle bundle =
                    ResourceBundle.getBundle("langs.MFR", locales[i]);
            // Keeps only exact matches and drops fallbacks. For example, if only a German bundle
            // exists, Locale.GERMANY gets back a bundle whose locale is German, not
            // German-Germany, so it is skipped while Locale.GERMAN is kept. The root locale's base
            // bundle stays the fallback and is not listed.
            if (bundle.getLocale().equals(locales[i]) && !locales[i].equals(Locale.ROOT)) {
                // The name is written in the locale's own language, for example Locale.GERMAN
                // gives Deutsch; it serves both as the list entry and as the key into hash.
                String disp = locales[i].getDisplayName(locales[i]);
                hash.put(disp, bundle);
                arr.add(disp);
            }
        }
        Object[] values = arr.toArray();
        // Names are sorted by String order, which compares character codes, so a name with an
        // uppercase first letter comes before one starting in lowercase.
        Arrays.sort(values);
        for (int i = 0; i < values.length; i++) {
            model.addElement(values[i]);
        }
    }
}
