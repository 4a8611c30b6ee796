/*
 * Boots the game headlessly for tests. start builds a MicroEmulator J2SE device with a 320x240
 * display and an in-memory record store, registers this class as the emulator, then creates and
 * starts the Engine once per JVM, so all tests share one running game. The static helpers drive
 * the game from outside the frame loop by polling SceneManager.current and SceneManager.tickCount
 * with sleeps. The emulator callbacks record platform requests and destruction in static fields.
 */
package com.fs.arpg;

import java.io.InputStream;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: MicroEmulator's lcdui headless, once per JVM, and the MIDlet started as the emulator starts it. */
final class Emu implements MicroEmulator {

    static final Vector requests = new Vector();
    static boolean destroyed;
    private static Engine midlet;
    private final RecordStoreManager store = new MemoryRecordStoreManager();

    /**
     * Synchronized with a null check, so only one device is ever built; later calls return the
     * same Engine with whatever state earlier tests left.
     */
    static synchronized Engine start() throws Exception {
        if (midlet == null) {
            EmulatorContext ctx = new EmulatorContext() {
                DisplayComponent dc = new NoUiDisplayComponent();
                InputMethod im = new J2SEInputMethod();
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String n) { return Emu.class.getResourceAsStream(n); }
                public boolean platformRequest(String u) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(ctx, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            // The display size matches the 320x240 view that TileMap paints.
            d.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
            d.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
            Emu emu = new Emu();
            emu.store.init(emu);
            // The emulator and the thread context are registered before the Engine is constructed,
            // so the MIDlet is created with both in place.
            MIDletBridge.setMicroEmulator(emu);
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = new Engine();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        return midlet;
    }

    /** Waits up to ten seconds for the current scene to be of the given class. */
    static BaseCanvas waitFor(Class type) throws Exception {
        // 200 polls of 50 ms give the ten-second limit.
        for (int i = 0; i < 200 && !type.isInstance(SceneManager.current); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(SceneManager.current)) {
            throw new AssertionError("current scene " + SceneManager.current + ", not " + type.getName());
        }
        return SceneManager.current;
    }

    /** Lets the frame loop run n ticks. */
    static void ticks(int n) throws InterruptedException {
        int end = SceneManager.tickCount + n;
        // Each tick is allowed up to 40 sleeps of 10 ms. For n = 2 that is at most 800 ms, after
        // which the method returns silently even if fewer ticks ran.
        for (int i = 0; i < n * 40 && SceneManager.tickCount < end; i++) {
            Thread.sleep(10);
        }
    }

    /** New game as the main menu's card 0 starts it, up to play (the intro script's story page). */
    static GameScreen newGame() throws Exception {
        start();
        waitFor(MainMenuCanvas.class);
        // Polls one tick at a time, with no cap, until the screen, its title image, the HUD and
        // the menu all exist.
        while (Game.screen == null || Game.screen.titleImage == null || Game.hud == null || Game.menu == null) {
            ticks(1);
        }
        final GameScreen screen = Game.screen;
        // Leaves the game screen as the only scene on the stack before startNewGame runs.
        SceneManager.reset();
        SceneManager.push(screen);
        screen.startNewGame();
        waitFor(GameScreen.class);
        for (int i = 0; i < 100 && !screen.showingStory; i++) {
            ticks(1);
        }
        return screen;
    }

    /** A new game past its intro: the story paged through and its question answered yes (no stage 1). */
    static GameScreen play() throws Exception {
        GameScreen screen = newGame();
        // Each press of key -5 pages the story, up to 50 presses; once the question is open, the
        // same key answers it.
        for (int i = 0; i < 50 && screen.showingStory; i++) {
            press(screen, -5);
        }
        for (int i = 0; i < 100 && !screen.messageBox.isOpen(); i++) {
            ticks(1);
        }
        press(screen, -5);
        banners(screen);
        return screen;
    }

    /** Achievement banners (of records kept from an earlier game, too) take no keys until they end. */
    static void banners(GameScreen screen) throws Exception {
        // labels is private, so it is read by reflection; a non-null value means banners are still
        // showing.
        java.lang.reflect.Field labels = GameScreen.class.getDeclaredField("labels");
        labels.setAccessible(true);
        ticks(2);
        for (int i = 0; i < 200 && labels.get(screen) != null; i++) {
            ticks(1);
        }
    }

    /** A purchase autosaves; keys are dropped until the save is written. */
    static void saved(GameScreen screen) throws Exception {
        // State 2 is the one the play opcode sets. The helper waits up to 60 ticks for it, then
        // two more ticks.
        for (int i = 0; i < 60 && screen.state != 2; i++) {
            ticks(1);
        }
        ticks(2);
    }

    /** Back to the main menu through the in-game system page's confirm (mode 4). */
    static void toMenu(GameScreen screen) throws Exception {
        // onConfirm acts on the message box mode, so mode 4 must be set first, the same pattern
        // SaveManager uses with mode 10.
        screen.messageBox.mode = 4;
        screen.onConfirm();
        waitFor(MainMenuCanvas.class);
    }

    static void press(BaseCanvas c, int key) throws InterruptedException {
        c.keyPressed(key);
        // The release follows the press so no key stays held, and the two ticks let the loop
        // handle both.
        c.keyReleased(key);
        ticks(2);
    }

    public RecordStoreManager getRecordStoreManager() { return store; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) {
        // Only Carrier-Type and Register-URL have values, the latter a loopback address; every
        // other key gets null.
        return "Carrier-Type".equals(key) ? "1" : "Register-URL".equals(key) ? "http://127.0.0.1:8080/register" : null;
    }
    public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext c) { destroyed = true; }
    public void destroyMIDletContext(MIDletContext c) { }
    /**
     * 1 is the MIDP result for allowed, so every permission check passes.
     */
    public int checkPermission(String p) { return 1; }
    /**
     * URLs are collected for tests to inspect, and returning false reports that the MIDlet need
     * not exit.
     */
    public boolean platformRequest(String url) { requests.addElement(url); return false; }
}
