package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Message or yes/no box drawn over a screen. A box of the GameScreen takes its keys from the
 * screen's KeyInput in update; other owners call keyPressed.
 */
public final class Dialog {
    FrameListener listener;
    /** Tag the listener switches on. */
    int mode;
    /** Ticks until a message box closes itself; 0 = never. */
    int delay;
    private char[] text;
    private boolean open;
    private boolean question;

    final void showMessage(String s) {
        show(s.toCharArray(), false);
    }

    final void showMessage(char[] s) {
        show(s, false);
    }

    final void confirm(char[] s) {
        show(s, true);
    }

    private void show(char[] s, boolean q) {
        text = s;
        question = q;
        open = true;
        // Only the game screen's boxes read keys from KeyInput; for other listeners keyPressed is
        // called directly.
        if (listener == Game.screen) {
            // the key that led here must not answer the box
            Game.screen.keyInput.clear();
        }
    }

    final boolean isOpen() {
        return open;
    }

    /** -5/-6 answer yes, -7 no; a message box closes on any of them. */
    final void keyPressed(int key) {
        // Any other key is ignored and the box stays open.
        if (key != -5 && key != -6 && key != -7) {
            return;
        }
        // The box closes before the listener runs, so the listener may open it again with new
        // text.
        close();
        if (question) {
            if (key == -7) {
                listener.onCancel();
            } else {
                listener.onConfirm();
            }
        }
    }

    final void close() {
        open = false;
        delay = 0;
    }

    final void update() {
        if (listener == Game.screen) {
            KeyInput k = Game.screen.keyInput;
            // Bits 14, 15 and 16 of the hits become -5, -6 and -7, checked in that order. The hits
            // are cleared so the key does not also act on the screen.
            int key = (k.hits & 1 << 14) != 0 ? -5 : (k.hits & 1 << 15) != 0 ? -6 : (k.hits & 1 << 16) != 0 ? -7 : 0;
            if (key != 0) {
                k.clear();
                keyPressed(key);
            }
        }
        // Counts down once per update. A delay of 3 closes the box on the third update.
        if (delay > 0 && --delay == 0) {
            close();
        }
    }

    final void paint(Graphics g) {
        if (!open) {
            return;
        }
        Font f = Font.getInstance();
        // The box is the wrapped text plus 20 px of padding, or 40 px with the answer row, centred
        // on y = 120 of the 240 px screen.
        int h = f.measureWrappedHeight(text, 240) + (question ? 40 : 20);
        int y = 120 - h / 2;
        drawFrame(g, 30, y, 260, h);
        g.setColor(0x403744);
        // Text wraps at 240 px inside the 260 px frame, 10 px in from each side.
        f.drawWrapped(g, text, 40, y + 10, 240);
        if (question) {
            f.drawString(g, "Đồng ý", 40, y + h - 6, Graphics.BOTTOM | Graphics.LEFT);
            f.drawString(g, "Hủy bỏ", 280, y + h - 6, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /** The sound-volume panel of the in-game menu: label, bar frame and bar fill colours. */
    final void drawMenuVolume(Graphics g, int labelColor, int frameColor, int fillColor) {
        drawVolume(g, 0, 0, labelColor, frameColor, fillColor);
    }

    /** The sound-volume panel of the title-screen settings, in one colour. */
    final void drawSettingsVolume(Graphics g, int x, int y, int color) {
        drawVolume(g, x, y, color, color, color);
    }

    private static void drawVolume(Graphics g, int x, int y, int label, int frame, int fill) {
        int volume = Settings.getInstance().volume;
        g.setColor(label);
        Font.getInstance().drawString(g, "< Âm lượng " + volume + " >", x + 160, y + 96, Graphics.TOP | Graphics.HCENTER);
        g.setColor(frame);
        g.drawRect(x + 60, y + 120, 200, 12);
        g.setColor(fill);
        // The fill is 197 px at volume 100, just inside the 200 px frame. Volume 50 gives 98 px.
        g.fillRect(x + 62, y + 122, volume * 197 / 100, 9);
    }

    /** A filled box with a border (dialogs, busy and quantity boxes). */
    static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Draws an outer colour, then an inner fill inset 2 px, then a 1 px black outline last,
        // over the outer edge.
        g.setColor(0x8F5D3A);
        g.fillRect(x, y, w, h);
        g.setColor(0xABD6BC);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
