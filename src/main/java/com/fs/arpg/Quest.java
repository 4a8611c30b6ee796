package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/** A main or side quest as listed on the quest page. */
public final class Quest {
    boolean accepted;
    boolean completed;
    boolean mainQuest;
    boolean selected;
    char[] title;
    char[] description;
    char[] objectives;
    // packed: kind = v>>>24; kinds 0/1 amount v&0xFFFF; kind 2 item id (short)(v>>8), count v&0xFF
    int[] rewards;
    // hero level from which the quest can be done
    int level;

    /**
     * Completed quests are never available again. The level test is inclusive, so a hero exactly
     * at the quest's level qualifies.
     */
    public final boolean isAvailable() {
        return !completed && Game.player.level >= level;
    }

    public final void drawObjectives(Graphics g, int x, int y, int w) {
        Font.getInstance().drawWrapped(g, objectives, x, y, w);
    }
}
