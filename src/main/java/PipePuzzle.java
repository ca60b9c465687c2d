/*
 * Runs a timed 4x4 sliding-tile pipe puzzle: the player moves a cursor and slides the tile under
 * it into the one empty cell, trying to link an opening out of the top-right cell's x+1 side to
 * one out of the bottom-left cell's x-1 side. startGame builds the board from a fixed layout,
 * scrolls it with shuffleBoard and runs the first flood fill. handleKey starts a slide, updateGame
 * animates it over four ticks, commits the move and refloods with markReachable to detect a win,
 * and render colours cells by reachability. fireAction pays out or resumes after the result.
 */
import javax.microedition.lcdui.Graphics;

public final class PipePuzzle
{
	/**
	 * Sprite frame per cell, indexed [x][y]; -1 marks the one empty cell.
	 */
	private static byte[][] tileNumbers = new byte[4][4];

	/**
	 * Opening bitmask per cell, indexed [x][y]: 1 toward x-1, 2 toward x+1, 4 toward y-1, 8 toward
	 * y+1, and -1 for the empty cell. Each move copies a cell's number and walls together.
	 */
	private static byte[][] tileWalls = new byte[4][4];

	private static boolean[][] reachable = new boolean[4][4];

	/**
	 * Holds 1 or 2 for the flood that marked the cell, 0 otherwise.
	 */
	private static byte[][] reachSource = new byte[4][4];

	private static int boardTop;

	private static int slideOffset;

	/**
	 * 1 to 4 point toward x-1, x+1, y-1 and y+1; slideOffset is the moving tile's pixel shift
	 * along that axis.
	 */
	private static int slideDirection;

	private static boolean isSliding;

	private static int timeLeft;

	private static int infoX;

	private static int infoY;

	private static int delayTicks;

	private static int state;

	public static boolean solved;

	private static int countInDelay;

	private static int banner;

	private static int cursorY;

	private static int cursorX;

	public static boolean hintShownProfile0;

	public static boolean hintShownProfile1;

	public static boolean hintShownProfile2;

	public static final void yieldThread() {
		Thread.yield();
	}

	private PipePuzzle() {}

	public static final void startGame() {
		// randomInt(4) gives 0 to 3, so case 4, shuffleBoard(9), is not reached.
		int setupIndex = GameConfig.randomInt(4);
		ScreenController.loadLevel(2, null);
		// Each inner array is one x column with y running 0 to 3, so the last value is the empty
		// bottom-right cell.
		tileWalls = new byte[][] {
			{ 14, 14, 11, 13 },
			{ 11, 11, 15, 5 },
			{ 15, 5, 6, 13 },
			{ 3, 11, 7, -1 }
		};

		byte y;
		byte x;
		for (y = 0; y < 4; ++y)
			for (x = 0; x < 4; ++x) {
				// Frames run x + 4 + 4y, 4 at (0,0) and 18 at (2,3); (3,3) is made empty below.
				tileNumbers[x][y] = (byte)(x + 4 + (y << 2));
				reachable[x][y] = false;
				reachSource[x][y] = 0;
			}

		tileNumbers[3][3] = -1;
		// shuffleBoard with a positive count is deterministic, so each setup index gives one fixed
		// starting layout.
		switch (setupIndex) {
			case 0:
				shuffleBoard(3);
				break;
			case 1:
				shuffleBoard(5);
				break;
			case 2:
				shuffleBoard(6);
				break;
			case 3:
				shuffleBoard(7);
				break;
			case 4:
				shuffleBoard(9);
		}

		countInDelay = 10;
		banner = 6;
		boardTop = ScreenController.hotspotRects[0][0][1];
		slideOffset = 0;
		slideDirection = 0;
		isSliding = false;
		cursorY = 0;
		cursorX = 0;
		timeLeft = 2400;
		infoX = ScreenController.hotspotRects[0][5][0];
		infoY = ScreenController.hotspotRects[0][5][1];
		delayTicks = 0;
		state = 0;
		solved = false;
		clearReachable();
		// The first flood starts at the top-right cell, which needs its x+1 opening, and the
		// second at the bottom-left cell, which needs its x-1 opening.
		markReachable(3, 0, 2, (byte)1);
		markReachable(0, 3, 1, (byte)2);
	}

