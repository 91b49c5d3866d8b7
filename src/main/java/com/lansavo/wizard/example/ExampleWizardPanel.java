/*
 * Swing panel for the example wizard that lays out an instruction text area above three rows of a
 * label and a text field, all placed with one GridBagLayout and a single reused constraints
 * object. The constructor builds the layout and fills in starting values. setWizardObject keeps
 * the object and overwrites those values, and setLanguage puts in the instruction and label texts.
 * Validation always passes, and both next and previous report unavailable.
 */
package com.lansavo.wizard.example;

import com.lansavo.wizard.AbstractWizardPanel;
import com.lansavo.wizard.WizardObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This is how the panels themselves are created. The class is pretty vanilla
 * with the addition that it must extend the {@link AbstractWizardPanel} and
 * implement the minimum methods described by that class.
 */
public final class ExampleWizardPanel extends AbstractWizardPanel {
    /** The object you're wizard is being setup to manipulate. */
    private WizardObject wizObj;
    /** A positioning helper objects. */
    private GridBagLayout gridbag = new GridBagLayout();
    /** Additional object to assist with layout. */
    private GridBagConstraints c = new GridBagConstraints();
    /** Example spacer. */
    private JLabel spacer1 = new JLabel();
    /** Example spacer. */
    private JLabel spacer2 = new JLabel();
    /** Example text area at the top of the panel. */
    private JTextArea area = new JTextArea();
    /** Example label. */
    private JLabel exampleA = new JLabel();
    /** Example label. */
    private JLabel exampleB = new JLabel();
    /** Example label. */
    private JLabel exampleC = new JLabel();
    /** Field whose text is altered during the wizard. */
    private JTextField exampleFieldA = new JTextField();
    /** Field whose text is altered during the wizard. */
    private JTextField exampleFieldB = new JTextField();
    /** Field whose text is altered during the wizard. */
    private JTextField exampleFieldC = new JTextField();

    /** Constructor. */
    public ExampleWizardPanel() {
        super();

        // The gridbag field must be this panel's layout for the setConstraints calls below to take
        // effect as components are added.
        this.setLayout(gridbag);

        // setup the text area
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        // setup the text area's constraints
        c.gridwidth = 4;
        // With gridx and gridy still at their RELATIVE defaults the area takes the first row;
        // weighty stays 0, so despite BOTH it grows only sideways.
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);
        // weightx is never reset, so every later component also gets weight 1 and shares extra
        // width.
        c.weightx = 1;
        // setConstraints stores a copy of c, which is why c can be changed and reused for each
        // following component.
        gridbag.setConstraints(area, c);
        this.add(area);

        // setup defaults for main fields
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        // add the first spacer
        c.gridy = 1;
        c.gridx = 0;
        // Both spacers carry weighty 1, so extra height is split between rows 1 and 5 and the
        // field rows stay at preferred height between them.
        c.weighty = 1;
        c.gridwidth = 1;
        c.insets = new Insets(0, 10, 0, 0);
        gridbag.setConstraints(spacer1, c);
        this.add(spacer1);

        // setup the label for the first field
        c.gridy++;
        c.gridx = 0;
        // Reset to 0 so the label and field rows do not take extra height.
        c.weighty = 0;
        c.insets = new Insets(5, 5, 5, 5);
        gridbag.setConstraints(exampleA, c);
        this.add(exampleA);
        // setup the first text field
        c.gridx = 1;
        gridbag.setConstraints(exampleFieldA, c);
        this.add(exampleFieldA);

        // setup the label for the second field
        c.gridy++;
        c.gridx = 0;
        gridbag.setConstraints(exampleB, c);
        this.add(exampleB);
        // setup the second text field
        c.gridx = 1;
        gridbag.setConstraints(exampleFieldB, c);
        this.add(exampleFieldB);

        // setup the label for the third field
        c.gridy++;
        c.gridx = 0;
        gridbag.setConstraints(exampleC, c);
        this.add(exampleC);
        // setup the third text field
        c.gridx = 1;
        gridbag.setConstraints(exampleFieldC, c);
        this.add(exampleFieldC);

        // add the second spacer
        c.gridy++;
        // gridx is still 1 from the third field and insets are still 5 all round, so this spacer
        // sits in column 1 of row 5.
        c.weighty = 1;
        gridbag.setConstraints(spacer2, c);
        this.add(spacer2);

        // pre-populate each text field to help users answer the question
        // we added at the beginning of the wizard
        exampleFieldA.setText("6");
        // These texts show until setWizardObject runs, which replaces all three.
        exampleFieldB.setText("9");
        exampleFieldC.setText("42");
    }

    /**
     * {@inheritDoc}
     */
    public void setWizardObject(final WizardObject wizObj) {
        // Returned unchanged by getWizardObject; no other method here reads it.
        this.wizObj = wizObj;

        // NOTE: if you have no fields that might need to be populated/set via
        // the wizard object, simply return from this method

        // now that we have a wizard our we can use it to populate the various
        // variables in the panel
        exampleFieldA.setText("6");
        exampleFieldB.setText("7");
        exampleFieldC.setText("42");
    }

    /**
     * {@inheritDoc}
     */
    public WizardObject getWizardObject() {
        return wizObj;
    }

    /**
     * {@inheritDoc}
     */
    public boolean validateContents() {
        // NOTE: if you don't need to perform any validations or check for data
        // integrity you can simply return true
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isNextAvailable() {
        // Returning false here and in isPrevAvailable reports that this single panel has nothing
        // to move to in either direction.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPrevAvailable() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void setLanguage() {
        // NOTE: if you don't need to reset the language contents of what's
        // presented on the panel to the user at each refresh, you can simply
        // provide an empty body for this method

        // set the content of the example text area
        area.setText("Having a JTextArea at the top of each panel is a "
            + "nice way to give your users instructions about the current "
            + "panel. It is by no means a requirement, but it is how I've "
            + "tended to create my wizards.");

        // set the language
        exampleA.setText("What does");
        // Read across the rows with the field values, the labels form a question, for example:
        // What does 6 times 7 equal? 42.
        exampleB.setText("times");
        exampleC.setText("equal?");
    }
}
