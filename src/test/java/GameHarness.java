import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in the MicroEmulator inside the test's JVM. Call {@code start()} (or
 * {@code start(jad, seed)}) first: it starts the MIDlet Entry once per JVM the way
 * org.microemu.app.Headless does (system class loader, descriptor from src/test/resources, record
 * store in memory; seed, if any, runs before the MIDlet and may write records with {@code put})
 * and waits until the game loop runs. The game's statics are then read directly.
 * {@code waitFor(what, cond)} polls a condition (fails after 10 s), {@code frames(n)} waits for n
 * game-loop frames, {@code press(key)} presses and releases a key the way a player does (game
 * key codes: 50/52/54/56 arrows, 53 fire, -6/-7 soft keys), {@code toTitle(row)} walks from
 * start-up to the title menu, {@code record(name)} reads a record store, and {@code messages}
 * collects the emulator's messages (platformRequest shows its URL there); popupText, shownText,
 * pixel, screen and playing tell what the player sees and hears. Surefire gives each test class a
 * fresh JVM, so each class starts the game once, in its @BeforeClass; a test class may extend
 * this one to call the helpers unqualified.
 */
public class GameHarness {

    public interface Cond {
        boolean ok();
    }

    /**
     * A Vector, so adds from emulator threads are synchronized with the test's reads.
     */
    public static final Vector messages = new Vector();
    private static boolean started;
    private static EmulatorContext context;

    public static void start() {
        start("game.jad", null);
    }

    public static synchronized void start(String jad, Runnable seed) {
        // Only the first call starts anything; later calls return at once, whatever jad or seed
        // they pass.
        if (started) return;
        started = true;
        // Loads the stack trace classes now: a game fault that overflows the stack later would
        // otherwise break them, and the failure could not be reported.
        new Throwable().getStackTrace();
        Message.addListener((level, title, text, t) -> messages.addElement(text));
        String path = new File("src/test/resources/" + jad).getAbsolutePath();
        try {
            Headless headless = new Headless();
            // Headless keeps emulator and context in private fields, so they are read by
            // reflection.
            Common emulator = (Common) field(headless, "emulator").get(headless);
            context = (EmulatorContext) field(headless, "context").get(headless);
            // With --rms memory, records live only in memory, so each JVM begins with no saves.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--usesystemclassloader",
                    "--propertiesjad", path, "Entry" })), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // The seed runs after the record store is set up and before the MIDlet starts, so
            // records it puts exist at start-up.
            if (seed != null) seed.run();
            emulator.initMIDlet(true);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Returns only once GameScreen exists and its state is 0 or more.
        waitFor("game loop running", () -> GameScreen.instance != null && GameScreen.currentState >= 0);
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void waitFor(String what, Cond c) {
        // Each call gets its own 10 s deadline from its first poll.
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                // The failure message names state, screen and pause to show where the game stuck.
                fail("timed out waiting for " + what + " (state " + GameScreen.currentState + ", screen "
                        + ScreenController.currentScreen + ", paused " + GameScreen.paused + ")");
            }
            sleep(5);
        }
    }

    /** Waits until the loop has begun n more frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Counts a change of frameStartTime. Frames begun between two polls count as one, so n
            // is a minimum.
            long t = GameScreen.frameStartTime;
            waitFor("a frame", () -> GameScreen.frameStartTime != t);
        }
    }

    public static void press(int key) {
        GameScreen.instance.keyPressed(key);
        // Held two frames so the loop sees the key down in at least one whole frame.
        frames(2);
        GameScreen.instance.keyReleased(key);
    }

    /** Waits for state 4 with the given screen. */
    public static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> GameScreen.currentState == 4 && ScreenController.currentScreen == screen);
    }

    /** From start-up: answers the sound prompt (row 0 on, 1 off) and waits for the title menu. */
    public static void toTitle(int soundRow) {
        waitFor("sound prompt", () -> GameScreen.currentState == 2);
        // The prompt has two rows, so one DOWN switches.
        if (ScreenController.cursorIndex != soundRow) press(56);
        press(53);
        waitScreen(10);
    }

    /** The record of the store, or null when it does not exist. */
    public static byte[] record(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Reads only the first record; put keeps one record per store.
                return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            // A missing store throws, which is reported as null.
            return null;
        }
    }

    /** Creates the store or replaces its record. */
    public static void put(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // An empty store gets a first record; otherwise that record is overwritten, keeping
            // one per store.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static DataInputStream in(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The lines of text shown (help, about, popups), joined with '|'. */
    public static String shownText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < GameConfig.textLines.length; i++) {
            sb.append(i > 0 ? "|" : "").append(new String(GameConfig.textLines[i]));
        }
        return sb.toString();
    }

    /** Text id of the popup shown, -1 when none. */
    public static int popupText() {
        return GameScreen.currentState == 4 && ScreenController.currentScreen == 180
                && !GameConfig.popupQueue.isEmpty() ? ((int[]) GameConfig.popupQueue.elementAt(0))[1] : -1;
    }

    /** Colour at (x, y) of the game's next picture. */
    public static int pixel(int x, int y) {
        // Painted off-screen by the calling thread, so this may differ from what the emulator
        // shows.
        Image img = Image.createImage(128, 160);
        GameScreen.instance.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare with 0xRRGGBB values such as 0xEEBB33.
        return rgb[0] & 0xFFFFFF;
    }

    /** Colour at (x, y) of what the emulator's screen shows now, as last painted by the host. */
    public static int screen(int x, int y) {
        J2SEMutableImage shown = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Sound slot whose clip is playing, -1 when none. */
    public static int playing() {
        try {
            Field f = GameCanvas.class.getDeclaredField("sounds");
            f.setAccessible(true);
            Object[] clips = (Object[]) f.get(null);
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] != null && field(clips[i], "playing").getBoolean(clips[i])) return i;
            }
            return -1;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Slides the title carousel item by item to index i. */
    public static void titleItem(int i) {
        while (ScreenController.cursorIndex != i) {
            int c = ScreenController.cursorIndex;
            // One press per step, waiting for the carousel to move before the next so no press is
            // lost while it slides.
            press(c < i ? 54 : 52);
            waitFor("carousel", () -> ScreenController.cursorIndex != c);
        }
    }

    /** True once the MIDlet has been destroyed (the emulator shows its launcher instead). */
    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != Entry.instance;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
