package com.fs.arpg;

/**
 * A choice list a script waits on (Game.menu, activeMenu, inventoryMenu). GameScreen draws its
 * own menu pages; this holds which tab or row is chosen and tells the waiting script.
 */
public final class MenuList {
    boolean open;
    int selection;
    /** The script told about the choice (200) or a cancel (0). */
    SceneManager2 choiceScript;

    /** Opens on a tab (row). */
    final void show(int tab) {
        selection = tab;
        open = true;
    }

    final void close() {
        open = false;
    }

    /** Chooses a row: the list closes and the waiting script gets 200. */
    final void select(int index) {
        selection = index;
        // The list is closed before the script hears 200, so the script sees it closed.
        close();
        if (choiceScript != null) {
            choiceScript.onEvent(200, null);
        }
    }

    /** Nothing is cached here to rebuild. */
    final void refresh() {
    }
}
