/*
 * Reads /quests.txt once, through reset. Main quests go into entries and side quests into pages,
 * and targetMapIds is indexed by position among the main quests. refresh rebuilds the current
 * quest, the selection flags and the chapter from the accepted and completed flags, so it has to
 * run after those flags change. save and load write one flag byte per quest, main quests first and
 * then side quests, so both sides must see the same quest file order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Quests from /quests.txt, one per line: main(1/0)|target map id|level|title|description|
 * objectives|rewards, the rewards being space-separated "kind:amount" or "2:itemId:count". The
 * current quest is the first main quest accepted and not completed; Progress.chapter counts the
 * main quests started.
 */
public final class MainController {

    private static MainController instance;
    /**
     * Main quests in file order.
     */
    private Quest[] entries;
    /**
     * Side quests in file order.
     */
    private Quest[] pages;
    /**
     * Indexed like entries; it is sized to all lines, so slots past the main quests stay 0.
     */
    private int[] targetMapIds;
    /**
     * Index into entries of the current quest, or -1 when there is none.
     */
    private int current;

    static MainController getInstance() {
        if (instance == null) {
            instance = new MainController();
            // The quests are parsed as soon as the instance is made.
            instance.reset();
        }
        return instance;
    }

    final void reset() {
        String[] lines;
        try {
            // The text is trimmed so a trailing newline makes no empty line; any read or decode
            // failure leaves no quests.
            lines = Drawing.split(new String(Drawing.loadResource("/quests.txt"), "UTF-8").trim(), '\n');
        } catch (Exception e) {
            lines = new String[0];
        }
        Vector main = new Vector();
        Vector side = new Vector();
        targetMapIds = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] f = Drawing.split(lines[i], '|');
            Quest q = new Quest();
            q.mainQuest = f[0].equals("1");
            q.level = Integer.parseInt(f[2]);
            q.title = f[3].toCharArray();
            q.description = f[4].toCharArray();
            q.objectives = f[5].toCharArray();
            String[] r = Drawing.split(f[6], ' ');
            q.rewards = new int[r.length];
            for (int j = 0; j < r.length; j++) {
                String[] p = Drawing.split(r[j], ':');
                // Kind goes in the top 8 bits. A two-part reward keeps its amount in the low 24
                // bits; a three-part one packs the item id at bits 8 and up and the count in the
                // low 8 bits. For example, "2:105:3" gives 2<<24 | 105<<8 | 3 = 33581315, and
                // "1:500" gives 16777716. A count must fit in 8 bits.
                q.rewards[j] = Integer.parseInt(p[0]) << 24 | (p.length > 2
                        ? Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) : Integer.parseInt(p[1]));
            }
            if (q.mainQuest) {
                // main.size() before the add is the index this quest gets in entries.
                targetMapIds[main.size()] = Integer.parseInt(f[1]);
                main.addElement(q);
            } else {
                side.addElement(q);
            }
        }
        entries = new Quest[main.size()];
        main.copyInto(entries);
        pages = new Quest[side.size()];
        side.copyInto(pages);
        refresh();
    }

    // Re-derives the current quest, its selection and the chapter from the quest flags.
    final void refresh() {
        current = -1;
        int chapter = 0;
        for (int i = 0; i < entries.length; i++) {
            Quest q = entries[i];
            q.selected = false;
            // Every main quest that is accepted or completed counts toward the chapter.
            if (q.accepted || q.completed) {
                chapter++;
            }
            // Only the first quest that is accepted but not completed becomes selected and
            // current.
            if (current < 0 && q.accepted && !q.completed) {
                q.selected = true;
                current = i;
            }
        }
        Game.progress.chapter = chapter;
    }

    final void apply() {
        refresh();
    }

    final Quest[] getEntries() {
        return entries;
    }

    final Quest[] getSideQuests() {
        return pages;
    }

    // Target map id of the current quest, -1 when none.
    final int getTargetMapId() {
        return current < 0 ? -1 : targetMapIds[current];
    }

    final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < entries.length + pages.length; i++) {
            // Bit 1 is accepted and bit 2 is completed. refresh is not called here, so the caller
            // runs apply afterwards to update current and the chapter.
            int flags = in.readByte();
            quest(i).accepted = (flags & 1) != 0;
            quest(i).completed = (flags & 2) != 0;
        }
    }

    final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < entries.length + pages.length; i++) {
            out.writeByte((quest(i).accepted ? 1 : 0) | (quest(i).completed ? 2 : 0));
        }
    }

    private Quest quest(int i) {
        // One index covers both lists: main quests first, then side quests.
        return i < entries.length ? entries[i] : pages[i - entries.length];
    }
}
