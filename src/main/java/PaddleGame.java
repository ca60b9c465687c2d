/*
 * Runs a timed catching game in which items fall down five lanes and a paddle near the bottom must
 * catch them. All state lives in static fields, so startGame must run before the other methods to
 * reset them. The state field orders play: render moves it from 0 to 1 (a per-profile hint screen)
 * or 2 (a count-in banner), updateGame moves it from 2 to 3 (play) and from play to 4 (result),
 * handleKey steers the paddle, and finish pays out or returns to the previous screen.
 */
import javax.microedition.lcdui.Graphics;

public final class PaddleGame
{
	private static int tickCount;

	private static int state;

	/**
	 * Remaining play ticks; render shows ten ticks per second, so 2400 reads 4:00.
	 */
	private static int timeLeft;

	public static boolean won;

	private static int delayTimer;

	private static int banner;

	private static int activeCount;

	private static int maxActive;

	private static int paddleX;

	private static int paddleWidth;

	private static int minX;

	private static int maxX;

	/**
	 * 1 lets keys move and animate the paddle; 0, set after a type 4 catch, still allows moves; 2
	 * or 3, set after other catches, block moves until hitStreak passes streakLimit.
	 */
	private static int multiplier;

	/**
	 * Counts ticks while multiplier is not 1, and key moves while it is 1; it is also passed to
	 * drawPaddle.
	 */
	private static int hitStreak;

	private static int streakLimit;

	private static int difficulty;

	/**
	 * Grows by scrollSpeed each play tick and is zeroed on each spawn; a free slot fills only once
	 * this exceeds nextSpawnAt.
	 */
	private static int spawnAccumulator;

	private static int nextSpawnAt;

	private static int scrollSpeed;

	private static int baseX;

	/**
	 * Lanes sit at baseX + spacing * k for k from 0 to 4; a paddle width of 20 gives minX 10, maxX
	 * 93 and spacing 20, so lanes at 10, 30, 50, 70 and 90.
	 */
	private static int spacing;

	private static int textX;

	private static int textY;

	/**
	 * Five parallel item slots: itemState 0 is free and 1 is falling, and itemLimit is how far
	 * past y 160 a falling item may drop before its slot frees.
	 */
	private static int[] itemX = new int[5];

	private static int[] itemY = new int[5];

	private static int[] itemLimit = new int[5];

	private static byte[] itemType = new byte[5];

	private static byte[] itemState = new byte[5];

	public static boolean hintShownProfile0;

	public static boolean hintShownProfile1;

	public static boolean hintShownProfile2;

	public static final void yieldThread() {
		Thread.yield();
	}

	private PaddleGame() {}

	public static final void startGame() {
		ScreenController.loadLevel(3, null);
		tickCount = 0;
		state = 0;
		timeLeft = 2400;
		won = false;
		delayTimer = 10;
		banner = 6;
		activeCount = 0;
		maxActive = 2;
		paddleX = 51;
		multiplier = 1;
		paddleWidth = GameConfig.spriteWidth(52, 11);
		hitStreak = 0;
		streakLimit = 4;
		minX = baseX = paddleWidth / 2;
		maxX = 103 - paddleWidth / 2;
		spacing = (maxX - minX) / 4;
		difficulty = 0;
		spawnAccumulator = 0;
		nextSpawnAt = 0;
		scrollSpeed = 6;
		textX = ScreenController.hotspotRects[0][1][0];
		textY = ScreenController.hotspotRects[0][1][1];

		// Every slot is pre-filled but left free, and updateGame overwrites these values when it
		// spawns into a slot.
		for (int slot = 0; slot < 5; ++slot) {
			itemX[slot] = baseX + spacing * GameConfig.randomInt(5);
			itemY[slot] = 0;
			itemType[slot] = (byte)GameConfig.randomRange(2, 10);
			if (itemType[slot] < 4)
				itemType[slot] = 4;

			itemLimit[slot] = GameConfig.spriteLimit(52, itemType[slot]);
			itemState[slot] = 0;
		}

	}

