/*
 * Loads the string table and the three bitmap fonts, then hands them out by id to measure and draw
 * text, wraps text into lines, and keeps the settings and score list in one record of a record
 * store. init must run before any width or draw call, since the fonts array holds nulls until
 * then. saveSettings writes its fields in a fixed order and loadSettings reads them back in that
 * same order, so any change to one must be made in the other.
 */
package com.mellebex.javame.mtm2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Strings, fonts, images and the saved settings. The string table "/res/l" is a count followed
 * by that many UTF strings. Font 0 is the text font, 1 the HUD digits and 2 the large font.
 */
public final class TextRenderer {
    private static final String STORE = "mtm2";
    /**
     * Starts empty, so getString returns "" for every id until init has read the table.
     */
    private static String[] strings = new String[0];
    private static BitmapFont[] fonts = new BitmapFont[3];
    /**
     * Each entry is the height of the font's page image, or 0 when that image could not be loaded.
     */
    private static int[] fontHeights = new int[3];

    /** Loads the strings and one BitmapFont per font page. */
    public static void init(GameCanvas canvas) {
        try {
            DataInputStream in = new DataInputStream(TextRenderer.class.getResourceAsStream("/res/l"));
            // The count is read first and the array created before any string is read; a missing
            // resource makes readShort throw, and the catch leaves the empty table in place.
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new BitmapFont(canvas);
            fonts[i].loadPage(i);
            // The page image is loaded again here only to take its height; BitmapFont.loadPage
            // does its own loading.
            Image page = loadImage("/res/f" + i);
            fontHeights[i] = page == null ? 0 : page.getHeight();
        }
    }

    public static String getString(int id) {
        // An out-of-range id, negative or too large, gives an empty string instead of throwing.
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    public static int getFontHeight(int font) {
        return fontHeights[font];
    }

    /** Height of the HUD digits. */
    public static int getHeight() {
        return fontHeights[1];
    }

    /** Width in the HUD digits. */
    public static int stringWidth(String text) {
        return fonts[1].stringWidth(text);
    }

    public static int getTextWidth(String text, int font) {
        return fonts[font].stringWidth(text);
    }

    public static int getStringWidth(int id, int font) {
        return getTextWidth(getString(id), font);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
        fonts[font].drawString(g, text, x, y, anchor);
    }

    public static void drawString(Graphics g, int id, int x, int y, int anchor, int font) {
        drawText(g, getString(id), x, y, anchor, font);
    }

    /** Draws value in the HUD digits; padded shows at least three digits, as the clock does. */
    public static void drawNumber(Graphics g, int x, int y, int value, boolean padded, int anchor) {
        // Negative values show as 0; with padded set, 7 becomes "007", while 1234 keeps all four
        // digits.
        String text = String.valueOf(value < 0 ? 0 : value);
        while (padded && text.length() < 3) {
            text = "0" + text;
        }
        drawText(g, text, x, y, anchor, 1);
    }

    /** Appends the lines of text, broken at spaces and newlines to fit width, to out. */
    public static void wrapText(Vector out, String text, int font, int width) {
        int start = 0;
        // The test uses <= so text that ends in a newline adds an empty last line. For "a\n", the
        // first pass adds "a" and sets start to 2, and the second pass adds "" and then breaks.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            StringBuffer line = new StringBuffer();
            int i = 0;
            while (i < paragraph.length()) {
                int space = paragraph.indexOf(' ', i);
                String word = paragraph.substring(i, space < 0 ? paragraph.length() : space);
                String wider = line.length() == 0 ? word : line.toString() + " " + word;
                // A line breaks only when it already holds a word. A single word wider than width
                // therefore stays whole on its own line and is never split.
                if (line.length() > 0 && getTextWidth(wider, font) > width) {
                    out.addElement(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(wider);
                }
                // Two spaces in a row give an empty word, which adds an extra space to the line.
                i = space < 0 ? paragraph.length() : space + 1;
            }
            out.addElement(line.toString());
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
    }

    /** The image at path, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves sound, hints, volume, the player's name, the highest unlocked level, the one-time hint
     * flags and the score list.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(MenuScreen.isSoundOn());
            out.writeBoolean(MenuScreen.isHintsOn());
            out.writeByte(GameCanvas.volume);
            out.writeUTF(MenuScreen.inputBuffer.toString().trim());
            out.writeByte(Player.maxLevel);
            // Only bytes 1 to 6 of hintsShown are stored. Byte 0 is neither written nor restored.
            out.write(Globals.hintsShown, 1, 6);
            out.writeByte(GameCanvas.scoreNames.length);
            for (int i = 0; i < GameCanvas.scoreNames.length; i++) {
                out.writeUTF(GameCanvas.scoreNames[i]);
                out.writeInt(GameCanvas.scores[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A new store has no records, so addRecord creates record id 1, and every later save
            // overwrites that same id.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores what saveSettings wrote; returns false when nothing was saved yet. */
    public static boolean loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            // The store is closed before parsing, so a parse failure cannot leave it open.
            store.closeRecordStore();
            if (record == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            MenuScreen.setSound(in.readBoolean());
            MenuScreen.setHints(in.readBoolean());
            GameCanvas.volume = in.readByte();
            MenuScreen.inputBuffer.setLength(0);
            MenuScreen.inputBuffer.append(in.readUTF());
            Player.maxLevel = in.readByte();
            in.readFully(Globals.hintsShown, 1, 6);
            int count = in.readByte();
            // Saved entries beyond the length of the scores array are left unread. With fewer
            // entries, the remaining slots keep their current values.
            for (int i = 0; i < count && i < GameCanvas.scores.length; i++) {
                GameCanvas.scoreNames[i] = in.readUTF();
                GameCanvas.scores[i] = in.readInt();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
