/*
 * Runs the game on its own thread. Each frame reads the current key action, handles it according
 * to currentState (and GameState.mode inside state 5), applies any pending state change, advances
 * that state's logic, then repaints and sleeps to hold the frame rate. State changes are deferred:
 * setPendingState records a target and changeState applies it once per frame, after input
 * handling. Loading happens in state 0 by running one queued integer task per frame until the
 * queue drains, then moving to queuedState. Session data is kept in one record as a fixed sequence
 * of DataOutputStream fields that loadSession reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one loop state, and the constructor overwrites
 * instance with the newest canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Time of the most recent paint call. run pauses the game when more than 3000 ms pass without
     * one; -1 tells run to restart the count on its next unpaused frame.
     */
    private static long lastActivityTime = 0;
    /**
     * Text ids drawn as the two rows of the state 2 menu; ScreenController.cursorIndex 0 or 1
     * picks the highlighted row.
     */
    private static int[] menuItemIds = new int[] { 70, 71 };

    public static GameScreen instance;

    /**
     * Last rate passed to setFrameRate; it is only used to derive frameDelayMs.
     */
    private static int frameRate;

    /**
     * Target length of one frame, 1000 / frameRate with integer division: 8 fps gives 125 ms, 10
     * fps gives 100 ms.
     */
    private static int frameDelayMs;

    /**
     * System time at the start of the current frame, or -1 before the first frame runs.
     */
    public static long frameStartTime;

    /**
     * Time the last frame's work took; run sleeps for whatever is left of frameDelayMs.
     */
    private static int frameElapsedMs;

    /**
     * Frames since the last state change. changeState sets it to 0 and run adds one at the start
     * of each unpaused frame, so state 3 can time its animation with it.
     */
    public static int stateTicks;

    /** Frames counted in the current second. */
    private static int ticksThisSecond;

    /**
     * Start of the current one-second window for ticksThisSecond. It starts at 0, so the first
     * frame always opens a new window.
     */
    private static long lastSecondTime;

    /**
     * Set by hideNotify, pauseGame and the inactivity check in run; within this class only paint
     * clears it, and only when GameConfig.splash is null.
     */
    public static boolean paused;

    /**
     * While true, run skips both input handling and state updates, and paint draws only the black
     * strip below the play area.
     */
    private static boolean inputLocked;

    private static boolean ready;

    /**
     * Loop thread. The constructor creates it without starting it, startGame starts it, and
     * showNotify creates and starts a new one only when this is null.
     */
    private static Thread thread;

    /**
     * Loop condition of run. stopGame or a successful openStoreUrl clears it, after which run
     * stops sound and destroys the MIDlet.
     */
    private static boolean running;

    /**
     * Selected save slot, 0 to 2, or -1 when no session record exists. It is stored as a single
     * byte.
     */
    public static int profile;

    /**
     * Each slot has a used flag and a name; saveSlot sets them, clearSlot resets them, and both
     * persist them through saveSession.
     */
    public static boolean slot0Used;

    public static String slot0Name;

    public static boolean slot1Used;

    public static String slot1Name;

    public static boolean slot2Used;

    public static String slot2Name;

    /**
     * State that paint and run dispatch on: 0 is loading, 2 is the two-row sound menu, 3 is a
     * timed three-frame intro, 4 hands over to ScreenController, 5 is play, and 6 draws only the
     * black strip.
     */
    public static int currentState;

    /**
     * State that was current before the last changeState call.
     */
    public static int previousState;

    /**
     * Target requested by setPendingState, or -1 when none. run hands it to changeState once per
     * frame, after input handling.
     */
    private static int pendingState;

    /**
     * Task codes for the loading state. It holds 73 entries and enqueueTask writes without a
     * bounds check, so at most 73 tasks may be queued between initLoadQueue calls.
     */
    private static int[] taskQueue;

    /**
     * Position of the next task to run. Each handler moves it on when it finishes; handlers that
     * catch an exception leave it unchanged, so the same task runs again next frame.
     */
    private static int taskIndex;

    /**
     * Number of queued tasks; when taskIndex reaches it, processLoadTask requests queuedState.
     */
    public static int taskCount;

    /**
     * State to enter once the loading queue drains; initLoadQueue resets it to -1.
     */
    public static int queuedState;

    /**
     * False only while forceRepaint is running its synchronous repaint.
     */
    public static boolean canRepaint;

    /** Initialize the game activity and its core engine services. */
    public GameScreen() {
        // resetState must run first because it nulls instance and thread; the assignments below
        // would be wiped if the order were reversed.
        resetState();
        instance = this;
        // The thread is only created here; startGame starts it.
        thread = new Thread(instance);
        // Making this canvas current on the MIDlet's display lets the platform deliver paint,
        // showNotify and hideNotify calls to it.
        Display.getDisplay(Entry.instance).setCurrent(instance);
    }

    /** Reset all persistent and transient variables to their defaults. */
    private static void resetState() {
        instance = null;
        frameStartTime = -1;
        frameElapsedMs = -1;
        stateTicks = -1;
        paused = false;
        inputLocked = false;
        ready = false;
        thread = null;
        running = true;
        currentState = -1;
        previousState = -1;
        pendingState = -1;
        // Room for 73 task codes; see enqueueTask.
        taskQueue = new int[73];
        taskIndex = 0;
        taskCount = 0;
        queuedState = -1;
        canRepaint = true;
        // Starts at 8 fps, which is a 125 ms frame.
        setFrameRate(8);
    }

    /** Open the external store URL specified in the configuration. */
    public static void openStoreUrl() {
        // platformRequest can throw, for example when the request cannot be handled. running is
        // cleared only when the call returns normally, and that makes the loop exit and destroy
        // the MIDlet.
        try {
            Entry.instance.platformRequest(GameConfig.storeUrl);
            running = false;
        } catch (Exception ex) {
        }
    }

    /** Pause the game loop when the canvas is hidden. */
    protected final void hideNotify() {
        // The guard makes stopSound run only on the first hide while unpaused.
        if (!paused) {
            paused = true;
            GameCanvas.stopSound();
        }
    }

    /**
     * Unlike hideNotify, this stops sound even when the game is already paused.
     */
    public static void pauseGame() {
        paused = true;
        GameCanvas.stopSound();
    }

    /** Recover the game loop when the canvas becomes visible. */
    protected final void showNotify() {
        // While paused the resume work waits; it runs on a later showNotify once paused has been
        // cleared, for example by a paint with no splash image.
        if (paused) {
            return;
        }
        if (!paused) {
            // With no loop thread, a new one is started. Otherwise the last sound is replayed, but
            // only when sound is on, the game is not loading, and the last sound is not -1, 0, 1
            // or 4.
            if (thread == null) {
                (thread = new Thread(this)).start();
            } else if (GameCanvas.soundOn && currentState != 0 && GameCanvas.lastPlayedSound != -1 && GameCanvas.lastPlayedSound != 4 && GameCanvas.lastPlayedSound != 0
                    && GameCanvas.lastPlayedSound != 1) {
                GameCanvas.playSound(GameCanvas.lastPlayedSound);
            }
            ScreenController.needsRedraw = true;
            GameConfig.redrawBackground = true;
            // Resetting the screen together with the redraw flags makes the whole view, and what
            // lies under a popup or menu, draw again after the canvas returns.
            ScreenController.markDirty(-1);
        }
    }

    /** Draw the current frame onto the supplied graphics context. */
    public final void paint(Graphics graphics) {
        // Every paint refreshes the activity time that run's three-second pause check reads.
        lastActivityTime = System.currentTimeMillis();
        if (paused) {

            // With no splash image the first paint while paused unpauses the game and draws
            // nothing. Otherwise it fills the screen with one colour and draws text id 3/93 at
            // (64, 80).
            if (GameConfig.splash == null) {
                paused = false;
                return;
            }
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(15645491);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            GameConfig.drawTextId(graphics, 3, 93, 64, 80, 1);
            return;
        }

        // In state 6, or while input is locked, only the strip below y = 160 is cleared to black;
        // the play area keeps its last contents.
        if (currentState == 6 || inputLocked) {
            graphics.setClip(0, 0, 800, 800);
            graphics.setColor(0);
            graphics.fillRect(0, 160, 800, 200);
            return;
        }
        switch (currentState) {
            case 3:
                fillBackground(graphics, 16777215);
                // Intro frames by tick: 0 to 14 show frame 2, 15 to 29 show frame 1, and 30
                // onwards show frame 0. At 8 fps each stage lasts about 1.9 s.
                if (stateTicks < 15) {
                    GameConfig.drawSprite(graphics, 30, 2, 64, 80, 0, 3);
                } else if (stateTicks < 30) {
                    GameConfig.drawSprite(graphics, 30, 1, 64, 80, 0, 3);
                } else {
                    GameConfig.drawSprite(graphics, 30, 0, 64, 80, 0, 3);
                }
                break;
            case 5:
                GameState.paint(graphics);
                break;
            case 0:
                fillBackground(graphics, 11141120);
                // Image 36 is itself one of the startup load tasks, so early loading frames draw
                // without it.
                if (GameConfig.images != null && GameConfig.images[36] != null) {
                    graphics.drawImage(GameConfig.images[36], 64, 80, 33);
                }
                graphics.setColor(0);
                graphics.fillRoundRect(16, 130, 96, 17, 15, 15);
                graphics.setColor(8917248);
                graphics.fillRoundRect(18, 132, 92, 13, 13, 13);
                graphics.setColor(0);
                graphics.fillRoundRect(20, 134, 88, 9, 11, 11);
                graphics.setColor(11141120);
                graphics.fillRoundRect(22, 136, 84, 5, 9, 9);
                graphics.setColor(15645491);
                // Progress bar width uses integer division first, and requires taskCount > 0.
                // startGame queues 13 tasks, so 84 / 13 = 6 and the bar grows 6 px per task,
                // reaching 78 px when taskIndex is 13.
                graphics.fillRoundRect(22, 136, 84 / taskCount * taskIndex, 5, 9, 9);
                break;
            case 4:
                ScreenController.paint(graphics);
                break;
            case 2:
                fillBackground(graphics, 11141120);
                // Rows start at y 67 and are rowSpacing(1) apart; the cursor sprite below is drawn
                // on row 0 or row 1 according to cursorIndex.
                for (int i = 0; i < menuItemIds.length; i++) {
                    GameConfig.drawTextId(graphics, 1, menuItemIds[i], 34, 67 + i * GameConfig.rowSpacing(1), 4);
                }
                if (ScreenController.cursorIndex == 0) {
                    GameConfig.drawSprite(graphics, 31, 0, 34, 68, 0, 8);
                } else {
                    GameConfig.drawSprite(graphics, 31, 0, 34, 68 + GameConfig.rowSpacing(1), 0, 8);
                }
                break;
            default:
                fillBackground(graphics, 11141120);
                break;
        }
        // Every unpaused paint outside state 6 ends by blacking an 800-wide strip from y 160 to
        // 360, below the 128x160 play area.
        graphics.setClip(0, 0, 800, 800);
        graphics.setColor(0);
        graphics.fillRect(0, 160, 800, 200);
    }

    /** Run the main game loop, limited by the configured frame rate. */
    public final void run() {
        try {
            while (running) {
                // run sets -1 while paused, so the first unpaused pass restarts the inactivity
                // timer instead of pausing again at once.
                if (lastActivityTime == -1) {
                    lastActivityTime = System.currentTimeMillis();
                }

                // When no paint has happened for more than 3000 ms, the loop pauses itself and
                // stops sound.
                if (System.currentTimeMillis() - lastActivityTime > 3000) {
                    paused = true;
                    GameCanvas.stopSound();
                }
                // While paused the loop spins on Thread.yield without sleeping, and no game state
                // advances. The 3 seconds are counted again from the resume.
                if (paused) {
                    lastActivityTime = -1;
                    Thread.yield();
                    continue;
                }
                // Frame timing starts here so that sleep time can be measured against the work
                // done below.
                frameStartTime = System.currentTimeMillis();
                ++stateTicks;

                // The counter restarts whenever 1000 ms have passed since lastSecondTime.
                ticksThisSecond++;
                if (frameStartTime - lastSecondTime >= 1000) {
                    ticksThisSecond = 0;
                    lastSecondTime = frameStartTime;
                }

                if (!inputLocked) {
                    switch (currentState) {
                        case 2:
                            // Any of these four actions advances cursorIndex and wraps it from 2
                            // back to 0, so with two rows each one toggles the selection.
                            // keyLatched stops a held key from moving the cursor every frame.
                            switch (GameCanvas.currentAction) {
                                case 50:
                                case 56:
                                case 1:
                                case 6:
                                    if (!GameCanvas.keyLatched) {
                                        ++ScreenController.cursorIndex;
                                    }
                                    if (ScreenController.cursorIndex > 1) {
                                        ScreenController.cursorIndex = 0;
                                    }
                                    break;
                                // Confirm: row 0 turns sound on and row 1 turns it off. The game
                                // then requests state 3 and resets the cursor, so the next screen
                                // starts on row 0.
                                case 53:
                                case 8:
                                    if (ScreenController.cursorIndex == 0) {
                                        GameCanvas.setSoundEnabled(true);
                                    } else {
                                        GameCanvas.setSoundEnabled(false);
                                    }
                                    setPendingState(3);
                                    ScreenController.cursorIndex = 0;
                                    break;
                            }
                            break;
                        case 4:
                            ScreenController.handleInput();
                            break;
                        case 5:
                            switch (GameState.mode) {
                                case 0:
                                    // Direction actions ask the hero to move 4 px from its origin,
                                    // passing 4 as the third argument; they are not latch-gated,
                                    // so they repeat every frame while held. From origin (60, 80),
                                    // action 2 targets (56, 80).
                                    switch (GameCanvas.currentAction) {
                                        case 1:
                                        case 50:
                                            GameState.hero.startMove(GameState.hero.originX, GameState.hero.originY - 4, 4);
                                            break;
                                        case 52:
                                        case 2:
                                            GameState.hero.startMove(GameState.hero.originX - 4, GameState.hero.originY, 4);
                                            break;
                                        case 5:
                                        case 54:
                                            GameState.hero.startMove(GameState.hero.originX + 4, GameState.hero.originY, 4);
                                            break;
                                        case 6:
                                        case 56:
                                            GameState.hero.startMove(GameState.hero.originX, GameState.hero.originY + 4, 4);
                                            break;
                                        case 53:
                                        case 8:
                                            // Confirm acts only on a fresh press and when
                                            // hero.action is not 4. In hard mode, a focus in mode
                                            // 2 is captured and any other case defeats the hero.
                                            // Otherwise, focus mode 1 runs its script, mode 2 is
                                            // captured, and any other mode does nothing.
                                            if (!GameCanvas.keyLatched && GameState.hero.action != 4) {
                                                if (GameState.hardMode) {
                                                    if (GameState.focus != null && GameState.focus.mode == 2) {
                                                        GameState.hero.capture(GameState.focus);
                                                    } else {
                                                        GameState.hero.defeat();
                                                    }
                                                } else if (GameState.focus != null) {
                                                    switch (GameState.focus.mode) {
                                                        case 1:
                                                            ScriptEngine.handleEntity(GameState.focus);
                                                            break;
                                                        case 2:
                                                            GameState.hero.capture(GameState.focus);
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        case 0:
                                            // Action 0 means no key: a hero in action 2 settles
                                            // once the key is released.
                                            if (GameState.hero.action == 2) {
                                                GameState.hero.settle();
                                            }
                                            break;
                                        case -6:
                                            ScreenController.openScreen(120);
                                            break;
                                        case -7:
                                            ScreenController.openScreen(101);
                                            break;
                                    }
                                    break;
                                // In modes 10 and 11 the only key handled is -7, on a fresh press,
                                // which opens screen 100.
                                case 10:
                                case 11:
                                    switch (GameCanvas.currentAction) {
                                        case -7:
                                            if (!GameCanvas.keyLatched) {
                                                ScreenController.openScreen(100);
                                            }
                                            break;
                                    }
                                    break;
                                // The three minigame modes handle their own keys.
                                case 50:
                                    ChapterScene.handleInput();
                                    break;
                                case 51:
                                    PipePuzzle.handleKey();
                                    break;
                                case 52:
                                    PaddleGame.handleKey();
                                    break;
                            }
                            break;
                    }
                }
                // The first frame of a press sets the latch, so latch-gated handlers act once per
                // press. Within this class only clearKeyState resets it.
                if (GameCanvas.currentAction != 0 && !GameCanvas.keyLatched) {
                    GameCanvas.keyLatched = true;
                }
                // A pending change is applied after input and before updates, so the new state's
                // update runs this same frame with stateTicks at 0. A value of -1 leaves the state
                // unchanged.
                changeState(pendingState);
                if (!inputLocked) {

                    stateSwitch: switch (currentState) {
                        case 3:
                            // The intro lasts until tick 46; the request is applied on the next
                            // frame, about 5.9 s after entering state 3 at 8 fps.
                            if (stateTicks > 45) {
                                setPendingState(4);
                            }
                            break;
                        case 0:
                            // One task per frame lets the loading screen repaint its progress
                            // between tasks.
                            processLoadTask();
                            break;
                        case 4:
                            ScreenController.update();
                            break;
                        case 5:
                            // Modes 0, 10 and 11 fall through to the letterbox and sprite steps
                            // below. Minigame modes set 10 fps and leave the outer switch;
                            // changeState puts the rate back to 8 on the next state change.
                            switch (GameState.mode) {
                                case 0:
                                    break;
                                case 10:
                                case 11:
                                    ScriptEngine.tick();
                                    break;
                                case 50:
                                    setFrameRate(10);
                                    ChapterScene.update();
                                    break stateSwitch;
                                case 51:
                                    setFrameRate(10);
                                    PipePuzzle.updateGame();
                                    break stateSwitch;
                                case 52:
                                    setFrameRate(10);
                                    PaddleGame.updateGame();
                                    break stateSwitch;
                                default:
                                    break stateSwitch;
                            }
                            // Move the letterbox towards its target height by two pixels per frame.
                            if (GameState.letterboxHeight < GameState.letterboxTarget) {
                                // Example: height 5 and target 8 go to 7, then to 9, which is
                                // clamped to 8.
                                if ((GameState.letterboxHeight += 2) > GameState.letterboxTarget) {
                                    GameState.letterboxHeight = GameState.letterboxTarget;
                                }
                            } else if (GameState.letterboxHeight > GameState.letterboxTarget) {
                                if ((GameState.letterboxHeight -= 2) < GameState.letterboxTarget) {
                                    GameState.letterboxHeight = GameState.letterboxTarget;
                                }
                            }
                            // The sign of scrollY flips every frame, so its magnitude holds while
                            // its direction alternates.
                            GameState.scrollY = -GameState.scrollY;
                            // Sprite group 2 is processed before group 0 each frame.
                            GameState.processSprites(2, -1, null, null);
                            GameState.processSprites(0, -1, null, null);
                            break;
                    }

                }
                // serviceRepaints blocks until paint has run, so the frame is drawn before timing
                // is measured; it is skipped while paused.
                repaint();
                if (!paused) {
                    serviceRepaints();
                }
                // Sleeps for the rest of the frame: with a 125 ms delay and 40 ms of work, it
                // sleeps 85 ms. A frame longer than the delay goes on without sleeping.
                if ((frameElapsedMs = (int) (System.currentTimeMillis() - frameStartTime)) < frameDelayMs) {
                    Thread.sleep(frameDelayMs - frameElapsedMs);
                }
            }
            // Reached only when running is cleared. An exception in any frame leaves the loop
            // through the catch and skips these shutdown calls.
            GameCanvas.stopSound();
            Entry.instance.destroyApp(true);
            Entry.instance.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    /** Queue game startup work and enter the loading state. */
    public static final void startGame() {

        // Must run once, after the constructor has created the thread; starting the same Thread
        // twice throws IllegalThreadStateException.
        thread.start();
        // initLoadQueue puts the sprite-release task first. Task 60 then initialises GameConfig,
        // ScriptEngine, GameState and ScreenController, and the rest load images, data, the
        // session (71), sounds (64), frame tables (65) and the layout (66): 13 tasks in all.
        initLoadQueue();
        enqueueTask(60);
        enqueueTask(32);
        enqueueTask(33);
        enqueueTask(30);
        enqueueTask(31);
        enqueueTask(62);
        enqueueTask(34);
        enqueueTask(36);
        enqueueTask(71);
        enqueueTask(64);
        enqueueTask(65);
        enqueueTask(66);

        // Loading starts next frame and leads to the sound menu, because queuedState is set to 2
        // below.
        setPendingState(0);
        // Preselects the menu row that matches the current sound setting: row 0 confirms sound on,
        // row 1 sound off.
        if (GameCanvas.soundOn) {
            ScreenController.cursorIndex = 0;
        } else {
            ScreenController.cursorIndex = 1;
        }
        queuedState = 2;
    }

    /** Stop the running game loop. */
    public static final void stopGame() {
        running = false;
    }

    /** Set the target frame rate and recompute frame delay. */
    public static final void setFrameRate(int fps) {
        // fps must be non-zero; 0 throws ArithmeticException. The result is truncated, so 3 fps
        // gives 333 ms.
        frameDelayMs = 1000 / (frameRate = fps);
    }

    /** Load session-level state from RMS when it exists. */
    private static boolean loadSession() {
        boolean status = false;
        // The field order below must match saveSession field for field; a change to one side
        // without the other misreads every later field.
        byte[] data = GameConfig.loadRecord("JTSDefaults");
        if (data != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);
            try {
                try {
                    // readByte sign-extends, so a profile of -1 saved as the byte 0xFF reads back
                    // as -1.
                    profile = dataIn.readByte();
                    GameCanvas.soundOn = dataIn.readBoolean();
                    GameState.codeBonus = dataIn.readShort();
                    slot0Used = dataIn.readBoolean();
                    slot0Name = dataIn.readUTF();
                    slot1Used = dataIn.readBoolean();
                    slot1Name = dataIn.readUTF();
                    slot2Used = dataIn.readBoolean();
                    slot2Name = dataIn.readUTF();
                    GameState.hintShownProfile0 = dataIn.readBoolean();
                    ChapterScene.hintShownProfile0 = dataIn.readBoolean();
                    PipePuzzle.hintShownProfile0 = dataIn.readBoolean();
                    PaddleGame.hintShownProfile0 = dataIn.readBoolean();
                    GameState.hardModeHintShownProfile0 = dataIn.readBoolean();
                    GameState.hintShownProfile1 = dataIn.readBoolean();
                    ChapterScene.hintShownProfile1 = dataIn.readBoolean();
                    PipePuzzle.hintShownProfile1 = dataIn.readBoolean();
                    PaddleGame.hintShownProfile1 = dataIn.readBoolean();
                    GameState.hardModeHintShownProfile1 = dataIn.readBoolean();
                    GameState.hintShownProfile2 = dataIn.readBoolean();
                    ChapterScene.hintShownProfile2 = dataIn.readBoolean();
                    PipePuzzle.hintShownProfile2 = dataIn.readBoolean();
                    PaddleGame.hintShownProfile2 = dataIn.readBoolean();
                    GameState.hardModeHintShownProfile2 = dataIn.readBoolean();
                    int vol;
                    // A stored volume of 0 is treated as absent and leaves GameCanvas.volume
                    // unchanged.
                    if ((vol = dataIn.readInt()) != 0) {
                        GameCanvas.volume = vol;
                    }
                    new StringBuffer().append("Read Session, profile: ").append(profile).append(", audio: ")
                            .append(GameCanvas.soundOn).toString();

                } finally {
                    dataIn.close();
                    byteIn.close();
                }
            } catch (Exception ex) {
                new StringBuffer().append("Couldn't properly load the session: ").append(ex.toString()).toString();
            }
            // True whenever a record exists, even if reading it failed part way.
            status = true;
        } else {
            // With no record, the core fields get defaults and are saved at once, so the record
            // exists next time. Hint flags and volume keep their current values and are saved as
            // they are. The method returns false in this case.
            profile = -1;
            GameCanvas.soundOn = false;
            GameState.codeBonus = 0;
            slot0Used = false;
            slot0Name = "";
            slot1Used = false;
            slot1Name = "";
            slot2Used = false;
            slot2Name = "";
            new StringBuffer().append("No session found, defaulting to profile: ").append(profile).append(", audio: ")
                    .append(GameCanvas.soundOn).toString();
            saveSession();
        }
        return status;
    }

    /** Save session-level state to RMS. */
    public static final void saveSession() {
        ByteArrayOutputStream byteOut;
        DataOutputStream dataOut = new DataOutputStream(byteOut = new ByteArrayOutputStream());
        try {
            try {
                // write stores only the low 8 bits of profile, which is enough for -1 to 2.
                dataOut.write(profile);
                dataOut.writeBoolean(GameCanvas.soundOn);
                // GameState.codeBonus is stored as a short and is truncated to 16 bits.
                dataOut.writeShort(GameState.codeBonus);
                dataOut.writeBoolean(slot0Used);
                // writeUTF throws NullPointerException for a null name, and the catch below then
                // skips the save, so slot names must not be null.
                dataOut.writeUTF(slot0Name);
                dataOut.writeBoolean(slot1Used);
                dataOut.writeUTF(slot1Name);
                dataOut.writeBoolean(slot2Used);
                dataOut.writeUTF(slot2Name);
                dataOut.writeBoolean(GameState.hintShownProfile0);
                dataOut.writeBoolean(ChapterScene.hintShownProfile0);
                dataOut.writeBoolean(PipePuzzle.hintShownProfile0);
                dataOut.writeBoolean(PaddleGame.hintShownProfile0);
                dataOut.writeBoolean(GameState.hardModeHintShownProfile0);
                dataOut.writeBoolean(GameState.hintShownProfile1);
                dataOut.writeBoolean(ChapterScene.hintShownProfile1);
                dataOut.writeBoolean(PipePuzzle.hintShownProfile1);
                dataOut.writeBoolean(PaddleGame.hintShownProfile1);
                dataOut.writeBoolean(GameState.hardModeHintShownProfile1);
                dataOut.writeBoolean(GameState.hintShownProfile2);
                dataOut.writeBoolean(ChapterScene.hintShownProfile2);
                dataOut.writeBoolean(PipePuzzle.hintShownProfile2);
                dataOut.writeBoolean(PaddleGame.hintShownProfile2);
                dataOut.writeBoolean(GameState.hardModeHintShownProfile2);
                dataOut.writeInt(GameCanvas.volume);
                dataOut.flush();
                // The record is written only after every field has been serialised; an exception
                // before this point leaves the stored record as it was.
                GameConfig.saveRecord(byteOut.toByteArray(), "JTSDefaults");
            } finally {
                dataOut.close();
                byteOut.close();
            }
        } catch (Exception ex) {
            new StringBuffer().append("Couldn't properly save the session: ").append(ex.toString()).toString();
        }
    }

    /** Save the current game slot, including world data and shared persistent flags. */
    public static final void saveSlot(int slot, String name) {
        // profile is set before the saves below run. A slot outside 0 to 2 still changes profile
        // but no slot flag or name.
        profile = slot;
        switch (slot) {
            case 0:
                slot0Used = true;
                slot0Name = name;
                break;
            case 1:
                slot1Used = true;
                slot1Name = name;
                break;
            case 2:
                slot2Used = true;
                slot2Name = name;
                break;
        }
        // Four passes, one for each scriptId from 0 to 3; each resets GameState first, then saves.
        for (int i = 0; i < 4; i++) {
            GameState.reset();
            ScriptEngine.scriptId = i;
            GameState.saveGame();
        }
        // The script engine is reset after the loop, and saveSession then stores the slot's new
        // used flag and name.
        ScriptEngine.reset();
        saveSession();
    }

    /** Delete the selected game slot and reset its stored profile state. */
    public static final void clearSlot(int slot) {
        // Deletes the slot's main record, named "JTS" plus the slot, for example "JTS1".
        GameConfig.deleteRecord(new StringBuffer().append("JTS").append(slot).toString());
        profile = slot;
        switch (slot) {
            case 0:
                slot0Used = false;
                slot0Name = "";
                break;
            case 1:
                slot1Used = false;
                slot1Name = "";
                break;
            case 2:
                slot2Used = false;
                slot2Name = "";
                break;
        }
        // profile holds the slot here, so for slot 1 the deleted records are "JTS_p_1_c_0" to
        // "JTS_p_1_c_3".
        for (int i = 0; i < 4; i++) {
            GameConfig.deleteRecord(new StringBuffer().append("JTS_p_").append(profile).append("_c_").append(i).toString());
        }
        // Whichever slot was cleared, profile is saved as 0.
        profile = 0;
        saveSession();
    }

    /** Clear the current keypad action and the key latch. */
    public static final void clearKeyState() {
        // After this the next pressed action counts as a fresh press for every latch-gated
        // handler.
        GameCanvas.currentAction = 0;
        GameCanvas.keyLatched = false;
    }

    /** Schedule a state change for the next frame. */
    public static final void setPendingState(int state) {
        // A request for the current state is ignored and leaves any earlier request in place;
        // otherwise later calls in the same frame overwrite earlier ones.
        if (state != currentState) {
            pendingState = state;
        }
    }

    /** Switch to a new state and apply its initialization side effects. */
    public static final void changeState(int state) {
        // -1 means nothing is pending, so run can call this every frame.
        if (state != -1) {
            previousState = currentState;
            currentState = state;
            pendingState = -1;
            stateTicks = 0;
            // Each change marks the whole screen dirty and resets to 8 fps, so the minigames' 10
            // fps holds only while their update sets it each frame.
            ScreenController.markDirty(-1);
            setFrameRate(8);
            // Entering the loading state always silences audio.
            if (currentState == 0) {
                GameCanvas.stopSound();
            }
            // Entering state 4 on screen 10 plays that screen's cue, which is sound 2 in
            // playStateSound.
            if (currentState == 4 && ScreenController.currentScreen == 10) {
                playStateSound(currentState);
            }
        }
    }

    /** Queue newly activated sprite resources for incremental loading. */
    public static final void queueUnloadedSprites() {
        // Scans indexes 55 down to 0 and queues, in that order, every image flagged 1 that is not
        // loaded; the index itself is the task code.
        for (int i = 55; i >= 0; i--) {
            if (GameConfig.imageFlags[i] == 1 && GameConfig.images[i] == null) {
                enqueueTask(i);
            }
        }
    }

    /** Append a resource load task to the startup queue. */
    public static final void enqueueTask(int task) {
        // Stores the code and then increments taskCount; no bounds check is made against the
        // 73-slot array.
        taskQueue[taskCount++] = task;
    }

    /** Process one queued loading task for the startup transition. */
    private static void processLoadTask() {
        // Runs the single task at taskIndex. When it finishes it moves on, and the check at the
        // end requests queuedState once the queue is drained.
        switch (taskQueue[taskIndex]) {

            case 60:
                GameConfig.init();
                // Allocates script slot storage as 5 groups of 16 entries of 5 bytes; task 70
                // walks this shape.
                ScriptEngine.slots = new byte[5][16][5];
                ScriptEngine.reset();
                GameState.init();
                ScreenController.init();
                ChapterScene.yieldThread();
                PipePuzzle.yieldThread();
                PaddleGame.yieldThread();
                Thread.yield();
                System.gc();
                ++taskIndex;
                break;
            case 62:
                GameConfig.loadAll();
                System.gc();
                ++taskIndex;
                break;
            case 64:
                // Loads sounds 0 to 5.
                for (int i = 0; i < 6; i++) {
                    GameCanvas.loadSound(i);
                }
                System.gc();
                ++taskIndex;
                break;
            case 65:
                // Frame tables are loaded for resources 0 to 23, 30 to 36, 40 to 49 and 50 to 55;
                // 24 to 29 and 37 to 39 are left out.
                for (int i = 0; i < 24; i++) {
                    GameConfig.setFrameTable(i, GameConfig.loadResource("/pf" + i, 0));
                }
                for (int i = 30; i < 37; i++) {
                    GameConfig.setFrameTable(i, GameConfig.loadResource("/pf" + i, 0));
                }
                for (int i = 40; i < 50; i++) {
                    GameConfig.setFrameTable(i, GameConfig.loadResource("/pf" + i, 0));
                }
                for (int i = 50; i < 56; i++) {
                    GameConfig.setFrameTable(i, GameConfig.loadResource("/pf" + i, 0));
                }
                System.gc();
                ++taskIndex;
                break;
            case 66:
                // Section 1 of "/pf66" holds the layout records that loadLevel reads.
                ScreenController.loadRecords(GameConfig.loadTable("/pf66")[0][1]);
                // The records must be loaded before loadLevel reads them.
                ScreenController.loadLevel(0, null);
                System.gc();
                ++taskIndex;
                break;
            // Draws the chapter image in a 5 by 6 grid of 28 px cells. Each cell is clipped to
            // itself and draws the image anchored at its top-left (anchor 20 is TOP|LEFT), so cell
            // (2, 3) clips to (56, 84, 28, 28) and shows the image's top-left 28 px square there.
            // On an exception the task runs again next frame.
            case 67:
                try {
                    byte[] bytes = GameConfig.loadResource("/pf" + (40 + GameState.chapter), 1);
                    Image image = Image.createImage(bytes, 0, bytes.length);
                    for (int ii = 0; ii < 5; ii++) {
                        for (int j = 0; j < 6; j++) {
                            GameState.screenGraphics.setClip(ii * 28, j * 28, 28, 28);
                            GameState.screenGraphics.drawImage(image, ii * 28, j * 28, 20);
                        }
                    }
                    System.gc();
                    ++taskIndex;
                } catch (Exception ex) {
                }
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 14:
            case 12:
            case 13:
            case 7:
            case 17:
            case 8:
            case 18:
            case 9:
            case 19:
            case 10:
            case 20:
            case 11:
            case 21:
            case 15:
            case 22:
            case 23:
            case 51:
            case 0:
            case 50:
            case 1:
            case 52:
            case 2:
            case 3:
            case 4:
            case 16:
            case 5:
            case 6:
                new StringBuffer().append("Loading sprite PNG for resource: ").append(taskQueue[taskIndex]).toString();
                // Some resources share the image of another one; 23 has no image.
                int resource = taskQueue[taskIndex];
                // Resources 11 and 13 load image 12, 15 loads 14 and 22 loads 21. 23 loads
                // nothing, but the task still counts as done.
                switch (resource) {
                    case 11:
                        resource = 12;
                        break;
                    case 13:
                        resource = 12;
                        break;
                    case 15:
                        resource = 14;
                        break;
                    case 22:
                        resource = 21;
                        break;
                    case 23:
                        resource = -1;
                        break;
                }
                if (resource != -1) {
                    // Resources 35 and 36 go through loadSprite; all others load their "/pf" data
                    // with argument 1.
                    if (resource == 35 || resource == 36) {
                        GameConfig.loadSprite(resource);
                    } else {
                        GameConfig.loadImageData(resource, GameConfig.loadResource("/pf" + resource, 1));
                    }
                }
                ++taskIndex;
                break;
            // Loads image 53, draws a scene into GameState.screenGraphics using ChapterScene
            // geometry, and then frees the image, so only the drawn result remains.
            case 53:
                try {
                    GameConfig.loadImageData(53, GameConfig.loadResource("/pf53", 1));
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                    int x1 = 46;
                    int x2 = 69;
                    int x3 = x1 - ChapterScene.barSize;
                    int x4 = x2 - ChapterScene.barSize;
                    ScreenController.drawLayers(GameState.screenGraphics);
                    GameCanvas.resetClip(GameState.screenGraphics);
                    GameState.screenGraphics.setColor(1532784);
                    GameState.screenGraphics.fillTriangle(0, ChapterScene.barX, 23, ChapterScene.barX, 0, ChapterScene.barX + 23);
                    GameCanvas.setClipRect(GameState.screenGraphics, 0, ChapterScene.barX, ChapterScene.barY, ChapterScene.barSize);
                    // Three slanted strips 46 px apart: the top edges span 46 to 69, 92 to 115 and
                    // 138 to 161, and each bottom edge is shifted left by barSize at y 160.
                    for (int i = 0; i < 3; i++) {
                        GameState.screenGraphics.fillTriangle(x1, ChapterScene.barX, x2, ChapterScene.barX, x3, 160);
                        GameState.screenGraphics.fillTriangle(x2, ChapterScene.barX, x3, 160, x4, 160);
                        x1 += 46;
                        x2 += 46;
                        x3 += 46;
                        x4 += 46;
                    }
                    GameCanvas.resetClip(GameState.screenGraphics);
                    GameState.screenGraphics.setColor(1856092);
                    GameState.screenGraphics.fillTriangle(10, 0, 20, 0, 28, ChapterScene.barX);
                    GameState.screenGraphics.fillTriangle(20, 0, 28, ChapterScene.barX, 98, ChapterScene.barX);
                    GameState.screenGraphics.setColor(3444893);
                    GameState.screenGraphics.fillArc(ChapterScene.cursorX - 40, ChapterScene.cursorY + 20, 80, 18, 0, 360);
                    GameState.screenGraphics.setColor(145728);
                    GameState.screenGraphics.fillRect(23, 0, 2, ChapterScene.barX);
                    GameState.screenGraphics.fillRect(ChapterScene.barY - 23, 0, 2, ChapterScene.barX);
                    GameState.screenGraphics.fillRect(0, ChapterScene.barX, ChapterScene.barY, 2);
                    // Dots every 10 px from y 10 up to, but not including, barX, on two columns at
                    // x 29 and barY - 17.
                    for (int y1 = 10; y1 < ChapterScene.barX; y1 += 10) {
                        GameState.screenGraphics.fillArc(29, y1, 4, 4, 0, 360);
                        GameState.screenGraphics.fillArc(ChapterScene.barY - 23 + 6, y1, 4, 4, 0, 360);
                    }
                    GameConfig.drawFrame(GameState.screenGraphics, 53, ChapterScene.labelFrame, ChapterScene.buttonX, ChapterScene.buttonY, 0);
                    // Only the drawing on screenGraphics is kept; dropping the image frees its
                    // memory before the collection below.
                    GameConfig.images[53] = null;
                    System.gc();
                    ++taskIndex;
                } catch (Exception ex) {
                }
                break;
            case 54:
                try {
                    // Same as task 53 without the extra shapes: image 54 is loaded, layers are
                    // drawn, and the image is freed.
                    GameConfig.loadImageData(54, GameConfig.loadResource("/pf54", 1));
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                    ScreenController.drawLayers(GameState.screenGraphics);
                    GameConfig.images[54] = null;
                    System.gc();
                    ++taskIndex;
                } catch (Exception ex) {
                }
                break;
            case 55:
                try {
                    // Same pattern for image 55.
                    GameConfig.loadImageData(55, GameConfig.loadResource("/pf55", 1));
                    GameState.screenGraphics.setClip(0, 0, 128, 160);
                    ScreenController.drawLayers(GameState.screenGraphics);
                    GameConfig.images[55] = null;
                    System.gc();
                    ++taskIndex;
                } catch (Exception ex) {
                }
                break;
            case 68:
            case 69:
                // Loads image 40 + chapter + 5 for the duration of this task; it is nulled again
                // before the chapter image itself is loaded.
                GameConfig.loadImageData(40 + GameState.chapter + 5, GameConfig.loadResource("/pf" + (40 + GameState.chapter + 5), 1));
                int chapter = GameState.chapter;
                int entryNumber = -1;
                // Each level entry holds id, layer, x, y, isRoad, transform, flags and two more
                // values passed to drawTrail. Entries are handled from last to first.
                for (int i = LevelData.levelData[chapter].length - 1; i >= 0; i--) {
                    short id = LevelData.levelData[chapter][i][0];
                    short layer = LevelData.levelData[chapter][i][1];
                    // (id << 2) + (id << 1) is id * 6, one 6-byte record per id: id 5 gives offset
                    // 30, so width is byte 34 and height byte 35, read unsigned with & 0xFF.
                    int offSet = (id << 2) + (id << 1);
                    short dataX = LevelData.levelData[chapter][i][2];
                    short dataY = LevelData.levelData[chapter][i][3];
                    short isRoad = LevelData.levelData[chapter][i][4];
                    short transform = LevelData.levelData[chapter][i][5];
                    short flags = LevelData.levelData[chapter][i][6];
                    // Entries with layer 2 and id 16 are numbered in order; only the one whose
                    // number matches scriptId is placed, and it is skipped when that chapter's
                    // bonus is already taken.
                    if (layer == 2 && id == 16) {
                        ++entryNumber;
                        if (entryNumber == ScriptEngine.scriptId) {
                            if (GameState.bonusTaken[chapter] == 1) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    int spriteNum = 0;
                    switch (layer) {
                        case 0:
                            // Layer 0 uses image 40 + chapter for road entries and 45 + chapter
                            // for others; layer 2 uses 34, and any other layer uses 0.
                            spriteNum = isRoad == 0 ? 40 + GameState.chapter + 5 : 40 + GameState.chapter;
                            break;
                        case 2:
                            spriteNum = 34;
                            break;
                    }
                    int width = (GameConfig.spriteData[spriteNum][offSet + 4] & 0xFF);
                    int height = (GameConfig.spriteData[spriteNum][offSet + 5] & 0xFF);
                    // Flag bit 3 (value 8) mirrors the x anchor: with dataX 10 and width 20, the
                    // anchor is 10 + 10 = 20 when clear and 10 + 118 = 128 when set. Bit 5 (value
                    // 32) adds 160 to y instead of the height.
                    int anX = dataX + (((flags & 1 << 3) != 0) ? (128 - (width >> 1)) : (width >> 1));
                    int anY = dataY + (((flags & 1 << 5) != 0) ? (160) : (height));
                    // Entries with isRoad 0 are drawn with drawTrail, whose final argument is true
                    // here; every other entry becomes a sprite.
                    if (isRoad == 0) {
                        GameState.drawTrail(id, anX, anY, LevelData.levelData[chapter][i][7], LevelData.levelData[chapter][i][8], transform, true);
                    } else {
                        GameState.spawnSprite(id, layer, 0, anX, anY, isRoad, -1, transform);
                    }

                }

                // Task 69 keeps the current placements; 68 resets them.
                if (taskQueue[taskIndex] != 69) {
                    GameState.resetPlacements();
                }
                // Placement 0 is spawned with argument 0 from placements[0]; each later one i uses
                // argument 1 and reads placements[i * 5], so i = 2 reads placements[10].
                GameState.placedSprites[0] = GameState.spawnSprite(GameState.placedTypes[0], 1, 0, GameState.placements[0][0], GameState.placements[0][1], 100, GameState.placements[0][2], 0);
                for (int i = 1; i < GameState.placedCount; i++) {
                    GameState.placedSprites[i] = GameState.spawnSprite(GameState.placedTypes[i], 1, 1, GameState.placements[i * 5][0], GameState.placements[i * 5][1], 100, GameState.placements[i
                            * 5][2], 0);
                }

                // Spawns each script slot of the current chapter whose type (byte 4) and id (byte
                // 0) are both set, at ScriptEngine.getTableX(i) and getTableY(i).
                for (int i = ScriptEngine.slots[chapter].length - 1; i >= 0; --i) {
                    byte scriptType;
                    byte id;
                    if ((scriptType = ScriptEngine.slots[chapter][i][4]) != -1 && (id = ScriptEngine.slots[chapter][i][0]) != -1) {
                        GameState.createSprite(id, ScriptEngine.slots[chapter][i][1], ScriptEngine.slots[chapter][i][2], ScriptEngine.getTableX(i), ScriptEngine.getTableY(i), 100,
                                ScriptEngine.slots[chapter][i][3], 0, scriptType);
                    }
                }

                // In hard mode, a chapter equal to GameState.lastKey gets one extra sprite of type
                // 8 at a random position from randomRange(17, 111) and randomRange(46, 160).
                if (GameState.hardMode) {
                    if (GameState.chapter == GameState.lastKey) {
                        GameState.spawnSprite(8, 1, 29, GameConfig.randomRange(17, 111), GameConfig.randomRange(46, 160), 200, 0, 0);
                    }
                }
                GameState.spawnTop(2);
                GameState.pickFocus();

                // The temporary image is dropped and memory collected before the chapter image
                // loads with argument 2. Flag 1 keeps that image through releaseUnusedSprites.
                GameConfig.images[40 + GameState.chapter + 5] = null;

                System.gc();
                GameConfig.loadImageData(40 + GameState.chapter, GameConfig.loadResource("/pf" + (40 + GameState.chapter), 2));
                GameConfig.imageFlags[40 + GameState.chapter] = 1;
                ++taskIndex;
                break;
            // Task 70 redraws only layer 0 entries with isRoad 0, passing false to drawTrail, and
            // spawns no sprites from level data.
            case 70:
                GameConfig.loadImageData(40 + GameState.chapter + 5, GameConfig.loadResource("/pf" + (40 + GameState.chapter + 5), 1));
                int ch = GameState.chapter;
                for (int ii = LevelData.levelData[ch].length - 1; ii >= 0; ii--) {
                    short id = LevelData.levelData[ch][ii][0];
                    short layer = LevelData.levelData[ch][ii][1];
                    int offSet = (id << 2) + (id << 1);
                    short dataX = LevelData.levelData[ch][ii][2];
                    short dataY = LevelData.levelData[ch][ii][3];
                    short isRoad = LevelData.levelData[ch][ii][4];
                    short transform = LevelData.levelData[ch][ii][5];
                    short flags = LevelData.levelData[ch][ii][6];
                    if (layer != 0 || isRoad != 0) {
                        continue;
                    }
                    int spriteNum = 40 + GameState.chapter + 5;
                    int width = (GameConfig.spriteData[spriteNum][offSet + 4] & 0xFF);
                    int height = (GameConfig.spriteData[spriteNum][offSet + 5] & 0xFF);
                    int anX = dataX + (((flags & 1 << 3) != 0) ? (128 - (width >> 1)) : (width >> 1));
                    int anY = dataY + (((flags & 1 << 5) != 0) ? (160) : (height));
                    GameState.drawTrail(id, anX, anY, LevelData.levelData[ch][ii][7], LevelData.levelData[ch][ii][8], transform, false);
                }

                GameConfig.images[40 + GameState.chapter + 5] = null;
                System.gc();

                GameConfig.loadImageData(40 + GameState.chapter, GameConfig.loadResource("/pf" + (40 + GameState.chapter), 2));
                GameConfig.imageFlags[40 + GameState.chapter] = 1;

                // For every script slot in all 5 groups whose type is -1, a marker is spawned from
                // the slot id and removed again at once.
                for (int i = 0; i < 5; ++i) {
                    for (int ii = 0; ii < 16; ++ii) {
                        if (ScriptEngine.slots[i][ii][4] == -1) {
                            GameState.removeSprite(GameState.spawnMarker(ScriptEngine.slots[i][ii][0]));
                        }
                    }
                }
                GameState.spawnTop(2);
                GameState.pickFocus();

                System.gc();

                ++taskIndex;
                break;
            case 71:
                // GameState is reset before the session is read; the return value of loadSession
                // is not used.
                GameState.reset();
                loadSession();
                ++taskIndex;
                break;
            case 72:
                // Plays the cue that belongs to queuedState, using playStateSound's mapping.
                playStateSound(queuedState);
                ++taskIndex;
                break;
            case Short.MAX_VALUE:
                // initLoadQueue queues this task first, so each load sequence starts by dropping
                // images flagged 0.
                releaseUnusedSprites();
                ++taskIndex;
                break;
        }
        // Once drained, the check repeats every frame: the next slot holds -1, which matches no
        // case, so the queued state is requested again. A queuedState of -1 requests nothing.
        if (taskIndex == taskCount) {
            System.gc();
            setPendingState(queuedState);
        }
    }

    /** Reset the startup loading queue for a fresh transition sequence. */
    public static final void initLoadQueue() {
        // Clears every slot to -1 so that stale codes from an earlier sequence cannot run.
        for (int i = taskQueue.length - 1; i >= 0; i--) {
            taskQueue[i] = -1;
        }
        taskIndex = (taskCount = 0);
        queuedState = -1;
        // The release task is always first, so taskCount is 1 after this call.
        enqueueTask(Short.MAX_VALUE);
    }

    /** Play the audio cue that matches the given state. */
    public static final void playStateSound(int state) {
        // In state 4, screens 10 and 160 play sound 2 and screen 170 plays sound 4. On screen 180
        // with popupMode 5, sound 1 plays when the scene is finished and sound 0 otherwise. In
        // state 5, modes 0, 10 and 11 play sound 5 and the minigame modes play sound 3; any other
        // case plays nothing.
        switch (state) {
            case 4:
                switch (ScreenController.currentScreen) {
                    case 10:
                    case 160:
                        GameCanvas.playSound(2);
                        break;
                    case 170:
                        GameCanvas.playSound(4);
                        break;
                    case 180:
                        switch (GameConfig.popupMode) {
                            case 5:
                                if (GameState.isSceneFinished()) {
                                    GameCanvas.playSound(1);
                                } else {
                                    GameCanvas.playSound(0);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 5:
                switch (GameState.mode) {
                    case 0:
                    case 10:
                    case 11:
                        GameCanvas.playSound(5);
                        break;
                    case 50:
                    case 51:
                    case 52:
                        GameCanvas.playSound(3);
                        break;
                }
                break;
        }
    }

    /** Reset temporary image flags used by load bookkeeping. */
    public static final void resetSpriteFlags() {
        // Clears flags 0 to 55 except 31, 33, 34, 35 and 36, so those images survive the next
        // releaseUnusedSprites.
        for (int i = 55; i >= 0; i--) {
            if (i != 35 && i != 36 && i != 31 && i != 33 && i != 34) {
                GameConfig.imageFlags[i] = 0;
            }
        }
    }

    /** Release inactive sprite resources to recover RAM. */
    private static void releaseUnusedSprites() {
        // Drops every loaded image whose flag is 0, then collects memory so the freed images can
        // be reclaimed.
        for (int i = 55; i >= 0; i--) {
            if (GameConfig.images[i] != null && GameConfig.imageFlags[i] == 0) {
                GameConfig.images[i] = null;
            }
        }
        System.gc();
    }

    /** Fill the 128x160 play area with the given colour, keeping the current colour. */
    public static final void fillBackground(Graphics graphics, int colour) {
        int oldColour = graphics.getColor();
        // The clip is reset first so that a clip left by earlier drawing cannot shrink the fill;
        // the clip stays reset afterwards.
        GameCanvas.resetClip(graphics);
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(oldColour);
    }

    /** Force an immediate repaint and flush pending drawing work. */
    public static final void forceRepaint() {
        // serviceRepaints blocks until paint returns, so canRepaint is false for exactly the
        // duration of that paint.
        canRepaint = false;
        instance.repaint();
        instance.serviceRepaints();
        canRepaint = true;
    }

    /** Size changes are ignored. */
    protected final void sizeChanged(int w, int h) {}

}
