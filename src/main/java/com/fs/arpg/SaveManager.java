package com.fs.arpg;

public final class SaveManager {

    private static SaveManager instance;

    static SaveManager getInstance() {
        if (instance == null) {
            instance = new SaveManager();
        }
        return instance;
    }

    // Autosave: the same save step as the confirmed save (confirm mode 10, loader state 4).
    final void save() {
        // The mode has to be set first, because onConfirm picks its action by it.
        Game.screen.messageBox.mode = 10;
        Game.screen.onConfirm();
    }
}
