package com.fs.arpg;

import java.util.Vector;

/** The per-tick world: creature and party AI around the player. */
final class World {

    PlayerState player;
    private int tick;

    final void setPlayer(PlayerState p) {
        player = p;
        Game.hero.update();
        Game.heroLayer.add(Game.hero);
    }

    final void update() {
        tick++;
        if (player != null) {
            think(Game.heroLayer.items);
            think(Game.creatureLayer.items);
        }
    }

    /**
     * Every 8 ticks each active creature stands still or, now and then, steps toward the player;
     * one beside the player strikes now and then, but not while a message waits for a key.
     */
    private void think(Vector v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            Object o = v.elementAt(i);
            // (tick + i) % 8 spreads creatures over ticks, so index 3 acts when tick % 8 is 5.
            if (o instanceof Hero || !(o instanceof Creature) || (tick + i) % 8 != 0) {
                continue;
            }
            Creature c = (Creature) o;
            int dx = player.x - c.posX;
            int dy = player.y - c.posY;
            // This is the squared distance, so 24 * 24 means within 24 px.
            int d = dx * dx + dy * dy;
            if (d < 24 * 24 && c.layer == Game.creatureLayer && !Game.screen.messageBox.isOpen()
                    && Game.random(0, 2) == 0) {
                // Damage falls by half the defense but never below 1.
                Game.screen.strike(null, Math.max(1, Game.random(4, 8) - player.defense / 2));
            }
            // A creature moves only between 20 and 128 px away, 2 px per axis, and not along an
            // axis where it is already within 8 px.
            boolean go = d > 20 * 20 && d < 128 * 128 && Game.random(0, 2) > 0;
            c.stepX = go ? (dx > 8 ? 2 : dx < -8 ? -2 : 0) : 0;
            c.stepY = go ? (dy > 8 ? 2 : dy < -8 ? -2 : 0) : 0;
        }
    }
}
