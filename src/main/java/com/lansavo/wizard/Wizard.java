/*
 * Runs a Swing wizard in its own JFrame, with the current WizardPanel's component in the upper
 * area and a row of previous and next buttons below. A WizardFactory turns a WizardObject into the
 * panel to show. Each button press moves the object's position by one, asks the factory for the
 * matching panel, hands it the same object and swaps the displayed component. The factory must be
 * set before displayWizard, and title and size take effect only if set before it, since
 * createWizard reads them once.
 */
package com.lansavo.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Uses Swing components to provide a GUI wizard solution to programs.
 */
public class Wizard implements ActionListener{
	public final static int DEFAULT_WIDTH = 400;
	public final static int DEFAULT_HEIGHT = 400;

	private GridBagLayout gridbag = new GridBagLayout();//main layouter
	/**
	 * One constraints object is reused for every add in createWizard and actionPerformed, so
	 * fields set for an earlier component carry over unless they are reset.
	 */
	private GridBagConstraints c = new GridBagConstraints();

	private WizardFactory wizFactory; //the panel generator
	private WizardPanel currentPanel; //the panel that's currently displayed
	private JComponent currentComponent; //the component of the above
	/**
	 * Holds only the current page component; actionPerformed swaps it in and out while the frame's
	 * layout stays fixed.
	 */
	private JPanel wizardPanel = new JPanel(gridbag);
	private JPanel buttonPanel;
	private JFrame wizardGUI = new JFrame();
	private String wizTitle = "I'm a wizzzzzzzzzard!";

	private JButton nextButton = new JButton();
	private JButton prevButton = new JButton();
	private JLabel spacer = new JLabel();

	private int wizHeight = DEFAULT_HEIGHT;
	private int wizWidth = DEFAULT_WIDTH;

	/**
	 * Creates a new wizard and bases it on the specified <code>Locale</code>.
	 * <p>
	 * The wizard does not <it>"store"</it> any stateful information. You must
	 * create a <code>WizardFactory</code> appropriate to your needs.
	 * </p>
	 */
	public Wizard(Locale lang){
		setLanguage(lang);

		// checkExit throws a SecurityException when exit is forbidden; in that case the frame
		// keeps JFrame's default close operation instead of ending the JVM.
		SecurityManager man = System.getSecurityManager();
		if(man != null){
			try{
				man.checkExit(0);
				this.wizardGUI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			} //try
			catch(Exception e){
				Logger.global.finer("Cannot set default close operation");
			} //catch
		} //if
		else this.wizardGUI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	} //Wizard(Locale)

	/**
	 * Sets the user-visible title of the wizard.
	 */
	public final void setWizardTitle(String title){ this.wizTitle = title; }

	/**
	 * Sets the user-visible size of the wizard in pixels (px).
	 * <p>
	 * Increase height if your <code>WizardPanel</code>s are cut off.
	 * Increase width if your buttons can't fit.
	 * <p>
	 * Defaults are 400px x 400px.
	 */
	public final void setWizardSize(int width, int height){
		this.wizHeight = height;
		this.wizWidth = width;
	} //setWizardSize(int, int)

	/**
	 * Assigns the wizard a factory of <code>WizardPanel</code>s.
	 * <p>
	 * <code>WizardFactory</code>s are used because each <code>WizardPanel</code>
	 * may require certain <code>Component</code>s be added/removed/etc on
	 * the screen at a certain moment. Therefore, it is left up to the individual
	 * programmers to implement like this.
	 * </p>
	 * @param wiz The <code>WizardFactory</code> to use
	 */
	public final void setWizardFactory(WizardFactory wiz){ this.wizFactory = wiz; }

	/**
	 * Retrieves the <code>JButton</code> of the next button in the wizard.
	 * <p>
	 * For people wishing to add/remove <code>Component</code>s at certain points
	 * with <code>WizardPanel</code>s.
	 * </p>
	 *
	 * @return The <code>JButton</code> that is the "next" button
	 */
	public final JButton getNextButton(){ return this.nextButton; }

	/**
	 * Retrieves the <code>JButton</code> of the back/previous button to the wizard.
	 * <p>
	 * For people wishing to add/remove <code>Component</code>s at certain points
	 * with <code>WizardPanel</code>s.
	 * </p>
	 *
	 * @return The <code>JButton</code> that is the "previous" button
	 */
	public final JButton getPrevButton(){ return this.prevButton; }

	/**
	 * Retrieves the <code>JFrame</code> that contains the wizard's GUI window.
	 * <p>
	 * For people wishing to add/remove <code>Component</code>s at certain points
	 * with <code>WizardPanel</code>s.
	 * <p>
	 *
	 * @return The <code>JFrame</code> that contains the wizard.
	 */
	public final JFrame getFrame(){ return this.wizardGUI; }

	/**
	 * Displays the wizard starting with the start panel of the panel factory
	 * supplied to the wizard.
	 */
	public final void displayWizard(){
		// The start panel is not given a WizardObject here, so it must already hold one;
		// actionPerformed reads it on the first button press.
		createWizard(wizFactory.getStartPanel());
	} //displayWizard()

	/**
	 * Sets up the wizard and displays the <code>WizardPanel</code> the panel
	 * factory supplied to the wizard makes for the given object.
	 *
	 * @param wizard The <code>WizardObject</code> from which the panel should
	 * be generated.
	 */
	public final void displayWizard(WizardObject wizard) throws WizardException{
		// A WizardException from setWizardObject reaches the caller before any window is built.
		WizardPanel panel = wizFactory.getPanel(wizard);
		panel.setWizardObject(wizard);
		createWizard(panel);
	} //displayWizard(WizardObject)

