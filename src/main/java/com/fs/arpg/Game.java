/*
 * Keeps the game-wide objects in static fields, together with a table of named int records that is
 * saved beside the save image. preload runs at startup: it reads both stored records, then builds
 * the text, data and menu singletons. writeSave stores a new save image and the current records
 * together. Both go through open, which creates the store when it is missing and pads it so that
 * records 1 and 2 exist.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static hub: the shared game objects, the app properties, the save and the key-to-int records.
 * Record store "arpg": record 1 = the save image, record 2 = the records table.
 */
public final class Game {

    static PlayerState player;
    static GameScreen screen;
    static Hud hud;
    static MenuList menu;
    static MenuList activeMenu;
    static MenuList inventoryMenu;
    static Effect effect;
    static Progress progress = new Progress();
    static SceneManager2 currentScript;
    static byte[] saveData;
    static TileMap tileMap = new TileMap();
    static World world = new World();
    static Layer effects = new Layer();
    static Layer particles = new Layer();
    static Layer heroLayer = new Layer();
    static Layer creatureLayer = new Layer();
    static Hero hero;
    static DialogBox dialogBox = new DialogBox();
    static Object resumeData;
    static boolean inventoryChanged;
    static char[] helpText;
    static char[] aboutText;
    static Object cache;
    static Session session;
    static String channelName;
    static Channel channel = new Channel();
    static String registerUrl;
    static int carrierType;
    static MIDlet midlet;
    static Engine engine;

    private static final Random rnd = new Random();
    private static final Hashtable records = new Hashtable();

    static ItemDef getItemDef(short id) {
        return ItemDef.get(id);
    }

    // lo..hi inclusive
    static int random(int lo, int hi) {
        // nextInt(hi - lo + 1) gives 0..hi-lo; random(3, 5) calls nextInt(3) and returns 3, 4 or
        // 5. hi < lo gives a bound of zero or less, and nextInt then throws.
        return lo + rnd.nextInt(hi - lo + 1);
    }

    static boolean hasSave() {
        // A padded, empty record 1 is read as null, so it counts as no save.
        return saveData != null && saveData.length > 0;
    }

    static void writeSave(byte[] data) throws Exception {
        // The records table is serialized before the store is opened. saveData changes only after
        // both records are written and the store is closed, so a failure leaves it unchanged.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        save(new DataOutputStream(bos));
        byte[] table = bos.toByteArray();
        RecordStore rs = open();
        rs.setRecord(1, data, 0, data.length);
        rs.setRecord(2, table, 0, table.length);
        rs.closeRecordStore();
        saveData = data;
    }

    static void load(DataInputStream in) throws IOException {
        // Clearing first means that records from an earlier session do not survive a load. The
        // format is a short count, then that many UTF key and int pairs.
        records.clear();
        for (int n = in.readShort(); n > 0; n--) {
            setRecord(in.readUTF(), in.readInt());
        }
    }

    static void save(DataOutputStream out) throws IOException {
        // Pairs come out in Hashtable order; load needs no particular order.
        out.writeShort(records.size());
        for (Enumeration e = records.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeInt(getRecord(key));
        }
    }

    static int getRecord(String key) {
        Integer value = (Integer) records.get(key);
        // A key that was never set reads as 0, so addStat("kills", 1) on an empty table stores 1.
        return value == null ? 0 : value.intValue();
    }

    static void setRecord(String key, int value) {
        records.put(key, new Integer(value));
    }

    static void addStat(String name, int delta) {
        setRecord(name, getRecord(name) + delta);
    }

    /**
     * Menu loader step 3: reads the stored save and records, the help/about texts (text ids 300
     * and 301) and the data tables, and creates fresh shared game objects.
     */
    static void preload() {
        // Any store failure is swallowed; the text and object setup below still runs.
        try {
            RecordStore rs = open();
            saveData = rs.getRecord(1);
            byte[] table = rs.getRecord(2);
            rs.closeRecordStore();
            // MIDP returns null for a record without data, such as a freshly padded one.
            if (table != null) {
                load(new DataInputStream(new ByteArrayInputStream(table)));
            }
        } catch (Exception e) {
        }
        helpText = DataRegistry.getInstance().getText((short) 300);
        aboutText = DataRegistry.getInstance().getText((short) 301);
        GameData.getInstance();
        MainController.getInstance();
        hud = new Hud();
        menu = new MenuList();
        // Both fields refer to one shared MenuList.
        inventoryMenu = menu;
    }

    private static RecordStore open() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("arpg", true);
        // A new store starts empty, and adding records gives them ids 1 and 2 in turn.
        while (rs.getNumRecords() < 2) {
            rs.addRecord(null, 0, 0);
        }
        return rs;
    }
}
