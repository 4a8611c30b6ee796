package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/** The in-play overlay: the hero's hp/mp bars, level and gold, the menu key label and the hint. */
public final class Hud {
    boolean showMenu = true;
    /** Cleared with the other switches when play ends; the overlay draws no map. */
    boolean showMap = true;
    boolean showHint = true;
    boolean showStatus = true;
    /**
     * Starting at -1 makes the first status paint rebuild the line for any real gold amount.
     */
    private int gold = -1;
    private int level;
    private String status;

    /** Rebuilds the level/gold line; paint also does it when either changed. */
    final void refresh() {
        PlayerState p = Game.player;
        gold = p.gold;
        level = p.getLevel();
        status = "Cấp " + level + "   " + gold + " Kim";
    }

    final void paint(Graphics g) {
        PlayerState p = Game.player;
        Font f = Font.getInstance();
        if (showStatus) {
            // The line is rebuilt only on a change, which avoids string building on every frame.
            if (p.gold != gold || p.getLevel() != level) {
                refresh();
            }
            drawBar(g, 4, p.hp, p.maxHp, 0xD03020);
            drawBar(g, 12, p.mp, p.maxMp, 0x2050D0);
            g.setColor(0xFFFFFF);
            // Right-aligned at x 316 and anchored at the bottom row 238, for a 320x240 screen.
            f.drawString(g, status, 316, 2, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0xFFFFFF);
        if (showMenu) {
            f.drawString(g, "Menu", 2, 238, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (showHint && p.hintText != null) {
            f.drawTextAligned(g, p.hintText, 160, 238, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static void drawBar(Graphics g, int y, int value, int max, int color) {
        g.setColor(0);
        g.fillRect(4, y, 82, 6);
        g.setColor(color);
        // The fill is scaled to 80 px. Example: 50 of 120 hp gives 50 * 80 / 120 = 33 px.
        g.fillRect(5, y + 1, value * 80 / max, 4);
    }
}
