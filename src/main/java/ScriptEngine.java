/**
 * Runs numbered script sequences as a state machine: phase picks a block of tick, and step is the
 * position inside that block. startScript writes the starting slot records for one of scripts 0 to
 * 3. handleEntity answers a sprite according to scriptId, the sprite's kind, step ranges and its
 * hits count, and from there it raises step, enters phases, or schedules the shared key hand-over
 * phases 25 to 29. tick then does at most one step per call, and setStepNow parks the machine in
 * phase 4 until the next trigger. waitTicks is the shared timer: a positive count delays the next
 * step, and -1 runs an icon move from currentX, currentY toward targetX, targetY. slots is a table
 * of levels by sixteen five-byte records that the helpers find by kind, move, flag and clear.
 */
public final class ScriptEngine {

    /**
     * Indexed [level 0-4][slot 0-15][field 0-4]. reset and startScript only write into it, so the
     * arrays must already exist with at least these sizes before reset runs. The kind-based
     * finders match only records whose type byte is 1, so type-2 records written by setSlotSimple
     * are not seen by findLevel, moveSlot or the other kind helpers.
     */
    public static byte[][][] slots;
    /**
     * Selects the branch of handleEntity and which starting layout startScript wrote. reset sets
     * it to -1, and any value other than 0 to 3 makes handleEntity do nothing beyond settling the
     * hero and turning the sprite.
     */
    public static int scriptId;
    /**
     * Position within the current phase. Opening blocks count from 0, and later blocks use
     * hundreds (400, 500, 600 and so on), which handleEntity compares against. Example: script 0
     * starts at 0, phase 0 parks it at 100, and three first visits to kinds 4, 5 and 17 take it to
     * 400.
     */
    public static int step;
    /**
     * Chooses the case in tick. The value -1 after reset matches no case, so tick does nothing. 4
     * is the parked state that setStepNow leaves. 25 to 29 are the shared phases that read argA
     * and argB.
     */
    private static int phase;
    /**
     * Timer for tick. A positive n makes tick skip n-1 calls and run the switch on the nth. 0 runs
     * the switch on every call. -1 means an icon move is in progress. Example: setWait(10) during
     * step 3 lets step 4 run on the tenth tick after that.
     */
    private static int waitTicks;
    /**
     * Raised only by addScore (phase 20 adds 100) and set to 0 by reset.
     */
    public static int score;
    public static int counter;
    public static int objectiveText;
    /**
     * Meter that startScript sets to 1. addProgress raises it with a cap at progressLimit, and
     * setMeter writes it directly without the cap.
     */
    public static int progress;
    /**
     * Cap used by addProgress. It starts at 100, changes only through setMeterLimit, and is not
     * restored by reset.
     */
    private static int progressLimit = 100;
    /**
     * Key number whose icon setTargets is moving, or -1 when no move runs. reset and the arrival
     * branch of tick both put it back to -1.
     */
    public static int flyingKey;
    /**
     * Current point of the icon move. tick steps it toward targetX and targetY while waitTicks is
     * -1.
     */
    public static int currentX;
    public static int currentY;
    /**
     * End point of the icon move, copied once from the second sprite passed to setTargets.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Arguments stored by scheduleFirst, scheduleSecond and scheduleThird for phases 25 to 29.
     * argA is passed to enterScene or used as a marker number, and argB is passed to enterScene or
     * used as a key number. Both are -1 after reset.
     */
    private static int argA;
    private static int argB;
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private ScriptEngine() {
    }
    /**
     * Returns every field except progressLimit to its idle value and empties all 80 slot records.
     * Because phase becomes -1, tick does nothing until enterPhase or enterWaitPhase sets a phase.
     */
    public static final void reset() {
        phase = -1;
        scriptId = -1;
        step = -1;
        waitTicks = 0;
        score = 0;
        counter = 0;
        objectiveText = 58;
        progress = 0;
        flyingKey = -1;
        currentX = 0;
        currentY = 0;
        targetX = 0;
        targetY = 0;
        argA = -1;
        argB = -1;
        // Walks exactly 5 levels by 16 slots. slots must be at least that large, or the indexing
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 16; j++)
                clearSlot(i, j);

    }
    /**
     * Writes the empty record. Kind and type become -1 so no finder matches it, fields 2 and 4
     * become 0, and direction becomes -1. Indexes are not checked here, and callers pass only
     * slots that findSlot returned after testing against -1.
     */
    static void clearSlot(int i, int j) {
        slots[i][j][0] = -1;
        slots[i][j][1] = -1;
        slots[i][j][2] = 0;
        slots[i][j][3] = -1;
        slots[i][j][4] = 0;
    }
    /**
     * Advances the active script by at most one step per call. Nothing runs until
     * GameState.letterboxHeight has grown to at least GameState.letterboxTarget, so a phase entered
     * by enterPhase sits idle until that catches up.
     */
    public static final void tick() {
        // This test runs before the wait counter, so while the letterbox is short a pending wait
        // is not counted down and an icon move does not advance.
        if (GameState.letterboxHeight < GameState.letterboxTarget)
            return;
        // A positive wait is decremented here, and the switch runs only on the call that brings it
        // to 0. With the value 2 from waitTwoTicks, one call is skipped and the following call
        // runs.
        if (waitTicks > 0 && --waitTicks > 0)
            return;
        // After the countdown, waitTicks is either 0 or the -1 set by setTargets, so this block
        // runs only while a move is in progress.
        if (waitTicks < 0) {
            // Move the current point toward the target by 3 units per tick
            if (targetX < currentX && (currentX -= 3) < targetX)
                currentX = targetX;
            // Each axis has a test for each direction, and at most one of the two can move the
            // point per tick, because an overshoot is clamped to the target. Example: currentX 10
            // to targetX 20 goes 13, 16, 19, then 22 clamped to 20, arriving on the fourth tick.
            if (targetX > currentX && (currentX += 3) > targetX)
                currentX = targetX;
            if (targetY < currentY && (currentY -= 3) < targetY)
                currentY = targetY;
            if (targetY > currentY && (currentY += 3) > targetY)
                currentY = targetY;
            // Both axes step together, so a move lasts as many ticks as the longer axis needs. A
            // dx of 12 with a dy of 3 finishes on the fourth tick, and the y axis is already done
            // after the first.
            if (currentX != targetX || currentY != targetY) {
                waitTicks = -1;
                return;
            }
            // The move is finished. Clearing waitTicks and flyingKey lets the switch below run in
            // this same call.
            waitTicks = 0;
            flyingKey = -1;
        }
        // Each case below does one step's work and returns, and step++ makes the next step wait
        // for the next tick. A step that tests a movement call such as moveToCell or moveToBottom
        // is repeated on every tick until that call returns true.
        switch (phase) {
        // Phase -1 after reset, and any number without a case, make tick a no-op.
        default:
            return;

        // Opening of script 0, steps 0 to 3. It ends in setStepNow(100, true), which saves and
        // parks. Step values outside 0 to 3 fall to the inner default and do nothing.
        case 0:
            switch (step) {
            default:
                break;

            // The hero is placed and the placement is recorded on every tick of this step, while
            // marker 2 keeps being asked to walk to cell 4. The step advances only on the tick
            // that walk reports done.
            case 0:
                GameState.hero.placeInCell(5);
                GameState.hero.setDirection(2);
                GameState.setPlacement(GameState.hero.originX, GameState.hero.originY, 2);
                Sprite sprite6;
                if ((sprite6 = GameState.spawnMarker(2)).moveToCell(4)) {
                    sprite6.settle();
                    sprite6.setDirection(0);
                    step++;
                }
                break;

            // setEntry's second argument follows the marker numbers used with spawnMarker, with 0
            // for the hero as in setTargets. handleEntity passes the visited sprite's kind in that
            // position.
            case 1:
                GameConfig.setEntry(1, 2);
                GameConfig.setEntry(2, 0);
                GameConfig.setEntry(3, 2);
                GameConfig.setEntry(4, 0);
                step++;
                break;

            case 2:
                Sprite sprite7;
                // Marker 2 is asked to leave through moveToBottom on each tick. When it does, kind
                // 2's record moves to level 1 slot 6 with direction 0, and the sprite is removed.
                if ((sprite7 = GameState.spawnMarker(2)).moveToBottom()) {
                    moveSlot(2, 1, 6, 0);
                    GameState.removeSprite(sprite7);
                    step++;
                }
                break;

            case 3:
                // The objective is set before the one-time check. The profile decides which
                // GameState boolean records that the notice was shown, and saveSession is called
                // only the first time.
                GameConfig.setObjective(59);
                if ((GameScreen.profile == 0 && !GameState.hintShownProfile0) || (GameScreen.profile == 1 && !GameState.hintShownProfile1) || (GameScreen.profile == 2 && !GameState.hintShownProfile2)) {
                    GameConfig.setHintEntry(40);
                    GameConfig.setHintEntry(41);
                    if (GameScreen.profile == 0)
                        GameState.hintShownProfile0 = true;
                    if (GameScreen.profile == 1)
                        GameState.hintShownProfile1 = true;
                    if (GameScreen.profile == 2)
                        GameState.hintShownProfile2 = true;
                    GameScreen.saveSession();
                }
                // Step 100 is the base that three first visits in handleEntity raise to exactly
                // 400, which starts phase 6.
                setStepNow(100, true);
                break;
            }
            return;

        // Opening of script 1, steps 0 to 7. Unlike the other openings, it ends through
        // gotoStep(100), which does not save, followed by a screen change.
        case 1:
            switch (step) {
            case 0:
                GameState.hero.placeInCell(15);
                step++;
                break;

            case 1:
                GameConfig.setEntry(104, 3);
                GameConfig.setEntry(105, 5);
                GameConfig.setEntry(106, 3);
                step++;
                break;

            // The result of moveToCell is ignored here. The step ends instead once marker 5's
            // originY reaches 156 or more, and the record then moved is the one for the sprite's
            // own kind.
            case 2:
                Sprite sprite18;
                (sprite18 = GameState.spawnMarker(5)).moveToCell(13);
                if (sprite18.originY >= 156) {
                    moveSlot(sprite18.kind, 2, 2, 2);
                    GameState.removeSprite(sprite18);
                    step++;
                }
                break;

            // The hero and marker 2 walk at the same time, but only the hero's arrival advances
            // step. Marker 2's moveToCell stops being called as soon as the hero is done, whether
            // or not marker 2 had arrived and settled.
            case 3:
                Sprite sprite16 = GameState.spawnMarker(2);
                if (GameState.hero.moveToCell(7)) {
                    GameState.hero.settle();
                    step++;
                }
                if (sprite16.moveToCell(10))
                    sprite16.settle();
                break;

            case 4:
                GameConfig.setEntry(109, 2);
                step++;
                break;

            case 5:
                GameState.spawnMarker(3).setDirection(3);
                GameConfig.setEntry(110, 3);
                step++;
                break;

            case 6:
                GameState.spawnMarker(3).setDirection(2);
                // Removes kind 3's type-1 record from the highest level that holds one, and does
                // nothing if there is none.
                clearSlotOf(3);
                GameState.hero.setDirection(2);
                GameState.spawnMarker(2).setDirection(0);
                GameConfig.setEntry(111, 2);
                GameConfig.setEntry(112, 0);
                GameConfig.setEntry(113, 2);
                GameConfig.setObjective(62);
                // Same per-profile notice as phase 0 step 3. A profile outside 0 to 2 matches no
                // clause, so no hint is queued and saveSession is not called.
                if ((GameScreen.profile == 0 && !GameState.hintShownProfile0) || (GameScreen.profile == 1 && !GameState.hintShownProfile1) || (GameScreen.profile == 2 && !GameState.hintShownProfile2)) {
                    GameConfig.setHintEntry(40);
                    GameConfig.setHintEntry(41);
                    if (GameScreen.profile == 0)
                        GameState.hintShownProfile0 = true;
                    if (GameScreen.profile == 1)
                        GameState.hintShownProfile1 = true;
                    if (GameScreen.profile == 2)
                        GameState.hintShownProfile2 = true;
                    GameScreen.saveSession();
                }
                step++;
                break;

            // Repeats every tick until the hero leaves by the bottom. Then kind 2's field 2
            // becomes 9, step parks at 100 without a save, and screen 110 opens for the current
            // chapter.
            case 7:
                if (GameState.hero.moveToBottom()) {
                    setSlotFlag(2, 9);
                    gotoStep(100);
                    ScreenController.openScreenAt(110, GameState.chapter);
                }
                break;
            }
            return;

        // Opening of script 2, steps 0 to 10. setWait in steps 0, 2 and 8 spaces the lines. Step 5
        // loads another chapter partway through, so step 6 places the hero again in the new
        // layout.
        case 2:
            switch (step) {
            case 0:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(2);
                setWait(10);
                step++;
                break;

            case 1:
                GameConfig.setEntry(189, 3);
                step++;
                break;

            case 2:
                GameState.spawnMarker(3).setDirection(2);
                setWait(10);
                step++;
                break;

            case 3:
                GameConfig.setEntry(190, 5);
                GameConfig.setEntry(191, 3);
                step++;
                break;

            case 4:
                GameState.hero.setDirection(0);
                GameConfig.setEntry(192, 2);
                GameConfig.setEntry(193, 0);
                step++;
                break;

            case 5:
                moveSlot(2, 3, 9, 2);
                // In every loadChapter call in this class, the second argument equals the number
                // of the phase making the call, which here is 2. Kind 2's record is moved to level
                // 3 slot 9 just before this load.
                GameState.loadChapter(3, 2);
                step++;
                break;

            case 6:
                GameState.hero.placeInCell(8);
                GameState.hero.setDirection(2);
                step++;
                break;

            case 7:
                GameConfig.setEntry(194, 0);
                GameConfig.setEntry(195, 1);
                step++;
                break;

            case 8:
                GameState.spawnMarker(1).action = 6;
                setWait(10);
                step++;
                break;

            case 9:
                GameConfig.setEntry(196, 2);
                GameConfig.setEntry(197, 1);
                GameConfig.setEntry(198, 0);
                step++;
                break;

            // Moves kind 2's record to level 1 slot 2, sets objective 71 and parks at step 100
            // with a save, like the end of phase 0.
            case 10:
                GameState.hero.setDirection(0);
                GameConfig.setEntry(199, 2);
                moveSlot(2, 1, 2, 0);
                GameConfig.setObjective(71);
                if ((GameScreen.profile == 0 && !GameState.hintShownProfile0) || (GameScreen.profile == 1 && !GameState.hintShownProfile1) || (GameScreen.profile == 2 && !GameState.hintShownProfile2)) {
                    GameConfig.setHintEntry(40);
                    GameConfig.setHintEntry(41);
                    if (GameScreen.profile == 0)
                        GameState.hintShownProfile0 = true;
                    if (GameScreen.profile == 1)
                        GameState.hintShownProfile1 = true;
                    if (GameScreen.profile == 2)
                        GameState.hintShownProfile2 = true;
                    GameScreen.saveSession();
                }
                setStepNow(100, true);
                break;
            }
            return;

        // Opening of script 3, steps 0 to 4, again ending in a parked step 100 with a save.
        case 3:
            switch (step) {
            case 0:
                GameState.hero.placeInCell(4);
                GameState.hero.setDirection(0);
                GameState.setPlacement(GameState.hero.originX, GameState.hero.originY, 0);
                step++;
                break;

            case 1:
                GameConfig.setEntry(253, 2);
                step++;
                break;

            case 2:
                GameState.spawnMarker(2).setDirection(0);
                GameConfig.setEntry(254, 8);
                GameConfig.setEntry(255, 0);
                step++;
                break;

            // Marker 8 walks horizontally to the x in column 0 of GameState.placements row 5 *
            // placedCount + 1, keeping its own y. With placedCount 2, that is row 11. addPlaced
            // records the sprite on arrival.
            case 3:
                GameState.spawnMarker(2).setDirection(2);
                Sprite sprite3;
                if ((sprite3 = GameState.spawnMarker(8)).moveTo(GameState.placements[5 * GameState.placedCount + 1][0], sprite3.originY)) {
                    GameState.addPlaced(sprite3);
                    step++;
                }
                break;

            case 4:
                GameConfig.setObjective(75);
                if ((GameScreen.profile == 0 && !GameState.hintShownProfile0) || (GameScreen.profile == 1 && !GameState.hintShownProfile1) || (GameScreen.profile == 2 && !GameState.hintShownProfile2)) {
                    GameConfig.setHintEntry(40);
                    GameConfig.setHintEntry(41);
                    if (GameScreen.profile == 0)
                        GameState.hintShownProfile0 = true;
                    if (GameScreen.profile == 1)
                        GameState.hintShownProfile1 = true;
                    if (GameScreen.profile == 2)
                        GameState.hintShownProfile2 = true;
                    GameScreen.saveSession();
                }
                setStepNow(100, true);
                break;
            }
            return;

        // Phase 4 is where every setStepNow call ends. It clears letterboxTarget and mode, so the
        // script waits until something else calls enterPhase again.
        case 4:
            GameState.letterboxTarget = 0;
            GameState.mode = 0;
            return;

        // On each tick, asks the hero to move to a point 4 units above its current origin. Once
        // originY is 156 or less, control returns to phase 4 with step unchanged.
        case 5:
            GameState.hero.moveTo(GameState.hero.originX, GameState.hero.originY - 4);
            if (GameState.hero.originY <= 156)
                retryStep();
            return;

        // Script 0's middle sequence at steps 400 to 403, entered from handleEntity when step
        // reaches 400. Step 400 rewrites slot records before step 401 calls loadChapter.
        case 6:
            switch (step) {
            case 400:
                GameConfig.reset();
                GameConfig.setEntry(29, 0);
                GameState.clearFlag(0);
                // setSlotWithFlag and setSlotSimple overwrite their slot outright. moveSlot,
                // incrementTimer and clearSlotOf look the kind up first and do nothing when no
                // type-1 record of it exists.
                setSlotWithFlag(0, 0, 7, 0);
                // This record has type 2, so later kind-7 lookups such as moveSlot(7, ...) in
                // phase 9 find only the type-1 record written on the line above.
                setSlotSimple(0, 3, 7);
                setSlotSimple(1, 0, 0);
                setSlotSimple(4, 0, 1);
                moveSlot(4, 4, 4, 0);
                incrementTimer(4);
                setSlotWithFlag(1, 2, 6, 0);
                moveSlot(2, 1, 5, 0);
                setSlotWithFlag(3, 1, 1, 2);
                clearSlotOf(17);
                clearSlotOf(5);
                moveSlot(3, 4, 1, 0);
                incrementTimer(3);
                step++;
                break;

            case 401:
                GameState.loadChapter(3, 6);
                step++;
                break;

            case 402:
                // Walks the hero straight to y 156, keeping its x, and repeats each tick until it
                // arrives.
                if (GameState.hero.moveTo(GameState.hero.originX, 156)) {
                    GameState.hero.settle();
                    GameConfig.setEntry(32, 0);
                    GameConfig.setEntry(33, 1);
                    step++;
                }
                break;

            case 403:
                if (GameState.hero.moveToCell(2)) {
                    GameState.hero.settle();
                    GameState.hero.setDirection(0);
                    // The two-tick wait is set in the same call that parks with setStepNow. With
                    // phase already 4, the wait delays only phase 4's reset of letterboxTarget and
                    // mode by one tick.
                    waitTwoTicks();
                    GameConfig.setEntry(34, 0);
                    GameConfig.setEntry(35, 1);
                    GameState.spawnMarker(1).countHit();
                    GameConfig.setObjective(60);
                    setStepNow(500, true);
                }
                break;
            }
            return;

        // Queues its two entries on every entry into this phase. It continues to phase 9 at step
        // 600 only when keys 0, 1, 7 and 3 are all held, and otherwise parks with step unchanged.
        case 7:
            GameConfig.setEntry(40, 0);
            GameConfig.setEntry(39, 7);
            if (GameState.hasKey(0) && GameState.hasKey(1) && GameState.hasKey(7) && GameState.hasKey(3)) {
                // Lowers letterboxHeight by 2 before entering without the flag. tick then stays
                // idle until letterboxHeight climbs back up to letterboxTarget.
                GameState.letterboxHeight -= 2;
                step = 600;
                enterPhase(9, false);
            } else {
                retryStep();
            }
            return;

        // Entered through enterWaitPhase(8) from handleEntity while script 0 is at steps 500 to
        // 699 and marker 14 has no hits. Marker 14 is fetched once per tick before the step
        // switch.
        case 8:
            Sprite sprite10 = GameState.spawnMarker(14);
            switch (step) {
            case 500:
                GameConfig.setEntry(48, 0);
                GameConfig.setEntry(49, 14);
                GameConfig.setEntry(50, 0);
                step++;
                break;

            case 501:
                sprite10.setDirection(2);
                waitTwoTicks();
                step++;
                break;

            case 502:
                GameConfig.setEntry(51, 14);
                step++;
                break;

            case 503:
                // Action 22 holds for 29 ticks before step 504 sets it back to 0.
                sprite10.action = 22;
                setWait(29);
                step++;
                break;

            case 504:
                sprite10.action = 0;
                sprite10.setDirection(0);
                GameConfig.setEntry(52, 14);
                step++;
                break;

            case 505:
                // Sends key icon 3 from marker 14 to the hero. The next step runs
                // only after the move finishes.
                setTargets(14, 0, 3);
                step++;
                break;

            // Runs on the tick the icon lands. countHit is called on marker 14 here, and
            // handleEntity re-enters phase 8 only while that marker's hits is 0.
            case 506:
                GameConfig.setKeyEntry(3);
                GameState.handleKey(3);
                sprite10.countHit();
                // Same four-key test as phase 7. If it fails, retryStep parks at step 506, which
                // is still inside handleEntity's 500 to 699 range for marker 14.
                if (GameState.hasKey(0) && GameState.hasKey(1) && GameState.hasKey(7) && GameState.hasKey(3)) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(9, false);
                } else {
                    retryStep();
                }
                break;
            }
            return;

        // Steps 603 to 606 each start one icon move from the hero to marker 1 and remove that key
        // in the same call. Each following step waits for the landing, so keys 7, 1, 0 and 3
        // travel one after another.
        case 9:
            switch (step) {
            case 600:
                GameConfig.reset();
                moveSlot(1, 0, 4, 0);
                moveSlot(2, 0, 8, 2);
                incrementTimer(1);
                moveSlot(7, 0, 1, 2);
                GameState.setFlag(0);
                step++;
                break;

            case 601:
                GameState.loadChapter(0, 9);
                step++;
                break;

            case 602:
                GameState.hero.placeInCell(5);
                GameState.hero.setDirection(2);
                step++;
                break;

            case 603:
                setTargets(0, 1, 7);
                GameState.removeKey(7);
                step++;
                break;

            case 604:
                setTargets(0, 1, 1);
                GameState.removeKey(1);
                step++;
                break;

            case 605:
                setTargets(0, 1, 0);
                GameState.removeKey(0);
                step++;
                break;

            case 606:
                setTargets(0, 1, 3);
                GameState.removeKey(3);
                step++;
                break;

            case 607:
                GameConfig.setEntry(56, 1);
                GameConfig.setEntry(57, 2);
                GameConfig.setEntry(58, 1);
                GameConfig.setEntry(59, 2);
                GameConfig.setEntry(60, 0);
                GameConfig.setEntry(39, 7);
                GameConfig.setEntry(61, 1);
                setSlotWithFlag(2, 0, 9, 0);
                clearSlotOf(4);
                moveSlot(3, 4, 3, 0);
                incrementTimer(3);
                // resetTimer zeroes field 4 of six kinds' records and skips any kind with no
                // type-1 record.
                resetTimer(6);
                resetTimer(9);
                resetTimer(14);
                resetTimer(22);
                resetTimer(10);
                resetTimer(20);
                moveSlot(1, 3, 1, 0);
                moveSlot(6, 1, 3, 2);
                setSlotWithFlag(4, 4, 10, 0);
                setSlotWithFlag(4, 6, 20, 0);
                GameConfig.setObjective(61);
                // Parks at 700 with a save. This opens handleEntity's 700 to 999 ranges for script
                // 0.
                setStepNow(700, true);
                break;
            }
            return;

        // Queues entry 63 for whichever sprite GameState.focus currently holds, then parks with
        // step unchanged.
        case 10:
            GameConfig.setEntry(63, GameState.focus.kind);
            retryStep();
            return;

        // Each entry adds 100 to step and 10 to progress. From 700, the first pass gives 800: the
        // focus sprite's record is rebuilt at level 2 slot 5 with direction 2, and the phase
        // parks. The second pass gives 900, or any value other than 800: slot 6 with direction 0,
        // then phase 12 from step 1000.
        case 11:
            GameState.focus.countHit();
            step += 100;
            addProgress(10);
            if (step == 800) {
                replaceSlot(GameState.focus.kind, 2, 5, 2);
                retryStep();
            } else {
                replaceSlot(GameState.focus.kind, 2, 6, 0);
                step = 1000;
                enterPhase(12);
            }
            // Runs after either branch, so the entry is queued even after enterPhase(12) has
            // already changed phase.
            GameConfig.setEntry(64, GameState.focus.kind);
            return;

        case 12:
            switch (step) {
            // clearTimedSlot removes kinds 9, 14 and 22 only when their field 4 is not -1, so
            // records rebuilt by replaceSlot in phase 11 survive. resetTimersTo(2, 5) then turns
            // every -1 in level 2 into 0 and sets field 2 of those records to 5.
            case 1000:
                clearTimedSlot(9);
                clearTimedSlot(14);
                clearTimedSlot(22);
                resetTimersTo(2, 5);
                moveSlot(1, 2, 8, 0);
                moveSlot(3, 2, 14, 1);
                moveSlot(2, 2, 9, 0);
                setSlotWithFlag(2, 15, 16, 1);
                setSlotWithFlag(2, 0, 4, 2);
                setSlotWithFlag(2, 1, 5, 2);
                setSlotFlag(4, 5);
                setSlotFlag(5, 5);
                setSlotFlag(1, 5);
                setSlotFlag(2, 5);
                setSlotFlag(16, 28);
                GameConfig.reset();
                GameConfig.setEntry(89, 0);
                step++;
                break;

            case 1001:
                GameState.loadChapter(2, 12);
                step++;
                break;

            case 1002:
                GameState.hero.action = 5;
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(2);
                GameConfig.setEntry(90, 2);
                GameConfig.setEntry(91, 1);
                step++;
                break;

            case 1003:
                Sprite sprite21;
                // startMove gets the x and y from row 11 of LevelData.markerData for the current
                // chapter, with 7 as its last argument, while step 1009 passes 2 for the same
                // point. After arrival, setWait(4) makes step 1004 run on the fourth tick.
                if ((sprite21 = GameState.spawnMarker(3)).startMove(getTableX(11), getTableY(11), 7)) {
                    sprite21.settle();
                    sprite21.setDirection(0);
                    setWait(4);
                    step++;
                }
                break;

            case 1004:
                GameState.spawnMarker(3).setDirection(2);
                setWait(4);
                step++;
                break;

            case 1005:
                if ((sprite21 = GameState.spawnMarker(3)).startMove(getTableX(7), getTableY(7), 7)) {
                    sprite21.settle();
                    setWait(4);
                    step++;
                }
                break;

            case 1006:
                GameState.spawnMarker(3).setDirection(3);
                setWait(4);
                step++;
                break;

            case 1007:
                GameState.spawnMarker(3).setDirection(1);
                setWait(4);
                step++;
                break;

            case 1008:
                GameState.spawnMarker(3).setDirection(0);
                GameConfig.setEntry(92, 3);
                GameConfig.setEntry(93, 0);
                GameConfig.setEntry(94, 3);
                GameConfig.setEntry(95, 1);
                step++;
                break;

            // Scroll mode 1 is set on every tick of marker 16's walk and cleared on the tick it
            // arrives.
            case 1009:
                GameState.setScroll(1);
                if ((sprite21 = GameState.spawnMarker(16)).startMove(getTableX(11), getTableY(11), 2)) {
                    GameState.resetScroll();
                    sprite21.settle();
                    sprite21.setDirection(0);
                    step++;
                }
                break;

            case 1010:
                GameConfig.setEntry(96, 3);
                step++;
                break;

            // This step never increments, so openScreen is called again on every tick until the
            // phase changes.
            case 1011:
                ScreenController.openScreen(170);
                break;
            }
            return;

        // Script 1's sequence at steps 400 to 409, entered when three first visits in handleEntity
        // raise step to 400. Keys 4, 12 and 9 are granted with handleKey in step 403, before their
        // icons fly from marker 2 to the hero.
        case 13:
            switch (step) {
            case 400:
                GameConfig.reset();
                GameConfig.setEntry(129, 0);
                moveSlot(7, 0, 4, 0);
                moveSlot(5, 2, 7, 2);
                setSlotWithFlag(2, 9, 12, 2);
                moveSlot(1, 3, 3, 0);
                setSlotWithFlag(3, 7, 19, 0);
                moveSlot(2, 4, 4, 0);
                moveSlot(16, 4, 7, 2);
                setSlotWithFlag(4, 2, 3, 2);
                setSlotWithFlag(4, 6, 20, 0);
                step++;
                break;

            case 401:
                GameState.loadChapter(4, 13);
                step++;
                break;

            case 402:
                GameState.hero.placeInCell(3);
                GameState.hero.setDirection(2);
                GameState.spawnMarker(2).setDirection(0);
                step++;
                break;

            // Each odd step that follows a setTargets step (405, 407, 409) runs on the landing
            // tick of the icon just started.
            case 403:
                GameState.clearFlag(4);
                GameState.handleKey(4);
                GameState.handleKey(12);
                GameState.handleKey(9);
                GameState.spawnMarker(2).setDirection(0);
                GameConfig.setEntry(130, 2);
                GameConfig.setEntry(131, 0);
                GameConfig.setEntry(132, 2);
                step++;
                break;

            case 404:
                setTargets(2, 0, 4);
                step++;
                break;

            case 405:
                GameConfig.setKeyEntry(4);
                step++;
                break;

            case 406:
                setTargets(2, 0, 12);
                step++;
                break;

            case 407:
                GameConfig.setKeyEntry(12);
                step++;
                break;

            case 408:
                setTargets(2, 0, 9);
                step++;
                break;

            case 409:
                GameConfig.setKeyEntry(9);
                GameConfig.setObjective(63);
                // Parks at 500 with a save. From then on, handleEntity sends visits to kinds 6, 12
                // and 20 into phases 14, 15 and 16 while the matching key is held.
                setStepNow(500, true);
                break;
            }
            return;

        // Phases 14, 15 and 16 share one flow. The hero gives one key to marker 6, 12 or 20, an
        // action plays for a set number of ticks, and then the flow loops back to step 500 while
        // any of keys 4, 12 and 9 remains, or moves to phase 17 at step 900 when none does.
        case 14:
            Sprite sprite8 = GameState.spawnMarker(6);
            switch (step) {
            case 500:
                GameConfig.setEntry(135, 0);
                step++;
                break;

            case 501:
                // The key is removed before the icon starts moving, so the hasKey test in step 503
                // already sees it as gone.
                GameState.removeKey(4);
                setTargets(0, 6, 4);
                step++;
                break;

            case 502:
                addProgress(3);
                // Action 20 plays for 22 ticks, and step 503 sets it back to 0.
                sprite8.action = 20;
                setWait(22);
                step++;
                break;

            case 503:
                sprite8.action = 0;
                GameConfig.setEntry(137, 6);
                GameConfig.setEntry(138, 0);
                if (GameState.hasKey(4) || GameState.hasKey(12) || GameState.hasKey(9)) {
                    gotoStep(500);
                } else {
                    GameState.letterboxHeight -= 2;
                    step = 900;
                    enterPhase(17, false);
                }
                break;
            }
            return;

        case 15:
            // Same flow for key 9 and marker 12, except that marker 12 is turned to direction 0
            // before its action.
            Sprite sprite9 = GameState.spawnMarker(12);
            switch (step) {
            case 500:
                GameConfig.setEntry(140, 0);
                GameConfig.setEntry(141, 12);
                step++;
                break;

            case 501:
                GameState.removeKey(9);
                setTargets(0, 12, 9);
                step++;
                break;

            case 502:
                addProgress(3);
                sprite9.setDirection(0);
                sprite9.action = 19;
                setWait(25);
                step++;
                break;

            case 503:
                sprite9.action = 0;
                GameConfig.setEntry(142, 12);
                GameConfig.setEntry(143, 0);
                if (GameState.hasKey(4) || GameState.hasKey(12) || GameState.hasKey(9)) {
                    gotoStep(500);
                } else {
                    GameState.letterboxHeight -= 2;
                    step = 900;
                    enterPhase(17, false);
                }
                break;
            }
            return;

        // Same flow for key 12 and marker 20, with an extra step 502. Progress is added on the
        // landing tick, and the action starts on the next tick.
        case 16:
            Sprite sprite11 = GameState.spawnMarker(20);
            switch (step) {
            case 500:
                GameConfig.setEntry(147, 0);
                step++;
                break;

            case 501:
                GameState.removeKey(12);
                setTargets(0, 20, 12);
                step++;
                break;

            case 502:
                addProgress(3);
                step++;
                break;

            case 503:
                sprite11.setDirection(2);
                sprite11.action = 21;
                setWait(19);
                step++;
                break;

            case 504:
                sprite11.action = 0;
                GameConfig.setEntry(148, 20);
                GameConfig.setEntry(149, 3);
                GameState.spawnMarker(3).action = 6;
                GameConfig.setEntry(150, 0);
                GameConfig.setEntry(151, 20);
                // Marker 20's record is deleted once it has its key, before the remaining-keys
                // test.
                clearSlotOf(20);
                if (GameState.hasKey(4) || GameState.hasKey(12) || GameState.hasKey(9)) {
                    gotoStep(500);
                } else {
                    GameState.letterboxHeight -= 2;
                    step = 900;
                    enterPhase(17, false);
                }
                break;
            }
            return;

        // Script 1's sequence at steps 900 to 905. Step 900 clears kind 12's record and rewrites
        // records for kinds 7, 9 and 17 before chapter 2 loads in step 901.
        case 17:
            switch (step) {
            case 900:
                GameConfig.reset();
                clearSlotOf(12);
                moveSlot(7, 0, 5, 0);
                setSlotWithFlag(2, 4, 9, 2);
                setSlotWithFlag(2, 8, 17, 2);
                GameConfig.setEntry(154, 0);
                step++;
                break;

            case 901:
                GameState.loadChapter(2, 17);
                step++;
                break;

            case 902:
                GameState.hero.placeInCell(11);
                GameState.hero.setDirection(0);
                step++;
                break;

            case 903:
                GameConfig.setEntry(155, 0);
                GameConfig.setEntry(156, 5);
                GameConfig.setEntry(160, 0);
                GameConfig.setEntry(161, 5);
                step++;
                break;

            case 904:
                // The three handleKey(13) calls happen only once the hero has reached cell 11.
                // After that, step moves on only when the key icon's move from marker 5 ends.
                if (GameState.hero.moveToCell(11)) {
                    GameState.handleKey(13);
                    GameState.handleKey(13);
                    GameState.handleKey(13);
                    setTargets(5, 0, 13);
                    step++;
                }
                break;

            case 905:
                // The hero's walk to cell 11 is tested again. This block repeats each tick until
                // the call returns true, and then parks at 1000 with a save.
                if (GameState.hero.moveToCell(11)) {
                    GameConfig.setEntryAt(7, 55, 34, 13);
                    moveSlot(1, 3, 1, 2);
                    moveSlot(19, 3, 2, 0);
                    moveSlot(3, 4, 2, 2);
                    moveSlot(16, 4, 6, 0);
                    setSlotWithFlag(4, 1, 10, 2);
                    GameConfig.setObjective(64);
                    // From step 1000, handleEntity's branches for kinds 1, 6, 9, 10, 17 and 19
                    // each take a key 13 through phases 26 and 27.
                    setStepNow(1000, true);
                }
                break;
            }
            return;

        // Entered at step 1100 when hasKey(13) turns false after a hand-over. Step 1100 clears
        // kinds 9 and 17 unless they carry the replaceSlot mark.
        case 18:
            switch (step) {
            case 1100:
                GameConfig.reset();
                GameConfig.setEntry(167, 0);
                moveSlot(5, 2, 2, 2);
                clearTimedSlot(9);
                clearTimedSlot(17);
                setSlotFlag(5, 13);
                // resetTimers(2) turns level 2's -1 marks in field 4 back into 0 and leaves field
                // 2 unchanged, unlike the resetTimersTo(2, 5) call in phase 12.
                resetTimers(2);
                step++;
                break;

            case 1101:
                GameState.loadChapter(2, 18);
                step++;
                break;

            // The hero walks to cell 11 and then to cell 7. Each leg repeats per tick until its
            // call returns true.
            case 1102:
                if (GameState.hero.moveToCell(11))
                    step++;
                break;

            case 1103:
                if (GameState.hero.moveToCell(7)) {
                    GameState.hero.settle();
                    GameConfig.setEntry(168, 0);
                    GameConfig.setEntry(169, 5);
                    GameConfig.setEntry(170, 0);
                    step++;
                }
                break;

            // Kind 19's record is cleared and kind 1's is moved before chapter 3 loads, so the
            // load happens with both changes already made.
            case 1104:
                moveSlot(1, 3, 1, 2);
                clearSlotOf(19);
                GameState.loadChapter(3, 18);
                step++;
                break;

            case 1105:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(0);
                step++;
                break;

            case 1106:
                GameConfig.setEntry(172, 1);
                GameConfig.setEntry(173, 0);
                GameConfig.setEntry(174, 1);
                GameState.setFlag(0);
                GameState.setFlag(1);
                GameState.setFlag(2);
                GameState.setFlag(3);
                clearSlotOf(10);
                moveSlot(5, 4, 15, 1);
                moveSlot(2, 4, 11, 2);
                moveSlot(16, 4, 8, 0);
                moveSlot(3, 4, 6, 0);
                GameConfig.setObjective(65);
                // Parks at 1100 with a save. From then on, a kind 16 visit calls enterScene(51,
                // -1) directly.
                setStepNow(1100, true);
                break;
            }
            return;

        // Queues the same two entries that phase 20 step 1201 queues, and parks with step
        // unchanged.
        case 19:
            GameConfig.setEntry(177, 3);
            GameConfig.setEntry(178, 0);
            retryStep();
            return;

        // Steps 1200 to 1203. A 17-tick pair of actions runs with scroll mode 2, then marker 5
        // walks to cell 7 and 100 points are added. Step 1203, like 1011, opens screen 170 on
        // every tick.
        case 20:
            switch (step) {
            case 1200:
                addProgress(20);
                GameState.setScroll(2);
                GameState.spawnMarker(16).action = 17;
                GameState.spawnMarker(3).action = 26;
                setWait(17);
                step++;
                break;

            case 1201:
                GameState.resetScroll();
                GameConfig.reset();
                GameState.spawnMarker(16).action = 18;
                GameState.spawnMarker(3).action = 27;
                GameConfig.setEntry(177, 3);
                GameConfig.setEntry(178, 0);
                GameConfig.setEntry(179, 0);
                GameConfig.setEntry(180, 3);
                step++;
                break;

            case 1202:
                Sprite sprite3;
                if ((sprite3 = GameState.spawnMarker(5)).moveToCell(7)) {
                    sprite3.settle();
                    sprite3.setDirection(2);
                    GameConfig.setEntry(181, 5);
                    GameConfig.setEntry(182, 3);
                    GameConfig.setEntry(183, 5);
                    addScore(100);
                    step++;
                }
                break;

            case 1203:
                ScreenController.openScreen(170);
                break;
            }
            return;

        // Queues entry 210 and parks with step unchanged.
        case 21:
            GameConfig.setEntry(210, 0);
            retryStep();
            return;

        // Script 2's sequence at steps 200 to 210. setSlotFromTable in step 201 and
        // setSlotAtEntity in step 207 each set waitTicks to 14, so the following step runs 14
        // ticks later.
        case 22:
            switch (step) {
            case 200:
                GameConfig.reset();
                GameConfig.setEntry(212, 0);
                step++;
                break;

            case 201:
                setSlotFromTable(0);
                step++;
                break;

            case 202:
                GameConfig.setEntry(213, 8);
                GameConfig.setEntry(214, 2);
                GameConfig.setEntry(215, 8);
                GameConfig.setEntry(216, 0);
                step++;
                break;

            case 203:
                // applyEntity clears marker 23's record in the level equal to the current chapter,
                // using the sprite's mode as the type byte, before chapter 4 is loaded.
                applyEntity(GameState.spawnMarker(23));
                moveSlot(8, 4, 4, 0);
                setSlotFlag(8, 28);
                GameState.loadChapter(4, 22);
                step++;
                break;

            case 204:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(2);
                step++;
                break;

            case 205:
                GameConfig.setEntry(217, 0);
                step++;
                break;

            case 206:
                GameConfig.setEntry(218, 3);
                step++;
                break;

            case 207:
                setSlotAtEntity();
                step++;
                break;

            case 208:
                GameState.spawnMarker(3).setDirection(2);
                GameConfig.setEntry(219, 8);
                GameState.spawnMarker(8).action = 14;
                setWait(15);
                step++;
                break;

            case 209:
                GameConfig.setEntry(220, 3);
                step++;
                break;

            case 210:
                GameState.spawnMarker(8).action = 0;
                GameConfig.setEntry(221, 8);
                GameConfig.setEntry(222, 0);
                GameConfig.setObjective(71);
                moveSlot(2, 1, 2, 0);
                setSlotSimple(2, 12, 2);
                resetTimer(2);
                moveSlot(8, 1, 1, 2);
                setSlotFlag(8, 0);
                // GameState.clearFlags and a save at step 400 end this phase. Kind 9 visits at
                // steps 400 to 499 then start the key-14 exchange.
                GameState.clearFlags();
                setStepNow(400, true);
                break;
            }
            return;

        // Entered with step still at 500, the only step at which the key-10 and key-8 exchanges in
        // handleEntity run, so no step assignment is needed before enterPhase. Steps 504 to 506
        // hand keys 2, 10 and 8 from the hero to marker 9, one landing at a time.
        case 23:
            switch (step) {
            case 500:
                GameConfig.reset();
                GameConfig.setEntry(250, 0);
                step++;
                break;

            case 501:
                GameState.loadChapter(2, 23);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(0);
                GameState.hero.setDirection(0);
                step++;
                break;

            case 503:
                GameConfig.setEntry(232, 0);
                step++;
                break;

            case 504:
                setTargets(0, 9, 2);
                GameState.removeKey(2);
                step++;
                break;

            case 505:
                setTargets(0, 9, 10);
                GameState.removeKey(10);
                step++;
                break;

            case 506:
                setTargets(0, 9, 8);
                GameState.removeKey(8);
                step++;
                break;

            case 507:
                GameConfig.setEntry(233, 9);
                step++;
                break;

            case 508:
                GameState.spawnMarker(9).action = 16;
                setWait(22);
                step++;
                break;

            case 509:
                GameState.spawnMarker(9).action = 0;
                setTargets(9, 0, 6);
                step++;
                break;

            // Runs on the landing tick of the key-6 icon that step 509 sent from marker 9 to the
            // hero, and only then grants key 6.
            case 510:
                GameConfig.setEntry(234, 9);
                GameConfig.setEntry(235, 0);
                GameState.handleKey(6);
                GameConfig.setKeyEntry(6);
                GameConfig.setObjective(74);
                step++;
                break;

            case 511:
                GameState.setFlag(0);
                GameState.setFlag(1);
                GameState.setFlag(2);
                GameState.setFlag(3);
                moveSlot(1, 4, 4, 0);
                clearSlotOf(10);
                // Parks at 600 with a save. A visit to kind 3 at exactly step 600 then enters
                // phase 24.
                setStepNow(600, true);
                break;
            }
            return;

        // Step 601 sends the key-6 icon from the hero to marker 3, and step 602 runs on its
        // landing. setWait(10) in steps 603 and 609 and setWait(13) in step 606 space the rest.
        // Step 610 opens screen 170 on every tick.
        case 24:
            switch (step) {
            case 600:
                GameConfig.setEntry(237, 0);
                step++;
                break;

            case 601:
                setTargets(0, 3, 6);
                step++;
                break;

            case 602:
                GameConfig.reset();
                step++;
                break;

            case 603:
                setWait(10);
                step++;
                break;

            case 604:
                GameConfig.setEntry(238, 3);
                GameState.spawnMarker(1).setDirection(0);
                step++;
                break;

            case 605:
                GameConfig.setEntry(239, 1);
                GameConfig.setEntry(240, 0);
                GameConfig.setEntry(241, 3);
                GameConfig.setEntry(242, 1);
                step++;
                break;

            case 606:
                GameState.spawnMarker(1).action = 7;
                GameState.spawnMarker(3).action = 12;
                GameState.setScroll(1);
                setWait(13);
                step++;
                break;

            case 607:
                GameState.spawnMarker(1).action = 0;
                GameState.spawnMarker(3).action = 0;
                GameState.spawnMarker(3).setDirection(2);
                GameState.resetScroll();
                step++;
                break;

            case 608:
                GameConfig.setEntry(243, 3);
                GameConfig.setEntry(244, 1);
                GameConfig.setEntry(245, 3);
                step++;
                break;

            case 609:
                GameState.spawnMarker(3).action = 6;
                setWait(10);
                step++;
                break;

            case 610:
                ScreenController.openScreen(170);
                break;
            }
            return;

        // Reached through scheduleFirst. It passes argA and argB to enterScene and does not change
        // phase itself, so it runs again on each later tick until something else does.
        case 25:
            GameState.enterScene(argA, argB);
            return;

        // Phase 26 is reached through scheduleSecond. It removes key argB, moves from the hero to marker
        // argA, and then waits in phase 27 for handleEntity.
        case 26:
            GameState.removeKey(argB);
            setTargets(0, argA, argB);
            // enterWaitPhase leaves the letterbox settings alone, and tick's move branch falls
            // through on arrival, so phase 27 runs on the tick the icon lands.
            enterWaitPhase(27);
            return;

        // The marker's countHit runs before handleEntity, so the branch handleEntity picks depends
        // on the hit count after this call. When that branch neither changes phase nor parks, as
        // with waitTwoTicks for script 2's kinds 2 and 7, phase 27 runs again once the wait ends.
        case 27:
            Sprite sprite;
            (sprite = GameState.spawnMarker(argA)).countHit();
            handleEntity(sprite);
            return;

        // Reached through scheduleThird. The icon for key argB flies from marker argA to the hero,
        // and phase 29 then counts a hit on that marker and calls handleEntity on the landing
        // tick.
        case 28:
            setTargets(argA, 0, argB);
            enterWaitPhase(29);
            return;

        case 29:
            (sprite = GameState.spawnMarker(argA)).countHit();
            handleEntity(sprite);
            return;

        // Script 3's sequence at steps 400 to 402, entered when three first visits to kinds 13, 15
        // and 18 raise step to 400. Marker 8 is taken off the placed list before chapter 1 loads.
        case 30:
            switch (step) {
            case 400:
                GameConfig.reset();
                GameConfig.setEntry(279, 0);
                setSlotWithFlag(1, 3, 8, 2);
                moveSlot(2, 1, 4, 0);
                step++;
                break;

            case 401:
                // removePlaced is called on marker 8 before loadChapter(1, 30), so the removal
                // happens before the new chapter loads.
                GameState.removePlaced(GameState.spawnMarker(8));
                GameState.loadChapter(1, 30);
                step++;
                break;

            case 402:
                GameState.hero.placeInCell(8);
                GameState.hero.setDirection(2);
                GameConfig.setEntry(280, 2);
                clearSlotOf(13);
                clearSlotOf(9);
                clearSlotOf(17);
                clearSlotOf(15);
                clearSlotOf(18);
                setSlotWithFlag(2, 8, 6, 2);
                setSlotWithFlag(2, 9, 21, 2);
                moveSlot(2, 1, 6, 0);
                GameConfig.setObjective(76);
                setStepNow(500, true);
                break;
            }
            return;

        // Phases 31 to 36 form one pattern for kinds 7, 6, 21, 1, 5 and 3, each entered by
        // enterWaitPhase from handleEntity. Step 500 bumps the kind's field 4 and moves its record
        // to level 1 slot 4. Step 503 places marker 8 from row 8 of markerData with a 14-tick
        // wait, and step 504 plays action 15 for 22 ticks.
        case 31:
            switch (step) {
            case 500:
                GameConfig.setEntry(283, 0);
                // Kind 8's field 2 is set to 28 here and back to 0 in step 503, around the call
                // that places marker 8.
                incrementTimer(7);
                moveSlot(7, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 31);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(7).setDirection(0);
                setWait(22);
                step++;
                break;

            // Step 505 deletes this kind's record, which is what isThreatened counts. When four of
            // the six kinds are gone, the script moves to phase 37 at step 600. Otherwise it parks
            // at 500 for the next visit.
            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(7);
                addProgress(4);
                GameConfig.setEntry(284, 7);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        case 32:
            switch (step) {
            case 500:
                GameConfig.setEntry(285, 0);
                incrementTimer(6);
                moveSlot(6, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 32);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(6).setDirection(0);
                setWait(22);
                step++;
                break;

            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(6);
                addProgress(4);
                GameConfig.setEntry(286, 6);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        case 33:
            switch (step) {
            case 500:
                GameConfig.setEntry(288, 0);
                incrementTimer(21);
                moveSlot(21, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 33);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(21).setDirection(0);
                setWait(22);
                step++;
                break;

            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(21);
                addProgress(4);
                GameConfig.setEntry(289, 21);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        case 34:
            switch (step) {
            case 500:
                GameConfig.setEntry(291, 0);
                incrementTimer(1);
                moveSlot(1, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 34);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(1).setDirection(0);
                setWait(22);
                step++;
                break;

            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(1);
                addProgress(4);
                GameConfig.setEntry(292, 1);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        case 35:
            switch (step) {
            case 500:
                GameConfig.setEntry(294, 0);
                incrementTimer(5);
                moveSlot(5, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 35);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(5).setDirection(0);
                setWait(22);
                step++;
                break;

            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(5);
                addProgress(4);
                GameConfig.setEntry(295, 5);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        case 36:
            switch (step) {
            case 500:
                GameConfig.setEntry(297, 0);
                incrementTimer(3);
                moveSlot(3, 1, 4, 2);
                setSlotFlag(8, 28);
                step++;
                break;

            case 501:
                GameState.loadChapter(1, 36);
                step++;
                break;

            case 502:
                GameState.hero.placeInCell(2);
                GameState.hero.setDirection(1);
                step++;
                break;

            case 503:
                setSlotFromTable(8);
                setSlotFlag(8, 0);
                step++;
                break;

            case 504:
                GameState.spawnMarker(8).action = 15;
                GameState.spawnMarker(3).setDirection(0);
                setWait(22);
                step++;
                break;

            case 505:
                GameState.spawnMarker(8).action = 0;
                clearSlotOf(3);
                addProgress(4);
                GameConfig.setEntry(298, 3);
                GameConfig.setEntry(282, 8);
                if (isThreatened()) {
                    GameState.letterboxHeight -= 2;
                    step = 600;
                    enterPhase(37, false);
                } else {
                    gotoStep(500);
                }
                break;
            }
            return;

        // Steps 600 to 604 clear the records of the six kinds plus kinds 2 and 8, show the
        // one-time hard-mode notice, and wait for the hero to leave by the bottom.
        case 37:
            switch (step) {
            case 600:
                GameConfig.reset();
                GameConfig.setEntry(300, 8);
                GameConfig.setEntry(301, 0);
                GameConfig.setEntry(302, 8);
                GameConfig.setEntry(303, 0);
                clearSlotOf(7);
                clearSlotOf(2);
                clearSlotOf(8);
                clearSlotOf(6);
                clearSlotOf(21);
                clearSlotOf(5);
                clearSlotOf(3);
                clearSlotOf(1);
                setSlotWithFlag(3, 8, 1, 2);
                step++;
                break;

            case 601:
                GameState.loadChapter(3, 37);
                step++;
                break;

            case 602:
                GameState.hero.placeInCell(0);
                GameState.hero.setDirection(0);
                step++;
                break;

            case 603:
                GameConfig.setEntry(304, 0);
                GameConfig.setEntry(305, 1);
                clearSlotOf(1);
                GameConfig.setObjective(77);
                // This is the same one-time notice check as the others, but it uses a different
                // set of GameState booleans and shows hints 54 to 57.
                if ((GameScreen.profile == 0 && !GameState.hardModeHintShownProfile0) || (GameScreen.profile == 1 && !GameState.hardModeHintShownProfile1) || (GameScreen.profile == 2 && !GameState.hardModeHintShownProfile2)) {
                    GameConfig.setHintEntry(54);
                    GameConfig.setHintEntry(55);
                    GameConfig.setHintEntry(56);
                    GameConfig.setHintEntry(57);
                    if (GameScreen.profile == 0)
                        GameState.hardModeHintShownProfile0 = true;
                    if (GameScreen.profile == 1)
                        GameState.hardModeHintShownProfile1 = true;
                    if (GameScreen.profile == 2)
                        GameState.hardModeHintShownProfile2 = true;
                    GameScreen.saveSession();
                }
                step++;
                break;

            case 604:
                // Repeats each tick until the hero has left. Then hard mode is enabled, step moves
                // to 700 without a save, and screen 110 opens for the current chapter.
                if (GameState.hero.moveToBottom()) {
                    GameState.enableHardMode();
                    gotoStep(700);
                    ScreenController.gotoScreen(110, GameState.chapter, true);
                }
                break;
            }
            return;

        // Steps 700 to 704. Step 704 loops back to 700 with no save once the hero leaves by the
        // bottom and screen 110 opens.
        case 38:
            switch (step) {
            case 700:
                GameConfig.setEntry(315, 0);
                setSlotWithFlag(3, 0, 1, 0);
                GameState.enableHardMode();
                GameState.hardMode = false;
                step++;
                break;

            case 701:
                GameState.loadChapter(3, 38);
                step++;
                break;

            case 702:
                GameState.hero.placeInCell(8);
                GameState.hero.setDirection(2);
                step++;
                break;

            case 703:
                GameConfig.setEntry(306, 1);
                clearSlotOf(1);
                GameState.enableHardMode();
                step++;
                break;

            case 704:
                if (GameState.hero.moveToBottom()) {
                    gotoStep(700);
                    ScreenController.openScreenAt(110, GameState.chapter);
                }
                break;
            }
            return;

        // Steps 700 and 701 for marker 8, which is fetched once per tick. Step 701 ends with
        // gotoStep(700), so step is back at 700 for the next entry into this phase.
        case 39:
            Sprite sprite13 = GameState.spawnMarker(8);
            switch (step) {
            case 700:
                GameConfig.setEntry(316, 8);
                GameState.sendOffScreen(sprite13);
                step++;
                break;

            case 701:
                // Marker 8's own targetX and targetY, set by sendOffScreen, are the destination.
                // On arrival the marker gives a key and is removed.
                if (sprite13.startMove(sprite13.targetX, sprite13.targetY, 7)) {
                    GameState.pickKey();
                    GameState.removeSprite(sprite13);
                    gotoStep(700);
                }
                break;
            }
            return;

        // Steps 700 to 703. These cases return instead of breaking, with the same effect.
        // setEntityStatus in step 701 sets waitTicks to 14, so step 702 runs 14 ticks later. Step
        // 703 opens screen 170 on every tick.
        case 40:
            switch (step) {
            case 700:
                GameConfig.reset();
                GameConfig.setEntry(307, 8);
                GameConfig.setEntry(308, 0);
                GameConfig.setEntry(309, 8);
                step++;
                return;

            case 701:
                setEntityStatus();
                step++;
                return;

            case 702:
                GameConfig.setEntry(310, 0);
                step++;
                return;

            case 703:
                ScreenController.openScreen(170);
                break;
            }
            return;
        }
    }
    /**
     * Shorthand for enterPhase(i, true), so the new phase's first step runs on the next tick
     * without waiting for the letterbox.
     */
    public static final void enterPhase(int i) {
        enterPhase(i, true);
    }
    /**
     * Sets up a scripted phase. A true flag makes letterboxHeight equal to letterboxTarget (20), so
     * the next tick runs at once. A false flag keeps the current height, so tick waits until the
     * height reaches 20.
     */
    public static final void enterPhase(int i, boolean flag) {
        phase = i;
        // Mode 10 is set here, 11 by enterWaitPhase, and 0 by phase 4.
        GameState.mode = 10;
        GameState.letterboxTarget = 20;
        if (flag)
            GameState.letterboxHeight = 20;
    }
    /**
     * Sets the phase in mode 11 without changing letterboxTarget or letterboxHeight.
     */
    public static final void enterWaitPhase(int i) {
        phase = i;
        GameState.mode = 11;
    }
    /**
     * Parks in phase 4 with step unchanged and no save, so this phase's work repeats only after
     * the next trigger.
     */
    private static void retryStep() {
        setStepNow(step, false);
    }
    /**
     * Parks in phase 4 at step i without saving.
     */
    private static void gotoStep(int i) {
        setStepNow(i, false);
    }
    /**
     * Every park goes through here. step is set, phase becomes 4 so the next tick clears
     * letterboxTarget and mode, saveGame runs only when flag is true, and pickFocus always runs.
     * saveGame is called after step and phase are already updated.
     */
    private static void setStepNow(int i, boolean flag) {
        step = i;
        phase = 4;
        if (flag)
            GameState.saveGame();
        GameState.pickFocus();
    }
    /**
     * Starts one of scripts 0 to 3 at step 0 with progress 1. It neither calls reset nor sets
     * phase. Each case only writes its own starting records over whatever slots already hold, and
     * any other scriptId writes none and starts no chapter.
     */
    public static final void startScript(int i) {
        GameState.reset();
        scriptId = i;
        step = 0;
        progress = 1;
        switch (scriptId) {
        case 0:
            GameState.flags[0] = 1;
            GameState.flags[3] = 1;
            setSlotWithFlag(0, 7, 2, 1);
            setSlotWithFlag(1, 3, 4, 2);
            setSlotWithFlag(2, 1, 17, 2);
            setSlotWithFlag(2, 4, 22, 2);
            setSlotWithFlag(2, 8, 14, 0);
            setSlotWithFlag(4, 1, 5, 2);
            setSlotWithFlag(4, 6, 3, 2);
            // The second argument of each startChapter call equals scriptId, which is also the
            // number of the tick phase that handles step 0 for that script.
            GameState.startChapter(0, 0, false);
            break;

        case 1:
            GameState.flags[4] = 1;
            setSlotWithFlag(0, 5, 7, 2);
            setSlotWithFlag(1, 3, 6, 2);
            setSlotWithFlag(2, 8, 21, 2);
            setSlotWithFlag(2, 7, 4, 0);
            setSlotWithFlag(3, 7, 1, 0);
            setSlotWithFlag(3, 5, 19, 2);
            setSlotWithFlag(4, 7, 5, 2);
            setSlotWithFlag(4, 3, 3, 2);
            setSlotWithFlag(4, 8, 16, 0);
            setSlotWithFlag(4, 9, 2, 1);
            GameState.startChapter(4, 1, false);
            break;

        case 2:
            GameState.flags[3] = 1;
            setSlotWithFlag(0, 4, 7, 0);
            setSlotWithFlag(2, 3, 22, 2);
            setSlotWithFlag(2, 4, 9, 2);
            setSlotWithFlag(3, 0, 1, 0);
            setSlotWithFlag(4, 3, 3, 0);
            setSlotWithFlag(4, 10, 5, 0);
            setSlotWithFlag(4, 6, 10, 0);
            setSlotWithFlag(4, 11, 2, 2);
            // Must follow the line that writes kind 3's record at level 4 slot 3, because
            // setSlotFlag finds the record by kind and does nothing when it is absent.
            setSlotFlag(3, 11);
            GameState.startChapter(4, 2, false);
            break;

        case 3:
            setSlotWithFlag(0, 4, 13, 0);
            setSlotWithFlag(0, 5, 7, 2);
            setSlotWithFlag(1, 3, 8, 2);
            setSlotWithFlag(1, 8, 2, 2);
            setSlotWithFlag(2, 8, 9, 2);
            setSlotWithFlag(2, 1, 15, 0);
            setSlotWithFlag(2, 2, 17, 2);
            setSlotWithFlag(3, 1, 1, 2);
            setSlotWithFlag(3, 5, 18, 0);
            setSlotWithFlag(4, 3, 3, 0);
            setSlotWithFlag(4, 2, 5, 2);
            GameState.startChapter(1, 3, false);
            break;
        }
    }
    /**
     * No cap and no overflow check. reset sets score back to 0.
     */
    public static final void addScore(int i) {
        score += i;
    }
    public static final void addProgress(int i) {
        // Caps progress at progressLimit (100). For example, 98 plus 7 is stored as 100.
        if ((progress += i) > progressLimit)
            progress = progressLimit;
    }
    /**
     * Writes progress directly and skips the progressLimit cap that addProgress applies.
     */
    public static final void setMeter(int i) {
        progress = i;
    }
    /**
     * Affects only later addProgress calls. A progress already above the new limit stays there
     * until the next addProgress clamps it.
     */
    public static final void setMeterLimit(int i) {
        progressLimit = i;
    }
    /**
     * Picks its reply by scriptId, then by the sprite's kind, then by step range and the sprite's
     * hits. A branch either queues GameConfig lines or moves the script on by raising step,
     * entering a phase, or scheduling phase 25, 26 or 28. Phases 27 and 29 call this method again
     * after an icon lands, so one branch chain serves both the visit and the follow-up.
     */
    public static final void handleEntity(Sprite sprite) {
        // The sprite first turns to face the hero: direction 2 when the hero's originX is larger,
        // 0 otherwise. A hero at x 100 with a sprite at x 60 gives 2, and equal x gives 0.
        GameState.hero.settle();
        sprite.setDirection(GameState.hero.originX > sprite.originX?2:0);
        Sprite sprite2;
        switch (scriptId) {
        default:
            break;

        // Script 0 splits by step at 500, 700 and 1000, the values parked by phase 6, phase 9 and
        // phase 11.
        case 0:
            sprite2 = sprite;
            switch (sprite.kind) {
            case 1:
                if (step < 700)
                    GameConfig.setEntry(38, 1);
                else
                if (step < 1000)
                    GameConfig.setEntry(99, 1);
                else
                    GameConfig.setEntry(101, 1);
                break;

            case 2:
                GameConfig.setEntry(99, 2);
                break;

            case 3:
                if (step < 700)
                    GameConfig.setEntry(17, 3);
                else
                    GameConfig.setEntry(80, 3);
                break;

            // A first visit counts a hit, adds 100 to step and 7 to progress. Kind 4 enters phase
            // 6 with flag true, so it starts on the next tick, while kinds 5 and 17 pass false and
            // keep the current letterbox height.
            case 4:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(6, 0);
                        GameConfig.setEntry(8, 4);
                        sprite2.countHit();
                        step += 100;
                        addProgress(7);
                        // Only exactly 400 starts phase 6, so the three first visits to kinds 4, 5
                        // and 17 may come in any order. Example: 100 to 200 to 300 to 400.
                        if (step == 400)
                            enterPhase(6, true);
                    } else {
                        GameConfig.setEntry(10, 4);
                    }
                } else {
                    GameConfig.setEntry(101, 4);
                }
                break;

            case 5:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(18, 0);
                        GameConfig.setEntry(22, 5);
                        GameConfig.setEntry(23, 0);
                        GameConfig.setEntry(25, 5);
                        sprite2.countHit();
                        step += 100;
                        addProgress(7);
                        if (step == 400)
                            enterPhase(6, false);
                    } else {
                        GameConfig.setEntry(28, 5);
                    }
                } else {
                    GameConfig.setEntry(101, 5);
                }
                break;

            // Below 700, a first visit counts a hit and queues lines, and a visit at hits 1 queues
            // entry 47. From 700 to 999, visits at hits 0 and 1 both call scheduleFirst(50, 6),
            // and only the hits-0 branch counts a hit.
            case 6:
                if (step < 700) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(45, 0);
                        GameConfig.setEntry(46, 6);
                        sprite2.countHit();
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(47, 6);
                    }
                } else if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(66, 0);
                        GameConfig.setEntry(67, 6);
                        GameConfig.setEntry(68, 0);
                        scheduleFirst(50, 6);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 6);
                        scheduleFirst(50, 6);
                    } else {
                        GameConfig.setEntry(64, 6);
                    }
                } else {
                    GameConfig.setEntry(101, 6);
                }
                break;

            case 7:
                GameConfig.setEntry(39, 7);
                break;

            // Kinds 9, 10, 20 and 22, and kinds 6 and 14 in their 700 to 999 range, share one
            // pattern. A first visit queues three lines and schedules enterScene(50, kind). A
            // visit at hits 1 queues entry 65 and schedules again. A higher count queues only
            // entry 64.
            case 9:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(77, 0);
                        GameConfig.setEntry(78, 9);
                        GameConfig.setEntry(79, 0);
                        scheduleFirst(50, 9);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 9);
                        scheduleFirst(50, 9);
                    } else {
                        GameConfig.setEntry(64, 9);
                    }
                } else {
                    GameConfig.setEntry(101, 9);
                }
                break;

            case 10:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(81, 0);
                        GameConfig.setEntry(82, 10);
                        GameConfig.setEntry(83, 0);
                        scheduleFirst(50, 10);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 10);
                        scheduleFirst(50, 10);
                    } else {
                        GameConfig.setEntry(64, 10);
                    }
                } else {
                    GameConfig.setEntry(101, 10);
                }
                break;

            // Below 500, only entry 11 is queued. From 500 to 699, a marker with no hits starts
            // phase 8 through enterWaitPhase, and that phase calls countHit in its last step.
            case 14:
                if (step < 500)
                    GameConfig.setEntry(11, 14);
                else
                if (step >= 500 && step < 700) {
                    if (sprite2.hits == 0)
                        enterWaitPhase(8);
                    else
                        GameConfig.setEntry(53, 14);
                } else
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(72, 0);
                        GameConfig.setEntry(73, 14);
                        GameConfig.setEntry(74, 0);
                        scheduleFirst(50, 14);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 14);
                        scheduleFirst(50, 14);
                    } else {
                        GameConfig.setEntry(64, 14);
                    }
                } else {
                    GameConfig.setEntry(101, 14);
                }
                break;

            // Same counting branch as kinds 4 and 5, and it also enters phase 6 without resetting
            // the letterbox height.
            case 17:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(13, 0);
                        GameConfig.setEntry(14, 17);
                        GameConfig.setEntry(15, 0);
                        sprite2.countHit();
                        step += 100;
                        addProgress(7);
                        if (step == 400)
                            enterPhase(6, false);
                    } else {
                        GameConfig.setEntry(16, 17);
                    }
                } else {
                    GameConfig.setEntry(101, 17);
                }
                break;

            case 20:
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(84, 0);
                        GameConfig.setEntry(85, 20);
                        GameConfig.setEntry(86, 0);
                        scheduleFirst(50, 20);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 20);
                        scheduleFirst(50, 20);
                    } else {
                        GameConfig.setEntry(64, 20);
                    }
                } else {
                    GameConfig.setEntry(101, 20);
                }
                break;

            case 22:
                if (step < 700)
                    GameConfig.setEntry(12, 22);
                else
                if (step < 1000) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(69, 0);
                        GameConfig.setEntry(70, 22);
                        GameConfig.setEntry(71, 0);
                        scheduleFirst(50, 22);
                    } else if (sprite2.hits == 1) {
                        GameConfig.setEntry(65, 22);
                        scheduleFirst(50, 22);
                    } else {
                        GameConfig.setEntry(64, 22);
                    }
                } else {
                    GameConfig.setEntry(101, 22);
                }
                break;
            }
            break;

        // Script 1 splits by step at 400 (phase 13), 900 (phase 17), 1000 and 1100 (phase 18).
        case 1:
            sprite2 = sprite;
            switch (sprite.kind) {
            case 1:
                if (step < 400)
                    GameConfig.setEntry(118, 1);
                else
                if (step >= 400 && step < 900)
                    GameConfig.setEntry(146, 1);
                else
                if (step >= 1000 && step < 1100) {
                    // At hits 0, entry 162 is queued and phase 26 takes key 13 from the hero to
                    // this marker, after which phase 27 calls back here. At hits 1, 3 progress is
                    // added, another hit is counted, and the record is rebuilt at level 2 slot 0
                    // with the replaceSlot mark. Step jumps to 1100 and phase 18 once hasKey(13)
                    // is false, and otherwise parks.
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(162, 0);
                        scheduleSecond(1, 13);
                    } else if (sprite2.hits == 1) {
                        addProgress(3);
                        GameConfig.setEntry(163, 1);
                        sprite2.countHit();
                        replaceSlot(1, 2, 0, 2);
                        if (!GameState.hasKey(13)) {
                            GameState.letterboxHeight -= 2;
                            step = 1100;
                            enterPhase(18, false);
                        } else {
                            // Same effect as retryStep: parks with step unchanged and no save.
                            setStepNow(step, false);
                        }
                    } else {
                        GameConfig.setEntry(163, 1);
                    }
                } else {
                    GameConfig.setEntry(174, 1);
                }
                break;

            case 2:
                if (step < 400)
                    GameConfig.setEntry(117, 2);
                else
                if (step >= 400 && step < 900)
                    GameConfig.setEntry(153, 2);
                else
                if (step >= 1000 && step < 1100)
                    GameConfig.setEntry(166, 2);
                else
                    GameConfig.setEntry(117, 2);
                break;

            case 3:
                if (step < 1000)
                    GameConfig.setEntry(152, 3);
                else
                if (step >= 1000 && step < 1100)
                    GameConfig.setEntry(165, 3);
                else
                    GameConfig.setEntry(176, 3);
                break;

            // Below 400, first visits to kinds 4, 19 and 21 each count a hit, clear the sprite's
            // own record through applyEntity and add 100 to step. The third visit reaches 400 and
            // enters phase 13. From 400 on, kind 4 gets no reply.
            case 4:
                if (step < 400) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(123, 0);
                        GameConfig.setEntry(124, 4);
                        applyEntity(sprite2);
                        step += 100;
                        addProgress(7);
                        if (step == 400)
                            enterPhase(13, false);
                    } else {
                        GameConfig.setEntry(115, 4);
                    }
                }
                break;

            case 5:
                if (step < 900)
                    GameConfig.setEntry(128, 5);
                else
                if (step >= 1000)
                    GameConfig.setEntry(164, 5);
                break;

            // From 400 to 899 with key 4 held, this enters phase 14 for the hand-over. Steps 900
            // to 999 match no branch and queue nothing.
            case 6:
                if (step < 400)
                    GameConfig.setEntry(116, 6);
                else
                if (step >= 400 && step < 900) {
                    if (GameState.hasKey(4))
                        enterWaitPhase(14);
                    else
                        GameConfig.setEntry(139, 6);
                } else
                if (step >= 1000) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(162, 0);
                        scheduleSecond(6, 13);
                    } else if (sprite2.hits == 1) {
                        addProgress(3);
                        GameConfig.setEntry(163, 6);
                        sprite2.countHit();
                        replaceSlot(6, 2, 1, 2);
                        if (!GameState.hasKey(13)) {
                            GameState.letterboxHeight -= 2;
                            step = 1100;
                            enterPhase(18, false);
                        } else {
                            setStepNow(step, false);
                        }
                    } else {
                        GameConfig.setEntry(163, 6);
                    }
                }
                break;

            case 7:
                if (step < 400) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(125, 0);
                        GameConfig.setEntry(126, 7);
                        GameConfig.setEntry(127, 0);
                        sprite2.countHit();
                    } else {
                        GameConfig.setEntry(39, 7);
                    }
                } else {
                    GameConfig.setEntry(39, 7);
                }
                break;

            // Same key-13 hand-over as kind 1 but without a step test, so it runs at any step. The
            // rebuilt record goes to level 2 slot 4.
            case 9:
                if (sprite2.hits == 0) {
                    GameConfig.setEntry(162, 0);
                    scheduleSecond(9, 13);
                } else if (sprite2.hits == 1) {
                    addProgress(3);
                    GameConfig.setEntry(163, 9);
                    sprite2.countHit();
                    replaceSlot(9, 2, 4, 2);
                    if (!GameState.hasKey(13)) {
                        GameState.letterboxHeight -= 2;
                        step = 1100;
                        enterPhase(18, false);
                    } else {
                        setStepNow(step, false);
                    }
                } else {
                    GameConfig.setEntry(163, 9);
                }
                break;

            case 10:
                if (sprite2.hits == 0) {
                    GameConfig.setEntry(162, 0);
                    scheduleSecond(10, 13);
                } else if (sprite2.hits == 1) {
                    addProgress(3);
                    GameConfig.setEntry(163, 10);
                    sprite2.countHit();
                    replaceSlot(10, 2, 6, 0);
                    if (!GameState.hasKey(13)) {
                        GameState.letterboxHeight -= 2;
                        step = 1100;
                        enterPhase(18, false);
                    } else {
                        setStepNow(step, false);
                    }
                } else {
                    GameConfig.setEntry(163, 10);
                }
                break;

            // No step test: phase 15 runs whenever key 9 is held.
            case 12:
                if (GameState.hasKey(9))
                    enterWaitPhase(15);
                else
                    GameConfig.setEntry(142, 12);
                break;

            // From step 1100, this calls enterScene(51, -1) directly instead of going through
            // phase 25.
            case 16:
                if (step < 1100)
                    GameConfig.setEntry(184, 16);
                else
                    GameState.enterScene(51, -1);
                break;

            case 17:
                if (sprite2.hits == 0) {
                    GameConfig.setEntry(162, 0);
                    scheduleSecond(17, 13);
                } else if (sprite2.hits == 1) {
                    addProgress(3);
                    GameConfig.setEntry(163, 17);
                    sprite2.countHit();
                    replaceSlot(17, 2, 8, 0);
                    if (!GameState.hasKey(13)) {
                        GameState.letterboxHeight -= 2;
                        step = 1100;
                        enterPhase(18, false);
                    } else {
                        setStepNow(step, false);
                    }
                } else {
                    GameConfig.setEntry(163, 17);
                }
                break;

            // Each range ends with its own break instead of else-if. Steps 900 to 999 pass all
            // three tests and queue nothing.
            case 19:
                if (step < 400) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(119, 0);
                        GameConfig.setEntry(120, 19);
                        applyEntity(sprite2);
                        step += 100;
                        addProgress(7);
                        if (step == 400)
                            enterPhase(13, false);
                    } else {
                        GameConfig.setEntry(115, 19);
                    }
                    break;
                }
                if (step >= 400 && step < 900) {
                    GameConfig.setEntry(145, 19);
                    break;
                }
                if (step >= 1000) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(162, 0);
                        scheduleSecond(19, 13);
                    } else if (sprite2.hits == 1) {
                        addProgress(3);
                        GameConfig.setEntry(163, 19);
                        sprite2.countHit();
                        replaceSlot(19, 2, 9, 0);
                        if (!GameState.hasKey(13)) {
                            GameState.letterboxHeight -= 2;
                            step = 1100;
                            enterPhase(18, false);
                        } else {
                            setStepNow(step, false);
                        }
                    } else {
                        GameConfig.setEntry(163, 19);
                    }
                }
                break;

            // No step test: phase 16 runs whenever key 12 is held.
            case 20:
                if (GameState.hasKey(12))
                    enterWaitPhase(16);
                else
                    GameConfig.setEntry(151, 20);
                break;

            case 21:
                if (step < 400) {
                    if (sprite2.hits == 0) {
                        sprite2.countHit();
                        GameConfig.setEntry(121, 0);
                        GameConfig.setEntry(122, 21);
                        applyEntity(sprite2);
                        step += 100;
                        addProgress(7);
                        if (step == 400)
                            enterPhase(13, false);
                    } else {
                        GameConfig.setEntry(115, 21);
                    }
                }
                break;
            }
            break;

        // Script 2 runs from 100 (phase 2), jumps to 200 on a kind 9 visit, then reaches 400 after
        // phase 22, 500 after the key-14 exchange and 600 after phase 23.
        case 2:
            sprite2 = sprite;
            switch (sprite.kind) {
            case 1:
                GameConfig.setEntry(186, 1);
                break;

            case 2:
                // At step 500 without key 10, each visit or callback takes one branch by hits. At
                // 0, key 14 goes from the hero to marker 2 through phases 26 and 27. At 1,
                // progress is added and two ticks pass before phase 27 runs again. At 2, key 10
                // flies to the hero through phases 28 and 29. At 3, key 10 is granted, and phase
                // 23 starts once keys 10, 8 and 2 are all held.
                if (step == 500 && !GameState.hasKey(10)) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(247, 0);
                        GameConfig.setEntry(248, 2);
                        scheduleSecond(2, 14);
                    } else if (sprite2.hits == 1) {
                        addProgress(3);
                        waitTwoTicks();
                    } else if (sprite2.hits == 2) {
                        scheduleThird(2, 10);
                    } else if (sprite2.hits == 3) {
                        GameState.handleKey(10);
                        GameConfig.setKeyEntry(10);
                        GameConfig.setEntry(249, 0);
                        if (GameState.hasKey(10) && GameState.hasKey(8) && GameState.hasKey(2)) {
                            GameState.letterboxHeight -= 2;
                            enterPhase(23, false);
                        } else {
                            setStepNow(step, false);
                        }
                    }
                } else if (step >= 200 && step < 400) {
                    // Both branches raise hits and call scheduleFirst(52, -1), and they differ
                    // only in the queued lines.
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(208, 0);
                        GameConfig.setEntry(209, 2);
                        sprite2.hits++;
                        scheduleFirst(52, -1);
                    } else {
                        GameConfig.setEntry(211, 0);
                        sprite2.hits++;
                        scheduleFirst(52, -1);
                    }
                } else {
                    GameConfig.setEntry(199, 2);
                }
                break;

            case 3:
                if (step == 600)
                    enterPhase(24, false);
                else
                    GameConfig.setEntry(231, 3);
                break;

            case 5:
                GameConfig.setEntry(230, 5);
                break;

            // Same exchange as kind 2 but for key 8. Because both exchanges test all three keys
            // 10, 8 and 2, either one may be the one to finish last and start phase 23.
            case 7:
                if (step == 500 && !GameState.hasKey(8)) {
                    if (sprite2.hits == 0) {
                        GameConfig.setEntry(246, 0);
                        scheduleSecond(7, 14);
                    } else if (sprite2.hits == 1) {
                        addProgress(3);
                        waitTwoTicks();
                    } else if (sprite2.hits == 2) {
                        scheduleThird(7, 8);
                    } else if (sprite2.hits == 3) {
                        GameState.handleKey(8);
                        GameConfig.setKeyEntry(8);
                        GameConfig.setEntry(252, 0);
                        if (GameState.hasKey(10) && GameState.hasKey(8) && GameState.hasKey(2)) {
                            GameState.letterboxHeight -= 2;
                            enterPhase(23, false);
                        } else {
                            setStepNow(step, false);
                        }
                    }
                } else {
                    GameConfig.setEntry(39, 7);
                }
                break;

            // The default label sits among the cases, but it still matches only kinds with no case
            // of their own, since label order does not affect matching.
            default:
                break;

            case 8:
                GameConfig.setEntry(223, 8);
                break;

            // Below 200, this rewrites records, flags and the objective, and sets step to 200
            // directly, with no phase change, save or pickFocus. Visits from 200 to 399 only queue
            // entry 206.
            case 9:
                if (step < 200) {
                    GameConfig.reset();
                    GameConfig.setEntry(200, 0);
                    GameConfig.setEntry(201, 9);
                    GameConfig.setEntry(202, 0);
                    GameConfig.setEntry(203, 9);
                    GameConfig.setEntry(205, 0);
                    setSlotWithFlag(1, 0, 23, 0);
                    setSlotWithFlag(1, 11, 8, 0);
                    setSlotFlag(8, 28);
                    moveSlot(2, 1, 9, 0);
                    GameState.flags[0] = 1;
                    GameState.flags[2] = 1;
                    GameState.flags[3] = 1;
                    GameState.flags[4] = 1;
                    GameConfig.setObjective(72);
                    step = 200;
                } else
                if (step >= 200 && step < 400)
                    GameConfig.setEntry(206, 9);
                else
                if (step >= 400 && step < 500) {
                    // From 400 to 499, hits 0 schedules phase 28, which flies key 14 from marker 9
                    // to the hero. Phase 29 then counts the hit and calls back, and hits 1 grants
                    // key 14 twice and parks at 500 without saving.
                    if (sprite2.hits == 0) {
                        GameConfig.reset();
                        GameConfig.setEntry(224, 0);
                        GameConfig.setEntry(225, 9);
                        GameConfig.setEntry(226, 0);
                        scheduleThird(9, 14);
                    } else if (sprite2.hits == 1) {
                        GameState.handleKey(14);
                        GameState.handleKey(14);
                        GameConfig.setEntryAt(7, 56, 34, 14);
                        GameConfig.setObjective(73);
                        setStepNow(500, false);
                    }
                } else
                if (step >= 500 && step < 600)
                    GameConfig.setEntry(228, 9);
                else
                    GameConfig.setEntry(236, 9);
                break;

            case 10:
                GameConfig.setEntry(229, 10);
                break;

            case 22:
                GameConfig.setEntry(207, 22);
                break;
            }
            break;

        // Script 3 counts to 400 with kinds 13, 15 and 18. From 400, kinds 7, 6, 21, 1, 5 and 3
        // each open their own phase among 31 to 36 when their hits is 0.
        case 3:
            switch (sprite.kind) {
            case 1:
                if (step < 400)
                    GameConfig.setEntry(272, 1);
                else
                    if (sprite.hits == 0) {
                        sprite.countHit();
                        enterWaitPhase(34);
                    } else {
                        GameConfig.setEntry(293, 1);
                    }
                break;

            case 2:
                if (step < 400) {
                    GameConfig.setEntry(264, 2);
                    GameConfig.setEntry(265, 8);
                } else {
                    GameConfig.setEntry(314, 2);
                }
                break;

            case 3:
                if (step < 400)
                    GameConfig.setEntry(277, 3);
                else
                    if (sprite.hits == 0) {
                        sprite.countHit();
                        enterWaitPhase(36);
                    } else {
                        GameConfig.setEntry(299, 3);
                    }
                break;

            case 5:
                if (step < 400) {
                    sprite.countHit();
                    GameConfig.setEntry(278, 5);
                } else
                    if (sprite.hits == 0)
                        enterWaitPhase(35);
                    else
                        GameConfig.setEntry(296, 5);
                break;

            case 6:
                if (sprite.hits == 0) {
                    sprite.countHit();
                    enterWaitPhase(32);
                } else {
                    GameConfig.setEntry(287, 6);
                }
                break;

            case 7:
                if (step < 400)
                    GameConfig.setEntry(257, 7);
                else
                    if (sprite.hits == 0) {
                        sprite.countHit();
                        enterWaitPhase(31);
                    } else {
                        GameConfig.setEntry(39, 7);
                    }
                break;

            // In hard mode, a visit to marker 8 calls hero.reset(). Otherwise it queues only entry
            // 313.
            case 8:
                if (GameState.hardMode)
                    GameState.hero.reset();
                else
                    GameConfig.setEntry(313, 8);
                break;

            case 9:
                GameConfig.setEntry(267, 9);
                break;

            // As with kinds 15 and 18, reaching 400 here also lowers letterboxHeight by 2 before
            // phase 30 starts.
            case 13:
                if (sprite.hits == 0) {
                    GameConfig.setEntry(258, 0);
                    GameConfig.setEntry(259, 13);
                    GameConfig.setEntry(260, 0);
                    GameConfig.setEntry(261, 13);
                    GameConfig.setEntry(262, 8);
                    sprite.countHit();
                    addProgress(7);
                    step += 100;
                    if (step == 400) {
                        GameState.letterboxHeight -= 2;
                        enterPhase(30, false);
                    }
                } else {
                    GameConfig.setEntry(263, 13);
                }
                break;

            case 15:
                if (sprite.hits == 0) {
                    GameConfig.setEntry(268, 0);
                    GameConfig.setEntry(269, 15);
                    GameConfig.setEntry(270, 8);
                    sprite.countHit();
                    addProgress(7);
                    step += 100;
                    if (step == 400) {
                        GameState.letterboxHeight -= 2;
                        enterPhase(30, false);
                    }
                } else {
                    GameConfig.setEntry(271, 15);
                }
                break;

            case 17:
                GameConfig.setEntry(266, 17);
                break;

            case 18:
                if (sprite.hits == 0) {
                    GameConfig.setEntry(273, 0);
                    GameConfig.setEntry(274, 18);
                    GameConfig.setEntry(275, 8);
                    sprite.countHit();
                    addProgress(7);
                    step += 100;
                    if (step == 400) {
                        GameState.letterboxHeight -= 2;
                        enterPhase(30, false);
                    }
                } else {
                    GameConfig.setEntry(276, 18);
                }
                break;

            case 21:
                if (sprite.hits == 0) {
                    sprite.countHit();
                    enterWaitPhase(33);
                } else {
                    GameConfig.setEntry(290, 21);
                }
                break;
            }
            break;
        }
    }
    /**
     * The value 2 makes tick skip one call and run the script on the second.
     */
    private static void waitTwoTicks() {
        waitTicks = 2;
    }
    /**
     * Only a positive value delays the next step. 0 has no effect, and a negative value sends tick
     * into the move branch with whatever targets are stored.
     */
    private static void setWait(int i) {
        waitTicks = i;
    }
    // Writes one slot entry: [0] kind, [1] type, [2] flag, [3] direction, [4] timer
    private static void setSlotFull(int i, int j, int k, int l, int i1, int j1, int k1) {
        slots[i][j][0] = (byte)l;
        slots[i][j][1] = (byte)k;
        slots[i][j][2] = (byte)i1;
        slots[i][j][3] = (byte)j1;
        slots[i][j][4] = (byte)k1;
    }
    /**
     * Writes a type-2 record with direction -1 and zero fields. findLevel and the kind helpers
     * search type 1 only, so they never see it, but applyEntity can when a sprite's mode is 2.
     */
    private static void setSlotSimple(int i, int j, int k) {
        setSlotFull(i, j, 2, k, 0, -1, 0);
    }
    /**
     * Writes a type-1 record, so the kind helpers can find, move and clear it. l becomes the
     * direction, and fields 2 and 4 start at 0.
     */
    private static void setSlotWithFlag(int i, int j, int k, int l) {
        setSlotFull(i, j, 1, k, 0, l, 0);
    }
    /**
     * Searches levels 4 down to 0 and stops at the first one holding a type-1 record of kind i, so
     * the highest level wins. Example: kind 7 at levels 0 and 1 gives 1. It returns -1 when there
     * is none, and each caller checks that or passes it to findSlot, which returns -1 for it.
     */
    public static final int findLevel(int i) {
        int j = -1;
        for (int k = 4; k >= 0 && j == -1; k--)
            if (findSlot(k, 1, i) != -1)
                j = k;

        return j;
    }
    /**
     * Scans slots 15 down to 0 without stopping, so the last match found is the lowest index:
     * records at slots 3 and 9 give 3. Level -1 returns -1 without touching the array, and any
     * other out-of-range level throws.
     */
    public static final int findSlot(int i, int j, int k) {
        int i1 = -1;
        if (i != -1) {
            for (int j1 = 15; j1 >= 0; j1--)
                if (slots[i][j1][1] == j && slots[i][j1][0] == k)
                    i1 = j1;

        }
        return i1;
    }
    /**
     * Moves kind i's record to level 2 slot k with direction l and keeps its field 2, but writes
     * -1 into field 4. clearTimedSlot skips records with that -1 mark, and resetTimersTo later
     * turns it into 0. If the kind has no record, a new one is written with field 2 set to 0.
     */
    private static void replaceSlot(int i, int j, int k, int l) {
        byte action = 0;
        int i1 = findLevel(i);
        int j1 = findSlot(i1, 1, i);
        if (i1 != -1) {
            action = slots[i1][j1][2];
            clearSlot(i1, j1);
        }
        // Overwrites whatever record was at level 2 slot k.
        setSlotFull(2, k, 1, i, action, l, -1);
    }
    /**
     * Adds one to field 4 of the kind's record on its highest level. As a byte, the value wraps
     * from 127 to -128.
     */
    private static void incrementTimer(int i) {
        int j = findLevel(i);
        if (j != -1) {
            int k = findSlot(j, 1, i);
            slots[j][k][4]++;
        }
    }
    /**
     * Zeroes field 4, which also clears a -1 mark left by replaceSlot.
     */
    private static void resetTimer(int i) {
        int j = findLevel(i);
        if (j != -1) {
            int k = findSlot(j, 1, i);
            slots[j][k][4] = 0;
        }
    }
    /**
     * Writes field 2 of kind i's record on its highest level. Example: phases 31 to 36 set kind
     * 8's value to 28 at step 500 and back to 0 at step 503.
     */
    private static void setSlotFlag(int i, int j) {
        int k = findLevel(i);
        if (k != -1) {
            int l = findSlot(k, 1, i);
            slots[k][l][2] = (byte)j;
        }
    }
    /**
     * Calls resetTimersTo(2, -1), which clears the -1 marks in level 2 and leaves field 2
     * unchanged.
     */
    private static void resetTimers(int i) {
        resetTimersTo(2, -1);
    }
    /**
     * Visits all 16 slots of level i, but only records whose field 4 is -1 change: field 4 becomes
     * 0, and field 2 becomes j unless j is -1. Empty records hold 0 in field 4, so they are left
     * alone.
     */
    private static void resetTimersTo(int i, int j) {
        for (int k = 15; k >= 0; k--)
            if (slots[i][k][4] == -1) {
                slots[i][k][4] = 0;
                if (j != -1)
                    slots[i][k][2] = (byte)j;
            }

    }
    /**
     * Carries fields 2 and 4 over and writes type 1, kind i and direction l at level j slot k,
     * replacing whatever was there. The source is cleared first, so a move onto the same slot
     * still works. A kind with no type-1 record is ignored.
     */
    public static final void moveSlot(int i, int j, int k, int l) {
        int i1 = findLevel(i);
        int j1 = findSlot(i1, 1, i);
        if (i1 != -1) {
            byte action = slots[i1][j1][2];
            byte hits = slots[i1][j1][4];
            clearSlot(i1, j1);
            setSlotFull(j, k, 1, i, action, l, hits);
        }
    }
    /**
     * Removes the record that matches the sprite's kind, using its mode as the type byte, and
     * looks only in the level equal to GameState.chapter.
     */
    public static final void applyEntity(Sprite sprite) {
        applyEntityTo(GameState.chapter, sprite.mode, sprite.kind);
    }
    /**
     * Clears only the lowest matching slot in level i. A level of -1 makes findSlot return -1, and
     * nothing is cleared.
     */
    static void applyEntityTo(int i, int j, int k) {
        int l;
        if ((l = findSlot(i, j, k)) != -1)
            clearSlot(i, l);
    }
    /**
     * Clears kind i's type-1 record on its highest level, one record per call.
     */
    private static void clearSlotOf(int i) {
        applyEntityTo(findLevel(i), 1, i);
    }
    /**
     * Works like clearSlotOf, except that a record whose field 4 is -1 is kept. Example: if kind 9
     * was rebuilt by replaceSlot, clearTimedSlot(9) leaves it in place.
     */
    private static void clearTimedSlot(int i) {
        int j;
        if ((j = findLevel(i)) != -1) {
            int k = findSlot(j, 1, i);
            if (slots[j][k][4] != -1)
                clearSlot(j, k);
        }
    }
    /**
     * Calls setEntityTarget with marker 8's own position and direction, so only the action, frame
     * and 14-tick wait change.
     */
    private static void setSlotAtEntity() {
        Sprite sprite = GameState.spawnMarker(8);
        setEntityTarget(sprite.originX, sprite.originY, sprite.direction);
    }
    /**
     * Moves marker 8 to columns 0 and 1 of LevelData.markerData row i for the current chapter, the
     * same table getTableX and getTableY read. Marker 8 keeps its direction.
     */
    private static void setSlotFromTable(int i) {
        Sprite sprite = GameState.spawnMarker(8);
        setEntityTarget(LevelData.markerData[GameState.chapter][i][0], LevelData.markerData[GameState.chapter][i][1], sprite.direction);
    }
    /**
     * Moves and turns marker 8, sets action 23 and animFrame 28, and sets waitTicks to 14 so the
     * next step runs 14 ticks later. Because waitTicks is written directly, any running wait or
     * move is replaced.
     */
    private static void setEntityTarget(int i, int j, int k) {
        Sprite sprite;
        (sprite = GameState.spawnMarker(8)).setPosition(i, j);
        sprite.setDirection(k);
        sprite.action = 23;
        sprite.animFrame = 28;
        waitTicks = 14;
    }
    /**
     * Like setEntityTarget, but it does not move or turn marker 8. It sets action 24 and frame 28
     * with the same 14-tick wait.
     */
    private static void setEntityStatus() {
        Sprite sprite;
        (sprite = GameState.spawnMarker(8)).action = 24;
        sprite.animFrame = 28;
        waitTicks = 14;
    }
    // Starts a move from the first sprite's position to the second's; tick() runs it while waitTicks is -1
    private static void setTargets(int i, int j, int k) {
        Sprite sprite = GameState.spawnMarker(i);
        Sprite sprite1 = GameState.spawnMarker(j);
        currentX = sprite.originX;
        currentY = sprite.originY;
        targetX = sprite1.originX;
        targetY = sprite1.originY;
        // Both positions are copied once into ints, so later movement of either sprite does not
        // change the path. The move starts advancing on the next tick.
        flyingKey = k;
        waitTicks = -1;
    }
    /**
     * Stores the arguments and waits in phase 25, which calls GameState.enterScene(argA, argB).
     */
    private static void scheduleFirst(int i, int j) {
        argA = i;
        argB = j;
        enterWaitPhase(25);
    }
    /**
     * Sets up phase 26, where argA is the marker that receives key argB from the hero.
     */
    private static void scheduleSecond(int i, int j) {
        argA = i;
        argB = j;
        enterWaitPhase(26);
    }
    /**
     * Sets up phase 28, where argA is the marker whose key-argB icon flies to the hero.
     */
    private static void scheduleThird(int i, int j) {
        argA = i;
        argB = j;
        enterWaitPhase(28);
    }
    /**
     * Counts how many of kinds 7, 6, 21, 1, 5 and 3 have no type-1 record on any level, and
     * returns true at 4 or more. Example: with no records left for kinds 7, 6, 21 and 1, the count
     * is 4 and the result is true even while kinds 5 and 3 remain.
     */
    private static boolean isThreatened() {
        int i = 0;
        if (findLevel(7) == -1)
            i++;
        if (findLevel(6) == -1)
            i++;
        if (findLevel(21) == -1)
            i++;
        if (findLevel(1) == -1)
            i++;
        if (findLevel(5) == -1)
            i++;
        if (findLevel(3) == -1)
            i++;
        new StringBuffer().append("scared all count: ").append(i).toString();
        return i >= 4;
    }
    /**
     * Reads column 0 of markerData row i for the current chapter, and getTableY reads column 1.
     * Neither method checks bounds.
     */
    public static final int getTableX(int i) {
        return LevelData.markerData[GameState.chapter][i][0];
    }
    public static final int getTableY(int i) {
        return LevelData.markerData[GameState.chapter][i][1];
    }
}
