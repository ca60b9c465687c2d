/*
 * Holds the game's global state in static fields and drives the in-game world: a pool of 64
 * sprites, the party of placed followers, collected keys, bonuses, flags and a trail of the hero's
 * recent positions. init() allocates every array and must run once before reset() or any other
 * method. reset() then restores a session's start values. processSprites is the shared loop that
 * updates, draws, sorts, looks up, removes and collides sprites, and paint either draws the world
 * view or hands off to a mini-scene according to mode. startChapter, returnToMap and enterScene
 * queue load tasks on GameScreen, and saveGame writes the state into one record per profile and
 * script.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

	/**
	 * Selects what paint draws. 0, 10 and 11 draw the world view, with only 0 showing the focus
	 * icon. 12 hands off to ScreenController, and 50 to 52 to the mini-scenes.
	 */
	public static int mode;

	/**
	 * The first spriteCount entries are live sprites and the rest are idle objects kept for reuse.
	 * createSprite takes the entry at spriteCount, and removeSprite puts its sprite back just past
	 * the live range.
	 */
	private static Sprite[] spritePool;
	private static int spriteCount;

	/**
	 * Set by createSprite for a mode 1 sprite of type 0. focus is whatever pickFocus finds within
	 * the hero's reach, and it may be null.
	 */
	public static Sprite hero;
	public static Sprite focus;

	public static int chapter;

	public static Image screenImage;
	public static Graphics screenGraphics;

	/**
	 * Two slots for the party. After reset, slot 0 holds type 0 (the hero) and placedCount is 1.
	 * Unused type slots hold -1.
	 */
	public static Sprite placedSprites[];
	public static byte placedTypes[];

	public static int placedCount;

	/**
	 * Each byte is 0 or 1 and is set through setFlag and clearFlag. Valid indexes are 0 to 4.
	 */
	public static byte flags[];
	/**
	 * Indexed by chapter. An entry becomes 1 when key 16 is collected in that chapter.
	 */
	public static byte bonusTaken[];

	public static int bonusCount;

	/**
	 * Recorded key ids in pickup order. Only the first keyCount entries count, and reset fills all
	 * six with -1.
	 */
	public static byte keyHistory[];
	public static int keyCount;

	/**
	 * Ten entries of x, y and direction. Entry 0 is the hero's newest position. Follower i reads
	 * entry i * 5, so follower 1 trails five moves behind.
	 */
	public static short placements[][];

	/**
	 * Height in pixels of the black bars that paint draws at the top and bottom of the 160-pixel
	 * screen.
	 */
	public static int letterboxHeight;
	public static int letterboxTarget;

	public static boolean hintShownProfile0;

	public static boolean hintShownProfile1;

	public static boolean hintShownProfile2;

	public static boolean hardModeHintShownProfile0;

	public static boolean hardModeHintShownProfile1;

	public static boolean hardModeHintShownProfile2;

	/**
	 * Vertical offset added while drawing the screen image and the sprites. setScroll only sets it
	 * while it is 0.
	 */
	public static int scrollY;

	public static boolean hardMode;

	/**
	 * pickKey sets lastKey to a random index of keyStates whose entry is non-zero. keyStates is
	 * indexed by chapter and reset to 3 for all five entries.
	 */
	public static int lastKey;
	public static byte keyStates[];

	public static int lifeLimit;

	public static int speedLimit;

	public static int coins;

	public static int codeBonus;

	public static int rectA[];
	public static int rectB[];

	private GameState() {
	}

	/**
	 * Must run before any other method, because every other method uses the arrays allocated here.
	 * screenImage is a 128 by 160 off-screen buffer that drawTrail paints into.
	 */
	public static final void init() {
		spritePool = new Sprite[64];
		placedSprites = new Sprite[2];
		placedTypes = new byte[2];
		flags = new byte[5];
		bonusTaken = new byte[5];
		keyHistory = new byte[6];
		placements = new short[10][3];
		keyStates = new byte[5];
		rectA = new int[4];
		rectB = new int[4];
		// Fills every pool slot, so createSprite never receives a null entry.
		for (int i1 = 63; i1 >= 0; i1--)
			spritePool[i1] = new Sprite();

		mode = 0;
		letterboxHeight = 0;
		letterboxTarget = 0;
		spriteCount = 0;
		screenImage = Image.createImage(128, 160);
		screenGraphics = screenImage.getGraphics();
		hintShownProfile0 = false;
		hintShownProfile1 = false;
		hintShownProfile2 = false;
		ChapterScene.hintShownProfile0 = false;
		ChapterScene.hintShownProfile1 = false;
		ChapterScene.hintShownProfile2 = false;
		PipePuzzle.hintShownProfile0 = false;
		PipePuzzle.hintShownProfile1 = false;
		PipePuzzle.hintShownProfile2 = false;
		PaddleGame.hintShownProfile0 = false;
		PaddleGame.hintShownProfile1 = false;
		PaddleGame.hintShownProfile2 = false;
		hardModeHintShownProfile0 = false;
		hardModeHintShownProfile1 = false;
		hardModeHintShownProfile2 = false;
		scrollY = 0;
		codeBonus = 0;
	}

	/**
	 * clearSprites sets chapter to 0 before resetPlacements uses chapter to index
	 * LevelData.markerOffsets, so the trail always starts at chapter 0's marker.
	 */
	public static final void reset() {
		clearSprites();
		clearFlags();
		// Clears both type slots, then slot 0 becomes type 0 so the hero counts as the first
		// placed member.
		for (int i1 = 1; i1 >= 0; i1--)
			placedTypes[i1] = -1;

		placedTypes[0] = 0;
		placedCount = 1;
		resetPlacements();
		for (int i1 = 5; i1 >= 0; i1--)
			keyHistory[i1] = -1;

		keyCount = 0;
		bonusCount = 0;
		for (int i1 = 4; i1 >= 0; i1--)
			bonusTaken[i1] = 0;

		resetKeys();
		ScriptEngine.reset();
		mode = 0;
	}

	private static void clearSprites() {
		hero = null;
		focus = null;
		chapter = 0;
		// Always removes the last live sprite. Each removeSprite call lowers spriteCount, so the
		// loop ends at 0.
		for (; spriteCount > 0; removeSprite(spritePool[spriteCount - 1]));
	}

	public static final void clearFlags() {
		for (int i1 = 4; i1 >= 0; i1--)
			flags[i1] = 0;

	}

	public static final void resetPlacements() {
		// Lays the trail vertically downward from y 164, which is just below the 160-pixel screen.
		setPlacement(LevelData.markerOffsets[chapter], 164, 1);
	}

	/**
	 * Fills all ten trail entries along a straight line, 4 pixels apart, in direction dir. For
	 * example, dir 1 with x 60 and y 164 gives (60,164), (60,168) and so on up to (60,200). Any
	 * other dir puts all ten entries on the same point.
	 */
	public static final void setPlacement(int x, int y, int dir) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
		case 0:
			dx = 4;
			break;

		case 1:
			dy = 4;
			break;

		case 2:
			dx = -4;
			break;

		case 3:
			dy = -4;
			break;

		default:
			break;
		}
		for (int i6 = 0; i6 < 10; i6++) {
			placements[i6][0] = (short) (x + i6 * dx);
			placements[i6][1] = (short) (y + i6 * dy);
			placements[i6][2] = (short) dir;
		}

	}

	/**
	 * Restores the limits, the coin count and every keyStates entry to their start values, and
	 * turns hard mode off.
	 */
	private static void resetKeys() {
		hardMode = false;
		lastKey = -1;
		lifeLimit = 15;
		speedLimit = 4;
		coins = 25;
		for (int i1 = 4; i1 >= 0; i1--)
			keyStates[i1] = 3;

	}

	public static final void paint(Graphics canvas) {
		switch (mode) {
		case 0: // '\0'
		case 10: // '\n'
		case 11: // '\013'
			// When the background is off, a white fill replaces the off-screen image, and scrollY
			// is then not applied to it.
			if (Settings.backgroundOn)
				canvas.drawImage(screenImage, 0, scrollY, 20);
			else
				GameScreen.fillBackground(canvas, 0xffffff);
			if (Settings.overlayOn)
				processSprites(1, -1, null, canvas);
			if (ScriptEngine.flyingKey != -1)
				GameConfig.drawSprite(canvas, 34, ScriptEngine.flyingKey,
						ScriptEngine.currentX, ScriptEngine.currentY - 7, 0, 33);
			// Chooses the icon over the hero from the focus mode: 7 for mode 1, 18 for mode 2 and
			// 19 otherwise. In hard mode a mode 1 focus of kind 8 also uses 19.
			if (focus != null && mode == 0) {
				int i1 = 19;
				switch (focus.mode) {
				case 1: // '\001'
					i1 = 7;
					break;

				case 2: // '\002'
					i1 = 18;
					break;

				default:
					i1 = 19;
					break;
				}
				if (hardMode && focus.mode == 1 && focus.kind == 8)
					i1 = 19;
				GameConfig.drawSprite(canvas, 33, i1, hero.originX, hero.originY - 28, 0,
						33);
			}
			if (hardMode) {
				GameConfig.drawText(canvas, 1, (new StringBuffer()).append("")
						.append(coins).toString(), 126, 2, 8);
				GameConfig.drawSprite(canvas, 31, 23, 110, 2, 0, 24);
			}
			// The clip is reset first, so the bars cover the full screen width at both the top and
			// the bottom.
			if (letterboxHeight > 0) {
				GameCanvas.resetClip(canvas);
				canvas.setColor(0);
				canvas.fillRect(0, 0, 128, letterboxHeight);
				canvas.fillRect(0, 160 - letterboxHeight, 128, letterboxHeight);
			}
			if (GameScreen.canRepaint && GameScreen.currentState == 5
					&& mode == 0)
				GameConfig.drawSprite(canvas, 31, 6, 2, 158, 0, 36);
			// && binds tighter than ||, so this icon shows whenever the state is 5, or when the
			// state is 4 and the screen is neither 100 nor 101.
			if (GameScreen.currentState == 5
					|| GameScreen.currentState == 4
					&& ScreenController.currentScreen != 100 && ScreenController.currentScreen != 101)
				GameConfig.drawSprite(canvas, 31, 7, 126, 158, 0, 40);
			break;

		case 12: // '\f'
			ScreenController.paint(canvas);
			break;

		case 50: // '2'
			ChapterScene.paint(canvas);
			break;

		case 51: // '3'
			PipePuzzle.render(canvas);
			break;

		case 52: // '4'
			PaddleGame.render(canvas);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns without writing when the profile is outside 0 to 2 or the script id is outside 0 to
	 * 3. The record name is built from both values, so each pair gets its own record.
	 */
	public static final void saveGame() {
		if (GameScreen.profile < 0 || GameScreen.profile >= 3
				|| ScriptEngine.scriptId < 0 || ScriptEngine.scriptId >= 4)
			return;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(os);
		try {
			try {
				// The first short is 37 when onMap is set, otherwise 32 + chapter. Field order
				// and widths here define the save layout, and any reader must match them exactly;
				// write() keeps only the low 8 bits of each int.
				out.writeShort(ScreenController.onMap ? 37 : 32 + chapter);
				out.writeShort(ScriptEngine.score);
				out.write(ScriptEngine.counter);
				out.writeShort(ScriptEngine.progress);
				out.write(chapter);
				out.writeShort(ScriptEngine.objectiveText);
				out.writeShort(ScriptEngine.step);
				out.write(placedCount);
				for (int i1 = 0; i1 < 2; i1++)
					out.write(placedTypes[i1]);

				for (int i1 = 0; i1 < 10; i1++) {
					for (int i2 = 0; i2 < 3; i2++)
						out.writeShort(placements[i1][i2]);

				}

				out.write(keyCount);
				for (int i1 = 0; i1 < 6; i1++)
					out.write(keyHistory[i1]);

				out.write(bonusCount);
				for (int i1 = 0; i1 < 5; i1++)
					out.write(bonusTaken[i1]);

				for (int i1 = 0; i1 < 5; i1++)
					out.write(flags[i1]);

				out.writeBoolean(hardMode);
				out.write(lastKey);
				out.write(lifeLimit);
				out.write(speedLimit);
				out.write(coins);
				// keyStates is written from index 4 down to 0, so a reader must fill it in that
				// reverse order.
				for (int i1 = 4; i1 >= 0; i1--)
					out.write(keyStates[i1]);

				// Writes 5 * 16 * 5 = 400 slot bytes. Each int keeps only its low 8 bits.
				for (int i1 = 0; i1 < 5; i1++) {
					for (int i2 = 0; i2 < 16; i2++) {
						for (int i3 = 0; i3 < 5; i3++)
							out.write(ScriptEngine.slots[i1][i2][i3]);

					}

				}

				out.flush();
				GameConfig.saveRecord(os.toByteArray(), (new StringBuffer())
						.append("JTS_p_").append(GameScreen.profile)
						.append("_c_").append(ScriptEngine.scriptId)
						.toString());
				(new StringBuffer()).append("Game saved for profile ")
						.append(GameScreen.profile).append(" in chapter ")
						.append(ScriptEngine.scriptId).toString();
			} finally {
				// The streams are closed whether or not writing succeeds. An exception thrown
				// while closing falls through to the outer catch.
				out.close();
				os.close();
			}
		} catch (Exception e) {
			(new StringBuffer()).append("Couldn't properly save the session: ")
					.append(e.toString()).toString();
		}
	}

	/**
	 * idx must be 0 to 4, or the array access throws.
	 */
	public static final void setFlag(int idx) {
		flags[idx] = 1;
	}

	public static final void clearFlag(int idx) {
		flags[idx] = 0;
	}

	public static final boolean isFlagSet(int idx) {
		if (flags[idx] == 1)
			return true;
		return false;
	}

	public static final void loadChapter(int idx, int phase) {
		startChapter(idx, phase, false);
	}

	/**
	 * Starts a chapter by clearing sprites and queuing its assets. chapter must be set before the
	 * slot loop, because that loop indexes ScriptEngine.slots by chapter. With retry the second
	 * queued task is 69 instead of 68, the phase is ignored and mode goes straight to 0.
	 */
	public static final void startChapter(int idx, int phase, boolean retry) {
		clearSprites();
		GameScreen.resetSpriteFlags();
		GameScreen.initLoadQueue();
		chapter = idx;
		ScreenController.selectedSlot = idx;
		ScreenController.onMap = false;
		GameScreen.enqueueTask(67);
		GameScreen.enqueueTask(retry ? 69 : 68);
		// Marks every used slot of this chapter, plus the placed types, in GameConfig.imageFlags so their
		// graphics are queued for loading before the scene starts.
		for (int i2 = ScriptEngine.slots[chapter].length - 1; i2 >= 0; i2--) {
			if (ScriptEngine.slots[chapter][i2][1] == 1
					&& ScriptEngine.slots[chapter][i2][4] != -1)
				GameConfig.imageFlags[ScriptEngine.slots[chapter][i2][0]] = 1;
		}

		// Hard mode also needs image 8 loaded.
		if (hardMode)
			GameConfig.imageFlags[8] = 1;
		for (int i2 = 0; i2 < placedCount; i2++)
			GameConfig.imageFlags[placedTypes[i2]] = 1;

		GameScreen.queueUnloadedSprites();
		GameScreen.enqueueTask(72);
		GameScreen.setPendingState(0);
		GameScreen.queuedState = 5;
		// Phases 31 to 36 and 38 are entered through the wait path. Every other phase is entered
		// directly.
		if (!retry)
			if (phase == 31 || phase == 32 || phase == 33 || phase == 34
					|| phase == 35 || phase == 36 || phase == 38)
				ScriptEngine.enterWaitPhase(phase);
			else
				ScriptEngine.enterPhase(phase, true);
		else
			mode = 0;
	}

	/**
	 * Follows the same load steps as startChapter, but keeps the current sprites and chapter,
	 * queues task 70, skips the hard-mode image and always enters the given phase through the wait
	 * path.
	 */
	public static final void returnToMap(int waitPhase) {
		GameScreen.resetSpriteFlags();
		GameScreen.initLoadQueue();
		GameScreen.enqueueTask(67);
		GameScreen.enqueueTask(70);
		for (int i2 = ScriptEngine.slots[chapter].length - 1; i2 >= 0; i2--) {
			if (ScriptEngine.slots[chapter][i2][1] == 1
					&& ScriptEngine.slots[chapter][i2][4] != -1)
				GameConfig.imageFlags[ScriptEngine.slots[chapter][i2][0]] = 1;
		}

		for (int i2 = 0; i2 < placedCount; i2++)
			GameConfig.imageFlags[placedTypes[i2]] = 1;

		GameScreen.queueUnloadedSprites();
		GameScreen.enqueueTask(72);
		GameScreen.setPendingState(0);
		GameScreen.queuedState = 5;
		ScriptEngine.enterWaitPhase(waitPhase);
	}

	/**
	 * Sets up one of the mini-scenes 50 to 52 and switches mode to it. Any other id skips scene
	 * setup but still sets its image flag and mode.
	 */
	public static final void enterScene(int id, int phase) {
		GameScreen.resetSpriteFlags();
		GameScreen.initLoadQueue();
		switch (id) {
		case 50: // '2'
			ChapterScene.init(phase);
			GameScreen.enqueueTask(53);
			break;

		case 51: // '3'
			PipePuzzle.startGame();
			GameScreen.enqueueTask(54);
			break;

		case 52: // '4'
			PaddleGame.startGame();
			GameScreen.enqueueTask(55);
			break;
		}
		// The scene id itself is the GameConfig.imageFlags index, so that array must reach at least
		// index 52.
		GameConfig.imageFlags[id] = 1;
		GameScreen.queueUnloadedSprites();
		GameScreen.enqueueTask(72);
		mode = id;
		GameScreen.queuedState = 5;
		GameScreen.changeState(0);
	}

	/**
	 * Returns false for every mode other than 50 to 52.
	 */
	public static final boolean isSceneFinished() {
		switch (mode) {
		case 50: // '2'
			return ChapterScene.won;

		case 51: // '3'
			return PipePuzzle.solved;

		case 52: // '4'
			return PaddleGame.won;
		}
		return false;
	}

	// Draws a tile repeatedly along a line until it leaves the screen.
	public static final void drawTrail(int tile, int x, int y, int dx,
			int dy, int transform, boolean spawn) {
		// The loop runs at least once. A step of 0, 0 draws a single tile.
		do {
			// Uses image set chapter + 45. For example, starting at x 0 with dx 16, tiles are
			// drawn at 0, 16 and so on up to 128, which is nine tiles, because x 128 still passes
			// the bound check.
			GameConfig.drawSprite(screenGraphics, chapter + 40 + 5, tile, x, y,
					transform, 33);
			if (spawn)
				spawnSprite(tile, 0, 0, x, y, 0, -1, transform);
			x += dx;
			y += dy;
		} while (x >= -GameConfig.abs(dx) && x <= 128
				&& y >= -GameConfig.abs(dy) && y <= 160
				&& (dx != 0 || dy != 0));
	}

	public static final Sprite spawnSprite(int type, int kind, int state,
			int x, int y, int layer, int direction, int transform) {
		return createSprite(type, kind, state, x, y, layer, direction,
				transform, 0);
	}

	/**
	 * The type argument is stored in kind, kind in mode and state in action. All three position
	 * pairs start at x and y.
	 */
	public static final Sprite createSprite(int type, int kind, int state,
			int x, int y, int layer, int direction, int transform,
			int renderOffset) {
		Sprite sprite = spritePool[spriteCount++];
		sprite.kind = type;
		sprite.mode = kind;
		sprite.action = state;
		sprite.targetX = x;
		sprite.drawX = x;
		sprite.originX = x;
		sprite.targetY = y;
		sprite.drawY = y;
		sprite.originY = y;
		sprite.layer = layer;
		sprite.direction = direction;
		sprite.transform = transform;
		sprite.hits = renderOffset;
		// A mode 1 sprite of type 0 becomes the leader and hero. Type 8 is drawn on layer 100 if
		// that type is already placed, and on layer 200 otherwise.
		if (sprite.mode == 1) {
			if (type == 0) {
				sprite.isLeader = true;
				hero = sprite;
			} else if (type == 8)
				sprite.layer = hasPlaced(8) ? 100 : 200;
		}
		if (sprite.mode == 2 && type == 2)
			sprite.layer = 200;
		sprite.updateAnimOffset();
		return sprite;
	}

	/**
	 * Op 6 first shifts the live sprites after s down by one. s is then reset and stored in the
	 * freed last slot, so the pool keeps all 64 objects.
	 */
	public static final void removeSprite(Sprite s) {
		if (s == null)
			return;
		processSprites(6, -1, s, null);
		s.reset();
		spritePool[--spriteCount] = s;
	}

	/**
	 * Returns the highest-indexed live sprite of mode 1 whose kind equals type, or null if there
	 * is none.
	 */
	public static final Sprite spawnMarker(int type) {
		return processSprites(3, type, null, null);
	}

	/**
	 * Places the sprite on trail entry placedCount * 5 + 1. For example, with placedCount 1 it
	 * uses entry 6, one step nearer the hero than follower 1's usual entry 5.
	 */
	public static final void addPlaced(Sprite sprite) {
		sprite.action = 1;
		short ptx = placements[placedCount * 5 + 1][0];
		sprite.targetX = ptx;
		sprite.drawX = ptx;
		sprite.originX = ptx;
		short pty = placements[placedCount * 5 + 1][1];
		sprite.targetY = pty;
		sprite.drawY = pty;
		sprite.originY = pty;
		sprite.direction = placements[placedCount * 5 + 1][2];
		sprite.updateAnimOffset();
		ScriptEngine.applyEntity(sprite);
		placedSprites[placedCount] = sprite;
		placedTypes[placedCount] = (byte) sprite.kind;
		if (sprite.kind == 8)
			sprite.layer = 100;
		placedCount++;
	}

	/**
	 * Shifts later party entries left over the removed one, and the vacated last slot gets null
	 * and type -1.
	 */
	public static final void removePlaced(Sprite sprite) {
		for (int i1 = 0; i1 < placedCount; i1++) {
			if (placedSprites[i1] != sprite)
				continue;
			sprite.action = 0;
			for (int i2 = i1; i2 < placedCount; i2++)
				if (i2 == placedCount - 1) {
					placedSprites[i2] = null;
					placedTypes[i2] = -1;
				} else {
					placedSprites[i2] = placedSprites[i2 + 1];
					placedTypes[i2] = placedTypes[i2 + 1];
				}

			placedCount--;
		}

	}

	/**
	 * Only mode 1 sprites can count as placed, and the test is by kind, so any sprite of a placed
	 * kind matches.
	 */
	public static final boolean isPlaced(Sprite sprite) {
		if (sprite.mode == 1)
			return hasPlaced(sprite.kind);
		return false;
	}

	public static final boolean hasPlaced(int type) {
		for (int i1 = 0; i1 < placedCount; i1++)
			if (placedTypes[i1] == type)
				return true;

		return false;
	}

	public static final void handleKey(int key) {
		if (key == 16) {
			ScriptEngine.addScore(20);
			bonusCount++;
			bonusTaken[chapter] = 1;
		} else {
			// At most five keys are recorded; any later key is ignored. Key 16 instead counts a
			// bonus item and marks the current chapter's bonus as taken.
			if (keyCount < 5) {
				keyHistory[keyCount++] = (byte) key;
				// Keys 13, 4, 12, 9 and 14 add no progress. Every other recorded key adds 5.
				if (key != 13 && key != 4 && key != 12 && key != 9 && key != 14)
					ScriptEngine.addProgress(5);
				// Picking key 7 always takes the wait path, so the four-key check only runs for
				// other keys.
				if (key == 7)
					ScriptEngine.enterWaitPhase(7);
				else if (hasKey(0) && hasKey(1) && hasKey(7) && hasKey(3)) {
					ScriptEngine.step = 600;
					ScriptEngine.enterPhase(9, false);
				}
				// This check is separate from the one above and can run in the same call.
				if (key == 2 && hasKey(10) && hasKey(8)) {
					letterboxHeight -= 2;
					ScriptEngine.enterPhase(23, false);
				}
			}
		}
	}

	/**
	 * Removes only the first matching entry, shifts later entries down and lowers keyCount.
	 */
	public static final void removeKey(int key) {
		for (int i1 = 0; i1 < keyCount; i1++) {
			if (keyHistory[i1] != key)
				continue;
			for (int i2 = i1; i2 < keyCount - 1; i2++)
				if (i2 == keyCount - 1)
					keyHistory[i2] = -1;
				else
					keyHistory[i2] = keyHistory[i2 + 1];

			keyCount--;
			return;
		}

	}

	public static final boolean hasKey(int key) {
		for (int i1 = 0; i1 < keyCount; i1++)
			if (keyHistory[i1] == key)
				return true;

		return false;
	}

	/**
	 * Runs processSprites with type as the operation code and id -1.
	 */
	public static final Sprite spawnTop(int type) {
		return processSprites(type, -1, null, null);
	}

	// Applies one operation to every pooled sprite: update, draw, sort,
	// look up by mode and kind, remove, push out of obstacles or pick the
	// nearest sprite in reach.
	public static final Sprite processSprites(int op, int id, Sprite from, Graphics g) {
		Sprite result = null;
		for (int i5 = spriteCount - 1; i5 >= 0; i5--) {
			Sprite sprite = spritePool[i5];
			switch (op) {
			case 0: // '\0'
				// Actions 23 and 24 count down by 2 each tick, and every other action by 1. The
				// end-of-countdown handling runs only on the tick that reaches exactly 0.
				if (sprite.animFrame > 0) {
					sprite.animFrame -= sprite.action == 23 || sprite.action == 24 ? 2 : 1;
					if (sprite.animFrame == 0)
						switch (sprite.action) {
						// Collecting the focus: kind 16 clears every slot, any other kind removes
						// its item, then the key is recorded and the focus sprite is released.
						case 4: // '\004'
							if (focus.kind == 16)
								GameConfig.clearAllSlots();
							else
								GameConfig.removeItem(focus.kind);
							handleKey(focus.kind);
							removeSprite(focus);
							focus = null;
							sprite.settle();
							break;

						case 7: // '\007'
							sprite.action = 0;
							scrollY = 0;
							if (focus != null)
								if (keyStates[chapter] == 0) {
									if (lifeLimit == 0)
										ScriptEngine.enterPhase(40, false);
									else
										ScriptEngine.enterWaitPhase(39);
								} else if (focus.mode == 1 && focus.kind == 8) {
									speedLimit = 4;
									focus.wander();
									spawnMarker(8).distance = 9;
								}
							focus = null;
							if (lifeLimit > coins)
								ScriptEngine.enterWaitPhase(38);
							break;

						case 23: // '\027'
						case 24: // '\030'
							sprite.action = 0;
							break;

						case 30: // '\036'
							sprite.wander();
							break;
						}
				}
				switch (sprite.action) {
				case 29: // '\035'
					// A distance of -1 makes the sprite wander at once. Otherwise it advances
					// until its origin reaches its target.
					if (sprite.distance == -1) {
						sprite.wander();
					} else {
						sprite.originX = sprite.drawX;
						sprite.originY = sprite.drawY;
						if (sprite.originX == sprite.targetX && sprite.originY == sprite.targetY)
							sprite.wander();
						else
							sprite.advance();
					}
					break;

				case 2: // '\002'
					int startX = sprite.originX;
					int startY = sprite.originY;
					sprite.originX = sprite.drawX;
					sprite.originY = sprite.drawY;
					// Only the leader is pushed out of obstacles (op 7), then clamped to the
					// screen: left edge at 0, top at y 17 and right edge at 128.
					if (sprite.isLeader) {
						processSprites(7, -1, sprite, null);
						if ((rectA = sprite.getBounds(rectA))[0] < 0) {
							sprite.originX -= rectA[0];
							sprite.drawX = sprite.originX;
							sprite.targetX = sprite.originX;
						}
						if (sprite.originY - 17 < 0) {
							sprite.originY = 17;
							sprite.drawY = 17;
							sprite.targetY = 17;
						}
						if (rectA[0] + rectA[2] > 128) {
							sprite.originX -= (rectA[0] + rectA[2]) - 128;
							sprite.drawX = sprite.originX;
							sprite.targetX = sprite.originX;
						}
						// The hero leaving past y 164 switches to screen 110, but not while a script
						// (modes 10 and 11) walks it off.
						if (sprite.originY > 164 && mode != 10 && mode != 11)
							ScreenController.openScreenAt(110, chapter);
						int tdx = sprite.originX - startX;
						int tdy = sprite.originY - startY;
						pickFocus();
						// The trail only shifts when the hero actually moved, so standing still
						// keeps the followers in place.
						if (tdx != 0 || tdy != 0) {
							for (int i7 = 9; i7 > 0; i7--) {
								placements[i7][0] = placements[i7 - 1][0];
								placements[i7][1] = placements[i7 - 1][1];
								placements[i7][2] = placements[i7 - 1][2];
							}

							placements[0][0] = (short) hero.originX;
							placements[0][1] = (short) hero.originY;
							placements[0][2] = (short) hero.direction;
							for (int i7 = 1; i7 < placedCount; i7++) {
								Sprite placedSprite = placedSprites[i7];
								short ptx = placements[i7 * 5][0];
								short pty = placements[i7 * 5][1];
								short pdir = placements[i7 * 5][2];
								placedSprite.action = 3;
								placedSprite.direction = pdir;
								placedSprite.updateAnimOffset();
								placedSprite.moveTo(ptx, pty);
							}

						}
					}
					break;
				}
				sprite.updateAnimOffset();
				break;

			case 1: // '\001'
				if (sprite.action == 28)
					break;
				// The scroll offset is added for drawing only and removed again after the switch,
				// so stored positions never change.
				sprite.originY += scrollY;
				switch (sprite.mode) {
				case 0: // '\0'
					if (sprite.layer != 0)
						GameConfig.drawSprite(g, chapter + 40, sprite.kind,
								sprite.originX, sprite.originY, sprite.transform, 33);
					break;

				case 2: // '\002'
					if (sprite.kind == 16) {
						GameConfig.drawFrame(g, 34, 0, sprite.originX, sprite.originY, 33);
						break;
					}
					GameConfig.drawSprite(g, 34, 15, sprite.originX, sprite.originY - 1,
							sprite.transform, 33);
					GameConfig.drawSprite(g, 34, sprite.kind, sprite.originX,
							sprite.originY, sprite.transform, 33);
					break;

				case 1: // '\001'
					int drawType = sprite.kind;
					// Kinds 11 and 13 draw as 12, 15 draws as 14, 22 draws as 21, and 23 is not
					// drawn.
					switch (sprite.kind) {
					case 11: // '\013'
						drawType = 12;
						break;

					case 13: // '\r'
						drawType = 12;
						break;

					case 15: // '\017'
						drawType = 14;
						break;

					case 22: // '\026'
						drawType = 21;
						break;

					case 23: // '\027'
						drawType = -1;
						break;
					}
					if (drawType == 8) {
						// Lifts the drawing by 7 pixels unless hard mode is on or the sprite is
						// placed. Action 23 fades with 29 - animFrame and action 24 with
						// animFrame.
						int shadow = hardMode || isPlaced(sprite) ? 0 : 7;
						if (sprite.action == 23)
							GameConfig.drawFading(g, drawType, sprite.animOffset,
									sprite.originX, sprite.originY - shadow,
									29 - sprite.animFrame);
						else if (sprite.action == 24)
							GameConfig.drawFading(g, drawType, sprite.animOffset,
									sprite.originX, sprite.originY - shadow, sprite.animFrame);
						else
							GameConfig.drawFrame(g, drawType, sprite.animOffset,
									sprite.originX, sprite.originY - shadow, 33);
						break;
					}
					if (drawType != -1)
						GameConfig.drawFrame(g, drawType, sprite.animOffset, sprite.originX,
								sprite.originY, 33);
					break;
				}
				sprite.originY -= scrollY;
				break;

			case 2: // '\002'
				// Moves the sprite toward the end while the next one has a higher layer, or the
				// same layer and a greater originY. Because the outer loop runs from the end, one
				// pass fully sorts the pool into descending order. Op 1 draws from the end, so
				// lower layers and smaller y are drawn first.
				for (int i6 = i5; i6 < spriteCount - 1; i6++) {
					if (spritePool[i6 + 1].layer <= sprite.layer
							&& (spritePool[i6 + 1].layer != sprite.layer || spritePool[i6 + 1].originY <= sprite.originY))
						break;
					Sprite spriteA = spritePool[i6];
					spritePool[i6] = spritePool[i6 + 1];
					spritePool[i6 + 1] = spriteA;
				}

				break;

			case 5: // '\005'
				if (sprite.mode == 2 && sprite.kind == id)
					return sprite;
				break;

			case 3: // '\003'
				if (sprite.mode == 1 && sprite.kind == id)
					return sprite;
				break;

			case 4: // '\004'
				if (sprite.mode != 0 || sprite.kind != id)
					break;
				return sprite;

			case 6: // '\006'
				// Shifts the entries after from down by one and leaves the last live slot for the
				// caller to overwrite.
				if (sprite == from) {
					for (int i6 = i5; i6 < spriteCount - 1; i6++)
						spritePool[i6] = spritePool[i6 + 1];

					return result;
				}
				break;

			case 7: // '\007'
				// Pushes from back out of every overlapping sprite except itself, placed sprites
				// and mode 1 sprites of kind 8. For example, with direction 0, rectB at x 40 and
				// width 10, and rectA at x 45, xAmount is 50 - 45 + 1 = 6.
				if (sprite == from || isPlaced(sprite)
						|| (sprite.mode == 1
								&& sprite.kind == 8))
					break;
				rectA = from.getBounds(rectA);
				if ((rectB = sprite.getBounds(rectB)) == null
						|| !GameConfig.overlaps(rectA, rectB))
					break;
				int xAmount = 0;
				int yAmount = 0;
				switch (from.direction) {
				case 0: // '\0'
					xAmount = (rectB[0] + rectB[2]) - rectA[0] + 1;
					break;

				case 2: // '\002'
					xAmount = -((rectA[0] + rectA[2]) - rectB[0] + 1);
					break;

				case 1: // '\001'
					yAmount = (rectB[1] + rectB[3]) - rectA[1] + 1;
					break;

				case 3: // '\003'
					yAmount = -((rectA[1] + rectA[3]) - rectB[1] + 1);
					break;
				}
				from.originX += xAmount;
				from.drawX = from.originX;
				from.targetX = from.originX;
				from.originY += yAmount;
				from.drawY = from.originY;
				from.targetY = from.originY;
				break;

			case 8: // '\b'
				if (sprite == from
						|| (sprite.mode == 1
								&& (hasPlaced(sprite.kind) || sprite.kind == 23)))
					break;
				// Extends from's bounds into reach. Direction 0 extends left by 11 and 2 right by
				// 11. Direction 1 extends up by widthGrow, and 3 down by heightGrow. In hard mode
				// the upward reach is 24 and the downward reach 6.
				rectA = from.getBounds(rectA);
				if (rectA != null) {
					int widthGrow = 11;
					int heightGrow = 11;
					if (hardMode) {
						widthGrow = 24;
						heightGrow = 6;
					}
					switch (from.direction) {
					case 0: // '\0'
						rectA[0] -= 11;
						rectA[2] += 11;
						break;

					case 2: // '\002'
						rectA[2] += 11;
						break;

					case 1: // '\001'
						rectA[1] -= widthGrow;
						rectA[3] += widthGrow;
						break;

					case 3: // '\003'
						rectA[3] += heightGrow;
						break;
					}
				}
				// Only sprites with a mode above 0 can become a candidate.
				if ((rectB = sprite.getBounds(rectB)) == null
						|| !GameConfig.overlaps(rectA, rectB)
						|| sprite.mode <= 0)
					break;
				// Prefers a candidate with a higher mode. Among equal modes, the nearer one by
				// squared distance (coordinates scaled by 256) wins.
				if (result == null || result.mode < sprite.mode) {
					result = sprite;
					break;
				}
				if (result.mode == sprite.mode) {
					int resultDistance = GameConfig.distanceSq(from.originX
							- result.originX << 8, from.originY - result.originY << 8);
					int spriteDistance = GameConfig.distanceSq(from.originX
							- sprite.originX << 8, from.originY - sprite.originY << 8);
					if (spriteDistance < resultDistance)
						result = sprite;
				}
				break;

			case 1000: // '\u03E8'
				(new StringBuffer()).append(i5).append("). ")
						.append("NO-DEBUG-STRING").toString();
				break;

			case 1001: // '\u03E9'
				if (sprite.mode == 1)
					(new StringBuffer()).append(i5).append("). ")
							.append("NO-DEBUG-STRING").toString();
				break;
			}
		}

		return result;
	}

	/**
	 * Sets focus to null when nothing is in reach.
	 */
	public static final void pickFocus() {
		focus = processSprites(8, -1, hero, null);
	}

	public static final void setScroll(int amount) {
		if (scrollY == 0)
			scrollY = amount;
	}

	public static final void resetScroll() {
		scrollY = 0;
	}

	/**
	 * resetKeys clears hardMode, so hardMode must be set after that call.
	 */
	public static final void enableHardMode() {
		resetKeys();
		hardMode = true;
		lastKey = 1;
		speedLimit = 4;
		coins = 25;
		for (int i1 = 4; i1 >= 0; i1--)
			keyStates[i1] = 3;

	}

	public static final void sendOffScreen(Sprite sprite) {
		// Sends the sprite off-screen on the side the hero is facing, at speed 9.
		sprite.targetX = sprite.drawX = sprite.originX;
		sprite.targetY = sprite.drawY = sprite.originY;
		sprite.distance = 9;
		// Any other direction leaves the target on the sprite's current position.
		switch (GameState.hero.direction) {
		case 1: // '\001'
			sprite.targetY = 0;
			break;

		case 3: // '\003'
			sprite.targetY = 189;
			break;

		case 0: // '\0'
			sprite.targetX = -17;
			break;

		case 2: // '\002'
			sprite.targetX = 145;
			break;
		}
	}

	/**
	 * Collects every index whose keyStates entry is non-zero and picks one of them through
	 * GameConfig.randomInt.
	 */
	public static final void pickKey() {
		Vector availableKeys = new Vector();
		for (int i1 = 4; i1 >= 0; i1--) {
			if (keyStates[i1] != 0)
				availableKeys.addElement(new Integer(i1));
		}

		lastKey = ((Integer) availableKeys
				.elementAt(GameConfig.randomInt(availableKeys.size())))
				.intValue();
	}
}
