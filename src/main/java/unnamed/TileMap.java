package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the layers of a tile map through the camera. A map is {{columns, rows, tile size}, layer 0,
 * layer 1, layer 2}, each layer one tile number a cell, row by row; 0 is an empty cell and tile n
 * is the n-th square of the tile sheet, left to right, top to bottom.
 */
public final class TileMap {
    public int cameraX;
    public int cameraY;

    /**
     * scroll is {dx, dy}, added to the camera.
     */
    public void drawLayer(int layer, short[][] map, Image tiles, Graphics g, int[] scroll) {
        int columns = map[0][0];
        int size = map[0][2];
        int sheetColumns = tiles.getWidth() / size;
        int left = cameraX + scroll[0];
        int top = cameraY + scroll[1];
        for (int cell = 0; cell < map[layer + 1].length; cell++) {
            int tile = map[layer + 1][cell] - 1;
            int x = cell % columns * size - left;
            int y = cell / columns * size - top;
            if (tile >= 0 && x > -size && x < 176 && y > -size && y < 208) {
                GameUtil.drawRegion(g, x, y, tiles, tile % sheetColumns * size, tile / sheetColumns * size, size, size, 20, 0, 0);
            }
        }
    }
}
