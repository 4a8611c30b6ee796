/*
 * Runs records of the game's own scripts on the play screen and checks their effects on the
 * screen's state and on painted pixels. stage(i) starts stage1 at record i and clears
 * Game.currentScript once start() returns, so the script runs only until its first waiting record.
 * paint(n) then drives the effects frame by frame. back() switches mode, overlay, shaking, view
 * mode and the message box off before the usual return to the menu, so no effect carries into the
 * next test.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screen and effect commands of the scripts, through the shipped intro, stage1 and tutorial. */
public class ScriptTest extends InPlay {

    @Override
    public void back() throws Exception {
        screen.setMode(0, false, 0, 0);
        screen.setOverlay(false, 0, 0);
        screen.setShaking(false);
        screen.setViewMode(false, 0);
        screen.messageBox.close();
        super.back();
    }

    /** Runs stage1 from record i until a record waits; the loop does not go on with it. */
    private SceneManager2 stage(int i) {
        SceneManager2 s = new SceneManager2("stage1");
        s.position = i;
        Game.currentScript = s;
        s.start();
        Game.currentScript = null;
        return s;
    }

    /**
     * Counts pixels of one RGB colour, with alpha masked off.
     */
    private static int count(int[] rgb, int color) {
        int n = 0;
        for (int c : rgb) {
            n += (c & 0xFFFFFF) == color ? 1 : 0;
        }
        return n;
    }

    private void waitMessage() throws Exception {
        for (int i = 0; i < 100 && !screen.messageBox.isOpen(); i++) {
            Emu.ticks(1);
        }
    }

    @Test
    public void noToTheIntroQuestionSchedulesStage1WhichWaitsForItsTransition() throws Exception {
        // The intro at record 3 asks a question, and the right soft key answers it. Within 40
        // ticks stage1 becomes current at record 0, and it moves on only after painting has run
        // its transition.
        SceneManager2 intro = new SceneManager2("C1005");
        intro.position = 3;
        Game.currentScript = intro;
        intro.start();
        Emu.press(screen, -7);
        for (int i = 0; i < 40 && (Game.currentScript == null || Game.currentScript == intro); i++) {
            Emu.ticks(1);
        }
        assertEquals("stage1", Game.currentScript.name);
        assertEquals(0, Game.currentScript.position);
        paint(12);
        assertTrue(Game.currentScript.position > 0);
    }

    @Test
    public void tintAndOverlayBlendOverTheMapAndTheFlashWaitsForFire() throws Exception {
        // Row 60, column 250 is sampled each time. Record 17 tints it, and record 21 raises its
        // red above the map's 0x4C without filling solid 0xC00000.
        assertEquals(0x4C8C3C, paint(1)[60 * 320 + 250] & 0xFFFFFF);
        stage(17);
        int tint = paint(1)[60 * 320 + 250] & 0xFFFFFF;
        assertTrue(tint != 0x4C8C3C && tint != 0x000040);
        stage(21);
        int red = paint(1)[60 * 320 + 250] & 0xFFFFFF;
        assertTrue(red >> 16 > 0x4C && red != 0xC00000);
        paint(40);
        // Record 26 flashes and waits: fire during the flash leaves the position at 26, and after
        // 36 more frames fire moves it to 28.
        SceneManager2 s = stage(26);
        Emu.press(screen, -5);
        assertEquals(26, s.position);
        paint(36);
        Emu.press(screen, -5);
        assertEquals(28, s.position);
    }

    @Test
    public void captionsFadeOutBannersLastThirtyOneFramesAndTheStageGivesAnAchievement() throws Exception {
        // Record 3 shows a caption, and within 40 frames the script has moved past it.
        SceneManager2 s = stage(3);
        paint(40);
        assertTrue(s.position > 3);
        stage(14);
        assertNotNull(screen.banner);
        paint(31);
        assertNull(screen.banner);
        stage(12);
        assertNotNull(get("digitImage"));
        // Entry 16 and the stage1 record are cleared first, so record 52 unlocks the entry anew;
        // it also clears the digitImage that record 12 set.
        GameData.getInstance().entryUnlocked[16] = false;
        Game.setRecord("stage1", 0);
        stage(52);
        Emu.ticks(2);
        assertTrue(GameData.getInstance().entryUnlocked[16]);
        assertNull(get("digitImage"));
        paint(30);
    }

