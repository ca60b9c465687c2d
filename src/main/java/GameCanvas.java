import com.samsung.util.AudioClip;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles all input (pointer + keys), drawing primitives, and audio playback.
 * Also stores the current input action, sound state, etc.
 */
public abstract class GameCanvas extends Canvas {

    /** last key code, 0 when released or pressed too soon after the previous key */
    public static int lastKey = 0;

    /**
     * Set together with lastPlayedSound in playSound. stopSound stops the clip in this slot.
     */
    private static int lastSoundSlot = 0;

    /**
     * Valid slots are 0..5. playSound indexes sounds outside its try, so an out-of-range slot
     * throws when sound is on.
     */
    private static final int SOUND_SLOT_COUNT = 6;
    private static final int VOLUME_MAX = 100;
    /**
     * increaseVolume and decreaseVolume compare with != and step by 10. Volume must therefore stay
     * a multiple of 10 between 10 and 100, or it would step past either limit.
     */
    private static final int VOLUME_MIN = 10;

    private static AudioClip[] sounds;

    public static int currentAction;
    public static boolean keyLatched;
    private static long lastKeyTime;
    public static boolean soundOn;
    public static int lastPlayedSound;
    public static int volume;

    public GameCanvas() {
        initState();
        setFullScreenMode(true);
    }

    private static void initState() {
        currentAction = 0;
        keyLatched = false;
        // With -1 the first key is accepted once frameStartTime is at least 149.
        lastKeyTime = -1;

        soundOn = false;
        // stopSound indexes sounds with this value, so it must be a valid slot or negative. A
        // negative value makes stopSound do nothing.
        lastPlayedSound = 2;
        volume = VOLUME_MIN + (VOLUME_MAX / 2);  // 60
        sounds = new AudioClip[SOUND_SLOT_COUNT];
    }

    public void pointerPressed(int px, int py) {
        // Only taps in the bottom eighth count. With a height of 160, 7*160>>3 is 140, so py must
        // exceed 140.
        if (py <= ((7 * getHeight()) >> 3)) return;

        if (px < getWidth() >> 1) {
            keyPressed(-6); // left soft key
        } else {
            keyPressed(-7); // right soft key
        }
    }

    public void pointerReleased(int px, int py) {
        // Both soft keys are released because the side of the press is not remembered.
        keyReleased(-6);
        keyReleased(-7);
    }

    public void keyPressed(int keyCode) {
        if (keyCode == 53 && GameScreen.paused) { // special: pressing 5 while paused resumes
            GameScreen.paused = false;
            showNotify();
            return;
        }

        // The resume check above must come first, or this return would swallow the 5 key while
        // paused.
        if (GameScreen.paused) return;

        int action = 0;

        // keys pressed within 150 of the previous one leave lastKey at 0
        if (GameScreen.frameStartTime - 150 >= lastKeyTime) {
            // Kept once 150 has passed. With the previous press at 1000, a press at 1150 gives
            // 1000 >= 1000 and keeps the code, while one at 1100 leaves 0.
            lastKey = keyCode;
        } else {
            lastKey = 0;
        }

        // try soft key action first
        switch (keyCode) {
            // Soft key codes are matched before getGameAction, so they never turn into a game
            // action.
            case -7:
                action = -7;
                break;
            case -6:
                action = -6;
                break;
            default:
                break;
        }

        // then digit actions
        if (action == 0) {
            // The codes 35, 42 and 48..57 are the MIDP '#', '*' and '0'..'9' keys. They are
            // matched before getGameAction, so a digit always yields its own code.
            switch (keyCode) {
                case 35:
                    action = 35;
                    break;
                case 42:
                    action = 42;
                    break;
                case 48:
                    action = 48;
                    break;
                case 49:
                    action = 49;
                    break;
                case 50:
                    action = 50;
                    break;
                case 51:
                    action = 51;
                    break;
                case 52:
                    action = 52;
                    break;
                case 53:
                    action = 53;
                    break;
                case 54:
                    action = 54;
                    break;
                case 55:
                    action = 55;
                    break;
                case 56:
                    action = 56;
                    break;
                case 57:
                    action = 57;
                    break;
                default:
                    break;
            }
        }

        if (action == 0) {
            // last resort: game action mapping
            switch (getGameAction(keyCode)) {
                // The values 1, 2, 5, 6 and 8 equal the Canvas UP, LEFT, RIGHT, DOWN and FIRE
                // constants. They never collide with the digit codes or -6/-7.
                case Canvas.UP:
                    action = 1;
                    break;
                case Canvas.LEFT:
                    action = 2;
                    break;
                case Canvas.RIGHT:
                    action = 5;
                    break;
                case Canvas.DOWN:
                    action = 6;
                    break;
                case Canvas.FIRE:
                    action = 8;
                    break;
                default:
                    break;
            }
        }

        if (action == 0) {
            // fallback for soft keys that weren't caught above
            switch (keyCode) {
                case -7:
                    action = -7;
                    break;
                case -6:
                    action = -6;
                    break;
                default:
                    break;
            }
        }

        // An unmapped key stores 0 here.
        currentAction = action;
        // Updated for every press that reaches this point, including ones that left lastKey at 0.
        // A run of fast presses therefore keeps lastKey at 0.
        lastKeyTime = GameScreen.frameStartTime;
    }

