import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pipe puzzle that character 16 on location 4 offers in chapter 2 at step 1100: its
 * time-out and retry, the path search, and the win that ends the chapter with its summary.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTwoJobsTest {

    @BeforeClass
    public static void toCharacter16() {
        Player.newProfile();
        Player.startChapter(1);
        // Where the story offers the puzzle: step 1100, location 4 open again, characters 3 and 5
        // placed there (as phases 13 and 18 leave them).
        Player.atRest(() -> {
            ScriptEngine.step = 1100;
            GameState.clearFlag(4);
            ScriptEngine.slots[4][6] = new byte[] { 3, 1, 0, 0, 0 };
            ScriptEngine.slots[4][15] = new byte[] { 5, 1, 13, 1, 0 };
        });
        Player.travel(4);
        Player.walkTo(84, 120);
        assertEquals(16, GameState.focus.kind);
    }

    static int pipe(String name) {
        return Player.get(PipePuzzle.class, name);
    }

    /** Sets the board, walls by rows (1 left, 2 right, 4 up, 8 down; -1 the empty cell). */
    static void board(int[] walls) {
        Player.atRest(() -> {
            byte[][] w = (byte[][]) Player.value(PipePuzzle.class, "tileWalls");
            byte[][] n = (byte[][]) Player.value(PipePuzzle.class, "tileNumbers");
            for (int i = 0; i < 16; i++) {
                // The arrays are [x][y]: entry i goes to column i % 4, row i / 4, so i = 9 lands
                // at (1, 2).
                w[i % 4][i / 4] = (byte) walls[i];
                // Numbers 4 + i keep each tile distinct; the empty cell is -1.
                n[i % 4][i / 4] = (byte) (walls[i] == -1 ? -1 : 4 + i);
            }
        });
    }

    /** Hint, count-in, timer; the cursor wraps, FIRE slides a tile; time out, retry. */
    @Test
    public void a_pipePuzzle() {
        GameHarness.press(53);
        Player.readUntil(() -> GameState.mode == 51 && Player.popupShown());
        assertEquals(46, Player.popupText());
        Player.readUntil(() -> GameScreen.currentState == 5 && pipe("state") == 2);
        assertTrue(Player.shown().contains("\n3\n"));
        GameHarness.waitFor("play", () -> pipe("state") == 3);
        assertTrue(Player.shown().matches("(?s).*\n3\n:5\\d\n.*"));
        // The shuffle leaves the gap top right; the cursor starts top left.
        byte[][] tiles = (byte[][]) Player.value(PipePuzzle.class, "tileNumbers");
        assertEquals(-1, tiles[3][0]);
        byte tile = tiles[2][0];
        // LEFT from column 0 wraps to 3.
        GameHarness.press(52);
        assertEquals(3, pipe("cursorX"));
        // A second LEFT reaches column 2 beside the gap, and FIRE slides that tile into it.
        GameHarness.press(52);
        GameHarness.press(53);
        GameHarness.waitFor("slid", () -> tiles[3][0] == tile && tiles[2][0] == -1);
        Player.set(PipePuzzle.class, "timeLeft", 2);
        Player.result("Failed");
        GameHarness.press(53);
        GameHarness.press(53);
        Player.readUntil(Player::exploring);
        assertEquals(0, ScriptEngine.score);
        GameHarness.press(53);
        Player.readUntil(() -> GameScreen.currentState == 5 && GameState.mode == 51
                && pipe("state") == 3);
    }

    /** The path search: a tile that does not open up and down leaves the pipe unjoined... */
    @Test
    public void b_unjoinedPipe() {
        // The gap is at (0, 2), and tile 3 at (1, 2) opens only left and right.
        board(new int[] { 10, 3, 3, 3, 12, 0, 0, 0, -1, 3, 0, 0, 5, 0, 0, 0 });
        // Moves the cursor from (0, 0) to (1, 2), beside the gap.
        GameHarness.press(54);
        GameHarness.press(56);
        GameHarness.press(56);
        GameHarness.press(53);
        byte[][] walls = (byte[][]) Player.value(PipePuzzle.class, "tileWalls");
        GameHarness.waitFor("slid", () -> walls[0][2] == 3);
        // Frames for the path search; state 3 means play goes on.
        GameHarness.frames(3);
        assertEquals(3, pipe("state"));
        assertFalse(PipePuzzle.solved);
    }

    /** ...one that does joins entry and exit: the puzzle is won, closing adds the award. */
    @Test
    public void c_joinedPipe() {
        // Same board, but 12 at (1, 2) opens up and down and joins column 0; the cursor is already
        // on it.
        board(new int[] { 10, 3, 3, 3, 12, 0, 0, 0, -1, 12, 0, 0, 5, 0, 0, 0 });
        GameHarness.press(53);
        Player.result("Success");
        assertTrue(PipePuzzle.solved);
        int award = GameConfig.popupValue;
        // The award lies between 11 and 50.
        assertTrue(award > 10 && award <= 50);
        GameHarness.press(53);
        GameHarness.press(53);
        GameHarness.waitFor("back", () -> GameScreen.currentState == 5 && GameState.mode == 11);
        assertEquals(award, ScriptEngine.score);
        assertEquals(award, ScriptEngine.counter);
    }

    /** The script ends in the summary: counters count up; -6 shows all, -6 goes on. */
    @Test
    public void d_summary() {
        Player.readUntil(() -> Player.onScreen(170));
        String total = "\n" + ScriptEngine.score + "\n";
        // The score is the counter plus 100.
        assertEquals(ScriptEngine.counter + 100, ScriptEngine.score);
        assertEquals(100, ScriptEngine.progress);
        assertEquals(100, Player.word(GameHarness.record("JTS_p_0_c_1"), 5));
        // The counters are still counting up, so the total is not shown yet.
        assertFalse(Player.shown().contains(total));
        GameHarness.press(-6);
        String shown = Player.shown();
        assertTrue(shown, shown.contains("Text 69\n" + ScriptEngine.counter + "\n0\n0" + total));
        GameHarness.press(-6);
        GameHarness.waitScreen(160);
        assertTrue(Player.shown().contains("100%"));
    }
}
