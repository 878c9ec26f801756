package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An actor on the map: an enemy, a townsman or an object. Most of what it is lives in state;
 * ScreenController's comments give the meaning of its indices. Besides those: 5 level, 6 updates
 * in the current action, 14 script (-1 none), 15 kind (-1 none), 17 speed in pixels per update,
 * 41 melee power, 42 and 43 the flags of animations 12 and 16, 48 updates left to blink.
 */
public class Battle {
	GameWorld world;
	byte[] state;
	/** Pixels: [0] x, [1] the feet, [2] an amount scripts set, [3]/[5] HP and [4]/[6] MP, current/max. */
	short[] coords;
	short[] timers;
	/** Per skill: [0] type (0 none), [1] power, [2] charge needed, [3] range, [4] charge. */
	byte[][] skills;
	/** Patterns: {chance, type, duration, type, duration, ...}. */
	byte[][] attacks;
	Vector actionQueue;
	Vector path;
	/** Flat x, y tile pairs. */
	byte[] patrol;
	short[] sprite;
	int spriteIndex;
	boolean active;
	/** The melee reach and the body, {x0, y0, x1, y1} around coords. */
	short[] hitBox;
	short[] bounds;
	int width;
	int height;
	// The kind's reach when facing right; setAction mirrors it for the left.
	private short[] reach;
	// A blow strikes on the next update, even when the AI has already set the next action.
	private boolean blow;

	Battle(GameWorld world) {
		this.world = world;
		this.state = new byte[50];
		this.coords = new short[7];
		this.timers = new short[10];
		this.skills = new byte[15][5];
		this.attacks = new byte[0][];
		this.actionQueue = new Vector();
		this.path = new Vector();
		this.hitBox = new short[4];
		this.bounds = new short[4];
		this.reach = new short[4];
		this.spriteIndex = -1;
		this.active = true;
		this.state[14] = -1;
		this.state[15] = -1;
		// 27 and 28 are the target tile; -1 means none, and step() tests only state[27] < 0.
		this.state[27] = -1;
		this.state[28] = -1;
	}

	/**
	 * Takes a kind's line: sprite type range alert wait style sub speed hp power, the reach x0 y0
	 * x1 y1, and the flags of animations 12 and 16.
	 */
	final void become(int kind) {
		int[] n = this.world.kinds[kind];
		this.state[15] = (byte) kind;
		this.spriteIndex = n[0];
		this.sprite = this.world.screen.characterSprites[n[0]];
		this.state[23] = (byte) n[1];
		this.state[20] = (byte) n[2];
		this.state[24] = this.state[39] = (byte) n[3];
		this.state[30] = (byte) n[4];
		this.state[25] = (byte) n[5];
		this.state[26] = (byte) n[6];
		this.state[17] = (byte) n[7];
		// Current HP starts full, equal to the kind's max.
		this.coords[3] = this.coords[5] = (short) n[8];
		this.state[41] = (byte) n[9];
		this.state[42] = (byte) n[14];
		this.state[43] = (byte) n[15];
		takeKind(kind);
	}

	// What a kind gives that a save does not keep: the attacks, the skills, the reach and the body.
	private void takeKind(int kind) {
		int[] n = this.world.kinds[kind];
		this.attacks = this.world.kindAttacks[kind];
		// Each row is copied, so charges this actor spends do not change the kind's table in
		// world.kindSkills.
		for (int i = 0; i < this.skills.length; i += 1)
			System.arraycopy(this.world.kindSkills[kind][i], 0, this.skills[i], 0, 5);
		for (int i = 0; i < 4; i += 1)
			this.reach[i] = (short) n[10 + i];
		takeBody(this.world.screen.characterSprites[n[0]]);
	}

	/**
	 * body[3] is the width and body[4] the height. The box is centred on x and rises from the
	 * feet: width 16, height 24 gives {-8, -24, 8, 0}.
	 */
	final void takeBody(short[] body) {
		this.width = body[3];
		this.height = body[4];
		this.bounds[0] = (short) (-this.width / 2);
		this.bounds[1] = (short) -this.height;
		this.bounds[2] = (short) (this.width / 2);
		this.bounds[3] = 0;
	}

