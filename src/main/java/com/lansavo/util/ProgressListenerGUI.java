/*
 * Adapts a Swing JProgressBar to ProgressListener: progress maps onto the bar's value and length
 * onto its maximum, while the indeterminate pair is inherited from JProgressBar.
 */
package com.lansavo.util;

import javax.swing.JProgressBar;

/** 
 * A simple GUI progress listener.
 */
public class ProgressListenerGUI extends JProgressBar
	implements ProgressListener{

	/**
	 * Set the progress of a process
	 *
	 * @param id The current progress
	 */
	public void setProgress(int id){
		this.setValue(id);
	} //setProgress(int)

	/**
	 * Get the progress of a process
	 *
	 * @return The current progress (defaulting to 0)
	 */
	public int getProgress(){ return this.getValue(); }

	/**
	 * Any length, including zero or negative, goes straight to setMaximum.
	 */
	public void setLength(int length){
		this.setMaximum(length);
	} //setLength(int)

	public int getLength(){ return this.getMaximum(); }

	public void incrementProgress(){
		this.setValue(this.getValue() +1);
	} //incrementProgress()

} //class ProgressListenerGUI