	/**
	 * Creates the GUI elements for the wizard.
	 */
	private void createWizard(WizardPanel wiz){
		this.currentPanel = wiz;
		wizardGUI.getContentPane().setLayout(gridbag);
		wizardGUI.setTitle(wizTitle); //title set with setWizardTitle
		wizardGUI.setSize(wizWidth, wizHeight);
		wizardGUI.setLocationRelativeTo(null);

		//Set icons for buttons
		URL nextRsc = this.getClass().getResource("/icons/Right.gif");
		// Icons are optional classpath resources, and without them the buttons show text only.
		// LEADING places the text before the arrow icon.
		if(nextRsc != null){
			nextButton.setIcon(new ImageIcon(nextRsc));
			nextButton.setHorizontalTextPosition( SwingConstants.LEADING );
		} //if

		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);

		URL prevRsc = this.getClass().getResource("/icons/Left.gif");
		if(prevRsc != null)
			prevButton.setIcon(new ImageIcon( prevRsc ));
		prevButton.setActionCommand("prev");
		prevButton.addActionListener(this);

		//add the button panel
		buttonPanel = new JPanel(gridbag);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.1;
		buttonPanel.add(prevButton, c);
		// The spacer takes nearly all spare width, which pushes the next button to the right edge
		// and prev to the left.
		c.weightx = 1;
		buttonPanel.add(spacer, c);
		c.gridx = 2;
		c.weightx = 0.1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.BOTH;
		buttonPanel.add(nextButton, c);

		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		// weighty is still 0 here, so the button row keeps its preferred height and all extra
		// vertical space goes to the page area added below.
		wizardGUI.getContentPane().add(buttonPanel, c);

		//add the wizard panel for display
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		currentComponent = this.currentPanel.getComponent();
		wizardPanel.add(currentComponent, c);
		//add the wizard panel to the display
		c.gridy = 0;
		c.weighty = 1.0;
		wizardGUI.getContentPane().add(wizardPanel, c);

		//fix buttons depending
		prevButton.setEnabled(this.currentPanel.isPrevAvailable());
		nextButton.setEnabled(this.currentPanel.isNextAvailable());

		wizardGUI.validate();
		wizardGUI.repaint();
		wizardGUI.setVisible(true);

		// Called after setVisible so the panel is on screen, for example when it requests focus.
		this.currentPanel.panelInstalled();
	} //createWizard()

	/**
	 * Configures the wizard for a supplied <code>Locale</code>.
	 * <p>
	 * Uses the <code>langs.Wizard</code> resource bundle to configure here.
	 * </p>
	 * @param lang The <code>Locale</code> to configure with
	 */
	public final void setLanguage(Locale lang){
		// Missing keys in the langs.Wizard bundle fall back to the key, so a button would read
		// "next" or "prev".
		LanguageLoader langLoad = new LanguageLoader("langs.Wizard", lang);

		nextButton.setText(langLoad.getString("next"));
		nextButton.setToolTipText(langLoad.getString("nextTip"));
		prevButton.setText(langLoad.getString("prev"));
		prevButton.setToolTipText(langLoad.getString("prevTip"));
		wizardGUI.validate();
		wizardGUI.repaint();
	} //setLanguage(Locale)

	/**
	 * Handles events from the next/back buttons on the wizard.
	 */
	public final void actionPerformed(ActionEvent ae){
		String command = ae.getActionCommand();
		WizardObject wizard = null;
		WizardPanel newPanel = null;

		// Next proceeds only when the current panel validates; a failed check returns here with
		// the position unchanged.
		if(command.equals("next") && currentPanel.validateContents()){
			wizard = this.currentPanel.getWizardObject();
			// The position changes before the factory is asked, so the factory sees the target
			// position: from 2, next asks for position 3.
			wizard.setPosition(wizard.getPosition() +1);
			newPanel = wizFactory.getPanel(wizard);
		} //if
		else if(command.equals("prev")){
			wizard = this.currentPanel.getWizardObject();
			wizard.setPosition(wizard.getPosition() -1);
			newPanel = wizFactory.getPanel(wizard);
		} //else if
		else return; //bad command, validation stop, etc

		// If the new panel refuses the object, next undoes the increment and stays put. Prev
		// instead re-runs this handler from the same current panel and decrements again: from 3, a
		// refusal at 2 leads to asking for 1.
		try{
			// The new panel receives the same WizardObject the current one held, so data entered
			// earlier travels with it.
			newPanel.setWizardObject(wizard);
		} //try
		catch(WizardException we){
			//going back skips panels that refuse the object
			if(command.equals("prev")) actionPerformed(ae);
			else if(command.equals("next")){
				wizard.setPosition(wizard.getPosition() - 1);
			} //else
			return; //fail
		} //catch

		//Remove what's there now
		wizardPanel.remove(currentComponent);
		
		//fix button enabling based on factory specs. for the next
		nextButton.setEnabled(newPanel.isNextAvailable());
		prevButton.setEnabled(newPanel.isPrevAvailable());

		//add the wizard panel for display
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		// currentPanel is replaced only after a successful setWizardObject, so any earlier return
		// leaves the old page displayed.
		this.currentPanel = newPanel;
		currentComponent = this.currentPanel.getComponent();
		wizardPanel.add(currentComponent, c);

		//validation
		wizardGUI.validate();
		wizardGUI.repaint();

		// Runs after validate and repaint have placed the new component.
		newPanel.panelInstalled();
	} //actionPerformed(ActionEvent)
} //class Wizard
