package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An animated sprite: one action of a sprite resource, played frame by frame at (x, y). */
public class ActorSprite {

    int x;
    int y;
    int action;
    int frame;
    int lastFrame;
    int frameCount;
    Animation animation;
    SpriteResource resource;
    Image image;

    /**
     * Reads the current action's length. A frame beyond the new last frame, as after switching to
     * a shorter action, restarts at 0.
     */
    private void count() {
        frameCount = animation.actions[action].length;
        lastFrame = frameCount - 1;
        if (frame > lastFrame) {
            frame = 0;
        }
    }

    /** Re-reads the frame count of the current action. */
    public void refresh() {
        count();
    }

    /** Restarts the current action at frame 0. */
    public void reset() {
        frame = 0;
        count();
    }

    public void prepare() {
        reset();
    }

    public void play() {
        reset();
    }

    /**
     * Wraps after lastFrame: with 4 frames the sequence is 0, 1, 2, 3, 0.
     */
    public void nextFrame() {
        if (++frame > lastFrame) {
            frame = 0;
        }
    }

    public void update() {
        nextFrame();
    }

    public void draw(Graphics g, int offX, int offY) {
        animation.drawFrame(g, action, frame, x - offX, y - offY, this);
    }

    /**
     * Hands the resource back to the factory and drops every reference.
     */
    public void release() {
        ResourceFactory.getInstance().release(resource);
        resource = null;
        animation = null;
        image = null;
    }
}
