package com.fs.arpg;

import javax.microedition.lcdui.Image;

/** The hero in the world: stands where the player is; its state is shared with the party. */
final class Hero extends Creature {

    Image[] images = new Image[2];

    Hero() {
        super(0, 0, 1, Game.heroLayer);
        // Fixed guid, so find("hero") returns the hero once prepare has listed it.
        guid = "hero";
    }

    /** The party takes on the hero's state (2 = battle). */
    final void applyState() {
        GameWorld w = GameWorld.getInstance();
        for (int i = w.memberList.size() - 1; i >= 0; i--) {
            ((Creature) w.memberList.elementAt(i)).state = state;
        }
    }

    /** Appearance images: 119 + weapon quality, 124 + armour quality. */
    final short[] getImageIds() {
        // Example: a weapon of quality 2 and no armour gives ids {121, 124}.
        Tile[] e = Game.player.equipment;
        return new short[] {(short) (119 + (e[0] == null ? 0 : e[0].info.quality)),
                (short) (124 + (e[1] == null ? 0 : e[1].info.quality))};
    }

    final void update() {
        PlayerState p = Game.world.player;
        if (p != null) {
            // Both position pairs follow the player, so the hero never moves on its own.
            x = posX = p.x;
            y = posY = p.y;
        }
    }
}
