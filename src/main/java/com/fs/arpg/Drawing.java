package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and resource helpers.
 */
public final class Drawing {

    /** Blits the w x h region at (sx, sy) of img to (dx, dy). */
    static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        // The destination comes before the source here, unlike in Graphics.drawRegion. Anchor 0
        // means TOP | LEFT.
        g.drawRegion(img, sx, sy, w, h, 0, dx, dy, 0);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Through an image, since MicroEmulator's drawRGB copies the pixels without blending their alpha. */
    static void drawRgb(Graphics g, int[] argb, int scan, int x, int y, int w, int h) {
        // Builds a new image with alpha processing on every call.
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, 0);
    }

    static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        // The fixed 320 x 240 screen.
        g.fillRect(0, 0, 320, 240);
    }

    /** The whole jar resource at path, or null if it cannot be read. */
    static byte[] loadResource(String path) {
        try {
            InputStream in = Drawing.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until read returns -1. A missing resource leaves in null, and the method
            // returns null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The shipped bundles are plain, so the bytes are handed on as they are. */
    static byte[] decode(byte[] data) {
        return data;
    }

    static DataInputStream openResource(String path) {
        return new DataInputStream(Drawing.class.getResourceAsStream(path));
    }

    /**
     * Always returns one more part than there are separators, empty parts included: "a,,b" gives
     * {"a", "", "b"}, and "" gives {""}.
     */
    static String[] split(String s, char sep) {
        int n = 1;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
            n++;
        }
        String[] parts = new String[n];
        int start = 0;
        for (int k = 0; k < n - 1; k++) {
            int end = s.indexOf(sep, start);
            parts[k] = s.substring(start, end);
            start = end + 1;
        }
        parts[n - 1] = s.substring(start);
        return parts;
    }

    /**
     * Counts the digits without the sign: 0 gives 1 and -120 gives 3.
     */
    static int digitCount(int n) {
        int c = 1;
        while ((n /= 10) != 0) {
            c++;
        }
        return c;
    }

    /**
     * createImage(Image) yields an immutable image of img.
     */
    static Image convert(Image img) {
        return Image.createImage(img);
    }
}
