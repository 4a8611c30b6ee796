/*
 * Drives the main menu canvas through the emulator. Each test starts from a menu that Emu has
 * started and waited for, steps right to a card, and presses keys. It then reads private fields by
 * reflection to check the card, the dialog, the settings or the addresses the emulator recorded.
 * Tests that go into play put the save back and return through Emu.toMenu. fresh() rebuilds a menu
 * whenever a test needs one built from the current save. ends() swaps in a spare Engine so the
 * exit keys can be checked without ending the running MIDlet.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Each entry of the main menu, driven with the player's keys; each test leaves the menu as it found it. */
public class MainMenuTest {

    /**
     * The menu under test; fresh() replaces it, and every helper reads whichever instance is
     * current.
     */
    private MainMenuCanvas m;

    @Before
    public void menu() throws Exception {
        Emu.start();
        m = (MainMenuCanvas) Emu.waitFor(MainMenuCanvas.class);
        Emu.ticks(6);
    }

    /**
     * Reads a private menu field by reflection. A wrong name throws NoSuchFieldException, and
     * callers cast the result, so a wrong type fails with ClassCastException.
     */
    private Object get(String name) throws Exception {
        Field f = MainMenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m);
    }

    /**
     * Writes a private field, so tests can put the menu in a state the keys would not reach
     * directly and then restore it.
     */
    private void set(String name, Object v) throws Exception {
        Field f = MainMenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(m, v);
    }

    /**
     * The current card as an int. to() reaches 0 to 5, and 10 appears after fire on card 5 or
     * after a step right from card 4 in registered mode.
     */
    private int state() throws Exception {
        return ((Integer) get("menuState")).intValue();
    }

    private boolean open() throws Exception {
        return ((Boolean) get("dialogOpen")).booleanValue();
    }

    private void key(int k) throws Exception {
        Emu.press(m, k);
    }

    /** Steps right through the cards up to card c. */
    private void to(int c) throws Exception {
        // At most eight steps right, stopping as soon as the card matches. If c is never reached,
        // the assert fails instead of looping.
        for (int i = 0; i < 8 && state() != c; i++) {
            key(-4);
        }
        assertEquals(c, state());
    }

    /** A new menu joined as the MIDlet and the game join it, once loaded. */
    private void fresh() throws Exception {
        // Empties the scene stack so the new menu is the only scene. A menu built after a save
        // exists then opens on card 1, as the Continue test checks.
        SceneManager.reset();
        m = new MainMenuCanvas();
        SceneManager.push(m);
        m.start();
        Emu.waitFor(MainMenuCanvas.class);
        Emu.ticks(6);
    }

    /** Presses k with a spare Engine as Game.engine, so that ending it ends no MIDlet; true if k ended it. */
    private boolean ends(int k) throws Exception {
        Engine real = Game.engine;
        MIDletContext ctx = MIDletBridge.getMIDletContext();
        // The spare Engine is built under a blank MIDletContext, and the thread's own context is
        // restored straight after, so later calls on this thread see the real one.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Game.engine = new Engine();
        MIDletBridge.setThreadMIDletContext(ctx);
        Game.engine.running = true;
        key(k);
        // running was set true just before the key, so false can only come from that key; the real
        // engine goes back in place before returning.
        boolean ended = !Game.engine.running;
        Game.engine = real;
        return ended;
    }

    @Test
    public void newGameAsksOverASaveThenStarts() throws Exception {
        // A one-byte array makes the menu see a save, so New Game asks before overwriting it. The
        // old save is put back at the end.
        byte[] had = Game.saveData;
        Game.saveData = new byte[1];
        to(0);
        key(-5);
        Dialog d = (Dialog) get("dialog");
        assertTrue(d.isOpen() && d.mode == 120);
        key(-7);
        assertFalse(d.isOpen() || open());
        // Fire reopens the question, and a direct keyPressed confirms it; the menu then gives way
        // to a LoadingScreen that ends on Game.screen.
        key(-5);
        m.keyPressed(-5);
        assertTrue(SceneManager.current instanceof LoadingScreen);
        assertSame(Game.screen, Emu.waitFor(GameScreen.class));
        Game.saveData = had;
        Emu.toMenu(Game.screen);
    }

    @Test
    public void continueNeedsASaveAndOpensOnIt() throws Exception {
        byte[] had = Game.saveData;
        // With no save, fire on Continue only opens a dialog, so the test plays a game to make a
        // save and then comes back to a fresh menu.
        Game.saveData = null;
        to(1);
        key(-5);
        assertTrue(((Dialog) get("dialog")).isOpen());
        key(-5);
        GameScreen game = Emu.play(); // a game saved as a purchase saves it
        SaveManager.getInstance().save();
        Emu.saved(game);
        Emu.toMenu(game);
        fresh();
        assertEquals(1, state());
        GameScreen before = Game.screen;
        Settings s = Settings.getInstance();
        int v = s.volume;
        // The settings are stored before volume is changed in memory. After loading, volume is
        // back at v, so the load reads the stored settings as well as making a new Game.screen.
        s.save(new DataOutputStream(new ByteArrayOutputStream()));
        s.volume = v + 1;
        m.keyPressed(-5);
        assertTrue(SceneManager.current instanceof LoadingScreen && Game.screen != before && s.volume == v);
        assertSame(Game.screen, Emu.waitFor(GameScreen.class));
        // Puts back the save that was there before, or an empty one when there was none, through
        // Game.writeSave.
        Game.writeSave(had == null ? new byte[0] : had);
        Emu.toMenu(Game.screen);
    }

    @Test
    public void settingsChangeTheVolumeTheSaveKeeps() throws Exception {
        Settings s = Settings.getInstance();
        to(2);
        key(-5);
        Emu.ticks(8);
        // dialogHeightAnim has reached 200 after eight ticks, before any volume key is pressed.
        assertEquals(200, ((Integer) get("dialogHeightAnim")).intValue());
        int v = s.volume;
        for (int i = 0; i < 6; i++) {
            key(-3);
        }
        key('6');
        assertEquals(20, s.volume);
        // reset() leaves the volume at 20, and 20 is the first byte save writes, so the volume
        // leads the stored settings.
        s.reset();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        s.save(new DataOutputStream(b));
        assertEquals(20, b.toByteArray()[0]);
        // Steps right until the volume is back at v or above, so later tests start from the old
        // level.
        while (s.volume < v) {
            key(-4);
        }
        key(-7);
        assertFalse(open());
    }

    @Test
    public void helpAndAboutScrollOrFitAndClose() throws Exception {
        // Cards 3 and 4 are checked the same way. textHeight is zeroed before opening, so the
        // value read after eight ticks is the one the dialog just measured.
        for (int c = 3; c <= 4; c++) {
            to(c);
            set("textHeight", new Integer(0));
            key(-5);
            Emu.ticks(8);
            int h = ((Integer) get("textHeight")).intValue();
            // the 160 px panel shows a text that fits it; a taller one scrolls past 170
            assertTrue(h <= 160 || h > 170);
            // At 16 px a step, two downs and one up leave scrollY at 16 for a text taller than
            // 170; a text that fits stays at 0.
            key(-2);
            key(-2);
            key(-1);
            assertEquals(h > 170 ? 16 : 0, ((Integer) get("scrollY")).intValue());
            // Closing also sets scrollY back to 0, so the next card starts at the top.
            key(-7);
            assertFalse(open());
            assertEquals(0, ((Integer) get("scrollY")).intValue());
        }
    }

    @Test
    public void exitEndsOrAsksToRegister() throws Exception {
        to(5);
        key(-5);
        assertTrue(open() && state() == 10);
        // The left soft key in the exit dialog requests Game.registerUrl and ends the engine; the
        // right soft key ends it as well.
        assertTrue(ends(-6));
        assertEquals(Game.registerUrl, Emu.requests.lastElement());
        assertTrue(ends(-7));
        set("dialogOpen", Boolean.FALSE);
        set("menuState", new Integer(5));
        // With the dialog closed and the card set back to 5 by reflection, a registerUrl of the
        // text "null" makes fire on card 5 end the engine at once.
        String url = Game.registerUrl;
        Game.registerUrl = "null";
        assertTrue(ends(-5));
        Game.registerUrl = url;
    }

    @Test
    public void promoSlidesPageWrapAdvanceAndLink() throws Exception {
        // The right soft key on the menu starts the slideshow.
        key(-7);
        assertTrue(((Boolean) get("inSlideshow")).booleanValue());
        key(-3);
        assertEquals(1, ((Integer) get("slideIndex")).intValue());
        key(-4);
        assertEquals(0, ((Integer) get("slideIndex")).intValue());
        // Waits up to 60 ticks for the slideshow to move from slide 0 to slide 1 by itself.
        for (int i = 0; i < 60 && ((Integer) get("slideIndex")).intValue() == 0; i++) {
            Emu.ticks(1);
        }
        assertEquals(1, ((Integer) get("slideIndex")).intValue());
        // Fire on slide 1 requests an address ending in 2 while slideIndex is 1.
        key(-5);
        assertEquals("http://127.0.0.1:8080/promo/2", Emu.requests.lastElement());
        key(-7);
        assertFalse(((Boolean) get("inSlideshow")).booleanValue());
        // With only the first slide left in the array, the slideshow is opened, painted once and
        // closed, then the full array goes back.
        Image[] slides = (Image[]) get("slideImages");
        set("slideImages", new Image[] {slides[0]}); // a bundle of one slide
        key(-7);
        m.paint(Image.createImage(320, 240).getGraphics());
        key(-7);
        set("slideImages", slides);
    }

    @Test
    public void registeredModeAddsTheSeventhCardAndNameTag() throws Exception {
        // registered is on only while fresh() builds the menu, so the extra card and nameTagImage
        // come from construction; channel.url is read later, when the new card's dialog is used.
        Channel.registered = true;
        System.setProperty("channel.url", "http://127.0.0.1:8080/channel");
        fresh();
        Channel.registered = false;
        assertTrue(get("nameTagImage") != null);
        to(4);
        // In registered mode, right from card 4 lands on state 10, and two more steps right reach
        // card 0.
        key(-4);
        assertEquals(10, state());
        key(-5);
        // The left soft key in this dialog requests channel.url and, unlike the exit dialog,
        // leaves the engine running.
        key(-6);
        assertEquals("http://127.0.0.1:8080/channel", Emu.requests.lastElement());
        System.clearProperty("channel.url");
        assertTrue(Game.engine.running);
        key(-7);
        assertFalse(open());
        key(-4);
        key(-4);
        assertEquals(0, state());
        // Rebuilds the menu with registered off, so later tests see the usual cards.
        fresh();
    }
}
