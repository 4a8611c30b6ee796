package com.fs.arpg;

import java.util.Vector;

/**
 * The scene stack and the clock. current is the scene the Engine loop ticks and shows; it stays
 * set when the stack is emptied.
 */
public final class SceneManager {

    static int tickCount;
    static long time;
    static BaseCanvas current;
    private static final Vector stack = new Vector();

    static void push(BaseCanvas scene) {
        stack.addElement(scene);
        current = scene;
    }

    static void pop() {
        // On the last pop the stack empties and current keeps the popped scene.
        stack.removeElementAt(stack.size() - 1);
        if (!stack.isEmpty()) {
            current = (BaseCanvas) stack.lastElement();
        }
    }

    // Drops every scene; the first one pushed (the one the overlays covered) stays current.
    static void reset() {
        // The first scene is read before clearing. With an empty stack, current is left as it was.
        if (!stack.isEmpty()) {
            current = (BaseCanvas) stack.firstElement();
        }
        stack.removeAllElements();
    }

    static void init() {
        tickCount = 0;
    }
}
