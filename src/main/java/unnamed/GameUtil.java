package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The font, random numbers and the drawing helpers shared by the canvas and the sprites.
 */
public final class GameUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static final int charWidth = font.charWidth('\u4e2d');
    private static final Random generator = new Random();

    private GameUtil() {}

    /**
     * A number from 0 to range - 1.
     */
    public static int random(int range) {
        return (generator.nextInt() >>> 1) % range;
    }

    /**
     * A number from 0 to range - 1, shifted by seed.
     */
    public static int randomIndex(int range, int seed) {
        return (random(range) + Math.abs(seed % range)) % range;
    }

    /**
     * Draws width x height pixels from srcX, srcY of the image at x, y with the anchor, turned by a
     * Sprite transform (0 draws it as it is). Callers pass 0 as the last value, which is unused.
     */
    public static void drawRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor, int transform, int unused) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Draws count lines from first, one under the other from x, y with the anchor, clipped to
     * width. A line wider than width waits delay calls, then moves left by step each call until it
     * has moved span pixels, and starts again; state[0] counts the wait and scroll[0] the
     * distance.
     */
    public static void drawScrollText(String[] lines, int first, int count, int x, int y, int width, int span, int step, int delay,
            int anchor, Graphics g, int[] state, int[] scroll) {
        g.setClip(x, y - fontHeight, width, fontHeight * (count + 1));
        boolean wide = false;
        for (int i = first; i < first + count; i++) {
            wide |= font.stringWidth(lines[i]) > width;
            g.drawString(lines[i], x - scroll[0], y + (i - first) * fontHeight, anchor);
        }
        g.setClip(0, 0, 176, 208);
        if (!wide) {
            return;
        }
        if (state[0] < delay) {
            state[0]++;
        } else if (scroll[0] < span) {
            scroll[0] += step;
        } else {
            scroll[0] = 0;
            state[0] = 0;
        }
    }
}
