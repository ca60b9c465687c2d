/*
 * Runs a four-lane timed-press minigame through static routines that the caller drives via init,
 * update, paint, handleInput and finish, all sharing static state. After init, paint moves mode
 * from 0 to a hint (1) or a countdown (2). update counts step from 6 to 9 and then plays (3) until
 * the meter is clamped at a limit, which leads to a result pause (4). In play, update moves each
 * lane of the current pattern through grow, wait, open window and hit or miss, while pressLane,
 * reached from handleInput, judges presses. Hits and misses only queue meter moves in meterDelta,
 * which update applies one unit per tick.
 */
import javax.microedition.lcdui.Graphics;

public final class ChapterScene {

    // Gives other threads a chance to run
    public static final void yieldThread()
    {
        Thread.yield();
    }

    /**
     * Sprite frame drawn inside lane i's ring while its window is open, indexed by lane.
     */
    private static int[] laneIds = {4, 5, 7, 6};
    /**
     * Cursor frame chosen by a hit on lane i, so a hit on lane 0 selects frame 3; targetLane goes
     * back to 4 in init and after each pattern.
     */
    private static int[] slotOrder = {3, 0, 1, 2};
    // Lane orders to play; the first entries are the short ones picked when the meter is low
    private static int[][] patterns = {{1}, {2}, {3}, {0, 3}, {1, 2}, {3, 0, 1}, {2, 1, 0}, {0, 2, 3},
            {1, 0, 2, 3}, {0, 3, 1, 2}, {2, 1, 0, 3}, {3, 1, 0, 2}};
    private static int patternCount = patterns.length;

    /**
     * Per-lane state: 0 idle, 1 growing, 2 waiting, 3 window open, 4 hit, 5 missed. drawRing also
     * uses it to pick the ring colour.
     */
    private static int[] laneStates = new int[4];
    /**
     * Ticks left before a waiting lane opens (state 2) or before an open window expires (state 3).
     */
    private static int[] laneTimers = new int[4];
    /**
     * Ring size step: it climbs 1 to 8 while growing and counts back down after a hit or miss. It
     * indexes LevelData.stepOffsets.
     */
    private static int[] laneCounters = new int[4];
    /**
     * Ticks left of the red flash drawn after a press that did not hit; pressLane sets it to 2.
     */
    private static int[] laneFlashes = new int[4];
    /**
     * Ring centres, copied from ScreenController.hotspotRects[0] in init.
     */
    private static int[] laneX = new int[4];
    private static int[] laneY = new int[4];

    /**
     * Lane order of the round in play; its entries index the lane arrays.
     */
    private static int[] currentPattern;
    private static int spawnTimer;
    /**
     * Value drawn with drawNumber: the countdown 6 to 9, then 13 after a win or 10 after a loss.
     */
    private static int step;
    /**
     * How many pattern entries update visits; it grows by one as each lane finishes growing.
     */
    private static int activeLanes;
    /**
     * Completed patterns since the last 30-tick pause.
     */
    private static int patternsSincePause;
    /**
     * Cursor frame passed to GameConfig.drawFrame.
     */
    private static int targetLane;

    public static int cursorX;
    public static int cursorY;
    public static int barX;

    public static int barY;
    public static int barSize;
    private static int penalty;
    /**
     * Queued meter moves: positive values lower meterValue by one unit per tick, and negative
     * values raise it.
     */
    private static int meterDelta;
    private static int hudX;
    /**
     * Meter position, kept in 35..115 and passed as the y coordinate of the meter sprite; it
     * starts at 75.
     */
    private static int meterValue;

    public static int labelFrame;
    public static int buttonX;
    public static int buttonY;
    /**
     * Scene phase: 0 just initialised, 1 hint, 2 countdown, 3 play, 4 result pause.
     */
    private static int mode;
    /**
     * Score paid on a win; it starts at 25 and never goes below 10.
     */
    private static int award;
    /**
     * Delay in ticks, either before new lanes spawn in play or before awardScore runs in mode 4;
     * pressLane ignores presses while it is positive.
     */
    private static int pauseTicks;

    public static boolean won;
    /**
     * Set once the meter is clamped at either limit; the round then ends the next time all lanes
     * are idle.
     */
    private static boolean meterAtLimit;
    public static boolean hintShownProfile0;
    public static boolean hintShownProfile1;
    public static boolean hintShownProfile2;

