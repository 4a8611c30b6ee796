// Stand-in for the carrier's registration state: it answers "not registered" unless a test sets registered.
package com.fs.arpg;

public final class Channel {

    public static boolean registered;

    public final boolean isEnabled() {
        return registered;
    }
}
