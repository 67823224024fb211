/*
 * Loads three lookup tables and a set of images for one sprite, then steps through and draws one
 * action at a time. play picks an action row and a play mode, and rewinds to frame 0. tick moves
 * to the next frame once the current frame's hold time has passed, and the play mode decides what
 * happens after the last frame. draw reads the current frame id and draws each placement of that
 * frame from its slice's image slot, at posX, posY plus the placement offset. The loading
 * constructors differ in how they fill an image array; most load a slot only while it is still
 * null, so an array shared between sprites is loaded once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays actions built from three tables loaded under one path. An action row lists frames as {hold
 * ticks, frame id}. A frame row lists placements as {slice id, dx, dy, value passed to
 * GameUtil.drawRegion}. A slice row starts with the image slot it is cut from, and its other four
 * values go to GameUtil.drawRegion.
 */
public final class Animation extends SpriteBase {
    /**
     * Indexed as [action][frame], giving {hold ticks, frame id}; tick reads index 0 and draw reads
     * index 1.
     */
    public short[][][] actionTable;
    /**
     * In tick: 0 loops, flagging finished at the wrap; 1 holds the current frame; 2 stops on the
     * last frame; 3 chains into nextAction; 4 plays once and then parks at frame 0. Any other
     * value never advances.
     */
    public int playMode = 0;
    public int frameIndex = 0;
    public int actionIndex = 0;
    /**
     * Multiplies each frame's hold count in tick, so a frame held 3 ticks at speed 2 advances
     * every 6 ticks. Holds of 1 or less ignore it. It must not be 0 while any hold exceeds 1,
     * because the modulo in tick would then divide by zero.
     */
    public int speed = 1;
    /**
     * Used by mode 3 after its last frame. The default -1 is rejected by play, which then restarts
     * the current action in mode 0.
     */
    public int nextAction = -1;
    /**
     * Starts true. play clears it, and modes 0, 2 and 4 set it when they reach the end.
     */
    public boolean finished = true;
    public boolean paused = false;
    public boolean mirrored = false;
    public boolean looping = false;
    public int holdCount = 0;
    public boolean visible;
    public int elapsed;
    public int scaleX = 100;
    public int scaleY = 100;
    public int startX;
    public int startY;
    public int depth;
    public int[] tempBuffer = new int[20];
    public boolean hitEnabled;
    public boolean collidable;
    public boolean dirty;
    public boolean reversed;
    public short[][] sliceTable;

    public int[] offset = {0,0};
    public int lastTick;
    public int delay;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int repeatCount = 0;
    public int pendingAction;
    public boolean stopped;
    public int originX;
    public int originY;

	public short[][][] frameTable;

	public int lastFrame;
    public int[] bounds = new int[4];
	public int anchor;
    public boolean locked = false; 
    public int cycleCount = 0;
    public int[]  velocity ={0,0};    
    public int[] rect = {0,0,0,0};      
    public int[] point = {0,0};       
    public boolean blocked = false;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public boolean reverseFlag = false;
    public int lastAction = -1;

    public boolean drawBorder = false; 
    public boolean wrapped = false;
    public int tickCount = 0;    
    public int drawCount = 0;

