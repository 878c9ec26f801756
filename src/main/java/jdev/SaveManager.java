/*
 * Runs a two-slot save/load menu and persists game state and settings in MIDP record stores.
 * runMenu loops on keys in screen state 5, asks for confirmation through PopupDialog, then calls
 * saveSlot or loadSlot with the slot index plus one, so each slot gets its own store named
 * storeName plus that number. paint draws the menu from selectedSlot, frame and offset while
 * runMenu flushes the screen. The static slotNames array is shared state: a name equal to
 * labels[81] marks an empty slot, and saveSettings stores it in the plain storeName store for
 * loadSettings to read back. saveSlot and loadSlot must write and read fields in exactly the same
 * order.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class SaveManager {
	/**
	 * Display names of slots 0 and 1; static, so every instance sees the same names. A slot counts
	 * as empty when its name equals labels[81].
	 */
	protected static String[] slotNames = new String[2];
	/**
	 * Vertical inset for the two lines around the slot name; any nonzero value also hides the name
	 * text in paint.
	 */
	protected byte offset;
	/**
	 * Index of the highlighted slot, 0 or 1; reset to 0 whenever runMenu returns.
	 */
	private int selectedSlot;
	private Util screen;
	private GameWorld game;
	/**
	 * Animation step passed to layoutPosition; runMenu counts it from 0 to 5 on each move and
	 * leaves it at 0 when idle.
	 */
	private byte frame;
	/**
	 * Base store name: settings use it as is, and slots append 1 or 2.
	 */
	private String storeName = "game";

	public SaveManager(GameWorld gameWorld) {
		this.game = gameWorld;
		this.screen = gameWorld.screen;
		this.offset = 0;
		this.selectedSlot = 0;
	}

	/**
	 * Marks both slots as empty by giving them the empty-slot label.
	 */
	protected final void resetSlotNames() {
		slotNames[0] = this.game.labels[81];
		slotNames[1] = this.game.labels[81];
	}

	/**
	 * Blocks until the player leaves the menu and returns 0 on cancel, 2 after any save attempt, 1
	 * after a successful load, and 2 or 1 after a failed load depending on the entry state.
	 * saveMode picks whether confirm saves or loads.
	 */
	final byte runMenu(boolean saveMode) {
		byte origGameState = this.screen.state;
		boolean selected;
		int keyGameAction;
		// The original state is put back on every exit except the failed-load path that returns 1.
		this.screen.state = 5;
		this.screen.clearKeys();
		while (true) {
			keyGameAction = this.screen.pollKey();
			if (keyGameAction != 0) {
				switch (keyGameAction) {
					// Cancel key: leave without touching any store and request a full redraw
					// through redrawFlags.
					case -7:
						selectedSlot = 0;
						this.screen.state = origGameState;
						this.screen.clearKeys();
						game.redrawFlags = 127;
						return 0;
					case -6:
					case -5:
					case 53: // '5'
						if (saveMode) {
							// Saving into an empty slot needs no confirmation; an occupied slot
							// asks before it is overwritten.
							selected = slotNames[selectedSlot].equals(game.labels[81]);
							if (!selected)
								selected = PopupDialog.getInstance(game).showAndWait(this.screen.getText(4, 6), 3);
							if (selected) {
								// Stores are numbered from 1, so slot 0 uses storeName plus 1.
								if (!saveSlot(selectedSlot + 1))
									PopupDialog.getInstance(game).showWithIcon(this.screen.getText(4, 5), null, 3);
								else {
									PopupDialog.getInstance(game).showWithIcon(
											Util.getLine(this.screen.texts[4], 4), null, 3);
									// Rename the slot only on success, then save settings so the
									// new name survives a restart.
									slotNames[selectedSlot] = this.game.labels[82 + this.selectedSlot];
									saveSettings();
								}
								this.screen.state = origGameState;
								this.screen.clearKeys();
								game.redrawFlags = 127;
								selectedSlot = 0;
								// Returns 2 whether or not saveSlot succeeded; the outcome has
								// already been shown in the popup.
								return 2;
							}
						} else {
							// Loading an empty slot only shows a message and keeps the menu open.
							boolean slotEmpty = slotNames[selectedSlot].equals(game.labels[81]);
							if (slotEmpty)
								PopupDialog.getInstance(game).showWithIcon(Util.getLine(
										this.screen.texts[4], 10), null, 3);
							else {
								selected = PopupDialog.getInstance(game).showAndWait(
										this.screen.getText(4, 8), 3);
								if (selected) {
									this.screen.loading = true;
									// keyGameAction is reused as the return value: 1 for success,
									// changed to 2 below when a failure is reported.
									keyGameAction = 1;
									if (!loadSlot(selectedSlot + 1)) {
										// When the menu was entered from state 100 the failure is
										// shown and the menu closes normally; from any other state
										// resetPending is set and 1 is returned at once, leaving
										// state and loading as they are.
										if (origGameState == 100) {
											PopupDialog.getInstance(game).showWithIcon(Util.getLine(
													this.screen.texts[4], 2), null, 3);
											keyGameAction = 2;
										} else {
											game.resetPending = true;
											return 1;
										}
									}
									this.screen.loading = false;
									this.screen.state = origGameState;
									this.screen.clearKeys();
									game.redrawFlags = 127;
									selectedSlot = 0;
									return (byte) keyGameAction;
								}
							}
						}
						// Reached when a confirmation was declined or an empty slot was chosen, so
						// the menu stays open.
						break;
					case -4:
					case 52: // '4'
					case -2:
					case 56: // '8'
					case -3:
					case 54: // '6'
					case -1:
					case 50: // '2'
						// Every direction key, on the keypad or as a game action, moves the cursor
						// through Util.moveSelection over the 2 slots.
						selectedSlot = Util.moveSelection(selectedSlot, 2, keyGameAction, 7);
						// the frame counter drives the slide animation drawn by paint
						for (frame = 0; frame < 6; frame += 1) {
							this.screen.flush();
							this.screen.pause(30);
						}
						// Back to 0 so paint draws the highlighted box on top again.
						frame = 0;
						this.screen.clearKeys();
						break;
				}
			}
			// Idle refresh roughly every 50 ms; the loop ends only through one of the returns
			// above.
			this.screen.flush();
			this.screen.pause(50);
		}
	}

	protected final void paint(Graphics g) {
		short screenWidth = Util.screenWidth;
		short screenHeight = Util.screenHeight;
		short cursorX = 0;
		short cursorY = 0;

		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Slot 1 is drawn before slot 0, so slot 0 ends up on top where they overlap.
		for (int i = 1; i > -1; i -= 1) {
			short[] slotPos;
			// Variant 0 of layoutPosition places the selected slot and variant 1 the other; both
			// depend on frame, so the boxes move during the slide.
			if (i == this.selectedSlot) {
				cursorX = (slotPos = this.screen.layoutPosition(
						null, this.screen.sprites, screenWidth / 2, screenHeight / 2, frame, 0))[0];
				cursorY = slotPos[1];
			} else {
				slotPos = this.screen.layoutPosition(
						null, this.screen.sprites, screenWidth / 2, screenHeight / 2, frame, 1);
			}

			// The 92 by 54 frame starts 2 pixels before the slot position, leaving an 88 by 50
			// inner area.
			this.screen
					.drawFrame(g, slotPos[0] - 2, slotPos[1] - 2, 92, 54, 1248525, 17, 17, 0, 0, 2);
			if (!slotNames[i].equals(this.game.labels[81])) {
				this.screen.drawSpriteFromSet(g, this.screen.sprites, slotPos[0], slotPos[1], 7, 0, null);
			} else {
				g.setColor(13948116);
				// Centres the label in that inner area: for a 40-pixel-wide label the text starts
				// at x + 44 - 20 = x + 24, and the height is centred on y + 25.
				g.drawString(this.game.labels[81], slotPos[0] + 44
						- this.screen.font.stringWidth(this.game.labels[81]) / 2, slotPos[1] + 25
						- this.screen.font.getHeight() / 2, 0);
			}
		}

		// Only while still, the selected slot is drawn once more so it covers the other box;
		// during the slide the cursor position may be stale.
		if (frame == 0) {
			this.screen.drawFrame(g, cursorX - 2, cursorY - 2, 92, 54, 1248525, 17, 17, 0, 0, 2);
			if (!slotNames[selectedSlot].equals(this.game.labels[81])) {
				this.screen.drawSpriteFromSet(g, this.screen.sprites, cursorX, cursorY, 7, 0, null);
			} else {
				g.setColor(13948116);
				g.drawString(this.game.labels[81], cursorX + 44
						- this.screen.font.stringWidth(this.game.labels[81]) / 2, cursorY + 25
						- this.screen.font.getHeight() / 2, 0);
			}
		}

		// The slot name and the corner sprites are skipped while a popup has wrapped lines to
		// show.
		if (PopupDialog.wrappedLines == null) {
			// The two lines reach 8 pixels past each side of the centred name.
			this.drawBorderLines(g, screenWidth / 2
					- this.screen.font.stringWidth(this.game.labels[82 + this.selectedSlot]) / 2 - 8, screenHeight
					- screenHeight / 4, screenWidth
					/ 2
					+ this.screen.font.stringWidth(this.game.labels[82 + selectedSlot])
					/ 2
					+ 8);
			// The name text shows only when offset is 0.
			if (this.offset == 0) {
				g.setColor(13948116);
				g.drawString(this.game.labels[82 + selectedSlot], screenWidth / 2
						- this.screen.font.stringWidth(this.game.labels[82 + selectedSlot]) / 2, Util.screenHeight
						- screenHeight / 4, 0);
			}
		}

		if (PopupDialog.wrappedLines == null) {
			// Four sprites from set 1 sit in the bottom corners, frames 4 and 1 on the left and 4
			// and 2 on the right.
			this.screen.drawSpriteFromSet(g, this.screen.sprites, 0, screenHeight - 18, 1, 4, null);
			this.screen.drawSpriteFromSet(g, this.screen.sprites, 12, screenHeight - 4, 1, 1, null);
			this.screen.drawSpriteFromSet(g, this.screen.sprites, screenWidth - 16, screenHeight - 18, 1, 4, null);
			this.screen.drawSpriteFromSet(g, this.screen.sprites, screenWidth - 4, screenHeight - 4, 1, 2, null);
		}

	}

	final void drawBorderLines(Graphics g, int x1, int y, int x2) {
		// Centres on the text row, then draws one line half a lineHeight above and one below, each
		// moved inward by offset; with lineHeight 16 and offset 3 they land at y - 5 and y + 5.
		y += this.screen.font.getHeight() / 2;
		g.setColor(13948116);
		g.drawLine(x1, y - this.screen.lineHeight / 2 + this.offset, x2, y - this.screen.lineHeight
				/ 2 + this.offset);
		g.drawLine(x1, y + this.screen.lineHeight / 2 - this.offset, x2, y + this.screen.lineHeight
				/ 2 - this.offset);
	}

	/**
	 * Rebuilds the whole game from the store for recordIndex and returns true only if every field
	 * was read and the map loaded. Any exception leaves the flag false.
	 */
	private boolean loadSlot(int recordIndex) {
		// Game state is reset first, so a failed load leaves a reset game rather than the previous
		// one.
		this.game.reset();
		boolean successfulLoad = false;
		RecordStore recordStore = null;
		try {
			this.game.loadingSave = true;
			// The true argument creates the store when missing, so an absent slot loads nothing
			// and returns false.
			recordStore = RecordStore.openRecordStore(new StringBuffer().append(storeName).append(
					recordIndex).toString(), true);
			int index;
			// Record IDs start at 1; only the first non-empty record is read, because of the break
			// below.
			for (int i = 1; i < recordStore.getNextRecordID(); i += 1) {
				if (recordStore.getRecordSize(i) > 0) {
					byte[] data = recordStore.getRecord(i);
					if (data != null) {
						ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data, 0, data.length);
						DataInputStream dataInputStream = new DataInputStream(byteInputStream);
						int sceneMarker;
						byte flagsCount;
						byte count;
						try {
							// Field order here must match saveSlot; any mismatch misreads every
							// field after it.
							this.game.values = (int[]) Util.readArray(dataInputStream, 0, (byte) 1);
							for (index = 0; index < this.game.flagArrays.length; index += 1) {
								// A zero length byte stands for a null flag array, as written by
								// saveSlot.
								if ((flagsCount = dataInputStream.readByte()) == 0) {
									this.game.flagArrays[index] = null;
								} else {
									this.game.flagArrays[index] = new byte[flagsCount];
									dataInputStream.read(this.game.flagArrays[index]);
								}
							}

							count = dataInputStream.readByte();
							this.game.quests = new byte[count][5];
							for (index = 0; index < count; index += 1) {
								dataInputStream.read(this.game.quests[index]);
							}

							// The player is read before the map loads, because loadMap is given
							// variable(2, 0, false) and runs before the actors are read.
							this.game.resetPending = false;
							this.game.player = new Player(this.game);
							this.game.player.read(dataInputStream);
							byte memberCount;
							int itemIndex;
							// If the map does not load, nothing more is read and the load counts
							// as failed.
							if (this.game.loadMap(this.game.variable(2, 0, false), -1, -1, 0, true)) {
								short battleCount = dataInputStream.readShort();

								Battle battle;
								for (index = 0; index < battleCount; index += 1) {
									battle = new Battle(this.game);
									this.game.actors.addElement(battle);
									battle.read(dataInputStream);
									// A negative spriteIndex means the actor has no character
									// sprite.
									if (battle.spriteIndex >= 0) {
										battle.sprite = this.screen.characterSprites[battle.spriteIndex];
									}
								}

								this.game.player.stats = new byte[6];
								dataInputStream.read(this.game.player.stats);
								memberCount = dataInputStream.readByte();
								this.game.player.members = new byte[memberCount][4];
								for (index = 0; index < this.game.player.members.length; index += 1) {
									dataInputStream.read(this.game.player.members[index]);
								}

								// Entry 9 is set from the first member's first byte: a value of 2
								// gives 2 - 1 + 9 = 10.
								this.screen.setEntry(9, this.game.player.members[0][0] - 1 + 9);
								count = dataInputStream.readByte();
								this.game.player.items = new Vector(count);

								for (itemIndex = 0; itemIndex < count; itemIndex += 1) {
									byte[] dataBytes = new byte[4];
									dataInputStream.read(dataBytes);
									this.game.player.items.addElement(dataBytes);
								}

								count = dataInputStream.readByte();
								this.game.player.skills = new byte[count][4];
								for (index = 0; index < this.game.player.skills.length; index += 1) {
									dataInputStream.read(this.game.player.skills[index]);
								}

								count = dataInputStream.readByte();
								this.game.player.flags = new byte[count];
								dataInputStream.read(this.game.player.flags);
								this.game.player.counters = (int[]) Util.readArray(dataInputStream, 0, (byte) 1);
								this.game.player.steps = dataInputStream.readShort();
								this.game.player.status = dataInputStream.readByte();
								this.game.player.subStatus = dataInputStream.readByte();
								this.game.player.gold = dataInputStream.readInt();
								this.game.player.mode = dataInputStream.readByte();
								this.game.phase = dataInputStream.readByte();

								count = dataInputStream.readByte();
								this.game.player.records = new byte[count][4];
								for (index = 0; index < this.game.player.records.length; index += 1) {
									dataInputStream.read(this.game.player.records[index]);
								}

								this.game.player.energy = dataInputStream.readByte();
								// y is stored before x and is passed first to scrollTo, matching
								// the write order.
								this.screen.y = dataInputStream.readByte();
								this.screen.x = dataInputStream.readByte();
								this.screen.scrollTo(this.screen.y, this.screen.x);

								count = dataInputStream.readByte();
								this.game.progress = new byte[count];
								dataInputStream.read(this.game.progress);
								sceneMarker = dataInputStream.readInt();
								short[] coordinates = new short[2];
								// The camera targets the tile next to the player in the direction
								// held in state[9], converted to pixels.
								this.game.tileToPixel(this.game.player.state[0] + GameWorld.directions[this.game.player.state[9]][0], this.game.player.state[1] + GameWorld.directions[this.game.player.state[9]][1], coordinates);
								this.game.cameraX = coordinates[0];
								this.game.cameraY = coordinates[1];
								this.game.centerCamera(this.game.cameraX, this.game.cameraY, false, true);
								// The draw list is rebuilt from scratch with the player first,
								// then every loaded actor.
								this.game.drawList.removeAllElements();
								this.game.addToDrawList(this.game.player);
								for (index = 0; index < this.game.actors.size(); index += 1) {
									this.game.addToDrawList((Battle) this.game.actors.elementAt(index));
								}

								// Restores the value saveSlot took from variable(0, 0, false).
								this.game.variable(0, sceneMarker, true);
								successfulLoad = true;
							}
						} catch (Exception ex) {
						}
						// Stops after the first record with data, whether or not it parsed.
						dataInputStream.close();
						break;
					}
				}
			}

			recordStore.closeRecordStore();
			return successfulLoad;
		} catch (Exception ex) {
			// An exception while opening or walking the store returns false, or true if it came
			// after a successful parse.
			return successfulLoad;
		}
	}

	/**
	 * Reads the settings store: option flag, both slot names and the option bytes. Errors are
	 * swallowed, keeping values read so far.
	 */
	final void loadSettings() {
		RecordStore recordStore = null;

		try {

			recordStore = RecordStore.openRecordStore(storeName, true);
			int dataLength;

			// Unlike loadSlot there is no break, so with several records the last one wins.
			for (int recordIndex = 1; recordIndex < recordStore.getNextRecordID(); recordIndex +=1 ) {

				if (recordStore.getRecordSize(recordIndex) > 0) {

					byte[] data = recordStore.getRecord(recordIndex);

					if (data != null) {

						dataLength = data.length;
						ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data, 0, dataLength);
						DataInputStream dataInputStream = new DataInputStream(byteInputStream);

						try {

							// Order matches saveSettings: boolean, two UTF strings, a byte length,
							// then that many bytes.
							this.screen.optionEnabled = dataInputStream.readBoolean();
							slotNames[0] = dataInputStream.readUTF();
							slotNames[1] = dataInputStream.readUTF();
							dataLength = dataInputStream.readByte();
							this.screen.optionBytes = new byte[dataLength];
							dataInputStream.read(this.screen.optionBytes);

						} catch (Exception e) {
						}


						dataInputStream.close();
					}
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Serialises the game into memory, replaces the store for recordIndex with a single record
	 * holding that buffer, and returns true only when the record was added.
	 */
	private boolean saveSlot(int recordIndex) {
		boolean successfulSave = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

		try {
			try {
				// Every count below is written as one byte, except the actor count, which is a
				// short.
				Util.writeArray(dataOutputStream, this.game.values, (byte) 1);

				for (int i = 0; i < this.game.flagArrays.length; i += 1) {
					if (this.game.flagArrays[i] == null) {
						dataOutputStream.writeByte(0);
					} else {
						dataOutputStream.writeByte(this.game.flagArrays[i].length);
						dataOutputStream.write(this.game.flagArrays[i]);
					}
				}

				dataOutputStream.writeByte(this.game.quests.length);

				for (int i = 0; i < this.game.quests.length; i += 1) {
					dataOutputStream.write(this.game.quests[i]);
				}

				// The player's own data goes before the actors, as loadSlot expects.
				this.game.player.write(dataOutputStream);
				dataOutputStream.writeShort(this.game.actors.size());

				for (int i = 0; i < this.game.actors.size(); i += 1) {
					((Battle) this.game.actors.elementAt(i)).write(dataOutputStream);
				}

				dataOutputStream.write(this.game.player.stats);
				dataOutputStream.writeByte(this.game.player.members.length);

				for (int i = 0; i < this.game.player.members.length; i += 1) {
					dataOutputStream.write(this.game.player.members[i]);
				}

				dataOutputStream.writeByte(this.game.player.items.size());

				for (int i = 0; i < this.game.player.items.size(); i += 1) {
					dataOutputStream.write((byte[]) this.game.player.items.elementAt(i));
				}

				dataOutputStream.writeByte(this.game.player.skills.length);

				for (int i = 0; i < this.game.player.skills.length; i += 1) {
					dataOutputStream.write(this.game.player.skills[i]);
				}

				dataOutputStream.writeByte(this.game.player.flags.length);
				dataOutputStream.write(this.game.player.flags);
				Util.writeArray(dataOutputStream, this.game.player.counters, (byte) 1);
				dataOutputStream.writeShort(this.game.player.steps);
				dataOutputStream.writeByte(this.game.player.status);
				dataOutputStream.writeByte(this.game.player.subStatus);
				dataOutputStream.writeInt(this.game.player.gold);
				dataOutputStream.writeByte(this.game.player.mode);
				dataOutputStream.writeByte(this.game.phase);
				dataOutputStream.writeByte(this.game.player.records.length);

				for (int i = 0; i < this.game.player.records.length; i += 1) {
					dataOutputStream.write(this.game.player.records[i]);
				}

				dataOutputStream.writeByte(this.game.player.energy);
				dataOutputStream.writeByte(screen.y);
				dataOutputStream.writeByte(screen.x);
				dataOutputStream.writeByte(this.game.progress.length);
				dataOutputStream.write(this.game.progress);
				// Saves the value that loadSlot hands back to variable(0, ..., true) at the end.
				dataOutputStream.writeInt(this.game.variable(0, 0, false));

				// Deleting inside the inner try lets the first save go on when no store exists
				// yet.
				RecordStore.deleteRecordStore(new StringBuffer().append(storeName).append(recordIndex).toString());
			} catch (Exception ignored) {
			}
			dataOutputStream.close();

			// The buffer is taken even when serialisation stopped early, holding whatever was
			// written.
			byte[] data = byteOutputStream.toByteArray();
			recordStore = RecordStore.openRecordStore(new StringBuffer().append(storeName).append(
					recordIndex).toString(), true);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
			successfulSave = true;
		} catch (Exception ex) {
			// A store left open cannot be deleted, so the next save could not replace it.
			try {
				recordStore.closeRecordStore();
			} catch (Exception notOpen) {
			}
		}

		return successfulSave;
	}

	/**
	 * Writes the option flag, both slot names and the option bytes as one record in the settings
	 * store, replacing the old store. Returns true only when the record was added.
	 */
	final boolean saveSettings() {
		boolean successfulSave = false;
		RecordStore recordStore = null;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

		try {
			try {

				dataOutputStream.writeBoolean(this.screen.optionEnabled);
				dataOutputStream.writeUTF(slotNames[0]);
				dataOutputStream.writeUTF(slotNames[1]);
				dataOutputStream.writeByte(this.screen.optionBytes.length);
				dataOutputStream.write(this.screen.optionBytes);
				// Deleting first keeps exactly one settings record; a missing store is ignored.
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception ex) {
			}
			dataOutputStream.close();

			byte[] data = byteOutputStream.toByteArray();
			recordStore = RecordStore.openRecordStore(storeName, true);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
			successfulSave = true;
		} catch (Exception ex) {
			// A store left open cannot be deleted, so the next save could not replace it.
			try {
				recordStore.closeRecordStore();
			} catch (Exception notOpen) {
			}
		}

		return successfulSave;
	}
}
