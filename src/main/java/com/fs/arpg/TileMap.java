package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The current map, from /map/<id>.txt: cols rows, the grid of tile digits (16x16 px each),
 * then n and n creature spawns (x y hp, in px), then n and n script spots (x y number, in px): the
 * hero stepping on a spot runs /script/C<number> (the shop and forge NPCs).
 */
final class TileMap {

    /** Tile kinds: 0 grass, 1 path, 2 water, 3 tree, 4 rock. */
    private static final int[] COLORS = {0x4C8C3C, 0xC8B478, 0x3C64C8, 0x1E5028, 0x707070};

    int id;
    int width;
    int height;
    int cols;
    byte[] tiles;
    int[] spawns;
    int[] spots;

    /** Loads map id into Game.tileMap and puts its creatures into the world. */
    static void open(int id) {
        if (Game.tileMap == null) {
            // One TileMap is reused for every map; load() replaces all its fields.
            Game.tileMap = new TileMap();
        }
        Game.tileMap.load(id);
        GameWorld.getInstance().spawn(Game.tileMap.spawns);
    }

    final void load(int id) {
        byte[] d = Drawing.loadResource("/map/" + id + ".txt");
        int[] p = new int[1];
        this.id = id;
        cols = ResourceFactory.next(d, p);
        int rows = ResourceFactory.next(d, p);
        // Tiles are 16 px, so 20 cols make a map 320 px wide.
        width = cols << 4;
        height = rows << 4;
        tiles = new byte[cols * rows];
        int i = p[0];
        for (int t = 0; t < tiles.length; t++) {
            // Each tile is one digit byte. Bytes below '0', such as spaces and line breaks, are
            // skipped, so the grid may have separators or none. Digits 0 to 4 match COLORS.
            while (d[i] < '0') {
                i++;
            }
            tiles[t] = (byte) (d[i++] - '0');
        }
        // The position is handed back so next() continues after the grid.
        p[0] = i;
        // Spawns are triples of x, y, hp; the spots below are triples of x, y, number.
        spawns = new int[ResourceFactory.next(d, p) * 3];
        for (int t = 0; t < spawns.length; t++) {
            spawns[t] = ResourceFactory.next(d, p);
        }
        spots = new int[ResourceFactory.next(d, p) * 3];
        for (int t = 0; t < spots.length; t++) {
            spots[t] = ResourceFactory.next(d, p);
        }
    }

    /** The script of the spot at (x, y), or null. */
    final String scriptAt(int x, int y) {
        for (int i = 0; i < spots.length; i += 3) {
            if (spots[i] == x && spots[i + 1] == y) {
                // This needs an exact pixel match, so only the spot's own coordinates trigger it.
                return "C" + spots[i + 2];
            }
        }
        return null;
    }

    /** Save: which map is loaded (its creatures are saved by GameWorld). */
    final void load(DataInputStream in) throws IOException {
        // This reloads the map from its resource but spawns nothing; only open() spawns creatures.
        load(in.readShort());
    }

    final void save(DataOutputStream out) throws IOException {
        out.writeShort(id);
    }

    /** Draws the tiles seen by a 320x240 view at (cameraX, cameraY). */
    final void paint(Graphics g, int cameraX, int cameraY) {
        // Rows are not kept, so they come from the grid size.
        int rows = tiles.length / cols;
        // Drawing starts at the tile under the camera edge: cameraY 40 starts at row 2 and draws
        // while a row starts above 280.
        for (int r = cameraY >> 4; r < rows && r << 4 < cameraY + 240; r++) {
            for (int c = cameraX >> 4; c < cols && c << 4 < cameraX + 320; c++) {
                g.setColor(COLORS[tiles[r * cols + c]]);
                g.fillRect((c << 4) - cameraX, (r << 4) - cameraY, 16, 16);
            }
        }
        g.setColor(0xFFD040);
        for (int i = 0; i < spots.length; i += 3) {
            // The marker is a 16 px square centred on the spot's x, with its bottom edge at y.
            g.fillRect(spots[i] - 8 - cameraX, spots[i + 1] - 16 - cameraY, 16, 16);
        }
    }
}
