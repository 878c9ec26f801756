package jdev;

import java.util.Random;
import java.util.Vector;

import billing.SmsBilling;

/**
 * The world: the map and its actors, the player, the camera, the values, flags and quests a save
 * keeps, and the data the maps are made from.
 */
public final class GameWorld {
	static final int TILE = 16;
	/** 0 down, 1 right, 2 up, 3 left: 0/2 and 1/3 are opposites. */
	static final byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

	Util screen;
	/** One-line labels, by number. */
	String[] labels;
	int redrawFlags;
	int[] ticks;
	long openedAt;
	/** 0 the scene marker, 1 and 2 the current map, 4 and 5 the amounts scripts set. */
	int[] values;
	/** Per map, the states that scripts set (slot 0 is the map's own), or null. */
	byte[][] flagArrays;
	/** Per quest: [0] state (1 running, 2 done), [1] type, [3] goal, [4] count. */
	byte[][] quests;
	byte[] progress;
	byte phase;
	Player player;
	Vector actors;
	Vector drawList;
	boolean resetPending;
	boolean loadingSave;
	boolean cutscene;
	boolean transition;
	boolean cameraLocked;
	short cameraX;
	short cameraY;
	byte fade;
	/** Rows of tiles; 2 and up are walls. */
	byte[][] map;
	ViewMap pathFinder;
	Camera camera;
	ScreenController controller;
	GameLogic logic;
	/** The map's scripts and their texts; [0] is the map's own script. */
	int[][] scripts;
	String[][] scriptTexts;
	/** [0] the interface images, [1] the images of the map's characters. */
	int[][] imageGroups;
	byte sceneId;
	byte sceneParam;
	Vector sceneQueue;

	/** A new game's map, tile and facing. */
	int[] start;
	/** A new game's warp points: map, x, y, usable. */
	byte[][] warps;
	/** Actor kinds: the numbers of each kind line, and their attack patterns and skills. */
	int[][] kinds;
	byte[][][] kindAttacks;
	byte[][][] kindSkills;
	private int[] mapStates;
	private int questCount;
	private byte mode;
	private Random random = new Random();

	GameWorld(Util screen) {
		this.screen = screen;
		this.ticks = new int[1];
		this.actors = new Vector();
		this.drawList = new Vector();
		this.sceneQueue = new Vector();
		this.camera = new Camera(this);
		this.controller = new ScreenController(this);
		this.logic = new GameLogic(this);
		// Files are read before reset, which sizes the map states and quests from world.txt.
		readLabels();
		readWorld();
		readKinds();
		reset();
	}

	/** labels.txt holds lines "n=text". */
	private void readLabels() {
		String[] lines = Util.readLines("/labels.txt");
		// All 128 labels start as "", so a missing label shows empty. A number outside 0 to 127
		// throws.
		this.labels = new String[128];
		for (int i = 0; i < this.labels.length; i += 1)
			this.labels[i] = "";
		for (int i = 0; i < lines.length; i += 1) {
			int equals = lines[i].indexOf('=');
			// Lines without '=', or with it first, are skipped.
			if (equals > 0)
				this.labels[Integer.parseInt(lines[i].substring(0, equals))] = lines[i].substring(equals + 1);
		}
	}

	private void readWorld() {
		String[] lines = Util.readLines("/world.txt");
		Vector warps = new Vector();
		for (int i = 0; i < lines.length; i += 1) {
			int[] n = Util.numbers(lines[i]);
			// A later line of the same key replaces an earlier one. Without a "states" line, reset
			// fails on mapStates.
			if (lines[i].startsWith("states "))
				this.mapStates = n;
			else if (lines[i].startsWith("quests "))
				this.questCount = n[0];
			else if (lines[i].startsWith("start "))
				this.start = n;
			else if (lines[i].startsWith("warp ")) {
				byte[] warp = new byte[4];
				for (int k = 0; k < 4; k += 1)
					warp[k] = (byte) n[k];
				warps.addElement(warp);
			}
		}
		this.warps = new byte[warps.size()][];
		warps.copyInto(this.warps);
	}

