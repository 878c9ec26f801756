package jdev;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: screen, keys, text and drawing, and the game thread. The state picks what
 * runs and what paint draws: 100 the title, 0 play, 4 a scene, 5 the save menu.
 */
public final class Util extends Canvas implements Runnable {
	static short screenWidth;
	static short screenHeight;
	/** Set while a save is loading; map scripts run then must not pan or drop dialogs. */
	static boolean loading;

	// Tile colours by tile number: floor, grass, wall, water.
	private static final int[] TILE_COLORS = { 0x8a7a5a, 0x3f8f3f, 0x4a4a4a, 0x2a4fa0 };

	Font font;
	int lineHeight;
	int frame;
	int scrollPos;
	int maxScroll;
	byte state;
	boolean optionEnabled;
	byte[] optionBytes;
	/** Text sections, each a '\n'-separated list of lines. */
	String[] texts;
	/** The screen script, run by playScene with the texts above. */
	int[] script;
	byte[] unlocks;
	SaveManager saveManager;
	/** The interface sprites; entry 9 is the player's. */
	Vector sprites;
	short[][] characterSprites;
	short[][][] imageFrames;
	/** Per image: the frame count in bits 0-3 and the tag in bits 4-9. */
	int[] imageInfo;
	/** The soft-key menu's cursor, kept with a save: row y, column x. */
	byte x;
	byte y;
	int menuChoice;
	GameWorld world;

	int key;
	String[] menuOptions;
	private int menuIndex;
	private int menuX;
	private int menuY;
	private boolean running;

	Util() {
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// One pixel more than the font, as space between lines.
		this.lineHeight = this.font.getHeight() + 1;
		this.texts = readSections("/texts.txt");
		// An empty script file gives one empty line, which words turns into no words.
		this.script = words(readLines("/script.txt")[0]);
		this.unlocks = new byte[1];
		this.optionBytes = new byte[2];
		loadSprites();
		this.state = 100;
		this.world = new GameWorld(this);
		// The slot labels and options of the last run.
		this.saveManager = new SaveManager(this.world);
		this.saveManager.resetSlotNames();
		this.saveManager.loadSettings();
		// Dropped again, because paint draws the save menu whenever the state is 5 and a manager
		// is set.
		this.saveManager = null;
	}

	protected final void sizeChanged(int w, int h) {
		screenWidth = (short) w;
		screenHeight = (short) h;
	}

	// Keys ///////////////////////////////////////////////////////////////

	protected final synchronized void keyPressed(int code) {
		// Only the last key is kept: a second press before pollKey replaces the first.
		this.key = code;
	}

	protected final void keyRepeated(int code) {
		// A held key repeats as fresh presses, so a selection or a walk goes on.
		keyPressed(code);
	}

	final synchronized void clearKeys() {
		this.key = 0;
	}

	/** Returns the key pressed since the last call, or 0. */
	final synchronized int pollKey() {
		// Read and clear in one locked step, so a press landing between them is not lost.
		int code = this.key;
		this.key = 0;
		return code;
	}

	/**
	 * Moves a selection by the arrow or digit key: axes 1 takes left/right, 2 up/down, and 4 wraps
	 * at the ends instead of stopping.
	 */
	static int moveSelection(int index, int count, int key, int axes) {
		// Arrow codes pair with the digits: -1 with '2' (50), -2 with '8' (56), -3 with '4' (52),
		// -4 with '6' (54). Any other key leaves index as it is.
		if ((axes & 1) != 0 && (key == -3 || key == 52) || (axes & 2) != 0 && (key == -1 || key == 50))
			index -= 1;
		else if ((axes & 1) != 0 && (key == -4 || key == 54) || (axes & 2) != 0 && (key == -2 || key == 56))
			index += 1;
		// Clamp or wrap: with count 3, index -1 becomes 2 when wrapping and 0 when not. count must
		// be at least 1 for the result to be an index.
		if (index < 0)
			index = (axes & 4) != 0 ? count - 1 : 0;
		else if (index >= count)
			index = (axes & 4) != 0 ? 0 : count - 1;
		return index;
	}

