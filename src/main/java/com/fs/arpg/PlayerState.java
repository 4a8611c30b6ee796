/*
 * Keeps the hero's stats, position, bag and equipment. loadFile has to run before init or
 * recalculateStats, because both read the parsed role fields. recalculateStats rebuilds the
 * maxima, attack and defense from the role base, growth per level, the static boost counters on
 * Tile and each equipped piece. The bag holds Tile objects: slots 0-4 point at Tiles in it, and
 * slot 5 holds the card. save and load stream the same fields in the same order, storing slots 0-4
 * as positions in the bag.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The hero: stats, position, bag and equipment. */
public final class PlayerState extends ActorSprite {
    static int defaultTab;

    String name;
    int level;
    int exp;
    int gold;
    int hp;
    int maxHp = 1;
    int mp;
    int maxMp;
    int attack;
    int defense;
    short direction;
    Mount mount;
    Animation roleAnimation;
    /**
     * Slots 0-4 refer to Tiles in inventory. Slot 5 is the card, which load rebuilds as a new Tile
     * from cardId.
     */
    Tile[] equipment = new Tile[6];
    /**
     * -1 means no card.
     */
    short cardId = -1;
    Vector inventory = new Vector();
    char[] hintText;
    int progress;
    int progressMax = 100;
    private short id;
    // role file fields: id|name|hp|mp|attack|defense|gold|spriteId|x|y|items|hint
    private String[] role;
    /**
     * Set to 2 by each step or strike and counted down by update, so isBusy stays true for two
     * ticks.
     */
    private int busy;

    /** Reads the role file (one line, fields as above) and loads the hero's sprite. */
    public final void loadFile(String file) {
        // Splits into 12 fields, so the hint, the last field, keeps any '|' it contains.
        role = ItemDef.fields(ItemDef.text("/" + file).trim(), 12);
        id = Short.parseShort(role[0]);
        name = role[1];
        hintText = role[11].toCharArray();
        // The sprite is loaded into this object, and roleAnimation keeps the animation set up by
        // prepare.
        ResourceFactory.getInstance().load(Short.parseShort(role[7]), this);
        prepare();
        roleAnimation = animation;
    }

    /** A fresh hero at the role's start position with its starting gold and items. */
    public final void init() {
        exp = 0;
        // level is not reset here, so the stats below use the current level.
        gold = Integer.parseInt(role[6]);
        x = Integer.parseInt(role[8]);
        y = Integer.parseInt(role[9]);
        direction = 1;
        inventory.removeAllElements();
        equipment = new Tile[6];
        cardId = -1;
        // The boost counters are static on Tile and shared, so a new hero clears them.
        Tile.maxHpBoosts = Tile.maxMpBoosts = Tile.attackBoosts = Tile.defenseBoosts = 0;
        String[] s = Drawing.split(role[10], ' ');
        // Reads id and quantity pairs; a lone trailing token is ignored. For example, "1 5 20 1"
        // adds 5 of id 1 and 1 of id 20.
        for (int i = 0; i + 1 < s.length; i += 2) {
            addItem(Short.parseShort(s[i]), Integer.parseInt(s[i + 1]));
        }
        recalculateStats();
        // recalculateStats keeps the old hp and mp, so a fresh hero is filled up here.
        hp = maxHp;
        mp = maxMp;
    }

    public final short getId() {
        return id;
    }

    public final int getLevel() {
        return level;
    }

    public final boolean isMounted() {
        return mount != null;
    }

    public final boolean isBusy() {
        return busy > 0;
    }

