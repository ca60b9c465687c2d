import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * What a player does beyond single key presses (GameHarness): walking, reading popups, the map,
 * reading the screen's text; and the few game fields a test reads or sets that are not public.
 */
final class Player {

    private Player() {
    }

    /** Title -> Play -> empty slot 0 -> name "T" -> save -> slot 0 -> chapter select. */
    static void newProfile() {
        // This boots a fresh run and needs slot 0 to be empty.
        GameHarness.start();
        GameHarness.toTitle(1);
        GameHarness.press(53);
        GameHarness.waitScreen(20);
        GameHarness.press(53);
        GameHarness.waitScreen(40);
        GameHarness.press(56);
        GameHarness.press(-6);
        GameHarness.waitScreen(20);
        GameHarness.press(53);
        GameHarness.waitScreen(160);
    }

    /** On chapter select: FIRE on chapter row, then through the intro until the player moves. */
    static void startChapter(int row) {
        for (int i = 0; i < row; i++) GameHarness.press(56);
        GameHarness.press(53);
        // This also stops on the map, screen 110.
        readUntil(() -> exploring() || onScreen(110));
    }

    static boolean exploring() {
        return GameScreen.currentState == 5 && GameState.mode == 0;
    }

    static boolean onScreen(int screen) {
        return GameScreen.currentState == 4 && ScreenController.currentScreen == screen;
    }

    static boolean popupShown() {
        return onScreen(180);
    }

    /** The text id of the popup shown. */
    /** Waits for the mini-game result popup (mode 5) and checks its banner. */
    static void result(String banner) {
        GameHarness.waitFor("result", Player::popupShown);
        assertEquals(5, GameConfig.popupMode);
        assertTrue(shown().contains(banner));
    }

    static int popupText() {
        // This is the head of popupQueue, and element [1] is the text id. An empty queue throws.
        return ((int[]) GameConfig.popupQueue.elementAt(0))[1];
    }

    /** FIRE on every popup until done. */
    static void readUntil(GameHarness.Cond done) {
        // At most 400 rounds run, each one FIRE or one frame. The assert then fails a stuck script
        // instead of hanging.
        for (int i = 0; i < 400 && !done.ok(); i++) {
            if (popupShown()) GameHarness.press(53);
            else GameHarness.frames(1);
        }
        assertEquals("reached", true, done.ok());
    }

    /** Holds key until done or the hero is stopped (a step of 4 px a frame while held). */
    static void hold(int key, GameHarness.Cond done) {
        GameHarness.frames(1);
        GameScreen.instance.keyPressed(key);
        int still = 0;
        // Three unchanged frames count as stopped, and 60 frames is the limit.
        for (int i = 0; i < 60 && !done.ok() && still < 3; i++) {
            // The position is packed as x * 1000 + y, e.g. (12, 40) gives 12040. This holds while
            // y stays below 1000.
            int at = GameState.hero.originX * 1000 + GameState.hero.originY;
            GameHarness.frames(1);
            still = at == GameState.hero.originX * 1000 + GameState.hero.originY ? still + 1 : 0;
        }
        GameScreen.instance.keyReleased(key);
        GameHarness.frames(2);
    }

    /** Walks up or down to y, then left or right to x (so the hero faces that way). */
    static void walkTo(final int x, final int y) {
        final Sprite h = GameState.hero;
        // With 4 px steps the hero can overshoot by up to 3 px. For example, walking up from y =
        // 50 to 48 stops at 46.
        if (h.originY > y) hold(50, () -> h.originY <= y);
        else if (h.originY < y) hold(56, () -> h.originY >= y);
        if (h.originX > x) hold(52, () -> h.originX <= x);
        else if (h.originX < x) hold(54, () -> h.originX >= x);
    }

    /** Walks off the bottom at the entry (unless the map shows), picks location loc, travels. */
    static void travel(final int loc) {
        // This skips the walk when the map is already up.
        if (ScreenController.currentScreen != 110 || GameScreen.currentState != 4) {
            // This lines up with the chapter's marker, then holds DOWN until the state turns 4.
            walkTo(LevelData.markerOffsets[GameState.chapter], GameState.hero.originY);
            hold(56, () -> GameScreen.currentState == 4);
        }
        GameHarness.waitScreen(110);
        while (ScreenController.selectedSlot != loc) GameHarness.press(50);
        GameHarness.press(53);
        readUntil(() -> exploring() && GameState.chapter == loc && GameState.hero.action == 0);
    }

    /** Runs r while the game loop sleeps between two frames. */
    static void atRest(Runnable r) {
        GameHarness.frames(1);
        GameHarness.sleep(25);
        r.run();
    }

    /** The text the current frame draws, a line a string (a shadowed string once). */
    static String shown() {
        // The leading newline puts every line between two newlines, so tests can match "\n100%\n".
        final StringBuffer text = new StringBuffer("\n");
        final int[] last = new int[2];
        J2SEMutableImage img = new J2SEMutableImage(128, 160);
        Graphics2D awt = ((BufferedImage) img.getImage()).createGraphics();
        awt.setClip(0, 0, 128, 160);
        final Graphics g = new J2SEDisplayGraphics(awt, img) {
            public void drawString(String s, int x, int y, int anchor) {
                // A string equal to the one just drawn, placed 1 px up and left of it, is the
                // second pass of one text. It is kept once.
                boolean shadow = text.toString().endsWith("\n" + s + "\n") && last[0] == x + 1
                        && last[1] == y + 1;
                if (!shadow) text.append(s).append('\n');
                last[0] = x;
                last[1] = y;
            }
        };
        atRest(() -> {
            ScreenController.needsRedraw = true;
            GameScreen.instance.paint(g);
        });
        return text.toString();
    }

    /** The 16-bit value at off of a chapter record (GameState.saveGame's layout). */
    static int word(byte[] rec, int off) {
        // This is big-endian and sign-extended through short. FF FE gives -2 and 01 00 gives 256.
        return (short) ((rec[off] & 0xFF) << 8 | rec[off + 1] & 0xFF);
    }

    /** A game field the player sees but the code keeps private. */
    static Object value(Class c, String name) {
        try {
            // The null target limits this to static fields.
            return field(c, name).get(null);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int get(Class c, String name) {
        // Any Number field (byte, short or int) reads as int.
        return ((Number) value(c, name)).intValue();
    }

    /** Sets a game field between two frames. */
    static void set(final Class c, final String name, final Object v) {
        atRest(() -> {
            try {
                field(c, name).set(null, v);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static Field field(Class c, String name) {
        try {
            // getDeclaredField finds only fields declared on c itself, not inherited ones.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