    @Test
    public void hitStarsAndLightBeamsDrawAndAFadingBeamKeepsItsCell() throws Exception {
        stage(30);
        paint(6);
        stage(34);
        paint(2);
        stage(37);
        // Record 37 draws white at column 104, row 100 on its first frame.
        assertEquals(0xFFFFFF, paint(1)[100 * 320 + 104] & 0xFFFFFF);
        paint(4);
        stage(39);
        paint(4);
        assertNull(get("beamSprite"));
    }

    @Test
    public void aSceneActorFreezesTheCreaturesAndRaysMarkTheOneTheHeroFaces() throws Exception {
        SceneManager2 s = stage(1);
        // Record 1 empties the creature layer, and the script moves on within ten frames.
        assertEquals(0, Game.creatureLayer.items.size());
        paint(10);
        assertTrue(s.position > 1);
        Creature c = GameWorld.getInstance().creatures[0];
        c.posX = Game.player.x + 16;
        c.posY = Game.player.y;
        // Record 42 puts every creature back in the layer and sets the adjacent one to state 7,
        // and more than 1000 yellow pixels mark the rays.
        stage(42);
        Emu.ticks(2);
        assertEquals(GameWorld.getInstance().creatureCount, Game.creatureLayer.items.size());
        assertEquals(7, c.state);
        assertTrue(count(paint(1), 0xFFFF00) > 1000);
    }

    @Test
    public void theTutorialCanBeFollowedToItsEnd() throws Exception {
        SceneManager2 s = stage(6);
        // 1 = fire on the open message, else the key itself
        for (int k : new int[] {1, 1, 1, -1, 1, -4, 1, -5, 1, -6, 1, 1}) {
            if (k == 1) {
                waitMessage();
                k = -5;
            }
            Emu.press(screen, k);
        }
        assertFalse((Boolean) get("tutorialActive"));
        assertFalse(screen.menuOpen);
        // Started again from where the tutorial left it, the script stops at record 9.
        s.start();
        assertEquals(9, s.position);
    }

    @Test
    public void hitsCountTheComboAndTheStageEndsOnTheResultScreen() throws Exception {
        SceneManager2 s = stage(12);
        Creature c = GameWorld.getInstance().creatures[0];
        c.posX = Game.player.x + 16;
        c.posY = Game.player.y;
        // 1000 hp keeps the creature alive through both hits, so the combo counts two.
        c.hp = 1000;
        Emu.ticks(2);
        Emu.press(screen, -5);
        Emu.press(screen, -5);
        assertTrue((Integer) get("bestCombo") >= 2);
        paint(40);
        // Record 49 stops at 50 for the result screen. After 15 frames stageRating is between 0
        // and 6, and fire moves on to 51.
        s = stage(49);
        assertEquals(50, s.position);
        paint(15);
        int rating = (Integer) get("stageRating");
        assertTrue(rating >= 0 && rating <= 6);
        Emu.press(screen, -5);
        assertEquals(51, s.position);
    }

    /**
     * Counts light grey pixels, with equal R, G and B of at least 0xC0; for example, 0xD0D0D0
     * counts and 0xD0D0C0 does not.
     */
    private static int grey(int[] rgb) {
        int n = 0;
        for (int c : rgb) {
            n += (c & 0xFF) >= 0xC0 && (c & 0xFFFFFF) == (c & 0xFF) * 0x010101 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void particlesFallForThirtyFramesAndALaterRunStartsAgain() throws Exception {
        // The grey count before any particles is the baseline. Record 41 adds more than 20, the
        // particles stop after 30 frames in all, and a second run draws them again.
        int none = grey(paint(1));
        stage(41);
        assertTrue(grey(paint(1)) > none + 20);
        paint(29);
        assertFalse((Boolean) get("particlesRunning"));
        stage(41);
        assertTrue(grey(paint(1)) > none + 20);
    }
}
