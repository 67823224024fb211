/*
 * Runs the game's frame loop on its own thread and paints every screen onto a 176×208 full-screen
 * MIDP canvas. Each frame, run calls world.update, then repaint and serviceRepaints, so painting
 * ends before the next update starts; the loop then sleeps whatever is left of frameDelay. paint
 * lets the world draw into an off-screen buffer and copies it to the display. Unless
 * GameWorld.hideOverlay is set, paintLayers and paintOverlay then draw UI layers and a
 * screen-specific overlay directly on the display, choosing painters by world.state and
 * world.subState. Several helpers draw on the screen field set at the start of paint, so they work
 * only inside a paint call. Counters such as animTick, blinkCounter and typeState live here and
 * are shared by the painters, some of which also change world values such as hp, the ticker and
 * hint timers.
 */
package unnamed;

import game.QCSMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key presses and releases go straight to the world; the canvas itself keeps only layout values
 * and the counters its painters share.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Polled once per frame by run; once it is true the loop exits and the MIDlet is destroyed.
     */
    public boolean gameEnd = false;
    /**
     * Static, so the most recently constructed canvas sets it for all; run uses it to destroy the
     * application when the loop ends.
     */
    public static QCSMIDlet midlet;
    public GameWorld world;
    /**
     * Target frame length in milliseconds; run sleeps only for the part of it that updating and
     * painting did not use.
     */
    public int frameDelay;
    /**
     * Timestamps taken before update and after painting; their difference is the work time
     * subtracted from frameDelay.
     */
    public long frameStart;
    public long frameEnd;
    /**
     * Copies of GameUtil's font metrics; paintLoading and drawBlinds refresh them from GameUtil
     * before drawing tip text.
     */
    public Font font = GameUtil.font;
    public int fontHeight = GameUtil.fontHeight;
    public int charWidth = GameUtil.charWidth;
    /**
     * One-element holder for the ticker message; paintGame replaces element 0 each time a ticker
     * run ends.
     */
    public String[] tickerText = {" "};
    /**
     * Off-screen image the size of the screen; the world paints a whole frame into it through
     * bufferGraphics before it is copied to the display.
     */
    public Image buffer = Image.createImage(176, 208);
    public Graphics bufferGraphics = buffer.getGraphics();
    /**
     * Graphics of the paint call in progress; drawWrappedText, drawScrollingText, paintLayers and
     * paintTransition draw through it, so they must only run inside paint.
     */
    public Graphics screen;
    /**
     * One-element arrays passed to GameUtil.drawScrollText by paintMusicPrompt, kept as fields so
     * their contents carry over between frames.
     */
    public int[] hintScroll = {0};
    public int[] hintState = {0};
    /**
     * Index into GameText.tips[0], picked when the loading counter is 1; the loading screen and
     * drawBlinds both show this tip.
     */
    public int tipIndex = 0;
    /**
     * Progress of the stage wipe; reset to the right edge (176) and the vertical middle (104) when
     * a wipe starts.
     */
    public int wipeX;
    public int wipeY;
    public int shopHintMargin;
    /**
     * Frame counter shared by paintMenuSprites, paintWorldMap and paintHudOverlay; each wraps it
     * to 0 at 20, and the blink patterns come from its remainders.
     */
    public int blinkCounter;
    /**
     * Scratch values that paintWorldMap sets for each of its four arrows before placing them.
     */
    public int arrowOffsetY;
    public int arrowOffsetX;
    /**
     * Boss health bar size; the inner bar is drawn at (20, 10) with a one-pixel frame around it.
     */
    public int bossBarWidth;
    public int bossBarHeight;
    /**
     * HP bar top and full width; the filled part is hpBarWidth * hp / maxHp pixels wide.
     */
    public int hpBarY;
    public int hpBarWidth;
    public int itemFrameX;
    public int itemY;
    public int itemIconX;
    public int moneyX;
    public int moneyY;
    /**
     * The first three entries are x positions and the last three y positions of the ammo counters,
     * read for skill slot i at i and i + 3.
     */
    public int[] ammoDigitPositions;
    public int gaugeHeight;
    public int gaugeWidth;
    public int bottomMargin;
    /**
     * Raises the caption of story 1 above its base position of 180.
     */
    public int captionOffset;
    /**
     * Vertical band, clipHeight tall from clipTop, that paintScrollSprites clips sprites 2 to 16
     * into.
     */
    public int clipTop;
    public int clipHeight;
    /**
     * First menu row y and the distance between rows used by paintMenu.
     */
    public int menuTop;
    public int menuSpacing;
    /**
     * Frame counter for story pages, image reveals and blinds; this class only increments it, and
     * each user stops it at its own limit such as 50 or a duration.
     */
    public int animTick;
    /**
     * State of typeText: typeDelay counts frames between characters, typeStartDelay counts the
     * pause before a line, and typeState holds the characters shown on the current line, the
     * current line index and a finished mark.
     */
    public int typeDelay;
    public int typeStartDelay;
    public int[] typeState;

    public GameCanvas(QCSMIDlet midlet) {
        byte[][] layout = {{0, 18, 20, 22}, {0, 12, 13, 19}, {0, 4, 18, 20}};
        wipeX = 176;
        wipeY = 104;
        shopHintMargin = 15;
        blinkCounter = 0;
        arrowOffsetY = 0;
        arrowOffsetX = 0;
        bossBarWidth = 136;
        bossBarHeight = 5;
        hpBarY = 190;
        hpBarWidth = 44;
        itemFrameX = 55;
        itemY = 195;
        itemIconX = 52;
        moneyX = 73;
        moneyY = 195;
        ammoDigitPositions = new int[]{24, 114, 124, 10, 10, 44};
        gaugeHeight = 4;
        gaugeWidth = 34;
        bottomMargin = GameUtil.fontHeight;
        captionOffset = 10;
        clipTop = 62;
        clipHeight = 55;
        menuTop = 49;
        menuSpacing = 34;
        animTick = 0;
        typeDelay = 0;
        typeStartDelay = 0;
        typeState = new int[]{0, 0, 0};
        // Full-screen mode gives the canvas the whole 176×208 area that every painter here
        // assumes.
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        // 120 ms per frame, so at most a little over eight frames per second.
        frameDelay = 120;
        // Created last, once every layout field has its value, and given this canvas.
        world = new GameWorld(this);
    }

    /**
     * Each call starts another loop thread, so this should be called once.
     */
    public final void start() {
        new Thread(this).start();
    }

    /**
     * Repeats update then paint until gameEnd is set; any exception, an interrupted sleep
     * included, also ends the loop, and in both cases the MIDlet is destroyed afterwards.
     */
    public final void run() {
        try {
            while (!gameEnd) {
                frameStart = System.currentTimeMillis();
                world.update();
                repaint();
                // Blocks until the pending paint has run, so this frame's painting is done before
                // the time is measured and before the next update.
                serviceRepaints();
                frameEnd = System.currentTimeMillis();
                // Sleeps the rest of the frame: with frameDelay 120 and 30 ms of work it sleeps 90
                // ms; 120 ms or more of work gives no sleep, and slow frames are not made up.
                if (frameEnd - frameStart < frameDelay) {
                    Thread.sleep(frameDelay - frameEnd + frameStart);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.destroyApp(true);
    }

    /**
     * Synchronized so two paint calls cannot interleave on the shared buffer and counters.
     */
    public final synchronized void paint(Graphics graphics) {
        // Saved so helpers without a Graphics parameter draw on this call's display.
        screen = graphics;
        bufferGraphics.setFont(font);
        graphics.setFont(font);
        // The world draws the scene into the buffer first; it is copied to the display at (0, 0),
        // and everything after this goes directly on top of it.
        world.paint(bufferGraphics);
        graphics.drawImage(buffer, 0, 0, 0);
        // When set, only the buffered frame is shown, with no UI layers and no overlay.
        if (!GameWorld.hideOverlay) {
            paintLayers();
            paintOverlay(graphics);
        }
    }

    /**
     * Picks an overlay from world.state; the tail of the method then adds ending or story text
     * over it.
     */
    private void paintOverlay(Graphics graphics) {
        // A flash fills the screen with white and skips every other overlay, including the ending
        // and story text.
        if (world.flashScreen) {
            clear(16777215, graphics);
            return;
        }
        // In play (state 20) outside special mode and stories, once tipCount[0] is at least 1,
        // icon 1 is drawn in the bottom-right corner, inset by 3 pixels.
        if (world.state == 20 && !world.specialMode && !world.inStory && world.tipCount[0] >= 1) {
            graphics.drawImage(world.icons[1], 176 - world.icons[1].getWidth() - 3, 208 - world.icons[1].getHeight() - 3, 0);
        }
        switch (world.state) {
            // State 17 shows the blinds transition except in subState 4.
            case 17:
                if (world.subState != 4) {
                    paintTransition();
                }
                break;
            case 18:
                paintMenuSprites(graphics);
                break;
            case 19:
                paintLoading(graphics);
                break;
            case 20:
                switch (world.subState) {
                    // In subState 5 during a story, this return also skips the HUD and the story
                    // text.
                    case 5:
                        if (world.inStory) {
                            return;
                        }
                        paintMoveHints(graphics);
                        break;
                    case 6:
                        paintMoveHints(graphics);
                        paintWorldMap(graphics);
                        break;
                    default:
                        break;
                }
                // The HUD is left out in subState 4 and during stories.
                if (world.subState != 4 && !world.inStory) {
                    paintHud(graphics);
                    paintHudOverlay(graphics);
                }
                break;
            case 52:
                // With one UI layer the menu is drawn over it here; with more, paintLayers draws
                // the menu under the top layer instead.
                if (world.layerCount == 1) {
                    paintMenu(graphics);
                }
                break;
            case 59:
                paintTransition();
                break;
            case 63:
                paintTransition();
                break;
            case 64:
                // Same layering rule as the menu: a single layer gets the shop on top here, more
                // layers get it from paintLayers.
                if (world.layerCount == 1) {
                    paintShop(graphics);
                }
                break;
            case 65:
                paintFaceHint(graphics);
                break;
            default:
                break;
        }
        // Ending steps 1 and 2 type out endingTexts[1] and [0]; steps above 2 show a finished page
        // from endingTexts[6 - endingStep], so step 5 shows index 1 and step 6 shows index 0.
        if (world.state == 65 && world.endingStep > 0) {
            if (world.endingStep > 2) {
                drawTextPage(graphics, GameText.endingTexts[6 - world.endingStep], 16, 40);
                return;
            }
            // When typing finishes, endingStep rises by 4, turning step 1 into 5 and step 2 into
            // 6, which show the same text as a static page; the typing state is cleared so the
            // next typeText call starts at the first character.
            if (typeText(graphics, GameText.endingTexts[2 - world.endingStep], 16, 40, 1, 5)) {
                world.endingStep += 4;
                typeDelay = 0;
                typeDelay = 0;
                typeState[0] = 0;
                typeState[1] = 0;
                typeState[2] = 0;
                return;
            }
        } else if ((world.state == 65 || world.inStory) && world.storyPage != -1) {
            paintStory(graphics);
            // Stories 4 and 9 add a fixed prompt centred at x 88 with its top at y 186.
            if ((world.state == 65 || world.inStory) && (world.storyId == 4 || world.storyId == 9)) {
                graphics.drawString("5\u952e\u7ee7\u7eed", 88, 186, 17);
            }
        }
    }

    /**
     * Input is not handled here; both key events go to the world.
     */
    public final void keyPressed(int keyCode) {
        world.handleKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        world.handleKeyReleased(keyCode);
    }

    /**
     * Fills the whole screen with the colour and leaves that colour set on the Graphics.
     */
    public static void clear(int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * White screen with icon 0 anchored by its bottom-right corner to the screen's bottom-right
     * corner.
     */
    public final void paintSplash(Graphics graphics) {
        clear(16777215, graphics);
        graphics.drawImage(world.icons[0], 176, 208, 40);
    }

    /**
     * Black screen with a question centred just above the middle, a scrolling note two text lines
     * below it, and the two choices as soft-key labels in the bottom corners.
     */
    public final void paintMusicPrompt(Graphics graphics) {
        String[][] texts = {{"\u5f00\u542f\u97f3\u4e50\uff1f", "\u5f00", "\u5173"}};
        clear(0, graphics);
        graphics.setColor(15972160);
        graphics.drawString(texts[0][0], 88, 104, 33);
        // One line scrolls in a 106-pixel-wide box from x 40; world.scrollStep, world.scrollDelay
        // and the two holder arrays keep its position between frames.
        GameUtil.drawScrollText(new String[]{"\u5173\u95ed\u97f3\u4e50\u53ef\u663e\u8457\u63d0\u9ad8\u6e38\u620f\u6027\u80fd"}, 0, 1,
                40, 104 + 2 * fontHeight, 106, 208, world.scrollStep, world.scrollDelay, 68, graphics, hintState, hintScroll);
        drawSoftKeys(graphics, texts[0][1], texts[0][2], 5, 15972160);
    }

    public final void paintIntro(Graphics graphics) {
        clear(0, graphics);
        String skipHint = "\u63090\u952e\u8df3\u8fc7";
        world.sprites[0].draw(world.sprites[0].images, skipHint, graphics);
        if (world.showSkipHint) {
            graphics.setColor(16777215);
            // Anchor 65 is baseline plus horizontal centre, so the hint is centred with its
            // baseline one font height above the bottom.
            graphics.drawString(skipHint, 88, 208 - bottomMargin, 65);
        }
    }

    public final void paintAnimation(Graphics graphics) {
        clear(0, graphics);
        world.sprites[0].draw(world.sprites[0].images, "", graphics);
    }

    public final void paintRedOnGray(Graphics graphics) {
        clear(4473924, graphics);
        graphics.setColor(16711680);
    }

    public final void paintBrownScreen(Graphics graphics) {
        clear(9208147, graphics);
    }

    // Splits the text into fixed-length lines; centred if it fits, otherwise scrolled upwards.
    private void drawWrappedText(String text, int x, int y, int width, int height, int lineLength, int lineGap, int[] scroll) {
        // The line count is the length divided by lineLength, rounded up: 25 characters at 11 per
        // line give 3 lines of 11, 11 and 3.
        String[] lines = new String[text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1];
        int start = 0;
        for (int line = 0; line < lines.length; line++) {
            // The last line takes whatever is left once fewer than lineLength characters remain.
            if (lineLength > text.length() - start) {
                lines[line] = text.substring(start, text.length());
            } else {
                lines[line] = text.substring(start, start + lineLength);
            }
            start += lineLength;
        }
        // Height of the block without lineGap; it decides between centring and scrolling.
        int textHeight = lines.length * fontHeight;
        // Draws on the screen field, not on a passed Graphics, so it must run inside paint; the
        // clip keeps the text inside the box.
        screen.setClip(x, y, width, height);
        for (int line = 0; line < lines.length; line++) {
            // A block shorter than the box is centred vertically; a taller one starts at the box
            // bottom and moves up by scroll[1], which grows 2 pixels per call with no upper limit.
            if (textHeight < height) {
                screen.drawString(lines[line], x, y + (height - lines.length * fontHeight) / 2 + line * (fontHeight + lineGap), 0);
            } else {
                screen.drawString(lines[line], x, y + height - scroll[1] + line * (fontHeight + lineGap), 0);
            }
        }
        screen.setClip(0, 0, 176, 208);
        // Centred text holds scroll[1] at 0, so a later, taller text on the same array starts
        // scrolling from the bottom.
        if (textHeight < height) {
            scroll[1] = 0;
            return;
        }
        scroll[1] += 2;
    }

    // Splits the text into fixed-length lines that scroll up until they reach the top of the area.
    private void drawScrollingText(String text, int x, int y, int height, int lineLength, int lineGap, int[] scroll) {
        // Splits the text exactly as drawWrappedText does, one line per lineLength characters.
        String[] lines = new String[text.length() % lineLength == 0 ? text.length() / lineLength : text.length() / lineLength + 1];
        int start = 0;
        for (int line = 0; line < lines.length; line++) {
            if (lineLength > text.length() - start) {
                lines[line] = text.substring(start, text.length());
            } else {
                lines[line] = text.substring(start, start + lineLength);
            }
            start += lineLength;
        }
        // The clip spans the full width and starts 2 pixels above y so glyph tops at the stop
        // position are not cut.
        screen.setClip(0, y - 2, 176, height + 2);
        for (int line = 0; line < lines.length; line++) {
            // Anchor 17 centres each line on x; the first line starts at y + height and rises as
            // scroll[1] grows.
            screen.drawString(lines[line], x, y + height - scroll[1] + line * (fontHeight + lineGap), 17);
        }
        screen.setClip(0, 0, 176, 208);
        // Scrolling stops once scroll[1] reaches height, which puts the first line at y; with
        // height 48 that takes 24 calls.
        if (scroll[1] >= height) {
            return;
        }
        scroll[1] += 2;
    }

    public final void paintGrayPanel(Graphics graphics) {
        clear(4473924, graphics);
    }

    public final void paintGrayPage(Graphics graphics) {
        clear(4473924, graphics);
    }

    /**
     * The left label is anchored bottom-left (36) and the right one bottom-right (40), each inset
     * by margin from its corner.
     */
    private static void drawSoftKeys(Graphics graphics, String left, String right, int margin, int color) {
        graphics.setColor(color);
        graphics.drawString(left, margin, 208 - margin, 36);
        graphics.drawString(right, 176 - margin, 208 - margin, 40);
    }

    private void paintFaceHint(Graphics graphics) {
        // Drawn only with a single UI layer whose path is not the one tested here; the image is
        // requested from GameWorld.loadImage on every call.
        if (world.layerCount == 1 && !world.uiPaths[world.layerCount - 1].equals("/uidata/querentanchu2.uid")) {
            graphics.drawImage(GameWorld.loadImage("/face/5.png"), 88, 193, 17);
        }
    }

    private void paintLoading(Graphics graphics) {
        clear(0, graphics);
        // Sprite 75 animates only while the counter is from 1 to 24, and only if the array has at
        // least 76 entries so that index 75 exists.
        if (world.counters[0] < 25 && world.counters[0] > 0 && world.sprites.length >= 76) {
            world.sprites[75].tick();
            world.sprites[75].draw(world.frameData[18], GameWorld.frameSets[18], graphics);
        }
        // The tip is chosen once, on the frame where the counter is 1, and stays for the rest of
        // the loading screen.
        if (world.counters[0] == 1) {
            tipIndex = GameUtil.randomIndex(10, world.counters[0]);
        }
        String dots = "";
        // The counter's remainder by 4 adds zero to three " ." pairs after the same text, so the
        // dots cycle every four frames.
        switch (world.counters[0] % 4) {
            case 0:
                dots = "\u52a0\u8f7d\u4e2d";
                break;
            case 1:
                dots = "\u52a0\u8f7d\u4e2d .";
                break;
            case 2:
                dots = "\u52a0\u8f7d\u4e2d . .";
                break;
            case 3:
                dots = "\u52a0\u8f7d\u4e2d . . .";
                break;
            default:
                break;
        }
        graphics.setColor(16777215);
        // Tip box width of twelve characters, taken before the metrics below are refreshed.
        int width = charWidth * 12;
        font = GameUtil.font;
        fontHeight = GameUtil.fontHeight;
        charWidth = GameUtil.charWidth;
        // Drawn through screen by drawWrappedText, 11 characters per line, in a box ten lines tall
        // that starts 20 pixels above the top.
        drawWrappedText(GameText.tips[0][tipIndex], 25, -20, width, fontHeight * 10, 11, 0, world.textScroll);
        // The dots start six characters in from the right edge, one font height above the bottom.
        graphics.drawString(dots, 176 - charWidth * 6, 208 - fontHeight, 0);
        if (world.counters[0] <= 0) {
            GameUtil.random(10);
        }
    }

    public final void paintGrayFilled(Graphics graphics) {
        clear(4473924, graphics);
        graphics.fillRect(0, 0, 176, 208);
    }

    public final void paintGrayView(Graphics graphics) {
        clear(4473924, graphics);
    }

    public final void paintGrayFrame(Graphics graphics) {
        clear(4473924, graphics);
    }

    public final void paintGame(Graphics graphics) {
        // subState 0 is a black screen; 1, 2, 5, 7, 8 and 9 draw the full scene; 4 draws the stage
        // wipe.
        switch (world.subState) {
            case 0:
                clear(0, graphics);
                return;
            case 1:
            case 2:
            case 5:
            case 7:
            case 8:
            case 9:
                {
                    // Icon size matches the icon chosen at the target marker: icons[2] is drawn
                    // with 16, and icons[9] with 20 when the scope or specialMode is on.
                    int iconSize = !world.player.active && !world.specialMode ? 16 : 20;
                    // Fills with the stage's background colour before the map is drawn.
                    clear(world.backgroundColors[world.backgroundIndex], graphics);
                    if (world.flashScreen) {
                        clear(16777215, graphics);
                        return;
                    }
                    // The camera is clamped to at least 0 here, changing the map's own values,
                    // before anything is drawn with them.
                    if (world.maps[0].cameraX < 0) {
                        world.maps[0].cameraX = 0;
                    }
                    if (world.maps[0].cameraY < 0) {
                        world.maps[0].cameraY = 0;
                    }
                    // Draw order sets what covers what: map layer 0, back actors, map layer 1,
                    // debris, enemies, map layer 2, front actors, effects, then the player and
                    // on-screen text.
                    world.maps[0].drawLayer(0, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
                    // subState 5 shows only map layers 0 and 1, with no actors or effects.
                    if (world.subState == 5) {
                        world.maps[0].drawLayer(1, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
                        return;
                    }
                    for (int n = 0; n < world.actors[2].length; n++) {
                        world.actors[2][n].draw(world.actorFrames[world.actorTypes[2][n][0]], GameWorld.actorFrameSets[world.actorTypes[2][n][0]], graphics);
                    }
                    world.maps[0].drawLayer(1, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
                    graphics.setColor(0);
                    // Debris entries with a negative x are unused; live ones are 2×2 squares at
                    // their world position minus the camera.
                    for (int n = 0; n < world.debris[1].length; n++) {
                        if (world.debris[1][n][0] >= 0) {
                            graphics.fillRect(world.debris[1][n][0] - world.maps[0].cameraX, world.debris[1][n][1] - world.maps[0].cameraY, 2,
                                    2);
                        }
                    }
                    for (int n = 0; n < world.actors[1].length; n++) {
                        // Enemies with the dead flag set are skipped.
                        if (!world.actors[1][n].dead && world.actors[1][n] != null) {
                            // In stage type 6 the first enemy uses frame set 25 and, while
                            // showHealth is set, gets a 52×6 bar 16 pixels above it, centred on
                            // its width.
                            if (world.stageType == 6 && n == 0) {
                                world.actors[1][n].draw(world.actorFrames[25], GameWorld.actorFrameSets[25], graphics);
                                if (world.actors[1][n].showHealth) {
                                    graphics.setColor(255);
                                    graphics.drawRect(world.actors[1][n].x + (world.actors[1][n].width >> 1) - 26,
                                            world.actors[1][n].y - 13 - 3, 52, 6);
                                    graphics.setColor(65535);
                                    // The fill is (26 - timers[0]) * 2 wide: timers[0] 0 fills all
                                    // 52 pixels, 13 fills 26, and 26 fills none.
                                    graphics.fillRect(world.actors[1][n].x + (world.actors[1][n].width >> 1) - 26,
                                            world.actors[1][n].y - 13 - 2, (26 - world.actors[1][n].timers[0]) * 2, 4);
                                }
                            } else if (world.actors[1][n].kind != 1 && world.actors[1][n].kind != 2 && world.actors[1][n].kind != 3) {
                                if (world.actors[1][n].kind != 6 && world.actors[1][n].kind != 7) {
                                    world.actors[1][n].draw(world.actorFrames[world.actorTypes[1][n][0]], GameWorld.actorFrameSets[world.actorTypes[1][n][0]], graphics);
                                } else {
                                    world.actors[1][n].draw(world.actorFrames[world.actorTypes[1][n][0]], GameWorld.actorFrameSets[world.actorTypes[1][n][0]], graphics);
                                }
                            } else {
                                world.actors[1][n].draw(world.actorFrames[world.actorTypes[1][n][0]], GameWorld.actorFrameSets[world.actorTypes[1][n][0]], graphics);
                            }
                            // Targeted enemies get an animated marker and a health ring;
                            // untargeted ones have iconTick set to -1.
                            if (world.actors[1][n].targeted) {
                                // The marker is left out during actions 8, 9, 25 to 29 and 32 to
                                // 37.
                                if (world.actors[1][n].iconTick <= 13 && world.actors[1][n].action != 9
                                        && (world.actors[1][n].action < 32 || world.actors[1][n].action > 37) && world.actors[1][n].action != 8
                                        && (world.actors[1][n].action > 29 || world.actors[1][n].action < 25)) {
                                    if (world.actors[1][n].health >= 0) {
                                        // iconTick counts 0 to 13 and wraps to 0; coming from -1,
                                        // the first step gives 0.
                                        if (world.actors[1][n].iconTick >= 13) {
                                            world.actors[1][n].iconTick = 0;
                                        } else if (world.actors[1][n].iconTick < 13) {
                                            world.actors[1][n].iconTick++;
                                        }
                                        // Ticks 0 to 2 show animation 0, ticks 3 and 4 show
                                        // animations 1 and 2, and ticks 5 to 13 cycle animations
                                        // 9, 10 and 11 three times.
                                        switch (world.actors[1][n].iconTick) {
                                            case 0:
                                            case 1:
                                            case 2:
                                                world.sprites[11].play(0, 0);
                                                break;
                                            case 3:
                                                world.sprites[11].play(1, 0);
                                                break;
                                            case 4:
                                                world.sprites[11].play(2, 0);
                                                break;
                                            case 5:
                                            case 8:
                                            case 11:
                                                world.sprites[11].play(9, 0);
                                                break;
                                            case 6:
                                            case 9:
                                            case 12:
                                                world.sprites[11].play(10, 0);
                                                break;
                                            case 7:
                                            case 10:
                                            case 13:
                                                world.sprites[11].play(11, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // The marker is centred over the enemy's width, 17 pixels
                                        // below its top, both shifted by its draw offset.
                                        world.sprites[11]
                                                .setPosition(world.actors[1][n].x + world.actors[1][n].offsetX + world.actors[1][n].width / 2,
                                                world.actors[1][n].y + world.actors[1][n].offsetY + 17);
                                        // Types 19 to 24, 27, 28 and 30 get no marker, nor do
                                        // kinds 3 and 9 during action 30, and the marker shows
                                        // only while the player mode is 0 or 3.
                                        if (world.actors[1][n].iconTick <= 13 && world.actors[1][n].type != 19
                                                && world.actors[1][n].type != 20 && world.actors[1][n].type != 21
                                                && world.actors[1][n].type != 22 && world.actors[1][n].type != 23
                                                && world.actors[1][n].type != 24 && world.actors[1][n].type != 27
                                                && world.actors[1][n].type != 28 && world.actors[1][n].type != 30
                                                && (world.actors[1][n].kind != 3 && world.actors[1][n].kind != 9
                                                || world.actors[1][n].action != 30) && (world.player.mode == 0 || world.player.mode == 3)) {
                                            world.sprites[11].draw(world.frameData[11], GameWorld.frameSets[11], graphics);
                                        }
                                    }
                                    // The health ring uses its own filter: type 30 shows it only
                                    // at indices above 1, and type 27 is not left out here.
                                    if (world.actors[1][n].type != 19 && world.actors[1][n].type != 21 && world.actors[1][n].type != 20
                                            && world.actors[1][n].type != 22 && world.actors[1][n].type != 23
                                            && world.actors[1][n].type != 24 && world.actors[1][n].type != 28
                                            && (world.actors[1][n].type != 30 || n > 1) && (world.actors[1][n].kind != 3
                                            && world.actors[1][n].kind != 9 || world.actors[1][n].action != 30)) {
                                        // (width - iconSize) >> 1 centres the icon because the
                                        // shift binds after the subtraction; the icon sits 15
                                        // pixels above the enemy.
                                        graphics.drawImage(!world.player.active && !world.specialMode ? world.icons[2] : world.icons[9],
                                                world.actors[1][n].x + (world.actors[1][n].width - iconSize >> 1),
                                                world.actors[1][n].y - 15, 20);
                                        graphics.setColor(0);
                                        // A black arc covers the lost share of the ring,
                                        // counter-clockwise from three o'clock: health 30 of 120
                                        // covers 360 - 90 = 270 degrees, and full health covers
                                        // none.
                                        graphics.fillArc(world.actors[1][n].x + (world.actors[1][n].width - iconSize >> 1) - 0,
                                                world.actors[1][n].y - 15 - 0, iconSize, iconSize, 0,
                                                world.actors[1][n].health == world.actors[1][n].maxHealth ? 0
                                                : 360 - world.actors[1][n].health * 360 / world.actors[1][n].maxHealth);
                                    }
                                }
                            } else {
                                // -1 makes the next targeted frame start the marker animation at
                                // tick 0.
                                world.actors[1][n].iconTick = -1;
                            }
                        }
                        // While an enemy's hit flag is set, sprite 11 plays animation 7, or 8 if
                        // the enemy is stunned or frozen, placed at its right edge 10 pixels down.
                        if (world.hitFlags[n] != 0 && !world.actors[1][n].dead) {
                            if (!world.actors[1][n].stunned && !world.actors[1][n].frozen) {
                                world.sprites[11].play(7, 0);
                            } else {
                                world.sprites[11].play(8, 0);
                            }
                            world.sprites[11]
                                    .setPosition(world.actors[1][n].x + world.actors[1][n].offsetX + world.actors[1][n].width,
                                    world.actors[1][n].y + 10);
                            // Drawn only on even values of timers[0], so it blinks.
                            if (!world.actors[1][n].dead && world.actors[1][n].timers[0] % 2 == 0) {
                                world.sprites[11].draw(world.frameData[11], GameWorld.frameSets[11], graphics);
                            }
                        } else if (world.actors[1][n].dead) {
                            // A dead enemy's hit flag is cleared.
                            world.hitFlags[n] = 0;
                        }
                    }
                    // Map layer 2 is drawn over the enemies as a foreground.
                    world.maps[0].drawLayer(2, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
                    for (int n = 0; n < world.actors[0].length; n++) {
                        world.actors[0][n].draw(world.actorFrames[world.actorTypes[0][n][0]], GameWorld.actorFrameSets[world.actorTypes[0][n][0]], graphics);
                    }
                    graphics.setColor(0);
                    paintEnemyEffects(graphics);
                    paintHitEffects(graphics);
                    for (int n = 0; n < world.debris[0].length; n++) {
                        if (world.debris[0][n][0] >= 0) {
                            graphics.fillRect(world.debris[0][n][0] - world.maps[0].cameraX, world.debris[0][n][1] - world.maps[0].cameraY, 2,
                                    2);
                        }
                    }
                    paintStageEffect(graphics);
                    paintDrops(graphics);
                    if (world.sprites[4].visible) {
                        world.sprites[4].draw(world.frameData[4], GameWorld.frameSets[4], graphics);
                    }
                    switch (world.stageType) {
                        case 0:
                            if (world.sprites[0].visible) {
                                graphics.drawImage(world.icons[8], world.sprites[0].posX, world.sprites[0].posY, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // Damage numbers are cut from icon 3 as a strip of 11 glyphs.
                    drawNumberPopups(world.damageNumbers, world.icons[3], graphics);
                    // The player is hidden in subStates 7, 8 and 9.
                    if (world.subState != 7 && world.subState != 8 && world.subState != 9) {
                        world.player.render(world.playerFrames, world.playerFrameSets[0], graphics);
                    }
                    // Poison runs inside painting: each painted frame while poisonState[0] is 1
                    // lowers poisonState[1] and costs hp, so its rate follows the frame rate.
                    if (world.poisonState[0] == 1) {
                        world.sprites[87].visible = true;
                        world.sprites[87].tick();
                        if (world.poisonState[1] > 0) {
                            world.poisonState[1]--;
                            if (!world.healing) {
                                // Damage per frame by upgrades[6]: level 0 costs 5, level 1 costs
                                // 3, level 2 costs 1 and level 3 costs 0; in battleMode 2, levels
                                // 1 and 2 cost 5 and level 3 costs 2. Nothing is taken while
                                // healing.
                                switch (world.upgrades[6]) {
                                    case 0:
                                        world.hp -= 5;
                                        break;
                                    case 1:
                                        if (world.battleMode != 2) {
                                            world.hp -= 3;
                                            break;
                                        }
                                        world.hp -= 5;
                                        break;
                                    case 2:
                                        if (world.battleMode != 2) {
                                            world.hp--;
                                            break;
                                        }
                                        world.hp -= 5;
                                        break;
                                    case 3:
                                        if (world.battleMode != 2) {
                                            world.hp -= 0;
                                            break;
                                        }
                                        world.hp -= 2;
                                        break;
                                    default:
                                        break;
                                }
                                // Below 150 hp with at least one inventory[4] item, healing starts
                                // and uses up one item.
                                if (world.hp < 150 && world.inventory[4] > 0) {
                                    world.healing = true;
                                    world.healAnim[0] = 0;
                                    world.inventory[4]--;
                                }
                            }
                            // hp is clamped at 0, or set to 1 while healing, so the heal starts
                            // from a living value.
                            if (world.hp < 0) {
                                world.hp = 0;
                                if (world.healing) {
                                    world.hp++;
                                }
                            }
                        } else {
                            // When the timer runs out, poison ends and its sprite is hidden on the
                            // next frame.
                            world.poisonState[0] = 0;
                        }
                    } else {
                        world.sprites[87].visible = false;
                    }
                    // The buff sprite shows while showBuff holds, unless the player mode is 5
                    // without buffOverride; counters[3] counts up to counters[13] and then ends
                    // it, and any hidden frame resets the count to 0.
                    if (world.showBuff && (world.player.mode != 5 || world.buffOverride)) {
                        world.sprites[73].visible = true;
                        world.sprites[73].tick();
                        if (world.counters[3] == world.counters[13]) {
                            world.showBuff = false;
                        } else {
                            world.counters[3]++;
                        }
                    } else {
                        world.sprites[73].visible = false;
                        world.showBuff = false;
                        world.counters[3] = 0;
                    }
                    // Low-ammo warning: primary ammo at 60 or less in mode 0, or secondary at 16
                    // or less in mode 1.
                    if (world.player.mode == 0 && world.primaryAmmo <= 60 || world.player.mode == 1 && world.secondaryAmmo <= 16) {
                        drawOutlinedString(graphics, "1\u952e\u8d2d\u4e70\u5b50\u5f39\uff01", 88, 80, 17, 16774004, 197378);
                    }
                    if (world.sprites[9].visible) {
                        world.sprites[9].draw(world.frameData[9], GameWorld.frameSets[9], graphics);
                        // The save sprite shows its text after frame 5, except in special mode.
                        if (world.sprites[9].frameIndex > 5 && !world.specialMode) {
                            drawOutlinedString(graphics, "\u6e38\u620f\u5df2\u4fdd\u5b58", 88, 160, 17, 0, 16777215);
                        }
                    }
                    if (world.tickerActive) {
                        world.tickerTime++;
                        // A ticker run lasts (176 + (length + 1) * charWidth) / tickerSpeed * 3 -
                        // 10 frames with integer division: 20 characters, charWidth 12 and speed 4
                        // give 428 / 4 * 3 - 10 = 311.
                        if (world.tickerTime < (176 + (tickerText[0].length() + 1) * charWidth) / world.tickerSpeed * 3 - 10) {
                            graphics.setColor(65280);
                            // Uses ticker slot 1 at y 52 + fontHeight across the full width; break
                            // leaves the switch and ends the frame.
                            drawTicker(tickerText, 0, 0, 52 + fontHeight, 176, graphics, world.tickerPositions, 1, world.tickerReset);
                            break;
                        }
                        // When a run ends the next message is chosen: in special mode by
                        // challengeInfo[0], otherwise by one of three random cases, each with its
                        // own conditions.
                        if (world.specialMode) {
                            switch (world.challengeInfo[0]) {
                                case 1:
                                    tickerText[0] = GameText.tickerMessages[0];
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    tickerText[0] = GameText.tickerMessages[1];
                                    break;
                                case 6:
                                    tickerText[0] = GameText.tickerMessages[2];
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (GameUtil.randomIndex(3, world.counters[0])) {
                                case 0:
                                    if (world.upgrades[8] > 0) {
                                        tickerText[0] = GameText.tickerMessages[2];
                                        break;
                                    }
                                    tickerText[0] = GameText.tickerMessages[4];
                                    break;
                                case 1:
                                    tickerText[0] = GameText.tickerMessages[4];
                                    break;
                                case 2:
                                    {
                                        // Case 2 shows message 1 only when at least two of
                                        // upgrades 0, 2 and 4 are owned.
                                        int owned = 0;
                                        if (world.upgrades[0] > 0) {
                                            owned++;
                                        }
                                        if (world.upgrades[2] > 0) {
                                            owned++;
                                        }
                                        if (world.upgrades[4] > 0) {
                                            owned++;
                                        }
                                        if (owned >= 2) {
                                            tickerText[0] = GameText.tickerMessages[1];
                                            break;
                                        }
                                        tickerText[0] = GameText.tickerMessages[4];
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Low ammo overrides the random choice, with thresholds 50 and 20 that
                            // differ from the on-screen warning's 60 and 16.
                            if (world.player.mode == 0 && world.primaryAmmo <= 50 || world.player.mode == 1 && world.secondaryAmmo <= 20) {
                                tickerText[0] = GameText.tickerMessages[3];
                            }
                        }
                        // The run is reset: ticker off, time 0, and slot 1 back at the right edge
                        // so the next message enters from there.
                        world.tickerActive = false;
                        world.tickerTime = 0;
                        world.tickerPositions[1] = 176;
                    }
                    return;
                }
            case 4:
                // The wipe step is world.counters[0].
                paintStageWipe(world.counters[0], graphics);
                break;
            default:
                break;
        }
    }

    private void paintLayerItems(int layer, Graphics graphics) {
        for (int n = 0; n < world.layerItems.length; n++) {
            // Draws only items on the given layer that are visible and overlap the screen
            // horizontally: with width 20 and camera x 100, worldX must lie from 81 to 275.
            if (world.layerItems[n].layer == layer && world.layerItems[n].visible && world.layerItems[n].worldX - world.maps[0].cameraX > -world.layerItems[n].width
                    && world.layerItems[n].worldX - world.maps[0].cameraX < 176) {
                world.layerItems[n].draw(world.frameData[2], GameWorld.frameSets[2], graphics);
            }
        }
    }

    private void paintLayerEffects(int layer, Graphics graphics) {
        for (int n = 0; n < world.layerEffects.length; n++) {
            // Same test as paintLayerItems, with frame set 12.
            if (world.layerEffects[n].layer == layer && world.layerEffects[n].visible && world.layerEffects[n].worldX - world.maps[0].cameraX > -world.layerEffects[n].width
                    && world.layerEffects[n].worldX - world.maps[0].cameraX < 176) {
                world.layerEffects[n].draw(world.frameData[12], GameWorld.frameSets[12], graphics);
            }
        }
    }

    private static void drawNumberPopups(int[][] popups, Image digits, Graphics graphics) {
        for (int i = 0; i < popups.length; i++) {
            // Entries with a negative first value are unused; each live one shows "/" followed by
            // its column 6 value, at columns 1 and 2.
            if (popups[i][0] >= 0) {
                drawImageNumber(graphics, "/" + popups[i][6], popups[i][1], popups[i][2], digits, 11);
            }
        }
    }

    private void paintDrops(Graphics graphics) {
        // Every visible drop uses frame set 4.
        for (int i = 0; i < world.drops.length; i++) {
            if (world.drops[i].visible) {
                world.drops[i].draw(world.frameData[4], GameWorld.frameSets[4], graphics);
            }
        }
    }

    /**
     * Only the three map layers are drawn, with no actors, effects or on-screen text.
     */
    public final void paintMapOnly(Graphics graphics) {
        clear(0, graphics);
        clear(world.backgroundColors[world.backgroundIndex], graphics);
        if (world.flashScreen) {
            clear(16777215, graphics);
            return;
        }
        world.maps[0].drawLayer(0, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
        world.maps[0].drawLayer(1, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
        world.maps[0].drawLayer(2, world.mapTiles[world.mapIndex], world.mapImages[world.mapIndex], graphics, world.mapScroll);
    }

    /**
     * Steps 1 and below prepare the stage and reset the wipe; 2 to 10 grow a 3-pixel line from the
     * right edge across the middle; 11 to 18 widen it into a band; 19 fills the screen; later
     * steps draw nothing.
     */
    private void paintStageWipe(int step, Graphics graphics) {
        graphics.setColor(0);
        if (step <= 1) {
            world.prepareStage();
            wipeX = 176;
            wipeY = 104;
            return;
        }
        if (step <= 10) {
            // 17 pixels per step, so after step 10 the line starts at x 23.
            wipeX -= 17;
            graphics.drawLine(wipeX + 1, 103, 176, 103);
            graphics.drawLine(wipeX, 104, 176, 104);
            graphics.drawLine(wipeX + 1, 105, 176, 105);
            return;
        }
        if (step < 19) {
            // The band grows 10 pixels up and down per step around y 104: at step 11 it is 28 tall
            // from y 90, at step 18 it is 168 tall from y 20.
            wipeY -= 10;
            graphics.fillRect(0, wipeY - 4, 176, (104 - wipeY) * 2 + 8);
            return;
        }
        if (step == 19) {
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    // Draws the characters of the text as glyphs cut from a strip image, '/' being glyph 0.
    private static void drawImageNumber(Graphics graphics, String text, int x, int y, Image digits, int glyphCount) {
        int length = text.length();
        int glyphWidth = digits.getWidth() / glyphCount;
        int height = digits.getHeight();
        for (int n = 0; n < length; n++) {
            // Glyph index is the character code minus 47, so '/' is 0 and '0' to '9' are 1 to 10;
            // from index 2 up, the source x also gains one pixel per index.
            int srcX = (text.charAt(n) - 47) * glyphWidth;
            if (text.charAt(n) - 47 > 1) {
                // With a 110-pixel strip the glyphs are 10 wide, and '5' (index 6) is cut from x
                // 60 + 6 = 66.
                srcX += text.charAt(n) - 47;
            }
            // Glyphs are placed glyphWidth apart, starting 2 pixels right of x.
            GameUtil.drawRegion(graphics, x + n * glyphWidth + 2, y, digits, srcX, 0, glyphWidth, height, 20, 0, 0);
        }
    }

    /**
     * Restarts the message at the right edge of its area when reset is requested, or once it has
     * moved fully past the left edge; this method does not move positions[slot] itself.
     */
    private void drawTicker(String[] lines, int index, int x, int y, int width, Graphics graphics, int[] positions, int slot, boolean[] reset) {
        if (reset[slot]) {
            positions[slot] = x + width;
            reset[slot] = false;
        } else if (positions[slot] < x - lines[index].length() * charWidth) {
            positions[slot] = x + width;
        }
        // The clip is one font height plus 2 tall and starts half a font height below y, the same
        // top the text uses.
        graphics.setClip(0 + x, 0 + y + (fontHeight >> 1), width, fontHeight + 2);
        graphics.setColor(65280);
        graphics.drawString(lines[index], positions[slot], y + (fontHeight >> 1), 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * MIDP calls this when the canvas leaves the display; the world is paused.
     */
    public final void hideNotify() {
        world.pause();
    }

    /**
     * Nothing is resumed here.
     */
    public final void showNotify() {}

    private void paintLayers() {
        // Nothing is drawn in play subState 4 outside stories.
        if (world.state == 20 && world.subState == 4 && !world.inStory) {
            return;
        }
        // Layers are painted bottom to top, so later layers cover earlier ones.
        for (int i = 0; i < world.layerCount; i++) {
            // In play subState 5 with three layers, the middle layer is skipped.
            if (world.state == 20 && world.subState == 5 && world.layerCount == 3) {
                if (i != 1) {
                    world.uiLayers[i].paint(screen, 0, 0);
                }
            } else if (world.state == 60) {
                if (world.layerCount == 1) {
                    world.uiLayers[i].paint(screen, 0, 0);
                    paintMapScreen(screen);
                } else {
                    paintMapScreen(screen);
                    world.uiLayers[i].paint(screen, 0, 0);
                }
            } else if (world.state == 52) {
                if (world.layerCount == 1) {
                    world.uiLayers[i].paint(screen, 0, 0);
                } else {
                    paintMenu(screen);
                    world.uiLayers[i].paint(screen, 0, 0);
                }
            } else if (world.uiLayers != null) {
                world.uiLayers[i].paint(screen, 0, 0);
                if (world.state == 64 && world.layerCount > 1 && i == 0) {
                    paintShop(screen);
                }
            }
        }
    }

    private void paintMapScreen(Graphics graphics) {
        for (int i = 0; i < world.selectImages.length; i++) {
            // Images 11 and 21 are left out; image i is placed at selectPositions[2i] and [2i +
            // 1], so image 3 uses entries 6 and 7.
            if (world.selectImages[i] != null && i != 11 && i != 21) {
                graphics.drawImage(world.selectImages[i], world.selectPositions[i * 2], world.selectPositions[i * 2 + 1], 20);
            }
        }
        // Sprite 0 and then the cursor are drawn over the images.
        world.sprites[0].draw(world.frameData[12], GameWorld.frameSets[12], graphics);
        if (world.selectCursor != null) {
            graphics.drawImage(world.selectCursor, world.cursorX, world.cursorY, 20);
        }
    }

    private void paintMenuSprites(Graphics graphics) {
        // Drawn only with a single UI layer.
        if (world.layerCount == 1) {
            for (int i = 0; i < world.sprites.length; i++) {
                if (world.sprites[i].visible) {
                    world.sprites[i].draw(world.frameData[13], GameWorld.frameSets[13], graphics);
                }
            }
            // blinkCounter runs 0 to 19; a remainder by 4 above 2 means 3, 7, 11, 15 and 19, so
            // five frames in twenty use the alternate text colour.
            blinkCounter++;
            if (blinkCounter == 20) {
                blinkCounter = 0;
            }
            if (blinkCounter % 4 > 2) {
                drawOutlinedString(graphics, "0\u952e\u5546\u5e97", 88, 208 - shopHintMargin, 17, 2633781, 15264459);
                return;
            }
            drawOutlinedString(graphics, "0\u952e\u5546\u5e97", 88, 208 - shopHintMargin, 17, 2633781, 11120567);
        }
    }

    public final void paintWorldMap(Graphics graphics) {
        // UI layers first, then the map nodes over them.
        for (int i = 0; i < world.layerCount; i++) {
            world.uiLayers[i].paint(graphics, 0, 0);
        }
        for (int i = 0; i < world.mapNodes.length; i++) {
            // Each node row holds x, y, an image index, a marker and a flag; flag 0 draws image 23
            // in place of the row's image.
            if (world.mapNodes[i][4] == 0) {
                graphics.drawImage(world.mapNodeImages[23], world.mapNodes[i][0], world.mapNodes[i][1], 20);
            } else {
                graphics.drawImage(world.mapNodeImages[world.mapNodes[i][2]], world.mapNodes[i][0], world.mapNodes[i][1], 20);
            }
            // Markers 2, 3, 5 and 6 add images 16, 17, 19 and 18 over the node.
            switch (world.mapNodes[i][3]) {
                case 2:
                    graphics.drawImage(world.mapNodeImages[16], world.mapNodes[i][0], world.mapNodes[i][1], 20);
                    break;
                case 3:
                    graphics.drawImage(world.mapNodeImages[17], world.mapNodes[i][0], world.mapNodes[i][1], 20);
                    break;
                case 5:
                    graphics.drawImage(world.mapNodeImages[19], world.mapNodes[i][0], world.mapNodes[i][1], 20);
                    break;
                case 6:
                    graphics.drawImage(world.mapNodeImages[18], world.mapNodes[i][0], world.mapNodes[i][1], 20);
                    break;
                default:
                    break;
            }
            // The current stage node (stagePos[2]) is highlighted while blinkCounter % 10 is below
            // 5, and the selected node's frame, 2 pixels up and left, on even counts.
            if (blinkCounter % 10 < 5) {
                graphics.drawImage(world.mapNodeImages[20], world.mapNodes[world.stagePos[2]][0], world.mapNodes[world.stagePos[2]][1], 20);
            }
            if (blinkCounter % 2 == 0) {
                graphics.drawImage(world.mapNodeImages[21], world.mapNodes[world.selectedNode][0] - 2, world.mapNodes[world.selectedNode][1] - 2, 20);
            }
        }
        // Advanced once per call and wrapped at 20 after the arrows are placed.
        blinkCounter++;
        // Sprites 50 to 53 are arrows placed around the current stage node, each shifted up and
        // left by its own offsets.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                arrowOffsetY = 2;
                arrowOffsetX = 8;
            } else if (i == 1) {
                arrowOffsetY = 12;
                arrowOffsetX = 7;
            } else if (i == 2) {
                arrowOffsetY = 7;
                arrowOffsetX = 2;
            } else if (i == 3) {
                arrowOffsetY = 8;
                arrowOffsetX = 10;
            }
            world.sprites[i + 43 + 7].setPosition(world.mapNodes[world.stagePos[2]][0] - arrowOffsetX, world.mapNodes[world.stagePos[2]][1] - arrowOffsetY);
            if (world.sprites[i + 43 + 7].visible) {
                world.sprites[i + 43 + 7].draw(world.frameData[12], GameWorld.frameSets[12], graphics);
            }
        }
        if (blinkCounter == 20) {
            blinkCounter = 0;
        }
    }

    private void paintMoveHints(Graphics graphics) {
        // Sprites 12 to 15 show while visible, except when two UI layers are open.
        for (int i = 12; i < 16; i++) {
            if (world.sprites[i].visible && world.layerCount != 2) {
                world.sprites[i].draw(world.frameData[15], GameWorld.frameSets[15], graphics);
            }
        }
        // In subState 5, two centred hint lines at y 140 and 153.
        if (world.subState == 5) {
            drawOutlinedString(graphics, "0\u952e\u67e5\u770b\u5730\u56fe", 88, 153, 17, 0, 16777215);
            drawOutlinedString(graphics, "\u9009\u62e9\u65b9\u5411\uff0c5\u952e\u5feb\u901f\u79fb\u52a8\uff1b", 88, 140, 17, 0, 16777215);
        }
    }

    private void paintHud(Graphics graphics) {
        // With upgrade 8 owned, outside subStates 5 and 6, the item icon is icons[10 + level - 1],
        // so level 1 uses icon 10; level 4 sits 4 pixels further left and 3 lower than the others.
        if (world.upgrades[8] > 0 && world.subState != 6 && world.subState != 5) {
            graphics.drawImage(world.icons[10 + world.itemLevels[8] - 1], world.itemLevels[8] == 4 ? itemIconX - 4 : itemIconX,
                    world.itemLevels[8] == 4 ? itemY + 1 : itemY - 2, 20);
            graphics.drawImage(world.icons[7], itemFrameX, itemY, 20);
        }
        // Digit image 11 is drawn before the money amount, which follows 13 pixels right and 2
        // down.
        graphics.drawImage(world.digitImages[11], moneyX, moneyY, 20);
        drawDigits(world.money, graphics, moneyX + 13, moneyY + 2, world.digitImages);
        // While healing, the warning colours show only for the first 7 healAnim steps and only at
        // or below two thirds of maxHp; after that the bar uses the top colours and flashes.
        if (world.healing) {
            int backColor;
            int barColor;
            if (world.healAnim[0] < 7 && world.hp <= world.maxHp * 2 / 3) {
                if (world.hp > world.maxHp / 3) {
                    backColor = 10710547;
                    barColor = 16640261;
                } else {
                    backColor = 6883104;
                    barColor = 16716049;
                }
            } else {
                backColor = 1539604;
                barColor = 65280;
            }
            graphics.setColor(backColor);
            graphics.fillRect(7, hpBarY, hpBarWidth, 20);
            graphics.setColor(barColor);
            // The fill is hpBarWidth * hp / maxHp, so hp 150 of 300 fills 22 of 44 pixels.
            graphics.fillRect(7, hpBarY, hpBarWidth * world.hp / world.maxHp, 20);
            // Steps 7, 9, 11 and 13 paint a fill worth 300 hp in the top bar colour; steps 8, 10,
            // 12, 14 and 15 paint the same width in white just after the current fill.
            switch (world.healAnim[0]) {
                case 7:
                case 9:
                case 11:
                case 13:
                    graphics.setColor(65280);
                    graphics.fillRect(7, hpBarY, hpBarWidth * 300 / world.maxHp, 20);
                    break;
                case 8:
                case 10:
                case 12:
                case 14:
                case 15:
                    graphics.setColor(16777215);
                    graphics.fillRect(7 + hpBarWidth * world.hp / world.maxHp, hpBarY, hpBarWidth * 300 / world.maxHp, 20);
                    break;
                default:
                    break;
            }
        } else {
            int backColor;
            int barColor;
            // Thresholds are thirds of maxHp: with maxHp 300, above 200 gets the first colours,
            // 101 to 200 the second and 100 or less the third.
            if (world.hp > world.maxHp * 2 / 3) {
                backColor = 1539604;
                barColor = 65280;
            } else if (world.hp > world.maxHp / 3) {
                backColor = 10710547;
                barColor = 16640261;
            } else {
                backColor = 6883104;
                barColor = 16716049;
            }
            graphics.setColor(backColor);
            graphics.fillRect(7, hpBarY, hpBarWidth, 20);
            graphics.setColor(barColor);
            graphics.fillRect(7, hpBarY, hpBarWidth * world.hp / world.maxHp, 20);
        }
        // Sprites 43 to 72 are drawn when visible; the first five are left out in scenes 21 and 23
        // and in battleMode 2.
        for (int i = 0; i < 30; i++) {
            if ((i > 4 || world.sceneId != 21 && world.sceneId != 23 && world.battleMode != 2) && world.sprites[i + 43].visible) {
                world.sprites[i + 43].draw(world.frameData[12], GameWorld.frameSets[12], graphics);
            }
        }
        if (world.sprites[7].visible) {
            world.sprites[7].draw(world.frameData[12], GameWorld.frameSets[12], graphics);
        }
        // The inventory[4] count sits 28 right of and 8 below sprite 7, except in subState 6.
        if (world.subState != 6) {
            drawDigits(world.inventory[4], graphics, world.sprites[7].posX + 28, world.sprites[7].posY + 8, world.digitImages);
        }
        // Boss bar for a first enemy of type 23 or 28, unless column 2 of the stage row is 4; the
        // row is stagePos[1] * 25 + stagePos[2], so stagePos 1 and 3 give row 28.
        if ((world.actors[1][0].type == 23 || world.actors[1][0].type == 28) && LevelData.stages[world.stagePos[1] * 25 + world.stagePos[2]][2] != 4) {
            int maxHealth = world.actors[1][0].maxHealth;
            int health = world.actors[1][0].health;
            graphics.setColor(5665660);
            graphics.fillRect(19, 9, bossBarWidth + 2, bossBarHeight + 2);
            graphics.setColor(8104118);
            graphics.fillRect(20, 10, bossBarWidth, bossBarHeight);
            // The clip limits the gradient to the health share: half health shows 68 of 136
            // pixels, from x 20 to 87.
            graphics.setClip(20, 10, bossBarWidth * health / maxHealth, bossBarHeight);
            // Two gradients span x 20 to 80 and 80 to 172; the clip cuts off whatever lies past
            // the bar.
            fillGradient(graphics, 7741194, 15533831, 20, 10, 80, bossBarHeight, bossBarHeight);
            fillGradient(graphics, 15533831, 16417798, 80, 10, 172, bossBarHeight, bossBarHeight);
            graphics.setClip(0, 0, 176, 208);
        }
        // In battleMode 2 the same bar shows the second enemy's health.
        if (world.battleMode == 2) {
            int maxHealth = world.actors[1][1].maxHealth;
            int health = world.actors[1][1].health;
            graphics.setColor(5665660);
            graphics.fillRect(19, 9, bossBarWidth + 2, bossBarHeight + 2);
            graphics.setColor(8104118);
            graphics.fillRect(20, 10, bossBarWidth, bossBarHeight);
            graphics.setClip(20, 10, bossBarWidth * health / maxHealth, bossBarHeight);
            fillGradient(graphics, 7741194, 15533831, 20, 10, 80, bossBarHeight, bossBarHeight);
            fillGradient(graphics, 15533831, 16417798, 80, 10, 172, bossBarHeight, bossBarHeight);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    private void paintHudOverlay(Graphics graphics) {
        // Poison and buff sprites, made visible in paintGame, share frame set 16.
        if (world.sprites[87].visible) {
            world.sprites[87].draw(world.frameData[16], GameWorld.frameSets[16], graphics);
        }
        if (world.sprites[73].visible) {
            world.sprites[73].draw(world.frameData[16], GameWorld.frameSets[16], graphics);
        }
        // Sprite 74 runs only with one layer, a player mode other than 5 and subState 1; otherwise
        // it is rewound to frame 0 and hidden and hintTimer is cleared, so it restarts from its
        // first frame.
        if (world.sprites[74].visible && world.layerCount == 1 && world.player.mode != 5 && world.subState == 1) {
            world.sprites[74].draw(world.frameData[19], GameWorld.frameSets[19], graphics);
        } else {
            world.sprites[74].frameIndex = 0;
            world.sprites[74].tickCounter = 0;
            world.sprites[74].visible = false;
            world.hintTimer = 0;
        }
        if (world.subState == 1) {
            blinkCounter++;
            if (blinkCounter == 20) {
                blinkCounter = 0;
            }
            // Charge gauge for skill 3, shown only when skillState[3] is 0 or more, with one UI
            // layer, battleMode 0 and a stage whose column 2 is not 4.
            if (world.skillState[3] >= 0 && world.layerCount == 1 && world.battleMode == 0 && LevelData.stages[world.stagePos[1] * 25 + world.stagePos[2]][2] != 4) {
                int slot = 0;
                // The last slot holding skill 3 wins; with none, slot 0 is used.
                for (int n = 0; n < world.skillSlots.length; n++) {
                    if (world.skillSlots[n] == 3) {
                        slot = n;
                    }
                }
                // The gauge is anchored to the top layer's element named "label" plus the slot
                // number, 33 pixels right of it and 8 below.
                int gaugeX = world.uiLayers[world.layerCount - 1].find("label" + slot).posX + 33;
                int gaugeY = world.uiLayers[world.layerCount - 1].find("label" + slot).posY + 4 + 4;
                int offset;
                if (world.battleMode > 0 && world.battleMode <= 3) {
                    offset = 4;
                } else {
                    offset = 0;
                }
                // A full gauge alternates each frame between a white bar on even counts and the
                // coloured gauge on odd counts.
                if (blinkCounter % 2 == 0 && world.chargeState[0] >= world.chargeState[1]) {
                    if (world.chargeState[0] >= world.chargeState[1]) {
                        graphics.setClip(gaugeX - 2 + 0, gaugeY + offset, gaugeWidth + 8 + 1, gaugeHeight);
                        fillGradient(graphics, 16777215, 16777215, gaugeX - 2 + 0, gaugeY + 1 + offset, gaugeX + gaugeWidth + 1, 10, gaugeHeight);
                        graphics.setClip(0, 0, 176, 208);
                    }
                } else {
                    drawChargeGauge(graphics, gaugeX + 0, gaugeY + offset, gaugeHeight);
                }
            }
        }
        int digitWidth = world.ammoDigits[0].getWidth();
        // Every slot but the last shows its skill's ammo, skipping empty slots (-1) and skill 3;
        // ammoCounts holds loaded and reserve at 2 * skill and 2 * skill + 1.
        for (int i = 0; i < world.skillSlots.length - 1; i++) {
            if (world.skillSlots[i] != -1 && world.skillSlots[i] != 3 && world.sceneId != 21 && world.sceneId != 23 && world.battleMode != 2) {
                // Slot 0 is drawn at (24, 10), slot 1 at (114, 10) and slot 2 at (124, 44).
                drawAmmo(world.ammoCounts[world.skillSlots[i] * 2], world.ammoCounts[world.skillSlots[i] * 2 + 1], graphics, ammoDigitPositions[i], ammoDigitPositions[i + 3], world.ammoDigits, digitWidth);
            }
        }
        // Layer items and effects appear only with at most one UI layer: items on layer 3 then 1,
        // effects on 0, 2, 3 then 1, each later one covering the earlier.
        if (world.layerCount <= 1) {
            paintLayerItems(3, graphics);
            paintLayerItems(1, graphics);
            paintLayerEffects(0, graphics);
            paintLayerEffects(2, graphics);
            paintLayerEffects(3, graphics);
            paintLayerEffects(1, graphics);
        }
    }

    private void drawChargeGauge(Graphics graphics, int x, int y, int height) {
        int charge = world.chargeState[0];
        int maxCharge = world.chargeState[1];
        // Clip width is (gaugeWidth + 8) * charge / maxCharge + 1: with gaugeWidth 34, charge 50
        // of 100 gives 21 + 1 = 22 pixels.
        graphics.setClip(x - 2, y, (gaugeWidth + 8) * charge / maxCharge + 1, height);
        // The gradient covers x - 2 to x + 43 in 10-wide strips, and the clip shows only the
        // charged part.
        fillGradient(graphics, 14512434, 16708270, x - 2, y + 1, x + gaugeWidth + 8 + 1, 10, height);
        graphics.setClip(0, 0, 176, 208);
    }

    private void paintHitEffects(Graphics graphics) {
        // Sprites 90 to 98, with frame set 27.
        for (int i = 0; i < 9; i++) {
            if (world.sprites[90 + i].visible) {
                world.sprites[90 + i].draw(world.frameData[27], GameWorld.frameSets[27], graphics);
            }
        }
    }

    private void paintEnemyEffects(Graphics graphics) {
        // Sprites 76 to 84 go with enemies 0 to 8; type 27 uses frame set 25 and the others 17,
        // and the enemy is read only when its sprite is visible.
        for (int i = 0; i < 9; i++) {
            if (world.sprites[76 + i].visible) {
                if (world.actors[1][i].type == 27) {
                    world.sprites[76 + i].draw(world.frameData[25], GameWorld.frameSets[25], graphics);
                } else {
                    world.sprites[76 + i].draw(world.frameData[17], GameWorld.frameSets[17], graphics);
                }
            }
        }
    }

    private void paintStageEffect(Graphics graphics) {
        // In battleMode 2 sprite 86 uses frame set 24; otherwise column 6 of the stage row picks
        // frame set 22 + value - 1, so value 2 gives 23 and value 0 draws nothing.
        if (world.battleMode == 2) {
            if (world.sprites[86].visible) {
                world.sprites[86].draw(world.frameData[24], GameWorld.frameSets[24], graphics);
                return;
            }
        } else if (LevelData.stages[world.stagePos[1] * 25 + world.stagePos[2]][6] - 1 >= 0 && world.sprites[86].visible) {
            world.sprites[86]
                    .draw(world.frameData[22 + LevelData.stages[world.stagePos[1] * 25 + world.stagePos[2]][6] - 1],
                    GameWorld.frameSets[22 + LevelData.stages[world.stagePos[1] * 25 + world.stagePos[2]][6] - 1], graphics);
        }
    }

    private void paintShop(Graphics graphics) {
        // Weapon rows hold the image, a label image, an optional third image (-1 for none) and the
        // price index; item rows add a fifth column.
        int[][] weaponRows = {{0, 18, 21, 0}, {1, 17, 21, 1}, {2, 20, -1, 2}, {3, 7, -1, 3}};
        int[][] itemRows = {{14, 25, -1, 6, 0}, {8, 23, 25, 0, -1}, {9, 24, 25, 1, -1}, {12, 23, 25, 4, 0},
                {13, 24, 25, 5, 0}, {10, 23, 25, 2, 0}, {11, 24, 25, 3, 0}, {15, 25, -1, 7, 0}, {16, 25, -1, 8, 0},
                {26, 25, -1, 9, 0}};
        // shopState[4] picks the weapon tab (0) or the item tab (1); shopState[2] or [3] is the
        // first row shown and four rows follow, so the weapon start must be 0 and the item start
        // at most 6.
        if (world.shopState[4] == 0) {
            for (int i = world.shopState[2]; i < world.shopState[2] + 4; i++) {
                // Positions come from shopPositions by row index, pair 2i and 2i + 1; images sit 5
                // pixels down and labels one pixel higher.
                graphics.drawImage(world.shopImages[weaponRows[i][0]], world.shopPositions[i * 2] + 0, world.shopPositions[i * 2 + 1] + 5, 20);
                graphics.drawImage(world.shopImages[weaponRows[i][1]], world.shopPositions[i * 2] + 0 + world.shopImages[0].getWidth() + 4,
                        world.shopPositions[i * 2 + 1] + 5 - 1, 20);
                if (weaponRows[i][2] >= 0) {
                    graphics.drawImage(world.shopImages[weaponRows[i][2]],
                            world.shopPositions[i * 2] + 0 + world.shopImages[0].getWidth() + 4 + world.shopImages[weaponRows[i][1]].getWidth(),
                            world.shopPositions[i * 2 + 1] + 5 - 1, 20);
                }
                // The last weapon row's price starts at x 104, the others at 121.
                if (i == 3) {
                    drawDigits(LevelData.shopPrices[0][weaponRows[i][3]], graphics, 104, world.shopPositions[i * 2 + 1] + 8 - 3, world.digitImages);
                } else {
                    drawDigits(LevelData.shopPrices[0][weaponRows[i][3]], graphics, 121, world.shopPositions[i * 2 + 1] + 8 - 3, world.digitImages);
                }
            }
        } else if (world.shopState[4] == 1) {
            for (int i = world.shopState[3]; i < world.shopState[3] + 4; i++) {
                graphics.drawImage(world.shopImages[itemRows[i][0]], world.shopPositions[i * 2] + 0, world.shopPositions[i * 2 + 1] + 5, 20);
                graphics.drawImage(world.shopImages[itemRows[i][1]], world.shopPositions[i * 2] + 0 + world.shopImages[itemRows[i][0]].getWidth() + 4,
                        world.shopPositions[i * 2 + 1] + 5 - 1, 20);
                if (itemRows[i][2] >= 0) {
                    graphics.drawImage(world.shopImages[itemRows[i][2]],
                            world.shopPositions[i * 2] + 0 + world.shopImages[itemRows[i][0]].getWidth() + 4 + world.shopImages[itemRows[i][1]].getWidth(),
                            world.shopPositions[i * 2 + 1] + 5 - 1, 20);
                }
                // A negative price draws image 27 at x 90 in place of digits.
                if (itemRows[i][4] < 0 && LevelData.shopPrices[1][itemRows[i][3]] < 0) {
                    graphics.drawImage(world.shopImages[27], 90, world.shopPositions[i * 2 + 1] + 5, 20);
                } else if (LevelData.shopPrices[1][itemRows[i][3]] < 0) {
                    graphics.drawImage(world.shopImages[27], 90, world.shopPositions[i * 2 + 1] + 5, 20);
                } else {
                    drawDigits(LevelData.shopPrices[1][itemRows[i][3]], graphics, 106, world.shopPositions[i * 2 + 1] + 8 - 3, world.digitImages);
                }
            }
        }
        // The player's money at the top, then a centred prompt at y 191.
        drawDigits(world.money, graphics, 68, 6, world.digitImages);
        drawOutlinedString(graphics, "0\u952e\u8d2d\u4e70\u91d1\u94b1", 88, 191, 17, 3548957, 16771413);
    }

    public final void paintStoryImages(Graphics graphics) {
        // Placement table indexed by storyImageIndex, which must be 0 to 5.
        int[] imageX = {0, 40, 140, 135, 130, 140};
        int[] imageY = {0, 30, 60, 50, 40, 57};
        switch (world.storyId) {
            case 0:
                clear(0, graphics);
                if (world.storyPage == 0) {
                    // Story 0's first page reveals the image in 10 columns over 10 ticks, at x 0
                    // and y 30.
                    drawImageReveal(graphics, world.storyImages[world.storyImageIndex], 10, 10, 0, 30);
                    return;
                }
                break;
            case 1:
                clear(0, graphics);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                // drawCenteredOnBlack clears the screen, so the background must be drawn before
                // any image placed over it.
                if (world.storyPage <= 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
                    return;
                }
                break;
            case 6:
            case 7:
                if (world.storyPage <= 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
                    // The image over the background is left out while the top UI layer has the
                    // path tested here.
                    if (!world.uiPaths[world.layerCount - 1].equals("/uidata/querentanchu2.uid")) {
                        drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                        return;
                    }
                }
                break;
            case 8:
            case 17:
            case 18:
            case 24:
            case 25:
            case 45:
            case 51:
                if (world.storyPage <= 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                    return;
                }
                break;
            case 9:
                if (world.storyPage <= 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    if (!world.uiPaths[world.layerCount - 1].equals("/uidata/querentanchu2.uid")) {
                        drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                        return;
                    }
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 46:
            case 47:
            case 48:
                if (world.storyPage <= 0 && !world.uiPaths[world.layerCount - 1].equals("/uidata/querentanchu2.uid")) {
                    drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                    return;
                }
                break;
            case 26:
            case 28:
                // Stories 26 and 28 show the image alone on their first page and only the
                // background on later pages.
                if (world.storyPage <= 0) {
                    drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                    return;
                }
                drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 5);
                return;
            case 27:
            case 29:
            case 30:
                if (world.storyPage <= 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 5);
                    drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                    return;
                }
                break;
            case 49:
            case 50:
                // Stories 49 and 50 clear to black on every page.
                clear(0, graphics);
                if (world.storyPage <= 0 && !world.uiPaths[world.layerCount - 1].equals("/uidata/querentanchu2.uid")) {
                    drawCentered(graphics, world.storyImages[world.storyImageIndex], imageX[world.storyImageIndex], imageY[world.storyImageIndex]);
                }
                break;
            default:
                break;
        }
    }

    private void paintStory(Graphics graphics) {
        // On their later pages most stories show a background, then a caption once animTick passes
        // a start delay, then a continue label once it reaches its limit; stories 0 and 5 draw
        // nothing in the switch.
        switch (world.storyId) {
            case 0:
                return;
            case 1:
                if (world.storyPage == 1) {
                    int shake = 0;
                    // Shake: while counters[6] differs from counters[16], the background moves by
                    // GameUtil.random(6), right on even counts and left on odd ones, and
                    // counters[6] advances once per frame.
                    if (world.counters[6] != world.counters[16]) {
                        if (world.counters[6] % 2 == 0) {
                            shake = GameUtil.random(6);
                        } else {
                            shake = -GameUtil.random(6);
                        }
                        world.counters[6]++;
                    }
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 + shake, 13);
                    graphics.setColor(16777215);
                    // The caption starts after 20 frames; animTick stops at 50, so the continue
                    // label stays once shown.
                    if (animTick > 20) {
                        drawScrollingText(GameText.storyCaptions[0], 88, 180 - captionOffset, fontHeight * 4, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                    }
                    return;
                }
                return;
            case 2:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
                    graphics.setColor(16777215);
                    if (animTick > 10) {
                        // The caption box is ten characters wide, centred, and holds three lines
                        // before scrolling.
                        drawWrappedText(GameText.storyCaptions[1], (176 - charWidth * 10) / 2, 177, charWidth * 10, fontHeight * 3, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                    return;
                }
                drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
                return;
            case 3:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 1);
                    graphics.setColor(16777215);
                    if (animTick > 10) {
                        drawScrollingText(GameText.storyCaptions[2], 88, 130, fontHeight * 4, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                }
                return;
            case 4:
                if (world.storyPage > 0) {
                    // Story 4 draws at x 0 and then breaks out of the switch into the shared block
                    // below, which clears the screen and draws the background again at (88, 13).
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 0, 26);
                    graphics.setColor(16777215);
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                    }
                }
                break;
            case 5:
                break;
            case 6:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
                    graphics.setColor(16777215);
                    if (animTick < 10) {
                        animTick++;
                        return;
                    }
                }
                return;
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 30:
            case 31:
            case 32:
            case 33:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                if (world.storyPage > 0) {
                    if (world.storyBackgrounds[0] != null) {
                        drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    }
                    graphics.setColor(16777215);
                    if (animTick < 50) {
                        animTick++;
                        return;
                    }
                }
                return;
            case 8:
                if (world.storyPage == 1) {
                    int shake = 0;
                    if (world.counters[6] != world.counters[16]) {
                        if (world.counters[6] % 2 == 0) {
                            shake = GameUtil.random(6);
                        } else {
                            shake = -GameUtil.random(6);
                        }
                        world.counters[6]++;
                    }
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 + shake, 26);
                    if (animTick < 50) {
                        animTick++;
                    }
                    // Story 8's label appears at 30 frames, earlier than in most stories.
                    if (animTick >= 30) {
                        graphics.setColor(16777215);
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                    }
                    return;
                }
                return;
            case 9:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 40);
                    graphics.setColor(16777215);
                    if (animTick < 50) {
                        animTick++;
                        return;
                    }
                }
                return;
            case 17:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    graphics.setColor(16777215);
                    if (animTick > 20) {
                        drawScrollingText(GameText.storyCaptions[4], 88, 80, fontHeight * 4 - 5, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                }
                return;
            case 24:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    graphics.setColor(16777215);
                    if (animTick > 20) {
                        drawScrollingText(GameText.storyCaptions[5], 88, 165, fontHeight * 4 - 5, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                }
                return;
            case 26:
                if (world.storyPage > 0) {
                    int shake = 0;
                    if (world.counters[6] != world.counters[16]) {
                        if (world.counters[6] % 2 == 0) {
                            shake = GameUtil.random(6);
                        } else {
                            shake = -GameUtil.random(6);
                        }
                        world.counters[6]++;
                    }
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 + shake, 5);
                    graphics.setColor(16777215);
                    if (animTick > 20) {
                        drawScrollingText(GameText.storyCaptions[6], 88, 165, fontHeight * 4, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                    }
                    return;
                }
                return;
            case 28:
                if (world.storyPage > 0) {
                    int shake = 0;
                    if (world.counters[6] != world.counters[16]) {
                        if (world.counters[6] % 2 == 0) {
                            shake = GameUtil.random(6);
                        } else {
                            shake = -GameUtil.random(6);
                        }
                        world.counters[6]++;
                    }
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 + shake, 5);
                    graphics.setColor(16777215);
                    if (animTick > 10) {
                        drawScrollingText(GameText.storyCaptions[7], 88, 80, fontHeight * 3, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                    }
                    return;
                }
                return;
            case 29:
                if (world.storyPage > 0) {
                    int shake = 0;
                    if (world.counters[6] != world.counters[16]) {
                        if (world.counters[6] % 2 == 0) {
                            shake = GameUtil.random(6);
                        } else {
                            shake = -GameUtil.random(6);
                        }
                        world.counters[6]++;
                    }
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 + shake, 5);
                    graphics.setColor(16777215);
                    // Story 29 shows a different caption on pages 1, 2 and 3; pages 2 and 3 start
                    // theirs after only 5 frames.
                    if (animTick > 20 && world.storyPage == 1) {
                        drawScrollingText(GameText.storyCaptions[8], 88, 80, fontHeight * 3, 10, 0, world.textScroll);
                    } else if (animTick > 5 && world.storyPage == 2) {
                        drawScrollingText(GameText.storyCaptions[9], 88, 80, fontHeight * 3, 10, 0, world.textScroll);
                    } else if (animTick > 5 && world.storyPage == 3) {
                        drawScrollingText(GameText.storyCaptions[10], 88, 80, fontHeight * 3, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                }
                return;
            case 43:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    graphics.setColor(16777215);
                    if (animTick > 20) {
                        drawScrollingText("\u606d\u559c\u901a\u5173", 88, 180, fontHeight * 4 - 5, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                        return;
                    }
                }
                return;
            case 45:
                if (world.storyPage > 0) {
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 26);
                    graphics.setColor(16777215);
                    if (animTick > 10) {
                        drawScrollingText(GameText.storyCaptions[3], 88, 170, fontHeight * 4 - 5, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        graphics.drawString("\u7ee7\u7eed", 0, 208 - bottomMargin, 20);
                        return;
                    }
                }
                return;
            case 51:
                if (world.storyPage > 0) {
                    int slideX = 0;
                    int slideY = 0;
                    if (world.counters[6] != world.counters[16]) {
                        // Slide-in: with counters[16] 20 and counters[6] 5 the offsets are 132 and
                        // 156; at 10 they are 88 and 104; once the counts meet, the image rests at
                        // (88, 0).
                        slideX = 176 - 176 * world.counters[6] / world.counters[16];
                        slideY = 208 - 208 * world.counters[6] / world.counters[16];
                        world.counters[6]++;
                    }
                    // Subtracting slideX brings the image in from the left while slideY brings it
                    // up from below.
                    drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88 - slideX, 0 + slideY);
                    graphics.setColor(16771413);
                    if (animTick > 20) {
                        drawWrappedText(GameText.storyCaptions[11], (176 - charWidth * 10) / 2, 141, charWidth * 10, fontHeight * 3 - 8, 10, 0, world.textScroll);
                    }
                    if (animTick < 50) {
                        animTick++;
                    }
                    if (animTick >= 50) {
                        drawOutlinedString(graphics, "5\u952e\u7ee7\u7eed", 88, 208 - bottomMargin - 10, 17, 3548957, 16771413);
                    }
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only by stories 4 and 5, which break instead of returning.
        if (world.storyPage > 0) {
            drawCenteredOnBlack(graphics, world.storyBackgrounds[0], 88, 13);
            graphics.setColor(16777215);
            if (animTick < 50) {
                animTick++;
                return;
            }
        }
    }

    public final void paintScrollSprites(Graphics graphics) {
        clear(0, graphics);
        for (int i = 0; i < world.sprites.length; i++) {
            if (world.sprites[i].visible) {
                // Clipping starts at sprite 2 and ends after sprite 16, so visible sprites in
                // between are drawn inside the band.
                if (i == 2) {
                    graphics.setClip(0, clipTop, 176, clipHeight);
                }
                world.sprites[i].draw(world.frameData[20], GameWorld.frameSets[20], graphics);
                if (i == 16) {
                    graphics.setClip(0, 0, 176, 208);
                }
            }
        }
    }

    public final void paintSingleAnimation(Graphics graphics) {
        clear(0, graphics);
        world.sprites[0].draw(world.frameData[26], GameWorld.frameSets[26], graphics);
    }

    /**
     * The top UI layer's selected index must be 0 to 3, and menuImages needs eight entries, four
     * rows and four highlights.
     */
    public final void paintMenu(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(world.menuImages[i], 88, menuTop + i * menuSpacing, 17);
        }
        // Four menu rows are drawn at menuTop + i*menuSpacing, which is 49, 83, 117 and 151. The
        // image at selected + 4 is drawn over the selected row.
        graphics.drawImage(world.menuImages[world.uiLayers[world.layerCount - 1].selected + 4], 88, menuTop + world.uiLayers[world.layerCount - 1].selected * menuSpacing, 17);
    }

    public final void paintSpriteScreen(Graphics graphics) {
        clear(0, graphics);
        for (int i = 0; i < world.sprites.length; i++) {
            if (world.sprites[i].visible) {
                // Sprite 27 uses frame set 9, sprite 18 is skipped and the rest use frame set 21.
                if (i == 27) {
                    world.sprites[i].draw(world.frameData[9], GameWorld.frameSets[9], graphics);
                } else if (i != 18) {
                    world.sprites[i].draw(world.frameData[21], GameWorld.frameSets[21], graphics);
                }
            }
        }
    }

    private void paintTransition() {
        // While the counter is below 10 the blinds close (direction 0); after that they open
        // (direction 1).
        if (world.counters[0] < 10) {
            drawBlinds(screen, 10, 6, 0);
            return;
        }
        drawBlinds(screen, 10, 6, 1);
    }

    private static void drawDigits(int value, Graphics graphics, int x, int y, Image[] digits) {
        int last = 0;
        int[] places = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Places are collected least significant first until value / 10 reaches 0; value must be
        // non-negative so every place is a valid digit index.
        for (int n = 0; n <= 10; n++) {
            if (value / 10 <= 0) {
                places[n] = value % 10;
                last = n;
                break;
            }
            places[n] = value % 10;
            value /= 10;
        }
        int column = 0;
        // Drawn most significant first, spaced by the width of digit 0: 305 gives places 5, 0, 3
        // and is drawn as 3, 0, 5, while 0 draws a single 0.
        for (int n = last; n >= 0; n--) {
            graphics.drawImage(digits[places[n]], x + column * digits[0].getWidth(), y, 20);
            column++;
        }
    }

    // Draws "LL/RRR": two digits, the separator glyph (index 10), then three digits.
    private static void drawAmmo(int loaded, int reserve, Graphics graphics, int x, int y, Image[] digits, int digitWidth) {
        int[] loadedDigits = {0, 0};
        int[] reserveDigits = {0, 0, 0};
        // loaded must be 0 to 99 and reserve 0 to 999 so each place stays a digit index: loaded 7
        // and reserve 45 draw as 07/045.
        loadedDigits[0] = loaded / 10;
        loadedDigits[1] = loaded % 10;
        reserveDigits[0] = reserve / 100;
        reserveDigits[1] = reserve % 100 / 10;
        reserveDigits[2] = reserve % 10;
        for (int n = 0; n <= 5; n++) {
            switch (n) {
                case 0:
                case 1:
                    graphics.drawImage(digits[loadedDigits[n]], x + n * digitWidth, y, 20);
                    break;
                case 2:
                    graphics.drawImage(digits[10], x + n * digitWidth, y, 20);
                    break;
                case 3:
                case 4:
                case 5:
                    // Reserve digits are pulled left by a third of a digit width, closer to the
                    // separator.
                    graphics.drawImage(digits[reserveDigits[n - 3]], x + n * digitWidth - digitWidth / 3, y, 20);
                    break;
                default:
                    break;
            }
        }
    }

    // Fills strips every 2 pixels from startX to endX, blending from one colour to the other.
    private static void fillGradient(Graphics graphics, int fromColor, int toColor, int startX, int y, int endX, int stripWidth, int height) {
        int span = endX - startX;
        int fromBlue = fromColor & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromRed = fromColor >> 16 & 0xff;
        int toBlue = toColor & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int blueRange = toBlue - fromBlue;
        int greenRange = toGreen - fromGreen;
        int redRange = toRed - fromRed;
        // Each channel is from + range * offset / span: from 0x000000 to 0x0000FF over 100 pixels
        // gives blue 127 at offset 50. When endX equals startX the loop does not run, so span is
        // never used as a zero divisor.
        for (int stripX = startX; stripX < endX; stripX += 2) {
            int offset = stripX - startX;
            graphics.setColor(blueRange * offset / span + fromBlue + (greenRange * offset / span + fromGreen << 8) + (redRange * offset / span + fromRed << 16));
            // Strips start 2 pixels apart but are stripWidth wide, so with width 10 they overlap
            // and each covers most of the one before.
            graphics.fillRect(stripX, y, stripWidth, height);
        }
    }

    private void drawImageReveal(Graphics graphics, Image image, int columns, int duration, int x, int y) {
        // Each column's black cover shrinks from full width to nothing as animTick goes from 0 to
        // duration, so the image shows from the right of every column; a 160-wide image in 10
        // columns at tick 5 of 10 has 8 of each 16 pixels covered.
        graphics.drawImage(image, x, y, 20);
        graphics.setColor(0);
        // Integer division: pixels past columns * columnWidth are never covered.
        int columnWidth = image.getWidth() / columns;
        int height = image.getHeight();
        for (int n = 0; n < columns; n++) {
            graphics.fillRect(x + columnWidth * n, y, columnWidth - columnWidth * animTick / duration, height);
        }
        if (animTick < duration) {
            animTick++;
        }
    }

    private void drawBlinds(Graphics graphics, int columns, int duration, int direction) {
        // Covered width per column is columnWidth - columnWidth * progress / duration: at tick 0
        // direction 0 covers nothing and direction 1 covers all 17 pixels, with the reverse at
        // tick 6; the last 6 pixels of the screen width stay uncovered.
        if (animTick <= duration) {
            graphics.setColor(0);
            int columnWidth = 176 / columns;
            int progress = 0;
            switch (direction) {
                case 0:
                    progress = duration - animTick;
                    break;
                case 1:
                    progress = animTick;
                    break;
                default:
                    break;
            }
            for (int n = 0; n < columns; n++) {
                graphics.fillRect(columnWidth * n, 0, columnWidth - columnWidth * progress / duration, 208);
            }
            animTick++;
        }
        // Once animTick passes duration, the screen turns black and shows the current loading tip
        // through drawWrappedText on screen.
        if (animTick > duration) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            int width = charWidth * 12;
            font = GameUtil.font;
            fontHeight = GameUtil.fontHeight;
            charWidth = GameUtil.charWidth;
            drawWrappedText(GameText.tips[0][tipIndex], 25, -20, width, fontHeight * 10, 11, 0, world.textScroll);
        }
    }

    // Reveals the lines one character at a time; returns true once the whole text has been shown.
    private boolean typeText(Graphics graphics, String[] lines, int x, int y, int charDelay, int startDelay) {
        clear(0, graphics);
        graphics.setColor(16777215);
        int lineCount = lines.length;
        int[] lengths = new int[lineCount];
        for (int n = 0; n < lengths.length; n++) {
            lengths[n] = lines[n].length();
        }
        // Before each line startDelay frames pass, then one character is added every charDelay + 1
        // frames: with charDelay 1 and startDelay 5, a 10-character line takes 5 + 20 = 25 frames.
        if (typeStartDelay == startDelay) {
            if (typeDelay == charDelay) {
                typeState[0]++;
                if (typeState[0] >= lengths[typeState[1]]) {
                    typeStartDelay = 0;
                    typeState[0] = 0;
                    typeState[1]++;
                    // After the last line the line index wraps to 0 and typeState[2] marks
                    // completion; the same call then draws every line, clears the mark and returns
                    // true.
                    if (typeState[1] >= lineCount) {
                        typeState[1] = 0;
                        typeState[2]++;
                    }
                }
                typeDelay = 0;
            } else {
                typeDelay++;
            }
        } else {
            typeStartDelay++;
        }
        // Lines are 23 pixels apart; earlier lines are drawn whole and the current one is cut at
        // typeState[0] characters.
        for (int n = 0; n <= typeState[1]; n++) {
            if (n < typeState[1]) {
                graphics.drawString(lines[n], x, y + n * 23, 0);
            } else {
                graphics.drawSubstring(lines[n], 0, typeState[0], x, y + n * 23, 0);
            }
        }
        if (typeState[2] == 0) {
            return false;
        }
        for (int n = 0; n < lineCount; n++) {
            graphics.drawString(lines[n], x, y + n * 23, 0);
        }
        typeState[2] = 0;
        return true;
    }

    private void drawTextPage(Graphics graphics, String[] lines, int x, int y) {
        clear(0, graphics);
        graphics.setColor(16777215);
        int lineCount = lines.length;
        int[] lengths = new int[lineCount];
        for (int n = 0; n < lengths.length; n++) {
            lengths[n] = lines[n].length();
        }
        for (int n = 0; n < lineCount; n++) {
            graphics.drawString(lines[n], x, y + n * 23, 0);
        }
        graphics.drawString("5\u952e\u7ee7\u7eed", 88, 168, 17);
    }

    /**
     * Clears the whole screen first, so anything drawn earlier in the frame is lost; the image is
     * top-centred on x.
     */
    private void drawCenteredOnBlack(Graphics graphics, Image image, int x, int y) {
        clear(0, graphics);
        graphics.drawImage(image, x, y, 17);
    }

    private static void drawCentered(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, 17);
    }

    /**
     * Eight copies in the outline colour at each one-pixel neighbour, then the text on top, giving
     * a one-pixel border.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }
}
