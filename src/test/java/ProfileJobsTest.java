/*
 * Continues one game run from title item 0 through the profile slots, new-profile naming,
 * deletion, starting a chapter and the per-chapter save records. Each profile owns four chapter
 * records named by store(), beside the shared JTSDefaults session record. Tests run in name order,
 * and each relies on the screen and cursor the one before left. toChapterSelect gets back to
 * chapter select from inside a chapter through the in-game menu's Quit and the title's Play.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs from the title's Play: profiles, chapter select, saves; one game run, sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileJobsTest extends GameHarness {

    @BeforeClass
    public static void boot() {
        start();
        toTitle(0);
    }

    /**
     * Profile 0, chapter 2 gives JTS_p_0_c_2.
     */
    static String store(int profile, int chapter) {
        return "JTS_p_" + profile + "_c_" + chapter;
    }

    /**
     * True only when all four records 0 to 3 exist.
     */
    static boolean records(int profile) {
        boolean all = true;
        for (int c = 0; c < 4; c++) all &= record(store(profile, c)) != null;
        return all;
    }

    /** From exploring or the map: in-game menu, Quit, yes; then Play and the slot of profile 0. */
    static void toChapterSelect() {
        press(-7);
        // Screen 101 is the in-game menu; up then 53 brings popup 320, and -6 confirms it.
        waitScreen(101);
        press(50);
        press(53);
        assertEquals(320, popupText());
        press(-6);
        waitScreen(10);
        press(53);
        waitScreen(20);
        press(53);
        waitScreen(160);
    }

    @Test
    public void t1_slotsListedThenBack() {
        // Screen 20 lists the slots, and a fresh install has none used.
        press(53);
        waitScreen(20);
        assertFalse(GameScreen.slot0Used || GameScreen.slot1Used || GameScreen.slot2Used);
        // Down from empty slot 0 lands on row 2, as only a used slot has a second row.
        press(56);
        assertEquals("an empty slot has no second row", 2, ScreenController.cursorIndex);
        press(-7);
        waitScreen(10);
        press(53);
        waitScreen(20);
        assertEquals(0, ScreenController.cursorIndex);
    }

    @Test
    public void t2_newProfileNameSavedWithRecords() throws Exception {
        press(53);
        waitScreen(40);
        // Keys follow the phone keypad: 50 twice gives B, and 51 to 56 each give the first letter
        // of their key. The eighth letter, from 57, is dropped by the 7-letter cap.
        int[] keys = { 50, 50, 51, 52, 53, 54, 55, 56, 57 };
        for (int i = 0; i < keys.length; i++) press(keys[i]);
        press(-6);
        waitScreen(20);
        assertTrue(GameScreen.slot0Used);
        assertEquals("multi-tap, at most 7 letters", "BDGJMPT", GameScreen.slot0Name);
        assertTrue("four chapter records", records(0));
        // The profile byte is now 0; past the sound flag and the 2-byte bonus come slot 0's flag
        // and name.
        DataInputStream in = in(record("JTSDefaults"));
        assertEquals("profile", 0, in.readByte());
        in.skipBytes(3);
        assertTrue(in.readBoolean());
        assertEquals("BDGJMPT", in.readUTF());
    }

    @Test
    public void t3_cancelKeepsSlotEmptyAndEmptyNameIsHarmless() {
        // Two downs from row 0 pass slot 0's second row and reach empty slot 1 on row 2.
        press(56);
        press(56);
        assertEquals(2, ScreenController.cursorIndex);
        press(53);
        waitScreen(40);
        press(51);
        // Cancelling after a typed letter writes neither the slot flag nor any chapter record.
        press(-7);
        waitScreen(20);
        assertFalse("cancel saves nothing", GameScreen.slot1Used || record(store(1, 0)) != null);
        assertEquals(2, ScreenController.cursorIndex);
        press(53);
        waitScreen(40);
        // Saving with no letter typed still creates the profile and its four records, with an
        // empty name.
        press(-6);
        waitScreen(20);
        assertTrue(GameScreen.slot1Used && records(1));
        assertEquals("", GameScreen.slot1Name);
        // Draws the screen and runs two frames with the empty name shown.
        pixel(0, 0);
        frames(2);
    }

    @Test
    public void t4_deleteProfileAsksThenClearsItsRecords() {
        // Row 3 is slot 1's second row, which asks with popup 317 before deleting.
        press(56);
        assertEquals(3, ScreenController.cursorIndex);
        press(53);
        waitScreen(180);
        assertEquals(317, popupText());
        press(-7);
        waitScreen(20);
        assertTrue("cancel keeps it", GameScreen.slot1Used && records(1));
        assertEquals(3, ScreenController.cursorIndex);
        press(53);
        waitScreen(180);
        press(-6);
        waitScreen(20);
        assertFalse(GameScreen.slot1Used);
        for (int c = 0; c < 4; c++) assertNull(record(store(1, c)));
        assertEquals("session saved", 0, record("JTSDefaults")[7 + "BDGJMPT".length() + 2]);
        assertTrue("other profile untouched", GameScreen.slot0Used && records(0));
        assertEquals(2, ScreenController.cursorIndex);
    }

    @Test
    public void t5_newChapterStartsWithMusicAndDialogueInOrder() {
        // Two ups from row 2 reach slot 0, and 53 opens chapter select 160.
        press(50);
        press(50);
        press(53);
        waitScreen(160);
        press(53);
        Vector shown = new Vector();
        // Records the first six popup text ids in the order shown, closing each with 53.
        while (shown.size() < 6) {
            waitFor("a popup", () -> popupText() != -1);
            shown.addElement(new Integer(popupText()));
            press(53);
        }
        assertEquals("[1, 2, 3, 4, 40, 41]", shown.toString());
        waitFor("exploring", () -> GameScreen.currentState == 5 && GameState.mode == 0);
        assertEquals(0, ScriptEngine.scriptId);
        assertEquals(0, GameState.chapter);
        assertEquals("exploring music", 5, playing());
    }

    @Test
    public void t6_saveRecordRoundTripsEveryField() {
        // Writes chosen values at fixed offsets of chapter 0's record, and its last byte, so that
        // loading and then saving must carry each one through; the game must then resume chapter
        // 2.
        ByteBuffer b = ByteBuffer.wrap(record(store(0, 0)));
        b.putShort(0, (short) 34).putShort(2, (short) 1234).put(4, (byte) 3).putShort(5, (short) 42).put(7, (byte) 2);
        b.putShort(8, (short) 60).putShort(45, (short) 77).putShort(71, (short) 99);
        b.put(75, (byte) 2).put(76, (byte) 5).put(77, (byte) 6).put(82, (byte) 3).put(83, (byte) 1).put(90, (byte) 1);
        b.put(94, (byte) 2).put(95, (byte) 9).put(96, (byte) 3).put(97, (byte) 11).put(98, (byte) 1).put(102, (byte) 2);
        b.put(b.capacity() - 1, (byte) 7);
        byte[] saved = b.array();
        put(store(0, 0), saved);
        toChapterSelect();
        press(53);
        waitFor("chapter resumed", () -> GameScreen.currentState == 5 && GameState.mode == 0);
        assertEquals("resumes the saved chapter", 2, GameState.chapter);
        press(-7);
        waitScreen(101);
        // Down then 53 in the in-game menu brings popup 87, after which the stored record must
        // match byte for byte.
        press(56);
        press(53);
        assertEquals(87, popupText());
        assertArrayEquals("every field read and written back", saved, record(store(0, 0)));
        press(53);
        waitFor("exploring", () -> GameScreen.currentState == 5);
    }

    @Test
    public void t7_finishedChapterOffersReplay() {
        byte[] done = record(store(0, 0));
        // Copies chapter 0's record into chapter 1's with the short at offset 5 set to 100, so its
        // row asks with popup 318 before replaying.
        ByteBuffer.wrap(done).putShort(5, (short) 100);
        put(store(0, 1), done);
        toChapterSelect();
        press(56);
        press(53);
        waitScreen(180);
        assertEquals(318, popupText());
        // Cancel returns to chapter select with the cursor kept on row 1.
        press(-7);
        waitScreen(160);
        assertEquals(1, ScreenController.cursorIndex);
        press(53);
        waitScreen(180);
        press(53);
        waitFor("chapter restarted", () -> GameScreen.currentState == 5);
        assertEquals(1, ScriptEngine.scriptId);
        assertEquals(4, GameState.chapter);
        // Replaying writes a fresh record whose short at offset 5 is below 100.
        assertFalse("fresh save", Arrays.equals(done, record(store(0, 1))));
        assertTrue(ByteBuffer.wrap(record(store(0, 1))).getShort(5) < 100);
    }
}
