package jdev;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once in MicroEmulator's headless host (record stores in memory, a 176x220
 * canvas) and drives it by keys from the test thread while the game thread waits for them.
 */
abstract class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Util screen;
	static GameWorld world;

	@BeforeClass
	public static void startMidlet() {
		// The MIDlet starts once per JVM and later test classes reuse it. Each test must therefore
		// bring it to a known screen itself.
		if (CatMID.instance == null)
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "jdev.CatMID" });
		waitFor("the title menu", () -> CatMID.instance != null && CatMID.instance.screen != null
				&& CatMID.instance.screen.menuOptions != null);
		screen = CatMID.instance.screen;
		world = screen.world;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		// Fails after 20 seconds, polling every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Presses a key and waits until the game thread has taken it. */
	static void press(int key) {
		screen.keyPressed(key);
		// key returns to 0 once the game thread has read it. The extra 60 ms lets the thread act
		// on it before the next key arrives.
		waitFor("key " + key + " to be taken", () -> screen.key == 0);
		sleep(60);
	}

	static void waitForMenu() {
		waitFor("a menu", () -> screen.menuOptions != null);
	}

	static void waitForDialog() {
		waitFor("a dialog", () -> PopupDialog.wrappedLines != null);
	}

	/** From the title: new game, then waits for play on the first map after its fade. */
	static void newGame() {
		toTitle();
		press(FIRE);
		waitFor("play", () -> screen.state == 0 && world.player != null && !world.transition
				&& world.player.state[10] == 0 && screen.menuOptions == null);
	}

	/** Back to the title through the soft-key menu, from play. */
	static void toTitle() {
		// Outside play, the game is taken to be on the title already or heading there.
		if (screen.state == 0) {
			waitFor("the player to stand", () -> world.player.state[10] == 0 && screen.key == 0);
			screen.keyPressed(RIGHT_SOFT);
			waitForMenu();
			// The menu opens where its cursor was last left.
			if (screen.y != 1)
				press(DOWN);
			press(FIRE);
		}
		waitFor("the title", () -> screen.state == 100 && screen.menuOptions != null);
	}
}
