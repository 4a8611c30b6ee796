package com.fs.arpg;

/** A world entity at (x, y); one with a parent rides along with it. */
class Entity {

    int x;
    int y;
    Entity parent;
    String guid;

    final boolean hasParent() {
        return parent != null;
    }

    /**
     * A child copies its parent's position. If it is updated before the parent, it lags by one
     * tick.
     */
    void update() {
        if (parent != null) {
            x = parent.x;
            y = parent.y;
        }
    }
}
