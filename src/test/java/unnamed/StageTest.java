/*
 * Tests that drive a GameCanvas and its GameWorld one frame at a time through Emulator, by
 * pressing keys, stepping frames and reading painted pixels, then check the world's fields. Each
 * test first sets the shared canvas and world fields, either through play or directly, so no test
 * relies on another's state. enemy reads the world that is current, so it works only after that
 * setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The stage, through the canvas and world as the MIDlet joins them: each frame is an update and a
 * paint.
 */
public class StageTest {
    /**
     * Reassigned at the start of every test, and again on each pass of a loop that calls play.
     */
    private GameCanvas canvas;
    private GameWorld world;

    /**
     * Builds a canvas on the given chapter and node, caches its world, and requires subState 1
     * before the test goes on.
     */
    private void play(int chapter, int node) throws Exception {
        canvas = Emulator.stage(chapter, node);
        world = canvas.world;
        assertEquals(1, world.subState);
    }

    /**
     * Row 1 of actors holds the enemies these tests target. n must be below actors[1].length,
     * which is 3 on the stage used here.
     */
    private Actor enemy(int n) {
        return world.actors[1][n];
    }

    @Test
    public void newGameLoadsThenBlindsOpenOnThePlayedStage() throws Exception {
        canvas = Emulator.canvas();
        world = canvas.world;
        // Starting from state 18, the first press moves to state 65 and the second to 19.
        world.setState(18);
        int tips = world.tipCount[0];
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(65, world.state);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(19, world.state);
        Emulator.frames(canvas, 1);
        assertEquals(tips + 1, world.tipCount[0]);
        assertEquals(3, world.actors[1].length);
        // Right after loading, the pixel read at (2, 150) must be 0.
        assertEquals(0, Emulator.paintAndRead(canvas, 2, 150));
        // The state reaches 17 after 24 more frames and 20 after 17 more, so 42 frames after the
        // press.
        Emulator.frames(canvas, 24);
        assertEquals(17, world.state);
        Emulator.frames(canvas, 17);
        assertEquals(20, world.state);
        assertEquals("/uidata/hud.uid", world.uiPaths[0]);
        assertTrue(world.inStory);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0x6e5028, Emulator.paintAndRead(canvas, 30, 165));
        assertTrue(enemy(0).targeted);
        Emulator.press(canvas, -7);
        assertEquals(52, world.state);
    }

    @Test
    public void targetAndShootUntilTheEnemyFallsAndItsDropPays() throws Exception {
        play(0, 0);
        Emulator.press(canvas, Canvas.KEY_NUM6);
        assertTrue(enemy(1).targeted && !enemy(0).targeted);
        Emulator.frames(canvas, 4);
        // After 4 frames the camera has scrolled, so an enemy's screen x is its worldX minus
        // cameraX.
        assertTrue(world.maps[0].cameraX > 0);
        assertEquals(enemy(1).worldX - world.maps[0].cameraX, enemy(1).x);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(30, enemy(1).health);
        assertEquals(11, world.ammoCounts[0]);
        assertEquals(1, world.hitFlags[1]);
        assertEquals(10, world.damageNumbers[1][6]);
        assertTrue(world.debris[0][0][0] >= 0 && world.debris[1][0][0] >= 0);
        int money = world.money;
        // The loop is capped at 40 shots of 5 frames each, so an enemy that never dies fails the
        // assert below rather than hanging the test.
        for (int i = 0; i < 40 && !enemy(1).dead; i++) {
            Emulator.press(canvas, Canvas.KEY_NUM5);
            Emulator.frames(canvas, 5);
        }
        assertTrue(enemy(1).dead);
        assertTrue(world.drops[1].visible);
        // When the target dies, targeting moves on to enemy 2, which is still at full health.
        assertTrue(enemy(2).targeted);
        assertEquals(enemy(2).maxHealth, enemy(2).health);
        // Within 10 frames the drop is collected, adding 20 to money and hiding the drop.
        Emulator.frames(canvas, 10);
        assertEquals(money + 20, world.money);
        assertFalse(world.drops[1].visible);
    }

    @Test
    public void anEmptyClipReloadsAndKeyOneBuysBulletsOnlyWithMoney() throws Exception {
        play(0, 0);
        world.ammoCounts[0] = 1;
        world.ammoCounts[1] = 5;
        // With 1 round in the clip, one shot and 5 frames put the player in mode 2. A press in
        // that mode leaves the clip at 0.
        Emulator.press(canvas, Canvas.KEY_NUM5);
        Emulator.frames(canvas, 5);
        assertEquals(2, world.player.mode);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, world.ammoCounts[0]);
        Emulator.frames(canvas, 10);
        assertEquals(0, world.player.mode);
        // The reload moves all 5 reserve rounds into the clip and leaves the reserve at 0.
        assertEquals(5, world.ammoCounts[0]);
        assertEquals(0, world.ammoCounts[1]);

        world.ammoCounts[0] = 0;
        Emulator.frames(canvas, 1);
        assertTrue(world.sprites[74].visible);
        // With money at 99, key 1 changes nothing. At 100 it spends all 100, and 12 frames later
        // the clip holds 12 and the reserve 24.
        world.money = 99;
        Emulator.press(canvas, Canvas.KEY_NUM1);
        assertEquals(0, world.ammoCounts[1]);
        assertEquals(99, world.money);
        world.money = 100;
        Emulator.press(canvas, Canvas.KEY_NUM1);
        assertEquals(0, world.money);
        Emulator.frames(canvas, 12);
        assertEquals(12, world.ammoCounts[0]);
        assertEquals(24, world.ammoCounts[1]);
    }

    @Test
    public void enemiesAttackOnTheirTimerAndOneKindPoisonsUntilTheHealItemHeals() throws Exception {
        play(0, 1);
        Emulator.frames(canvas, 41);
        assertTrue(world.hp < world.maxHp);
        assertEquals(1, world.poisonState[0]);
        // The HP is lowered to 160 and one heal item is given, so the heal can be seen to start,
        // use up the item, and lift HP above 250.
        world.hp = 160;
        world.inventory[4] = 1;
        Emulator.frames(canvas, 3);
        assertTrue(world.healing);
        assertEquals(0, world.inventory[4]);
        Emulator.frames(canvas, 10);
        assertTrue(world.hp > 250);
    }

    @Test
    public void theStunAndFreezeWeaponsStopAnEnemysAttack() throws Exception {
        int[] weapons = {1, 4};
        for (int i = 0; i < weapons.length; i++) {
            play(0, 0);
            // Each pass rebuilds the stage, puts the weapon in slot 1 and selects it with key 8.
            world.skillSlots[1] = weapons[i];
            Emulator.press(canvas, Canvas.KEY_NUM8);
            assertEquals(weapons[i], world.player.mode);
            Animation aim = world.player.aimSprite;
            // Action 11 is replaced with three frames, so the freeze check below expects
            // frameIndex to wrap modulo 3.
            aim.actionTable[11] = new short[][] {{1, 0}, {1, 0}, {1, 0}};
            Emulator.press(canvas, Canvas.KEY_NUM5);
            assertTrue(enemy(0).stunned || enemy(0).frozen);
            if (weapons[i] == 4) {
                // The freeze gun's aim action plays on through the shot, not restarted each draw.
                int frame = aim.frameIndex;
                Emulator.frames(canvas, 1);
                assertEquals((frame + 1) % 3, aim.frameIndex);
            }
            // The hit enemy's timer stays put over 20 frames, while enemy 1's timer drops by
            // exactly 20, one per frame.
            int stopped = enemy(0).timers[1];
            int running = enemy(1).timers[1];
            Emulator.frames(canvas, 20);
            assertEquals(stopped, enemy(0).timers[1]);
            assertEquals(running - 20, enemy(1).timers[1]);
        }
    }

    @Test
    public void theChargeWeaponHitsEveryEnemyOnlyWhenFull() throws Exception {
        play(0, 0);
        int bodyX = world.player.bodySprite.posX;
        world.skillSlots[3] = 3;
        world.skillState[3] = 3;
        Emulator.press(canvas, Canvas.KEY_NUM2);
        assertEquals(3, world.player.mode);
        // A shot fired before the charge is full leaves enemy 2 untouched. After 40 frames
        // chargeState[0] equals its limit in chargeState[1].
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(enemy(2).maxHealth, enemy(2).health);
        Emulator.frames(canvas, 40);
        assertEquals(world.chargeState[1], world.chargeState[0]);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        for (int n = 0; n < 3; n++) {
            // A full charge takes 30 from each of the three enemies and then drops below the
            // limit.
            assertEquals(enemy(n).maxHealth - 30, enemy(n).health);
        }
        assertTrue(world.chargeState[0] < world.chargeState[1]);
        assertEquals(0xffffff, Emulator.paintAndRead(canvas, 88, 4));
        Emulator.press(canvas, Canvas.KEY_NUM8);
        assertEquals(0, world.player.mode);
        // Key 8 returns the player to mode 0, with the body sprite back at the x it had before the
        // charge weapon.
        assertEquals(bodyX, world.player.bodySprite.posX);
    }

    @Test
    public void theScopeMovesWithinTheStageBoundsAndHitsWhatLiesUnderIt() throws Exception {
        play(0, 0);
        world.skillSlots[1] = 6;
        Emulator.press(canvas, Canvas.KEY_NUM8);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertTrue(world.player.active);
        // Weapon 6 starts with 3 rounds in ammoCounts[12]. Each shot uses one.
        assertEquals(3, world.ammoCounts[12]);
        // Left is held with raw key events for 30 frames, long enough to clamp the aim at minX.
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Emulator.frames(canvas, 30);
        canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(world.player.minX, world.player.aimX);
        assertEquals(0, world.target);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertFalse(world.player.active);
        assertEquals(2, world.ammoCounts[12]);
        // A shot at that aim leaves target 0 at full health.
        assertEquals(enemy(0).maxHealth, enemy(0).health);

        Emulator.frames(canvas, 10);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        // Setting the aim one pixel inside enemy 0's corner places it over the enemy, so the next
        // shot sets its health to 0.
        world.player.aimX = enemy(0).x + 1;
        world.player.aimY = enemy(0).y + 1;
        Emulator.frames(canvas, 1);
        Emulator.press(canvas, Canvas.KEY_NUM5);
        assertEquals(0, enemy(0).health);
    }

    @Test
    public void everyStageRowBuildsAndPaintsItsKindAndItsGunFires() throws Exception {
        play(0, 0);
        for (int row = 0; row < LevelData.stages.length; row++) {
            if (LevelData.stages[row] == null) {
                continue;
            }
            // The row splits into stage coordinates. For example, row 53 gives 2 and 3.
            world.stagePos[1] = row / 25;
            world.stagePos[2] = row % 25;
            world.setState(19);
            Emulator.frames(canvas, 45);
            // Presses continue until the story ends, then one shot must hurt enemy 0.
            while (world.inStory) {
                Emulator.press(canvas, Canvas.KEY_NUM5);
            }
            Emulator.press(canvas, Canvas.KEY_NUM5);
            assertTrue(row + "", enemy(0).health < enemy(0).maxHealth);
            int[] stage = LevelData.stages[row];
            boolean boss = enemy(0).type == 23 || enemy(0).type == 28;
            int bar = Emulator.paintAndRead(canvas, 19, 9);
            // The pixel at (19, 9) equals 5665660 exactly when a boss is on a stage whose column 2
            // is not 4, or when column 3 is 2.
            assertEquals(row + "", boss && stage[2] != 4 || stage[3] == 2, bar == 5665660);
            // Column 4 values 21 and 23 start the player in mode 5. All other values start it in
            // mode 0.
            assertEquals(stage[4] == 21 || stage[4] == 23 ? 5 : 0, world.player.mode);
            assertEquals(stage[3] == 2 || stage[6] > 0, world.sprites[86].visible);
        }
    }
}
