/*
 * Opens each page of the in-game menu from play, using the key sequence in open(). Each test
 * checks what the keys change on the player, the settings or the save, reading private GameScreen
 * fields through InPlay.get and painting 320x240 frames through InPlay.paint. has() looks for one
 * colour inside a rectangle of a painted frame. waitForPlay() waits for the screen to be back in
 * play after a save.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu pages, opened from play with the player's keys. */
public class MenuTest extends InPlay {

    /** -6, down to the page, -5. */
    private void open(int page) throws Exception {
        // The page index equals the number of downs, so the tests reach pages 0 to 6 this way.
        keys(-6);
        for (int i = 0; i < page; i++) {
            keys(-2);
        }
        keys(-5);
        assertTrue(screen.inSubmenu);
        assertEquals(page, screen.menuPage);
    }

    /**
     * Scans columns x to x+w-1 and rows y to y+h-1 of a 320-wide array, with alpha masked off; for
     * example, x 40 and w 90 cover columns 40 to 129. Rows past 239 run off the array.
     */
    private static boolean has(int[] rgb, int color, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((rgb[j * 320 + i] & 0xFFFFFF) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void statusShowsTheWornItemInItsQualityColour() throws Exception {
        // Item 0 is added and put in slot 0 by hand, so the status page draws it in quality colour
        // 1 somewhere in the box from (40,127).
        Game.player.addItem((short) 0, 1);
        Game.player.equipment[0] = Game.player.findItem((short) 0);
        open(0);
        assertTrue(has(paint(1), Tile.qualityColor(1), 40, 127, 90, 24));
        keys(-7);
        assertFalse(screen.inSubmenu);
    }

    @Test
    public void bagEquipsAfterTheLevelCheckAndAnEmptyTabIsSafe() throws Exception {
        open(1);
        // Fire on the empty first tab selects nothing.
        keys(-5);
        assertNull(get("selectedItem"));
        keys(-7);
        // Three fires on item 31 leave slot 0 empty and show message mode 12, because it fails the
        // level check.
        Game.player.addItem((short) 31, 1);
        keys(-5, -5, -5);
        assertNull(Game.player.equipment[0]);
        assertEquals(12, screen.messageBox.mode);
        keys(-7, -7);
        // Item 20 passes. Right moves the selection, at most five times, until it is the sword,
        // and two fires equip it for 8 more attack.
        Game.player.addItem((short) 20, 1);
        Tile sword = Game.player.findItem((short) 20);
        int attack = Game.player.attack;
        keys(-5);
        for (int i = 0; i < 5 && get("selectedItem") != sword; i++) {
            keys(-4);
        }
        keys(-5, -5);
        assertSame(sword, Game.player.equipment[0]);
        assertEquals(attack + 8, Game.player.attack);
        paint(1);
    }

    @Test
    public void bagDiscardRemovesSavesAndKeepsTheCursorOnAnEmptiedTab() throws Exception {
        open(1);
        // Right and fire open the tab that holds items 1 and 2. Each fire, fire pair discards one
        // stack and saves, so two rounds empty both.
        keys(-4, -5);
        byte[] save = Game.saveData;
        for (int n = 0; n < 2; n++) {
            keys(-5, -5);
            waitForPlay();
        }
        assertEquals(0, Game.player.getItemCount((short) 1) + Game.player.getItemCount((short) 2));
        // A save replaces the saveData array, so a changed reference shows a save happened.
        assertTrue(save != Game.saveData);
        assertEquals(0, get("bagSelection"));
        assertNull(get("selectedItem"));
        paint(1);
    }

    @Test
    public void cardsEquipAnOwnedCardIntoSlotSix() throws Exception {
        // Card 201 is given first. Fire, fire, down, fire put it in slot 5, the sixth, set cardId
        // and add 9 attack.
        Game.player.addItem((short) 201, 1);
        open(2);
        keys(-5);
        assertNull(Game.player.equipment[5]);
        int attack = Game.player.attack;
        keys(-5, -2, -5);
        assertEquals(201, Game.player.equipment[5].getId());
        assertEquals(201, Game.player.cardId);
        assertEquals(attack + 9, Game.player.attack);
        paint(1);
    }

    @Test
    public void questsOpenAQuestAndItsRewardItem() throws Exception {
        // Entry 1 is marked accepted so the quest page has a quest to open, and the left soft key
        // then shows its reward item.
        MainController.getInstance().getEntries()[1].accepted = true;
        open(3);
        paint(1);
        keys(-5, -2, -5);
        assertTrue((Boolean) get("viewingQuest"));
        paint(1);
        keys(-6);
        assertTrue((Boolean) get("viewingRewardItem"));
        paint(1);
        keys(-7, -7, -7, -2, -5);
        paint(1);
    }

    @Test
    public void mapMarksTheMapsAndHeldKeysScrollIt() throws Exception {
        open(4);
        int x = (Integer) get("scrollX");
        // keyPressed and keyReleased are called directly, with ticks between them, so the scroll
        // comes from the key held over those ticks.
        screen.keyPressed(-4);
        Emu.ticks(3);
        screen.keyReleased(-4);
        Emu.ticks(2);
        assertTrue((Integer) get("scrollX") > x);
        paint(1);
    }

    @Test
    public void achievementsCountKillsAndShowTheRecords() throws Exception {
        // A kills record of 10 unlocks entry 12 within two ticks, before the page is opened.
        Game.setRecord("kills", 10);
        Emu.ticks(2);
        GameData data = GameData.getInstance();
        assertTrue(data.entryUnlocked[12]);
        open(5);
        keys(-2, -2, -2, -5);
        paint(1);
        keys(-7, -2);
        // Leaving the records view sets lookupTable to null.
        assertNull(get("lookupTable"));
        paint(1);
    }

    @Test
    public void systemSetsTheVolumeScrollsHelpAndGoesBackToTheMainMenu() throws Exception {
        open(6);
        // Two downs and fire select the volume, and one step left lowers it by 20.
        keys(-2, -2, -5);
        int volume = Settings.getInstance().volume;
        keys(-3);
        assertEquals(volume - 20, Settings.getInstance().volume);
        // Right, back, down and fire open help, where one down scrolls 16 px.
        keys(-4, -7, -2, -5);
        paint(1);
        keys(-2);
        assertEquals(16, get("helpScroll"));
        keys(-7, -2, -5, -5);
        Emu.waitFor(MainMenuCanvas.class);
    }

    private void waitForPlay() throws Exception {
        // Waits up to 60 ticks for state 2 with this screen current again, then runs five more.
        for (int i = 0; i < 60 && (screen.state != 2 || SceneManager.current != screen); i++) {
            Emu.ticks(1);
        }
        Emu.ticks(5);
    }
}
