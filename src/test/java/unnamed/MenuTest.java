/*
 * Builds a Menu of three items, two of them selectable, with one Recorder serving as both its
 * listener and its soft key handler. The handleKey codes used are 1 and 2 to move focus, 16 to
 * fire, and 32 and 64 for the soft keys. Mode 0 only passes on soft keys, mode 1 forwards keys to
 * the selected item, and mode 2 moves and fires.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * Every Recorder of a test appends here, so results from the menu and from an item are kept in
     * one order.
     */
    private final StringBuffer heard = new StringBuffer();

    private final class Recorder implements MenuListener, SoftKeyHandler {
        public void onResult(int result) {
            heard.append(result);
        }

        public void onSoftKey(String key) {
            heard.append(key);
        }
    }

    /**
     * Items a (selectable), text (not), b (selectable).
     */
    private Menu menu(int mode) {
        Menu menu = new Menu("m", 0, 0, 176, 208);
        menu.prefix = "m";
        menu.mode = mode;
        menu.addItem(new MenuItem("a", 0, 0, 50, 18, true, "A"));
        menu.addItem(new MenuItem("text", 0, 20, 50, 18, false, "T"));
        menu.addItem(new MenuItem("b", 0, 40, 50, 18, true, "B"));
        Recorder recorder = new Recorder();
        menu.softKeys = recorder;
        menu.setListener(recorder);
        return menu;
    }

    @Test
    public void upAndDownMoveTheFocusRoundTheSelectableItems() {
        Menu menu = menu(2);
        assertTrue(menu.items[0].focused);
        menu.handleKey(2);
        // selected counts only selectable items: 1 is item b at index 2, because the text item is
        // skipped.
        assertEquals(1, menu.selected);
        assertTrue(menu.items[2].focused && !menu.items[0].focused && !menu.items[1].focused);
        // With two selectable items, a step past either end wraps round.
        menu.handleKey(2);
        assertEquals(0, menu.selected);
        menu.handleKey(1);
        assertEquals(1, menu.selected);
    }

    @Test
    public void fireReportsOneAndOpensTheSelectedItem() {
        Menu menu = menu(2);
        menu.handleKey(2);
        menu.handleKey(16);
        assertEquals("1", heard.toString());
        // Fire reports 1 and makes the menu the parent of b, while the focus stays on b.
        assertSame(menu, menu.items[2].parent);
        assertTrue(menu.items[2].focused);
        assertFalse(menu.items[0].focused);
    }

    @Test
    public void softKeysGoToTheHandlerWithThePrefixInEveryMode() {
        Menu menu = menu(0);
        menu.handleKey(32);
        menu.handleKey(64);
        menu.handleKey(2);
        menu.handleKey(16);
        // Mode 0 passes on both soft keys with the prefix but ignores move and fire, so nothing is
        // appended for those and selected stays 0.
        assertEquals("mLSOFTmRSOFT", heard.toString());
        assertEquals(0, menu.selected);
    }

    @Test
    public void modeOneForwardsKeysToTheSelectedItem() {
        Menu menu = menu(1);
        menu.items[0].listener = new Recorder();
        menu.handleKey(16);
        assertEquals("1", heard.toString());
        // The item reports 1 through its own listener and moves to state 1.
        assertEquals(1, menu.items[0].state);
    }

    @Test
    public void aSingleSelectableItemReportsThroughTheMenu() {
        Menu menu = new Menu("m", 0, 0, 176, 208);
        menu.addItem(new MenuItem("only", 0, 0, 50, 18, true, "O"));
        menu.setListener(new Recorder());
        // With a single selectable item, updateSelection switches to mode 1, makes the menu the
        // item's listener and reports 2.
        menu.updateSelection();
        assertEquals(1, menu.mode);
        assertSame(menu, menu.items[0].listener);
        assertEquals("2", heard.toString());
    }

    @Test
    public void withoutSelectableItemsActivateReportsTwo() {
        Menu menu = new Menu("m", 0, 0, 176, 208);
        menu.addItem(new MenuItem("text", 0, 0, 50, 18, false, "T"));
        menu.setListener(new Recorder());
        // With no selectable item, activate reports 2 straight away.
        menu.activate();
        assertEquals("2", heard.toString());
    }

    @Test
    public void addItemStopsAtMaxItemsAndFindMatchesTitles() {
        Menu menu = menu(2);
        while (menu.itemCount < menu.maxItems) {
            assertTrue(menu.addItem(new MenuItem("x", 0, 0, 1, 1, false, null)));
        }
        // Once maxItems is reached addItem returns false; find matches by title and gives null
        // when none matches.
        assertFalse(menu.addItem(new MenuItem("y", 0, 0, 1, 1, false, null)));
        assertSame(menu.items[2], menu.find("b"));
        assertNull(menu.find("y"));
    }
}
