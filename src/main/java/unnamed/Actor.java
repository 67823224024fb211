package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the map: an enemy, a layer item, an effect or a drop. x and y are its place on the
 * screen, worldX its place on the map.
 */
public final class Actor {
    public Animation sprite;
    public int x;
    public int y;
    public int width;
    public int offsetX;
    public int offsetY;
    public int worldX;
    public int layer;
    public int kind;
    public int type;
    public int action;
    public int health;
    public int maxHealth;
    public int iconTick;
    public int[] timers = new int[4];
    public boolean visible;
    public boolean dead;
    public boolean targeted;
    public boolean stunned;
    public boolean frozen;
    public boolean showHealth;

    public void draw(Image[] images, String path, Graphics g) {
        sprite.setPosition(x + offsetX, y + offsetY);
        sprite.draw(images, path, g);
    }
}
