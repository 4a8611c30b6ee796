package com.fs.arpg;

/**
 * A short message that GameScreen draws centred for 31 frames: text, colour and (start, len)
 * pairs, one pair per line.
 */
public final class Banner {
    int color;
    char[] text;
    /**
     * An even index holds a line's start in text, and the odd index after it holds that line's
     * length.
     */
    int[] lineRanges;
}
