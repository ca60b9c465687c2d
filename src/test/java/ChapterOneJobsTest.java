import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 1 of a new profile, one job after the other: the opening script, the map, exploring,
 * the board, the rhythm rings with the meter's loss and win, the in-game menu, paused and
 * resumed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterOneJobsTest {

    /**
     * The four arrow keys in lane order, the same order as laneStates.
     */
    static final int[] LANE_KEYS = { 50, 52, 54, 56 };

    /**
     * Tests run in name order, a_ to h_, on this one profile, each starting where the last left
     * the game; renaming a test reorders the chapter.
     */
    @BeforeClass
    public static void newProfile() {
        Player.newProfile();
    }

    /** The opening script's lines and hints page by FIRE; -7 opens menu 100 and back. */
    @Test
    public void a_scriptAndDialogue() {
        GameHarness.press(53);
        GameHarness.waitFor("first line", Player::popupShown);
        assertEquals(0, GameConfig.popupMode);
        assertEquals(4, GameConfig.popupQueue.size());
        assertTrue(Player.shown().contains("Text 1"));
        // -7 opens menu 100 over the script; the second -7 returns to popup screen 180 at the same
        // line.
        GameHarness.press(-7);
        GameHarness.waitScreen(100);
        assertTrue(Player.shown().contains("Resume"));
        GameHarness.press(-7);
        GameHarness.waitScreen(180);
        // The four queued lines carry text ids 1 to 4, and each FIRE moves on one line.
        for (int id = 1; id <= 4; id++) {
            assertEquals(id, Player.popupText());
            GameHarness.press(53);
        }
        // The guide walks off, then come two hints and a save point.
        GameHarness.waitFor("hint", Player::popupShown);
        assertEquals(1, GameConfig.popupMode);
        assertEquals(40, Player.popupText());
        Player.readUntil(Player::exploring);
        assertNull(GameState.spawnMarker(2));
        assertEquals(100, ScriptEngine.step);
        // In profile 0's chapter 0 record, the word at 10 holds the script step, here 100.
        byte[] rec = GameHarness.record("JTS_p_0_c_0");
        assertEquals(32, Player.word(rec, 0));
        assertEquals(100, Player.word(rec, 10));
    }

    /** Walking off the bottom opens the map; a locked place refuses, FIRE travels. */
    @Test
    public void b_map() {
        // Holds DOWN until state 4, once the hero has walked off the bottom.
        Player.hold(56, () -> GameScreen.currentState == 4);
        GameHarness.waitScreen(110);
        assertEquals(0, ScreenController.selectedSlot);
        GameHarness.press(56);
        GameHarness.press(56);
        // Two presses end on slot 3, which is locked.
        assertEquals(3, ScreenController.selectedSlot);
        assertTrue(Player.shown().contains("Text 53"));
        // FIRE on the locked slot stays on the map, and chapter stays 0.
        GameHarness.press(53);
        GameHarness.frames(3);
        GameHarness.waitScreen(110);
        assertEquals(0, GameState.chapter);
        // -6 opens the board (120) from the map, and -7 returns to it.
        GameHarness.press(-6);
        GameHarness.waitScreen(120);
        GameHarness.press(-7);
        GameHarness.waitScreen(110);
        // UP, then FIRE travels; the hero arrives at marker 4's x.
        GameHarness.press(50);
        GameHarness.press(53);
        Player.readUntil(() -> Player.exploring() && GameState.hero.action == 0);
        assertEquals(4, GameState.chapter);
        assertEquals(LevelData.markerOffsets[4], GameState.hero.originX);
        assertTrue(GameState.hero.originY <= 156);
        assertFalse(ScreenController.onMap);
    }

    /** Arrows move the hero 4 px a frame; FIRE picks up an item, FIRE talks. */
    @Test
    public void c_exploring() {
        Sprite hero = GameState.hero;
        int x = hero.originX;
        GameHarness.press(52);
        // One press, held two frames, moves a whole number of 4 px steps left.
        assertTrue(hero.originX < x && (x - hero.originX) % 4 == 0);
        assertEquals(0, hero.direction);
        // The chapter's bonus item lies at (16, 140).
        Player.walkTo(26, 140);
        assertEquals(16, GameState.focus.kind);
        GameHarness.press(53);
        GameHarness.waitFor("picked up", () -> GameState.bonusCount == 1);
        // The item adds 20 to the score.
        assertEquals(20, ScriptEngine.score);
        assertNull(GameState.processSprites(5, 16, null, null));
        // Character 5 stands at (92, 152).
        Player.walkTo(78, 152);
        assertEquals(5, GameState.focus.kind);
        GameHarness.press(53);
        GameHarness.waitFor("talk", Player::popupShown);
        assertEquals(18, Player.popupText());
        assertEquals(200, ScriptEngine.step);
        Player.readUntil(Player::exploring);
    }

    /** -6 shows the board with the bonus count; LEFT/RIGHT wrap; -7 back to play. */
    @Test
    public void d_board() {
        GameHarness.press(-6);
        GameHarness.waitScreen(120);
        // 1/5 counts the single item picked up in c_exploring.
        assertTrue(Player.shown().contains("1/5"));
        GameHarness.press(54);
        assertEquals(1, ScreenController.cursorIndex);
        // LEFT twice from 1 wraps past 0 to 5, so the cursor runs 0 to 5.
        GameHarness.press(52);
        GameHarness.press(52);
        assertEquals(5, ScreenController.cursorIndex);
        GameHarness.press(-7);
        GameHarness.waitFor("play", Player::exploring);
    }

    static int rings(String name) {
        return Player.get(ChapterScene.class, name);
    }

    /** Waits for play, then presses a lane that is open for a press (open) or not about to open. */
    static void pressLane(boolean open) {
        // Ring mode 3 is play.
        GameHarness.waitFor("play", () -> rings("mode") == 3);
        int lane = -1;
        while (lane == -1) {
            int[] states = (int[]) Player.value(ChapterScene.class, "laneStates");
            for (int i = 0; i < 4; i++) {
                // State 3 is a lane open for a press, and below 2 is one not about to open; no
                // lane is taken while pauseTicks is positive.
                if ((open ? states[i] == 3 : states[i] < 2) && rings("pauseTicks") <= 0) lane = i;
            }
            // No lane fits yet, so wait a frame and read the states again.
            if (lane == -1) GameHarness.frames(1);
        }
        // Held for one frame, shorter than press() holds a key.
        GameScreen.instance.keyPressed(LANE_KEYS[lane]);
        GameHarness.frames(1);
        GameScreen.instance.keyReleased(LANE_KEYS[lane]);
        GameHarness.frames(3);
    }

    /**
     * The rhythm rings, offered by character 22 on location 2 from step 700: hint first,
     * count-in, then a hit lowers the meter and a miss raises it.
     */
    @Test
    public void e_rings() {
        Player.travel(2);
        Player.walkTo(49, 140);
        assertEquals(22, GameState.focus.kind);
        // Set at rest, step 700 makes character 22 offer the rings.
        Player.atRest(() -> ScriptEngine.step = 700);
        GameHarness.press(53);
        Player.readUntil(() -> GameState.mode == 50 && Player.popupShown());
        assertEquals(1, GameConfig.popupMode);
        assertEquals(42, Player.popupText());
        Player.readUntil(() -> rings("mode") == 2 && GameScreen.currentState == 5);
        assertTrue(Player.shown().contains("\n3\n"));
        // The meter starts at 75. A hit takes 2 off (73), and a miss adds 2 back (75).
        assertEquals(75, rings("meterValue"));
        pressLane(true);
        assertEquals(73, rings("meterValue"));
        pressLane(false);
        assertEquals(75, rings("meterValue"));
    }

    /** The meter above 115 loses: result popup, no score; the character offers the rings again. */
    @Test
    public void f_meterLoss() {
        // Waits until the meter has stopped moving before setting it.
        GameHarness.waitFor("meter still", () -> rings("meterDelta") == 0);
        // 114 plus a miss's 2 gives 116, above 115, which loses.
        Player.set(ChapterScene.class, "meterValue", 114);
        pressLane(false);
        Player.result("Failed");
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitFor("line", () -> Player.popupShown() && GameConfig.popupMode == 0);
        assertEquals(63, Player.popupText());
        Player.readUntil(Player::exploring);
        // The score stays at 20 from the item, with no award.
        assertEquals(20, ScriptEngine.score);
        assertEquals(22, GameState.focus.kind);
        GameHarness.press(53);
        GameHarness.waitFor("line", Player::popupShown);
        // On the second offer the line is 65, not 42.
        assertEquals(65, Player.popupText());
        Player.readUntil(() -> rings("mode") == 2 && GameScreen.currentState == 5);
        assertEquals(75, rings("meterValue"));
    }

    /** The meter below 35 wins: result popup with its award, added to the score. */
    @Test
    public void g_meterWin() {
        GameHarness.waitFor("meter still", () -> rings("meterDelta") == 0);
        // 36 less a hit's 2 gives 34, below 35, which wins.
        Player.set(ChapterScene.class, "meterValue", 36);
        pressLane(true);
        Player.result("Success");
        int award = GameConfig.popupValue;
        assertTrue(award >= 10);
        GameHarness.press(53);
        assertTrue(Player.shown().contains("\n" + award + "\n"));
        GameHarness.press(53);
        Player.readUntil(Player::exploring);
        // Closing adds the award to both score and counter, and moves the script to step 800.
        assertEquals(20 + award, ScriptEngine.score);
        assertEquals(award, ScriptEngine.counter);
        assertEquals(800, ScriptEngine.step);
    }

    /** -7 opens the menu: Resume, Save writes the chapter and says so, Sound, Quit asks. */
    @Test
    public void h_menus() {
        GameHarness.press(-7);
        GameHarness.waitScreen(101);
        String menu = Player.shown();
        assertTrue(menu, menu.contains("Resume\nSave\nSound off\nQuit"));
        // Pause and resume over the menu: after 5 the scene around the panel is drawn again.
        Entry.instance.pauseApp();
        Entry.instance.startApp();
        GameHarness.waitFor("pause screen", () -> GameHarness.screen(2, 2) == 0xEEBB33);
        GameHarness.press(53);
        GameHarness.waitFor("scene", () -> GameHarness.screen(2, 2) != 0xEEBB33);
        GameHarness.press(53);
        GameHarness.waitFor("play", Player::exploring);
        GameHarness.press(-7);
        GameHarness.waitScreen(101);
        // One DOWN picks Save.
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitScreen(180);
        assertEquals(87, Player.popupText());
        byte[] rec = GameHarness.record("JTS_p_0_c_0");
        assertEquals(ScriptEngine.score, Player.word(rec, 2));
        assertEquals(2, rec[7]);
        assertEquals(800, Player.word(rec, 10));
        GameHarness.press(53);
        GameHarness.waitFor("play", Player::exploring);

        GameHarness.press(-7);
        GameHarness.waitScreen(101);
        // Two DOWNs pick Sound; FIRE turns it on and writes 1 at byte 1 of JTSDefaults.
        GameHarness.press(56);
        GameHarness.press(56);
        GameHarness.press(53);
        assertTrue(GameCanvas.soundOn);
        assertEquals(1, GameHarness.record("JTSDefaults")[1]);
        assertTrue(Player.shown().contains("Sound on"));
        // One more DOWN picks Quit, whose question is popup mode 14.
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitScreen(180);
        assertEquals(14, GameConfig.popupMode);
        // -7 backs out to the menu with the cursor still on Quit, so FIRE asks again and -6
        // confirms, going to the title (10).
        GameHarness.press(-7);
        GameHarness.waitScreen(101);
        GameHarness.press(53);
        GameHarness.waitScreen(180);
        GameHarness.press(-6);
        GameHarness.waitScreen(10);
    }
}