	/**
	 * Handles one tick by state; play (state 3) falls to default, which animates any slide and
	 * counts the clock down, ending as a loss with banner 10 at zero.
	 */
	public static final void updateGame() {
		switch (state) {
			case 0:
				return;
			case 1:
				GameConfig.setHintEntry(46);
				GameConfig.setHintEntry(47);
				GameConfig.setHintEntry(48);
				GameConfig.setHintEntry(49);
				if (GameScreen.profile == 0)
					hintShownProfile0 = true;

				if (GameScreen.profile == 1)
					hintShownProfile1 = true;

				if (GameScreen.profile == 2)
					hintShownProfile2 = true;

				GameScreen.saveSession();
				return;
			case 2:
				// A countInDelay of 10 lasts 11 ticks, so banners 6 to 9 each show that long
				// before play.
				--countInDelay;
				if (countInDelay < 0) {
					if (banner < 9) {
						countInDelay = 10;
						++banner;
					} else {
						state = 3;
					}

					ScreenController.markDirty(-1);
				}

				return;
			case 4:
				--delayTicks;
				if (delayTicks < 0) {
					int award;
					if (solved) {
						// Faster solutions earn more, between 10 and 50
						if (timeLeft >= 2330)
							award = 50;
						else if (timeLeft <= 330)
							award = 10;
						else
							award = 50 - (2330 - timeLeft) / 50;

					} else {
						award = 0;
					}

					// With timeLeft 830 the award is 50 - 1500 / 50 = 20.
					GameConfig.awardScore(solved, award);
				}

				return;
			default:
				if (isSliding) {
					switch (slideDirection) {
						case 1:
						case 3:
							slideOffset -= 6;
							break;
						case 2:
						case 4:
							slideOffset += 6;
					}

					// Once the tile has slid a full cell, move it into the empty neighbour
					if (GameConfig.abs(slideOffset) > 19) {
						isSliding = false;
						slideOffset = 0;
						// Neighbours are tried in the same order handleKey used to pick
						// slideDirection, and only one cell is empty, so the tile lands where it
						// was shown sliding.
						if (cursorX > 0 && tileNumbers[cursorX - 1][cursorY] == -1) {
							tileNumbers[cursorX - 1][cursorY] = tileNumbers[cursorX][cursorY];
							tileNumbers[cursorX][cursorY] = -1;
							tileWalls[cursorX - 1][cursorY] = tileWalls[cursorX][cursorY];
							tileWalls[cursorX][cursorY] = -1;
						} else if (cursorX < 3 && tileNumbers[cursorX + 1][cursorY] == -1) {
							tileNumbers[cursorX + 1][cursorY] = tileNumbers[cursorX][cursorY];
							tileNumbers[cursorX][cursorY] = -1;
							tileWalls[cursorX + 1][cursorY] = tileWalls[cursorX][cursorY];
							tileWalls[cursorX][cursorY] = -1;
						} else if (cursorY > 0 && tileNumbers[cursorX][cursorY - 1] == -1) {
							tileNumbers[cursorX][cursorY - 1] = tileNumbers[cursorX][cursorY];
							tileNumbers[cursorX][cursorY] = -1;
							tileWalls[cursorX][cursorY - 1] = tileWalls[cursorX][cursorY];
							tileWalls[cursorX][cursorY] = -1;
						} else if (cursorY < 3 && tileNumbers[cursorX][cursorY + 1] == -1) {
							tileNumbers[cursorX][cursorY + 1] = tileNumbers[cursorX][cursorY];
							tileNumbers[cursorX][cursorY] = -1;
							tileWalls[cursorX][cursorY + 1] = tileWalls[cursorX][cursorY];
							tileWalls[cursorX][cursorY] = -1;
						}

						ScreenController.markDirty(2);
						// Order matters: the exit test runs after only the top-right flood, so
						// reachable[0][3] means a path from the entry. Running the bottom-left
						// flood first would mark the exit cell by itself and report a win.
						clearReachable();
						markReachable(3, 0, 2, (byte)1);
						if (isExitReached()) {
							state = 4;
							solved = true;
							delayTicks = 20;
							banner = 13;
						}

						markReachable(0, 3, 1, (byte)2);
					}

					ScreenController.markDirty(2);
				}

				if (timeLeft > 0) {
					--timeLeft;
				} else {
					state = 4;
					solved = false;
					delayTicks = 20;
					banner = 10;
				}
		}
	}

