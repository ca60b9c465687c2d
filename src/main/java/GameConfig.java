import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources, sprite and text drawing, popups, record stores and script entries. All static.
 * The play area is a fixed 128x160. No checked exception leaves this class.
 */
public final class GameConfig {

    /** Images by resource id; drawing skips a null entry (images are freed often). */
    public static Image[] images = new Image[56];
    /** 1 = keep/load the image, 0 = releaseUnusedSprites may free it. */
    public static byte[] imageFlags = new byte[56];
    /** Frame tables by resource id: 6 bytes a frame, sx and sy (16-bit), width, height. */
    public static byte[][] spriteData = new byte[56][];

    /** Set once the pause screen can be drawn. */
    public static Image splash;

    /** The descriptor's UNITYGAMECATALOGURL, set by Entry; configured when it exists. */
    public static String catalogUrl;
    public static boolean configured;
    /** Derived by loadConfig: the store link and whether the title menu offers it. */
    public static String storeUrl;
    public static boolean extraMenuEnabled;

    private static Random random;
    /** Draws since each character sheet's animation last changed (restartAnimation). */
    private static int[] animCounters = new int[56];

    private GameConfig() {}

    // --- resources and loading ---

    /** Section part of a "/pf" container, or null when the file or section is missing. */
    public static final byte[] loadResource(String path, int part) {
        byte[][] sections = loadTable(path)[0];
        // A part beyond the count gives null. A negative part throws.
        return part < sections.length ? sections[part] : null;
    }

