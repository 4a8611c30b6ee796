package com.fs.arpg;

/** Held-key state: one bit per key, the bit given by bitOf. */
public final class KeyInput {
    /** Bits of -1..-7: up, down, left, right, fire, left soft, right soft. */
    private static final byte[] ARROWS = {11, 13, 10, 12, 14, 15, 16};
    int keys;
    int index;
    /** Bits pressed since the last clear, even if released since. */
    int hits;

    final void clear() {
        keys = hits = 0;
    }

    final void press(int keyCode) {
        int bit = bitOf(keyCode);
        if (bit >= 0) {
            keys |= 1 << bit;
            // hits keeps the bit after release, so a short press between two reads is not lost.
            hits |= 1 << bit;
        }
    }

    /** Digits 0-9 give bits 0-9, the keys -1..-7 bits 10-16; any other key -1. */
    static int bitOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            // Example: '2' (code 50) gives bit 2.
            return keyCode - 48;
        }
        return keyCode < 0 && keyCode >= -7 ? ARROWS[-keyCode - 1] : -1;
    }

    final boolean isKeyDown(int bit) {
        return (keys >> bit & 1) != 0;
    }
}
