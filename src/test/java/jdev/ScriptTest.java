/*
 * Plays every scripted actor on the first maps by placing the player beside it, firing and reading
 * its dialogs, then calls the controller's executeScript directly with hand-built command words.
 * answer waits for a dialog, keeps its title and text, and presses the key again until the
 * dialog's line array changes, because a clearKeys can swallow a press. choose picks a menu row
 * with DOWN presses. After each test restore clears the transition flag, unlock 0 and the paid
 * answer, which some tests set, so later tests start unpaid.
 */
package jdev;

import static jdev.WorldTest.placePlayer;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import billing.SmsBilling;

/** Each command of executeScript in play: he faces an actor and fires. Style 1: the old man. */
public class ScriptTest extends GameTest {
	static void fire(int x, int y, int facing) {
		placePlayer(x, y, facing);
		press(FIRE);
	}

	static String text() {
		String[] lines = PopupDialog.wrappedLines;
		// Null while no dialog is open.
		return lines == null ? null : String.join(" ", lines);
	}

	/** Closes the open dialog with a key (again if a clearKeys took it); its title:text. */
	static String answer(int key) {
		waitForDialog();
		sleep(150);
		String[] open = PopupDialog.wrappedLines;
		// Title and text are read before any key, because closing the dialog replaces
		// wrappedLines.
		String title = PopupDialog.getInstance(world).title, said = text();
		// The loop compares identity, so it ends on null or on any following dialog, and it fails
		// after ten presses.
		for (int n = 0; PopupDialog.wrappedLines == open; n++) {
			assertTrue("the dialog closes", n < 10);
			press(key);
			// It polls for up to 20 × 25 = 500 ms before pressing again.
			for (int i = 0; i < 20 && PopupDialog.wrappedLines == open; i++)
				sleep(25);
		}
		// Title "Elder" and text "Welcome, traveller." give "Elder:Welcome, traveller."; an empty
		// title gives the text alone.
		return (title.length() > 0 ? title + ":" : "") + said;
	}

	static void choose(int downs) {
		waitForMenu();
		sleep(100);
		for (int i = 0; i < downs; i++)
			press(DOWN);
		press(FIRE);
	}

	static int v(int i) {
		return world.variable(i, 0, false);
	}

	static Battle actor(int id) {
		for (int i = 0; i < world.actors.size(); i++)
			if (((Battle) world.actors.elementAt(i)).state[13] == id)
				return (Battle) world.actors.elementAt(i);
		return null;
	}

	@After
	public void restore() {
		world.transition = false;
		screen.unlocks[0] = 0;
		// The paid answer is static and would carry over into the next test.
		SmsBilling.setPaid(false);
	}

	@Test
	public void dialogueTitlesPansAndSmalltalk() {
		newGame();
		fire(4, 5, 2);
		waitForDialog();
		// '$02' panned the view to the old man (id 2), as far as the map edge lets it.
		assertEquals(14 * 16 + 8, world.cameraX);
		assertEquals("Elder:Welcome, traveller.", answer(FIRE));
		assertEquals("Elder:The old man by the field needs a hand.", answer(FIRE));
		waitForDialog();
		assertEquals("What a fine day for a walk", text());
		// The smalltalk line has no title and closes with no key.
		waitFor("the smalltalk to close by itself", () -> PopupDialog.wrappedLines == null);
	}

	@Test
	public void amountsFlagsAndTheFieldEntryScriptOnce() {
		newGame();
		assertEquals(100, v(5));
		assertEquals(7, actor(1).coords[2]);
		fire(17, 13, 1);
		waitFor("the letterbox", () -> world.camera.letterbox);
		waitFor("the pan", () -> world.cutscene);
		// On the field the pan stops with the slime's column 22 at the view's right edge: 22 × 16
		// − 88 = 264.
		waitFor("the view on the slime", () -> world.cameraX == 22 * 16 - Util.screenWidth / 2);
		waitFor("the end", () -> world.flag(1, 0, 0, false) == 7 && world.camera.letterboxSize == 0);
		assertEquals(1, world.flag(0, 1, 0, false));
		// The patrol holds x, y pairs for four corners, and both members of the group get the same
		// points.
		byte[] points = { 3, 4, 12, 4, 12, 11, 3, 11 };
		assertArrayEquals(points, actor(11).patrol);
		assertArrayEquals(points, actor(12).patrol);
		Battle ambush = (Battle) world.actors.lastElement();
		assertEquals(8, world.actors.size());
		assertEquals("kind 4 home 6 12", "kind " + ambush.state[15] + " home " + ambush.state[2] + " " + ambush.state[3]);
		// Back through the field's door, and in again: no second ambush.
		fire(2, 12, 3);
		// The variable is read before the fade ends, since the map switch happens while the
		// transition still runs.
		sleep(1500);
		assertEquals("the field's door leads back", 0, v(1));
		waitFor("the village", () -> !world.transition);
		fire(17, 13, 1);
		waitFor("the field", () -> v(1) == 1 && !world.transition);
		sleep(500);
		// With the entry script's flag already set, going in again adds no ambush: seven actors
		// rather than eight.
		assertEquals(7, world.actors.size());
	}