	/**
	 * Draws each non-empty cell on a 19-pixel grid from x 26 and boardTop: a 17x17 fill, red if
	 * unreached, green if reachable and blinking blue on even delayTicks after a solve, with the
	 * tile frame on top. The sliding tile is always red and offset by slideOffset.
	 */
	public static final void render(Graphics g) {
		GameCanvas.resetClip(g);
		g.drawImage(GameState.screenImage, 0, 0, 20);
		int cursorDrawX = 26 + cursorX * 19 - 2;
		int cursorDrawY = boardTop + cursorY * 19 - 2;
		int cellX = 26;
		int cellY = boardTop;
		int savedColor = g.getColor();
		String minutesText = "" + timeLeft / 10 / 60;
		String secondsText;
		if (timeLeft / 10 % 60 < 10)
			secondsText = ":0" + timeLeft / 10 % 60;
		else
			secondsText = ":" + timeLeft / 10 % 60;

		for (int y = 0; y < 4; ++y) {
			for (int x = 0; x < 4; ++x) {
				if (tileWalls[x][y] != -1) {
					int fillColor = 16711680;
					int offsetX = 0;
					int offsetY = 0;
					if (reachable[x][y]) {
						fillColor = 65280;
						if (solved && delayTicks % 2 == 0)
							fillColor = 255;
					}

					if (isSliding && cursorX == x && cursorY == y) {
						fillColor = 16711680;
						switch (slideDirection) {
							case 1:
							case 2:
								offsetX = slideOffset;
								break;
							case 3:
							case 4:
								offsetY = slideOffset;
						}
					}

					GameCanvas.resetClip(g);
					g.setColor(fillColor);
					g.fillRect(cellX + 1 + offsetX, cellY + 1 + offsetY, 17, 17);
					GameConfig.drawFrame(g, 51, tileNumbers[x][y], cellX + offsetX, cellY + offsetY);
				}

				cellX += 19;
			}

			cellX = 26;
			cellY += 19;
		}

		// Frame 19 is the cursor, drawn 2 pixels up and left of its cell.
		GameConfig.drawFrame(g, 51, 19, cursorDrawX, cursorDrawY);
		GameConfig.drawText(g, 1, GameConfig.convertText(1, minutesText.getBytes()), infoX, infoY, 8);
		GameConfig.drawText(g, 1, GameConfig.convertText(1, secondsText.getBytes()), infoX, infoY, 4);
		// Sprite 20 marks the entry when the top-right tile opens toward x+1 and is reached,
		// hidden while that tile slides.
		boolean reachedTop = false;
		if ((tileWalls[3][0] & 2) == 2)
			reachedTop = reachable[3][0];

		if (reachedTop && (!isSliding || 3 != cursorX || cursorY != 0))
			GameConfig.drawSprite(g, 51, 20, ScreenController.hotspotRects[0][1][0], ScreenController.hotspotRects[0][1][1], 0, 33);

		// Both floods have run here, so this is true whenever the bottom-left cell holds a tile
		// opening toward x-1 that is not the one sliding.
		if (isExitReached() && (!isSliding || cursorX != 0 || 3 != cursorY))
			GameConfig.drawSprite(g, 51, 21, ScreenController.hotspotRects[0][2][0], ScreenController.hotspotRects[0][2][1], 0, 33);

		if (state == 2)
			GameConfig.drawNumber(g, 0, banner, 64, 80, 1);

		// During the result wait the banner sits one font height above the board.
		if (delayTicks > 0)
			GameConfig.drawNumber(g, 0, banner, 64, boardTop - GameConfig.fontHeight(0), 1);

		g.setColor(savedColor);
		if (GameScreen.canRepaint)
			GameConfig.drawSprite(g, 31, 7, 126, 158, 0, 40);

		// Render makes the state 0 transition: to 1 if the current profile has not seen the hint,
		// else to 2.
		if (state == 0) {
			if (GameScreen.profile == 0 && !hintShownProfile0 || GameScreen.profile == 1 && !hintShownProfile1 || GameScreen.profile == 2 && !hintShownProfile2) {
				state = 1;
				return;
			}

			state = 2;
		}

	}