	/**
	 * A "kind" line gives an actor kind; the "attack" and "skill" lines after it belong to it.
	 */
	private void readKinds() {
		String[] lines = Util.readLines("/kinds.txt");
		Vector kinds = new Vector();
		Vector attacks = new Vector();
		Vector skills = new Vector();
		for (int i = 0; i < lines.length; i += 1) {
			int[] n = Util.numbers(lines[i]);
			if (lines[i].startsWith("kind ")) {
				kinds.addElement(n);
				attacks.addElement(new Vector());
				// Each kind gets its own 15-row skill table. Rows no skill line names stay type 0,
				// none.
				skills.addElement(new byte[15][5]);
			} else if (lines[i].startsWith("attack ")) {
				byte[] pattern = new byte[n.length];
				for (int k = 0; k < n.length; k += 1)
					pattern[k] = (byte) n[k];
				((Vector) attacks.lastElement()).addElement(pattern);
			} else if (lines[i].startsWith("skill ")) {
				// skill index type power charge range; a skill starts charged.
				byte[] skill = ((byte[][]) skills.lastElement())[n[0]];
				for (int k = 0; k < 4; k += 1)
					skill[k] = (byte) n[k + 1];
				skill[4] = skill[2];
			}
		}
		this.kinds = new int[kinds.size()][];
		kinds.copyInto(this.kinds);
		this.kindAttacks = new byte[kinds.size()][][];
		this.kindSkills = new byte[kinds.size()][][];
		skills.copyInto(this.kindSkills);
		for (int i = 0; i < this.kindAttacks.length; i += 1) {
			Vector patterns = (Vector) attacks.elementAt(i);
			this.kindAttacks[i] = new byte[patterns.size()][];
			patterns.copyInto(this.kindAttacks[i]);
		}
	}

	/** Empties the world for a new game or a load. */
	final void reset() {
		this.values = new int[8];
		this.flagArrays = new byte[this.mapStates.length][];
		for (int i = 0; i < this.flagArrays.length; i += 1)
			this.flagArrays[i] = this.mapStates[i] > 0 ? new byte[this.mapStates[i]] : null;
		this.quests = new byte[this.questCount][5];
		this.progress = new byte[this.mapStates.length];
		this.phase = 0;
		this.player = null;
		this.actors.removeAllElements();
		this.drawList.removeAllElements();
		this.sceneQueue.removeAllElements();
		this.map = null;
		this.pathFinder = null;
		this.scripts = null;
		this.scriptTexts = null;
		this.resetPending = false;
		this.loadingSave = false;
		this.cutscene = false;
		this.transition = false;
		this.cameraLocked = false;
		this.fade = 0;
		this.mode = 0;
		this.camera.letterbox = false;
		this.camera.letterboxSize = 0;
		this.logic.effects.removeAllElements();
	}

