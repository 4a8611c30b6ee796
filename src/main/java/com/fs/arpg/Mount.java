package com.fs.arpg;

/** The hero's mount; the camera follows it while the hero rides. */
public final class Mount {
    int x;
    /**
     * handleKey keeps it on the hero's position after each step.
     */
    int y;
}
