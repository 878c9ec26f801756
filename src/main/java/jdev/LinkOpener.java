package jdev;

import javax.microedition.midlet.MIDlet;

/**
 * Asks the platform to open the text stored at getText(4, 13), for example in a browser.
 */
final class LinkOpener implements Runnable {

	private final Util state;

	LinkOpener(Util state) {
		this.state = state;
	}

	public final void run() {
		// platformRequest can throw if the request is refused; the failure is ignored.
		try {
			((MIDlet) CatMID.instance).platformRequest(this.state.getText(4, 13));
		} catch (Exception ignored) {
		}
	}
}