	/**
	 * Outside play only action -7 passes, and a latched key is ignored. Up, left, right and down,
	 * as game actions or keys 2, 4, 6 and 8, move the cursor and wrap at the edges; fire or key 5
	 * starts a slide toward the empty neighbour, if any.
	 */
	public static final void handleKey() {
		if (state != 3 && GameCanvas.currentAction != -7)
			return;

		if (GameCanvas.keyLatched)
			return;

		switch (GameCanvas.currentAction) {
			case -7:
				if (!GameCanvas.keyLatched)
					ScreenController.openScreen(100);

				return;
			case 1:
			case 50:
				if (!isSliding) {
					--cursorY;
					if (cursorY < 0)
						cursorY = 3;

					ScreenController.markDirty(2);
				}

				return;
			case 2:
			case 52:
				if (!isSliding) {
					--cursorX;
					if (cursorX < 0)
						cursorX = 3;

					ScreenController.markDirty(2);
				}

				return;
			case 5:
			case 54:
				if (!isSliding) {
					++cursorX;
					if (cursorX == 4)
						cursorX = 0;

					ScreenController.markDirty(2);
				}
				break;
			case 6:
			case 56:
				if (!isSliding) {
					++cursorY;
					if (cursorY == 4)
						cursorY = 0;

					ScreenController.markDirty(2);
				}

				return;
			case 8:
			case 53:
				if (!isSliding) {
					if (cursorX > 0 && tileNumbers[cursorX - 1][cursorY] == -1) {
						isSliding = true;
						slideDirection = 1;
					} else if (cursorX < 3 && tileNumbers[cursorX + 1][cursorY] == -1) {
						isSliding = true;
						slideDirection = 2;
					} else if (cursorY > 0 && tileNumbers[cursorX][cursorY - 1] == -1) {
						isSliding = true;
						slideDirection = 3;
					} else if (cursorY < 3 && tileNumbers[cursorX][cursorY + 1] == -1) {
						isSliding = true;
						slideDirection = 4;
					}

					// This flood runs with isSliding set, so markReachable skips the moving tile
					// and paths through it show as broken until updateGame commits the move.
					clearReachable();
					markReachable(3, 0, 2, (byte)1);
					markReachable(0, 3, 1, (byte)2);
				}

				return;
		}

	}

	/**
	 * A solved result pays the same time-based award, sets ScriptEngine.step to 1200, zeroes field
	 * 3 of the slot found under findLevel(16) when that returns a level, calls moveSlot(5, 4, 15,
	 * 1) and returns to map 20; a failed one returns to map 19. Before a result it resumes with
	 * state 2 and GameScreen's previous state.
	 */
	public static final void fireAction() {
		if (state == 4) {
			if (solved) {
				int award;
				if (timeLeft >= 2330)
					award = 50;
				else if (timeLeft <= 330)
					award = 10;
				else
					award = 50 - (2330 - timeLeft) / 50;

				ScriptEngine.counter += award;
				ScriptEngine.addScore(award);
				ScriptEngine.step = 1200;
				int slotIndex = 0;
				int found;
				if ((found = ScriptEngine.findLevel(16)) != -1) {
					slotIndex = ScriptEngine.findSlot(found, 1, 16);
					ScriptEngine.slots[found][slotIndex][3] = 0;
				}

				ScriptEngine.moveSlot(5, 4, 15, 1);
				GameState.returnToMap(20);
			} else {
				GameState.returnToMap(19);
			}
		} else {
			state = 2;
			GameScreen.setPendingState(GameScreen.previousState);
		}

		ScreenController.markDirty(2);
	}