	@Test
	public void theGuardAsksForTheSwordAndStepsAside() {
		newGame();
		Vector items = world.player.items;
		Object sword = items.elementAt(0);
		items.removeAllElements();
		fire(11, 12, 1);
		assertEquals("Guard:None pass unarmed.", answer(FIRE));
		items.addElement(sword);
		press(FIRE);
		// With the sword back, the guard asks for it; RIGHT_SOFT says no and the refusal comes
		// again.
		assertEquals("Guard: your sword, please?", answer(RIGHT_SOFT));
		assertEquals("Guard:None pass unarmed.", answer(FIRE));
		press(FIRE);
		answer(FIRE);
		assertEquals("Guard:Go on, then.", answer(FIRE));
		Battle g = actor(3);
		// Once he accepts, the guard's home moves to 13, 11 and he turns to face 0, out of the
		// way.
		assertEquals("home 13 11 facing 0", "home " + g.state[2] + " " + g.state[3] + " facing " + g.state[11]);
	}

	@Test
	public void theCrystalRefillsEvenWhenNotSaving() {
		newGame();
		Player p = world.player;
		// The player has HP 5 and MP 1; saying no to the save still fills them to 40 and 10.
		p.coords[3] = 5;
		p.coords[4] = 1;
		fire(15, 8, 2);
		assertEquals(screen.getText(4, 9), answer(RIGHT_SOFT));
		waitFor("HP and MP full", () -> p.coords[3] == 40 && p.coords[4] == 10);
	}

	@Test
	public void theMonumentShowsCreditsThenRunsTheScreenScript() {
		newGame();
		fire(10, 3, 2);
		waitFor("the scene", () -> screen.state == 4);
		assertEquals(11, v(0));
		Vector seen = new Vector();
		// Each distinct credit line is collected while state 4 lasts; joined with spaces they must
		// equal texts[20] with its newlines turned into spaces.
		waitFor("the credits", () -> {
			String s = text();
			if (s != null && !seen.contains(s) && screen.state == 4)
				seen.addElement(s);
			return screen.state != 4;
		});
		assertEquals(screen.texts[20].replace('\n', ' '), String.join(" ", seen));
		assertEquals("Narrator:The old stones remember you.", answer(FIRE));
		waitFor("the gold", () -> world.player.gold == 25);
		assertEquals(3, v(4));
		assertEquals(0, v(0));
		WorldTest.walk(DOWN);
		// One step down from row 3 reaches row 4, so play resumes after the screen script.
		assertEquals(4, world.player.state[1]);
	}

	@Test
	public void theWarpStoneWarpsOnlyWhenPaid() {
		newGame();
		fire(3, 9, 2);
		choose(1);
		// The second option's reply ends with labels[92]; the first option asks to warp.
		assertTrue(answer(FIRE).endsWith(world.labels[92]));
		press(FIRE);
		choose(0);
		assertEquals("Warp to Village?", answer(FIRE));
		assertEquals(world.labels[93], answer(FIRE));
		sleep(300);
		// Unpaid, the reply is labels[93], the player stays in column 3 and unlock 0 stays clear;
		// paid, he warps to 4, 8 and unlock 0 becomes 1.
		assertEquals(3, world.player.state[0]);
		assertEquals(0, screen.unlocks[0]);
		SmsBilling.setPaid(true);
		press(FIRE);
		choose(0);
		answer(FIRE);
		waitFor("the warp", () -> world.player.state[0] == 4 && world.player.state[1] == 8 && !world.transition);
		assertEquals(1, screen.unlocks[0]);
	}

