package com.fs.arpg;

import javax.microedition.lcdui.Image;

/**
 * A sprite resource: /sprite/<id>.png (frames in a grid) and /sprite/<id>.txt, plain ints:
 * frameW frameH originX originY actionCount, then per action: n frame0 .. frame(n-1).
 */
final class SpriteResource {

    int id;
    Image image;
    Animation animation;

    SpriteResource(int id) {
        this.id = id;
        byte[] png = Drawing.loadResource("/sprite/" + id + ".png");
        image = Image.createImage(png, 0, png.length);
        byte[] d = Drawing.loadResource("/sprite/" + id + ".txt");
        int[] p = new int[1];
        Animation a = new Animation();
        // Fields are read in file order, and each next() moves p on. "16 24 8 23 1 2 0 1" gives
        // 16x24 frames, origin (8, 23), and one action of frames 0 and 1.
        a.width = ResourceFactory.next(d, p);
        a.height = ResourceFactory.next(d, p);
        a.originX = ResourceFactory.next(d, p);
        a.originY = ResourceFactory.next(d, p);
        a.actions = new byte[ResourceFactory.next(d, p)][];
        for (int i = 0; i < a.actions.length; i++) {
            byte[] f = new byte[ResourceFactory.next(d, p)];
            for (int j = 0; j < f.length; j++) {
                // Frame numbers are stored as bytes, so values above 127 turn negative.
                f[j] = (byte) ResourceFactory.next(d, p);
            }
            a.actions[i] = f;
        }
        animation = a;
    }
}
