package com.lansavo.util;

/**
 * <code>ProgressListener</code> allows for a customized progress listener. The
 * program keeps the listener informed about the current process but, is free
 * to use whatever means it wants to do it in.
 */
public interface ProgressListener
{
	/**
	 * Is the progress metric unsure?
	 *
	 * <p>Sometimes, the progress of a process can't be determined and so you
	 * shouldn't try.</p>
	 *
	 * @return <code>true</code> if the progress metric is unsure
	 */
	public abstract boolean isIndeterminate();

	/**
	 * Mark a process as being unsure or not
	 *
	 * @param b The value to set
	 */
	public abstract void setIndeterminate(boolean b);

	/**
	 * Get the length of the progress metric
	 *
	 * @return The length of the progress metric (starting at 1)
	 */
	public abstract int getLength();

	/**
	 * Set the length of the progress metric
	 *
	 * <p>Unlike some lists which start counting from 0, <code>progress</code>
	 * is defined as starting from 1. Many listeners <tt>only</tt> count from
	 * 1 so this is for alignment. Behaviour of passing something less than
	 * 1 is disregarded.</p>
	 *
	 * @param length The length of the progress metric (starting at 1)
	 */
	public abstract void setLength(int length);

	/**
	 * Get the progress of a process
	 *
	 * @return The current progress (defaulting to 0)
	 */
	public abstract int getProgress();

	/**
	 * Mark the progress made by a event
	 *
	 * <p>Useful when you don't know how much progress you've made, just that
	 * you've made some.</p>
	 */
	public abstract void incrementProgress();

	/**
	 * Set the progress of a process
	 *
	 * @param id The current progress
	 */
	public abstract void setProgress(int id);
} //interface ProgressListener
