package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Achievements and high scores. Entries come from /achieve.txt, one per line:
 * tab|record key|target|points|name|description|banner. An entry's progress is the Game record
 * named by its key against its target; entry id i unlocks flag bit i (at most 64 entries).
 * Records counted: "kills", "damage" (best hit), "level" (kept here), "Tiền hiện có" (money),
 * "Chế tạo trang bị", "boss0".."boss7" (seconds of play when that boss fell).
 */
public final class GameData {

    private static GameData instance;
    int achievementPoints;
    boolean[] entryUnlocked;
    String[] entryNames;
    short[] entryProgress;
    int money;
    long pendingFlags;
    /**
     * Fixed at 64, one message per possible flag bit.
     */
    String[] messages = new String[64];
    private char[][] descriptions;
    private byte[] tabs;
    private String[] keys;
    private int[] targets;
    private int[] points;

    static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    private GameData() {
        String[] lines;
        try {
            // A missing file gives no entries, and trim keeps a final newline from adding an empty
            // one. Each line needs at least 7 fields, with a numeric tab, target and points.
            lines = Drawing.split(new String(Drawing.loadResource("/achieve.txt"), "UTF-8").trim(), '\n');
        } catch (Exception e) {
            lines = new String[0];
        }
        int n = lines.length;
        entryUnlocked = new boolean[n];
        entryNames = new String[n];
        entryProgress = new short[n];
        descriptions = new char[n][];
        tabs = new byte[n];
        keys = new String[n];
        targets = new int[n];
        points = new int[n];
        for (int i = 0; i < n; i++) {
            String[] f = Drawing.split(lines[i], '|');
            tabs[i] = Byte.parseByte(f[0]);
            keys[i] = f[1];
            targets[i] = Integer.parseInt(f[2]);
            points[i] = Integer.parseInt(f[3]);
            entryNames[i] = f[4];
            descriptions[i] = f[5].toCharArray();
            messages[i] = f[6];
        }
    }

    // Entry ids of a tab; null when the tab has none (tab 4 = the high scores).
    final int[] entriesOf(int tab) {
        // Counts first and then fills, so the array has exactly the tab's entries.
        int n = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == tab) {
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == tab) {
                ids[n++] = i;
            }
        }
        return ids;
    }

    // Best hit, money, level, kills, then the 8 boss times (m:ss, "--" when not yet).
    final String[] getRecordValues() {
        String[] values = new String[12];
        values[0] = String.valueOf(Game.getRecord("damage"));
        values[1] = String.valueOf(money);
        values[2] = String.valueOf(Game.getRecord("level"));
        values[3] = String.valueOf(Game.getRecord("kills"));
        for (int i = 0; i < 8; i++) {
            int s = Game.getRecord("boss" + i);
            // Seconds to m:ss: 125 gives "2:05".
            values[4 + i] = s == 0 ? "--" : s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
        }
        return values;
    }

    final char[] getEntryDescription(int id) {
        return descriptions[id];
    }

    // Sets pendingFlags to the entries unlocked by this check.
    final void update() {
        // The player's best level is kept as the "level" record, so level entries count it.
        if (Game.player != null && Game.player.getLevel() > Game.getRecord("level")) {
            Game.setRecord("level", Game.player.getLevel());
        }
        pendingFlags = 0L;
        for (int i = 0; i < keys.length; i++) {
            // Percent, computed in long so record * 100 cannot overflow. A record of 30 against 40
            // gives 75. Targets must not be 0.
            long p = (long) Game.getRecord(keys[i]) * 100 / targets[i];
            // Capped at 100 for display. p itself stays uncapped for the unlock test.
            entryProgress[i] = (short) (p > 100 ? 100 : p);
            // Each entry unlocks once, and its points are added only on that check.
            if (p >= 100 && !entryUnlocked[i]) {
                entryUnlocked[i] = true;
                achievementPoints += points[i];
                // pendingFlags is reset first, so it holds only this call's unlocks.
                pendingFlags |= 1L << i;
            }
        }
    }

    final void load(DataInputStream in) throws IOException {
        long mask = in.readLong();
        money = in.readInt();
        achievementPoints = 0;
        for (int i = 0; i < entryUnlocked.length; i++) {
            // Bit i is entry i, as in save. The points are rebuilt from the unlocked set rather
            // than read.
            entryUnlocked[i] = (mask >> i & 1L) != 0L;
            if (entryUnlocked[i]) {
                achievementPoints += points[i];
            }
        }
    }

    final void save(DataOutputStream out) throws IOException {
        long mask = 0L;
        for (int i = 0; i < entryUnlocked.length; i++) {
            if (entryUnlocked[i]) {
                // 1L, because an int shift would wrap past bit 31.
                mask |= 1L << i;
            }
        }
        out.writeLong(mask);
        out.writeInt(money);
    }
}
