/*
 * Draws a text progress bar on standard output and redraws it in place after each change once
 * enabled. Each setter stores its value and then calls doPrint, which turns progress over length
 * into a bar of width characters plus a percentage. The setters reject non-positive lengths and
 * widths and negative progress, so length stays above zero and the division in doPrint is defined.
 */
package com.lansavo.util;

/**
 * A <code>ProgressListener</code> that operates only in a command line
 * environment
 *
 * <p>Prints simple output to <code>System.out</code>.</p>
 */
public class ProgressListenerCLC implements ProgressListener
{
	public final static int DEFAULT_LENGTH = 100;
	public final static int DEFAULT_WIDTH = 60;

	/**
	 * Should the listener display data?
	 */
	private boolean enabled = false;

	/**
	 * Is the progress unsure?
	 */
	private boolean unsure = false;

	/**
	 * The length of the progress bar at 100% complete
	 */
	private int length = DEFAULT_LENGTH;
	
	/**
	 * The amount of progress made
	 */
	private int progress = 0;

	/**
	 * The number of characters on a line
	 */
	private int width = DEFAULT_WIDTH;

	/**
	 * Is the listener operational?
	 *
	 * @return <code>true</code> if the listener is enabled
	 */
	public boolean getEnabled(){ return this.enabled; }

	/**
	 * Set if the listener is operational
	 *
	 * @param b <code>true</code> if the progress listener should be operational
	 */
	public void setEnabled(boolean b){
		this.enabled = b;
		// Enabling prints the current bar at once; disabling prints nothing and leaves the last
		// bar where it was.
		doPrint();
	} //setEnabled(boolean)

	/**
	 * Is the progress metric indeterminate?
	 *
	 * <p>Sometimes, the progress of a process can't be determined and so cannot
	 * be displayed.</p>
	 *
	 * @return <code>true</code> if the progress metric is indeterminate
	 */
	public boolean isIndeterminate(){ return this.unsure; }

	/**
	 * Mark a process as being indeterminate or not
	 *
	 * @param b The value to set
	 */
	public void setIndeterminate(boolean b){
		this.unsure = b;
		doPrint();
	} //setIndeterminate(boolean)

	/**
	 * Get the length of the progress metric
	 *
	 * @return The length of the progress bar
	 */
	public int getLength(){ return this.length; }

	/**
	 * Set the length of the progress metric
	 *
	 * @param length The length of the progress bar
	 */
	public void setLength(int length){
		if(length > 0){
			this.length = length;
			doPrint();
		} //if
	} //setLength(int)

	/**
	 * Get the width of the progress metric
	 *
	 * @return The width of the progress bar
	 */
	public int getWidth(){ return this.width; }

	/**
	 * Set the width of the progress metric
	 *
	 * @param width The width of the progress bar
	 */
	public void setWidth(int width){
		if(width > 0){
			this.width = width;
			doPrint();
		} //if
	} //setWidth(int)

	/**
	 * Get the current position in the progress bar
	 *
	 * @return The position of the metric
	 */
	public int getProgress(){ return this.progress; }

	/**
	 * Increment the current position in the progress bar
	 */
	public void incrementProgress(){
		this.progress ++;
		doPrint();
	} //incrementProgress()

	/**
	 * Mark the progress made by a event
	 *
	 * @param id The current id
	 */
	public void setProgress(int id){
		if(id > -1){
			this.progress = id;
			doPrint();
		} //if
	} //setProgress(int)

	/**
	 * Does the real printing work
	 */
	private void doPrint(){
		if(this.enabled){
			// Example: progress 30, length 100 and width 60 give pos 18 and percent 30; the casts
			// truncate, so 59 of 100 gives pos 35.
			int pos = (int)( ( (double)this.progress / (double)this.length ) * (double)this.width );
			int percent = (int)( ( (double)this.progress / (double)this.length ) * 100.0 );

			// Indeterminate mode ignores the real numbers and draws an empty bar at 0%.
			if(this.unsure){
				pos = 0;
				percent = 0;
			} //if

			System.out.print("0% [");
			for(int i = 0; i < pos; i ++ )
				System.out.print("*");
			// With pos 18 and width 60 the bar is 18 stars, one arrow and 41 dashes, 60 characters
			// in all; when pos equals width there is no arrow and no dash. If progress exceeds
			// length, pos exceeds width and only stars are drawn, so the bar grows wider.
			if(pos < this.width) System.out.print(">");
			for(int i = 1; i < this.width - pos; i ++)
				System.out.print("-");
			// A carriage return without a newline moves the cursor back to the start of the line,
			// so the next call overwrites this one.
			System.out.print("] 100% : " + percent + "%\r");
		} //if
	} //doPrint()
} //class ProgressListenerCLC
