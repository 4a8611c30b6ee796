package com.fs.arpg;

import java.util.Hashtable;

/** Loads sprite resources (cached by id) into sprites. */
final class ResourceFactory {

    private static ResourceFactory instance;
    private final Hashtable cache = new Hashtable();

    static ResourceFactory getInstance() {
        if (instance == null) {
            instance = new ResourceFactory();
        }
        return instance;
    }

    /** Fills the sprite from sprite resource id, at frame 0 of its current action. */
    final void load(short id, ActorSprite target) {
        // There is one SpriteResource per id, so every sprite loaded from the same id shares its
        // image and animation.
        Integer key = new Integer(id);
        SpriteResource r = (SpriteResource) cache.get(key);
        if (r == null) {
            r = new SpriteResource(id);
            cache.put(key, r);
        }
        target.resource = r;
        target.animation = r.animation;
        target.image = r.image;
        target.reset();
    }

    final void release(SpriteResource r) {
        // This drops only the cache entry. Sprites already holding r keep it, and the next load of
        // that id builds a new one.
        cache.remove(new Integer(r.id));
    }

    /** Next non-negative decimal number in d from p[0] on; p[0] moves past it. */
    static int next(byte[] d, int[] p) {
        int i = p[0];
        // Any non-digit is skipped, a minus sign too, so "-7" reads as 7. For "12 34" from 0 it
        // returns 12 and leaves p[0] at 2.
        while (d[i] < '0' || d[i] > '9') {
            i++;
        }
        int v = 0;
        while (i < d.length && d[i] >= '0' && d[i] <= '9') {
            v = v * 10 + d[i++] - '0';
        }
        p[0] = i;
        return v;
    }
}
