/*
 * Parses /items.txt once, in the static initializer, into a table keyed by id. Each line is split
 * into 11 fields by fields. Card names are then taken from the entries for Tile.cardIds. Lookups
 * go through get, and the display helpers map kind and level or quality to names, letters and
 * colours.
 */
package com.fs.arpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** An item definition; the table is read once from /items.txt. */
public final class ItemDef {
    private static final Hashtable table = new Hashtable();
    private static final String[] KIND_NAMES = {"Tiêu hao", "Vũ khí", "Giáp", "Mũ", "Hài", "Nhẫn", "Thẻ võ tướng", "Bản vẽ", "Phụ ma thạch", "Tư liệu"};
    private static final String[] LEVEL_NAMES = {"Thường", "Tốt", "Hiếm", "Quý", "Thần"};
    private static final String KIND_LETTERS = "TVGMHNKBPL";
    /**
     * Ten slots: the entries before the last are filled from Tile.cardIds in order, and slot 9 is
     * fixed as "???".
     */
    static char[][] cardNames = new char[10][];

    short id;
    char[] name;
    char[] description;
    byte kind;
    int level;
    int requiredLevel;
    int quality;
    int slot;
    int enchantKind;
    // equipment/consumables/stones: "name value ..."; recipes: "nextId levelB requiredLevel n (id amount)×n"
    String attributes;
    private int price;

    static {
        // id|name|kind|level|requiredLevel|quality|slot|price|enchantKind|attributes|description
        String[] lines = Drawing.split(text("/items.txt"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Lines are trimmed first; lines of two characters or fewer, and lines starting with
            // '#', are skipped.
            if (line.length() > 2 && line.charAt(0) != '#') {
                ItemDef d = new ItemDef(fields(line, 11));
                table.put(new Integer(d.id), d);
            }
        }
        for (int i = 0; i < Tile.cardIds.length; i++) {
            // Each card id must be defined in the file, because its name is read from the
            // looked-up entry.
            cardNames[i] = get((short) Tile.cardIds[i]).name;
        }
        // Set after the loop, so it replaces whatever the loop put in slot 9.
        cardNames[9] = "???".toCharArray();
    }

    private ItemDef(String[] f) {
        id = Short.parseShort(f[0]);
        name = f[1].toCharArray();
        kind = Byte.parseByte(f[2]);
        level = Integer.parseInt(f[3]);
        requiredLevel = Integer.parseInt(f[4]);
        quality = Integer.parseInt(f[5]);
        slot = Integer.parseInt(f[6]);
        price = Integer.parseInt(f[7]);
        enchantKind = Integer.parseInt(f[8]);
        attributes = f[9];
        description = f[10].toCharArray();
    }

    public static ItemDef get(short id) {
        return (ItemDef) table.get(new Integer(id));
    }

    /** The whole UTF-8 text of a resource, or "" if it cannot be read. */
    static String text(String path) {
        try {
            return new String(Drawing.loadResource(path), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Splits a line on '|' into n fields; the last field keeps the rest of the line. */
    static String[] fields(String s, int n) {
        // For example, fields("a|b|c|d", 3) gives "a", "b" and "c|d". The line needs at least n-1
        // '|' characters, otherwise substring gets -1 and throws.
        String[] f = new String[n];
        for (int i = 0; i < n - 1; i++) {
            int p = s.indexOf('|');
            f[i] = s.substring(0, p);
            s = s.substring(p + 1);
        }
        f[n - 1] = s;
        return f;
    }

    public final int getPrice() {
        return price;
    }

    public final String displayName() {
        return new String(name);
    }

    public final boolean isEquipment() {
        // Kinds 1 to 6, that is, indices 1 to 6 of KIND_NAMES, count as equipment.
        return kind >= 1 && kind <= 6;
    }

    /** A 20x20 square in the quality colour with the kind's letter; keeps the current colour. */
    public final void drawIcon(Graphics g, int x, int y) {
        int color = g.getColor();
        g.setColor(Tile.qualityColor(quality));
        g.fillRect(x, y, 20, 20);
        g.setColor(0);
        g.drawRect(x, y, 19, 19);
        // Uses KIND_LETTERS at index kind, so kind must be in 0..9.
        g.drawChar(KIND_LETTERS.charAt(kind), x + 10, y + 3, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
    }

    public final int gradeColor() {
        // Colours by level, while drawIcon colours by quality.
        return Tile.qualityColor(level);
    }

    public final String gradeName() {
        return levelName(level);
    }

    public static String kindName(int kind) {
        return KIND_NAMES[kind];
    }

    public static String levelName(int level) {
        return LEVEL_NAMES[level];
    }
}