	@Test
	public void theShrineChangesTheElementAndItsGrowth() {
		newGame();
		Player p = world.player;
		p.state[5] = 2;
		fire(16, 3, 2);
		choose(1);
		assertEquals("Take the blessing of Earth?", answer(FIRE));
		assertTrue(answer(FIRE).endsWith("You now hold Earth"));
		assertEquals(1, p.element);
		// A level of Fire's growth (2 1 0 6 1) left, one of Earth's (1 2 0 8 0) came.
		assertArrayEquals(new byte[] { 4, 3, 1, 2, 0, 0 }, p.stats);
		// After the switch the maximum HP is 42 and the maximum MP is 9.
		assertEquals(42, p.coords[5]);
		assertEquals(9, p.coords[6]);
		press(FIRE);
		choose(1);
		answer(FIRE);
		// A second blessing of the same element changes nothing: stats[0] stays 4.
		assertTrue(answer(FIRE).endsWith("You already hold Earth"));
		assertEquals(4, p.stats[0]);
	}

	@Test
	public void theTrainerRefundsSkillsOnlyWhenPaid() {
		newGame();
		Player p = world.player;
		fire(2, 12, 0);
		assertEquals(world.labels[72], answer(FIRE));
		assertEquals(world.labels[93], answer(FIRE));
		// Unpaid, the trainer answers labels[72], then labels[93], and the gold stays 0.
		assertEquals(0, p.gold);
		SmsBilling.setPaid(true);
		press(FIRE);
		answer(FIRE);
		assertTrue(answer(FIRE).endsWith(world.labels[90]));
		assertEquals(5, p.gold);
		assertEquals(0, p.skills[0][1] + p.skills[1][1]);
		assertEquals(-1, p.equipped[0]);
		// Paid, the refund leaves 5 gold, no skill levels, nothing equipped and stats[0] at 3.
		assertEquals(3, p.stats[0]);
	}

	@Test
	public void theSpringRestoresHpAndMp() {
		newGame();
		Player p = world.player;
		p.coords[3] = 5;
		p.coords[4] = 0;
		fire(7, 12, 2);
		assertEquals("Spring:You drink and feel refreshed.", answer(FIRE));
		// The spring adds 30 HP (5 to 35) and 5 MP (0 to 5).
		assertEquals(35, p.coords[3]);
		assertEquals(5, p.coords[4]);
	}

	@Test
	public void theQuestRunsFromTheOldManToTheAltar() {
		newGame();
		Player p = world.player;
		fire(14, 4, 2);
		assertEquals("Old man:My chest of herbs lies in the east field.", answer(FIRE));
		answer(FIRE);
		// Accepting sets quest 0 to state 1 with 2 as the amount to bring and 0 gathered so far.
		assertArrayEquals(new byte[] { 1, 1, 0, 2, 0 }, world.quests[0]);
		press(FIRE);
		assertEquals("Old man:The altar is in the hut.", answer(FIRE));
		fire(8, 7, 2);
		assertEquals("Altar:Two herbs belong here.", answer(FIRE));
		// The two herbs the altar wants, the same item that hasItem(3, 5, 2) looks for after the
		// chest search.
		p.items.addElement(new byte[] { 3, 5, 2, 0 });
		press(FIRE);
		assertEquals("Altar:The herbs glow and fade.", answer(FIRE));
		answer(FIRE);
		// The reward line is labels[94] followed by the number 2.
		assertEquals(world.labels[94] + 2, answer(FIRE));
		waitFor("the reward", () -> world.flag(0, 2, 0, false) == 1);
		// Handing the herbs in moves quest 0 to state 2, with 2 gathered.
		assertArrayEquals(new byte[] { 2, 1, 0, 2, 2 }, world.quests[0]);
		assertEquals(20, p.counters[0]);
		assertEquals(50, p.gold);
		Battle st = (Battle) world.actors.lastElement();
		assertEquals("kind 15 at 12 7", "kind " + st.state[15] + " at " + st.state[0] + " " + st.state[1]);
		// The reward also takes actor 4 out of play (state[7] is -1) and adds a statue of kind 15
		// at 12, 7.
		assertEquals(-1, actor(4).state[7]);
		press(FIRE);
		sleep(500);
		assertNull(PopupDialog.wrappedLines);
		// The statue's object action 7 takes it out of play.
		fire(12, 8, 2);
		assertEquals("Statue:Its stone cracks and falls away.", answer(FIRE));
		assertEquals(-1, st.state[7]);
	}

