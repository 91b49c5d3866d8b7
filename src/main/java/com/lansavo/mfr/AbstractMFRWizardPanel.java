/*
 * Base for wizard panels that do their work on a background thread while a working dialog is
 * shown. The wizard object in data holds the dialog, the progress listener and the registered
 * working thread. showDialog places the dialog, resets progress, starts this panel's run method,
 * registers the thread for cancelling and then shows the dialog; hideDialog closes it.
 */
package com.lansavo.mfr;

import com.lansavo.wizard.AbstractWizardPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 *Abstract class inherited by all MFR wizard panels so they don't have to rewrite code
 */
public abstract class AbstractMFRWizardPanel extends AbstractWizardPanel implements Runnable {
	protected JFrame frame;
	protected MFRWizardObject data;

	protected Thread runner;

	protected boolean go = false;
	protected boolean cancelable = true;

	protected Dimension size;
	protected Point point;

	public AbstractMFRWizardPanel(JFrame frame) {
		this.frame = frame;
	}

	protected void hideDialog() {
		// Thread.interrupted also clears the calling thread's flag; when it was set, go is reset
		// and a cancel message is shown.
		if (Thread.interrupted()) {
			go = false;
			JOptionPane.showMessageDialog(frame, getString("actionCanceled"), getString("error"), JOptionPane.INFORMATION_MESSAGE);
		}
		// wait until dialog is visible
		while (!data.getWorkingDialog().isVisible()) {
			try {
				synchronized (data) {
					data.wait(500);
				}
			} catch (Exception e) {
				Logger.global.finest("Failed waiting to hide dialog");
			}
		}
		data.getWorkingDialog().setVisible(false);
	}

	protected void showDialog() {
		size = frame.getSize(size);
		point = frame.getLocation(point);
		// Centres a 200x80 box on the frame: a 600x400 frame at (100,50) puts the dialog at
		// (300,210).
		data.getWorkingDialog().setLocation(((size.width - 200) / 2) + point.x, ((size.height - 80) / 2) + point.y);
		go = false;
		runner = new Thread(this, getClass().getName() + " Thread");
		data.getProgressListener().setProgress(0);
		runner.start();
		// A null thread leaves nothing to cancel when cancelable is false.
		data.setWorkingThread(cancelable ? runner : null);
		data.getWorkingDialog().setVisible(true);
	}
}