	/**
	 * Handles one tick by state: 0 waits for render, 1 records the hint as shown, 2 steps the
	 * banner, 4 waits out delayTimer before awarding, and 3 falls through to the play logic in
	 * default.
	 */
	public static final void updateGame() {
		switch (state) {
			case 0:
				return;
			case 1:
				GameConfig.setHintEntry(50);
				GameConfig.setHintEntry(51);
				GameConfig.setHintEntry(52);
				GameConfig.setHintEntry(53);
				if (GameScreen.profile == 0)
					hintShownProfile0 = true;

				if (GameScreen.profile == 1)
					hintShownProfile1 = true;

				if (GameScreen.profile == 2)
					hintShownProfile2 = true;

				GameScreen.saveSession();
				return;
			case 2:
				--delayTimer;
				// A delayTimer of 10 lasts 11 ticks, so banners 6 to 9 each show that long before
				// play starts.
				if (delayTimer < 0) {
					if (banner < 9) {
						delayTimer = 10;
						++banner;
					} else {
						state = 3;
					}

					ScreenController.markDirty(-1);
				}

				return;
			case 4:
				--delayTimer;
				if (delayTimer < 0) {
					int award;
					if (won) {
						// Faster finishes earn more, between 10 and 50
						if (timeLeft >= 2330)
							award = 50;
						else if (timeLeft <= 330)
							award = 10;
						else
							award = 50 - (2330 - timeLeft) / 50;

					} else {
						award = 0;
					}

					// With timeLeft 1330 the award is 50 - 1000 / 50 = 30; a loss passes 0.
					GameConfig.awardScore(won, award);
				}

				return;
			default:
				spawnAccumulator += scrollSpeed;
				--timeLeft;
				// Running out of time ends the round as a loss with banner 3 and a 20-tick wait.
				if (timeLeft < 0) {
					timeLeft = 0;
					state = 4;
					won = false;
					delayTimer = 20;
					banner = 3;
				}

				// After a multiplier 3 catch, hitStreak restarts at 0 with streakLimit 12, so 13
				// ticks pass before multiplier returns to 1 and keys move the paddle again.
				if (multiplier != 1) {
					++hitStreak;
					if (hitStreak > streakLimit) {
						hitStreak = 0;
						streakLimit = 4;
						multiplier = 1;
					}
				}

				for (int slot = 0; slot < 5; ++slot) {
					switch (itemState[slot]) {
						case 0:
							// A spawn waits until fewer than maxActive items are falling;
							// nextSpawnAt is the item's limit plus a random delay below 160 /
							// maxActive, under 80 when maxActive is 2, so higher difficulty also
							// shortens the gaps.
							if (activeCount < maxActive && spawnAccumulator > nextSpawnAt) {
								itemX[slot] = baseX + spacing * GameConfig.randomInt(5);
								itemY[slot] = 0;
								itemType[slot] = (byte)GameConfig.randomRange(1, 11);
								if (itemType[slot] < 4)
									itemType[slot] = 4;

								itemLimit[slot] = GameConfig.spriteLimit(52, itemType[slot]);
								itemState[slot] = 1;
								++activeCount;
								spawnAccumulator = 0;
								nextSpawnAt = itemLimit[slot] + GameConfig.randomInt(160 / maxActive);
							}
							break;
						case 1:
							// Caught when it reaches the paddle row within the paddle's width
							if (itemY[slot] > 134)
								if (itemX[slot] > paddleX - 22 && itemX[slot] < paddleX + 22) {
									itemState[slot] = 0;
									hitStreak = 0;
									--activeCount;
									// Type 4 is a good catch and raises difficulty. Types 5 and 6
									// give multiplier 3, higher types multiplier 2; both lower it.
									if (itemType[slot] < 5) {
										multiplier = 0;
										streakLimit = 4;
										++difficulty;
									} else {
										if (itemType[slot] < 7) {
											multiplier = 3;
											streakLimit = 12;
										} else {
											multiplier = 2;
											streakLimit = 15;
										}

										if (difficulty > 0)
											--difficulty;

									}

									// maxActive follows difficulty: 0 to 3 gives 2, 4 to 6 gives
									// 3, 7 or 8 gives 4, and 9 or more gives 5.
									if (difficulty < 4)
										maxActive = 2;
									else if (difficulty < 7)
										maxActive = 3;
									else if (difficulty < 9)
										maxActive = 4;
									else
										maxActive = 5;

									// Difficulty only exceeds 10 after eleven net good catches,
									// which ends the round with won set.
									if (difficulty > 10) {
										state = 4;
										won = true;
										delayTimer = 20;
										banner = 13;
									}

									ScreenController.markDirty(2);
								}

							// Items fall by scrollSpeed, 6 pixels per tick, and free their slot
							// once past y 160 plus their limit.
							itemY[slot] += scrollSpeed;
							if (itemY[slot] > 160 + itemLimit[slot]) {
								itemState[slot] = 0;
								--activeCount;
							}

							ScreenController.markDirty(1);
					}

				}

		}
	}

