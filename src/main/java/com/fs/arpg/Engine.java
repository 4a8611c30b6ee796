package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and its frame loop: every 100 ms it shows and paints the current scene, then ticks it.
 */
public final class Engine extends MIDlet implements Runnable {

    volatile boolean running;

    protected final void startApp() {
        // startApp runs again after a pause, and that second call must not start another loop.
        if (Game.engine != null) {
            return;
        }
        Game.midlet = this;
        Game.engine = this;
        Game.registerUrl = getAppProperty("Register-URL");
        Game.channelName = getAppProperty("Channel-Name");
        String type = getAppProperty("Carrier-Type");
        // A missing property means carrier type 0. A present one must be a decimal int.
        Game.carrierType = type == null ? 0 : Integer.parseInt(type);
        MainMenuCanvas menu = new MainMenuCanvas();
        SceneManager.push(menu);
        menu.start();
        running = true;
        new Thread(this).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        running = false;
    }

    public final void run() {
        while (running) {
            long t = System.currentTimeMillis();
            BaseCanvas scene = SceneManager.current;
            // tickCount counts only loop passes spent outside the game screen.
            if (scene != Game.screen) {
                SceneManager.tickCount++;
            }
            SceneManager.time = t;
            if (scene != null) {
                // The current scene is shown once an update has left it ready; a scene that is
                // still loading clears LoadingScreen.sceneReady, and the screen shown before stays up.
                if (LoadingScreen.sceneReady) {
                    Display display = Display.getDisplay(this);
                    if (display.getCurrent() != scene) {
                        display.setCurrent(scene);
                    }
                    scene.repaint();
                    scene.serviceRepaints();
                }
                // Set before update, so a scene that does not clear it is painted on the next
                // pass.
                LoadingScreen.sceneReady = true;
                scene.update();
            }
            try {
                // Sleeps for the rest of the 100 ms frame, at least 1 ms even when a frame
                // overran.
                Thread.sleep(Math.max(1L, t + 100L - System.currentTimeMillis()));
            } catch (InterruptedException e) {
            }
        }
        // Reached once destroyApp has cleared running.
        notifyDestroyed();
    }
}
