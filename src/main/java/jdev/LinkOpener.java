/*
 * Runnable that asks the MIDlet to open the text at group 4, entry 13, ignoring failures.
 */
package jdev;

final class LinkOpener implements Runnable {

	private final Util screen;

	LinkOpener(Util screen) {
		this.screen = screen;
	}

	public final void run() {
		try {
			CatMID.instance.platformRequest(this.screen.getText(4, 13));
		} catch (Exception ignored) {
		}
	}
}
