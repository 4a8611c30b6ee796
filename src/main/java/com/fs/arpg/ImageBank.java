/*
 * Caches images by id in a Hashtable: a miss loads /img/N.png and keeps it until releaseImage. A
 * load failure becomes an unchecked exception whose message is the path. Data blobs are not
 * cached.
 */
package com.fs.arpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Image bank: image id N is the resource /img/N.png, kept in a cache until released. Data blob N
 * is the resource /data/N.dat.
 */
public final class ImageBank {
    private static ImageBank instance;
    private final Hashtable cache = new Hashtable();

    static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
        }
        return instance;
    }

    final Image getImage(short id) {
        Integer key = new Integer(id);
        Image img = (Image) cache.get(key);
        if (img == null) {
            String path = new StringBuffer().append("/img/").append(id).append(".png").toString();
            try {
                img = Image.createImage(path);
            } catch (java.io.IOException e) {
                // The path is the message, so a missing image shows its file name.
                throw new RuntimeException(path);
            }
            cache.put(key, img);
        }
        return img;
    }

    final void releaseImage(short id) {
        // Only forgets the entry; the next getImage for this id reads the file again.
        cache.remove(new Integer(id));
    }

    final byte[] loadData(int id) {
        return Drawing.loadResource(new StringBuffer().append("/data/").append(id).append(".dat").toString());
    }
}
