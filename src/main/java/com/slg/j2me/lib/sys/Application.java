/*
 * Runs the game on its own thread: startApp calls init once and starts the loop. Each pass
 * measures the frame time, calls update, repaints a Canvas display and waits for that paint, then
 * sleeps 30 ms.
 */
package com.slg.j2me.lib.sys;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** The MIDlet base: a thread that runs the frames (measure, update, repaint, sleep). */
public abstract class Application extends MIDlet implements Runnable {

	// Length of the last frame in 16.16 fixed-point seconds.
	public static int frameTime;
	/**
	 * Volatile so that the loop thread sees destroyApp's null and leaves its while loop.
	 */
	private volatile Thread loop;

	protected abstract void init();

	protected abstract void update();

	protected void startApp() {
		if(loop == null) {
			init();
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		long last = System.currentTimeMillis();
		while(loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			// Converts milliseconds to 16.16 seconds: a 30 ms frame gives (30 << 16) / 1000 =
			// 1966.
			frameTime = (int)(((now - last) << 16) / 1000);
			last = now;
			update();
			Displayable current = Display.getDisplay(this).getCurrent();
			if(current instanceof Canvas) {
				((Canvas)current).repaint();
				((Canvas)current).serviceRepaints();
			}
			try {
				Thread.sleep(30);
			} catch(InterruptedException e) {
			}
		}
	}
}
