/*
 * Drives one game run through start-up, the sound prompt, the splash and the title carousel with
 * its item screens, checking game fields, stored records and pixels after simulated key presses.
 * Methods run in name order (j01 up to z13), and each expects the screen and cursor the one before
 * left behind. The game boots once for the class, and after each test backToTitle presses back up
 * to three times so a failing test does not strand the next one. The key presses, waits and store
 * reads come from GameHarness.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs from start-up to the title menu and its screens, in one game run, sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHarness {

    /**
     * Started once for the whole class, so every test shares one running game and its record
     * store.
     */
    @BeforeClass
    public static void boot() {
        start();
    }

    /** Back to the title after a failure, so the next job starts where it expects. */
    @After
    public void backToTitle() {
        // Presses only while the game is alive, in state 4 and off title screen 10; the cap of
        // three bounds the loop if back never reaches the title. When popupMode is 4, key 53 is
        // pressed instead of -7.
        for (int i = 0; i < 3 && !destroyed() && GameScreen.currentState == 4 && ScreenController.currentScreen != 10; i++) {
            press(GameConfig.popupMode == 4 ? 53 : -7);
        }
    }

    @Test
    public void j01_loadingBarThenDefaultSession() throws Exception {
        // Ends either when the state leaves 0 or when the pixel at (23,138) takes the bar colour;
        // the next assert checks that the colour ended the wait, not the state change.
        waitFor("progress bar", () -> GameScreen.currentState != 0 || pixel(23, 138) == 0xEEBB33);
        assertEquals("loading screen with a filled bar", 0, GameScreen.currentState);
        waitFor("sound prompt", () -> GameScreen.currentState == 2);
        // The session record is read in order: profile byte, sound flag, code bonus short, three
        // pairs of used flag and UTF name, 15 skipped bytes, then a volume int. A fresh install
        // gives -1, false, 0, empty slots and 60.
        DataInputStream in = in(record("JTSDefaults"));
        assertEquals("no profile", -1, in.readByte());
        assertFalse("sound off", in.readBoolean());
        assertEquals("no code bonus", 0, in.readShort());
        for (int i = 0; i < 3; i++) {
            assertFalse(in.readBoolean());
            assertEquals("", in.readUTF());
        }
        in.skipBytes(15);
        assertEquals("volume", 60, in.readInt());
        // read() returning -1 proves nothing follows the volume.
        assertEquals("end of record", -1, in.read());
    }

    @Test
    public void j02_soundPromptMovesAndPicks() {
        assertEquals("Sound on", new String(GameConfig.texts[70]));
        assertEquals("Sound off", new String(GameConfig.texts[71]));
        // The cursor starts on row 0 or 1; with two rows, 1 - row is the other one, so down from 1
        // wraps to 0.
        int row = ScreenController.cursorIndex;
        press(56);
        assertEquals("down moves", 1 - row, ScreenController.cursorIndex);
        press(50);
        assertEquals("up moves", row, ScreenController.cursorIndex);
        // Leaves the cursor on row 0 before 53, the option that must turn sound on.
        if (row == 1) press(56);
        press(53);
        waitFor("splash", () -> GameScreen.currentState == 3);
        assertTrue(GameCanvas.soundOn);
    }

    @Test
    public void j03_splashThenTitleWithMusic() {
        // Samples stateTicks every 5 ms while the splash lasts and keeps the largest value seen;
        // polling between ticks is why 45 to 47 is accepted.
        int n = 0;
        while (GameScreen.currentState == 3) {
            n = Math.max(n, GameScreen.stateTicks);
            sleep(5);
        }
        waitScreen(10);
        assertTrue("splash shown for 45 ticks, was " + n, n >= 45 && n <= 47);
        // playing() gives 2 while the title music plays and -1 when nothing does, as the settings
        // test shows.
        assertEquals("title music", 2, playing());
    }

    @Test
    public void j04_titleCarouselSlidesAndWraps() {
        assertEquals(0, ScreenController.cursorIndex);
        titleItem(1);
        titleItem(0);
        // Key 52 from item 0 wraps to item 5 and 54 from there wraps back to 0, so the carousel
        // has six items.
        press(52);
        waitFor("wrap to the last item", () -> ScreenController.cursorIndex == 5);
        press(54);
        waitFor("wrap to the first item", () -> ScreenController.cursorIndex == 0);
        // Item 0 opens screen 20, and -7 returns to title screen 10.
        press(53);
        waitScreen(20);
        press(-7);
        waitScreen(10);
    }

    @Test
    public void j09_settingsToggleSoundSavedAndSilent() {
        // Item 1 opens settings screen 60, where each 53 toggles sound and saves the session at
        // once; byte 1 of JTSDefaults is the sound flag.
        titleItem(1);
        press(53);
        waitScreen(60);
        press(53);
        assertFalse(GameCanvas.soundOn);
        assertEquals("saved off", 0, record("JTSDefaults")[1]);
        assertEquals("off plays nothing", -1, playing());
        press(53);
        assertEquals("saved on", 1, record("JTSDefaults")[1]);
        assertEquals("music back", 2, playing());
        press(-7);
        waitScreen(10);
        // Coming back restores the carousel to the item that was opened.
        assertEquals(1, ScreenController.cursorIndex);
    }

    @Test
    public void j10_helpWrapsAndPagesText() {
        // Builds a 60-word help text. The backslash after Help splits the title into its own line,
        // and every ninth word (0, 9, 18, ...) gets 25 extra x's, so it may be broken mid-word and
        // the whole-word check skips it.
        StringBuffer sb = new StringBuffer("Help\\");
        for (int i = 0; i < 60; i++) sb.append("word").append(i).append(i % 9 == 0 ? "xxxxxxxxxxxxxxxxxxxxxxxxx " : " ");
        // Text 78 is replaced before Help opens, so the screen wraps this text instead.
        GameConfig.texts[78] = sb.toString().getBytes();
        titleItem(2);
        press(53);
        waitScreen(80);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Usable line width is the width of rect 7 in sprite set 0, less 16 px.
        int width = ScreenController.spriteRects[0][7][2] - 16;
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < GameConfig.textLines.length; i++) {
            String line = new String(GameConfig.textLines[i]);
            assertTrue("line fits: " + line, font.stringWidth(line) <= width);
            all.append(' ').append(line).append(' ');
        }
        assertEquals("Help", new String(GameConfig.textLines[0]));
        // Stripping spaces and the backslash from both sides shows the wrapped lines keep every
        // character in order.
        assertEquals("no letter lost", sb.toString().replace(" ", "").replace("\\", ""), all.toString().replace(" ", ""));
        for (int i = 1; i < 60; i++) {
            if (i % 9 != 0) assertTrue("word kept whole: word" + i, all.indexOf(" word" + i + " ") >= 0);
        }
        // scrollState[0] is the first line shown and scrollState[1] the page size in lines; the
        // text must span more than two pages.
        int page = GameConfig.scrollState[1];
        int lines = GameConfig.textLines.length;
        assertTrue(lines > 2 * page);
        assertEquals(0, GameConfig.scrollState[0]);
        press(56);
        assertEquals("a page down", page, GameConfig.scrollState[0]);
        // lines / page + 1 presses are more than enough to reach the end, so the extra ones check
        // that scrolling stops at the last page.
        for (int i = 0; i < lines / page + 1; i++) press(56);
        assertTrue("stops at the last page", GameConfig.scrollState[0] < lines && GameConfig.scrollState[0] + page >= lines);
        assertFalse(GameConfig.canScrollDown());
        for (int i = 0; i < lines / page + 1; i++) press(50);
        assertEquals("back at the top", 0, GameConfig.scrollState[0]);
        press(-7);
        waitScreen(10);
    }

    @Test
    public void j11_aboutShowsNameVersionAndText() {
        titleItem(3);
        press(53);
        waitScreen(90);
        assertEquals("GAME|Version: 1.0.0| |Text 79", shownText());
        press(-7);
        waitScreen(10);
    }

    @Test
    public void j12_codesWrongThenValid() {
        titleItem(4);
        press(53);
        waitScreen(50);
        // Confirming an empty entry gives popup 89 on screen 180 and no bonus.
        press(53);
        waitScreen(180);
        assertEquals(89, popupText());
        assertEquals("Code rejected", shownText());
        assertEquals(0, GameState.codeBonus);
        // Back leaves the rejection popup up; only 53 closes it and returns to code screen 50.
        press(-7);
        assertEquals("back is ignored", 89, popupText());
        press(53);
        waitScreen(50);
        int[] keys = { 50, 50, 54, 50, 50, 50, 50, 50, 54, 50, 50, 50, 50, 50, 54, 56, 54, 56, 56 };
        for (int i = 0; i < keys.length; i++) press(keys[i]); // B E E Z Y
        press(53);
        waitScreen(180);
        assertEquals("Code accepted", shownText());
        // The accepted code gives a bonus of 150, the same value ReturningPlayerTest stores in its
        // session.
        assertEquals(150, GameState.codeBonus);
        press(53);
        waitScreen(50);
        press(-7);
        waitScreen(10);
    }

    @Test
    public void j21_pauseAndResume() {
        int item = ScreenController.cursorIndex;
        // Calls the MIDlet's lifecycle methods directly; after startApp the pause screen is found
        // by its corner pixel.
        Entry.instance.pauseApp();
        assertEquals("music stops", -1, playing());
        Entry.instance.startApp();
        waitFor("pause screen", () -> screen(2, 2) == 0xEEBB33);
        // frameStartTime staying fixed for 3.5 s shows that no frame runs while paused.
        long t = GameScreen.frameStartTime;
        sleep(3500);
        assertEquals("the game stands still", t, GameScreen.frameStartTime);
        GameScreen.instance.keyPressed(54);
        GameScreen.instance.keyReleased(54);
        assertTrue("other keys do not resume", GameScreen.paused);
        press(53);
        assertEquals("music back", 2, playing());
        assertEquals(item, ScreenController.cursorIndex);
        press(54);
        // After resuming, the carousel reacts to keys again.
        waitFor("carousel moves", () -> ScreenController.cursorIndex != item);
    }

    @Test
    public void z13_exitCancelThenEnd() {
        titleItem(5);
        press(53);
        waitScreen(180);
        // Popup 319 asks to confirm; -7 cancels back to the title with item 5 kept.
        assertEquals(319, popupText());
        press(-7);
        waitScreen(10);
        assertEquals(5, ScreenController.cursorIndex);
        assertFalse(destroyed());
        press(53);
        waitScreen(180);
        // Key -6 on the confirmation ends the MIDlet, which destroyed() reports.
        GameScreen.instance.keyPressed(-6);
        waitFor("the MIDlet ends", GameHarness::destroyed);
    }
}
