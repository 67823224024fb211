/*
 * Runs the menu screens on a fresh canvas in each test: 64 is the shop, 52 pause, 60 the chapter
 * select and 56 the challenge list, while 19 loads a stage, 20 plays it, and 63 leads back to the
 * main menu 18. Every key goes through Emulator.press, so the world updates and paints once per
 * key. A new canvas reads the record store named save, so start deletes it first unless a test
 * wants it read back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The shop, the pause menu, the save, the chapter select and the challenge list, through the
 * canvas and world; each key is an update and a paint.
 */
public class MenusTest {
    private GameCanvas canvas;
    private GameWorld world;

    /**
     * A new canvas on the screen, with no save to load unless kept.
     */
    private void start(int state, boolean keepSave) throws Exception {
        Emulator.start();
        try {
            if (!keepSave) {
                RecordStore.deleteRecordStore("save");
            }
        } catch (Exception e) {
            // there was none
        }
        canvas = Emulator.canvas();
        world = canvas.world;
        world.setState(state);
    }

    @Test
    public void theShopSellsInBothTabsWhatMoneyCoversAndBillingAddsNothing() throws Exception {
        start(18, false);
        // Key 0 on the main menu opens the shop; pressed again inside the shop it runs billing,
        // which must leave the money at 1000.
        Emulator.press(canvas, Canvas.KEY_NUM0);
        assertEquals(64, world.state);
        world.money = 1000;
        Emulator.press(canvas, Canvas.KEY_NUM0);
        assertEquals(1000, world.money);
        // Buying row 0 costs 500 and sets skillSlots[1], skillState[0], and ammoCounts[2] to 8.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(500, world.money);
        assertEquals(1, world.skillSlots[1]);
        assertEquals(1, world.skillState[0]);
        assertEquals(8, world.ammoCounts[2]);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        // With 500 left, row 1 is not sold: the money stays put and its state stays -1.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(500, world.money);
        assertEquals(-1, world.skillState[1]);

        // Key 6 switches to the second tab: shopState[4] becomes 1 and the layer's focus moves to
        // item 1.
        Emulator.press(canvas, Canvas.KEY_NUM6);
        assertEquals(1, world.shopState[4]);
        assertEquals(1, world.uiLayers[0].selected);
        // 400 buys the first row of this tab, and the last 100 buys the upgrade below it, leaving
        // 0.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(100, world.money);
        assertEquals(1, world.inventory[4]);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, world.money);
        assertEquals(1, world.upgrades[0]);
        assertEquals(1, world.itemLevels[0]);
        Emulator.press(canvas, -7);
        assertEquals(18, world.state);
    }

    @Test
    public void purchaseRulesAndTheScrollingWindow() throws Exception {
        start(64, false);
        world.money = 100000;
        // The shop does not wrap: up at row 0 stays on row 0.
        Emulator.press(canvas, Canvas.KEY_NUM2);
        assertEquals(0, world.shopState[0]);
        int[] slots = {1, 2, 2, 3};
        for (int row = 0; row < 4; row++) {
            // Rows are chosen by writing shopState[0] directly. Row 1 gets 2 when bought, but
            // after all four buys its state is back at -1.
            world.shopState[0] = row;
            Emulator.press(canvas, Canvas.KEY_NUM5);
            assertEquals(slots[row], world.skillState[row]);
        }
        assertArrayEquals(new int[] {0, 1, 6, 3}, world.skillSlots);
        assertEquals(-1, world.skillState[1]);

        Emulator.press(canvas, Canvas.KEY_NUM4);
        // Twelve downs stop at the last row, 9, with the window top at 6. Row 9 is therefore 3
        // places down, and shopPositions[19] is 36 + 3 * 32.
        for (int i = 0; i < 12; i++) {
            Emulator.press(canvas, Canvas.KEY_NUM8);
        }
        assertEquals(9, world.shopState[1]);
        assertEquals(6, world.shopState[3]);
        assertEquals(36 + 3 * 32, world.shopPositions[19]);
        assertEquals(24, world.shopPositions[18]);
        for (int i = 0; i < 5; i++) {
            // Five buys of row 9 stop its upgrade at 4.
            Emulator.press(canvas, Canvas.KEY_NUM5);
        }
        assertEquals(4, world.upgrades[8]);
        int money = world.money;
        Emulator.press(canvas, Canvas.KEY_NUM2);
        Emulator.press(canvas, Canvas.KEY_NUM2);
        // Two rows up, a buy takes no money and leaves upgrades[7] at 0.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(money, world.money);
        assertEquals(0, world.upgrades[7]);
        // Twelve ups scroll the window top back to 0.
        for (int i = 0; i < 12; i++) {
            Emulator.press(canvas, Canvas.KEY_NUM2);
        }
        assertEquals(0, world.shopState[3]);
    }

    @Test
    public void thePauseMenuResumesOpensTheShopAndHelpAndConfirmsTheMainMenu() throws Exception {
        start(18, false);
        world.newGame();
        world.stagePos[2] = 2;
        // A new game at node 2 loads for 45 frames into play; right soft then pauses it with
        // pause.uid.
        world.setState(19);
        Emulator.frames(canvas, 45);
        Emulator.press(canvas, -7);
        assertEquals(52, world.state);
        assertEquals("/uidata/pause.uid", world.uiPaths[0]);
        // The first pause item resumes play in subState 1, and hiding the canvas pauses it again.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(20, world.state);
        assertEquals(1, world.subState);
        canvas.hideNotify();
        assertEquals(52, world.state);

        int[] screens = {64, 53};
        for (int i = 0; i < screens.length; i++) {
            // One down opens the shop and two downs open help; right soft brings each back to the
            // pause screen.
            for (int n = 0; n <= i; n++) {
                Emulator.press(canvas, Canvas.KEY_NUM8);
            }
            Emulator.press(canvas, Canvas.KEY_NUM5);
            assertEquals(screens[i], world.state);
            Emulator.press(canvas, -7);
            assertEquals(52, world.state);
        }
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        // The fourth item opens a second confirm layer, which right soft closes. Left soft on that
        // layer goes to 63, and 17 frames later to the main menu.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(2, world.layerCount);
        Emulator.press(canvas, -7);
        assertEquals(1, world.layerCount);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.press(canvas, -6);
        assertEquals(63, world.state);
        Emulator.frames(canvas, 17);
        assertEquals(18, world.state);
    }

    @Test
    public void continueLoadsTheSaveIntoTheChapterSelectAndNothingWithoutOne() throws Exception {
        start(18, false);
        // With no save, main menu item 1 leaves the menu where it is.
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(18, world.state);

        world.newGame();
        world.money = 4321;
        world.stagePos[1] = 1;
        world.stagePos[2] = 3;
        world.openNodes = new int[] {15, 9, 0};
        world.upgrades[6] = 2;
        world.save();
        // The next canvas reads this save, as money 4321 shows. Continue then reloads it over
        // money 0 and opens chapter 1 with the cursor at 22 + 56.
        start(18, true);
        assertEquals(4321, world.money);
        world.money = 0;
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(60, world.state);
        assertEquals(4321, world.money);
        assertEquals(2, world.upgrades[6]);
        assertEquals(1, world.selectedChapter);
        assertEquals(22 + 56, world.cursorX);
        // openNodes[2] is 0, so right stays on chapter 1; chapter 2's entry in selectPositions is
        // at 10 + 2 * 56.
        Emulator.press(canvas, Canvas.KEY_NUM6);
        assertEquals(1, world.selectedChapter);
        assertEquals(10 + 2 * 56, world.selectPositions[14 * 2]);
        // Starting from Continue keeps the saved node 3.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(19, world.state);
        assertArrayEquals(new int[] {0, 1, 3}, world.stagePos);
    }

    @Test
    public void theChapterSelectStartsAnOpenChapterAtItsFirstNode() throws Exception {
        start(18, false);
        world.newGame();
        world.openNodes = new int[] {15, 1, 0};
        world.stagePos[2] = 2;
        world.setState(60);
        // Left at chapter 0 stays there; right moves the marker sprite to 30 + 56.
        Emulator.press(canvas, Canvas.KEY_NUM4);
        assertEquals(0, world.selectedChapter);
        Emulator.press(canvas, Canvas.KEY_NUM6);
        assertEquals(1, world.selectedChapter);
        assertEquals(30 + 56, world.sprites[0].posX);
        // Picking a chapter starts at node 0, even though stagePos[2] was 2.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertArrayEquals(new int[] {0, 1, 0}, world.stagePos);
        world.setState(60);
        Emulator.press(canvas, -7);
        assertEquals(18, world.state);
    }

    @Test
    public void aChallengeRowStartsItsStageInSpecialMode() throws Exception {
        start(18, false);
        // Main menu item 2 opens the challenge list.
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(56, world.state);
        Emulator.press(canvas, -7);
        assertEquals(18, world.state);
        world.setState(56);
        // Row 1 loads stage {0, 1, 2} in special mode with challengeInfo[0] set to 2. Leaving the
        // list with right soft clears special mode.
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(19, world.state);
        assertTrue(world.specialMode);
        assertEquals(2, world.challengeInfo[0]);
        assertArrayEquals(new int[] {0, 1, 2}, world.stagePos);
        Emulator.frames(canvas, 45);
        assertEquals(20, world.state);
        world.setState(56);
        Emulator.press(canvas, -7);
        assertFalse(world.specialMode);
    }
}
