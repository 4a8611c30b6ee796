package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The popup menu: a list of choices on one panel. Panel 0 (right soft key) leads to the two
 * purchase panels, 1 (gold) and 2 (a level); their first row buys through Payment. The last row
 * of every panel closes it.
 */
public final class DialogBox {
    /**
     * Indexed by panel number. open copies PANELS[p], so a null entry must never be opened.
     */
    private static final String[][] PANELS = {
        {"Mua Kim tiền", "Mua đẳng cấp", "Đóng"},
        {"Mua 50000 Kim tiền", "Đóng"},
        {"Tăng 1 đẳng cấp", "Đóng"},
        {"Đóng"}, null, null, {"Đóng"}, null, {"Đóng"}
    };
    private boolean open;
    private int panel;
    private int selection;
    private String[] rows;

    final boolean isOpen() {
        return open;
    }

    final void open() {
        open(0);
    }

    final void open(int p) {
        panel = p;
        rows = new String[PANELS[p].length];
        System.arraycopy(PANELS[p], 0, rows, 0, rows.length);
        // Only the two purchase panels show the price, appended to their first row.
        if (p == 1 || p == 2) {
            rows[0] += Payment.getPriceText();
        }
        open = true;
    }

    final void handleKey(int key) {
        // 50, 56 and 53 are Canvas.KEY_NUM2, KEY_NUM8 and KEY_NUM5. Up and down stop at the first
        // and last rows.
        switch (key) {
            case -1:
            case 50:
                if (selection > 0) {
                    selection--;
                }
                break;
            case -2:
            case 56:
                if (selection < rows.length - 1) {
                    selection++;
                }
                break;
            case -7:
                reset();
                break;
            case -6:
            case -5:
            case 53:
                choose();
                break;
            default:
                break;
        }
    }

    private void choose() {
        // Panel and selection are copied first, because reset sets selection back to 0.
        int p = panel;
        int s = selection;
        boolean last = s == rows.length - 1;
        reset();
        if (last) {
            return;
        }
        // On panel 0, row 0 opens panel 1 (gold) and row 1 opens panel 2 (a level).
        if (p == 0) {
            open(s + 1);
        } else if (!Payment.buy()) {
            Game.screen.messageBox.showMessage("Chưa thanh toán");
        } else if (p == 1) {
            Game.player.gold += 50000;
        } else {
            Game.player.level++;
            Game.player.recalculateStats();
        }
    }

    final void reset() {
        open = false;
        selection = 0;
    }

    final void paint(Graphics g) {
        // 20 px per row plus 10 px, centred on y = 120: three rows give h = 70 and y = 85.
        int h = rows.length * 20 + 10;
        int y = 120 - h / 2;
        Dialog.drawFrame(g, 20, y, 280, h);
        for (int i = 0; i < rows.length; i++) {
            g.setColor(i == selection ? 0xA02010 : 0x403744);
            Font.getInstance().drawString(g, rows[i], 160, y + 7 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Rebuilds the open panel's rows (the price text may have changed). */
    static void refresh() {
        DialogBox box = Game.dialogBox;
        if (box.open) {
            box.open(box.panel);
        }
    }

    /** New game: the shared popup starts closed. */
    static void clearAll() {
        Game.dialogBox.reset();
    }

    /** After a load: the same rebuild as refresh. */
    static void resume() {
        refresh();
    }
}
