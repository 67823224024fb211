package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a UI layer: a box relative to its parent that draws its label, and stands out while
 * it has the focus. As a container it holds items, and the selectable ones are numbered by
 * selectIndex; selected is the selectIndex of the focused one. Key codes are the world's flags:
 * UP 1, DOWN 2, FIRE 16.
 */
public class MenuItem {
    public String title;
    public String label;
    public String prefix = "";
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean selectable;
    public boolean focused;
    public int index;
    public int selectIndex;
    public int state;
    public int mode;
    public MenuItem[] items = new MenuItem[0];
    public int maxItems = 12;
    public int itemCount;
    public int selectableCount;
    public int selected;
    public MenuListener listener;
    public MenuItem parent;

    public MenuItem(String title, int x, int y, int width, int height, boolean selectable, String label) {
        this.title = title;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        this.selectable = selectable;
        this.label = label;
    }

    protected MenuItem() {}

    /**
     * Also gives the focus to the selected item, so a layer shows its focus once it is set up.
     */
    public void setState(int state) {
        this.state = state;
        for (int i = 0; i < itemCount; i++) {
            items[i].focused = items[i].selectable && items[i].selectIndex == selected;
        }
    }

    /**
     * The position in items of the selectable item numbered selectIndex, or -1.
     */
    public final int indexOf(int selectIndex) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].selectable && items[i].selectIndex == selectIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This item or the first one below it with the title, or null.
     */
    public final MenuItem find(String title) {
        if (title.equals(this.title)) {
            return this;
        }
        for (int i = 0; i < itemCount; i++) {
            MenuItem found = items[i].find(title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reports this item's state to its listener.
     */
    public void fire() {
        if (listener != null) {
            listener.onResult(state);
        }
    }

    /**
     * UP and DOWN move the focus round the selectable items, FIRE activates.
     */
    public void dispatchKey(int kc) {
        if ((kc == 1 || kc == 2) && selectableCount > 0) {
            selected = (selected + (kc == 1 ? selectableCount - 1 : 1)) % selectableCount;
            setState(state);
        } else if (kc == 16) {
            activate();
        }
    }

    /**
     * A picked item reports 1.
     */
    public void activate() {
        setState(1);
        fire();
    }

    public void open(MenuItem parent) {
        this.parent = parent;
        focused = true;
    }

    public final void clearFocus() {
        for (int i = 0; i < itemCount; i++) {
            items[i].focused = false;
        }
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        paintBackground(g, offsetX, offsetY);
        if (label != null) {
            g.setColor(focused ? 0xffff00 : 0xffffff);
            g.drawString(label, offsetX + posX + width / 2, offsetY + posY + (height - GameUtil.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        paintForeground(g, offsetX, offsetY);
    }

    public final void paintBackground(Graphics g, int offsetX, int offsetY) {
        if (focused) {
            g.setColor(0x204080);
            g.fillRect(offsetX + posX, offsetY + posY, width, height);
        }
    }

    public final void paintForeground(Graphics g, int offsetX, int offsetY) {
        if (focused) {
            g.setColor(0xffffff);
            g.drawRect(offsetX + posX, offsetY + posY, width - 1, height - 1);
        }
    }
}
