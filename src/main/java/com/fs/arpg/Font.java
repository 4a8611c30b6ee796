package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text renderer. It draws with the small system font in the Graphics' current colour,
 * dimmed by alpha. Anchors are the lcdui ones, applied here, so any int is accepted.
 */
public final class Font {
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    static javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
    private static Font instance;
    /** Width of a digit glyph. */
    int digitCharWidth;
    /** Alpha 0-255 of the next draws. */
    int alpha = 255;

    static Font getInstance() {
        if (instance == null) {
            instance = new Font();
        }
        return instance;
    }

    final void init() {
        digitCharWidth = font.charWidth('0');
        resetAlpha();
    }

    static int charWidth(char c) {
        return font.charWidth(c);
    }

    final int lineHeight() {
        return font.getHeight();
    }

    final void resetAlpha() {
        alpha = 255;
    }

    /** Draws s[off, off + len) at the anchor point; alpha dims the current colour towards black. */
    private void drawRange(Graphics g, char[] s, int off, int len, int x, int y, int anchor) {
        // Alpha 0 draws nothing.
        if (alpha <= 0) {
            return;
        }
        int c = g.getColor();
        if (alpha < 255) {
            // Each channel is scaled by alpha / 255: 0xFF8040 at alpha 128 becomes 0x804020.
            g.setColor((c >> 16 & 255) * alpha / 255 << 16 | (c >> 8 & 255) * alpha / 255 << 8 | (c & 255) * alpha / 255);
        }
        // HCENTER wins over RIGHT, and BOTTOM over BASELINE. Other bits act as TOP | LEFT, because
        // drawChars always gets anchor 0.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.charsWidth(s, off, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.charsWidth(s, off, len);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.setFont(font);
        g.drawChars(s, off, len, x, y, 0);
        // Restores the caller's colour, since the dimmed one was set on g.
        g.setColor(c);
    }

    final void drawText(Graphics g, char[] s, int x, int y) {
        drawRange(g, s, 0, s.length, x, y, 0);
    }

    final void drawChars(Graphics g, char[] s, int off, int len, int x, int y) {
        drawRange(g, s, off, len, x, y, 0);
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawRange(g, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    final void drawTextAligned(Graphics g, char[] s, int x, int y, int anchor) {
        drawRange(g, s, 0, s.length, x, y, anchor);
    }

    /** Text block wrapped at width (help, about and prompt panels). */
    static void drawText(Graphics g, char[] s, int x, int y, int width) {
        getInstance().drawWrapped(g, s, x, y, width);
    }

    /**
     * Typewriter block: s[start, start + len) in color, '&' breaks a line, '$' ends the text,
     * lines wrap at width and are 16 px apart, the block centred on the screen.
     */
    final void drawText(Graphics g, char[] s, int start, int len, int width, int y, int color, int color2, int a, int b) {
        g.setColor(color);
        // The left edge that centres the block on the 320 px screen: width 200 gives x = 60.
        int x = 320 - width >> 1;
        int lineStart = start;
        int w = 0;
        int end = start + len;
        // Runs one step past end with a virtual '$', so the last line is always drawn.
        for (int i = start; i <= end; i++) {
            char c = i < end ? s[i] : '$';
            int cw = c == '&' || c == '$' ? 0 : font.charWidth(c);
            // A line ends at '&', at '$', or when the next char would pass width. That char starts
            // the next line unless it is '&'.
            if (c == '&' || c == '$' || w + cw > width) {
                drawRange(g, s, lineStart, i - lineStart, x, y, 0);
                if (c == '$') {
                    return;
                }
                y += 16;
                w = 0;
                lineStart = c == '&' ? i + 1 : i;
            }
            w += cw;
        }
    }

    final void drawColored(Graphics g, char[] s, int x, int y, int color, int mode) {
        // Four black copies offset by 1 px form an outline, and the text in color is drawn on top.
        g.setColor(0);
        drawRange(g, s, 0, s.length, x - 1, y, 0);
        drawRange(g, s, 0, s.length, x + 1, y, 0);
        drawRange(g, s, 0, s.length, x, y - 1, 0);
        drawRange(g, s, 0, s.length, x, y + 1, 0);
        g.setColor(color);
        drawRange(g, s, 0, s.length, x, y, 0);
    }

    final int drawWrapped(Graphics g, char[] s, int x, int y, int width) {
        return wrap(g, s, x, y, width);
    }

    final int measureWrappedHeight(char[] s, int width) {
        return wrap(null, s, 0, 0, width);
    }

    /** Word-wraps s at width ('&' breaks a line), draws it when g is set, returns the height. */
    private int wrap(Graphics g, char[] s, int x, int y, int width) {
        int n = s.length;
        int h = 0;
        int start = 0;
        while (start < n) {
            int end = start;
            int space = 0;
            int w = 0;
            while (end < n && s[end] != '&') {
                w += font.charWidth(s[end]);
                // end > start keeps at least one char per line. A char wider than width gets its
                // own line instead of looping forever.
                if (w > width && end > start) {
                    break;
                }
                if (s[end] == ' ') {
                    space = end;
                }
                end++;
            }
            // An overflowing line is cut back to its last space, unless it has no space after
            // start.
            if (end < n && s[end] != '&' && s[end] != ' ' && space > start) {
                end = space;
            }
            if (g != null) {
                drawRange(g, s, start, end - start, x, y + h, 0);
            }
            h += font.getHeight();
            // The '&' or space at the break is consumed, so a trailing '&' adds no empty line.
            start = end < n && (s[end] == '&' || s[end] == ' ') ? end + 1 : end;
        }
        return h;
    }

    final int charsWidth(char[] s) {
        return font.charsWidth(s, 0, s.length);
    }

    final int charsWidth(char[] s, int off, int len) {
        return font.charsWidth(s, off, len);
    }

    final void drawCentered(Graphics g, char[] s, int y) {
        drawRange(g, s, 0, s.length, 160, y, Graphics.HCENTER);
    }

    final void drawCentered(Graphics g, String s, int y) {
        drawCentered(g, s.toCharArray(), y);
    }

    final void drawCentered(Graphics g, char[] s, int len, int y) {
        drawRange(g, s, 0, len, 160, y, Graphics.HCENTER);
    }

    /** A plain bar: a track of height h and a thumb at pos of total. */
    final void drawScrollBar(Graphics g, int x, int y, int h, int pos, int total) {
        g.setColor(0x5A4A3A);
        g.fillRect(x, y, 3, h);
        if (total > 0) {
            g.setColor(0xE8D8A8);
            // The 10 px thumb travels over h - 10 px, and pos past total stays at the bottom. With
            // h = 100 and pos 5 of 10, the thumb is at y + 45.
            g.fillRect(x - 1, y + (h - 10) * Math.min(pos, total) / total, 5, 10);
        }
    }

    final void drawScrollBar(Graphics g, int x, int y, int h, int pos, int total, int mode) {
        drawScrollBar(g, x, y, h, pos, total);
    }

    final void drawInt(Graphics g, int value, int x, int y) {
        drawString(g, String.valueOf(value), x, y, 0);
    }

    static void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(font);
        g.drawChar(c, x, y, 0);
    }
}
