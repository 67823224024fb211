/*
 * A menu item that holds child items and passes focus, keys and painting on to them. addItem
 * appends children, numbering each one from a running index and giving selectable ones a
 * selectIndex. updateSelection and handleKey act by mode: mode 1 sends work to the selected child,
 * and mode 2 acts on the menu itself. Keys 32 and 64 go to softKeys before mode is checked, so
 * softKeys must be set before those keys arrive. As a MenuListener, it takes children's results
 * and reports them to its own listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu extends MenuItem implements MenuListener {
    public SoftKeyHandler softKeys;


    /**
     * label and title both get the title. items starts with maxItems capacity, but the first
     * addItem replaces it with an array sized to fit.
     */
    public Menu(String title, int x, int y, int width, int height) {
        label = this.title = title;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
        items = new MenuItem[maxItems];
        selectable = true;
        setState(2);
    }

    /**
     * Refuses once itemCount reaches maxItems. Otherwise it grows items to exactly itemCount + 1
     * slots, copying the old entries through targetArray, and puts the new item in the last slot.
     */
    public final boolean addItem(MenuItem item) {
        if(itemCount > maxItems - 1) {
            System.out.println("Item index too large.");
            return false;
        }

        MenuItem[] targetArray;
        if(itemCount == 0) {
            targetArray = new MenuItem[itemCount + 1];
            items = targetArray;

        } else {
            targetArray = new MenuItem[itemCount + 1];
            System.arraycopy(this.items, 0, targetArray, 0, itemCount);
            items = new MenuItem[itemCount + 1];
            System.arraycopy(targetArray, 0, items, 0, itemCount);
        }

        items[itemCount] = item;
        // Uses the menu's running index counter, so items are numbered in the order they are
        // added.
        items[itemCount].index = index++;

        // Only selectable items use up a selectIndex, so the values run on in add order and skip
        // non-selectable items.
        if(items[itemCount].selectable) {
            items[itemCount].selectIndex = selectableCount++;
        }

        ++itemCount;
        return true;
    }

    public final void updateSelection() {
        int idx = indexOf(selected);

        // A single selectable item gets the focus directly
        if(selectableCount == 1) {
            // Forces mode 1 so that the switch below fires the lone item, which also gets this
            // menu as its listener.
            mode = 1;
            if(idx > -1) {
                items[idx].listener = this;
                items[idx].setState(2);
            }
        }

        switch(mode) {
            case 0:
                break;
            case 1:
                if(idx > -1) {
                    items[idx].fire();
                }
                break;
            case 2:
                fire();
                break;
        }
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
        setState(2);
    }

    /**
     * Takes the child's result as this menu's state, then reports 2 upward whatever the result
     * was.
     */
    public final void onResult(int result) {
        setState(result);
        if(listener != null) {
            listener.onResult(2);
        }

    }

    public final void handleKey(int kc) {
    	   if (kc == 32){
              softKeys.onSoftKey(this.prefix + "LSOFT");
           }else if (kc == 64){
    	         softKeys.onSoftKey(this.prefix + "RSOFT");
           } else{
            switch(mode) {
                case 0:
                    break;
                case 1:
                    int idx;
                    if((idx = indexOf(selected)) > -1) {
                        items[idx].dispatchKey(kc);
                    }
                    break;
                case 2:
                    dispatchKey(kc);
                    break;
            }
    	}
    }

    /**
     * With nothing selectable, reports 2 straight away. Otherwise, if the selection is found,
     * reports 1, clears focus and opens that item with this menu. If no selected item is found,
     * nothing happens.
     */
    public final void activate() {
        if(selectableCount < 1) {
            if(listener != null) {
                listener.onResult(2);
            }

        } else {
            int idx = indexOf(selected);

            if(idx != -1) {
                if(listener != null) {
                    listener.onResult(1);
                }

                clearFocus();
                items[idx].open(this);
            }
        }
    }

    /**
     * Paints every child at the menu position plus the offset, then paints the selected child
     * again so it lands on top of any siblings it overlaps.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.paintBackground(g, offsetX, offsetY);

        for(int i = 0; i < itemCount; ++i) {
            items[i].paint(g,posX + offsetX, posY + offsetY);
        }

        int idx;
        if((idx = indexOf(selected)) != -1) {
            items[idx].paint(g,posX + offsetX, posY + offsetY);
        }

        super.paintForeground(g, offsetX, offsetY);
    }
}
