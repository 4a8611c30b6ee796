/*
 * Saves and loads through the system page of the in-game menu. Each test checks what a round trip
 * keeps: position, gold, items, map, boosts, chapter and a running script's record. system()
 * presses the keys, then waits for play, state 2, to resume. Tests press the right soft key twice
 * to get from the menu back to play.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends InPlay {

    /** -6 menu, up to page 6 (system), enter, down to the option, fire, and fire again on the confirm. */
    private void system(int option, boolean confirm) throws Exception {
        Emu.press(screen, -6);
        // Up from the first page goes to the system page, the last one.
        Emu.press(screen, -1);
        Emu.press(screen, -5);
        for (int i = 0; i < option; i++) {
            Emu.press(screen, -2);
        }
        Emu.press(screen, -5);
        if (confirm) {
            Emu.press(screen, -5);
        }
        // Waits up to 60 ticks for state 2, then five more; a load that ends on the main menu uses
        // up all 60.
        for (int i = 0; i < 60 && screen.state != 2; i++) {
            Emu.ticks(1);
        }
        Emu.ticks(5);
    }

    @Test
    public void aSaveThenALoadGivesBackTheSameGame() throws Exception {
        Emu.press(screen, -4);
        Game.player.addItem((short) 13, 2);
        Tile.attackBoosts = 2;
        // Gold is raised by 7 before saving, so the loaded value cannot match the starting gold by
        // chance.
        int x = Game.player.x, gold = Game.player.gold + 7, chapter = Game.progress.chapter;
        Game.player.gold = gold;
        system(0, true);
        assertTrue(Game.hasSave());
        Emu.press(screen, -7);
        Emu.press(screen, -7);
        Emu.press(screen, -4);
        // Every saved value is changed before the load, so each assert shows the load put it back.
        Game.player.gold = 1;
        Game.player.removeItem((short) 13);
        Tile.attackBoosts = 0;
        Game.progress.chapter = 5;
        system(1, true);
        assertEquals(2, screen.state);
        assertSame(screen, SceneManager.current);
        assertEquals(x, Game.player.x);
        assertEquals(gold, Game.player.gold);
        assertEquals(2, Game.player.getItemCount((short) 13));
        assertEquals(1, Game.tileMap.id);
        assertEquals(2, Tile.attackBoosts);
        assertEquals(chapter, Game.progress.chapter);
        Emu.press(screen, -4);
        // The hero still moves 16 px after the load, so play takes keys again.
        assertEquals(x + 16, Game.player.x);
        byte[] data = Game.saveData; // a save cut in half ends its load at the main menu
        // copyOf with half the length keeps the first half, for example 40 of 80 bytes.
        Game.saveData = java.util.Arrays.copyOf(data, data.length / 2);
        system(1, true);
        Emu.waitFor(MainMenuCanvas.class);
        Game.saveData = data;
    }

    @Test
    public void saveInChapterZeroIsRefusedAndWritesNothing() throws Exception {
        // In chapter 0, no confirm comes: the saveData array stays the same object and a message
        // box is open.
        Game.progress.chapter = 0;
        byte[] before = Game.saveData;
        system(0, false);
        assertSame(before, Game.saveData);
        assertTrue(screen.messageBox.isOpen());
    }

    @Test
    public void aLoadOverARunningStageEndsItAndSavingWorksAgain() throws Exception {
        system(0, true);
        Emu.press(screen, -7);
        Emu.press(screen, -7);
        // After reset(), saving is refused as in chapter 0; after a load, saving works again and
        // writes a new array.
        screen.reset();
        byte[] before = Game.saveData;
        system(0, false);
        assertSame(before, Game.saveData);
        screen.messageBox.close();
        Emu.press(screen, -7);
        Emu.press(screen, -7);
        system(1, true);
        system(0, true);
        assertNotSame(before, Game.saveData);
    }

    @Test
    public void aLoadRunsTheSavedScriptAgainFromItsRecord() throws Exception {
        // A stage1 script at record 10 is current while saving, so its record goes into the save.
        // Three ticks after the load it runs again at record 12 with a message waiting.
        SceneManager2 s = new SceneManager2("stage1");
        s.position = 10;
        Game.currentScript = s;
        system(0, true);
        Game.currentScript = null;
        Emu.press(screen, -7);
        Emu.press(screen, -7);
        system(1, true);
        Emu.ticks(3);
        assertEquals("stage1", Game.currentScript.name);
        assertEquals(12, Game.currentScript.position);
        assertTrue(screen.messageBox.isOpen());
        // Fire on the message lets the script run past record 14, and infoIconB is set by then.
        Emu.press(screen, -5);
        Emu.ticks(3);
        assertTrue(Game.currentScript.position > 14);
        assertNotNull(get("infoIconB"));
        // The script is cleared so later tests start without one.
        Game.currentScript = null;
    }
}