    /**
     * True while pattern lanes are still being started. Clearing it when the last one finishes
     * growing lets the waiting lanes count down.
     */
    private static boolean spawning;

    /**
     * Whether the previous judged event was a miss or a wrong press; the first miss of a run costs
     * no award.
     */
    private static boolean lastWasMiss;

    private ChapterScene() {
    }

    /**
     * Resets the lane, meter and timing state, then picks the label frame of sheet 53 for the
     * incoming screen state. Other screen states leave labelFrame as it was.
     */
    public static final void init(int screenState) {
        // Loads level 1 before the lane centres and HUD positions are read from ScreenController's
        // rect tables below.
        ScreenController.loadLevel(1, null);
        
        for (int i = 0; i < laneStates.length; i++) {
            laneStates[i] = 0;
            laneTimers[i] = 0;
            laneCounters[i] = 0;
            laneFlashes[i] = 0;
            laneY[i] = ScreenController.hotspotRects[0][i][1];
            laneX[i] = ScreenController.hotspotRects[0][i][0];
        }

        mode = 0;
        won = false;
        meterAtLimit = false;
        award = 25;
        spawnTimer = 10;
        step = 6;
        pauseTicks = 0;
        spawning = true;

        // The first pattern can be any of the 12, unlike later ones, whose choice depends on the
        // meter.
        currentPattern = patterns[GameConfig.randomInt(patternCount)];

        activeLanes = 1;
        patternsSincePause = 0;
        targetLane = 4;
        penalty = 38;
        meterDelta = 0;
        hudX = ScreenController.hotspotRects[1][5][0];

        // The start is 40 units from each end and every hit or miss moves the meter 2 units. So 21
        // more hits than misses reach 33 and win, while 20 more only reach 35. Likewise, 21 more
        // misses than hits pass 115 and lose.
        meterValue = 75;
        lastWasMiss = false;
        buttonX = ScreenController.hotspotRects[1][6][0];
        buttonY = ScreenController.hotspotRects[1][6][1];

        // The cursor starts at lane 0's x and lane 1's y.
        cursorX = laneX[0];
        cursorY = laneY[1];
        // barX, barY and barSize take columns 1 to 3 of spriteRects[0][7] and are not read in this
        // class.
        barX = ScreenController.spriteRects[0][7][1];
        barY = ScreenController.spriteRects[0][7][2];
        barSize = ScreenController.spriteRects[0][7][3];

        switch (screenState) {
            case 20:
                labelFrame = 6;
                return;
            case 6:
                labelFrame = 5;
                return;
            case 22:
                labelFrame = 7;
                return;
            case 10:
                labelFrame = 8;
                return;
            case 14:
                labelFrame = 9;
                return;
            case 9:
                labelFrame = 10;
                return;
        }
    }

