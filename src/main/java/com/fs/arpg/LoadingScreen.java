package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Black loading screen over the scene being loaded; an enabled covered scene keeps its ticks.
 */
public final class LoadingScreen extends BaseCanvas {

    // Set by the Engine before each tick. A scene clears it in update while it is still loading,
    // which keeps it from being shown (the screen shown before stays up).
    static boolean sceneReady;
    // The game loader thread clears it on each step; each step seen adds a dot.
    static boolean stepCounted;
    /**
     * Captures the scene shown when this screen is built, before it replaces it.
     */
    private final BaseCanvas below = SceneManager.current;
    private int steps;

    public final void start() {
        sceneReady = true;
        stepCounted = true;
    }

    public final void update() {
        if (below != null && below.enabled) {
            below.update();
        }
        if (!stepCounted) {
            // A step is counted at most once per tick, however many steps the loader finished.
            steps++;
            stepCounted = true;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        // The text is 11 characters. Cutting at 8 to 11 shows the word plus 0 to 3 dots, e.g. step
        // 6 gives 8 + 2 characters.
        g.drawString("Đang tải...".substring(0, 8 + steps % 4), 160, 120, Graphics.HCENTER | Graphics.BASELINE);
    }
}