	@Test
	public void theChestIsSearchedForTwoHerbs() {
		newGame();
		fire(17, 13, 1);
		waitFor("the field", () -> world.flag(1, 0, 0, false) == 7 && world.camera.letterboxSize == 0);
		fire(8, 12, 0);
		// Waiting out the field's entry script first keeps it from taking the keys. Declining
		// labels[80] leaves the player standing still.
		assertEquals(world.labels[80], answer(RIGHT_SOFT));
		sleep(300);
		assertEquals(0, world.player.state[10]);
		press(FIRE);
		answer(FIRE);
		waitFor("the search", () -> world.player.actionTimer > 0 && world.player.state[10] == 2);
		// Saying yes starts the search action (state[10] 2), which runs for at most 5 timer steps
		// before labels[79] is shown.
		assertTrue(world.player.actionTimer <= 5);
		assertEquals(world.labels[79], answer(FIRE));
		assertTrue(world.player.hasItem(3, 5, 2));
	}

	/**
	 * A fresh Battle that the direct calls act on; run zeroes its coords[2] first, so 0 means no
	 * word set an amount.
	 */
	static Battle t;

	static int run(int trigger, int value, int alt, int... words) {
		t.coords[2] = 0;
		world.controller.executeScript(words, trigger, value, alt, null, t);
		return t.coords[2];
	}

	/** A quest word, then words of trigger 9 (amount 9) and 10 (amount 10). */
	static int branch(int word) {
		// Runs on trigger 4; a result of 9 or 10 shows which branch the quest word chose.
		return run(4, 0, 0, word, 0x90200009, 0xA020000A);
	}

	@Test
	public void wordsRunOnTheirTriggerAndCondition() {
		newGame();
		t = new Battle(world);
		world.transition = true;
		// Trigger 1, amount 11 always, 12 on value 5, 13 on altValue 5 (bit 27).
		int[] w = { 0x1020000B, 0x1520000C, 0x1D20000D };
		// With value 0 and altValue 0 only the unconditional word runs; with value 5 the second
		// word runs after it and its 12 is what remains.
		assertEquals(11, run(1, 0, 0, w));
		assertEquals(12, run(1, 5, 0, w));
		assertEquals(13, run(1, 0, 5, w));
		assertEquals(0, run(4, 5, 5, w));
		assertEquals(0, run(1, 7, 5, w));
		assertFalse(world.controller.executeScript(w, 1, 0, 0, null, t));
		assertTrue(world.controller.executeScript(new int[] { 0x40200001 }, 4, 0, 0, null, t));
	}

	@Test
	public void questBranchesPickTriggerNineOrTen() {
		newGame();
		t = new Battle(world);
		byte[] q = world.quests[1];
		world.transition = true;
		// Quest 1, kind 2 amount 1: state 1 or 2 passes; amount 2 needs that very state.
		assertEquals(10, branch(0x40A20808));
		q[0] = 2;
		assertEquals(9, branch(0x40A20808));
		assertEquals(9, branch(0x40A20810));
		q[0] = 1;
		// With state 1, the amount-2 word, which needs state 2 itself, fails.
		assertEquals(10, branch(0x40A20810));
		// Kind 4 (item type 3 id 5): quest types 1 and 3 by the items held, others by the count.
		q[1] = 3;
		q[3] = 2;
		// Quest type 3 with 2 needed: without the herbs the word fails, and with two held it
		// passes.
		assertEquals(10, branch(0x40A4082B));
		world.player.items.addElement(new byte[] { 3, 5, 2, 0 });
		assertEquals(9, branch(0x40A4082B));
		q[1] = 0;
		q[4] = 1;
		// Quest type 0 goes by the count in q[4]: 1 of 2 fails and 2 passes.
		assertEquals(10, branch(0x40A4082B));
		q[4] = 2;
		assertEquals(9, branch(0x40A4082B));
	}
}
