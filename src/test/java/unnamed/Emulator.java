package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in an in-process headless MicroEmulator, which gives Image and Font a
 * device, and makes canvases joined to that MIDlet for the tests to step by hand.
 */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.QCSMIDlet"});
            for (int i = 0; i < 200 && (GameCanvas.midlet == null || GameCanvas.midlet.canvas == null); i++) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * A canvas of its own, not started, so each update is a test's step.
     */
    static GameCanvas canvas() throws InterruptedException {
        start();
        return new GameCanvas(GameCanvas.midlet);
    }

    /**
     * A new game on a canvas of its own, moved to the stage of the chapter and node, loaded and in
     * play past its story.
     */
    static GameCanvas stage(int chapter, int node) throws InterruptedException {
        GameCanvas canvas = canvas();
        canvas.world.newGame();
        canvas.world.stagePos[1] = chapter;
        canvas.world.stagePos[2] = node;
        canvas.world.setState(19);
        for (int i = 0; i < 60 && canvas.world.state != 20; i++) {
            frames(canvas, 1);
        }
        while (canvas.world.inStory) {
            press(canvas, Canvas.KEY_NUM5);
        }
        return canvas;
    }

    /**
     * A key pressed and released, then one frame: an update and a paint.
     */
    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(canvas, 1);
    }

    static void frames(GameCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            canvas.world.update();
            paintAndRead(canvas, 0, 0);
        }
    }

    static int paintAndRead(GameCanvas canvas, int x, int y) {
        int[] pixel = new int[1];
        paint(canvas).getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /**
     * Whether a pixel of about the colour stands anywhere on the painted screen: each channel
     * within 0x30 of it, as the font's smoothed edges are.
     */
    static boolean shows(GameCanvas canvas, int color) {
        int[] pixels = new int[176 * 208];
        paint(canvas).getRGB(pixels, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < pixels.length; i++) {
            boolean near = true;
            for (int shift = 0; shift < 24; shift += 8) {
                near &= Math.abs((pixels[i] >> shift & 0xff) - (color >> shift & 0xff)) <= 0x30;
            }
            if (near) {
                return true;
            }
        }
        return false;
    }

    private static Image paint(GameCanvas canvas) {
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        canvas.paint(g);
        return screen;
    }
}
