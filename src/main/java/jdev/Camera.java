package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the view on an actor, and draws the letterbox bars of scenes.
 */
final class Camera {
	boolean letterbox;
	int letterboxSize;
	private GameWorld world;

	Camera(GameWorld world) {
		this.world = world;
	}

	final void follow(Battle battle) {
		// The camera aims at the middle of the body, half the height above the feet, and eases
		// toward it.
		this.world.centerCamera(battle.coords[0], battle.coords[1] - battle.height / 2, true, false);
	}

	/**
	 * The bars grow or shrink one step each drawn frame, toward a fifth of the screen height or 0:
	 * script waits on letterboxSize until it gets there.
	 */
	final void paint(Graphics g) {
		// Steps are 4 pixels: on a 320-pixel screen the bars stop at 64, after 16 frames.
		if (this.letterbox)
			this.letterboxSize = Math.min(Util.screenHeight / 5, this.letterboxSize + 4);
		else
			this.letterboxSize = Math.max(0, this.letterboxSize - 4);
		g.setColor(0);
		g.fillRect(0, 0, Util.screenWidth, this.letterboxSize);
		g.fillRect(0, Util.screenHeight - this.letterboxSize, Util.screenWidth, this.letterboxSize);
	}
}
