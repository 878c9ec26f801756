package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends GameTest {
	/** The field loaded while the game thread waits on the title, so AI calls come only from here. */
	static void fieldAtTitle() {
		// Leaves the game thread waiting on the title menu, so it runs none of the actors while a
		// test calls them directly.
		toTitle();
		world.reset();
		// A new Player, so nothing from an earlier test's player carries into this one.
		world.player = new Player(world);
		world.loadMap(1, 2, 12, 1, false);
	}

	/**
	 * Returns the first actor whose kind (state[15]) matches. If the map has none, the test fails
	 * at once with the kind named.
	 */
	static Battle actor(int kind) {
		for (int i = 0; i < world.actors.size(); i += 1)
			if (((Battle) world.actors.elementAt(i)).state[15] == kind)
				return (Battle) world.actors.elementAt(i);
		throw new AssertionError("no actor of kind " + kind);
	}

	static void act(Battle actor) {
		actor.state[38] = 0;
		world.controller.performAction(actor, actor.state[10], 0, 1);
	}

	@Test
	public void enemiesEngageAndHurtThePlayer() {
		newGame();
		WorldTest.placePlayer(17, 13, 1);
		press(FIRE);
		// Flag 7 is what the field's entry script leaves behind, so the ambush has already been
		// placed.
		waitFor("the field", () -> world.variable(1, 0, false) == 1 && world.flag(1, 0, 0, false) == 7);
		// This puts the player within reach of the field's enemies. HP (coords[3]) below its
		// maximum (coords[5]) shows that a hit landed.
		WorldTest.placePlayer(15, 11, 1);
		// Only an engaged enemy (AI mode 3) strikes or casts.
		waitFor("a blow or a spell", () -> world.player.coords[3] < world.player.coords[5]);
	}

	@Test
	public void rangeAlertAndLeaving() {
		fieldAtTitle();
		Battle slime = actor(4);
		// Range 3: at 3 tiles it turns to the player and waits, nearer it engages.
		world.player.configure(20, 4, 0, false);
		act(slime);
		assertEquals(2, slime.state[29]);
		assertEquals(4, slime.state[10]);
		assertEquals(1, slime.state[11]);
		// state[30] is read again on every pass. One act more than its value must bring mode 3.
		for (int i = 0; i <= slime.state[30]; i += 1)
			act(slime);
		assertEquals(3, slime.state[29]);
		// Walking away resets it.
		world.player.configure(20, 9, 0, false);
		act(slime);
		assertEquals(0, slime.state[29]);
		// -1 in state[27] means there is no wander target.
		assertEquals(-1, slime.state[27]);
		// Without alert it never engages.
		slime.state[39] = 1;
		world.player.configure(19, 4, 0, false);
		act(slime);
		assertEquals(0, slime.state[29]);
	}

	@Test
	public void aPatrolGroupSharesItsPoint() {
		fieldAtTitle();
		// Actors 2 and 3 of the field share one patrol. Both start in mode 1.
		Battle first = (Battle) world.actors.elementAt(2);
		Battle second = (Battle) world.actors.elementAt(3);
		assertEquals(1, first.state[29]);
		assertEquals(8, first.patrol.length);
		// Cleared first, so an equal value afterwards can only come from the first actor's choice.
		second.state[37] = -1;
		first.configure(8, 2, 0, false);
		first.setAction(0, 0, 0);
		// With no wait left, this act picks a patrol point.
		first.state[4] = 0;
		act(first);
		int point = first.state[37];
		assertEquals(point, second.state[37]);
		// patrol holds x, y pairs, so point p is at patrol[2p], patrol[2p + 1]. The path must end
		// on it.
		byte[] last = (byte[]) first.path.lastElement();
		assertEquals(first.patrol[2 * point], last[0]);
		assertEquals(first.patrol[2 * point + 1], last[1]);
	}

	@Test
	public void pathsGoRoundWalls() {
		fieldAtTitle();
		Battle knight = actor(5);
		knight.configure(8, 7, 0, false);
		// The wall in column 11 stands between; the way round is through row 10.
		world.controller.updateViewport(knight, (byte) 12, (byte) 7);
		// Ten steps, where a straight walk from 8, 7 to 12, 7 would take four.
		assertEquals(10, knight.path.size());
		int x = 8, y = 7;
		for (int i = 0; i < knight.path.size(); i += 1) {
			byte[] step = (byte[]) knight.path.elementAt(i);
			// Each step moves exactly one tile, never diagonally, onto a map value below 2. map is
			// indexed row first.
			assertEquals(1, Math.abs(step[0] - x) + Math.abs(step[1] - y));
			assertTrue(world.map[step[1]][step[0]] < 2);
			x = step[0];
			y = step[1];
		}
		assertEquals(12, x);
		assertEquals(7, y);
		assertEquals(1, knight.state[10]);
		// The finder leaves its open, closed and result lists empty after a search.
		assertEquals(0, world.pathFinder.open.size() + world.pathFinder.closed.size() + world.pathFinder.result.size());
		// No way into a wall: the actor stands.
		world.controller.updateViewport(knight, (byte) 11, (byte) 8);
		assertEquals(0, knight.path.size());
		assertEquals(0, knight.state[10]);
	}

	@Test
	public void aWandererReachesItsTarget() {
		fieldAtTitle();
		Battle slime = actor(4);
		// Allows at most 3000 updates. x, y is the target before each update. A target dropped
		// because the slime got stuck does not end the test; only arriving on it does.
		for (int i = 0; i < 3000; i += 1) {
			int x = slime.state[27], y = slime.state[28];
			slime.update(-1, 0);
			// Arriving sets a wait of 5 or more; a stuck reset leaves it at 0.
			if (x >= 0 && slime.state[27] < 0) {
				assertTrue(slime.state[4] >= 5);
				if (slime.state[0] == x && slime.state[1] == y)
					return;
			}
		}
		throw new AssertionError("no wander target reached");
	}

	@Test
	public void eachBlowOfACombo() {
		fieldAtTitle();
		Battle knight = actor(5);
		knight.configure(5, 12, 0, false);
		world.player.configure(6, 12, 0, false);
		knight.state[29] = 3;
		knight.actionQueue.addElement(new byte[] { 3, 5 });
		knight.actionQueue.addElement(new byte[] { 4, 8 });
		// The first queued blow hits the player one tile to the right. The second hits only after
		// the queue runs dry and one more update passes.
		act(knight);
		knight.update(-1, 0);
		int hp = world.player.coords[3];
		assertTrue(hp < world.player.coords[5]);
		while (knight.actionQueue.size() > 0)
			knight.update(-1, 0);
		knight.update(-1, 0);
		assertTrue(world.player.coords[3] < hp);
	}

	@Test
	public void aStuckActorResets() {
		fieldAtTitle();
		Battle slime = actor(4);
		slime.state[29] = 3;
		slime.state[27] = 5;
		slime.actionQueue.addElement(new byte[] { 3, 5 });
		// Five checks in place stay below the limit.
		for (int i = 0; i < 5; i += 1)
			world.controller.checkStuck(slime);
		// A step starts the count again.
		slime.state[0] += 1;
		// After the step, ten checks in place keep mode 3. The eleventh clears mode, target, queue
		// and state[33].
		for (int i = 0; i < 10; i += 1)
			world.controller.checkStuck(slime);
		assertEquals(3, slime.state[29]);
		world.controller.checkStuck(slime);
		assertEquals(0, slime.state[29]);
		assertEquals(-1, slime.state[27]);
		assertEquals(0, slime.actionQueue.size());
		assertEquals(0, slime.state[33]);
	}

	@Test
	public void skillsNeedTheirCharge() {
		fieldAtTitle();
		Battle mage = actor(6);
		world.player.configure(15, 11, 0, false);
		mage.state[29] = 3;
		// Charged: the bolt flies left along the row and hits.
		mage.actionQueue.addElement(new byte[] { 5, 12 });
		act(mage);
		assertEquals(36, world.player.coords[3]);
		// Casting spends the charge in skills[1][4] and counts one in state[44].
		assertEquals(0, mage.skills[1][4]);
		assertEquals(1, mage.state[44]);
		// Spent: the queued cast fails and is dropped (retreating, it picks no new pattern).
		mage.state[44] = 0;
		mage.state[40] = 1;
		mage.actionQueue.addElement(new byte[] { 5, 12 });
		act(mage);
		assertEquals(36, world.player.coords[3]);
		assertEquals(0, mage.state[44]);
		// With the charge at 0, castSkill also refuses when called directly.
		assertFalse(world.logic.castSkill(mage, mage.skills[1], 3));
		// Each check of a type 5 or 7 pattern charges it one step; the mage has one of each.
		mage.actionQueue.removeAllElements();
		mage.state[40] = 0;
		act(mage);
		assertEquals(2, mage.skills[1][4]);
	}
}
