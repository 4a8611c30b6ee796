package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A scene: a full-screen Canvas that the Engine loop ticks (update) and paints while it is the
 * current scene of SceneManager. Keys come straight from the platform.
 */
public abstract class BaseCanvas extends Canvas {

    // An enabled scene also takes ticks while a LoadingScreen covers it.
    boolean enabled;

    BaseCanvas() {
        // Full screen, because the drawing code assumes a fixed 320 x 240 area.
        setFullScreenMode(true);
    }

    /**
     * Called once right after the scene is pushed. The default does nothing.
     */
    public void start() {
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }
}
