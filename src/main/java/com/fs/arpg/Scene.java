package com.fs.arpg;

/** Scene flags: saving is refused while both are set. */
final class Scene {

    /**
     * Either flag alone does not refuse saving.
     */
    boolean saveLocked;
    boolean active;
}
