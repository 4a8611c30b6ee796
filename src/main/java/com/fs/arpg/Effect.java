package com.fs.arpg;

/** A screen effect of fixed length: the menu waits for it before taking keys. */
public final class Effect {
    /**
     * isFinished turns true after five updates and stays true after more.
     */
    private int ticks = 5;

    final void update() {
        ticks--;
    }

    final boolean isFinished() {
        return ticks <= 0;
    }
}
