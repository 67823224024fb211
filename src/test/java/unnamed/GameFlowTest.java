/*
 * Walks the screens as GameWorld states: splash 0, music prompt 1, intro 2, main menu 18, then
 * help 53, about 54 and exit confirm 55, with play 20 and pause 52. One test uses the emulator's
 * running MIDlet, whose canvas steps on its own thread, so it waits for each state. The others
 * drive a fresh, unstarted canvas through update, setState and key presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.QCSMIDlet;

/**
 * The screens of the game frame, through the canvas and world as the MIDlet joins them.
 */
public class GameFlowTest {
    /**
     * Polls every 50 ms for up to ten seconds, because the running canvas changes state on its own
     * thread, and then fails if the state never came.
     */
    private static void waitForState(GameCanvas canvas, int state) throws InterruptedException {
        for (int i = 0; i < 200 && canvas.world.state != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, canvas.world.state);
    }

    @Test
    public void startsInTheEmulatorAndEndsThroughTheExitConfirm() throws Exception {
        Emulator.start();
        QCSMIDlet midlet = GameCanvas.midlet;
        GameCanvas canvas = midlet.canvas;
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        waitForState(canvas, 1);
        // -7 is the right soft key; it declines music and moves on to the intro.
        canvas.keyPressed(-7);
        waitForState(canvas, 2);
        canvas.keyPressed(Canvas.KEY_NUM0);
        waitForState(canvas, 18);
        // Up from the first of the six items wraps round to the last one, which opens the exit
        // confirm.
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitForState(canvas, 55);
        // Left soft confirms, and the loop gives the emulator up to five seconds to drop the
        // MIDlet.
        canvas.keyPressed(-6);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(canvas.gameEnd);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void splashCountsToMusicPrompt() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        assertEquals(0, canvas.world.state);
        // The splash paints white and moves to the music prompt after 21 updates, with no key
        // pressed.
        assertEquals(0xffffff, Emulator.paintAndRead(canvas, 0, 0));
        for (int i = 0; i < 21; i++) {
            canvas.world.update();
        }
        assertEquals(1, canvas.world.state);
    }

    @Test
    public void musicPromptLeftSoftPlaysRightSoftDoesNot() throws Exception {
        GameCanvas on = Emulator.canvas();
        on.world.setState(1);
        Emulator.paintAndRead(on, 0, 0);
        // Left soft turns music on and creates the player; right soft leaves it null. Both go on
        // to the intro.
        Emulator.press(on, -6);
        assertTrue(on.world.musicOn);
        assertNotNull(on.world.music);
        assertEquals(2, on.world.state);

        GameCanvas off = Emulator.canvas();
        off.world.setState(1);
        Emulator.press(off, -7);
        assertFalse(off.world.musicOn);
        assertNull(off.world.music);
        assertEquals(2, off.world.state);
    }

    @Test
    public void introPlaysOnceWithBlinkingHintThenMainMenu() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        canvas.world.setState(2);
        // Entering the intro sets the static hideOverlay, and the intro's own end clears it again.
        assertTrue(GameWorld.hideOverlay);
        assertEquals(0xb42828, Emulator.paintAndRead(canvas, 88, 104));
        boolean shown = false;
        boolean hidden = false;
        // Within 100 updates the skip hint must show and hide at least once each, and the intro
        // must end at the main menu by itself.
        for (int i = 0; i < 100 && canvas.world.state == 2; i++) {
            canvas.world.update();
            shown |= canvas.world.showSkipHint;
            hidden |= !canvas.world.showSkipHint;
        }
        assertTrue(shown && hidden);
        assertEquals(18, canvas.world.state);
        assertFalse(GameWorld.hideOverlay);

        canvas.world.setState(2);
        Emulator.press(canvas, Canvas.KEY_NUM0);
        assertEquals(18, canvas.world.state);
    }

    @Test
    public void mainMenuMovesFocusAndOpensHelpAboutAndExit() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        GameWorld world = canvas.world;
        world.setState(18);
        // main.uid goes into layer 0 with six items. The pixel at (40, 64) is 0x204080 while the
        // first item has focus, and 0x444444 once key 8 moves the focus down.
        assertEquals("/uidata/main.uid", world.uiPaths[0]);
        assertEquals(6, world.uiLayers[0].itemCount);
        assertTrue(world.sprites[0].visible && world.sprites[1].visible);
        assertEquals(0x204080, Emulator.paintAndRead(canvas, 40, 64));
        Emulator.press(canvas, Canvas.KEY_NUM8);
        assertEquals(1, world.uiLayers[0].selected);
        assertEquals(0x444444, Emulator.paintAndRead(canvas, 40, 64));
        // Key 2 moves up and wraps, so focus goes 1, 0, 5.
        Emulator.press(canvas, Canvas.KEY_NUM2);
        Emulator.press(canvas, Canvas.KEY_NUM2);
        assertEquals(5, world.uiLayers[0].selected);

        int[] screens = {53, 54, 55};
        for (int i = 0; i < screens.length; i++) {
            world.setState(18);
            // From the first item, 3, 4 and 5 downs open help, about and the exit confirm. Each is
            // a single layer that right soft closes back to the menu.
            for (int n = 0; n < 3 + i; n++) {
                Emulator.press(canvas, Canvas.KEY_NUM8);
            }
            Emulator.press(canvas, Canvas.KEY_NUM5);
            assertEquals(screens[i], world.state);
            assertEquals(1, world.layerCount);
            Emulator.paintAndRead(canvas, 0, 0);
            Emulator.press(canvas, -7);
            assertEquals(18, world.state);
        }
    }

    @Test
    public void aboutScrollsSpritesUpThroughTheBand() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        canvas.world.setState(54);
        Animation first = canvas.world.sprites[2];
        int y = first.posY;
        // The first about sprite rises one pixel per update. The loop runs until it has gone past
        // the top, and it must then sit below clipTop + clipHeight.
        canvas.world.update();
        assertEquals(y - 1, first.posY);
        for (int i = 0; i < 200 && first.posY < y; i++) {
            canvas.world.update();
        }
        assertTrue(first.posY > canvas.clipTop + canvas.clipHeight);
    }

    @Test
    public void hideNotifyPausesPlay() throws Exception {
        GameCanvas canvas = Emulator.canvas();
        // The state is set directly; hiding the canvas during play switches it to pause.
        canvas.world.state = 20;
        canvas.hideNotify();
        assertEquals(52, canvas.world.state);
    }
}
