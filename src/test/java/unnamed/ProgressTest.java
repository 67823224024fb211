/*
 * Follows GameWorld from inside a stage, reached through Emulator.stage or a fresh canvas. In
 * subState, 1 is play, 2 the save after a clear, 5 the choice of the next stage, 6 the world map,
 * 4 the wipe, 7 defeat and 8 the last boss cleared. In state, 59 and 57 clear a chapter, 61 and 62
 * lead to game over, 65 shows stories and ending pages, and 66 the cutscene. load reads back what
 * the save wrote.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * From a cleared or lost stage onwards: the save, the ways to the next stage, the stories, the
 * chapter clear, defeat and the ending, through the canvas and world.
 */
public class ProgressTest {
    private GameCanvas canvas;
    private GameWorld world;

    private void play(int chapter, int node) throws Exception {
        canvas = Emulator.stage(chapter, node);
        world = canvas.world;
    }

    private void press(int keyCode) {
        Emulator.press(canvas, keyCode);
    }

    /**
     * Shoots every enemy down, one shot each, and waits out the save.
     */
    private void clearStage() {
        // Health 1 on every enemy means each shot of key 5 downs one, and the 8 frames between
        // shots let each shot land.
        for (int n = 0; n < world.actors[1].length; n++) {
            world.actors[1][n].health = 1;
        }
        // Up to 20 shots, for as long as play is still running.
        for (int i = 0; i < 20 && world.subState == 1; i++) {
            press(Canvas.KEY_NUM5);
            Emulator.frames(canvas, 8);
        }
        assertEquals(2, world.subState);
        assertTrue(world.sprites[9].visible);
        // 15 frames wait out the save; after it, sprite 9 hides and sprite 15 shows.
        Emulator.frames(canvas, 15);
    }

    @Test
    public void aClearedStageIsSavedThenADirectionLeadsThroughTheWipeToTheNextStage() throws Exception {
        play(0, 0);
        clearStage();
        assertEquals(5, world.subState);
        assertFalse(world.sprites[9].visible);
        assertTrue(world.sprites[15].visible);
        assertFalse(world.sprites[12].visible || world.sprites[13].visible || world.sprites[14].visible);
        // Zeroing the live value shows that load brings back the saved 3.
        world.openNodes[0] = 0;
        assertTrue(world.load());
        assertEquals(3, world.openNodes[0]);

        // Up leads nowhere here. Right starts the wipe to node 1, and 20 frames later play resumes
        // with that group's enemies, less 2, and story 2 showing.
        press(Canvas.KEY_NUM2);
        assertEquals(5, world.subState);
        press(Canvas.KEY_NUM6);
        assertEquals(4, world.subState);
        assertEquals(1, world.stagePos[2]);
        Emulator.frames(canvas, 20);
        assertEquals(1, world.subState);
        assertEquals(LevelData.groups[1].length - 2, world.actors[1].length);
        assertTrue(world.inStory);
        assertEquals(2, world.storyId);
    }

    @Test
    public void theWorldMapGoesOnlyToOpenNodesAndFiveToTheNextOpenOne() throws Exception {
        play(0, 0);
        clearStage();
        press(Canvas.KEY_NUM0);
        assertEquals(6, world.subState);
        assertEquals(2, world.layerCount);
        // Field 4 of each map node marks whether it is open; only the first two are.
        assertArrayEquals(new int[] {1, 1, 0, 0}, new int[] {world.mapNodes[0][4], world.mapNodes[1][4], world.mapNodes[2][4], world.mapNodes[3][4]});
        assertTrue(world.sprites[53].visible && !world.sprites[50].visible);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        // Two rights reach node 3, which is closed, so key 5 keeps the map open; right soft then
        // closes its layer back to subState 5.
        assertEquals(3, world.selectedNode);
        press(Canvas.KEY_NUM5);
        assertEquals(6, world.subState);
        press(-7);
        assertEquals(5, world.subState);
        assertEquals(1, world.layerCount);
        press(Canvas.KEY_NUM0);
        // One right from the start of the map reaches open node 1.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        assertEquals(4, world.subState);
        assertEquals(1, world.stagePos[2]);

        Emulator.frames(canvas, 20);
        press(Canvas.KEY_NUM5);
        clearStage();
        // After node 1 is cleared, key 5 in subState 5 goes on to the next open node, 2.
        press(Canvas.KEY_NUM5);
        assertEquals(2, world.stagePos[2]);
    }