    /**
     * The sections of a container as table[0][k]. The container is a count byte, then per
     * section a 4-byte big-endian length and its bytes.
     */
    public static final byte[][][] loadTable(String path) {
        byte[][] sections = new byte[0][];
        try {
            DataInputStream in = new DataInputStream(GameConfig.class.getResourceAsStream(path));
            sections = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < sections.length; i++) {
                // The length is read before the array is allocated. If the file is short, the
                // section being read is left partly filled, and the ones after it stay null. So
                // loadResource can return null even for part < length.
                in.readFully(sections[i] = new byte[in.readInt()]);
            }
            in.close();
        } catch (Exception ex) {
            // missing or short file: the sections read so far
        }
        // The extra level gives the table[0][k] shape.
        return new byte[][][] { sections };
    }

    public static final void setFrameTable(int id, byte[] frames) {
        spriteData[id] = frames;
    }

    public static final void loadImageData(int id, byte[] png) {
        images[id] = Image.createImage(png, 0, png.length);
    }

    /** Portraits (35) and the loading-screen logo (36). */
    public static final void loadSprite(int id) {
        loadImageData(id, loadResource("/pf" + id, 1));
    }

    public static final void init() {
        random = new Random();
        initText();
        // The shared UI, map, item, portrait and logo images are never freed.
        imageFlags[31] = 1;
        imageFlags[33] = 1;
        imageFlags[34] = 1;
        imageFlags[35] = 1;
        imageFlags[36] = 1;
    }

    public static final void loadConfig() {
        storeUrl = catalogUrl;
        extraMenuEnabled = configured;
    }

    // --- images and sprites ---

    public static final int spriteWidth(int sheet, int frame) {
        // The & 0xFF masks make widths and heights 0-255 instead of signed bytes.
        return spriteData[sheet][frame * 6 + 4] & 0xFF;
    }

    public static final int spriteHeight(int sheet, int frame) {
        return spriteData[sheet][frame * 6 + 5] & 0xFF;
    }

    /** How far past the bottom a falling item travels before it is freed: its height. */
    public static final int spriteLimit(int sheet, int frame) {
        return spriteHeight(sheet, frame);
    }

    /** One frame; flags bit 0 mirrors, bit 1 flips; anchors as GameCanvas.drawSprite. */
    public static final void drawSprite(Graphics g, int sheet, int frame, int x, int y, int flags, int anchor) {
        Image img = images[sheet];
        if (img == null) return;
        byte[] d = spriteData[sheet];
        int o = frame * 6;
        GameCanvas.drawSprite(g, img, x, y, word(d, o), word(d, o + 2), d[o + 4] & 0xFF, d[o + 5] & 0xFF,
                (flags & 1) != 0, (flags & 2) != 0, anchor);
    }

    /**
     * Unflipped frame. On a character sheet (0-23) the frame is an animation, whose frame table
     * may hold a second step 32 frames on; the two steps then alternate every other draw.
     */
    public static final void drawFrame(Graphics g, int sheet, int frame, int x, int y, int anchor) {
        // The counter advances on every draw of a character sheet, even when its frame table is
        // too short for a second step. Bit 1 of the counter picks the step: counts 0 and 1 draw
        // frame, and counts 2 and 3 draw frame + 32. A table of at least 384 bytes holds 64
        // frames, so the second step exists.
        if (sheet < 24 && (animCounters[sheet]++ & 2) != 0 && spriteData[sheet].length >= 64 * 6) {
            frame += 32;
        }
        drawSprite(g, sheet, frame, x, y, 0, anchor);
    }

    /** Unflipped frame at its top-left corner. */
    public static final void drawFrame(Graphics g, int sheet, int frame, int x, int y) {
        drawSprite(g, sheet, frame, x, y, 0, 20);
    }

    /** drawSprite limited to the rectangle (cx0, cy0)-(cx1, cy1). */
    public static final void drawTileClipped(Graphics g, int sheet, int frame, int x, int y,
                                             int cx0, int cy0, int cx1, int cy1, int flags, int anchor) {
        Image img = images[sheet];
        if (img == null) return;
        byte[] d = spriteData[sheet];
        int o = frame * 6;
        int w = d[o + 4] & 0xFF;
        int h = d[o + 5] & 0xFF;
        // Anchor bits follow Graphics: 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER. With none of
        // these set, (x, y) is the top-left corner.
        if ((anchor & 8) != 0) x -= w;
        if ((anchor & 32) != 0) y -= h;
        if ((anchor & 1) != 0) x -= w >> 1;
        if ((anchor & 2) != 0) y -= h >> 1;
        int x0 = Math.max(x, cx0);
        int y0 = Math.max(y, cy0);
        int x1 = Math.min(x + w, cx1);
        int y1 = Math.min(y + h, cy1);
        // A frame that misses the clip rectangle draws nothing. Worked numbers for the source
        // offset below: w 16 at x 0 with cx1 10 shows 10 columns. They come from source column 0
        // unmirrored, or from column 16 - 10 = 6 mirrored.
        if (x0 >= x1 || y0 >= y1) return;
        // Only the visible part of the frame is drawn; a flipped axis takes it from the far side.
        GameCanvas.drawSprite(g, img, x0, y0,
                word(d, o) + ((flags & 1) != 0 ? x + w - x1 : x0 - x),
                word(d, o + 2) + ((flags & 2) != 0 ? y + h - y1 : y0 - y),
                x1 - x0, y1 - y0, (flags & 1) != 0, (flags & 2) != 0, 20);
    }

    /** A frame bottom-centred at (x, y), of which the lowest level/29 of its height shows. */
    public static final void drawFading(Graphics g, int sheet, int frame, int x, int y, int level) {
        // The clip top is y minus height * level / 29. Level 29 shows the whole frame, and level 0
        // shows nothing because the clip is empty. With height 20 and level 10, the lowest 6 rows
        // show. The wide x bounds keep any horizontal clipping from happening. Anchor 33 is BOTTOM
        // | HCENTER.
        drawTileClipped(g, sheet, frame, x, y, -32768, y - spriteHeight(sheet, frame) * level / 29,
                32767, y, 0, 33);
    }

    /**
     * The paddle bottom-centred at (x, y): frame 11 normal (multiplier 1), 12 and 13 after a bad
     * catch (2, 3), 14 after a good catch (0). A changed paddle blinks back to frame 11 on every
     * other pair of ticks.
     */
    public static final void drawPaddle(Graphics g, int sheet, int multiplier, int x, int y, int phase) {
        // The multiplier must be 0-3. (multiplier + 3) % 4 maps 1 to 0, 2 to 1, 3 to 2 and 0 to 3,
        // which gives frames 11, 12, 13 and 14. Phases 2 and 3 of every 4 draw frame 11 whatever
        // the multiplier.
        drawSprite(g, sheet, (phase & 2) != 0 ? 11 : 11 + (multiplier + 3) % 4, x, y, 0, 33);
    }

    /** A character's animation changed: its steps start again. */
    public static final void restartAnimation(int sheet, int anim) {
        animCounters[sheet] = 0;
    }

    private static int word(byte[] d, int o) {
        // This is an unsigned big-endian 16-bit value. Bytes 0x01 0x20 give 288.
        return (d[o] & 0xFF) << 8 | d[o + 1] & 0xFF;
    }

    // --- record store: one record per store ---

    /** The store's record, or null when missing or unreadable. */
    public static final byte[] loadRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // RMS numbers records from 1, and each store holds only one record.
                return rs.getRecord(1);
            } finally {
                // The store is closed even when reading throws. An RMS store stays open until it
                // is closed as many times as it was opened.
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** Creates the store or replaces its record. */
    public static final void saveRecord(byte[] data, String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // In a new store, the first added record becomes record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            // not saved
        }
    }

    public static final void deleteRecord(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception ex) {
            // nothing to delete
        }
    }

    // --- misc ---

    /** 0..n-1 */
    public static final int randomInt(int n) {
        // init() must run first, and n must be positive.
        return random.nextInt(n);
    }

    /** min..max-1 */
    public static final int randomRange(int min, int max) {
        // max must exceed min.
        return min + randomInt(max - min);
    }

    public static final int abs(int v) {
        // Integer.MIN_VALUE stays negative.
        return v < 0 ? -v : v;
    }

    /** Squared distance of a vector in 1/256 pixels, in whole pixels. */
    public static final int distanceSq(int dx, int dy) {
        // Each axis in 1/256 pixels squares to 1/65536 square pixels, and >> 16 turns that into
        // whole square pixels. The long keeps the sum from overflowing. With dx = dy = 128 pixels
        // (32768 each), the sum is 2^31, which would overflow an int; here the result is 32768.
        return (int) (((long) dx * dx + (long) dy * dy) >> 16);
    }

    /** {x, y, w, h} rectangles overlap; false when either is null. */
    public static final boolean overlaps(int[] a, int[] b) {
        // The edges are half-open, so touching rectangles do not overlap. For example, {0,0,10,10}
        // and {10,0,5,5} give false.
        return a != null && b != null && a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /** Corner-form rectangles overlap. */
    public static final boolean intersects(int x0, int y0, int x1, int y1, int cx0, int cy0, int cx1, int cy1) {
        return x0 < cx1 && cx0 < x1 && y0 < cy1 && cy0 < y1;
    }

    // --- text and fonts ---

    /** The text table by id, in glyph codes (= character codes); '\\' breaks a line. */
    public static byte[][] texts;
    /** Fonts 0 (big banner), 1 (labels) and 3 (body text) as system fonts; 2 is unused. */
    private static Font[] fonts;

    /** The wrapped lines that layoutText lays out and drawTextBlock draws a page of. */
    public static byte[][] textLines;
    /** [0] first line shown, [1] lines per page (at least 1). */
    public static int[] scrollState;
    private static int textFont;

    /** Lines kept by wrapText(..., true) for drawPanelSized. */
    private static byte[][] keptLines;
    private static int keptFont;

    /** Text ids of the confirmation popups (modes 11-14) and their yes/no labels. */
    private static final int TEXT_CONFIRM = 317;
    private static final int TEXT_YES = 321;
    private static final int TEXT_NO = 322;

    /** Load task 62: the text table "/texts.txt" (one line per id) and the fonts. */
    public static final void loadAll() {
        try {
            InputStream in = GameConfig.class.getResourceAsStream("/texts.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            Vector lines = new Vector();
            int start = 0;
            // Running i up to data.length also ends a last line that has no newline. The i > start
            // test keeps a final newline from adding an empty line. Empty lines in the middle are
            // kept, so a text id is its 0-based line number.
            for (int i = 0; i <= data.length; i++) {
                if (i == data.length ? i > start : data[i] == '\n') {
                    // CRLF files lose the '\r'. For example, "a\r\nb" gives "a" and "b".
                    int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
                    byte[] line = new byte[end - start];
                    System.arraycopy(data, start, line, 0, line.length);
                    lines.addElement(line);
                    start = i + 1;
                }
            }
            texts = new byte[lines.size()][];
            lines.copyInto(texts);
        } catch (IOException ex) {
            // no text table
        }
        // The fonts are made even when the text table fails to load. Every text call needs them,
        // so loadAll must run before any text is measured or drawn.
        fonts = new Font[] {
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
        // The pause screen (font 3, text 93) can be drawn from now on.
        splash = Image.createImage(1, 1);
    }

    /** ASCII to glyph codes: the codes are the characters' own, so the bytes stay as they are. */
    public static final byte[] convertText(int font, byte[] ascii) {
        return ascii;
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    /** Distance between menu rows. */
    public static final int rowSpacing(int font) {
        return fontHeight(font) + 2;
    }

    /** Width of the widest line of text id. */
    public static final int textWidth(int font, int id) {
        byte[] t = texts[id];
        int w = 0;
        int start = 0;
        // Running to t.length measures the last line too.
        for (int i = 0; i <= t.length; i++) {
            if (i == t.length || t[i] == '\\') {
                int lw = width(font, t, start, i);
                if (lw > w) w = lw;
                start = i + 1;
            }
        }
        return w;
    }

    /** Text at (x, y), y its top; anchor 1 centres, 8 right-aligns, else left. */
    public static final void drawText(Graphics g, int font, byte[] glyphs, int x, int y, int anchor) {
        GameCanvas.resetClip(g);
        paintText(g, font, glyphs, x, y, anchor);
    }

    public static final void drawText(Graphics g, int font, String s, int x, int y, int anchor) {
        GameCanvas.resetClip(g);
        char[] c = s.toCharArray();
        paintLine(g, font, c, 0, c.length, x, y, anchor);
    }

    public static final void drawTextId(Graphics g, int font, int id, int x, int y, int anchor) {
        drawText(g, font, texts[id], x, y, anchor);
    }

    /** drawTextId limited to the rectangle (cx0, cy0)-(cx1, cy1). */
    public static final void drawTextClipped(Graphics g, int font, int id, int x, int y, int anchor,
                                             int cx0, int cy0, int cx1, int cy1) {
        // This clip is left in place for whatever is drawn next.
        g.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
        paintText(g, font, texts[id], x, y, anchor);
    }

    /** The caption of the selected board item, wrapped in the board's area (x 20-109, y 45-137). */
    public static final void drawCaption(Graphics g, int font, int id) {
        // The clip is 4 pixels wider than the wrap width. Lines below y 137 are cut, not paged.
        byte[][] lines = wrap(font, texts[id], 85);
        g.setClip(20, 45, 89, 92);
        for (int i = 0; i < lines.length; i++) {
            paintText(g, font, lines[i], 64, 47 + i * fontHeight(font), 1);
        }
    }

    /** Text idA, a space and text idB. */
    public static final byte[] joinText(int font, int idA, int idB) {
        return joinBytes(joinBytes(texts[idA], new byte[] { ' ' }), texts[idB]);
    }

    /** Text id with its first '%' replaced by ascii; without a '%' the value follows a space. */
    public static final byte[] formatText(int font, int id, byte[] ascii) {
        // Only the first '%' is replaced. The table entry itself is left unchanged, because the
        // result is a new array. For example, "Score %" with "120" gives "Score 120", and "Lives"
        // with "3" gives "Lives 3".
        byte[] t = texts[id];
        int at = 0;
        while (at < t.length && t[at] != '%') at++;
        int skip = 1;
        // With no '%', skip is 0 and the value goes after the added space, so no character is
        // dropped.
        if (at == t.length) {
            t = joinBytes(t, new byte[] { ' ' });
            at = t.length;
            skip = 0;
        }
        byte[] v = convertText(font, ascii);
        byte[] r = new byte[t.length - skip + v.length];
        System.arraycopy(t, 0, r, 0, at);
        System.arraycopy(v, 0, r, at, v.length);
        System.arraycopy(t, at + skip, r, at + v.length, t.length - at - skip);
        return r;
    }

    /** Text id wrapped to width; keep also keeps the lines for drawPanelSized. */
    public static final byte[][] wrapText(int font, int id, int width, boolean keep) {
        byte[][] lines = wrap(font, texts[id], width);
        if (keep) {
            keptLines = lines;
            keptFont = font;
        }
        return lines;
    }

    public static final void layoutText(int font, int id, int firstLine, int width, int height) {
        layoutTextBytes(font, texts[id], firstLine, width, height);
    }

    /** Wraps into textLines; a page is as many lines as fit in height. */
    public static final void layoutTextBytes(int font, byte[] glyphs, int firstLine, int width, int height) {
        textFont = font;
        textLines = wrap(font, glyphs, width);
        scrollState[0] = firstLine;
        scrollState[1] = height / fontHeight(font);
        // A page is at least one line, so scrolling always moves and a line is always drawn. For
        // example, height 4 * fontHeight gives 4 lines.
        if (scrollState[1] < 1) scrollState[1] = 1;
    }

    /** The current page of textLines from y down, limited to (cx0, cy0)-(cx1, cy1). */
    public static final void drawTextBlock(Graphics g, int x, int y, int anchor, int cx0, int cy0, int cx1, int cy1) {
        // The clip stays set after this call. drawText and drawWindow reset it before drawing.
        g.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
        int end = scrollState[0] + scrollState[1];
        if (end > textLines.length) end = textLines.length;
        for (int i = scrollState[0]; i < end; i++) {
            paintText(g, textFont, textLines[i], x, y, anchor);
            y += fontHeight(textFont);
        }
    }

    /** A page up (0) or down (1), within the text. */
    public static final void scroll(int dir) {
        if (dir == 0) {
            scrollState[0] -= scrollState[1];
            if (scrollState[0] < 0) scrollState[0] = 0;
        } else if (canScrollDown()) {
            // Page down moves only while lines remain past the page, so the last page may be
            // partly filled. With 10 lines and a page of 4, the first line goes 0, 4, 8 and stops.
            scrollState[0] += scrollState[1];
        }
    }

    public static final boolean canScrollDown() {
        return scrollState[0] + scrollState[1] < textLines.length;
    }

    /** A track of height h with a thumb for page of pageCount. */
    public static final void drawScrollBar(Graphics g, int x, int y, int w, int h, int page, int pageCount) {
        GameCanvas.resetClip(g);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xeebb33);
        // pageCount must be positive. With h 50 and 3 pages, the thumb is 16 pixels high, at
        // offsets 0, 16 and 32.
        g.fillRect(x + 1, y + 1 + page * (h - 2) / pageCount, w - 2, (h - 2) / pageCount);
    }

    /** The count-in and result banner n of the mini-games in the big font, y its top. */
    public static final void drawNumber(Graphics g, int font, int n, int x, int y, int anchor) {
        String s;
        switch (n) {
            case 3: s = "Time up"; break;
            case 6: s = "3"; break;
            case 7: s = "2"; break;
            case 8: s = "1"; break;
            case 9: s = "Go"; break;
            case 10: s = "Failed"; break;
            case 13: s = "Success"; break;
            default: s = String.valueOf(n); break;
        }
        drawText(g, font, s, x, y, anchor);
    }

    /** Lines split at '\\' and wrapped to width at spaces (mid-word when a word is too long). */
    private static byte[][] wrap(int font, byte[] t, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Each '\\'-separated segment gives at least one line, because of <= and the do-while. So
        // empty text gives one empty line, and a trailing '\\' gives an empty last line.
        while (start <= t.length) {
            int end = start;
            while (end < t.length && t[end] != '\\') end++;
            int ls = start;
            do {
                int le = ls;
                int space = -1;
                int w = 0;
                while (le < end) {
                    int cw = fonts[font].charWidth((char) (t[le] & 0xFF));
                    // A line always takes at least one character, even one wider than width.
                    // Without that, the loop would never advance.
                    if (w + cw > width && le > ls) break;
                    if (t[le] == ' ') space = le;
                    w += cw;
                    le++;
                }
                int next = le;
                // Break back only when the line was cut and a space lies after its first
                // character. The space itself is dropped. With "HELLO WORLD" cut inside "WORLD",
                // the line is "HELLO" and the next one starts at "WORLD". With no such space, the
                // line breaks mid-word.
                if (le < end && space > ls) {
                    le = space;
                    next = space + 1;
                }
                byte[] line = new byte[le - ls];
                System.arraycopy(t, ls, line, 0, line.length);
                lines.addElement(line);
                ls = next;
            } while (ls < end);
            start = end + 1;
        }
        byte[][] r = new byte[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    private static int width(int font, byte[] t, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += fonts[font].charWidth((char) (t[i] & 0xFF));
        }
        return w;
    }

    private static byte[] joinBytes(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Glyphs line by line, keeping the current clip. */
    private static void paintText(Graphics g, int font, byte[] glyphs, int x, int y, int anchor) {
        char[] c = new char[glyphs.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (glyphs[i] & 0xFF);
        }
        int start = 0;
        for (int i = 0; i <= c.length; i++) {
            if (i == c.length || c[i] == '\\') {
                paintLine(g, font, c, start, i - start, x, y, anchor);
                y += fontHeight(font);
                start = i + 1;
            }
        }
    }

    /** Font 3 is black body text; the others are white with a black shadow. */
    private static void paintLine(Graphics g, int font, char[] c, int off, int len, int x, int y, int anchor) {
        // Graphics needs a vertical anchor. TOP makes y the top of the line.
        int a = Graphics.TOP | ((anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT);
        g.setFont(fonts[font]);
        g.setColor(0);
        if (font != 3) {
            // The black shadow goes 1 pixel right and down, under the white text.
            g.drawChars(c, off, len, x + 1, y + 1, a);
            g.setColor(0xffffff);
        }
        g.drawChars(c, off, len, x, y, a);
    }

    // --- popups (screen 180) ---

    /**
     * Entries {mode, text, speaker, sheet, frame}; the head is the popup shown. Modes: 0 dialogue,
     * 1 hint, 2 message, 3 item obtained (0-3 page with select), 7 text with an icon (setEntryAt),
     * 4 message outside the game, 5 mini-game result (text is its banner), 11 delete profile,
     * 12 replay chapter, 13 exit, 14 quit to title.
     */
    public static Vector popupQueue;
    /** Mode of the popup shown, -1 none. */
    public static int popupMode;
    /** Mode 5: the award; modes 4 and 11-14: the cursor (or chapter) to return to. */
    public static int popupValue;
    /** Mode 5: counts up to popupValue (ScreenController.update). */
    public static int popupCounter;
    /** An overlay first repaints what lies under it, once; showNotify sets it too. */
    public static boolean redrawBackground;
    /** Room left of the popup text for an item icon. */
    private static int popupIndent;

    /** Queues a popup; the caller shows it (showNextPopup). */
    public static final void queuePopup(int id) {
        addEntry(2, id, -1, -1, 0);
    }

    /** Shows the head of the queue, on screen 180. Pending screen and state stay as they are. */
    public static final void showNextPopup() {
        // The queue must not be empty.
        int[] e = (int[]) popupQueue.elementAt(0);
        popupMode = e[0];
        // The icon takes its width plus 4 pixels. The text width is 112, the 120-pixel window less
        // two 4-pixel margins, less this indent.
        popupIndent = hasFrame(e[3], e[4]) ? spriteWidth(e[3], e[4]) + 4 : 0;
        if (popupMode != 5) {
            layoutText(3, e[1], 0, 112 - popupIndent, 4 * fontHeight(3));
        }
        redrawBackground = true;
        ScreenController.markDirty(-1);
        ScreenController.needsRedraw = true;
        // When the state is already 4, only the screen number changes.
        if (GameScreen.currentState != 4) {
            // From play: the popup gives the state back when the queue is empty.
            ScreenController.gotoScreen(180, 0, false);
        } else {
            ScreenController.currentScreen = 180;
        }
    }

    /** Removes the popup shown; the caller sets popupMode or shows the next. */
    public static final void closePopup() {
        if (!popupQueue.isEmpty()) {
            popupQueue.removeElementAt(0);
        }
    }

    /** A message outside the game (88, 89 on the code screen); back is ignored. */
    public static final void showMessage(int id, int value) {
        popupQueue.removeAllElements();
        openPopup(4, id, value);
    }

    public static final void openSlotPopup(int row) {
        popupQueue.removeAllElements();
        openPopup(11, TEXT_CONFIRM, row);
    }

    public static final void openChapterPopup(int slot) {
        popupQueue.removeAllElements();
        openPopup(12, TEXT_CONFIRM + 1, slot);
    }

    public static final void openMenuPopup(int cursor) {
        popupQueue.removeAllElements();
        openPopup(13, TEXT_CONFIRM + 2, cursor);
    }

    /** In-game quit; a dialogue waiting behind it comes back if the player backs out. */
    public static final void openConfirmPopup(int cursor) {
        openPopup(14, TEXT_CONFIRM + 3, cursor);
    }

    /** The mini-game result: counter and gauge rise; closing it adds the score (the mini-game). */
    public static final void awardScore(boolean success, int award) {
        popupQueue.removeAllElements();
        popupCounter = 0;
        ScreenController.gauge = 0;
        openPopup(5, success ? 13 : 10, award);
        GameScreen.playStateSound(4);
    }

    /** The popup at the head, first what lies under it when redrawBackground is set. */
    public static final void drawPopup(Graphics g) {
        if (redrawBackground) {
            redrawBackground = false;
            drawUnder(g);
        }
        if (popupQueue.isEmpty()) return;
        int[] e = (int[]) popupQueue.elementAt(0);
        int x = 4;
        int w = 120;
        int h;
        int y;
        if (popupMode == 5) {
            h = fontHeight(0) + fontHeight(1) + 26;
            y = (160 - h) >> 1;
            drawWindow(g, x, y, w, h, 1);
            drawNumber(g, 0, e[1], 64, y + 4, 1);
            drawText(g, 1, String.valueOf(popupCounter), 64, y + 6 + fontHeight(0), 1);
            // The gauge is clamped to 0-62, the inside of the 64-pixel black bar with its 1-pixel
            // border.
            int fill = ScreenController.gauge < 0 ? 0 : ScreenController.gauge > 62 ? 62 : ScreenController.gauge;
            g.setColor(0);
            g.fillRect(32, y + h - 14, 64, 9);
            g.setColor(0xffffff);
            g.fillRect(33, y + h - 13, fill, 7);
            return;
        }
        // The window fits the text up to one page, and is at least one line high even for empty
        // text. The 8 pixels are 4 margin above and 4 below. For example, 3 lines at height 12
        // give h 44, so a dialogue sits at y 96 with its bottom at 140.
        int lines = textLines.length < scrollState[1] ? textLines.length : scrollState[1];
        if (lines < 1) lines = 1;
        h = lines * fontHeight(3) + 8;
        if (popupMode >= 11) h += fontHeight(1) + 2;
        // Messages and confirmations are centred vertically. Dialogue, hints and items end at y
        // 140.
        y = popupMode == 4 || popupMode >= 11 ? (160 - h) >> 1 : 140 - h;
        drawWindow(g, x, y, w, h, 1);
        // Speaker portrait on the window's top edge: the hero right, the others left.
        if (popupMode == 0 && e[2] >= 0 && hasFrame(35, e[2])) {
            if (e[2] == 0) {
                // Anchor 40 (BOTTOM | RIGHT) and 36 (BOTTOM | LEFT) set the portrait on the
                // window's top edge.
                drawSprite(g, 35, 0, x + w - 2, y, 0, 40);
            } else {
                drawSprite(g, 35, e[2], x + 2, y, 0, 36);
            }
        }
        if (popupIndent > 0) {
            // Anchor 3 centres the icon within the indent, halfway down the window.
            drawSprite(g, e[3], e[4], x + 4 + (popupIndent >> 1), y + (h >> 1), 0, 3);
        }
        // Anchor 4 lays the text out left-aligned. The clip confines it to the window.
        drawTextBlock(g, x + 4 + popupIndent, y + 4, 4, x, y, x + w, y + h);
        if (canScrollDown()) {
            drawSprite(g, 31, 21, x + w - 8, y + h - 1, 0, 33);
        }
        if (popupMode >= 11) {
            drawTextId(g, 1, TEXT_YES, x + 4, y + h - 2 - fontHeight(1), 4);
            drawTextId(g, 1, TEXT_NO, x + w - 4, y + h - 2 - fontHeight(1), 8);
        }
    }

    /** A framed box of rows equal bands. */
    public static final void drawWindow(Graphics g, int x, int y, int w, int h, int rows) {
        GameCanvas.resetClip(g);
        g.setColor(0xeebb33);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // drawRect covers w + 1 pixels, hence w - 1.
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 1; i < rows; i++) {
            // Bands split at h * i / rows. A rows value of 1 or less draws no divider.
            g.drawLine(x, y + h * i / rows, x + w - 1, y + h * i / rows);
        }
    }

    /** drawWindow, and the lines kept by wrapText(..., true) in a box extra pixels lower. */
    public static final void drawPanelSized(Graphics g, int x, int y, int w, int h, int rows, int extra) {
        drawWindow(g, x, y, w, h, rows);
        if (keptLines == null || keptLines.length == 0) return;
        int fh = fontHeight(keptFont);
        // This box shows whatever the last wrapText(..., true) kept, until the next one.
        int top = y + extra + 2;
        drawWindow(g, x, top, w, keptLines.length * fh + 6, 1);
        for (int i = 0; i < keptLines.length; i++) {
            drawText(g, keptFont, keptLines[i], x + (w >> 1), top + 3 + i * fh, 1);
        }
    }

    /** The chapter score in the corner of the in-game menu. */
    public static final void drawScore(Graphics g, int score) {
        drawText(g, 1, String.valueOf(score), 2, 2, 4);
    }

    /**
     * The name-entry field centred on x 64 (anchor 3 also centres it on y): the text being typed
     * in font, gap pixels inside its frame, and the blinking caret of height caretHeight. The
     * field is drawn plainly: sheet and frame are not used.
     */
    public static final void drawInputField(Graphics g, int sheet, int y, int font, int gap, int frame,
                                         int anchor, int caretHeight) {
        Font f = fonts[font];
        String s = inputText.toString();
        // The field's width allows inputMax characters as wide as 'W'.
        int w = inputMax * f.charWidth('W') + 2 * gap;
        int h = f.getHeight() + gap;
        int x0 = 64 - (w >> 1);
        int y0 = (anchor & 2) != 0 ? y - (h >> 1) : y;
        GameCanvas.resetClip(g);
        g.setColor(0xffffff);
        g.fillRect(x0, y0, w, h);
        g.setColor(0);
        g.drawRect(x0, y0, w - 1, h - 1);
        g.setFont(f);
        g.drawString(s, x0 + gap, y0 + (gap >> 1), Graphics.TOP | Graphics.LEFT);
        if (caretOn) {
            // The caret is 1 pixel right of the typed text, centred on the field height.
            g.fillRect(x0 + gap + f.stringWidth(s) + 1, y0 + ((h - caretHeight) >> 1), 1, caretHeight);
        }
    }

    /**
     * popupMode must already be -1 after a close for the next entry not to clear the queue.
     */
    private static void addEntry(int mode, int id, int speaker, int sheet, int frame) {
        // With no popup showing, anything left in the queue is stale (e.g. after quitting).
        if (popupMode == -1) popupQueue.removeAllElements();
        popupQueue.addElement(new int[] { mode, id, speaker, sheet, frame });
    }

    /** A popup put first in the queue and shown at once; the screen under it is remembered. */
    private static void openPopup(int mode, int id, int value) {
        // Putting the entry at the head shows it before anything queued. openConfirmPopup keeps
        // the queue, so a dialogue behind it resumes once this entry is removed.
        popupQueue.insertElementAt(new int[] { mode, id, -1, -1, 0 }, 0);
        popupValue = value;
        popupMode = mode;
        popupIndent = 0;
        // For mode 5, the text field holds a banner code for drawNumber, not a text id, so no text
        // is laid out.
        if (mode != 5) {
            layoutText(3, id, 0, 112, 4 * fontHeight(3));
        }
        redrawBackground = true;
        ScreenController.markDirty(-1);
        ScreenController.gotoScreen(180, 0, false);
    }

    /** The game under the popup, or the menu screen it was opened from (with its cursor). */
    private static void drawUnder(Graphics g) {
        int under = ScreenController.previousScreen;
        // Screens 100, 101 and 180, or none, mean the game itself is under the popup. On the map,
        // screen 110 is used.
        if (under == 100 || under == 101 || under == 180) under = -1;
        if (under == -1 && ScreenController.onMap) under = 110;
        if (under == -1) {
            GameState.paint(g);
            return;
        }
        int screen = ScreenController.currentScreen;
        int cursor = ScreenController.cursorIndex;
        // The screen and cursor are swapped in for one paint, so the menu shows the cursor the
        // popup remembers. Both are restored afterwards, so the popup stays current.
        ScreenController.currentScreen = under;
        ScreenController.cursorIndex = popupValue;
        ScreenController.markDirty(-1);
        ScreenController.needsRedraw = true;
        boolean repaint = GameScreen.canRepaint;
        // canRepaint is off only for the nested paint and is restored afterwards.
        GameScreen.canRepaint = false;
        ScreenController.paint(g);
        GameScreen.canRepaint = repaint;
        ScreenController.currentScreen = screen;
        ScreenController.cursorIndex = cursor;
    }

    /** The sheet is loaded and its frame table holds the frame. */
    private static boolean hasFrame(int sheet, int frame) {
        // This requires all 6 bytes of the frame, so frame k needs a table of at least 6k + 6
        // bytes.
        return sheet >= 0 && frame >= 0 && images[sheet] != null && spriteData[sheet] != null
                && spriteData[sheet].length >= frame * 6 + 6;
    }

    // --- script entries ---

    /** A dialogue line of speaker (a sprite type, 0 the hero); opens the popup if none shows. */
    public static final void setEntry(int id, int speaker) {
        addEntry(0, id, speaker, -1, 0);
        if (popupMode == -1) showNextPopup();
    }

    /** An entry of the given mode showing icon sheet/frame beside text id. */
    public static final void setEntryAt(int mode, int id, int sheet, int frame) {
        addEntry(mode, id, -1, sheet, frame);
        if (popupMode == -1) showNextPopup();
    }

    /** Item key obtained: its icon and its caption (text key + 2, as on the board). */
    public static final void setKeyEntry(int key) {
        // The icon is frame key of sheet 34.
        setEntryAt(3, key + 2, 34, key);
    }

    /** A one-time hint popup. */
    public static final void setHintEntry(int id) {
        addEntry(1, id, -1, -1, 0);
        if (popupMode == -1) showNextPopup();
    }

    /** The objective text shown in the in-game menu. */
    public static final void setObjective(int id) {
        ScriptEngine.objectiveText = id;
    }

    /** Start of a scene or dialogue block: no popup, nothing queued. */
    public static final void reset() {
        popupQueue.removeAllElements();
        popupMode = -1;
        popupValue = 0;
        popupCounter = 0;
    }

    /** The picked-up item's slot on the current level is freed. */
    public static final void removeItem(int type) {
        ScriptEngine.applyEntityTo(GameState.chapter, 2, type);
    }

    /** The collectible (type 16): every item slot of that type on every level is freed. */
    public static final void clearAllSlots() {
        for (int i = 0; i < ScriptEngine.slots.length; i++) {
            for (int j = 0; j < ScriptEngine.slots[i].length; j++) {
                // Slots whose [1] is 2 and [0] is 16.
                if (ScriptEngine.slots[i][j][1] == 2 && ScriptEngine.slots[i][j][0] == 16) {
                    ScriptEngine.clearSlot(i, j);
                }
            }
        }
    }

    // --- text input (screen 40) ---

    /** Multi-tap letters of the digit keys 0-9. */
    private static final String[] KEY_LETTERS = { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9" };
    private static StringBuffer inputText;
    private static int inputMax;
    /** Digit key of the letter still cycling, 0 none. */
    private static int tapKey;
    private static int tapIndex;
    private static int tapTicks;
    private static int caretTicks;
    private static boolean caretOn;

    /** The field is drawn in drawInputField's font. */
    public static final void startTextInput(int font, byte[] initial, int max) {
        inputText = new StringBuffer(new String(initial));
        inputMax = max;
        tapKey = 0;
        caretOn = true;
        // The profile slots are drawn under the entry window first.
        redrawBackground = true;
    }

    /**
     * Digits type multi-tap letters, '*' or left deletes, '#' or right ends the letter. A key it
     * takes sets GameCanvas.keyLatched, so the screen does not act on it.
     */
    public static final void handleTextInput() {
        int a = GameCanvas.currentAction;
        if (a >= 48 && a <= 57) {
            String letters = KEY_LETTERS[a - 48];
            // The same key while its letter still cycles replaces the last character. Key 7 goes
            // P, Q, R, S, 7 and back to P. Key 1 stays "1".
            if (a == tapKey) {
                tapIndex = (tapIndex + 1) % letters.length();
                inputText.setCharAt(inputText.length() - 1, letters.charAt(tapIndex));
            } else if (inputText.length() < inputMax) {
                tapKey = a;
                tapIndex = 0;
                inputText.append(letters.charAt(0));
            } else {
                // A new letter on a full field is ignored, but the key is still latched.
                tapKey = 0;
            }
        } else if (a == 42 || a == 2) {
            if (inputText.length() > 0) inputText.setLength(inputText.length() - 1);
            tapKey = 0;
        } else if (a == 35 || a == 5) {
            tapKey = 0;
        } else {
            // Keys not taken here stay unlatched, for the screen to handle.
            return;
        }
        tapTicks = 0;
        caretOn = true;
        ScreenController.needsRedraw = true;
        GameCanvas.keyLatched = true;
    }

    /** Once a tick: a cycling letter is kept after a pause; the caret blinks. */
    public static final void updateTextInput() {
        // A letter is kept once 9 ticks pass with no key.
        if (tapKey != 0 && ++tapTicks > 8) {
            tapKey = 0;
        }
        // The caret toggles every 4 ticks.
        if ((++caretTicks & 3) == 0) {
            caretOn = !caretOn;
            ScreenController.needsRedraw = true;
        }
    }

    public static final String getInputText() {
        return inputText.toString();
    }

    /** Part of init(): the popup, text and text input state. */
    static void initText() {
        // The queue must exist before reset() empties it.
        popupQueue = new Vector();
        reset();
        redrawBackground = false;
        // A one-line page and no lines let canScrollDown and drawTextBlock run before any layout.
        scrollState = new int[] { 0, 1 };
        textLines = new byte[0][];
        keptLines = null;
        inputText = new StringBuffer();
        inputMax = 0;
        tapKey = 0;
    }
}
