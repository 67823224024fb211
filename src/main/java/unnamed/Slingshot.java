/*
 * Runs a weapon made of two sprites: bodySprite, loaded from the file prefix, and aimSprite,
 * loaded from its aim/ subfolder, plus an optional reticle image. shoot sets the mode and the
 * speed, cooldown and timing values for a shot, then starts a body action. update counts frame
 * down toward 0, swaps body actions by mode, ticks both sprites and, while active, moves the aim
 * point by Direction within the bounds. render draws either the aiming overlay (active, with power
 * at most 2) or the scene, which picks aim actions and places the body with a perspective scale.
 * Both drawings treat the screen as 176 by 208 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slingshot extends SpriteBase {
    public Animation aimSprite;
	public boolean active;
	public Animation bodySprite;
	public int Cooldown;
	public boolean ready = true;
	public int Direction;
	public int power = 1;

    public int Timer;
    public int aimX = 0;
    public int aimY = 0;
    public int targetSpeed;
    public int targetPos;
    public int recoil;
    /**
     * Mode 0 reads row 1, mode 1 reads row 2 and mode 3 reads row 0. shoot extends indices past a
     * row's cap in linear steps, and speedIndex must not be negative.
     */
    public int[][] speedTable = { {100, 125, 150, 180, 210, 240}, {150, 200, 250, 300, 350, 400, 500}, {250, 300, 400, 500, 600, 700}};
    /**
     * Only row 0 has entries. update reads it in mode 0 at hitCount - 1 and adds each {dx, dy} to
     * x and y.
     */
    public int[][][] trajectoryTable = { { {0, 0}, {0, 0}, {-1, -1}, {-1, -1}, {-1, -2}, {-1, -2}, {-1, -3}, {-2, -4}, {2, -4}, {2, -4}, {2, -4}, {2, 4}, {2, 4}}, new int[0][], new int[0][]};
    public int frame;
    public int duration;
    public int distance;
    public int bobOffset;

    public int color = 0xff00;
    /**
     * Set by shoot to 0 through 6. It drives update's countdown and drawScene's choice of actions
     * and position.
     */
    public int mode = 0;

    /**
     * Perspective factors for drawScene: x is pulled toward 176 by sideScale/176, and y toward 208
     * by heightScale/heightDivisor.
     */
    public int sideScale = 91;
    public int heightScale = 70;
    public int heightDivisor = 162;
    /**
     * Offsets built up from trajectoryTable in mode 0 and cleared at frame 1. drawScene places
     * aimSprite at two thirds of them.
     */
    public int x;
    public int y;
    public int hitCount;
    public int yOffset = 0;
    public int yShift = 0;
    public int xShift = 0;
    public boolean aimed;
    public boolean aimLeft;
    public boolean shaken;

    /**
     * images[0] feeds the body and images[1] the aim sprite, and the Animation constructors fill
     * their null slots. loadReticle gives this object the single image that drawAimReticle needs,
     * so the overlay must only be drawn when it was set.
     */
    public Slingshot(Image[][] images, String filePrefix, boolean loadReticle) {
        bodySprite = new Animation(images[0], filePrefix);
        initBounds();
        aimSprite = new Animation(images[1], filePrefix + "aim/");
        if(loadReticle) {
            this.images = new Image[1];
            this.images[0] = loadImage("/2");
        }

    }

    /**
     * Paints the 176 by 208 area outside the reticle image centred on aimX, aimY, using colour
     * 16777215 when frame is 7 and 0 otherwise. It then draws the reticle, a circle, pulsing
     * crosshair arms, the coordinates text and leader lines.
     */
    private void drawAimReticle(Graphics g) {
        g.setColor(frame == 7 ? 16777215 : 0);
        // Left band, from x 0 to the reticle's left edge. With a reticle 88 wide and aimX 88 it is
        // 44 wide. The next three fills cover the right, top and bottom, leaving only the
        // reticle's box unpainted.
        g.fillRect(0, 0, aimX - (images[0].getWidth() >> 1), 208);
        g.fillRect(aimX + (images[0].getWidth() >> 1), 0, 176 - aimX - (images[0].getWidth() >> 1), 208);
        g.fillRect(0, 0, 176, aimY - (images[0].getHeight() >> 1));
        g.fillRect(0, aimY + (images[0].getHeight() >> 1), 176, 208 - aimY - (images[0].getHeight() >> 1));
        g.setColor(65280);
        // Anchor 20 is TOP|LEFT, so the image's top-left corner sits half its size up and to the
        // left of the aim point.
        g.drawImage(images[0], aimX - (images[0].getWidth() >> 1), aimY - (images[0].getHeight() >> 1), 20);
        g.drawArc(aimX - (images[0].getWidth() >> 1), aimY - (images[0].getHeight() >> 1), 88, 88, 0, 360);

        // Each arm starts 5 + frame × 5 from the centre and ends past the reticle edge by
        // tickCounter × 2 + frame × 5, so the arms pulse as tickCounter cycles.
        g.drawLine(aimX - 5 - frame * 5, aimY, aimX - (images[0].getWidth() >> 1) - tickCounter * 2 - frame * 5, aimY);
        g.drawLine(aimX + 5 + frame * 5, aimY, aimX + (images[0].getWidth() >> 1) + tickCounter * 2 + frame * 5, aimY);
        g.drawLine(aimX, aimY - 5 - frame * 5, aimX, aimY - (images[0].getHeight() >> 1) - tickCounter * 2 - frame * 5);
        g.drawLine(aimX, aimY + 5 + frame * 5, aimX, aimY + (images[0].getHeight() >> 1) + tickCounter * 2 + frame * 5);
        
        String coordsText = "" + aimX + "," + aimY;
        // Anchor 24 is TOP|RIGHT, pinning the text to the top-right corner.
        g.drawString(coordsText, 176, 0, 24);
        // The width of the text is estimated at 4 px per character. "88,120" starts at 176 - 24 =
        // 152, so this branch runs while the reticle's right edge is below 137. Otherwise the
        // leader lines go around the reticle's left and top.
        if(176 - coordsText.length() * 4 > aimX + (images[0].getWidth() >> 1) + 15) {
            g.drawLine(aimX, 10, 176 - coordsText.length() * 8, 10);
            g.drawLine(aimX, 10, aimX, aimY - (images[0].getHeight() >> 1) - tickCounter * 2 - 5);
            g.drawLine(176 - coordsText.length() * 4, 22, 176 - coordsText.length() * 4, aimY);
            g.drawLine(176 - coordsText.length() * 4, aimY, aimX + (images[0].getWidth() >> 1) + tickCounter * 2 + 5, aimY);
        } else {
            g.drawLine(176 - coordsText.length() * 8, 10, aimX - (images[0].getWidth() >> 1) - 10, 10);
            g.drawLine(aimX - (images[0].getWidth() >> 1) - 10, 10, aimX - (images[0].getWidth() >> 1) - 10, aimY - 10 + tickCounter * 2);
            g.drawLine(176 - coordsText.length() * 4, 22, 176 - coordsText.length() * 4, aimY - (images[0].getHeight() >> 1) - 10);
            g.drawLine(176 - coordsText.length() * 4, aimY - (images[0].getHeight() >> 1) - 10, aimX + 10 - tickCounter * 2, aimY - (images[0].getHeight() >> 1) - 10);
        }

        // Cycles 0 to 4, once per overlay draw.
        ++tickCounter;
        if(tickCounter >= 5) {
            tickCounter = 0;
        }
    }

    private void drawScene(Graphics g, Image[][] allImages, String filePrefix) {

        // Null slots in both rows are loaded with the same arguments, filePrefix + "Img" and the
        // column index.
        for(int i = 0; i < allImages.length; ++i) {
            for(int j = 0; j < allImages[i].length; ++j) {
                if(allImages[i][j] == null) {
                    allImages[i][j] = loadImage(filePrefix + "Img" , j);
                }
            }
        }

        // Only shoot in mode 5 clears ready. Any draw in another mode sets it back, which
        // re-enables the aim-action choice below.
        if(!ready && mode != 5) {
            ready = true;
        }

        // animBase picks a block of aim actions by mode: 0 gives 0, 1 gives 5 (9 once aimed), 3
        // and 6 give 13, 4 gives 11 and 5 gives 17. Mode 2 keeps 0.
        if(power <= 2 && ready) {
            int animBase = 0;    	
        
            switch(mode) {
                case 0:
                    animBase = 0;
                    break;
                case 1:
                    animBase = 9;
                    if(!aimed) {
                        animBase = 5;
                    }
                    break;
                case 3:
                    animBase = 13;
                    break;
                case 4:
                    animBase = 11;
                    break;
                case 5:
                    animBase = 17;
                    break;
                case 6:
                    animBase = 13;
                    break;
            }
            // At frame 0 the idle aim action is chosen: base + 2 when color is 16711680, otherwise
            // base + 1 when aiming left, otherwise base + 0. Each play is skipped when that action
            // is already current, so it is not restarted on every draw.
            if(frame == 0) {
                if(color == 16711680 && aimSprite.actionIndex != animBase + 2) {
                    aimSprite.play(animBase + 2, 0);
                } else if(aimLeft && aimSprite.actionIndex != animBase + 1 && color != 16711680) {
                    aimSprite.play(animBase + 1, 0);
                } else if(aimSprite.actionIndex != animBase + 0 && !aimLeft && color != 16711680) {
                    aimSprite.play(animBase + 0, 0);
                }
            } else if(animBase == 0) {
                if(hitCount <= 3) {
                    if(aimSprite.actionIndex != animBase + 3) {
                        aimSprite.play(animBase + 3, 0);
                    }
                } else if(aimSprite.actionIndex != animBase + 4) {
                    aimSprite.play(animBase + 4, 0);
                }
            } else if(mode == 4) {
                if(aimSprite.actionIndex != animBase) {
                    aimSprite.play(animBase, 0);
                }
            } else if(mode == 5) {
                aimSprite.play(animBase, 2);
            } else if(aimSprite.actionIndex != animBase + 3) {
                if(mode == 3) {
                    aimSprite.play(animBase + 3, 2);
                } else if(mode != 3) {
                    aimSprite.play(animBase + 3, 2);
                }
            }
        }

        // shaken is used up here, giving a yOffset of 5 that moves both sprites on this draw; the
        // code further down clears it.
        if(shaken) {
            shaken = false;
            yOffset = 5;
        }

        int pivotX;
        int pivotY;
        if(mode != 5) {
            // The aim sprite sits at the position plus two thirds of x and y, rounded toward zero.
            // x 9 and y -6 give +6 and -4.
            pivotX = posX + x * 2 / 3;
            pivotY = posY + y * 2 / 3 + yOffset;
            aimSprite.setPosition(pivotX, pivotY);
            aimSprite.draw(allImages[1], filePrefix, g);
        }

        // Only modes 1, 3 and 4 shift the body, so every other mode draws it unshifted.
        xShift = 0;
        yShift = 0;
        // Project the position onto the screen with a perspective scale
        if(mode == 5) {
            // Mode 5 uses a fixed point.
            pivotX = 95;
            pivotY = 125 + bobOffset;
        } else if(mode == 6) {
            pivotX = posX + 0;
            pivotY = posY + 0 + bobOffset;
            // The same projection as in the branch below, moved 50 pixels to the left.
            pivotX = 176 - (176 - pivotX) * sideScale / 176 - 50;
            pivotY = 208 - (208 - pivotY) * heightScale / heightDivisor;
        } else {
            if(mode == 1) {
                yShift = 17;
            } else if(mode == 4) {
                yShift = 15;
            } else if(mode == 3) {
                yShift = 7;
                xShift = -7;
            } else {
                yShift = 0;
            }

            pivotX = posX + 0;
            pivotY = posY + 0 + bobOffset;
            // The position is pulled toward (176, 208). With bobOffset 0, posX 76 gives 176 - 100
            // × 91 / 176 = 125, and posY 46 gives 208 - 162 × 70 / 162 = 138.
            pivotX = 176 - (176 - pivotX) * sideScale / 176;
            pivotY = 208 - (208 - pivotY) * heightScale / heightDivisor;
        }

        bodySprite.setPosition(pivotX + xShift, pivotY + yOffset + yShift);
        // Only a yOffset of exactly 3 carries over, becoming -5. Any other value, the shake's 5
        // included, is cleared, so a shake lasts one draw.
        if(yOffset == 3) {
            yOffset = -5;
        } else {
            yOffset = 0;
        }

        bodySprite.draw(allImages[0], filePrefix, g);
    }

    /**
     * With power above 2 the scene is drawn even while active.
     */
    public final void render(Image[][] images, String path, Graphics g) {
        if(active && power <= 2) {
            drawAimReticle(g);
        } else {
            drawScene(g, images, path);
        }

    }

    public final void update() {
        switch(mode) {
            // Counts frame down from duration. With duration 5 and frame 5: frame 5 starts action
            // 1 and drops to 4. Frame 4 raises hitCount to 1, and frames 4, 3 and 2 each add
            // trajectoryTable[0][0] to x and y. Frame 1 clears x, y and hitCount and starts action
            // 0.
            case 0:
                if(frame >= duration) {
                    --frame;
                    bodySprite.play(1, 0);
                } else if(frame > 1 && frame < duration) {
                    if(frame == duration - 1) {
                        ++hitCount;
                    }

                    if(hitCount == 3) {
                        bodySprite.play(2, 0);
                    }

                    // The bounds check keeps hitCount - 1 inside row 0's 13 entries.
                    if(hitCount > 0 && hitCount < trajectoryTable[mode].length) {
                        x += trajectoryTable[mode][hitCount - 1][0];
                        y += trajectoryTable[mode][hitCount - 1][1];
                    }

                    --frame;
                } else if(frame == 1) {
                    y = 0;
                    x = y;
                    --frame;
                    hitCount = 0;
                    bodySprite.play(0, 0);
                }
                break;
            // At or above duration, action 4 starts. At 0, play(3, 0) is called on every update,
            // and each call rewinds that action to its first frame.
            case 1:
                if(frame >= duration) {
                    bodySprite.play(4, 0);
                    --frame;
                } else if(frame > 0) {
                    --frame;
                } else if(frame == 0) {
                    bodySprite.play(3, 0);
                }
                break;
            case 2:
                if(frame > 0) {
                    --frame;
                }
                break;
            case 3:
                // Like mode 1, but the first step takes 2 off frame and plays in mode 2, holding
                // the last frame. Mode 6 below follows the same pattern with actions 18 and 17.
                if(frame >= duration) {
                    frame -= 2;
                    bodySprite.play(8, 2);
                } else if(frame > 0) {
                    --frame;
                } else if(frame == 0) {
                    bodySprite.play(7, 2);
                }
                break;
            case 4:
                if(frame >= duration) {
                    --frame;
                    bodySprite.play(10, 2);
                } else if(frame > 0) {
                    --frame;
                } else if(frame == 0) {
                    bodySprite.play(9, 0);
                }
                break;
            case 5:
            default:
                break;
            case 6:
                if(frame >= duration) {
                    frame -= 2;
                    bodySprite.play(18, 2);
                } else if(frame > 0) {
                    --frame;
                } else if(frame == 0) {
                    bodySprite.play(17, 2);
                }
                break;
        }
        

        // In mode 5 the body starts on action 11 (play mode 2, set by shoot) and switches to
        // action 15 once that action has set finished at its last frame.
        if(bodySprite.finished && mode == 5) {
            bodySprite.play(15, 0);
        }

        // Both sprites tick after any action change above, so an action just started can move past
        // frame 0 within this same update.
        bodySprite.tick();
        aimSprite.tick();
        // Timer stays at 3 while inputHeld is non-zero, then counts down to 0 once it is released.
        if(inputHeld != 0) {
            Timer = 3;
        } else if(Timer > 0) {
            --Timer;
        }

        if(active) {
            // 2 moves aimY up by stepY and 8 moves it down; 4 moves aimX left by stepX and 6 moves
            // it right. Each move clamps to the bounds, and other values do nothing.
            switch(Direction) {
                case 2:
                    aimY -= stepY;
                    if(aimY < minY) {
                        aimY = minY;
                    }
                    break;
                case 4:
                    aimX -= stepX;
                    if(aimX < minX) {
                        aimX = minX;
                    }
                    break;
                case 6:
                    aimX += stepX;
                    if(aimX > maxX) {
                        aimX = maxX;
                    }
                    break;
                case 8:
                    aimY += stepY;
                    if(aimY > maxY) {
                        aimY = maxY;
                    }
            }
        }

    }

    /**
     * Default aim area: x from 0 to 175 and y from 81 to 159.
     */
    private void initBounds() {
        maxX = 175;
        minX = 0;
        maxY = 159;
        minY = 81;
    }

    /**
     * Arguments come in the order left, top, right, bottom, and update's clamps use left and right
     * for x, top and bottom for y.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        maxX = right;
        minX = left;
        maxY = bottom;
        minY = top;
    }

    /**
     * Sets up a shot for shootMode. Modes 0, 1, 3 and 6 set targetSpeed, recoil, Cooldown,
     * targetPos, distance and duration. Modes 2, 4 and 5 only set the action, plus duration in
     * modes 2 and 4 and ready in modes 4 and 5. Each mode then starts a body action.
     */
    public final void shoot(int shootMode, int startPos, int endPos, int speedIndex, int powerIndex) {
        mode = shootMode;
        switch(mode) {
            case 0:
                // Indices 0 to 6 read row 1 directly. Above 6, each step adds 100 to 500, so index
                // 8 gives 700.
                if(speedIndex <= 6) {
                    targetSpeed = speedTable[1][speedIndex];
                } else {
                    targetSpeed = speedTable[1][6] + (speedIndex - 6) * 100;
                }

                recoil = 30;
                int reductionMagnitude = 0;
                // Each power level from 1 to 6 cuts 5 from 30, so power 4 gives a Cooldown of 10.
                // Any other value leaves 30.
                switch(powerIndex) {
                    case 1:
                        reductionMagnitude = 5;
                        break;
                    case 2:
                        reductionMagnitude = 10;
                        break;
                    case 3:
                        reductionMagnitude = 15;
                        break;
                    case 4:
                        reductionMagnitude = 20;
                        break;
                    case 5:
                        reductionMagnitude = 25;
                        break;
                    case 6:
                        reductionMagnitude = 30;
                }

                Cooldown = 30 - reductionMagnitude;
                targetPos = endPos;
                // distance is startPos minus endPos, so 120 and 80 give 40.
                distance = startPos - targetPos;
                duration = 5;
                bodySprite.play(0, 0);
                break;
            case 1:
                // Row 2 has six entries, so the cap is index 5 (700). Index 7 gives 700 + 200 =
                // 900.
                if(speedIndex <= 5) {
                    targetSpeed = speedTable[2][speedIndex];
                } else {
                    targetSpeed = speedTable[2][5] + (speedIndex - 5) * 100;
                }

                recoil = 8;
                reductionMagnitude = 0;
                switch(powerIndex) {
                    case 1:
                        reductionMagnitude = 5;
                        break;
                    case 2:
                        reductionMagnitude = 10;
                        break;
                    case 3:
                        reductionMagnitude = 15;
                        break;
                    case 4:
                        reductionMagnitude = 20;
                        break;
                    case 5:
                        reductionMagnitude = 25;
                        break;
                    case 6:
                        reductionMagnitude = 30;
                }

                Cooldown = 30 - reductionMagnitude;
                targetPos = endPos;
                distance = startPos - targetPos;
                duration = 9;
                bodySprite.play(3, 0);
                ready = true;
                // Makes drawScene use aim base 9 instead of 5 in mode 1.
                aimed = true;
                break;
            case 2:
                duration = 8;
                bodySprite.play(6, 2);
                break;
            case 3:   
                // Row 0 caps at index 5 (240) and steps by 30 beyond it, so index 6 gives 270.
                // Power only goes up to 4 here, so Cooldown runs from 20 down to 0.
                if(speedIndex <= 5) {
                    targetSpeed = speedTable[0][speedIndex];
                } else {
                    targetSpeed = speedTable[0][5] + (speedIndex - 5) * 30;
                }

                recoil = 6;
                reductionMagnitude = 0;
                switch(powerIndex) {
                    case 1:
                        reductionMagnitude = 5;
                        break;
                    case 2:
                        reductionMagnitude = 10;
                        break;
                    case 3:
                        reductionMagnitude = 15;
                        break;
                    case 4:
                        reductionMagnitude = 20;
                        break;
                }
                
                Cooldown = 20 - reductionMagnitude;
                targetPos = endPos;
                distance = startPos - targetPos;
                duration = 5;
                bodySprite.play(7, 2);
                ready = true;
                break;
            case 4:
                duration = 5;
                bodySprite.play(9, 0);
                ready = true;
                break;
            case 5:   
                bodySprite.play(11, 2);
                // While mode stays 5, drawScene leaves ready false and makes no aim-action
                // changes.
                ready = false;
                break;
            case 6: 
            	// Fixed speed and recoil with no cooldown; speedIndex and powerIndex are ignored.
            	targetSpeed = 500;
                recoil = 20;
                Cooldown = 0;
                targetPos = endPos;
                distance = startPos - targetPos;
                duration = 8;
                ready = true;
                bodySprite.play(11, 2);
		}
		
    }
}
