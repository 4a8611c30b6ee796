/*
 * Wraps an item definition with a stack count, grade, optional enchantment and a per-instance uid,
 * and applies it to Game.player. Equipping adds the combined attribute string to the player's
 * stats and unequipping subtracts it. use either forges a kind-7 recipe or applies a consumable.
 * Attribute strings are space-separated name/value pairs, summed by stat.
 */
package com.fs.arpg;

/** An item instance in the bag (or a recipe / preview wrapper around an item definition). */
public final class Tile {
    static int[] cardIds = {200, 201, 202, 203, 204, 205, 206, 207, 208};
    /**
     * Built during class initialisation while nextUid is still 0, so it takes uid 1 and every
     * later Tile takes a higher one.
     */
    static Tile shared = new Tile((ItemDef) null);
    static int maxHpBoosts;
    static int maxMpBoosts;
    static int attackBoosts;
    static int defenseBoosts;
    static boolean showGrid;
    private static int nextUid;

    ItemDef info;
    int count = 1;
    int grade = 1;
    short enchantId;
    private int uid = ++nextUid;

    public Tile(short id) {
        info = ItemDef.get(id);
    }

    public Tile(ItemDef def) {
        info = def;
    }

    public final short getId() {
        return info.id;
    }

    public final int getUid() {
        return uid;
    }

    public final int getSlot() {
        return info.slot;
    }

    public final int category() {
        return info.kind;
    }

    public final void equip() {
        Game.player.addStats(getAttributeString(), 1);
    }

    public final void unequip() {
        Game.player.addStats(getAttributeString(), -1);
    }

    /** Applies a consumable (permanent HP/MP/Công/Thủ, restores +HP/+MP) or forges a recipe. */
    public final void use() {
        if (info.kind == 7) {
            consume();
            return;
        }
        PlayerState p = Game.player;
        // +HP and +MP raise the current values, and addStats then receives the whole string, those
        // pairs included.
        p.hp += stat(info.attributes, "+HP");
        p.mp += stat(info.attributes, "+MP");
        p.addStats(info.attributes, 1);
    }

    /** Forge: takes the recipe's materials from the bag and adds its result. */
    public final void consume() {
        String[] s = Drawing.split(info.attributes, ' ');
        PlayerState p = Game.player;
        // Recipe layout: s[0] is the result id, s[3] is the material count n, then n id/amount
        // pairs follow from s[4]. For example, "120 a b 2 50 3 51 1" takes 3 of item 50 and 1 of
        // item 51 and adds one item 120.
        for (int i = 0, n = Integer.parseInt(s[3]); i < n; i++) {
            p.consumeItem((short) Integer.parseInt(s[4 + 2 * i]), Integer.parseInt(s[5 + 2 * i]));
        }
        p.addItem((short) Integer.parseInt(s[0]), 1);
    }

    /** Takes the item off if it is equipped (the bag entry is already removed). */
    public final void discard() {
        Tile[] e = Game.player.equipment;
        // Equipment slots are 1-based in the array, and the identity check leaves a different
        // instance in that slot alone.
        if (info.isEquipment() && e[info.slot - 1] == this) {
            unequip();
            e[info.slot - 1] = null;
        }
    }

    public final boolean isEnchanted() {
        return enchantId != 0;
    }

    public final void enchant(Tile target) {
        target.enchantId = info.id;
    }

    public final void removeEnchant() {
        enchantId = 0;
    }

    public final String getAttributeString() {
        // Appends the enchantment's attributes so stat sums both: base "Công 5" with enchantment
        // "Công 3" gives "Công 5 Công 3", and getBonusTexts shows "+8".
        return isEnchanted() ? info.attributes + " " + ItemDef.get(enchantId).attributes : info.attributes;
    }

    public final String[] getBonusTexts() {
        String a = getAttributeString();
        return new String[] {"+" + stat(a, "Công"), "+" + stat(a, "Thủ")};
    }

    /** Sum of the values named `name` in a "name value ..." attribute string. */
    static int stat(String attributes, String name) {
        String[] s = Drawing.split(attributes, ' ');
        int v = 0;
        // Steps over pairs, skips a trailing name that has no value, and throws
        // NumberFormatException on a non-numeric value.
        for (int i = 0; i + 1 < s.length; i += 2) {
            if (s[i].equals(name)) {
                v += Integer.parseInt(s[i + 1]);
            }
        }
        return v;
    }

    public static int qualityColor(int quality) {
        // quality must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
        return new int[] {0xE8E8E8, 0x3CDC3C, 0x3C8CFF, 0xC850FF, 0xFF9A1E}[quality];
    }

    public static boolean isCard(short id) {
        for (int i = 0; i < cardIds.length; i++) {
            if (cardIds[i] == id) {
                return true;
            }
        }
        return false;
    }
}
