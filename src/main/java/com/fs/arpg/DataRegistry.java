/*
 * Loads /text.txt once, on the first getInstance, into a table of char arrays keyed by integer id.
 * A missing resource, or a key that is not a number, throws inside the constructor; the catch ends
 * parsing and keeps only the texts read so far.
 */
package com.fs.arpg;

import java.util.Hashtable;

/**
 * Text bank. The texts come from the UTF-8 resource /text.txt, one "id=text" per line.
 */
public final class DataRegistry {
    private static DataRegistry instance;
    private final Hashtable texts = new Hashtable();

    private DataRegistry() {
        try {
            String all = new String(Drawing.loadResource("/text.txt"), "UTF-8");
            int start = 0;
            int n = all.length();
            while (start < n) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = n;
                }
                // The '=' is searched from the line start, so on a line without one it lies past
                // end and the line is skipped.
                int eq = all.indexOf('=', start);
                if (eq > start && eq < end) {
                    texts.put(Integer.valueOf(all.substring(start, eq)), all.substring(eq + 1, end).toCharArray());
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
    }

    static DataRegistry getInstance() {
        if (instance == null) {
            instance = new DataRegistry();
        }
        return instance;
    }

    final char[] getText(short id) {
        // Integer keys compare by value, so the Integer built here matches the one stored during
        // parsing; an unknown id gives null.
        return (char[]) texts.get(new Integer(id));
    }

    final void appendText(short id, StringBuffer sb) {
        sb.append(getText(id));
    }
}
