/*
 * A lazily created singleton that holds a tick counter; this class never changes it.
 */
package com.fs.arpg;

public final class GameClock {

    private static GameClock instance;
    int ticks;

    static GameClock getInstance() {
        if (instance == null) {
            instance = new GameClock();
        }
        return instance;
    }
}