	final void setAction(int move, int face, int action) {
		// Each new blow counts its updates again.
		if (this.state[10] != action || action == 3)
			this.state[6] = 0;
		if (action == 3)
			this.blow = true;
		this.state[9] = (byte) move;
		this.state[11] = (byte) face;
		this.state[10] = (byte) action;
		// Facing left mirrors the reach around x: {2, -10, 14, 0} becomes {-14, -10, -2, 0}.
		boolean left = face == 3;
		this.hitBox[0] = (short) (left ? -this.reach[2] : this.reach[0]);
		this.hitBox[1] = this.reach[1];
		this.hitBox[2] = (short) (left ? -this.reach[0] : this.reach[2]);
		this.hitBox[3] = this.reach[3];
	}

	/** dir[0] is the way to the point along its longer axis, dir[4] the side facing it. */
	final void directionTo(byte[] dir, int x, int y) {
		int dx = x - this.coords[0];
		int dy = y - this.coords[1];
		// A tie, such as a diagonal, goes to the vertical axis. A point straight above or below
		// counts as facing right.
		if (Math.abs(dx) > Math.abs(dy))
			dir[0] = (byte) (dx > 0 ? 1 : 3);
		else
			dir[0] = (byte) (dy > 0 ? 0 : 2);
		dir[4] = (byte) (dx >= 0 ? 1 : 3);
	}

	/**
	 * The flags of n frames of an animation from `frame` on. The art is missing and each
	 * animation is one placeholder frame, so they are the kind's flags for it: bit 1 hits.
	 */
	final int frameFlags(int anim, int frame, int n) {
		return anim == 12 ? this.state[42] : anim == 16 ? this.state[43] : 0;
	}

	/**
	 * Places on tile a, b, which becomes home, when stats is false; with stats, sets level a (a
	 * Player also grows c times b levels).
	 */
	void configure(int a, int b, int c, boolean stats) {
		// With stats only the level is set; b and c are for Player.
		if (stats) {
			this.state[5] = (byte) a;
			return;
		}
		this.state[0] = this.state[2] = (byte) a;
		this.state[1] = this.state[3] = (byte) b;
		short[] pixel = new short[2];
		this.world.tileToPixel(a, b, pixel);
		this.coords[0] = pixel[0];
		this.coords[1] = pixel[1];
		// The old path and target are dropped, so the actor does not walk on from where it was.
		this.path.removeAllElements();
		this.state[27] = -1;
		this.state[28] = -1;
	}

	/**
	 * One update. A key of 0 to 3 orders a step that way instead. Walking (action 1), the actor
	 * takes the next tile of its path or of a path to its target tile and slides there; then the
	 * AI is told whether it arrived (flag 1) or is blocked (flag 2).
	 */
	void update(int key, int param) {
		// An order only sets the action; timers, movement and the AI wait for the next update.
		if (key >= 0) {
			setAction(key, key, 1);
			return;
		}
		if (this.state[48] > 0)
			this.state[48] -= 1;
		for (int i = 0; i < this.timers.length; i += 1)
			if (this.timers[i] > 0)
				this.timers[i] -= 1;
		// The wait counts down while the actor stands or turns.
		if ((this.state[10] == 0 || this.state[10] == 7) && this.state[4] > 0)
			this.state[4] -= 1;
		// Capped at 127 so the byte never wraps to a negative count.
		if (this.state[6] < Byte.MAX_VALUE)
			this.state[6] += 1;
		int flags = 0;
		short[] pixel = new short[2];
		this.world.tileToPixel(this.state[0], this.state[1], pixel);
		// A new tile is taken only once the actor stands exactly on its current tile's pixel;
		// until then it keeps sliding.
		if (this.state[10] == 1 && this.coords[0] == pixel[0] && this.coords[1] == pixel[1]) {
			flags = step();
			this.world.tileToPixel(this.state[0], this.state[1], pixel);
		}
		// The actor moves at most speed pixels per axis and never overshoots: x 40 toward 56 at
		// speed 4 gives 44.
		this.coords[0] = approach(this.coords[0], pixel[0], this.state[17]);
		this.coords[1] = approach(this.coords[1], pixel[1], this.state[17]);
		if (this.blow) {
			// Cleared before striking, so a blow lands once.
			this.blow = false;
			this.world.logic.strike(this);
		}
		if (this == this.world.player) {
			if (flags != 0)
				stop();
			return;
		}
		// Read before performAction, which may change the action.
		boolean walking = this.state[10] == 1;
		this.world.controller.performAction(this, this.state[10], flags, 1);
		if (walking)
			this.world.controller.checkStuck(this);
	}