	/**
	 * Loads a map: its tiles, path finder, scripts and, unless the actors come from a save, its
	 * actors, each of which then runs its script with trigger 1. The player is placed on tileX,
	 * tileY facing `facing`; -1, -1 keeps him where a save put him.
	 */
	final boolean loadMap(int mapId, int tileX, int tileY, int facing, boolean fromSave) {
		String[] lines = Util.readLines("/map" + mapId + ".txt");
		// When there is no file, nothing is changed.
		if (lines.length == 0)
			return false;
		variable(1, mapId, true);
		variable(2, mapId, true);
		Vector rows = new Vector();
		Vector scripts = new Vector();
		Vector texts = new Vector();
		String section = "";
		boolean wordsRead = false;
		// The actor list is always emptied. From a save, the map's actors are not spawned.
		this.actors.removeAllElements();
		for (int i = 0; i < lines.length; i += 1) {
			String line = lines[i];
			if (line.length() == 0 || line.startsWith("//"))
				continue;
			if (line.startsWith("[")) {
				section = line;
				if (section.startsWith("[script")) {
					scripts.addElement(new int[0]);
					texts.addElement(new Vector());
					wordsRead = false;
				}
			} else if (section.equals("[tiles]")) {
				byte[] row = new byte[line.length()];
				// '.' floor, ',' grass, '#' wall, '~' water
				for (int k = 0; k < row.length; k += 1)
					row[k] = (byte) ".,#~".indexOf(line.charAt(k));
				rows.addElement(row);
			} else if (section.equals("[images]")) {
				this.imageGroups = new int[][] { { 0, 1, 2, 7, 9 }, Util.numbers(line) };
			} else if (section.equals("[actors]")) {
				if (!fromSave)
					spawnFromLine(Util.numbers(line));
			} else if (!wordsRead) {
				// A script's first line is its words, the lines after it its texts.
				scripts.setElementAt(Util.words(line), scripts.size() - 1);
				wordsRead = true;
			} else {
				// '|' breaks a text into lines.
				((Vector) texts.lastElement()).addElement(line.replace('|', '\n'));
			}
		}
		this.map = new byte[rows.size()][];
		rows.copyInto(this.map);
		this.pathFinder = new ViewMap(this.map);
		this.scripts = new int[scripts.size()][];
		scripts.copyInto(this.scripts);
		this.scriptTexts = new String[texts.size()][];
		for (int i = 0; i < this.scriptTexts.length; i += 1) {
			Vector own = (Vector) texts.elementAt(i);
			this.scriptTexts[i] = new String[own.size()];
			own.copyInto(this.scriptTexts[i]);
		}
		if (tileX >= 0) {
			this.player.configure(tileX, tileY, 0, false);
			this.player.setAction(facing, facing, 0);
		}
		if (!fromSave) {
			for (int i = 0; i < this.actors.size(); i += 1) {
				Battle actor = (Battle) this.actors.elementAt(i);
				// Only scripts above 0 belong to actors, since slot 0 is the map's own. The
				// actor's map-state slot is passed as the value.
				if (actor.state[14] > 0)
					this.controller.executeScript(this.scripts[actor.state[14]], 1, flag(-1, actor.state[8], 0, false),
							mapId, this.scriptTexts[actor.state[14]], actor);
			}
		}
		return true;
	}

	/** An actor line: kind x y facing id slot script group. */
	private void spawnFromLine(int[] n) {
		Battle actor = spawn(n[0], n[1], n[2]);
		actor.setAction(n[3], n[3], 0);
		actor.state[13] = (byte) n[4];
		actor.state[8] = (byte) n[5];
		actor.state[14] = (byte) n[6];
		actor.state[36] = (byte) n[7];
		// An actor whose map-state slot is already set stays disabled.
		if (n[5] > 0 && flag(-1, n[5], 0, false) > 0)
			actor.state[7] = -1;
	}

	/** Adds an actor of a kind on a tile. */
	final Battle spawn(int kind, int tileX, int tileY) {
		Battle actor = new Battle(this);
		actor.become(kind);
		actor.configure(tileX, tileY, 0, false);
		this.actors.addElement(actor);
		return actor;
	}

	final int variable(int index, int value, boolean set) {
		if (set)
			this.values[index] = value;
		return this.values[index];
	}

	/** A map's state slot; map -1 is the current map. Maps with no states read 0. */
	final int flag(int mapId, int slot, int value, boolean set) {
		byte[] flags = this.flagArrays[mapId < 0 ? variable(1, 0, false) : mapId];
		if (flags == null || slot >= flags.length)
			return 0;
		if (set)
			flags[slot] = (byte) value;
		return flags[slot];
	}

	final int random(int n) {
		// n of 0 or less gives 0 instead of letting nextInt throw.
		return n <= 0 ? 0 : this.random.nextInt(n);
	}

	/** The pixel of a tile where an actor standing on it has its feet. */
	final void tileToPixel(int tileX, int tileY, short[] pixel) {
		// Tile 3, 2 gives pixel 56, 46.
		pixel[0] = (short) (tileX * TILE + TILE / 2);
		pixel[1] = (short) (tileY * TILE + TILE - 2);
	}

