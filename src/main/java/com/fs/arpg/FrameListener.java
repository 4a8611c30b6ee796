package com.fs.arpg;

/**
 * Receives the answer of a Dialog; the listener switches on Dialog.mode.
 */
public interface FrameListener {

    /**
     * Called after Dialog has closed, so the listener may reopen the box here.
     */
    void onConfirm();

    void onCancel();

    SceneManager2 getSceneManager();
}
