/*
 * Checks play on the screen InPlay starts. It covers the new game's first map and hero, moving and
 * facing with the keys, the menu soft keys, and striking a creature until it is removed. It also
 * checks that creatures hold still while a message waits. The last test covers game over at zero
 * hp and then starts a new game, so back() finds a play screen.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends InPlay {

    @Test
    public void newGameEndsWithTheHeroOnTheFirstMap() {
        assertFalse(screen.showingStory);
        assertEquals(2, screen.state);
        assertEquals(1, Game.tileMap.id);
        assertEquals("Văn Thanh Hòe", Game.player.name);
        assertEquals(1, Game.player.level);
        assertTrue(SceneManager.current == screen);
    }

    @Test
    public void arrowsMoveTheHeroAndTheCameraFollows() throws Exception {
        int x = Game.player.x;
        for (int i = 0; i < 12; i++) {
            Emu.press(screen, -4);
        }
        // Each right press moves 16 px, and the hero stops at width - 16; for example, x 32 on a
        // 160-wide map ends at 144, not 224.
        assertEquals(Math.min(x + 12 * 16, Game.tileMap.width - 16), Game.player.x);
        assertEquals(3, Game.player.direction);
        assertTrue(screen.cameraX > 0);
        // Key 56, the digit '8', turns the hero to direction 1.
        Emu.press(screen, 56);
        assertEquals(1, Game.player.direction);
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndRightSoftKeyClosesIt() throws Exception {
        Emu.press(screen, -6);
        assertTrue(screen.menuOpen);
        Emu.press(screen, -7);
        assertFalse(screen.menuOpen);
    }

    @Test
    public void fireStrikesTheCreatureNextToTheHeroUntilItLeaves() throws Exception {
        // The first creature is placed right of the hero with hp four above the hero's attack, so
        // the first strike cannot kill it.
        Creature c = GameWorld.getInstance().creatures[0];
        c.posX = Game.player.x + 16;
        c.posY = Game.player.y;
        c.hp = Game.player.attack + 4;
        Emu.ticks(2);
        Emu.press(screen, -5);
        assertTrue(c.hp < Game.player.attack + 4);
        assertTrue(Game.getRecord("damage") >= Game.player.attack);
        Emu.press(screen, -5);
        Emu.ticks(2);
        assertTrue(c.hp <= 0);
        // The dead creature is gone from the first creatureCount slots.
        for (int i = 0; i < GameWorld.getInstance().creatureCount; i++) {
            assertTrue(GameWorld.getInstance().creatures[i] != c);
        }
    }

    @Test
    public void noCreatureStrikesWhileAMessageWaitsForAKey() throws Exception {
        Creature c = GameWorld.getInstance().creatures[0];
        c.posX = Game.player.x + 16;
        c.posY = Game.player.y;
        // With a creature adjacent, 64 ticks under an open message box leave the hero's hp
        // unchanged.
        screen.messageBox.showMessage("...");
        int hp = Game.player.hp;
        Emu.ticks(64);
        assertEquals(hp, Game.player.hp);
        screen.messageBox.close();
    }

    @Test
    public void heroAtZeroHpEndsTheGameAndRightSoftKeyReturnsToTheMenu() throws Exception {
        // A strike with a null source for the hero's full hp brings hp to exactly 0.
        screen.strike(null, Game.player.hp);
        assertEquals(0, Game.player.hp);
        Emu.ticks(25);
        Emu.press(screen, -7);
        assertEquals(1, Game.getRecord("GAMEOVER"));
        assertNotNull(Emu.waitFor(MainMenuCanvas.class));
        // The GAMEOVER record is cleared, and a new game is started with its story skipped by
        // fire, so the next test starts in play.
        Game.setRecord("GAMEOVER", 0);
        screen = Emu.newGame();
        while (screen.showingStory) {
            Emu.press(screen, -5);
        }
    }
}