	/**
	 * Points the camera at x, y, kept where the view stays on the map. smooth goes half the way;
	 * redraw asks for a full redraw.
	 */
	final void centerCamera(int x, int y, boolean smooth, boolean redraw) {
		if (smooth) {
			// The odd pixel goes toward the target, so the camera never stalls one short. From 100
			// toward 121 it moves to 111; toward 101 it reaches 101.
			x = this.cameraX + (x - this.cameraX) - (x - this.cameraX) / 2;
			y = this.cameraY + (y - this.cameraY) - (y - this.cameraY) / 2;
		}
		// A map 320 pixels wide on a 240-pixel screen keeps x between 120 and 200.
		this.cameraX = (short) clamp(x, Util.screenWidth / 2, this.map[0].length * TILE - Util.screenWidth / 2);
		this.cameraY = (short) clamp(y, Util.screenHeight / 2, this.map.length * TILE - Util.screenHeight / 2);
		if (redraw)
			this.redrawFlags = 127;
	}

	/** A map smaller than the screen is centred. */
	private static int clamp(int value, int low, int high) {
		if (high < low)
			return (low + high) / 2;
		return value < low ? low : value > high ? high : value;
	}

	/** Inserts by the feet, so nearer actors are drawn over farther ones. */
	final void addToDrawList(Battle battle) {
		synchronized (this.drawList) {
			int i = 0;
			// An actor with equal feet goes after those already listed, so it is drawn over them.
			while (i < this.drawList.size() && ((Battle) this.drawList.elementAt(i)).coords[1] <= battle.coords[1])
				i += 1;
			this.drawList.insertElementAt(battle, i);
		}
	}

	/** Runs every actor one update; only those on screen act. */
	final void updateActors() {
		for (int i = 0; i < this.actors.size(); i += 1) {
			Battle actor = (Battle) this.actors.elementAt(i);
			// The view is widened by a tile on each side and measured from the camera before this
			// update.
			actor.active = Math.abs(actor.coords[0] - this.cameraX) < Util.screenWidth / 2 + TILE
					&& Math.abs(actor.coords[1] - this.cameraY) < Util.screenHeight / 2 + TILE;
			actor.update(-1, 0);
		}
	}

	/** Whether a tile is a wall, off the map, or taken by the player or another actor in play. */
	final boolean blocked(int tileX, int tileY, Battle mover) {
		if (tileY < 0 || tileY >= this.map.length || tileX < 0 || tileX >= this.map[tileY].length
				|| this.map[tileY][tileX] >= 2)
			return true;
		// The player blocks others but not himself.
		if (mover != this.player && this.player.state[0] == tileX && this.player.state[1] == tileY)
			return true;
		for (int i = 0; i < this.actors.size(); i += 1) {
			Battle other = (Battle) this.actors.elementAt(i);
			// An actor without a sprite, or with state[7] below 0, blocks nothing.
			if (other != mover && other.sprite != null && other.state[7] >= 0 && other.state[0] == tileX
					&& other.state[1] == tileY)
				return true;
		}
		return false;
	}

	/**
	 * Sets a mode, or with -1 advances the current one a frame: mode 3, the map change, runs the
	 * fade down, then ends the transition and runs the new map's entry script.
	 */
	final void setMode(int mode, int param) {
		if (mode >= 0) {
			this.mode = (byte) mode;
			return;
		}
		if (this.mode == 3) {
			// Fade drops 16 a frame: from 64 it ends in 4 frames. Other modes do nothing on -1.
			this.fade = (byte) Math.max(0, this.fade - 16);
			if (this.fade == 0) {
				this.mode = 0;
				this.transition = false;
				this.controller.playScene(1, true);
			}
		}
	}

	/** Asks the SMS billing service for an item; a refusal is told to the player. */
	final boolean purchase(int item, String code, int count) {
		if (SmsBilling.pay(item, code, count))
			return true;
		PopupDialog.getInstance(this).showWithIcon(this.labels[93], null, 0);
		return false;
	}
}
