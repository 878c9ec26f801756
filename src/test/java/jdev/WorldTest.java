/*
 * Walks the player with the arrow keys on the first map and checks his tile, his facing and the
 * camera, then takes the door to the field. placePlayer sets the tile and facing directly and
 * pauses so the game thread picks them up; walk presses a key and waits until the step ends, when
 * state[10] is back at 0. The other test classes reuse both helpers.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldTest extends GameTest {
	/** Puts the player on a tile facing a way, as a save would. */
	static void placePlayer(int x, int y, int facing) {
		world.player.configure(x, y, 0, false);
		world.player.setAction(facing, facing, 0);
		sleep(120);
	}

	static void walk(int key) {
		press(key);
		waitFor("the step", () -> world.player.state[10] == 0);
		sleep(60);
	}

	@Test
	public void arrowsWalkThePlayerAndTheViewFollows() {
		newGame();
		Player player = world.player;
		assertEquals(5, player.state[0]);
		assertEquals(8, player.state[1]);
		walk(RIGHT);
		walk(RIGHT);
		walk(DOWN);
		assertEquals(7, player.state[0]);
		assertEquals(9, player.state[1]);
		// Facing 0 after the last step, which was down.
		assertEquals(0, player.state[11]);
		short[] pixel = new short[2];
		world.tileToPixel(7, 9, pixel);
		assertEquals(pixel[0], player.coords[0]);
		waitFor("the view on him", () -> world.cameraX == player.coords[0]);
	}

	@Test
	public void wallsAndActorsStopHim() {
		newGame();
		placePlayer(1, 1, 0);
		walk(UP);
		walk(LEFT);
		assertEquals(1, world.player.state[0]);
		assertEquals(1, world.player.state[1]);
		// The elder stands on 4, 4.
		placePlayer(4, 5, 0);
		walk(UP);
		assertEquals(5, world.player.state[1]);
		// Bumping into the elder leaves him on row 5, now facing 2, toward the elder.
		assertEquals(2, world.player.state[11]);
	}

	@Test
	public void theViewStaysOnTheMap() {
		newGame();
		placePlayer(1, 1, 0);
		// On the 176 × 220 screen the view is held at 88, 110 in the top-left corner and at 320 −
		// 88 = 232, 256 − 110 = 146 in the bottom-right one.
		waitFor("the view at the top left", () -> world.cameraX == Util.screenWidth / 2 && world.cameraY == Util.screenHeight / 2);
		placePlayer(18, 14, 0);
		waitFor("the view at the bottom right", () -> world.cameraX == 20 * 16 - Util.screenWidth / 2
				&& world.cameraY == 16 * 16 - Util.screenHeight / 2);
	}

	@Test
	public void theDoorTakesHimToTheField() {
		newGame();
		placePlayer(17, 13, 1);
		press(FIRE);
		waitFor("the field", () -> world.variable(1, 0, false) == 1 && !world.transition);
		// He comes out on the field at 2, 12, facing 1.
		assertEquals(2, world.player.state[0]);
		assertEquals(12, world.player.state[1]);
		assertEquals(1, world.player.state[11]);
		// The field's entry script ran: its ambush and the state that stills it next time.
		waitFor("the entry script", () -> world.flag(1, 0, 0, false) == 7);
		assertEquals(8, world.actors.size());
		assertEquals(1, world.flag(0, 1, 0, false));
	}
}
