package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The rules that act on the world: skills and blows, effects, items, spawning and quests.
 */
final class GameLogic {
	/** Effects {x, y, type, updates left, size}, drawn for their time. */
	Vector effects;
	private GameWorld world;

	GameLogic(GameWorld world) {
		this.world = world;
		this.effects = new Vector();
	}

	/**
	 * Casts a skill that way: type 1 a bolt along the tiles up to its range, stopped by walls;
	 * type 2 a burst over the tiles within its range. The player in it takes its power. False
	 * when the actor has no such skill or it is not charged.
	 */
	final boolean castSkill(Battle actor, byte[] skill, int dir) {
		// Casting checks the charge but does not spend it here.
		if (skill == null || skill[0] == 0 || skill[4] < skill[2])
			return false;
		Player player = this.world.player;
		boolean hit = false;
		if (skill[0] == 2) {
			// A burst covers a square of tiles: range 2 is 5 by 5. The effect is as wide, (2 * 2 +
			// 1) * 16 = 80 pixels.
			hit = Math.abs(player.state[0] - actor.state[0]) <= skill[3]
					&& Math.abs(player.state[1] - actor.state[1]) <= skill[3];
			spawnEffect(actor.coords[0], actor.coords[1], 2, 8, (2 * skill[3] + 1) * GameWorld.TILE, null);
		} else {
			int x = actor.state[0];
			int y = actor.state[1];
			// A bolt starts on the next tile and goes at most range tiles. dir & 3 keeps the index
			// inside directions.
			for (int i = 0; i < skill[3]; i += 1) {
				x += GameWorld.directions[dir & 3][0];
				y += GameWorld.directions[dir & 3][1];
				// The map edge or a wall stops the bolt before its effect; the player's tile stops
				// it after.
				if (y < 0 || y >= this.world.map.length || x < 0 || x >= this.world.map[y].length || this.world.map[y][x] >= 2)
					break;
				short[] pixel = new short[2];
				this.world.tileToPixel(x, y, pixel);
				spawnEffect(pixel[0], pixel[1], 1, 6, GameWorld.TILE / 2, null);
				if (player.state[0] == x && player.state[1] == y) {
					hit = true;
					break;
				}
			}
		}
		if (hit)
			damage(player, skill[1]);
		return true;
	}

	/** A blow: the player inside the attacker's reach takes its power. */
	final void strike(Battle attacker) {
		Player player = this.world.player;
		if (attacker == player)
			return;
		short[] reach = { (short) (attacker.coords[0] + attacker.hitBox[0]), (short) (attacker.coords[1] + attacker.hitBox[1]),
				(short) (attacker.coords[0] + attacker.hitBox[2]), (short) (attacker.coords[1] + attacker.hitBox[3]) };
		short[] body = { (short) (player.coords[0] + player.bounds[0]), (short) (player.coords[1] + player.bounds[1]),
				(short) (player.coords[0] + player.bounds[2]), (short) (player.coords[1] + player.bounds[3]) };
		if (Util.overlaps(reach, body))
			damage(player, attacker.state[41]);
	}

	// Defence takes off the power, but a blow always does at least 1.
	private void damage(Player player, int power) {
		// Power 5 against defence 2 takes 3; power 1 against defence 4 still takes 1. HP stops at
		// 0.
		player.coords[3] = (short) Math.max(0, player.coords[3] - Math.max(1, power - player.stats[1]));
		player.state[48] = 6;
	}

	final void spawnEffect(int x, int y, int type, int time, int size, short[] sprite) {
		this.effects.addElement(new int[] { x, y, type, time, size });
	}

	/** Draws each effect as a ring that shrinks with its time, and counts it down. */
	final void paint(Graphics g, int left, int top) {
		// The loop runs backwards, so removing an effect does not skip the next one.
		for (int i = this.effects.size() - 1; i >= 0; i -= 1) {
			int[] effect = (int[]) this.effects.elementAt(i);
			// Size 80 at time 8 gives a radius of 40 * 8 / 9 = 35; at time 1 it is 20.
			int radius = effect[4] / 2 * effect[3] / (effect[3] + 1);
			g.setColor(effect[2] == 0 ? 0x70f3ff : 0xffc500);
			g.drawArc(effect[0] - left - radius, effect[1] - top - GameWorld.TILE / 2 - radius, 2 * radius, 2 * radius, 0, 360);
			if (--effect[3] <= 0)
				this.effects.removeElementAt(i);
		}
	}

	/** Takes an item off: its bonus leaves the stat of its type (1 attack, 2 defence). */
	final void unequip(Player player, int item, int slot) {
		if (item < 0 || item >= player.items.size())
			return;
		byte[] held = (byte[]) player.items.elementAt(item);
		// Type 1 takes from stats[0] and type 2 from stats[1].
		player.stats[held[0] - 1] -= held[3];
		if (slot >= 0)
			player.equipped[slot] = -1;
	}

	/** Adds count of an item to what the player holds, and tells him. */
	final void give(Player player, int type, int id, int count) {
		for (int i = 0; i < player.items.size(); i += 1) {
			byte[] held = (byte[]) player.items.elementAt(i);
			if (held[0] == type && held[1] == id) {
				held[2] += count;
				// Count drops to 0, so a second matching entry gets nothing and no new entry is
				// added.
				count = 0;
			}
		}
		if (count > 0)
			player.items.addElement(new byte[] { (byte) type, (byte) id, (byte) count, 0 });
		PopupDialog.getInstance(this.world).showWithIcon(this.world.labels[79], null, 0);
	}

	/** An object (an actor of type 4) of a kind, running map script `script` when fired at. */
	final void spawnObject(int kind, int script, int x, int y) {
		Battle object = this.world.spawn(kind, x, y);
		object.state[23] = 4;
		object.state[14] = (byte) script;
	}

	final void spawnActor(int kind, int facing, int x, int y) {
		this.world.spawn(kind, x, y).setAction(facing, facing, 0);
	}

	/**
	 * kind 0 gives a quest, of type `mode` with goal `amount`; kind 1 counts amount toward it
	 * while it runs; kind 3 ends it.
	 */
	final void updateQuest(Battle target, int kind, int quest, int amount, int mode) {
		byte[] entry = this.world.quests[quest];
		switch (kind) {
			case 0:
				// Giving a quest that is running or done does nothing.
				if (entry[0] == 0) {
					entry[0] = 1;
					entry[1] = (byte) mode;
					entry[3] = (byte) amount;
					entry[4] = 0;
				}
				break;
			case 1:
				if (entry[0] == 1)
					entry[4] += amount;
				break;
			case 3:
				// Kind 3 ends a quest in any state.
				entry[0] = 2;
				break;
		}
	}
}