    public Animation(Image[] images, String path, boolean useSpecific, Image[] specificImages, int spriteId) {
        sliceTable = loadSliceTable(path + "Slice.mid");
        frameTable = loadShortTable(path + "Frame.mid");
        actionTable = loadShortTable(path + "Action.mid");
        // Per sprite id: image indices to borrow from other sprite folders (-1 = use own image)
        int[][] caseTable = { {15, -1, 0, 0},{19, -1, 2},{25, 0, -1},{28, -1, -1, -1, 4},{102, -1, 2},{101, -1, 4},{105, 0, -1}
        };
        // Row k pairs with caseTable row k, and entry s is the folder for slot s. An entry is read
        // only when caseTable[k][s + 1] is not -1. For example, sprite 15 at slot 1 reads the
        // value 0 and loads "/npc/3/Img0", and sprite 28 at slot 3 loads "/gun/Img4".
        String[][] nameTable = {{"-1","/npc/3/","/npc/5/"},{"-1","/npc/Plane/"},{"/npc/0/","-1"},{"-1","-1","-1","/gun/"},{"-1","/npc/Plane/"},{"-1","/npc/startAnimation/"},{"/npc/19/"}
        };

        int imgIndex;
        int caseIndex;
        int slot;
        // With useSpecific, the last slot is kept for the shared image from specificImages[0], so
        // the loop stops one slot short of the end.
        if(useSpecific){
            for(slot = 0; slot < images.length - 1; ++slot) {
                if(images[slot] == null) {
                    for(caseIndex = 0; caseIndex < caseTable.length; ++caseIndex) {
                        if(spriteId == caseTable[caseIndex][0]) {
                            // slot < length - 1 keeps slot + 1 inside the row, so slots past the
                            // row's list, or marked -1, load from the sprite's own path.
                            if(slot < caseTable[caseIndex].length - 1 && caseTable[caseIndex][slot + 1] != -1) {
                                imgIndex = caseTable[caseIndex][slot + 1];

                                images[slot] = loadImage(nameTable[caseIndex][slot] + "Img" + imgIndex);
                            } else if(images[slot] == null) {
                                images[slot] = loadImage(path + "Img" + slot);
                            }break;
                        }
                    }

                    // Catches sprite ids not found in caseTable, and a slot still null after the
                    // borrowed load.
                    if(images[slot] == null) {
                        images[slot] = loadImage(path + "Img" + slot);
                    }
                }
            }

            // Loaded into the caller's array the first time, so every later sprite given the same
            // array reuses it.
            if(specificImages[0] == null) {
                specificImages[0] = loadImage("/npc/specific/Img0");
            }

            images[images.length - 1] = specificImages[0];
        } else {
            // Same lookup as above. The last slot is still skipped here and keeps whatever the
            // caller put there.
            for(slot = 0; slot < images.length - 1; ++slot) {
                if(images[slot] == null) {
                    for(caseIndex = 0; caseIndex < caseTable.length; ++caseIndex) {
                        if(spriteId == caseTable[caseIndex][0]) {
                            if(slot < caseTable[caseIndex].length - 1 && caseTable[caseIndex][slot + 1] != -1) {
                                imgIndex = caseTable[caseIndex][slot + 1];

                               images[slot] = loadImage(nameTable[caseIndex][slot] + "Img" + imgIndex);
                            } else if(images[slot] == null) {
                                images[slot] = loadImage(path + "Img" + slot);
                            }break;
                        }
                    }

                    if(images[slot] == null) {
                        images[slot] = loadImage(path + "Img" + slot);
                    }
                }
            }
        }

    }

    /**
     * Same as the first constructor without the borrowing table: each null slot except the last
     * loads from path + "Img" + slot.
     */
    public Animation(Image[] images, String path, boolean useSpecific, Image[] specificImages) {
        sliceTable = loadSliceTable(path + "Slice.mid");
        frameTable = loadShortTable(path + "Frame.mid");
        actionTable = loadShortTable(path + "Action.mid");
        int i;
        if(useSpecific) {
            for(i = 0; i < images.length - 1; ++i) {
                if(images[i] == null) {
                    images[i] = loadImage(path + "Img" + i);
                }
            }

            if(specificImages[0] == null) {
                specificImages[0] = loadImage("/npc/specific/Img0");
            }

            images[images.length - 1] = specificImages[0];
        } else {
            for(i = 0; i < images.length - 1; ++i) {
                if(images[i] == null) {
                    images[i] = loadImage(path + "Img" + i);
                }
            }
        }

    }

    public Animation() {}

    /**
     * Fills every null slot, the last one included, from path.
     */
    public Animation(Image[] images, String path) {
        sliceTable = loadSliceTable(path + "Slice.mid");
        frameTable = loadShortTable(path + "Frame.mid");
        actionTable = loadShortTable(path + "Action.mid");

        for(int i = 0; i < images.length; ++i) {
            if(images[i] == null) {
                images[i] = loadImage(path + "Img" + i);
            }
        }

    }

    /**
     * Builds its own four-slot array and loads every slot without checking for null. It assigns
     * images itself, whereas the other loading constructors fill the array they are given.
     */
    public Animation(String path) {
        images = new Image[4];

        for(int i = 0; i < images.length; ++i) {
            images[i] = loadImage(path + "Img" + i);
        }

        sliceTable = loadSliceTable(path + "Slice.mid");
        frameTable = loadShortTable(path + "Frame.mid");
        actionTable = loadShortTable(path + "Action.mid");
    }

    /**
     * Shares the three table arrays by reference, so both objects play the same data with separate
     * playback state. No images are loaded.
     */
    public Animation(Animation other) {
        sliceTable = other.sliceTable;
        frameTable = other.frameTable;
        actionTable = other.actionTable;
    }