    @Test
    public void storiesTurnTheirPagesAndRightSoftAsksBeforeSkipping() throws Exception {
        canvas = Emulator.canvas();
        world = canvas.world;
        world.newGame();
        // newGame opens the first story at page 0; 12 frames paint it, and then key 5 loads the
        // stage.
        assertEquals(65, world.state);
        assertEquals(0, world.storyPage);
        Emulator.frames(canvas, 12);
        assertEquals(0xe6b496, Emulator.paintAndRead(canvas, 88, 200));
        press(Canvas.KEY_NUM5);
        assertEquals(19, world.state);
        Emulator.frames(canvas, 45);
        assertTrue(world.inStory);
        assertEquals(1, world.storyPage);
        Emulator.frames(canvas, 20);
        assertEquals(world.counters[16], world.counters[6]);
        // Right soft asks in a second layer, querentanchu2.uid. Right soft again closes the
        // question and the story goes on; left soft on the question skips the story, setting
        // storyPage to -1 with one layer left.
        press(-7);
        assertEquals("/uidata/querentanchu2.uid", world.uiPaths[1]);
        press(-7);
        assertEquals(1, world.layerCount);
        assertTrue(world.inStory);
        press(-7);
        press(-6);
        assertFalse(world.inStory);
        assertEquals(-1, world.storyPage);
        assertEquals(1, world.layerCount);

        world.stagePos[1] = 1;
        world.stagePos[2] = 3;
        world.setState(19);
        Emulator.frames(canvas, 45);
        // Chapter 1 node 3 shows story 29, and each key 5 turns one page.
        assertEquals(29, world.storyId);
        for (int page = 1; page < 4; page++) {
            assertEquals(page, world.storyPage);
            press(Canvas.KEY_NUM5);
        }
        assertFalse(world.inStory);

        world.openNodes[2] = 1;
        world.stagePos[1] = 2;
        world.stagePos[2] = 0;
        world.setState(60);
        // With chapter 2 open, two presses of 5 from the chapter select reach story 51. After 25
        // frames its screen has a pixel near 0xffe955.
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertEquals(51, world.storyId);
        Emulator.frames(canvas, 25);
        assertTrue(Emulator.shows(canvas, 0xffe955));

        world.setState(19);
        Emulator.frames(canvas, 45);
        // Pausing inside a stage and then starting a new game still begins its story at page 0.
        canvas.hideNotify();
        world.setState(18);
        world.newGame();
        assertEquals(0, world.storyPage);
    }

    @Test
    public void theLastNodeClearsTheChapterAndOpensTheNextWithItsStory() throws Exception {
        play(0, 3);
        // The last node of chapter 0 passes through 59 to 57, shows sprite 27 and opens chapter 1.
        // Two presses of 5 lead through the select to story 9, and the save then holds {0, 1, 0}.
        clearStage();
        assertEquals(59, world.state);
        Emulator.frames(canvas, 17);
        assertEquals(57, world.state);
        assertTrue(world.sprites[27].visible);
        assertEquals(1, world.openNodes[1]);
        press(Canvas.KEY_NUM5);
        assertEquals(60, world.state);
        press(Canvas.KEY_NUM5);
        assertEquals(65, world.state);
        assertEquals(9, world.storyId);
        assertTrue(world.load());
        assertArrayEquals(new int[] {0, 1, 0}, world.stagePos);
    }

    @Test
    public void defeatLeadsToGameOverWhoseRetryRestoresTheStage() throws Exception {
        play(0, 0);
        // An enemy with 3 health faces a player with hp 1, who falls within 41 frames.
        world.actors[1][1].health = 3;
        world.hp = 1;
        Emulator.frames(canvas, 41);
        assertEquals(7, world.subState);
        Emulator.frames(canvas, 10);
        assertEquals(61, world.state);
        assertTrue(GameWorld.hideOverlay);
        Emulator.frames(canvas, 20);
        assertEquals(62, world.state);
        // Left soft retries the stage, which comes back with full hp and the enemy at 40 health.
        press(-6);
        assertEquals(19, world.state);
        Emulator.frames(canvas, 45);
        assertEquals(20, world.state);
        assertEquals(world.maxHp, world.hp);
        assertEquals(40, world.actors[1][1].health);

        press(Canvas.KEY_NUM5);
        world.hp = 0;
        Emulator.frames(canvas, 31);
        // With hp at 0, right soft on game over goes to 63 and then to the main menu.
        press(-7);
        assertEquals(63, world.state);
        Emulator.frames(canvas, 17);
        assertEquals(18, world.state);
    }

    @Test
    public void theLastBossLeadsThroughTheCutsceneToTheEndingsPagesInOrder() throws Exception {
        play(2, 3);
        clearStage();
        assertEquals(8, world.subState);
        Emulator.frames(canvas, 10);
        assertEquals(66, world.state);
        // The cutscene gives way to the ending pages within 40 frames.
        for (int i = 0; i < 40 && world.state == 66; i++) {
            Emulator.frames(canvas, 1);
        }
        assertEquals(65, world.state);
        assertEquals(1, world.endingStep);
        // A 5 pressed before a page finishes does not advance it. Once endingStep reaches 5, and
        // later 6, a 5 turns the page, and the last one returns to the main menu with the step at
        // 0.
        press(Canvas.KEY_NUM5);
        assertEquals(1, world.endingStep);
        for (int i = 0; i < 200 && world.endingStep == 1; i++) {
            Emulator.frames(canvas, 1);
        }
        assertEquals(5, world.endingStep);
        press(Canvas.KEY_NUM5);
        assertEquals(2, world.endingStep);
        for (int i = 0; i < 200 && world.endingStep == 2; i++) {
            Emulator.frames(canvas, 1);
        }
        assertEquals(6, world.endingStep);
        press(Canvas.KEY_NUM5);
        assertEquals(18, world.state);
        assertEquals(0, world.endingStep);
    }

    @Test
    public void aClearedChallengeReturnsToItsListWithoutSaving() throws Exception {
        play(0, 0);
        world.save();
        world.specialMode = true;
        world.money = 7;
        clearStage();
        // A cleared challenge goes back to its list without saving, so load still gives
        // openNodes[0] 1 and money other than 7.
        assertEquals(56, world.state);
        assertTrue(world.load());
        assertEquals(1, world.openNodes[0]);
        assertTrue(world.money != 7);
    }
}