	final void stop() {
		this.path.removeAllElements();
		this.state[27] = -1;
		this.state[28] = -1;
		setAction(this.state[9], this.state[11], 0);
	}

	/** Moves onto the next tile; returns 1 when there is none, 2 when it is taken. */
	private int step() {
		int x = this.state[0];
		int y = this.state[1];
		// A target counts only when one is set and it is not the tile the actor stands on.
		boolean targetAhead = this.state[27] >= 0 && (this.state[27] != x || this.state[28] != y);
		if (this.path.size() == 0 && targetAhead) {
			// The player steps straight; actors find their way round.
			if (this == this.world.player)
				this.path.addElement(new byte[] { this.state[27], this.state[28] });
			else
				this.world.controller.updateViewport(this, this.state[27], this.state[28]);
		}
		if (this.path.size() == 0)
			return targetAhead ? 2 : 1;
		byte[] next = (byte[]) this.path.elementAt(0);
		// A taken tile stays at the head of the path and is tried again next update.
		if (this.world.blocked(next[0], next[1], this))
			return 2;
		this.path.removeElementAt(0);
		// A horizontal change decides first: 1 right, 3 left, else 0 down, 2 up, as in
		// GameWorld.directions.
		int way = next[0] > x ? 1 : next[0] < x ? 3 : next[1] > y ? 0 : 2;
		this.state[9] = (byte) way;
		if (this == this.world.player) {
			this.state[11] = (byte) way;
			this.world.player.steps += 1;
		}
		this.state[0] = next[0];
		this.state[1] = next[1];
		return 0;
	}

	private static short approach(int value, int target, int speed) {
		if (value < target)
			return (short) Math.min(target, value + speed);
		return (short) Math.max(target, value - speed);
	}

	/** The actor's own part of a save; SaveManager sets the sprite from spriteIndex. */
	void write(DataOutputStream out) throws IOException {
		// The length comes first so read can size the array. Read takes it back with readByte,
		// which is signed, so it must stay under 128.
		out.writeByte(this.state.length);
		out.write(this.state);
		for (int i = 0; i < this.coords.length; i += 1)
			out.writeShort(this.coords[i]);
		out.writeShort(this.spriteIndex);
		// No patrol and an empty one both write 0, and both read back as null.
		out.writeByte(this.patrol == null ? 0 : this.patrol.length);
		if (this.patrol != null)
			out.write(this.patrol);
	}

	void read(DataInputStream in) throws IOException {
		this.state = new byte[in.readByte()];
		in.readFully(this.state);
		for (int i = 0; i < this.coords.length; i += 1)
			this.coords[i] = in.readShort();
		this.spriteIndex = in.readShort();
		int length = in.readByte();
		this.patrol = null;
		if (length > 0) {
			this.patrol = new byte[length];
			in.readFully(this.patrol);
		}
		// The kind's attacks, skills, reach and body are not saved and are rebuilt from it.
		if (this.state[15] >= 0)
			takeKind(this.state[15]);
		// This rebuilds hitBox from the reach and facing. A saved blow (action 3) also resets
		// state[6] and strikes on the next update.
		setAction(this.state[9], this.state[11], this.state[10]);
	}
}
