/*
 * Steps Animation one tick at a time on a two-action table built in code and reads frameIndex
 * after every tick, checking the five play modes, hold scaled by speed, an unknown action, drawing
 * a frame past the table, and the SpriteBase table loaders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimationTest {
    /**
     * Action 0: three frames held 1 tick each. Action 1: two frames held 3 ticks each.
     */
    private static Animation playing(int action, int mode) {
        Animation a = new Animation();
        // Each innermost pair is one frame, and its first value is how many ticks the frame is
        // held.
        a.actionTable = new short[][][] {{{1, 0}, {1, 0}, {1, 0}}, {{3, 0}, {3, 0}}};
        a.play(action, mode);
        return a;
    }

    private static int[] frames(Animation a, int ticks) {
        // The index is read after each tick, so a result begins with the frame shown after the
        // first tick, not with the starting frame 0.
        int[] seen = new int[ticks];
        for (int i = 0; i < ticks; i++) {
            a.tick();
            seen[i] = a.frameIndex;
        }
        return seen;
    }

    @Test
    public void modesLoopHoldPlayOnceAndRest() {
        Animation loop = playing(0, 0);
        // Mode 0 loops: holds of 1 step the index to 1, then 2, then wrap it to 0.
        assertEquals("[1, 2, 0, 1]", java.util.Arrays.toString(frames(loop, 4)));
        assertFalse(loop.finished);
        frames(loop, 2);
        assertTrue(loop.finished);

        assertEquals("[0, 0, 0]", java.util.Arrays.toString(frames(playing(0, 1), 3)));

        Animation once = playing(0, 2);
        assertEquals("[1, 2, 2, 2]", java.util.Arrays.toString(frames(once, 4)));
        assertTrue(once.finished);

        // Mode 3 goes on from the last frame to frame 0 of nextAction.
        Animation chain = playing(0, 3);
        chain.nextAction = 1;
        assertEquals("[1, 2, 0]", java.util.Arrays.toString(frames(chain, 3)));
        assertEquals(1, chain.actionIndex);

        Animation rest = playing(0, 4);
        assertEquals("[1, 2, 0, 0]", java.util.Arrays.toString(frames(rest, 4)));
        assertTrue(rest.finished);
    }

    @Test
    public void holdTimesSpeedSetsTheTicksOfAFrame() {
        Animation a = playing(1, 0);
        a.speed = 2;
        // A hold of 3 times speed 2 is 6 ticks: five ticks on frame 0, then frame 1 on the sixth.
        assertEquals("[0, 0, 0, 0, 0, 1]", java.util.Arrays.toString(frames(a, 6)));
    }

    @Test
    public void unknownActionKeepsTheActionButTakesTheMode() {
        Animation a = playing(1, 0);
        frames(a, 3);
        // Action 7 has no row in the table, so the action stays 1 while the mode and frame are
        // still reset.
        a.play(7, 2);
        assertEquals(1, a.actionIndex);
        assertEquals(2, a.playMode);
        assertEquals(0, a.frameIndex);
    }

    @Test
    public void drawSkipsABadFrameInsteadOfThrowing() throws Exception {
        Emulator.start();
        Animation a = playing(0, 1);
        a.frameIndex = 9;
        a.draw(new Image[1], "/ui/", Image.createImage(10, 10).getGraphics());
        assertEquals(9, a.frameIndex);
    }

    @Test
    public void tableLoadersGiveEmptyTablesForMissingOrTruncatedFiles() {
        // A missing resource leaves open's stream null, and a short file ends early; either way
        // readShort throws and the catch returns an empty table.
        assertEquals(0, SpriteBase.loadShortTable("/missing.mid").length);
        assertEquals(0, SpriteBase.loadSliceTable("/missing.mid").length);
        assertEquals(0, SpriteBase.loadShortTable("/truncated.mid").length);
        assertEquals(0, SpriteBase.loadSliceTable("/truncated.mid").length);
        assertEquals(12, SpriteBase.loadShortTable("/ui/Action.mid").length);
    }
}
