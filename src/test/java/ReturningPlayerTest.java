/*
 * Starts the game from store.jad with a JTSDefaults session already stored, in the layout
 * MenuJobsTest reads. It checks that the session is loaded and written back unchanged, and that a
 * chapter record is shown only for its own slot. The last test follows the extra title item to its
 * URL and the MIDlet's end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A phone with a session stored and a descriptor with the store link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReturningPlayerTest extends GameHarness {

    /**
     * Kept so t1 can compare the stored record with the exact bytes written.
     */
    static byte[] session;

    @BeforeClass
    public static void boot() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Profile 2, sound on, bonus 150, slots ANA, empty and ZED, then 15 flags that are false
        // at 1, 4, 7, 10 and 13, then volume 80.
        out.write(2);
        out.writeBoolean(true);
        out.writeShort(150);
        out.writeBoolean(true);
        out.writeUTF("ANA");
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeBoolean(true);
        out.writeUTF("ZED");
        for (int i = 0; i < 15; i++) out.writeBoolean(i % 3 != 1);
        out.writeInt(80);
        session = bytes.toByteArray();
        // The session record is handed to start along with the descriptor.
        start("store.jad", () -> put("JTSDefaults", session));
        toTitle(0);
    }

    @Test
    public void t1_sessionReadAtStartAndWrittenBackWhole() {
        assertEquals(150, GameState.codeBonus);
        press(53);
        waitScreen(20);
        assertEquals("ANA", GameScreen.slot0Name);
        assertEquals("ZED", GameScreen.slot2Name);
        press(56);
        assertEquals("a used slot has a second row", 1, ScreenController.cursorIndex);
        press(-7);
        waitScreen(10);
        titleItem(1);
        press(53);
        waitScreen(60);
        // Toggling sound off and on rewrites the session, which must equal the original, so the 15
        // flags and the volume are read and written back too.
        press(53);
        press(53);
        assertArrayEquals(session, record("JTSDefaults"));
        press(-7);
        waitScreen(10);
    }

    /** A chapter record that a profile lacks reads as unplayed, not as the profile seen before. */
    @Test
    public void t2_missingChapterRecordsShowNoProgress() {
        // A 7-byte record whose short at offset 5 is 100 shows 100% for slot 0's chapter 0, while
        // the slot opened from row 4 has no records and shows none.
        put("JTS_p_0_c_0", new byte[] { 0, 0, 0, 0, 0, 0, 100 });
        titleItem(0);
        press(53);
        waitScreen(20);
        press(53);
        waitScreen(160);
        assertTrue(Player.shown().contains("\n100%\n"));
        press(-7);
        waitScreen(20);
        for (int i = 0; i < 3; i++) press(56);
        assertEquals(4, ScreenController.cursorIndex);
        press(53);
        waitScreen(160);
        assertFalse(Player.shown().contains("100%"));
        press(-7);
        waitScreen(20);
        press(-7);
        waitScreen(10);
    }

    @Test
    public void t3_storeLinkOpensUrlAndEnds() {
        titleItem(0);
        press(52);
        // The carousel now has seven items: left from 0 wraps to 6, and the next left reaches 5,
        // the store link.
        waitFor("last item", () -> ScreenController.cursorIndex == 6);
        press(52);
        waitFor("store link item", () -> ScreenController.cursorIndex == 5);
        assertFalse(destroyed());
        GameScreen.instance.keyPressed(53);
        waitFor("the MIDlet ends", GameHarness::destroyed);
        waitFor("URL requested", () -> messages.toString().contains("http://127.0.0.1:1/"));
    }
}
