package com.fs.arpg;

import java.util.Vector;

/** A list of things to update each tick (Entity or ActorSprite). */
final class Layer {

    Vector items = new Vector();

    final void add(Object o) {
        // Adding something already listed does nothing, so it is updated once per tick.
        if (!items.contains(o)) {
            items.addElement(o);
        }
    }

    final void update() {
        // The size is read again on each pass, so items added during update are updated in the
        // same tick.
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof Entity) {
                ((Entity) o).update();
            } else {
                ((ActorSprite) o).update();
            }
        }
    }
}
