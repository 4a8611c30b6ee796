/*
 * Checks that startup reaches the main menu and that, after twenty more ticks, it stays current
 * with a title image.
 */
package com.fs.arpg;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsIntoTheMainMenu() throws Exception {
        Emu.start();
        assertTrue(Emu.waitFor(MainMenuCanvas.class) instanceof MainMenuCanvas);
        // The extra ticks confirm the menu is not replaced once shown.
        Emu.ticks(20);
        assertTrue(SceneManager.current instanceof MainMenuCanvas);
        assertTrue(Game.screen != null && Game.screen.titleImage != null);
    }
}