    /**
     * Advances the scene by one tick according to mode. Mode 0 changes nothing here, because paint
     * is what moves the scene out of it.
     */
    public static final void update() {
        switch (mode) {
            case 4: {
                // Counts down the 20-tick pause set when the round ended; after that, every tick
                // while mode stays 4 calls GameConfig.awardScore.
                if (pauseTicks > 0) {
                    pauseTicks--;
                    return;
                }
                GameConfig.awardScore(won, award);
                return;
            }
            case 0: {
                return;
            }
            case 1: {
                // Records hint entries 42 to 45 and marks the hint as shown for the current
                // profile (0, 1 or 2), so that paint later goes straight to the countdown. The
                // session is saved on every tick spent in this mode.
                GameConfig.setHintEntry(42);
                GameConfig.setHintEntry(43);
                GameConfig.setHintEntry(44);
                GameConfig.setHintEntry(45);
                if (GameScreen.profile == 0) {
                    hintShownProfile0 = true;
                }
                if (GameScreen.profile == 1) {
                    hintShownProfile1 = true;
                }
                if (GameScreen.profile == 2) {
                    hintShownProfile2 = true;
                }
                GameScreen.saveSession();
                return;
            }
            case 2: {
                // Each step lasts 11 ticks (10 down to -1). From step 6 the count shows 7, 8 and
                // 9, and play starts in mode 3 after 44 ticks in all.
                --spawnTimer;
                if (spawnTimer < 0) {
                    if (step < 9) {
                        spawnTimer = 10;
                        step++;
                    } else {
                        mode = 3;
                    }
                    ScreenController.markDirty(-1);
                }
                return;
            }
            default: {
                // Applies one unit of queued movement per tick, so a hit's +2 in meterDelta lowers
                // meterValue over two ticks.
                if (meterDelta > 0) {
                    meterValue--;
                    meterDelta--;
                    // If the meter drops below 35 the round is won. If it rises above 115 the
                    // round is failed. Either way the step is set to the frame drawn for that
                    // result.
                    if (meterValue < 35) {
                        meterValue = 35;
                        meterAtLimit = true;
                        won = true;
                        step = 13;
                    }
                    ScreenController.markDirty(2);
                } else if (meterDelta < 0) {
                    meterValue++;
                    meterDelta++;
                    if (meterValue > 115) {
                        meterValue = 115;
                        meterAtLimit = true;
                        won = false;
                        step = 10;
                    }
                    ScreenController.markDirty(2);
                }

                // Counts down the flashes of wrongly pressed lanes.
                for (int i = 0; i < laneFlashes.length; i++) {
                    if (laneFlashes[i] > 0) {
                        laneFlashes[i]--;
                        ScreenController.markDirty(2);
                    }

                }

                // Only the first activeLanes entries of the pattern are visited, so lanes start
                // one after another. Cases that end with continue skip the markDirty at the
                // bottom; cases that break reach it.
                for (int i = 0; i < activeLanes; i++) {
                    switch (laneStates[currentPattern[i]]) {               
                        // An idle lane starts growing only while spawning is set and any pending
                        // pause has run out; pauseTicks drops once per visit here.
                        case 0: {
                            if (spawning) {
                                if (pauseTicks > 0) {
                                    pauseTicks--;
                                } else {
                                    laneStates[currentPattern[i]] = 1;
                                    laneCounters[currentPattern[i]] = 1;
                                    ScreenController.markDirty(2);                      
                                }
                            }
                            continue;
                        }
                        case 1: {
                            // The counter climbs from 1 to 8, one step per tick, before the lane
                            // starts waiting in state 2.
                            if (laneCounters[currentPattern[i]] < 8) {
                                laneCounters[currentPattern[i]]++;
                            } else {
                                laneStates[currentPattern[i]] = 2;
                                // Staggers the openings by two ticks per pattern position, so
                                // position 0 waits 0 ticks and position 2 waits 4.
                                laneTimers[currentPattern[i]] = i * 2;
                                // Reaching the last pattern entry clears spawning, which starts
                                // the countdown of every waiting lane. Otherwise activeLanes grows
                                // and the next entry is visited in this same pass.
                                if (i == currentPattern.length - 1) {
                                    laneTimers[currentPattern[0]] = 0;
                                    spawning = false;
                                } else {
                                    activeLanes++;
                                }
                            }
                            ScreenController.markDirty(2);                      
                            continue;
                        }
                        case 2: {
                            // Waiting timers run only after all lanes of the pattern have been
                            // started; position i opens 2*i+1 ticks later.
                            if (!spawning) {
                                laneTimers[currentPattern[i]]--;
                                if (laneTimers[currentPattern[i]] < 0) {
                                    // Window length: 40 ticks for a roll of 0 to 59, 30 for 60 to
                                    // 79, and 20 for 80 to 99.
                                    int roll = GameConfig.randomInt(100);
                                    if (roll < 60) {
                                        laneTimers[currentPattern[i]] = 40;
                                    } else if (roll < 80) {
                                        laneTimers[currentPattern[i]] = 30;
                                    } else {
                                        laneTimers[currentPattern[i]] = 20;
                                    }
                                    laneStates[currentPattern[i]] = 3;
                                    ScreenController.markDirty(2);
                                }
                            }
                            continue;
                        }

                        case 3: {
                            laneTimers[currentPattern[i]]--;
                            if (laneTimers[currentPattern[i]] < 0) {
                                // A window that runs out counts as a miss: the meter falls by 2.
                                // After the first miss in a row, each further miss also lowers the
                                // award, to no less than 10.
                                laneStates[currentPattern[i]] = 5;
                                penalty -= 2;
                                meterDelta -= 2;

                                if (lastWasMiss) {
                                    award--;
                                    if (award < 10) {
                                        award = 10;
                                    }
                                    
                                } else {
                                    lastWasMiss = true;
                                }
                                ScreenController.markDirty(2);                                
                            }
                            continue;
                        }
 
                        case 4: //correct, fall back to normal
                        case 5: {
                            // Hit and missed lanes shrink back from counter 8 and become idle
                            // after nine ticks.
                            laneCounters[currentPattern[i]]--;
                            if (laneCounters[currentPattern[i]] < 0) {
                                boolean done = true;
                                laneStates[currentPattern[i]] = 0;
                                laneCounters[currentPattern[i]] = 0;
                                // The pattern ends only when every lane is idle, not just the
                                // lanes in the pattern.
                                for (int j = 0; j < laneStates.length; j++) {
                                    if (laneStates[j] != 0) {
                                        done = false;
                                    }
                                }
                                if (done) {
                                    // A meter clamped at a limit ends the round: mode 4 starts
                                    // with a 20-tick pause before awardScore. The break only
                                    // leaves the switch, so the loop still visits any remaining
                                    // entries.
                                    if (meterAtLimit) {
                                        mode = 4;
                                        pauseTicks = 20;
                                        break;
                                    } else {
                                        // Otherwise a new pattern starts from its first entry;
                                        // setting activeLanes to 1 also ends this loop at its next
                                        // check.
                                        pauseTicks = 0;
                                        activeLanes = 1;
                                        targetLane = 4;
                                        patternsSincePause++;
                                        // Every third completed pattern adds a 30-tick pause
                                        // before the next one starts.
                                        if (patternsSincePause > 2) {
                                            pauseTicks = 30;
                                            patternsSincePause = 0;
                                        }
                                        // A smaller margin above the winning end gives shorter
                                        // patterns. More than 6 picks from all 12, more than 4
                                        // from the first 8 (up to three lanes), more than 2 from
                                        // the first 5 (up to two), and otherwise one of the three
                                        // single-lane patterns. At meterValue 40 the margin is 5,
                                        // so randomInt(8) is used.
                                        if (meterValue - 35 > 6) { 
                                            currentPattern = patterns[GameConfig.randomInt(patternCount)];
                                        } else if (meterValue - 35 > 4) { 
                                            currentPattern = patterns[GameConfig.randomInt(8)];
                                        } else if (meterValue - 35 > 2) { 
                                            currentPattern = patterns[GameConfig.randomInt(5)];
                                        } else {
                                            currentPattern = patterns[GameConfig.randomInt(3)];
                                        }
                                        spawning = true;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            continue;
                    }
                    ScreenController.markDirty(2);
                }
                return;
            }
        }
    }

    /**
     * Draws the background, meter, cursor and lane rings, and also moves mode out of 0, so the
     * first paint after init chooses between hint and countdown.
     */
    public static final void paint(Graphics g) {
        GameCanvas.resetClip(g);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(GameState.screenImage, 0, 0, 20);
        GameConfig.drawSprite(g, 50, 11, hudX, meterValue, 0, 8);
        GameConfig.drawFrame(g, 50, targetLane, cursorX, cursorY);
        
        // A flashing lane is drawn as a full-size red ring (state 5, size stepOffsets[8]) in place
        // of its real state; an idle lane without a flash draws nothing.
        for (int i = 0; i < 4; i++) {
            if (laneFlashes[i] > 0) {
                //Flash correct
                drawRing(g, laneIds[i], 5, LevelData.stepOffsets[8], laneX[i], laneY[i]);
            } else {
                //Show current states
                if (laneStates[i] != 0) {
                    drawRing(g, laneIds[i], laneStates[i], LevelData.stepOffsets[laneCounters[i]], laneX[i], laneY[i]);
                }
            }
        }

        switch (mode) {
            case 2:
            case 4: {
                // Shows step during the countdown and during the result pause.
                GameConfig.drawNumber(g, 0, step, 64, 80, 1);
            }
        }
        if (GameScreen.canRepaint) {
            GameConfig.drawSprite(g, 31, 7, 126, 158, 0, 40);
        }
        if (mode == 0) {
            // The hint runs only while the current profile's flag is false; profiles other than 0,
            // 1 and 2 go straight to the countdown.
            if (GameScreen.profile == 0 && !hintShownProfile0 || GameScreen.profile == 1 && !hintShownProfile1 || GameScreen.profile == 2 && !hintShownProfile2) {
                mode = 1;
            } else {
                mode = 2;
            }
        }
    }

    public static final void handleInput() {
        // During the countdown only action -7 is handled; all other input is dropped before it
        // reaches pressLane.
        if (mode == 2 && GameCanvas.currentAction != -7) {
            return;
        }
        // Each lane answers to two codes: 1 or 50 for lane 0, 2 or 52 for lane 1, 5 or 54 for lane
        // 2, and 6 or 56 for lane 3. 50, 52, 54 and 56 are the character codes of the digits 2, 4,
        // 6 and 8.
        switch (GameCanvas.currentAction) {
            case -7: {
                // Action -7 opens screen 100 unless GameCanvas.keyLatched is set.
                if (!GameCanvas.keyLatched) {
                    ScreenController.markDirty(2);
                    ScreenController.openScreen(100);
                    return;
                }
                break;
            }
            case 1:
            case 50: {
                pressLane(0);
                return;
            }
            case 2:
            case 52:{
                pressLane(1);
                return;
            }
            case 5:
            case 54: {
                pressLane(2);
                return;
            }
            case 6:
            case 56: {
                pressLane(3);
                return;
            }
        }
    }

    // INPUT
    private static void pressLane(int i) {
        // Presses count only during play and when no pause is pending. A press while
        // GameCanvas.keyLatched is set only flashes the lane.
        if (mode == 3 && pauseTicks <= 0) {
            if (GameCanvas.keyLatched && laneStates[i] != 4) {
                laneFlashes[i] = 2;
            } else if (!GameCanvas.keyLatched) {
                // Only an open window (state 3) counts as a hit: the lane turns green, the cursor
                // takes frame slotOrder[i], and a two-unit meter drop is queued.
                if (laneStates[i] == 3) {                               
                    laneStates[i] = 4;
                    targetLane = slotOrder[i];
                    meterDelta += 2;
                    lastWasMiss = false;
                } else {
                    // A press in any other state, including an idle or already-hit lane, queues a
                    // two-unit rise, flashes the lane and costs award in the same way as a
                    // timed-out window.
                    meterDelta -= 2;
                    laneFlashes[i] = 2;
                    if (lastWasMiss) {
                        award--;
                        if (award < 10) {
                            award = 10;
                        }
                    } else {
                        lastWasMiss = true;
                    }
                }
            }
            ScreenController.markDirty(2);
        }
    }

    /**
     * Draws a filled disc of diameter size centred on x,y with a one-pixel black rim: a black disc
     * goes down first, and a coloured disc 2 pixels smaller sits 1 pixel inside it. For size 10 at
     * x 50, the black disc starts at 45 and the coloured one at 46 with size 8.
     */
    private static void drawRing(Graphics g, int laneId, int state, int size, int x, int y) {
        int color = 0xff0000;
        int originX = x - size / 2;
        int originY = y - size / 2;

        // Colour by state: 1 and 2 orange, 3 yellow, 4 green, and 5 or any other value red.
        switch (state) {
            case 1:
            case 2: {
                color = 0xffaa00;
                break;
            }
            case 3: {
                color = 0xffff00;
                break;
            }
            case 4: {
                color = 0x00ff00;
                break;
            }
            case 5: {
                color = 0xff0000;
                break;
            }
        }
        GameCanvas.resetClip(g);
        g.setColor(0);
        g.fillArc(originX, originY, size, size, 0, 360);
        originX++;
        originY++;
        size -= 2;
        g.setColor(color);
        g.fillArc(originX, originY, size, size, 0, 360);
        // Only an open window shows the lane's laneIds frame on top.
        if (state == 3) {
            GameConfig.drawSprite(g, 50, laneId, x, y, 0, 3);
        }
    }

    public static final void finish() {
        if (mode == 4) {
            // A won round adds the award to the board counter and score before returning to map
            // 10 or 11; a round that was not won adds nothing.
            if (!won) {
                GameState.returnToMap(10);
               
            } else {
                ScriptEngine.counter += award;
                ScriptEngine.addScore(award);
                GameState.returnToMap(11);
            }
        } else {
            // Any mode other than 4 goes back to the countdown and sets GameScreen.previousState
            // as the pending screen state.
            mode = 2;
            GameScreen.setPendingState(GameScreen.previousState);
            ScreenController.markDirty(2);
        }
    }
}
