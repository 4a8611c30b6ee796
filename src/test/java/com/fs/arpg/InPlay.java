package com.fs.arpg;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;

/** A test that starts in play after the intro and goes back to the main menu after. */
public abstract class InPlay {

    protected GameScreen screen;

    @Before
    public void play() throws Exception {
        screen = Emu.play();
    }

    @After
    public void back() throws Exception {
        // Skipped when the test has already left this screen, as a test that ends at the main menu
        // does.
        if (SceneManager.current == screen) {
            Emu.toMenu(screen);
        }
    }

    protected void keys(int... ks) throws Exception {
        for (int k : ks) {
            Emu.press(screen, k);
        }
    }

    /** Paints the screen that many times and returns its pixels. */
    protected int[] paint(int times) {
        // The 320 by 240 size matches the subclasses' index arithmetic: pixel (x, y) comes back at
        // rgb[y * 320 + x].
        Image img = Image.createImage(320, 240);
        for (int i = 0; i < times; i++) {
            screen.paint(img.getGraphics());
        }
        int[] rgb = new int[320 * 240];
        img.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    protected Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameScreen itself, not inherited ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }
}
