package com.fs.arpg;

/** A step waiting for a script to end; GameScreen sets value, then resumes it. */
public abstract class Node {
    /**
     * Set by the caller before resume, which reads it.
     */
    int value;

    abstract void resume();
}
