package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Frame layout of a sprite: frame size, origin, and per action the frame indices into the image. */
final class Animation {

    int width;
    int height;
    int originX;
    int originY;
    byte[][] actions;

    /** Draws frame `frame` of `action` from the owner's image, origin at (x, y). */
    final void drawFrame(Graphics g, int action, int frame, int x, int y, ActorSprite owner) {
        Image img = owner.image;
        // Frames sit row by row in the image. With a 100 px wide image and 20 x 20 frames there
        // are 5 columns, so frame 7 is at (40, 20).
        int f = actions[action][frame];
        int cols = img.getWidth() / width;
        g.drawRegion(img, f % cols * width, f / cols * height, width, height, 0,
                x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
    }
}
