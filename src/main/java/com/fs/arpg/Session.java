package com.fs.arpg;

/**
 * An external session held by Game.session; none is opened here, so Game.session stays null.
 */
public final class Session {

    /**
     * The body is empty, so calling it has no effect however often.
     */
    public final void release() {
    }
}
