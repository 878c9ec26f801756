package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its thread.
 */
public final class CatMID extends MIDlet {
	/**
	 * Set when the platform builds the MIDlet, before any startApp.
	 */
	static CatMID instance;
	Util screen;

	public CatMID() {
		instance = this;
	}

	protected final void startApp() {
		// startApp runs again after a pause; the canvas and its thread are made once.
		if (this.screen == null) {
			this.screen = new Util();
			Display.getDisplay(this).setCurrent(this.screen);
			// Util is the Runnable that runs the game.
			new Thread(this.screen).start();
		} else
			Display.getDisplay(this).setCurrent(this.screen);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}
}