    /**
     * Resets an out-of-range frameIndex to 0, except in mode 1, where it is left as is and draw's
     * catch ends the draw on a failed lookup.
     */
    private void checkFrameIndex() {
        if (this.frameIndex < 0 || this.frameIndex >= this.actionTable[this.actionIndex].length)
        {
            if(this.playMode == 1) {
                return;
            }

            System.out.print("freamIndexOutOfTheArrary : " + this.frameIndex);
            this.frameIndex = 0;
        }

        // Only prints a message; draw carries on afterwards.
        if(this.frameTable == null) {
            System.out.print("The FrameArrary didn\'t be init!");
        }
    }

    public final void draw(Image[] images, String path, Graphics g) {
        checkFrameIndex();

        short frame;
        try {
            // Any lookup failure here, such as an index left out of range in mode 1, skips drawing
            // for this call.
            frame = this.actionTable[this.actionIndex][this.frameIndex][1];
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }

        for(int i = 0; i < this.frameTable[frame].length; ++i) {
            short slice = this.frameTable[frame][i][0];

            // Slice images load on first use and are stored back into the caller's array, so later
            // draws skip the load.
            if( images[sliceTable[slice][0]] == null) {
                images[sliceTable[slice][0]] = loadImage(path+"Img" , sliceTable[slice][0]);
            }

            // The placement's dx and dy offset the sprite position. The slice's four values, the
            // constant 20 and the placement's fourth value are passed on unchanged.
            GameUtil.drawRegion(g,posX + this.frameTable[frame][i][1], posY + this.frameTable[frame][i][2], images[sliceTable[slice][0]], sliceTable[slice][1], sliceTable[slice][2], sliceTable[slice][3], sliceTable[slice][4], 20, this.frameTable[frame][i][3], 0);
         
        }

    }

    /**
     * tickCounter counts every call. The frame moves on when its hold is 1 or less, or when the
     * counter is a multiple of hold × speed. For example, hold 3 at speed 2 advances at counts 6,
     * 12 and so on. play does not reset the counter, so the first wait after a switch can be
     * shorter than a full hold.
     */
    public final void tick() { 
    	this.tickCounter++;
        if(actionTable[this.actionIndex][this.frameIndex][0] <= 1 || this.tickCounter % (actionTable[this.actionIndex][this.frameIndex][0] * this.speed) == 0){
        	switch(this.playMode) {
                // Loop: on the last frame, sets finished and wraps to frame 0. The next advance
                // clears finished again.
                case 0:
                    if(this.frameIndex <  actionTable[this.actionIndex].length - 1) {
                        ++this.frameIndex;
                        this.finished = false;
                        return;
                    } else {
                        this.finished = true;
                        this.frameIndex = 0;
                        return;
                    }
                case 1:
                    return;
                // Hold last: stays on the final frame with finished set.
                case 2:
                    if(this.frameIndex <  actionTable[this.actionIndex].length - 1) {
                        ++this.frameIndex;
                        this.finished = false;
                        return;
                    } else {
                        this.finished = true;
                        return;
                    }
                // Chain: after the last frame, calls play with nextAction in mode 0, which also
                // clears finished.
                case 3:
                    if(this.frameIndex <  actionTable[this.actionIndex].length - 1) {
                        ++this.frameIndex;
                    } else {
                        this.play(this.nextAction, 0);
                    }

                    return;
                // Once: advances only while finished is false. At the end, and on every later
                // tick, it sets frame 0 with finished true, then falls into the empty default.
                case 4:
                    if(this.frameIndex <  actionTable[this.actionIndex].length - 1 && !this.finished) {
                        ++this.frameIndex;
                        this.finished = false;
                        return;
                    }

                    this.frameIndex = 0;
                    this.finished = true;
                default:
                    break;
	        }
        }
    }

    /**
     * An out-of-range action only prints a message and keeps actionIndex, but mode, frame and
     * finished are still reset, so the current action restarts.
     */
    public final void play(int action, int mode) {
        if(action >= 0 && action < actionTable.length) {
            this.actionIndex = action;
        } else {
            System.out.println("Have No ActionNum!" + action + " action3D.length:" + actionTable.length);
        }

        this.playMode = mode;
        this.frameIndex = 0;
        this.finished = false;
    }

    /**
     * Sets only originX and originY. draw positions from posX and posY, so this does not move what
     * is drawn.
     */
    public final void setOrigin(final int posX, final int posY) {
        originX = posX;
        originY = posY;
    }
}