	/** The direction an arrow or digit key walks, as GameWorld.directions counts them, or -1. */
	static int direction(int key) {
		// The same key pairs as moveSelection: 0 for the down keys, 1 right, 2 up, 3 left.
		switch (key) {
			case -2:
			case 56:
				return 0;
			case -4:
			case 54:
				return 1;
			case -1:
			case 50:
				return 2;
			case -3:
			case 52:
				return 3;
		}
		return -1;
	}

	// Timing ///////////////////////////////////////////////////////////////

	final void flush() {
		// serviceRepaints blocks until the frame is painted, so the caller's next change waits for
		// it.
		repaint();
		serviceRepaints();
	}

	final void pause(int ms) {
		try {
			// An interrupt ends the pause early and is ignored.
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}

	final long currentTime() {
		return System.currentTimeMillis();
	}

	static boolean isBusy() {
		return loading;
	}

	// Text ///////////////////////////////////////////////////////////////

	final String getText(int section, int line) {
		return getLine(this.texts[section], line);
	}

	/** Line n of a '\n'-separated text, or "" past its end. */
	static String getLine(String text, int n) {
		// The whole text is split on every call; a negative n throws.
		String[] lines = split(text, '\n');
		return n < lines.length ? lines[n] : "";
	}

	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// Running to length() adds the part after the last separator: "a\n" gives {"a", ""} and ""
		// gives {""}, never an empty array.
		for (int i = 0; i <= text.length(); i += 1) {
			if (i == text.length() || text.charAt(i) == separator) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	final int textWidth(String text) {
		return this.font.stringWidth(text);
	}

	/**
	 * Breaks text into lines no wider than width. breakLines keeps the text's own line breaks;
	 * indent is taken off the first line; proportional measures with the font, otherwise each
	 * character counts as the step a smalltalk column takes for it.
	 */
	final String[] wrapText(String text, int width, boolean breakLines, int indent, boolean proportional) {
		Vector out = new Vector();
		String[] paragraphs = breakLines ? split(text, '\n') : new String[] { text };
		for (int p = 0; p < paragraphs.length; p += 1) {
			String[] words = split(paragraphs[p], ' ');
			String line = "";
			for (int w = 0; w < words.length; w += 1) {
				String candidate = line.length() == 0 ? words[w] : line + " " + words[w];
				// The indent narrows only the first output line, since out is empty only until
				// then.
				int room = width - (out.size() == 0 ? indent : 0);
				if (measure(candidate, proportional) <= room) {
					line = candidate;
					continue;
				}
				// Nothing is added when the first word of a paragraph already overflows.
				if (line.length() > 0)
					out.addElement(line);
				line = words[w];
				// A word wider than a whole line is cut where it no longer fits.
				while (line.length() > 1 && measure(line, proportional) > width) {
					int cut = line.length() - 1;
					// Each piece keeps at least one character, so the loop always ends; a single
					// character wider than width still stands alone.
					while (cut > 1 && measure(line.substring(0, cut), proportional) > width)
						cut -= 1;
					out.addElement(line.substring(0, cut));
					line = line.substring(cut);
				}
			}
			// Each paragraph ends its last line even when empty, so blank lines in the text stay.
			out.addElement(line);
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private int measure(String text, boolean proportional) {
		if (proportional)
			return textWidth(text);
		int width = 0;
		for (int i = 0; i < text.length(); i += 1) {
			char c = text.charAt(i);
			// Characters 1 to 125 count their font width plus 2; any other counts the font height.
			width += c > 0 && c < 126 ? this.font.charWidth(c) + 2 : this.font.getHeight();
		}
		return width;
	}

	static void drawText(String text, int x, int y, Graphics g, int color, int shadow) {
		if (shadow != 0) {
			g.setColor(shadow);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Sets color moved toward its inverse by |level| / 255, so text fades in or out. */
	static void drawFade(Graphics g, int color, int level) {
		// Each channel c becomes c + (255 - 2c) * amount / 255: amount 0 keeps it, 255 inverts it,
		// and c = 64 at amount 128 gives 64 + 127 * 128 / 255 = 127. Only the three colour bytes
		// are mixed.
		int amount = Math.min(255, Math.abs(level));
		int result = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int c = color >> shift & 255;
			result |= (c + (255 - 2 * c) * amount / 255) << shift;
		}
		g.setColor(result);
	}

	// Drawing ///////////////////////////////////////////////////////////////

	/**
	 * A box with a border. corner and edge name frames of the frame art, which is missing: a
	 * plain border stands for it. A shadow is drawn shadowX, shadowY below it when either is set.
	 */
	final void drawFrame(Graphics g, int x, int y, int w, int h, int color, int corner, int edge,
			int shadowX, int shadowY, int border) {
		// The shadow goes first so the box covers all of it but the offset strip.
		if (shadowX != 0 || shadowY != 0) {
			g.setColor(0);
			g.fillRect(x + shadowX, y + shadowY, w, h);
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(0xd4d4d4);
		// drawRect covers w pixels only when given w - 1. Each ring steps one pixel in, and the
		// rings stop before they would cross.
		for (int i = 0; i < border && 2 * i < w && 2 * i < h; i += 1)
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
	}

	/**
	 * Draws a sprite frame ({image, x0, y0, w, h, the colour's low 16 bits, its top byte}) with its
	 * anchor at x, y. The art is missing, so the frame is a filled rectangle of its size; facing 3
	 * mirrors it. bounds, when given, receives the rectangle drawn.
	 */
	final void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int facing, short[] bounds) {
		// Facing 3 mirrors the frame about the anchor: x0 2, w 10 covers x + 2 to x + 12, mirrored
		// x - 12 to x - 2.
		int left = facing == 3 ? x - sprite[1] - sprite[3] : x + sprite[1];
		// The low half is masked because a short sign-extends: colour 0x3f8f3f is stored as 0x8f3f
		// (negative) and 0x3f, and rebuilds to 0x3f8f3f.
		g.setColor(sprite[6] << 16 | sprite[5] & 0xffff);
		g.fillRect(left, y + sprite[2], sprite[3], sprite[4]);
		if (bounds != null) {
			// bounds is {x0, y0, x1, y1} with x1, y1 one past the edge, as overlaps takes it.
			bounds[0] = (short) left;
			bounds[1] = (short) (y + sprite[2]);
			bounds[2] = (short) (left + sprite[3]);
			bounds[3] = (short) (y + sprite[2] + sprite[4]);
		}
	}

	/** Draws frame `frame` of the image behind entry `index` of a sprite set. */
	final void drawSpriteFromSet(Graphics g, Vector set, int x, int y, int index, int frame, short[] bounds) {
		// Entry [0] is the image number loadSprites put in each frame. The frame number wraps over
		// the image's frames and must not be negative; facing -1 is never mirrored.
		short[][] frames = this.imageFrames[((short[]) set.elementAt(index))[0]];
		drawSprite(g, frames[frame % frames.length], x, y, frame, -1, bounds);
	}

	/** Fills bounds with the rectangle a frame of an image covers when drawn at x, y. */
	final void measureSprite(int x, int y, int image, short[] bounds, int frame) {
		// A negative frame reads frame 0; the box is never mirrored.
		short[] sprite = this.imageFrames[image][frame < 0 ? 0 : frame % this.imageFrames[image].length];
		bounds[0] = (short) (x + sprite[1]);
		bounds[1] = (short) (y + sprite[2]);
		bounds[2] = (short) (bounds[0] + sprite[3]);
		bounds[3] = (short) (bounds[1] + sprite[4]);
	}

	/**
	 * Where a save slot stands: which 0 is the selected slot, at the centre, and 1 the other, up and
	 * to the right behind it. During frames 1 to 5 of the slide each moves from the other's place
	 * to its own.
	 */
	final short[] layoutPosition(short[] out, Vector set, int centerX, int centerY, int frame, int which) {
		// Set entry 7 gives the slot size. The back slot sits 24 right and 30 up.
		short[] slot = (short[]) set.elementAt(7);
		int frontX = centerX - slot[3] / 2;
		int frontY = centerY - slot[4] / 2;
		int backX = frontX + 24;
		int backY = frontY - 30;
		int fromX = which == 0 ? backX : frontX;
		int fromY = which == 0 ? backY : frontY;
		int toX = which == 0 ? frontX : backX;
		int toY = which == 0 ? frontY : backY;
		if (out == null)
			out = new short[2];
		// Frame 0 is at rest; frame f moves f sixths of the way. Slot 0 at frame 3 stands at
		// frontX + 12, frontY - 15.
		out[0] = (short) (frame == 0 ? toX : fromX + (toX - fromX) * frame / 6);
		out[1] = (short) (frame == 0 ? toY : fromY + (toY - fromY) * frame / 6);
		return out;
	}

	/** Puts a character sprite in a slot of the interface set. */
	final void setEntry(int slot, int sprite) {
		// The slot must already exist in the set, which holds the first ten images.
		this.sprites.setElementAt(this.characterSprites[sprite], slot);
	}

	final void scrollTo(int row, int col) {
		// Row and column are kept as bytes, so only -128 to 127 hold.
		this.y = (byte) row;
		this.x = (byte) col;
	}

	// Menus ///////////////////////////////////////////////////////////////

	/**
	 * Shows a menu and waits: up and down move (wrapping), fire picks, the right soft key cancels
	 * when cancellable. menuChoice is left with the index, or -1. x, y of -1 centre the menu.
	 */
	final void showMenu(String[] options, int first, int x, int y, boolean cancellable) {
		this.menuIndex = first < options.length ? first : 0;
		this.menuX = x;
		this.menuY = y;
		this.menuChoice = -1;
		this.menuOptions = options;
		// A key pressed before the menu, such as the one that opened it, must not pick at once.
		clearKeys();
		while (true) {
			int code = pollKey();
			// Fire, digit 5 and the left soft key pick. The right soft key of a menu that cannot
			// be cancelled falls to moveSelection, which ignores it.
			if (code == -5 || code == 53 || code == -6) {
				this.menuChoice = this.menuIndex;
				break;
			}
			if (code == -7 && cancellable)
				break;
			// Axes 6: up and down, wrapping.
			if (code != 0)
				this.menuIndex = moveSelection(this.menuIndex, options.length, code, 6);
			// About twenty frames a second while the menu waits.
			this.frame += 1;
			flush();
			pause(50);
		}
		// Cleared before the last flush so that frame no longer shows the menu.
		this.menuOptions = null;
		// The picking key must not reach the caller's next pollKey.
		clearKeys();
		flush();
	}

	private void paintMenu(Graphics g, String[] options) {
		int width = 0;
		for (int i = 0; i < options.length; i += 1)
			width = Math.max(width, textWidth(options[i]));
		// 12 pixels each side hold the markers drawn 6 pixels off the text; 4 above and below the
		// rows.
		width += 24;
		int height = options.length * this.lineHeight + 8;
		// A negative position centres the menu on that axis.
		int left = this.menuX < 0 ? (screenWidth - width) / 2 : this.menuX;
		int top = this.menuY < 0 ? (screenHeight - height) / 2 : this.menuY;
		drawFrame(g, left, top, width, height, 0x130d0d, 17, 16, 0, 0, 2);
		for (int i = 0; i < options.length; i += 1) {
			int rowY = top + 4 + i * this.lineHeight;
			int half = textWidth(options[i]) / 2;
			drawText(options[i], left + width / 2 - half, rowY, g, i == this.menuIndex ? 0xfffe00 : 0xfffeab, 0);
			if (i == this.menuIndex) {
				drawSpriteFromSet(g, this.sprites, left + width / 2 - half - 6, rowY + this.lineHeight / 2, 2, 0, null);
				drawSpriteFromSet(g, this.sprites, left + width / 2 + half + 6, rowY + this.lineHeight / 2, 2, 1, null);
			}
		}
	}

	// Data ///////////////////////////////////////////////////////////////

	/** The lines of a UTF-8 resource, or none when it is missing. */
	static String[] readLines(String name) {
		try {
			InputStream in = Util.class.getResourceAsStream(name);
			if (in == null)
				return new String[0];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			// read returns -1 at the end; a read of 0 bytes also stops.
			while ((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			in.close();
			StringBuffer text = new StringBuffer(new String(bytes.toByteArray(), "UTF-8"));
			// Lines may end in "\r\n", and the last line break ends the last line.
			for (int i = text.length() - 1; i >= 0; i -= 1)
				if (text.charAt(i) == '\r')
					text.deleteCharAt(i);
			if (text.length() > 0 && text.charAt(text.length() - 1) == '\n')
				text.deleteCharAt(text.length() - 1);
			// An empty resource gives one empty line; a missing one gives none.
			return split(text.toString(), '\n');
		} catch (IOException e) {
			return new String[0];
		}
	}

	/** The numbers of a data line, separated by spaces; a first word that is not a number is skipped. */
	static int[] numbers(String line) {
		String[] parts = split(line.trim(), ' ');
		Vector found = new Vector();
		for (int i = 0; i < parts.length; i += 1) {
			// Any part that does not parse is dropped, wherever it stands, and so are the empty
			// parts of double spaces; later numbers move up.
			try {
				found.addElement(new Integer(Integer.parseInt(parts[i])));
			} catch (NumberFormatException notNumber) {
			}
		}
		int[] result = new int[found.size()];
		for (int i = 0; i < result.length; i += 1)
			result[i] = ((Integer) found.elementAt(i)).intValue();
		return result;
	}

	/** Script words written in hex, separated by spaces. */
	static int[] words(String line) {
		String[] parts = split(line.trim(), ' ');
		// An empty line gives no words; split would give one empty part, which parseLong rejects.
		int[] result = new int[line.trim().length() == 0 ? 0 : parts.length];
		for (int i = 0; i < result.length; i += 1)
			result[i] = (int) Long.parseLong(parts[i], 16);
		return result;
	}

	/** Sections of a text resource, each started by a line "[n]". */
	private static String[] readSections(String name) {
		String[] lines = readLines(name);
		// Headers must number 0 to 63. Lines before the first header are dropped, a repeated
		// header appends to its section, and an unused section is "".
		String[] sections = new String[64];
		int section = -1;
		for (int i = 0; i < lines.length; i += 1) {
			if (lines[i].startsWith("[") && lines[i].endsWith("]")) {
				section = Integer.parseInt(lines[i].substring(1, lines[i].length() - 1));
				continue;
			}
			if (section >= 0)
				sections[section] = sections[section] == null ? lines[i] : sections[section] + "\n" + lines[i];
		}
		for (int i = 0; i < sections.length; i += 1)
			if (sections[i] == null)
				sections[i] = "";
		return sections;
	}

	/** Each image is a line: its tag, then x0 y0 w h colour for each of its frames. */
	private void loadSprites() {
		String[] lines = readLines("/sprites.txt");
		Vector images = new Vector();
		// Blank lines and lines starting "//" are not images.
		for (int i = 0; i < lines.length; i += 1)
			if (lines[i].length() > 0 && !lines[i].startsWith("//"))
				images.addElement(numbers(lines[i]));
		this.imageFrames = new short[images.size()][][];
		this.imageInfo = new int[images.size()];
		this.characterSprites = new short[images.size()][];
		this.sprites = new Vector();
		for (int i = 0; i < images.size(); i += 1) {
			int[] n = (int[]) images.elementAt(i);
			// Five numbers a frame after the tag, a remainder ignored: 11 numbers make 2 frames.
			// Each image needs one frame at least, for characterSprites below.
			int frames = (n.length - 1) / 5;
			// The frame count must stay below 16 or it runs into the tag: tag 3 with 2 frames is
			// 0x32.
			this.imageInfo[i] = n[0] << 4 | frames;
			this.imageFrames[i] = new short[frames][];
			for (int f = 0; f < frames; f += 1) {
				short[] sprite = new short[7];
				// The image number, which drawSpriteFromSet reads back.
				sprite[0] = (short) i;
				for (int k = 0; k < 5; k += 1)
					sprite[k + 1] = (short) n[1 + f * 5 + k];
				// A short holds only the low 16 bits of the colour.
				sprite[6] = (short) (n[5 + f * 5] >> 16);
				this.imageFrames[i][f] = sprite;
			}
			// Only the first ten images enter the interface set, so its entries start as images 0
			// to 9.
			this.characterSprites[i] = this.imageFrames[i][0];
			if (i < 10)
				this.sprites.addElement(this.characterSprites[i]);
		}
	}

	// Arrays in saves: a short length, then the elements. Type 1 is int[].

	static Object readArray(DataInputStream in, int length, byte type) throws IOException {
		// The type is not read. A positive length reads that many values with no prefix; 0 or less
		// reads the short prefix that writeArray writes. readShort is signed, so a prefix above
		// 32767 throws.
		int[] values = new int[length > 0 ? length : in.readShort()];
		for (int i = 0; i < values.length; i += 1)
			values[i] = in.readInt();
		return values;
	}

	static void writeArray(DataOutputStream out, Object array, byte type) throws IOException {
		int[] values = (int[]) array;
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i += 1)
			out.writeInt(values[i]);
	}

	/** Whether two boxes {x0, y0, x1, y1} overlap. */
	static boolean overlaps(short[] a, short[] b) {
		// Strict comparisons: boxes that only touch, like {0, 0, 10, 10} and {10, 0, 20, 10}, do
		// not overlap.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	// The game thread ///////////////////////////////////////////////////////////////

	public final void run() {
		this.running = true;
		// Each state step returns and the loop reads the state again; every state but 100 and 4
		// runs play.
		while (this.running) {
			if (this.state == 100)
				title();
			else if (this.state == 4)
				scene();
			else
				play();
		}
	}

	private void title() {
		showMenu(split(this.texts[0], '\n'), 0, -1, -1, false);
		switch (this.menuChoice) {
			case 0:
				newGame();
				break;
			case 1:
				// Only a result of 1 enters play; anything else stays on the title.
				if (load() == 1)
					this.state = 0;
				break;
			case 2:
				// On a thread of its own, so the title menu comes back at once.
				new Thread(new LinkOpener(this)).start();
				break;
			case 3:
				// Cleared so the loop in run ends.
				this.running = false;
				CatMID.instance.notifyDestroyed();
				break;
		}
	}

	private void newGame() {
		this.world.reset();
		setEntry(9, 9);
		this.world.player = new Player(this.world);
		int[] start = this.world.start;
		this.world.controller.startEncounter(start[0], start[1], start[2], start[3]);
		this.state = 0;
	}

	private byte load() {
		this.saveManager = new SaveManager(this.world);
		byte result = this.saveManager.runMenu(false);
		this.saveManager = null;
		return result;
	}

	private void play() {
		if (this.world.resetPending) {
			// A load that failed in play left the world reset: back to the title.
			this.world.resetPending = false;
			loading = false;
			this.state = 100;
			return;
		}
		Player player = this.world.player;
		// Keys wait while the player is between tiles or busy, and during a map change.
		if (!this.world.transition && player.state[10] == 0) {
			// Keys are polled only here, so a press during a move waits, replaced by any later
			// one.
			int code = pollKey();
			int way = direction(code);
			if (way >= 0)
				player.update(way, 0);
			else if (code == -5 || code == 53)
				fire(player);
			else if (code == -6 || code == -7)
				playMenu();
		}
		// The menu or a script may have left play; then no frame is refreshed.
		if (this.state == 0)
			this.world.controller.refreshFrame(false);
	}

	/**
	 * Runs the script of the actor the player faces, with trigger 4 and that actor as target; a
	 * disabled actor (state[7] -1) is out of play.
	 */
	private void fire(Player player) {
		// The tile in front: facing masked to 0-3 and stepped once.
		int tileX = player.state[0] + GameWorld.directions[player.state[11] & 3][0];
		int tileY = player.state[1] + GameWorld.directions[player.state[11] & 3][1];
		for (int i = 0; i < this.world.actors.size(); i += 1) {
			Battle actor = (Battle) this.world.actors.elementAt(i);
			int script = actor.state[14];
			// Script 0 means none; the first matching actor in the list takes the key.
			if (actor.state[0] == tileX && actor.state[1] == tileY && script > 0 && actor.state[7] >= 0) {
				this.world.controller.executeScript(this.world.scripts[script], 4,
						this.world.flag(-1, actor.state[8], 0, false), this.world.variable(1, 0, false),
						this.world.scriptTexts[script], actor);
				return;
			}
		}
	}

	private void playMenu() {
		// Starts on the row last picked; a cancel keeps that row.
		showMenu(split(this.texts[1], '\n'), this.y, -1, -1, true);
		if (this.menuChoice >= 0)
			this.y = (byte) this.menuChoice;
		if (this.menuChoice == 0)
			load();
		else if (this.menuChoice == 1)
			this.state = 100;
	}

	/** Shows the lines of text section sceneId as credits, then runs the screen script. */
	private void scene() {
		String[] lines = split(this.texts[this.world.sceneId], '\n');
		// The lines go behind anything already queued, and each shows in mode 5, which closes by
		// itself.
		for (int i = 0; i < lines.length; i += 1)
			this.world.sceneQueue.addElement(lines[i]);
		while (this.world.sceneQueue.size() > 0) {
			String line = (String) this.world.sceneQueue.elementAt(0);
			this.world.sceneQueue.removeElementAt(0);
			PopupDialog.getInstance(this.world).showWithIcon(line, null, 5);
		}
		this.state = 0;
		this.world.variable(0, 0, true);
		this.world.controller.playScene(this.world.sceneParam, false);
	}

	// Painting ///////////////////////////////////////////////////////////////

	protected final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(this.font);
		// The game thread may close a dialog or menu while it is drawn; the next frame is whole.
		try {
			// The save menu only while a manager is set and the world only once a map is loaded;
			// otherwise a black screen, with the title label in state 100.
			if (this.state == 5 && this.saveManager != null)
				this.saveManager.paint(g);
			else if (this.state == 0 && this.world.map != null)
				paintWorld(g);
			else {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (this.state == 100)
					drawText(this.world.labels[0], (screenWidth - textWidth(this.world.labels[0])) / 2,
							screenHeight / 6, g, 0xffd875, 0x700088);
			}
			// Dialog and menu go over everything else.
			if (PopupDialog.wrappedLines != null)
				PopupDialog.getInstance(this.world).paint(g);
			// Read once so a clear by the game thread cannot land between the check and the use.
			String[] options = this.menuOptions;
			if (options != null)
				paintMenu(g, options);
		} catch (RuntimeException ignored) {
		}
	}

	private void paintWorld(Graphics g) {
		GameWorld world = this.world;
		// Camera at the centre: camera x 100 on a 240-wide screen gives left -20, so column 0
		// starts 20 pixels in.
		int left = world.cameraX - screenWidth / 2;
		int top = world.cameraY - screenHeight / 2;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Only rows and columns on screen are filled; a row past the map or the screen bottom
		// stops it.
		for (int row = Math.max(0, top / GameWorld.TILE); row < world.map.length
				&& row * GameWorld.TILE < top + screenHeight; row += 1) {
			for (int col = Math.max(0, left / GameWorld.TILE); col < world.map[row].length
					&& col * GameWorld.TILE < left + screenWidth; col += 1) {
				// Tile numbers must be 0 to 3.
				g.setColor(TILE_COLORS[world.map[row][col]]);
				g.fillRect(col * GameWorld.TILE - left, row * GameWorld.TILE - top, GameWorld.TILE, GameWorld.TILE);
			}
		}
		Object[] list;
		// Copied under its lock so the actors can be drawn while the game thread changes the list.
		synchronized (world.drawList) {
			list = new Object[world.drawList.size()];
			world.drawList.copyInto(list);
		}
		for (int i = 0; i < list.length; i += 1) {
			Battle battle = (Battle) list[i];
			// A hit or a blessing makes the actor blink for state[48] updates.
			if (battle.sprite != null && battle.state[7] >= 0 && (battle.state[48] == 0 || this.frame % 2 == 0))
				drawSprite(g, battle.sprite, battle.coords[0] - left, battle.coords[1] - top, this.frame,
						battle.state[11], null);
		}
		world.logic.paint(g, left, top);
		if (world.fade > 0) {
			// Fade 127 covers the screen: height 320 at fade 64 gives a centred band of 161.
			int height = screenHeight * world.fade / Byte.MAX_VALUE;
			g.setColor(0);
			g.fillRect(0, (screenHeight - height) / 2, screenWidth, height);
		}
		world.camera.paint(g);
		Player player = world.player;
		drawText(world.labels[1] + player.coords[3] + "/" + player.coords[5] + "  " + world.labels[2] + player.gold,
				2, 2, g, 0xfffeab, 0);
		// Counted per painted world frame; the blinking of actors follows it.
		this.frame += 1;
	}
}