    /** Arrow keys / 2 8 4 6: face that way and step 16 px, kept inside the map. */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // Key codes 50, 56, 52 and 54 are the digit keys 2, 8, 4 and 6; -1 to -4 are the
            // arrows.
            case -1:
            case 50:
                direction = 0;
                y -= 16;
                break;
            case -2:
            case 56:
                direction = 1;
                y += 16;
                break;
            case -3:
            case 52:
                direction = 2;
                x -= 16;
                break;
            case -4:
            case 54:
                direction = 3;
                x += 16;
                break;
            case -5:
            case 53:
                Creature c = GameWorld.getInstance().focus;
                if (c != null) {
                    Game.screen.strike(c, attack + Game.random(0, 3));
                }
                // A strike does not move, so the return skips clamping, the script check and the
                // camera update.
                busy = 2;
                return;
            default:
                return;
        }
        TileMap map = Game.tileMap;
        if (map != null) {
            // For example, on a map 320 px wide, x = 320 is clamped to 304, which keeps the 16 px
            // step inside the map.
            x = Math.max(0, Math.min(x, map.width - 16));
            y = Math.max(0, Math.min(y, map.height - 16));
            // an NPC spot: its script runs once no other script does
            String script = map.scriptAt(x, y);
            // A new script starts only when no other script is running; otherwise the spot is
            // ignored.
            if (script != null && Game.currentScript == null) {
                Game.currentScript = new SceneManager2(script);
            }
        }
        if (mount != null) {
            mount.x = x;
            mount.y = y;
        }
        busy = 2;
        Game.screen.updateCamera();
    }

    public final void update() {
        if (busy > 0) {
            busy--;
        }
    }

    public final void refresh() {
        recalculateStats();
    }

    /** Adds n times the "HP/MP/Công/Thủ value" bonuses of an attribute string; hp/mp stay within the maxima. */
    final void addStats(String attributes, int n) {
        maxHp += n * Tile.stat(attributes, "HP");
        maxMp += n * Tile.stat(attributes, "MP");
        attack += n * Tile.stat(attributes, "Công");
        defense += n * Tile.stat(attributes, "Thủ");
        // Clamps after each call, so while stats are being rebuilt, hp can be cut against a
        // maximum that is not final yet.
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    /** Base stats of the role and level, plus the bought boosts (goods 13-16) and the equipment. */
    public final void recalculateStats() {
        // hp and mp are saved first because addStats clamps them against partial maxima; they are
        // restored after the rebuild.
        int h = hp;
        int m = mp;
        // For example, with role hp 100 at level 3, maxHp is 100 + 2 × 20 = 140 before boosts and
        // equipment.
        maxHp = Integer.parseInt(role[2]) + (level - 1) * 20;
        maxMp = Integer.parseInt(role[3]) + (level - 1) * 10;
        attack = Integer.parseInt(role[4]) + (level - 1) * 2;
        defense = Integer.parseInt(role[5]) + level - 1;
        int[] boosts = {Tile.maxHpBoosts, Tile.maxMpBoosts, Tile.attackBoosts, Tile.defenseBoosts};
        for (int i = 0; i < boosts.length; i++) {
            // Goods 13 to 16 give the per-purchase bonus, multiplied by the count bought; these
            // ids must exist in the item table.
            addStats(ItemDef.get((short) (13 + i)).attributes, boosts[i]);
        }
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                addStats(equipment[i].getAttributeString(), 1);
            }
        }
        // The saved values are restored, capped by the new maxima.
        hp = Math.min(h, maxHp);
        mp = Math.min(m, maxMp);
    }

    public final int getItemCount() {
        return inventory.size();
    }

    public final int getItemCount(short id) {
        int n = 0;
        for (int i = 0; i < inventory.size(); i++) {
            Tile t = (Tile) inventory.elementAt(i);
            // Sums across every stack of the id, not just the first.
            if (t.getId() == id) {
                n += t.count;
            }
        }
        return n;
    }

    public final Tile findItem(short id) {
        for (int i = 0; i < inventory.size(); i++) {
            Tile t = (Tile) inventory.elementAt(i);
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    /** Stacks plain items, adds equipment one piece per Tile, and raises an owned card's grade. */
    public final void addItem(short id, int qty) {
        Tile t = findItem(id);
        if (t != null && Tile.isCard(id)) {
            // An owned card gains grade, capped at 3, instead of count.
            t.grade = Math.min(3, t.grade + qty);
        } else if (t != null && !t.info.isEquipment()) {
            t.count += qty;
        } else {
            // Equipment gets one Tile per piece. A new plain item gets one Tile holding the whole
            // quantity, then stops; for example, 5 potions make one Tile with count 5.
            for (int i = 0; i < qty; i++) {
                inventory.addElement(t = new Tile(id));
                if (!t.info.isEquipment()) {
                    t.count = qty;
                    break;
                }
            }
        }
    }

    /** Removes qty pieces of an id (as many as there are). */
    public final void removeItem(short id, int qty) {
        // Walks from the end and stops once qty is used up. For example, stacks of 3 then 4,
        // removing 5, takes all 4 from the last stack and 1 from the first.
        for (int i = inventory.size() - 1; i >= 0 && qty > 0; i--) {
            Tile t = (Tile) inventory.elementAt(i);
            if (t.getId() == id) {
                int n = Math.min(qty, t.count);
                t.count -= n;
                qty -= n;
                if (t.count == 0) {
                    inventory.removeElementAt(i);
                }
            }
        }
    }

    /** Removes the first Tile of an id, whole stack. */
    public final void removeItem(short id) {
        // If none is found, removeElement gets null and nothing is removed.
        inventory.removeElement(findItem(id));
    }

    /** Removes one piece of the Tile with that uid. */
    public final void removeItem(int uid) {
        for (int i = 0; i < inventory.size(); i++) {
            Tile t = (Tile) inventory.elementAt(i);
            // Each matching Tile loses one piece, and a Tile that reaches 0 leaves the bag.
            if (t.getUid() == uid && --t.count == 0) {
                inventory.removeElementAt(i);
            }
        }
    }

    public final void consumeItem(short id, int qty) {
        removeItem(id, qty);
    }

    /** Takes off equipment that left the bag, then checks the card slot. */
    public final void refreshInventory() {
        // Only slots 0-4; the card slot is checked by refreshCard, by count of its id.
        for (int i = 0; i < 5; i++) {
            if (equipment[i] != null && !inventory.contains(equipment[i])) {
                equipment[i].unequip();
                equipment[i] = null;
            }
        }
        refreshCard();
    }

    /** Takes off the general card if none of its kind is owned any more. */
    public final void refreshCard() {
        // Checked by id count rather than by identity, because the card Tile made by load is not
        // in the bag.
        if (equipment[5] != null && getItemCount(equipment[5].getId()) == 0) {
            equipment[5].unequip();
            equipment[5] = null;
            cardId = -1;
        }
    }

    public final Tile[] getEnchantItems() {
        Vector v = new Vector();
        for (int i = 0; i < inventory.size(); i++) {
            Tile t = (Tile) inventory.elementAt(i);
            // Collects every Tile whose item kind is 8.
            if (t.info.kind == 8) {
                v.addElement(t);
            }
        }
        Tile[] r = new Tile[v.size()];
        v.copyInto(r);
        return r;
    }

    public final void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        level = in.readInt();
        exp = in.readInt();
        gold = in.readInt();
        hp = in.readInt();
        mp = in.readInt();
        maxHp = in.readInt();
        maxMp = in.readInt();
        attack = in.readInt();
        defense = in.readInt();
        x = in.readInt();
        y = in.readInt();
        progress = in.readInt();
        progressMax = in.readInt();
        direction = in.readShort();
        cardId = in.readShort();
        // The boost counters are static on Tile, so loading sets them for everyone.
        Tile.maxHpBoosts = in.readByte();
        Tile.maxMpBoosts = in.readByte();
        Tile.attackBoosts = in.readByte();
        Tile.defenseBoosts = in.readByte();
        inventory.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            Tile t = new Tile(in.readShort());
            t.count = in.readInt();
            t.grade = in.readByte();
            t.enchantId = in.readShort();
            inventory.addElement(t);
        }
        for (int i = 0; i < 5; i++) {
            int j = in.readShort();
            // Indices point into the bag read just above, so the bag must be read before the
            // equipment.
            equipment[i] = j < 0 ? null : (Tile) inventory.elementAt(j);
        }
        // The card slot is not stored as an index; it is rebuilt from cardId.
        equipment[5] = cardId < 0 ? null : new Tile(cardId);
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeInt(level);
        out.writeInt(exp);
        out.writeInt(gold);
        out.writeInt(hp);
        out.writeInt(mp);
        out.writeInt(maxHp);
        out.writeInt(maxMp);
        out.writeInt(attack);
        out.writeInt(defense);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(progress);
        out.writeInt(progressMax);
        out.writeShort(direction);
        out.writeShort(cardId);
        out.writeByte(Tile.maxHpBoosts);
        out.writeByte(Tile.maxMpBoosts);
        out.writeByte(Tile.attackBoosts);
        out.writeByte(Tile.defenseBoosts);
        // The order of writes matches load exactly.
        out.writeShort(inventory.size());
        for (int i = 0; i < inventory.size(); i++) {
            Tile t = (Tile) inventory.elementAt(i);
            out.writeShort(t.getId());
            out.writeInt(t.count);
            out.writeByte(t.grade);
            out.writeShort(t.enchantId);
        }
        for (int i = 0; i < 5; i++) {
            // Each slot is saved as the piece's position in the bag, or -1 when empty; load looks
            // that position up again.
            out.writeShort(equipment[i] == null ? -1 : inventory.indexOf(equipment[i]));
        }
    }
}