	// Scrambles the board, then swaps the empty cell into the top-right corner
	private static void shuffleBoard(int moves) {
		int emptyX = 0;
		int emptyY = 0;
		int y;
		// Each pass rotates all 16 cells one step in reading order, x fastest: cell k takes cell
		// k+1 and the last takes the first. From the empty cell at (3,3), 3 passes leave it at
		// (0,3), which the final swap exchanges with (3,0).
		if (moves > 0) {
			for (int pass = 0; pass < moves; ++pass) {
				byte firstTile = tileNumbers[0][0];
				byte firstWall = tileWalls[0][0];
				if (firstTile == -1) {
					emptyX = 3;
					emptyY = 3;
				}

				for (y = 0; y < 4; ++y) {
					int srcY = y;

					for (int x = 0; x < 4; ++x) {
						int srcX;
						// Sources always lie ahead of the target in reading order, so each is read
						// before it is overwritten; only the last cell needs the saved first
						// values.
						if ((srcX = x + 1) == 4 && srcY == 3) {
							tileNumbers[x][y] = firstTile;
							tileWalls[x][y] = firstWall;
						} else {
							if (srcX == 4) {
								srcX = 0;
								++srcY;
							}

							tileNumbers[x][y] = tileNumbers[srcX][srcY];
							tileWalls[x][y] = tileWalls[srcX][srcY];
						}

						if (tileNumbers[x][y] == -1) {
							emptyX = x;
							emptyY = y;
						}
					}
				}
			}
		} else {
			// Otherwise every cell is swapped with a random cell whose indexes both lie from 0 to
			// 2, tracking where the empty cell ends up.
			for (int pass = 0; pass < 4; ++pass) {
				for (y = 0; y < 4; ++y) {
					int rx = GameConfig.randomInt(3);
					int ry = GameConfig.randomInt(3);
					byte tile = tileNumbers[y][pass];
					byte wall = tileWalls[y][pass];
					tileNumbers[y][pass] = tileNumbers[rx][ry];
					tileWalls[y][pass] = tileWalls[rx][ry];
					tileNumbers[rx][ry] = tile;
					tileWalls[rx][ry] = wall;
					if (tileNumbers[rx][ry] == -1) {
						emptyX = rx;
						emptyY = ry;
					} else if (tileNumbers[y][pass] == -1) {
						emptyX = y;
						emptyY = pass;
					}
				}
			}
		}
		{
			byte tile = tileNumbers[emptyX][emptyY];
			byte wall = tileWalls[emptyX][emptyY];
			tileNumbers[emptyX][emptyY] = tileNumbers[3][0];
			tileWalls[emptyX][emptyY] = tileWalls[3][0];
			tileNumbers[3][0] = tile;
			tileWalls[3][0] = wall;
		}
	}

	private static void clearReachable() {
		for (int y = 0; y < 4; ++y) {
			for (int x = 0; x < 4; ++x) {
				reachable[x][y] = false;
				reachSource[x][y] = 0;
			}
		}

	}

	// Follows connected pipe openings from (x, y); mask is the opening the tile needs toward the previous tile
	private static void markReachable(int x, int y, int mask, byte mark) {
		while (true) {
			// Stops at cells already marked, which prevents cycles, at the empty cell and at the
			// sliding tile; a -1 wall would otherwise pass every mask test.
			if (reachable[x][y] || tileWalls[x][y] == -1 || isSliding && x == cursorX && y == cursorY)
				return;

			if ((tileWalls[x][y] & mask) != mask)
				return;

			reachable[x][y] = true;
			reachSource[x][y] = mark;
			int remaining;
			// Subtracting the entry bit, proved set above, drops the way back: tile 14 entered
			// with mask 2 leaves 12, so the flood goes on toward y-1 and y+1.
			if (((remaining = tileWalls[x][y] - mask) & 1) == 1 && x > 0)
				markReachable(x - 1, y, 2, mark);

			if ((remaining & 2) == 2 && x < 3)
				markReachable(x + 1, y, 1, mark);

			if ((remaining & 4) == 4 && y > 0)
				markReachable(x, y - 1, 8, mark);

			// The y+1 direction is followed by looping with mask 4 instead of recursing.
			if ((remaining & 8) != 8 || y >= 3)
				return;

			mask = 4;
			++y;
		}
	}

	/**
	 * An empty cell passes the bit test but is never marked, so it gives false.
	 */
	private static boolean isExitReached() {
		if ((tileWalls[0][3] & 1) == 1)
			return reachable[0][3];

		return false;
	}
}
