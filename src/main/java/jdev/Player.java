package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player: an actor walked by the keys, with what a save keeps of him. counters[0] holds his
 * experience.
 */
public final class Player extends Battle {
	/** Growth per level by element: attack, defence, magic, max HP, max MP. */
	private static final byte[][] GROWTH = { { 2, 1, 0, 6, 1 }, { 1, 2, 0, 8, 0 }, { 0, 1, 2, 4, 3 } };

	int gold;
	byte element;
	/** Four slots of indices into items; -1 is empty. */
	byte[] equipped;
	/** Warp points: map, x, y, usable. */
	byte[][] records;
	byte actionTimer;
	short actionTarget;
	byte actionParam;
	/** Attack, defence, magic, speed and two spare. */
	byte[] stats;
	byte[][] members;
	/** Items: type, id, count, bonus. */
	Vector items;
	byte[] flags;
	int[] counters;
	short steps;
	byte status;
	byte subStatus;
	byte mode;
	byte energy;

	/** A new game's player. */
	Player(GameWorld world) {
		super(world);
		// Sprite 9 is the player's body.
		this.sprite = (short[]) world.screen.sprites.elementAt(9);
		takeBody(this.sprite);
		this.state[17] = 4;
		this.state[5] = 1;
		this.coords[3] = this.coords[5] = 40;
		this.coords[4] = this.coords[6] = 10;
		this.stats = new byte[] { 5, 2, 1, 2, 0, 0 };
		this.members = new byte[][] { { 1, 0, 0, 0 } };
		// He starts with a sword (attack +2) in his first slot.
		this.items = new Vector();
		this.items.addElement(new byte[] { 1, 1, 1, 2 });
		this.equipped = new byte[] { 0, -1, -1, -1 };
		this.skills = new byte[][] { { 1, 3, 0, 0 }, { 2, 2, 0, 0 } };
		this.flags = new byte[8];
		this.counters = new int[4];
		this.records = new byte[world.warps.length][];
		for (int i = 0; i < this.records.length; i += 1) {
			this.records[i] = new byte[4];
			// He gets copies, so changing his warp points leaves world.warps as read.
			System.arraycopy(world.warps[i], 0, this.records[i], 0, 4);
		}
	}

	/** As Battle's, and his object action's timer runs down while he works, then it gives. */
	void update(int key, int param) {
		if (key >= 0) {
			super.update(key, param);
			// The key's way sets the target to the next tile that way, which step() then walks to.
			this.state[27] = (byte) (this.state[0] + GameWorld.directions[key][0]);
			this.state[28] = (byte) (this.state[1] + GameWorld.directions[key][1]);
			return;
		}
		// The timer only counts while the action is 2.
		if (this.state[10] == 2 && this.actionTimer > 0) {
			this.actionTimer -= 1;
			if (this.actionTimer == 0) {
				setAction(this.state[9], this.state[11], 0);
				// actionTarget packs the type above 7 bits and the id below: 389 is type 3, id 5.
				this.world.logic.give(this, this.actionTarget >> 7, this.actionTarget & 127, this.actionParam);
			}
		}
		super.update(key, param);
	}

	/** With stats: level a, and c times b levels of his element's growth. */
	void configure(int a, int b, int c, boolean stats) {
		super.configure(a, b, c, stats);
		if (!stats)
			return;
		byte[] growth = GROWTH[this.element];
		// Element 0 with b = c = 1 gives attack +2, defence +1 and max HP +6.
		for (int i = 0; i < 3; i += 1)
			this.stats[i] += growth[i] * b * c;
		this.coords[5] += growth[3] * b * c;
		this.coords[6] += growth[4] * b * c;
		// Current HP and MP do not rise with the max, and are cut down if above it.
		this.coords[3] = (short) Math.min(this.coords[3], this.coords[5]);
		this.coords[4] = (short) Math.min(this.coords[4], this.coords[6]);
	}

	/** Each level takes a hundred points times the level. */
	final void addExp(int amount) {
		// Negative amounts stop at 0, so a level is never lost.
		this.counters[0] = Math.max(0, this.counters[0] + amount);
		// Level 1 needs 100 and level 2 needs 200. 250 at level 1 becomes level 2 with 150 left
		// over.
		while (this.counters[0] >= this.state[5] * 100) {
			this.counters[0] -= this.state[5] * 100;
			configure(this.state[5] + 1, 1, 1, true);
			PopupDialog.getInstance(this.world).showWithIcon(this.world.labels[94] + this.state[5], null, 0);
		}
	}

	/**
	 * kind 0 adds change to stats[stat], 1 and 2 to HP and MP, 3 to max HP (stat even) or MP, 4 to
	 * HP by stat (ten times the change).
	 */
	final void changeStat(int stat, int kind, int change) {
		switch (kind) {
			case 0:
				this.stats[stat] += change;
				break;
			case 1:
				restore(3, change);
				break;
			case 2:
				restore(4, change);
				break;
			case 3:
				// An even stat changes max HP, an odd one max MP.
				this.coords[5 + (stat & 1)] += change;
				break;
			case 4:
				restore(3, stat);
				break;
		}
	}

	private void restore(int index, int change) {
		// Index 3 is capped by coords[5] and index 4 by coords[6], and neither goes below 0.
		this.coords[index] = (short) Math.max(0, Math.min(this.coords[index + 2], this.coords[index] + change));
	}

	/** Whether he holds count of the item `id` of a type. */
	final boolean hasItem(int type, int id, int count) {
		int held = 0;
		for (int i = 0; i < this.items.size(); i += 1) {
			byte[] item = (byte[]) this.items.elementAt(i);
			// Matching entries are summed, and a count of 0 is always held.
			if (item[0] == type && item[1] == id)
				held += item[2];
		}
		return held >= count;
	}

	void write(DataOutputStream out) throws IOException {
		super.write(out);
		// These fields follow Battle's part, and read takes them in the same order.
		out.writeByte(this.element);
		out.write(this.equipped);
	}

	void read(DataInputStream in) throws IOException {
		super.read(in);
		this.element = in.readByte();
		// Exactly four bytes are read into the existing slots.
		in.readFully(this.equipped);
	}
}
