/*
 * Tests the popup dialog and the canvas menu by opening each on a helper thread, driving it with
 * key presses and checking the static state both share with the canvas: PopupDialog.wrappedLines,
 * screen.menuOptions, scrollPos, maxScroll and menuChoice. painted() records what the dialog
 * draws, so tests can tell which lines are on screen. Class setup starts a game and holds a map
 * change for every test, and each test is followed by fire presses that close anything left open.
 */
package jdev;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.*;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DialogTest extends GameTest {
	static PopupDialog dialog;
	/**
	 * Written inside a lambda on the helper thread, which cannot assign a local.
	 */
	static boolean answer;

	/** Play, with the game thread kept off the keys by a map change. */
	@BeforeClass
	public static void play() {
		newGame();
		// Util.play polls keys only while no map change is under way, so the test's presses reach
		// only the dialog or menu thread.
		world.transition = true;
		dialog = PopupDialog.getInstance(world);
		sleep(100);
	}

	@AfterClass
	public static void back() {
		world.transition = false;
	}

	/** A failed test leaves no dialog or menu open behind it. */
	@After
	public void closeLeftOvers() {
		// At most 30 presses 100 ms apart, so a stuck dialog gives up after about three seconds.
		for (int i = 0; i < 30 && (PopupDialog.wrappedLines != null || screen.menuOptions != null); i++) {
			screen.keyPressed(FIRE);
			sleep(100);
		}
	}

	/** Opens a dialog or menu on a helper thread and waits until it waits for keys. */
	static Thread open(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		// Either field turns non-null once a dialog or menu is showing.
		waitFor("a dialog or menu", () -> PopupDialog.wrappedLines != null || screen.menuOptions != null);
		// Past the clearKeys that starts its wait.
		sleep(100);
		return t;
	}

	static void close(Thread t, int key) throws InterruptedException {
		press(key);
		// The timeout turns a dialog that never closes into a failed assertion instead of a hang.
		t.join(5000);
		assertFalse(t.isAlive());
		assertNull(PopupDialog.wrappedLines);
	}

	static Thread message(String text, int mode) {
		return open(() -> dialog.showWithIcon(text, null, mode));
	}

	/** The strings the dialog draws, each followed by '|'. */
	static String painted() {
		StringBuilder s = new StringBuilder();
		Graphics2D a = (Graphics2D) new BufferedImage(240, 240, 1).getGraphics();
		a.setClip(0, 0, 240, 240);
		// Overriding drawString records each string in drawing order with a '|' after it, so
		// "line|" matches a whole drawn line.
		dialog.paint(new J2SEDisplayGraphics(a, null) {
			public void drawString(String t, int x, int y, int anchor) {
				s.append(t).append('|');
			}
		});
		return s.toString();
	}

	@Test
	public void aMessageWrapsToItsBoxAndScrollsToItsLastLine() throws Exception {
		StringBuilder text = new StringBuilder("Hello\n");
		for (int i = 0; i < 60; i++)
			text.append(i == 3 ? "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz " : "word" + i + " ");
		Thread t = message(text.toString().trim(), 0);
		String[] lines = PopupDialog.wrappedLines;
		// Its own line break is kept, a word too long for a line is cut, nothing is lost.
		assertEquals("Hello", lines[0]);
		String all = "";
		for (String line : lines) {
			assertTrue(line, screen.textWidth(line) <= Util.screenWidth - 36);
			all += line;
		}
		// With all whitespace removed, the characters must match exactly, so cutting a long word
		// drops nothing.
		assertEquals(text.toString().replaceAll("\\s", ""), all.replace(" ", ""));
		String last = lines[lines.length - 1] + "|";
		assertFalse(painted().contains(last));
		int max = screen.maxScroll;
		assertTrue(max > 1);
		press(DOWN);
		assertEquals(1, screen.scrollPos);
		// From 1, max more presses clamp at the end: with max 5, scrollPos stops at 4.
		for (int i = 0; i < max; i++)
			press(DOWN);
		// It stops at the end, no wrap.
		assertEquals(max - 1, screen.scrollPos);
		press(UP);
		assertEquals(max - 2, screen.scrollPos);
		press(DOWN);
		// Checked while the dialog is open but asserted only after it is closed, so a failure
		// leaves nothing open.
		boolean shown = painted().contains(last);
		assertNotNull(PopupDialog.wrappedLines);
		close(t, FIRE);
		close(message("Short", 0), FIRE);
		assertEquals(0, screen.maxScroll);
		assertTrue("the last line shows at the end of the scroll", shown);
	}

	@Test
	public void keysCloseMessagesAndAnswerQuestions() throws Exception {
		for (int key : new int[] { FIRE, LEFT_SOFT, RIGHT_SOFT })
			close(message("Hi", 0), key);
		for (int key : new int[] { FIRE, 53, 42, LEFT_SOFT, RIGHT_SOFT, -8 }) {
			// Fire, 53, 42 and the left soft key answer yes; the right soft key and -8 answer no.
			boolean yes = key != RIGHT_SOFT && key != -8;
			// Preset to the wrong answer, so the assertion proves the call wrote it.
			answer = !yes;
			Thread t = open(() -> answer = dialog.showAndWait("Sure?", 0));
			// Up moves within the question without closing it.
			press(UP);
			assertTrue(t.isAlive());
			close(t, key);
			assertEquals("key " + key, yes, answer);
		}
	}

	@Test
	public void titlesStandAboveTheText() throws Exception {
		dialog.title = "Elder";
		Thread t = message("Welcome", 1);
		waitFor("the title", () -> painted().startsWith("Elder:|"));
		close(t, FIRE);
		assertEquals("", dialog.title);
		t = message("A voice", 2);
		// Mode 2 supplies label 97 as the title, and closing clears it again.
		assertEquals(world.labels[97], dialog.title);
		waitFor("the default title", () -> painted().startsWith(world.labels[97] + "|"));
		close(t, RIGHT_SOFT);
		assertEquals("", dialog.title);
	}

	@Test
	public void smalltalkAndCreditsCloseByThemselves() throws Exception {
		Thread t = message("Nice day", 4);
		t.join(5000);
		assertFalse(t.isAlive());
		long start = System.currentTimeMillis();
		t = message("The end", 5);
		t.join(5000);
		assertFalse(t.isAlive());
		long took = System.currentTimeMillis() - start;
		// Mode 5 closes by itself after about three seconds: at least 2900 ms and under 4000.
		assertTrue("took " + took, took >= 2900 && took < 4000);
		assertNull(PopupDialog.wrappedLines);
	}

	@Test
	public void theCaptionUnderTheSaveMenuSlidesItsBorder() throws Exception {
		screen.saveManager = new SaveManager(world);
		try {
			Thread t = new Thread(() -> dialog.showWithIcon("Saved", null, 3));
			t.start();
			int most = 0;
			long end = System.currentTimeMillis() + 3000;
			// Polls every millisecond for up to three seconds and keeps the highest offset seen.
			while (most < screen.lineHeight / 2 && System.currentTimeMillis() < end) {
				most = Math.max(most, screen.saveManager.offset);
				sleep(1);
			}
			assertEquals(screen.lineHeight / 2, most);
			waitFor("the border back", () -> screen.saveManager.offset == 0);
			sleep(100);
			assertTrue(painted().contains("Saved|"));
			close(t, FIRE);
		} finally {
			screen.saveManager = null;
		}
	}

	@Test
	public void aMenuMovesWithWrapPicksAndCancels() throws Exception {
		String[] options = { "a", "b", "c" };
		// Each run: cancellable, the keys, the choice.
		for (int[] run : new int[][] { { 1, UP, FIRE, 2 }, { 1, DOWN, DOWN, DOWN, DOWN, FIRE, 1 },
				{ 1, DOWN, RIGHT_SOFT, -1 }, { 0, RIGHT_SOFT, FIRE, 0 } }) {
			Thread t = open(() -> screen.showMenu(options, 0, -1, -1, run[0] == 1));
			for (int i = 1; i < run.length - 1; i++)
				press(run[i]);
			t.join(5000);
			assertFalse(t.isAlive());
			assertEquals(run[run.length - 1], screen.menuChoice);
		}
	}
}