	/**
	 * Draws the background, the paddle at y 160, falling items, one icon per difficulty point
	 * stacked upward from y 144 in 9-pixel steps, and the m:ss clock. It also makes the state 0
	 * transition, so the first drawn frame chooses between the hint and the count-in.
	 */
	public static final void render(Graphics g) {
		GameCanvas.resetClip(g);
		g.drawImage(GameState.screenImage, 0, 0, 20);
		int iconY = 144;
		// For example timeLeft 1234 is 123 seconds, drawn as 2 and :03.
		String minutesText = "" + timeLeft / 10 / 60;
		String secondsText;
		if (timeLeft / 10 % 60 < 10)
			secondsText = ":0" + timeLeft / 10 % 60;
		else
			secondsText = ":" + timeLeft / 10 % 60;

		GameConfig.drawPaddle(g, 52, multiplier, paddleX, 160, hitStreak);

		int slot;
		for (slot = 0; slot < 5; ++slot)
			if (itemState[slot] == 1)
				GameConfig.drawSprite(g, 52, itemType[slot], itemX[slot], itemY[slot], 0, 33);

		for (slot = 0; slot < difficulty; ++slot) {
			GameConfig.drawSprite(g, 52, 16 + slot % 3, 128, iconY, 0, 40);
			iconY -= 9;
		}

		GameConfig.drawText(g, 1, GameConfig.convertText(1, minutesText.getBytes()), textX, textY, 8);
		GameConfig.drawText(g, 1, GameConfig.convertText(1, secondsText.getBytes()), textX, textY, 4);
		if (state == 2 || state == 4)
			GameConfig.drawNumber(g, 0, banner, 64, 80, 1);

		if (GameScreen.canRepaint)
			GameConfig.drawSprite(g, 31, 7, 126, 158, 0, 40);

		if (state == 0) {
			if (GameScreen.profile == 0 && !hintShownProfile0 || GameScreen.profile == 1 && !hintShownProfile1 || GameScreen.profile == 2 && !hintShownProfile2) {
				state = 1;
				return;
			}

			state = 2;
		}

	}

	/**
	 * During the count-in only action -7 gets through.
	 */
	public static final void handleKey() {
		if (state == 2 && GameCanvas.currentAction != -7)
			return;

		// Game actions LEFT and RIGHT, or key codes for 4 and 6, shift the paddle 10 pixels within
		// minX to maxX, and are ignored while multiplier is 2 or 3 or after a win.
		switch (GameCanvas.currentAction) {
			case -7:
				if (!GameCanvas.keyLatched)
					ScreenController.openScreen(100);

				return;
			case 2:
			case 52:
				if (multiplier < 2 && !won) {
					paddleX -= 10;
					if (paddleX < minX)
						paddleX = minX;
					else if (multiplier == 1 && ++hitStreak > streakLimit)
						hitStreak = 0;

					ScreenController.markDirty(1);
				}

				return;
			case 5:
			case 54:
				if (multiplier < 2 && !won) {
					paddleX += 10;
					if (paddleX > maxX)
						paddleX = maxX;
					else if (multiplier == 1 && ++hitStreak > streakLimit)
						hitStreak = 0;

					ScreenController.markDirty(1);
				}
		}
	}

	/**
	 * A finished round is settled here: a win recomputes the same time-based award, adds it to
	 * ScriptEngine.counter and the score and returns to map 22, while a loss opens screen 10 and
	 * returns to map 21. Before a result exists it sets state 2 and restores GameScreen's previous
	 * state.
	 */
	public static final void finish() {
		if (state == 4) {
			if (won) {
				int award;
				if (timeLeft >= 2330)
					award = 50;
				else if (timeLeft <= 330)
					award = 10;
				else
					award = 50 - (2330 - timeLeft) / 50;

				ScriptEngine.counter += award;
				ScriptEngine.addScore(award);
				GameState.returnToMap(22);
			} else {
				ScreenController.openScreen(10);
				GameState.returnToMap(21);
			}
		} else {
			state = 2;
			GameScreen.setPendingState(GameScreen.previousState);
			ScreenController.markDirty(2);
		}

		ScreenController.markDirty(-1);
	}
}
