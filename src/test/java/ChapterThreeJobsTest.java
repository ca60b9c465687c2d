import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chapter 3: the paddle game character 2 offers on location 1 once character 9 on
 * location 2 has sent the player there: its time-out and retry, good and bad catches, the win;
 * then the chase the script starts when the creatures are scared off: a miss, a hit, the
 * lost chase that starts over and the won one that ends the chapter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterThreeJobsTest {

    /**
     * Plays chapter 3 until character 9 has moved the script to step 200, then stands before
     * character 2 on location 1.
     */
    @BeforeClass
    public static void toCharacter2() {
        Player.newProfile();
        Player.startChapter(2);
        Player.travel(2);
        Player.walkTo(49, 140);
        GameHarness.press(53);
        Player.readUntil(Player::exploring);
        assertEquals(200, ScriptEngine.step);
        Player.travel(1);
        Player.walkTo(108, 160);
        assertEquals(2, GameState.focus.kind);
    }

    static int paddle(String name) {
        return Player.get(PaddleGame.class, name);
    }

    /** The game's own randomness, back after the paddle tests. */
    static Object random;

    /** New items fall in lane v, of type 1 + v (below 5 good, else bad): randomness fixed. */
    static void items(final int v) {
        // Keeps only the first saved Random, so repeated calls still restore the game's own.
        if (random == null) random = Player.value(GameConfig.class, "random");
        Player.set(GameConfig.class, "random", new Random() {
            public int nextInt(int n) {
                // Clamped to n - 1, so v is a valid answer for any bound.
                return Math.min(v, n - 1);
            }
        });
    }

    /** Moves the paddle to the side of key (waiting out any freeze). */
    static void paddleTo(int key) {
        int x;
        do {
            // A multiplier of 2 or more is a freeze, during which keys do not move the paddle.
            GameHarness.waitFor("thaw", () -> paddle("multiplier") < 2);
            x = paddle("paddleX");
            GameScreen.instance.keyPressed(key);
            GameHarness.frames(1);
            GameScreen.instance.keyReleased(key);
        } while (paddle("paddleX") != x || paddle("multiplier") >= 2);
    }

    /** Hint, count-in, LEFT/RIGHT move the paddle, the timer runs out; the retry. */
    @Test
    public void a_paddleGame() {
        GameHarness.press(53);
        Player.readUntil(() -> GameState.mode == 52 && Player.popupShown());
        assertEquals(50, Player.popupText());
        Player.readUntil(() -> GameScreen.currentState == 5 && paddle("state") == 2);
        assertTrue(Player.shown().contains("\n3\n"));
        GameHarness.waitFor("play", () -> paddle("state") == 3);
        // The timer shows :5x right after the count-in's 3.
        assertTrue(Player.shown().matches("(?s).*\n3\n:5\\d\n.*"));
        int x = paddle("paddleX");
        GameHarness.press(54);
        // The paddle moves in 10 px steps.
        assertTrue(paddle("paddleX") > x && (paddle("paddleX") - x) % 10 == 0);
        // A timer of 2 runs out at once, which loses.
        Player.set(PaddleGame.class, "timeLeft", 2);
        Player.result("Failed");
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitFor("line", () -> Player.popupShown() && GameConfig.popupMode == 0);
        assertEquals(210, Player.popupText());
        Player.readUntil(Player::exploring);
        assertEquals(0, ScriptEngine.score);
        GameHarness.press(53);
        Player.readUntil(() -> GameScreen.currentState == 5 && GameState.mode == 52
                && paddle("state") == 3);
    }

    /** A good catch adds one to the counter; a bad one takes one off and freezes the paddle. */
    @Test
    public void b_catches() {
        // Good items fall in lane 0, with the paddle at the left side to catch them.
        items(0);
        paddleTo(52);
        GameHarness.frames(30);
        // The field named difficulty holds the catch counter.
        int count = paddle("difficulty");
        GameHarness.waitFor("good catch", () -> paddle("difficulty") != count);
        assertEquals(count + 1, paddle("difficulty"));
        assertEquals(0, paddle("multiplier"));
        // Lane 4 gives type 5, a bad item.
        items(4);
        paddleTo(54);
        int before = paddle("difficulty");
        GameHarness.waitFor("bad catch", () -> paddle("multiplier") >= 2);
        assertEquals(before - 1, paddle("difficulty"));
        int x = paddle("paddleX");
        // The freeze holds the paddle, so LEFT leaves it in place.
        GameHarness.press(52);
        assertEquals(x, paddle("paddleX"));
    }

    /** A counter above 10 wins: result popup with the award, 10 when late, added on closing. */
    @Test
    public void c_paddleWin() {
        // The game's Random is put back even if the wait fails, so later tests do not get fixed
        // items.
        try {
            items(0);
            paddleTo(52);
            Player.set(PaddleGame.class, "timeLeft", 250);
            // A counter of 10 plus one good catch makes 11, above 10.
            Player.set(PaddleGame.class, "difficulty", 10);
            GameHarness.waitFor("result", Player::popupShown);
        } finally {
            Player.set(GameConfig.class, "random", random);
        }
        assertTrue(PaddleGame.won);
        assertTrue(Player.shown().contains("Success"));
        int award = GameConfig.popupValue;
        assertEquals(10, award);
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitFor("line", () -> Player.popupShown() && GameConfig.popupMode == 0);
        assertEquals(212, Player.popupText());
        assertEquals(award, ScriptEngine.score);
        Player.readUntil(Player::exploring);
    }

    /** Waits for the hero to stop: the focus is picked again on each frame that it walks. */
    static void heroStopped() {
        GameHarness.waitFor("hero stopped", () -> GameState.hero.action != 2);
    }

    /** Walks the hero after the creature until it is in reach. */
    static void chase(Sprite creature) {
        // Action 7 is the stumble after a miss; wait until it ends.
        GameHarness.waitFor("up again", () -> GameState.hero.action != 7);
        // At most 300 steps, after which the assert reports the failure.
        for (int i = 0; i < 300 && GameState.focus != creature; i++) {
            int dx = creature.originX - GameState.hero.originX;
            int dy = creature.originY - GameState.hero.originY;
            // Closes in on x to within 8 px first, then on y.
            int key = Math.abs(dx) > 8 ? (dx < 0 ? 52 : 54) : (dy < 0 ? 50 : 56);
            GameScreen.instance.keyPressed(key);
            GameHarness.frames(1);
            GameScreen.instance.keyReleased(key);
            heroStopped();
        }
        assertEquals(creature, GameState.focus);
    }

    /** FIRE with the creature out of reach: the hero stumbles and loses a coin. */
    static void miss(Sprite creature) {
        GameHarness.waitFor("up again", () -> GameState.hero.action != 7);
        while (GameState.focus == creature) {
            // Steps toward the side away from the creature's x until it is no longer the focus.
            GameHarness.press(creature.originX < 64 ? 54 : 52);
            heroStopped();
        }
        int coins = GameState.coins;
        GameHarness.press(53);
        assertEquals(coins - 1, GameState.coins);
        assertEquals(7, GameState.hero.action);
    }

    /** The chase: FIRE with the creature out of reach costs a coin, in reach hits it. */
    @Test
    public void d_hardMode() {
        Player.atRest(() -> {
            GameState.letterboxHeight -= 2;
            ScriptEngine.step = 600;
            ScriptEngine.enterPhase(37, false);
        });
        Player.readUntil(() -> Player.onScreen(110));
        assertTrue(GameState.hardMode);
        assertEquals(1, GameState.lastKey);
        Player.travel(1);
        Sprite creature = GameState.spawnMarker(8);
        assertTrue(creature.action == 29 || creature.action == 30);
        // The chase starts with 25 coins, and a miss leaves 24.
        assertTrue(Player.shown().contains("\n25\n"));
        miss(creature);
        assertTrue(Player.shown().contains("\n24\n"));
        chase(creature);
        int progress = ScriptEngine.progress;
        GameHarness.press(53);
        // A hit sets keyStates[1] to 2, lowers the life limit from 15 to 14, costs a coin (24 to
        // 23) and adds 2 to progress.
        assertEquals(2, GameState.keyStates[1]);
        assertEquals(14, GameState.lifeLimit);
        assertEquals(23, GameState.coins);
        assertEquals(progress + 2, ScriptEngine.progress);
    }

    /** Coins below the life limit lose the chase: a line, then it starts over from the map. */
    @Test
    public void e_chaseLoss() {
        // Coins are set equal to the limit; the miss takes them one below it, which loses.
        Player.atRest(() -> GameState.coins = GameState.lifeLimit);
        miss(GameState.spawnMarker(8));
        GameHarness.waitFor("line", Player::popupShown);
        assertEquals(315, Player.popupText());
        Player.readUntil(() -> Player.onScreen(110));
        assertTrue(GameState.hardMode);
        // The restart resets coins to 25 and the limit to 15.
        assertEquals(25, GameState.coins);
        assertEquals(15, GameState.lifeLimit);
    }

    /** The last life hit wins the chase and ends the chapter with its summary. */
    @Test
    public void f_chaseWin() {
        Player.travel(1);
        Player.atRest(() -> {
            // A life limit of 1 makes the next hit the last.
            GameState.lifeLimit = 1;
            GameState.keyStates[1] = 1;
        });
        chase(GameState.spawnMarker(8));
        GameHarness.press(53);
        GameHarness.waitFor("line", Player::popupShown);
        assertEquals(307, Player.popupText());
        Player.readUntil(() -> Player.onScreen(170));
        // Word 5 of the chapter's record is 100 once the chapter is finished.
        assertEquals(100, Player.word(GameHarness.record("JTS_p_0_c_2"), 5));
    }
}
