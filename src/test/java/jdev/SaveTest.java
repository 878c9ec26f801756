/*
 * Drives saving and loading through real key presses and checks the record stores behind them.
 * Before each test the stores "game", "game1" and "game2" are deleted and both slot labels are set
 * to labels[81]. Helpers open the save menu at the crystal or the load menu from play or the
 * title, and answer each dialog while returning its text, which is then compared with a
 * screen.getText entry. One test changes state after saving and checks that loading brings back
 * the saved values; the others cover an empty slot, a used slot written over only after a yes, and
 * a record too short to load.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest extends GameTest {
	/** No saves and no settings, as on a first start. */
	@Before
	public void emptyStores() {
		// Deleting a store that does not exist throws, and the exception is ignored, so a first
		// run and a rerun start alike.
		for (String name : new String[] { "game", "game1", "game2" })
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception none) {
			}
		// The slot labels are static and outlive each test, so they are reset here; labels[81] is
		// the label a restarted SaveManager reports for an unused slot.
		SaveManager.slotNames[0] = SaveManager.slotNames[1] = world.labels[81];
	}

	/** Waits until the open dialog takes keys, answers it with a key, and returns its text. */
	static String answer(int key) {
		waitForDialog();
		// The array itself is kept, not its text, because the close check compares identity and a
		// following dialog brings a new array.
		String[] lines = PopupDialog.wrappedLines;
		String text = String.join(" ", lines);
		// Waiting for ticks[0] to change means the game thread has run at least one tick with the
		// dialog open before the key is sent.
		int ticks = world.ticks[0];
		waitFor("the dialog to wait for a key", () -> world.ticks[0] != ticks);
		press(key);
		// The next dialog may open at once.
		waitFor("the dialog to close", () -> PopupDialog.wrappedLines != lines);
		return text;
	}

	static void waitForSaveMenu() {
		waitFor("the save menu", () -> screen.state == 5);
		sleep(150);
	}

	/** Stands facing the crystal, fires and says yes: the save menu opens. */
	static void openSaveMenu() {
		WorldTest.placePlayer(15, 8, 2);
		press(FIRE);
		// Firing at the crystal first asks with getText(4, 9); FIRE answers yes and the save menu
		// follows.
		assertEquals(screen.getText(4, 9), answer(FIRE));
		waitForSaveMenu();
	}

	/** The soft-key menu's load, from play. */
	static void openLoadMenu() {
		waitFor("the player to stand", () -> world.player.state[10] == 0);
		screen.keyPressed(RIGHT_SOFT);
		waitForMenu();
		sleep(100);
		// Load is item 0, so one UP reaches it only from item 1, where toTitle leaves the cursor.
		if (screen.y != 0)
			press(UP);
		press(FIRE);
		waitForSaveMenu();
	}

	/** The title's load. */
	static void openLoadMenuFromTitle() {
		toTitle();
		sleep(100);
		// On the title the cursor starts on new game, and one DOWN puts it on load.
		press(DOWN);
		press(FIRE);
		waitForSaveMenu();
	}

	/** Moves to the second slot and waits out the slide. */
	static void secondSlot() {
		press(RIGHT);
		sleep(400);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// Each store here holds one record, so the first one enumerated is the whole slot and can
		// be compared byte for byte.
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void saveAtTheCrystalThenLoadFromPlay() {
		newGame();
		Player saved = world.player;
		Player p = saved;
		// Each value differs from a new game's, so finding it again after the load shows that it
		// was saved and restored.
		p.gold = 250;
		p.state[5] = 4;
		p.items.addElement(new byte[] { 2, 3, 2, 0 });
		p.flags[3] = 5;
		p.coords[3] = 10;
		world.quests[1][0] = 1;
		world.quests[1][4] = 2;
		world.flag(1, 3, 9, true);
		openSaveMenu();
		press(FIRE);
		// The game thread stays in the menu until the caption closes: the world stands still.
		waitForDialog();
		int steps = p.steps;
		int n = world.actors.size();
		int[] actors = new int[n * 3];
		for (int i = 0; i < n; i += 1) {
			Battle a = (Battle) world.actors.elementAt(i);
			actors[i * 3] = a.state[13];
			actors[i * 3 + 1] = a.state[2];
			actors[i * 3 + 2] = a.state[3];
		}
		assertEquals(screen.getText(4, 4), answer(FIRE));
		waitFor("play", () -> screen.state == 0);
		// HP was set to 10 above, yet after saving it equals its maximum: the crystal refills HP
		// and MP.
		assertEquals(p.coords[5], p.coords[3]);
		assertEquals(p.coords[6], p.coords[4]);

		WorldTest.walk(LEFT);
		// These changes come after the save, so loading has to overwrite each of them.
		p.gold = 7;
		p.items.removeAllElements();
		p.flags[3] = 0;
		world.quests[1][0] = 2;
		world.flag(1, 3, 0, true);
		openLoadMenu();
		press(FIRE);
		assertEquals(screen.getText(4, 8), answer(FIRE));
		// A load builds a new Player, so the wait watches for a different object rather than for a
		// state value.
		waitFor("play", () -> screen.state == 0 && world.player != saved);

		p = world.player;
		assertFalse(Util.isBusy());
		// Variable 1 is 0 on the map where the save was made; the field checks elsewhere wait for
		// it to become 1.
		assertEquals(0, world.variable(1, 0, false));
		assertEquals(15, p.state[0]);
		assertEquals(8, p.state[1]);
		assertEquals(2, p.state[11]);
		assertEquals(steps, p.steps);
		assertEquals(250, p.gold);
		assertEquals(4, p.state[5]);
		// The starting item stays at index 0 and the added one at index 1.
		assertEquals(2, p.items.size());
		assertArrayEquals(new byte[] { 2, 3, 2, 0 }, (byte[]) p.items.elementAt(1));
		assertEquals(5, p.flags[3]);
		assertEquals(1, world.quests[1][0]);
		assertEquals(2, world.quests[1][4]);
		assertEquals(9, world.flag(1, 3, 0, false));
		assertEquals(n, world.actors.size());
		for (int i = 0; i < n; i += 1) {
			Battle a = (Battle) world.actors.elementAt(i);
			assertEquals(actors[i * 3], a.state[13]);
			assertEquals(actors[i * 3 + 1], a.state[2]);
			assertEquals(actors[i * 3 + 2], a.state[3]);
			assertNotNull(a.sprite);
			// A loaded actor gets its sprite from the shared characterSprites table by its index,
			// the same instance, not a copy.
			assertSame(screen.characterSprites[a.spriteIndex], a.sprite);
		}
		// Play goes on from there.
		WorldTest.walk(LEFT);
		// One step left from column 15 reaches column 14, so input works again after the load.
		assertEquals(14, world.player.state[0]);
	}

	@Test
	public void anEmptySlotSaysSoAndTheMenuStays() {
		openLoadMenuFromTitle();
		press(FIRE);
		// An empty slot answers with getText(4, 10); the menu stays in state 5 until RIGHT_SOFT
		// leaves it.
		assertEquals(screen.getText(4, 10), answer(FIRE));
		sleep(200);
		assertEquals(5, screen.state);
		press(RIGHT_SOFT);
		waitFor("the title", () -> screen.state == 100 && screen.menuOptions != null);
	}

	@Test
	public void aUsedSlotKeepsItsLabelAndIsWrittenOverOnlyWhenAsked() throws Exception {
		newGame();
		openSaveMenu();
		press(FIRE);
		assertEquals(screen.getText(4, 4), answer(FIRE));
		waitFor("play", () -> screen.state == 0);
		// What a restart does with the settings store.
		SaveManager restart = new SaveManager(world);
		// Resetting the labels and then reading the settings store mimics a restart: slot 0 is now
		// labelled as used (labels[82]) and slot 1 is still unused.
		restart.resetSlotNames();
		restart.loadSettings();
		assertEquals(world.labels[82], SaveManager.slotNames[0]);
		assertEquals(world.labels[81], SaveManager.slotNames[1]);

		byte[] old = record("game1");
		world.player.gold = 99;
		openSaveMenu();
		press(FIRE);
		// A used slot first asks with getText(4, 6); RIGHT_SOFT says no, so the menu stays and
		// store game1 keeps its bytes.
		assertEquals(screen.getText(4, 6), answer(RIGHT_SOFT));
		sleep(200);
		assertEquals(5, screen.state);
		assertArrayEquals(old, record("game1"));
		press(FIRE);
		assertEquals(screen.getText(4, 6), answer(FIRE));
		assertEquals(screen.getText(4, 4), answer(FIRE));
		waitFor("play", () -> screen.state == 0);
		// Gold changed to 99, so the rewritten record cannot match the old bytes.
		assertFalse(java.util.Arrays.equals(old, record("game1")));
	}

	@Test
	public void aDamagedSaveFailsToLoad() throws Exception {
		// A three-byte record in game2, the second slot's store, and label 83 on that slot make
		// the menu try the load.
		RecordStore rs = RecordStore.openRecordStore("game2", true);
		rs.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
		rs.closeRecordStore();
		SaveManager.slotNames[1] = world.labels[83];
		// From the title: it says so and the title stays.
		openLoadMenuFromTitle();
		secondSlot();
		press(FIRE);
		assertEquals(screen.getText(4, 8), answer(FIRE));
		// From the title, the failed load shows getText(4, 8), then getText(4, 2), and the title
		// menu returns.
		assertEquals(screen.getText(4, 2), answer(FIRE));
		waitFor("the title", () -> screen.state == 100 && screen.menuOptions != null);
		assertFalse(Util.isBusy());

		// From play: the world is gone, so the game goes back to the title.
		newGame();
		openLoadMenu();
		secondSlot();
		press(FIRE);
		assertEquals(screen.getText(4, 8), answer(FIRE));
		// From play only the failure text shows, and then the title comes back with no reset
		// pending.
		waitFor("the title", () -> screen.state == 100 && screen.menuOptions != null);
		assertFalse(world.resetPending);
		assertFalse(Util.isBusy());
	}
}
