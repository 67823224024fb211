package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Base of the sprite player and the gun: position, movement bounds, the images a sprite draws
 * from, and the loaders of its binary tables. A table file is read with DataInputStream as a count
 * of rows, each row a count followed by its entries.
 */
public abstract class SpriteBase {
    public Image[] images;
    public int posX;
    public int posY;
    public int tickCounter;
    public int inputHeld;
    public int stepX = 4;
    public int stepY = 4;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public static Image loadImage(String name) {
        return GameWorld.loadImage(name + ".png");
    }

    public static Image loadImage(String name, int index) {
        return GameWorld.loadImage(name + index + ".png");
    }

    /**
     * Reads rows of entries of shorts: {rows, then per row {entries, then per entry {values,
     * then the values}}}. A missing or broken file gives an empty table.
     */
    public static short[][][] loadShortTable(String path) {
        DataInputStream in = open(path);
        try {
            short[][][] table = new short[in.readShort()][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readRows(in);
            }
            return table;
        } catch (Exception e) {
            System.out.println("Bad table " + path + ": " + e);
            return new short[0][][];
        } finally {
            close(in);
        }
    }

    /**
     * Reads {rows, then per row {values, then the values}}. A missing or broken file gives an
     * empty table.
     */
    public static short[][] loadSliceTable(String path) {
        DataInputStream in = open(path);
        try {
            return readRows(in);
        } catch (Exception e) {
            System.out.println("Bad table " + path + ": " + e);
            return new short[0][];
        } finally {
            close(in);
        }
    }

    private static short[][] readRows(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    private static DataInputStream open(String path) {
        InputStream stream = SpriteBase.class.getResourceAsStream(path);
        return stream == null ? null : new DataInputStream(stream);
    }

    private static void close(DataInputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
