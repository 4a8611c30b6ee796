package com.fs.arpg;

/**
 * Story progress: chapter is the number of main quests started (MainController keeps it); 0
 * refuses saving.
 */
public final class Progress {

    /**
     * Package-visible with no checks here, so any class in the package may change it.
     */
    int chapter;
}