    public void keyReleased(int keyCode) {
        lastKey = 0;
        GameScreen.clearKeyState();
    }

    // --- drawing helpers ---

    public final static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final static void resetClip(Graphics g) {
        // A fixed 128x160 area, independent of getWidth and getHeight.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Draws a sprite from a texture atlas, handling flip and anchor alignment.
     * Uses drawRegion when flipping, a clipped drawImage otherwise.
     */
    public final static void drawSprite(Graphics g, Image tex, int dx, int dy,
                                         int sx, int sy, int sw, int sh,
                                         boolean flipX, boolean flipY, int anchor) {
        // The bits are the Graphics RIGHT (8), BOTTOM (32), HCENTER (1) and VCENTER (2) anchors.
        // With HCENTER, dx 50 and sw 16 give 42.
        if ((anchor & 8) != 0) dx -= sw;
        if ((anchor & 32) != 0) dy -= sh;
        if ((anchor & 1) != 0) dx -= sw >> 1;
        if ((anchor & 2) != 0) dy -= sh >> 1;

        if (!flipX && !flipY) {
            // The clip limits drawing to the frame, and the whole atlas is offset so that (sx, sy)
            // lands on (dx, dy). The clip stays set after return.
            setClipRect(g, dx, dy, sw, sh);
            g.drawImage(tex, dx - sx, dy - sy, 20);
        } else {
            int xform = 0;
            // drawRegion crops the frame itself, so the clip is widened to the full area.
            resetClip(g);
            // 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180. Both together give 3, TRANS_ROT180,
            // which flips both axes.
            if (flipX) xform = 2;
            if (flipY) xform |= 1;
            g.drawRegion(tex, sx, sy, sw, sh, xform, dx, dy, 20);
        }
    }

    // --- audio ---

    /** Loads one audio clip into the sound slot */
    public static final void loadSound(int slot) {
        try {
            // Slot 3 loads "/p64_3.mmf". On failure the slot stays null, and playSound then skips
            // it.
            sounds[slot] = new AudioClip(1, "/p64_" + slot + ".mmf");
        } catch (Exception ex) {
            // sound missing or corrupt - not fatal
        }
    }

    /**
     * Plays sound at given slot. Slots 0, 1 and 4 use play mode 0, all others play mode 1.
     * Stops any currently playing sound first.
     */
    public static final void playSound(int slot) {
        boolean loop = (slot == 4 || slot == 0 || slot == 1);
        int idx = slot;
        // With sound off this returns before any index is checked or recorded.
        if (!soundOn) return;
        // This runs before the null check, so asking for an unloaded slot still silences the
        // current sound.
        stopSound();
        if (sounds[idx] == null) return;
        try {
            lastPlayedSound = idx;
            lastSoundSlot = idx;
            if (loop) {
                sounds[idx].play(0, 4);
            } else {
                sounds[idx].play(1, 4);
            }
        } catch (Exception ex) {
            // playback failure - not worth crashing
        }
    }

    /** Stops whatever is currently playing */
    public final static void stopSound() {
        try {
            if (lastPlayedSound < 0) return;
            if (sounds[lastPlayedSound] != null) {
                sounds[lastSoundSlot].stop();
            }
        } catch (Exception ex) {
            // best effort - clip may have finished on its own
        }
    }

    public static final void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on) stopSound();
    }

    public static final void increaseVolume() {
        if (volume != VOLUME_MAX) volume += 10;
    }

    public static final void decreaseVolume() {
        if (volume != VOLUME_MIN) volume -= 10;
    }
}
