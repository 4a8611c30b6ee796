/*
 * Holds the world as one shared instance: the party in memberList, the map's creatures in an array
 * with a live count, the focused creature, and a per-tick actors list. spawn and load replace the
 * creatures, and refresh drops the dead ones from the front of the array. prepare rebuilds the
 * actors list with the hero first, then the party, then the creatures. find only sees what the
 * last prepare listed. save and load write creatures and then party members as short (x, y, hp)
 * triples, in the same order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The world: the hero's party, the creatures of the map, and the focused creature. */
final class GameWorld {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GameWorld instance;

    Scene scene;
    /**
     * Set only by focusNearestCreature, which clears it first, so it is null when no creature is
     * in range.
     */
    Creature focus;
    /**
     * The party itself; members is only a copy of it, refreshed by prepare.
     */
    Vector memberList;
    Creature[] members;
    /**
     * Only the first creatureCount entries of creatures are live; after refresh, later slots may
     * still hold old references.
     */
    int creatureCount;
    Creature[] creatures;
    /**
     * How many actors entries the last prepare filled; find searches no further than this.
     */
    int listedActorCount;
    /**
     * Grows when more slots are needed but never shrinks, so entries past listedActorCount can be
     * stale.
     */
    Entity[] actors;

    static GameWorld getInstance() {
        if (instance == null) {
            instance = new GameWorld();
        }
        return instance;
    }

    /** An empty world with a fresh hero. */
    final void init() {
        scene = null;
        focus = null;
        memberList = new Vector();
        members = new Creature[0];
        creatureCount = listedActorCount = 0;
        creatures = new Creature[0];
        actors = new Entity[1];
        // Both layers are emptied before the new Hero is built, and the Hero is handed
        // Game.heroLayer.
        Game.heroLayer.items.removeAllElements();
        Game.creatureLayer.items.removeAllElements();
        Game.hero = new Hero();
    }

    private ActorSprite creatureSprite;

    /** Draws the creatures (sprite 2) and the hero at their places less the camera. */
    final void paint(Graphics g, int cameraX, int cameraY) {
        if (creatureSprite == null) {
            // Loaded on the first paint and shared by every creature; it is moved to each
            // creature's place just before each draw.
            ResourceFactory.getInstance().load((short) 2, creatureSprite = new ActorSprite());
        }
        for (int i = 0; i < creatureCount; i++) {
            // Dead creatures stay in the array until refresh runs, so they are skipped here.
            if (creatures[i].hp > 0) {
                creatureSprite.x = creatures[i].posX;
                creatureSprite.y = creatures[i].posY;
                creatureSprite.draw(g, cameraX, cameraY);
            }
        }
        if (Game.player != null) {
            Game.player.draw(g, cameraX, cameraY);
        }
    }

    /** Replaces the creatures by new ones from (x, y, hp) triples. */
    final void spawn(int[] s) {
        // The old creatures are removed from their layer before the new ones take their place.
        Game.creatureLayer.items.removeAllElements();
        // Values left over after the last full triple are ignored; for example, 7 values give 2
        // creatures.
        creatureCount = s.length / 3;
        creatures = new Creature[creatureCount];
        for (int i = 0; i < creatureCount; i++) {
            creatures[i] = new Creature(s[i * 3], s[i * 3 + 1], s[i * 3 + 2], Game.creatureLayer);
            creatures[i].resume();
        }
    }

    /** Lists the hero, the party and the creatures as this tick's actors. */
    final void prepare() {
        int n = memberList.size();
        // The copy is only reallocated when the party size changed.
        if (members.length != n) {
            members = new Creature[n];
        }
        memberList.copyInto(members);
        // One extra slot for the hero; for example, 2 members and 3 creatures need 6 slots.
        if (actors.length < n + creatureCount + 1) {
            actors = new Entity[n + creatureCount + 1];
        }
        listedActorCount = 0;
        // The hero is always index 0, ahead of the party and the creatures.
        actors[listedActorCount++] = Game.hero;
        for (int i = 0; i < n; i++) {
            actors[listedActorCount++] = members[i];
        }
        for (int i = 0; i < creatureCount; i++) {
            actors[listedActorCount++] = creatures[i];
        }
    }

    /** Drops the creatures whose hp ran out. */
    final void refresh() {
        // Compacts in place and keeps the order; for example, hp 5, 0, 3 leaves two creatures, and
        // the one with 0 is paused.
        int n = 0;
        for (int i = 0; i < creatureCount; i++) {
            Creature c = creatures[i];
            if (c.hp > 0) {
                creatures[n++] = c;
            } else {
                c.pause();
            }
        }
        creatureCount = n;
    }

    /** Focuses the nearest creature within 48 px of the player, if any. */
    final void focusNearestCreature() {
        focus = null;
        PlayerState p = Game.world.player;
        if (p == null) {
            return;
        }
        // Compares squared distances, so no square root is needed. The test is strict, so a
        // creature exactly 48 px away is not chosen, and on a tie the earlier creature stays.
        int best = 48 * 48;
        for (int i = 0; i < creatureCount; i++) {
            Creature c = creatures[i];
            int dx = c.posX - p.x;
            int dy = c.posY - p.y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                focus = c;
            }
        }
    }

    final Entity find(String guid) {
        for (int i = 0; i < listedActorCount; i++) {
            // guid must not be null; an actor whose guid is null never matches.
            if (guid.equals(actors[i].guid)) {
                return actors[i];
            }
        }
        return null;
    }

    /** Creatures, then party members: short n, n x (short x, short y, short hp). */
    final void save(DataOutputStream out) throws IOException {
        // Each value is written as a 16-bit short and read back sign-extended by read.
        out.writeShort(creatureCount);
        for (int i = 0; i < creatureCount; i++) {
            write(out, creatures[i]);
        }
        out.writeShort(memberList.size());
        for (int i = 0; i < memberList.size(); i++) {
            write(out, (Creature) memberList.elementAt(i));
        }
    }

    final void load(DataInputStream in) throws IOException {
        // spawn clears the creature layer, so the saved creatures replace the current ones.
        spawn(read(in));
        int[] s = read(in);
        // Current members are paused before the list is emptied, so none is left running.
        for (int i = memberList.size() - 1; i >= 0; i--) {
            ((Creature) memberList.elementAt(i)).pause();
        }
        memberList.removeAllElements();
        for (int i = 0; i < s.length; i += 3) {
            // Restored members go to the hero layer, unlike creatures.
            Creature c = new Creature(s[i], s[i + 1], s[i + 2], Game.heroLayer);
            memberList.addElement(c);
            c.resume();
        }
    }

    private static void write(DataOutputStream out, Creature c) throws IOException {
        out.writeShort(c.posX);
        out.writeShort(c.posY);
        out.writeShort(c.hp);
    }

    private static int[] read(DataInputStream in) throws IOException {
        // The stored count is a number of triples, so the array holds three shorts for each.
        int[] s = new int[in.readShort() * 3];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readShort();
        }
        return s;
    }
}
