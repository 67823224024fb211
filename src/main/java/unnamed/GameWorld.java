/*
 * Holds all game state and runs it as a state machine keyed by an int screen number. The
 * constructor loads the save and enters screen 0. After that the game loop calls update once a
 * frame to take the key flags and advance the current screen, and paint to hand drawing to the
 * canvas method for that screen. Screens change only through setState, which rebuilds the stack of
 * UI layers read from /uidata files; those layers report picks and soft keys back through onResult
 * and onSoftKey. prepareStage builds a stage from LevelData, updatePlay runs it, and save and load
 * keep progress in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import billing.OperatorBilling;

/**
 * The game's state machine and everything the canvas paints. Keys arrive on the UI thread as
 * flags and are taken by update on the game loop thread: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16,
 * LSOFT 32, RSOFT 64, key 0 128, key 1 256.
 */
public final class GameWorld implements MenuListener, SoftKeyHandler {
    /**
     * KEY_0 and KEY_1 sit above the seven flags 1 to 64. The loop at the end of update only passes
     * flags up to 64 to the top menu, so these two never reach a menu.
     */
    public static final int KEY_0 = 128;
    public static final int KEY_1 = 256;

    /**
     * Set while a full-screen animation plays, which the canvas overlay would cover.
     */
    public static boolean hideOverlay;
    /**
     * The folder of each frame set; frameData holds its images.
     */
    public static String[] frameSets = new String[28];
    /**
     * The folder of each enemy type; actorFrames holds its images.
     */
    public static String[] actorFrameSets = new String[31];

    static {
        // Set 4 reads /npc/specific/, set 13 /title/, set 20 /about/, and every other index /ui/.
        // Sets that share /ui/ still get their own frameData slot and their own cached table.
        for (int i = 0; i < frameSets.length; i++) {
            frameSets[i] = i == 4 ? "/npc/specific/" : i == 13 ? "/title/" : i == 20 ? "/about/" : "/ui/";
        }
        // Enemy type i reads its frames from "/npc/" + i + "/"; type 7, for example, uses /npc/7/.
        for (int i = 0; i < actorFrameSets.length; i++) {
            actorFrameSets[i] = "/npc/" + i + "/";
        }
    }

    public GameCanvas canvas;
    /**
     * state is the screen number that both update and paint switch on. subState splits screen 20
     * into play (1) and the steps after a stage that updateProgress handles.
     */
    public int state;
    public int subState;
    /**
     * counters[0] counts the frames of the current screen.
     */
    public int[] counters = new int[20];
    /**
     * keys collects presses since the last takeKeys and is cleared by it, so each press is seen
     * once. keysHeld is set on press and cleared on release, and updatePlay reads it directly for
     * movement.
     */
    public int keys;
    public int keysHeld;
    /**
     * The screen that the shop, help, about and exit screens go back to on their right soft key;
     * it is set to 18 or 52 before one of them opens.
     */
    public int returnState = 18;
    public boolean musicOn;
    public Player music;

    /**
     * Fixed slots, each replaced by showSprite. 0 is the intro, title, chapter cursor or hit mark;
     * 4 the money pickup; 9 the clear sign; 12 to 15 the direction hints; 43 to 47 the weapon
     * slots and their marker; 50 to 53 the map arrows; 76+n and 90+n enemy n's attack and hit
     * effects.
     */
    public Animation[] sprites = new Animation[99];
    /**
     * The constructor gives each set a one-element array before any Animation is made from it.
     */
    public Image[][] frameData = new Image[frameSets.length][];
    /**
     * Filled lazily by frameSet, so all sprites of a set share one table.
     */
    private Animation[] frameSetTables = new Animation[frameSets.length];
    public Image[][] actorFrames = new Image[actorFrameSets.length][];
    /**
     * actorTypes[p] holds the LevelData group rows behind actors[p], index for index. Row fields
     * are: 0 type, 1 row, 2 kind, 3 health, 4 map x, 5 y, 6 attack damage.
     */
    public int[][][] actorTypes = {new int[0][], new int[0][], new int[0][]};
    /**
     * actors[1] are the enemies that get targeted, hit and counted for the clear; rows 0 and 2 are
     * drawn and moved but never hit.
     */
    public Actor[][] actors = {new Actor[0], new Actor[0], new Actor[0]};
    public Actor[] layerItems = new Actor[0];
    public Actor[] layerEffects = new Actor[0];
    public Actor[] drops = new Actor[0];
    /**
     * The one image in /npc/specific/ that the drops and the last image slot of the enemies share.
     */
    public Image[] specificImage = new Image[1];
    public Slingshot player;
    public Image[][] playerFrames = new Image[2][1];
    public String[] playerFrameSets = {"/gun/"};

    public Menu[] uiLayers = new Menu[4];
    public String[] uiPaths = new String[4];
    public int layerCount;

    /**
     * loadImage returns null for a missing file, so any entry of these arrays may be null.
     */
    public Image[] icons = loadImages("/icon/", 14);
    public Image[] digitImages = loadImages("/num/", 12);
    public Image[] ammoDigits = loadImages("/ammo/", 11);
    public Image[] menuImages = loadImages("/menu/", 8);
    public Image[] shopImages = loadImages("/shop/", 28);
    public Image[] mapNodeImages = loadImages("/node/", 24);
    public Image[] selectImages = loadImages("/select/", 22);
    public Image selectCursor = loadImage("/select/cursor.png");
    public Image[] storyImages = loadImages("/story/", 6);
    public Image[] storyBackgrounds = {loadImage("/story/bg.png")};
    /**
     * An x, y pair for each of the 22 select images. moveChapterCursor sets every pair to -100
     * first, so only the images it places appear on screen.
     */
    public int[] selectPositions = new int[44];
    public int selectedChapter;
    public int cursorX;
    public int cursorY;

    public TileMap[] maps = {new TileMap()};
    /**
     * Each map index is loaded once in prepareStage and then kept. In row 0, entry [0] times entry
     * [2] gives the map width in pixels and [1] times [2] the height.
     */
    public short[][][] mapTiles = new short[3][][];
    public Image[] mapImages = new Image[3];
    public int mapIndex;
    /**
     * mapScroll[0] is the shake offset. An attack sets it to 4, and each play frame swaps its sign
     * and halves it: 4, -2, 1, 0.
     */
    public int[] mapScroll = {0, 0};
    /**
     * Picked by backgroundIndex = 1 + mapIndex % 2, so entry 0 is in use only before the first
     * stage.
     */
    public int[] backgroundColors = {0x000000, 0x6fa8dc, 0x38761d};
    public int backgroundIndex;
    public boolean flashScreen;

    /**
     * [1] is the chapter and [2] the node in it; stageRow reads LevelData.stages[chapter * 25 +
     * node].
     */
    public int[] stagePos = {0, 0, 0};
    /**
     * Per chapter, the nodes that are open, bit n for node n; a chapter with none is locked.
     */
    public int[] openNodes = new int[LevelData.stages.length / 25];
    public int[][] mapNodes = new int[0][];
    public int selectedNode;
    public int battleMode;
    public int sceneId;
    public int stageType;
    public boolean specialMode;
    public int[] challengeInfo = {0};
    public int hp = 300;
    public int maxHp = 300;
    public boolean healing;
    public int[] healAnim = {0};
    /**
     * An attack by an enemy of kind 1 sets [0] to 1 and [1] to 30; prepareStage clears both.
     */
    public int[] poisonState = {0, 0};
    public int money;
    /**
     * buy raises upgrades[i] and copies the new level into itemLevels[i]. Level 0 adds 5 damage
     * per level, levels 1 and 2 go to the shot, and level 8 turns on the buff that doubles damage.
     */
    public int[] upgrades = new int[9];
    public int[] itemLevels = new int[9];
    /**
     * inventory[4] counts heal items: 2 in a new game, plus one per heal bought.
     */
    public int[] inventory = new int[5];
    /**
     * The weapon id in each of the four slots, or -1 when the slot is empty. buy keeps slot 3 for
     * weapon 3.
     */
    public int[] skillSlots = {0, -1, -1, -1};
    /**
     * Per row of the shop's weapon tab, the slot its weapon sits in, or -1.
     */
    public int[] skillState = {-1, -1, -1, -1};
    public int currentSlot;
    /**
     * The enemy, actors[1][target], that LEFT and RIGHT pick and the shots go to.
     */
    public int target;
    /**
     * Two entries per weapon w: [2w] is the loaded clip and [2w+1] the reserve. A new game starts
     * weapon 0 at 12 loaded and 96 in reserve.
     */
    public int[] ammoCounts = new int[14];
    public int primaryAmmo;
    public int secondaryAmmo;
    /**
     * [0] is the charge and [1] the full mark. prepareStage sets the mark to 40, so weapon 3 can
     * fire 40 frames after the stage starts or after its last shot.
     */
    public int[] chargeState = {0, 1};
    public int[] hitFlags = new int[9];
    /**
     * One row per enemy: [0] frames left, or -1 for none; [1] x; [2] y, rising one pixel a frame;
     * [6] the damage shown.
     */
    public int[][] damageNumbers = new int[0][];
    /**
     * Two lists of twelve bits, each {x, y, dx, dy, life}; an x of -1 marks a free bit.
     */
    public int[][][] debris = {new int[0][], new int[0][]};
    public boolean showBuff;
    public boolean buffOverride;
    public int hintTimer;
    public int[] tipCount = {0};
    /**
     * [0] and [1] are the focused row of each tab, [2] and [3] the first row shown on each tab,
     * and [4] the open tab (0 weapons, 1 items).
     */
    public int[] shopState = new int[5];
    public int[] shopPositions = new int[20];

    public boolean showSkipHint;
    public int scrollStep = 2;
    public int scrollDelay = 10;
    public int[] textScroll = {0, 0};
    public boolean tickerActive;
    public int tickerTime;
    public int tickerSpeed = 4;
    /**
     * While the ticker runs, updatePlay moves [1] left by tickerSpeed every frame.
     */
    public int[] tickerPositions = {176, 176};
    public boolean[] tickerReset = {true, true};

    public boolean inStory;
    public int storyId;
    /**
     * -1 means no page is open; a story's pages run from 0 to its page count minus 1.
     */
    public int storyPage = -1;
    public int storyImageIndex;
    /**
     * update writes 1 when the last cutscene ends and 2 on FIRE at step 5. It reads 5 and 6 as the
     * points where FIRE goes on, and 0 as an ordinary story.
     */
    public int endingStep;

    public GameWorld(GameCanvas canvas) {
        this.canvas = canvas;
        // The frameData slots must exist before the first frameSet call below, because building a
        // set's tables reads them.
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = new Image[1];
        }
        for (int i = 0; i < sprites.length; i++) {
            // Placeholder sprites, so setState can hide every slot without null checks.
            sprites[i] = new Animation(frameSet(12));
        }
        player = new Slingshot(playerFrames, playerFrameSets[0], true);
        // A save, if there is one, is loaded before the first screen; without one, the starting
        // field values stay.
        load();
        setState(0);
    }

    public static Image loadImage(String path) {
        // Image.createImage throws for a missing resource. Any failure is printed and turned into
        // null, so callers must allow for empty slots.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("No image " + path);
            return null;
        }
    }

    private static Image[] loadImages(String folder, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = loadImage(folder + i + ".png");
        }
        return images;
    }

    /**
     * The tables of frame set k, loaded once and shared by the sprites made from it.
     */
    private Animation frameSet(int k) {
        if (frameSetTables[k] == null) {
            frameSetTables[k] = new Animation(frameData[k], frameSets[k]);
        }
        return frameSetTables[k];
    }

    private void showSprite(int i, int set, int action, int x, int y) {
        // A fresh Animation on the shared tables replaces whatever the slot held before; play
        // starts the given action with mode 0.
        sprites[i] = new Animation(frameSet(set));
        sprites[i].play(action, 0);
        sprites[i].setPosition(x, y);
        sprites[i].visible = true;
    }

    /**
     * Enters a screen: its frame count and the canvas's animation restart, the other screens'
     * sprites are hidden, and its UI layer, if any, replaces the layers.
     */
    public void setState(int newState) {
        state = newState;
        counters[0] = 0;
        canvas.animTick = 0;
        // The intro, the game-over animation and the last cutscene fill the screen.
        hideOverlay = newState == 2 || newState == 61 || newState == 66;
        // Hiding every slot means each screen shows only the sprites its case turns on.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].visible = false;
        }
        // The stack is emptied so a screen's own layer always sits at index 0. Screens without a
        // case below, such as loading (19) and the blinds (17, 59, 63), run with no layer.
        while (layerCount > 0) {
            popLayer();
        }
        switch (newState) {
            case 2:
            case 66:
                // The intro's animation also plays as the last cutscene.
                sprites[0] = new Animation("/npc/startAnimation/");
                sprites[0].setPosition(88, 104);
                // update leaves the intro when this animation reports finished or key 0 is
                // pressed.
                sprites[0].play(0, 2);
                break;
            case 18:
                endingStep = 0;
                inStory = false;
                if (specialMode) {
                    // Out of a challenge, the saved progress again.
                    specialMode = false;
                    // load changes nothing when there is no save, so in that case the challenge's
                    // gear stays.
                    load();
                }
                pushLayer("/uidata/main.uid");
                showSprite(0, 13, 0, 88, 8);
                showSprite(1, 13, 1, 88, 30);
                break;
            case 53:
                pushLayer("/uidata/help.uid");
                break;
            case 54:
                pushLayer("/uidata/about.uid");
                for (int i = 2; i <= 16; i++) {
                    // Fifteen credit lines, 14 pixels apart, start just below the clip area;
                    // update moves them up one pixel a frame.
                    showSprite(i, 20, 0, 88, canvas.clipTop + canvas.clipHeight + (i - 2) * 14);
                }
                break;
            case 55:
                pushLayer("/uidata/exit.uid");
                break;
            case 20:
                pushLayer("/uidata/hud.uid");
                showStageSprites();
                // subState is still 5 or 6 only when play had reached the choice of direction or
                // the map before the pause.
                if (subState == 5 || subState == 6) {
                    // Back from the pause menu: the choice of direction again.
                    subState = 5;
                    showDirections();
                }
                break;
            case 52:
                pushLayer("/uidata/pause.uid");
                break;
            case 57:
                pushLayer("/uidata/clear.uid");
                showSprite(27, 9, 0, 88, 100);
                break;
            case 61:
                showSprite(0, 26, 0, 88, 104);
                break;
            case 62:
                pushLayer("/uidata/over.uid");
                break;
            case 65:
                if (endingStep == 0) {
                    pushLayer("/uidata/story.uid");
                }
                break;
            case 56:
                pushLayer("/uidata/challenge.uid");
                break;
            case 60:
                pushLayer("/uidata/select.uid");
                // The cursor starts on the current chapter; a move of 0 lays out the images
                // without moving it.
                selectedChapter = stagePos[1];
                moveChapterCursor(0);
                break;
            case 64:
                pushLayer("/uidata/shop.uid");
                // The shop layer has to be pushed first, because moveShopFocus writes to the top
                // layer.
                moveShopFocus(0);
                break;
            default:
                break;
        }
    }

    /**
     * The stage's own sprites: its effect, the weapon slots with the current one marked, and the
     * heal item.
     */
    private void showStageSprites() {
        // prepareStage runs on the loading screen, which has no layer. setState(20) pushes the HUD
        // and calls this again, and then the slot labels exist.
        if (layerCount == 0) {
            // Still loading: the stage's screen shows them.
            return;
        }
        int effect = stageRow()[6];
        if (battleMode == 2 || effect > 0) {
            // Battle mode 2 uses set 24; otherwise effect e uses set 21 + e, so effect 1 uses set
            // 22.
            showSprite(86, battleMode == 2 ? 24 : 21 + effect, 0, 88, 70);
        }
        for (int i = 0; i < skillSlots.length; i++) {
            if (skillSlots[i] >= 0) {
                // hud.uid must hold items named label0 to label3; their positions place the slot
                // sprites.
                MenuItem label = uiLayers[0].find("label" + i);
                showSprite(43 + i, 12, 0, label.posX, label.posY);
            }
        }
        markSlot();
        showSprite(7, 12, 0, 12, 170);
        // Poison and the buff show by the hp bar, the empty clip's hint in the middle.
        sprites[87].setPosition(60, 180);
        sprites[73].setPosition(60, 164);
        sprites[74].setPosition(88, 120);
    }

    private void markSlot() {
        MenuItem label = uiLayers[0].find("label" + currentSlot);
        showSprite(47, 12, 1, label.posX, label.posY);
    }

    private int[] stageRow() {
        // For example, chapter 1 node 3 reads row 1 * 25 + 3 = 28.
        return LevelData.stages[stagePos[1] * 25 + stagePos[2]];
    }

    public void update() {
        // The keys are taken once, at the start of the frame, so the screen and the menu loop
        // below see the same presses.
        int pressed = takeKeys();
        counters[0]++;
        switch (state) {
            case 0:
                // The splash lasts 20 frames.
                if (counters[0] > 20) {
                    setState(1);
                }
                return;
            case 1:
                // The left soft key starts the music and the right one skips it; both go on to the
                // intro.
                if ((pressed & 32) != 0) {
                    startMusic();
                    setState(2);
                } else if ((pressed & 64) != 0) {
                    setState(2);
                }
                return;
            case 2:
                sprites[0].tick();
                // The skip hint blinks: it shows for 5 frames out of every 10.
                showSkipHint = counters[0] % 10 < 5;
                if ((pressed & KEY_0) != 0 || sprites[0].finished) {
                    setState(18);
                }
                return;
            case 19:
                // The stage is built on the first loading frame, and the blinds follow from frame
                // 25.
                if (counters[0] == 1) {
                    tipCount[0]++;
                    subState = 0;
                    prepareStage();
                } else if (counters[0] >= 25) {
                    setState(17);
                }
                return;
            case 17:
            case 59:
            case 63:
                // The blinds close, then open on the next screen.
                if (counters[0] == 10) {
                    canvas.animTick = 0;
                } else if (counters[0] >= 17 && state == 17) {
                    // setState comes first so the HUD layer is in place before startPlay starts a
                    // story over it.
                    setState(20);
                    startPlay();
                } else if (counters[0] >= 17) {
                    setState(state == 59 ? 57 : 18);
                }
                return;
            case 57:
                // FIRE on the clear screen opens chapter select.
                if ((pressed & 16) != 0) {
                    setState(60);
                    return;
                }
                break;
            case 61:
                sprites[0].tick();
                if (counters[0] >= 20) {
                    setState(62);
                }
                return;
            case 65:
                if (endingStep > 0) {
                    // A typed page turns static by itself; FIRE then types the next, or ends.
                    if ((pressed & 16) != 0 && endingStep == 5) {
                        endingStep = 2;
                    } else if ((pressed & 16) != 0 && endingStep == 6) {
                        setState(18);
                    }
                    return;
                }
                // layerCount must be 1, so FIRE turns no page while the skip confirmation lies on
                // top.
                if ((pressed & 16) != 0 && layerCount == 1) {
                    turnPage();
                }
                break;
            case 66:
                sprites[0].tick();
                if (sprites[0].finished) {
                    // With endingStep above 0, setState(65) pushes no story layer, and the first
                    // branch of screen 65 handles FIRE.
                    endingStep = 1;
                    storyId = 1;
                    storyPage = -1;
                    setState(65);
                }
                return;
            case 18:
                // Key 0 on the main menu opens the shop, which returns to the menu.
                if ((pressed & KEY_0) != 0) {
                    returnState = 18;
                    setState(64);
                    return;
                }
                break;
            case 60:
                // The mask 12 matches LEFT or RIGHT; if both are pressed, LEFT wins.
                if ((pressed & 12) != 0) {
                    moveChapterCursor((pressed & 4) != 0 ? -1 : 1);
                } else if ((pressed & 16) != 0) {
                    // Choosing another chapter starts again at node 0, and node 0 plays the
                    // chapter's story before loading; any other node loads at once.
                    if (selectedChapter != stagePos[1]) {
                        stagePos[1] = selectedChapter;
                        stagePos[2] = 0;
                    }
                    if (stagePos[2] == 0) {
                        startChapterStory();
                    } else {
                        setState(19);
                    }
                    return;
                }
                break;
            case 64:
                updateShop(pressed);
                break;
            case 20:
                // During play, a story over the HUD takes FIRE first. subState 1 is active play,
                // and every other subState is a step after the stage.
                if (inStory) {
                    if ((pressed & 16) != 0 && layerCount == 1) {
                        turnPage();
                    }
                } else if (subState == 1) {
                    updatePlay(pressed);
                } else {
                    updateProgress(pressed);
                }
                break;
            case 54:
                for (int i = 2; i <= 16; i++) {
                    // A line that rises past 14 pixels above the clip moves down 15 * 14 = 210
                    // pixels, the height of all fifteen lines, so the credits loop.
                    if (--sprites[i].posY < canvas.clipTop - 14) {
                        sprites[i].posY += 15 * 14;
                    }
                }
                break;
            default:
                break;
        }
        // Each pressed flag from 1 to 64 goes to the current top layer, lowest flag first. The
        // count is checked again on each pass because a key can pop layers. A screen that returned
        // above skips this loop.
        for (int flag = 1; flag <= 64 && layerCount > 0; flag <<= 1) {
            if ((pressed & flag) != 0) {
                uiLayers[layerCount - 1].handleKey(flag);
            }
        }
    }

    /**
     * Paints the world of the current screen into the canvas's buffer.
     */
    public void paint(Graphics g) {
        // The loading screen (19) and the blinds screens 59 and 63 draw nothing here.
        switch (state) {
            case 0:
                canvas.paintSplash(g);
                break;
            case 1:
                canvas.paintMusicPrompt(g);
                break;
            case 2:
                canvas.paintIntro(g);
                break;
            case 17:
            case 52:
                canvas.paintMapOnly(g);
                break;
            case 18:
                canvas.paintGrayPanel(g);
                break;
            case 20:
                canvas.paintGame(g);
                break;
            case 53:
                canvas.paintGrayPage(g);
                break;
            case 54:
                canvas.paintScrollSprites(g);
                break;
            case 55:
                canvas.paintGrayFilled(g);
                break;
            case 56:
                canvas.paintGrayFrame(g);
                break;
            case 57:
                canvas.paintSpriteScreen(g);
                break;
            case 60:
                canvas.paintGrayView(g);
                break;
            case 61:
                canvas.paintSingleAnimation(g);
                break;
            case 62:
                canvas.paintRedOnGray(g);
                break;
            case 64:
                canvas.paintBrownScreen(g);
                break;
            case 65:
                canvas.paintStoryImages(g);
                break;
            case 66:
                canvas.paintAnimation(g);
                break;
            default:
                break;
        }
    }

    /**
     * This is synchronized with the key handlers on the UI thread, so no press can land between
     * the read and the clear.
     */
    private synchronized int takeKeys() {
        int pressed = keys;
        keys = 0;
        return pressed;
    }

    public synchronized void handleKeyPressed(int keyCode) {
        int flag = keyFlag(keyCode);
        // The flag goes into both sets: keys keeps it until the next frame even after release, and
        // keysHeld keeps it until release.
        keys |= flag;
        keysHeld |= flag;
    }

    public synchronized void handleKeyReleased(int keyCode) {
        keysHeld &= ~keyFlag(keyCode);
    }

    private int keyFlag(int keyCode) {
        // Specific codes are checked first: the soft keys -6 (left) and -7 (right), then the
        // keypad digits. Any other code falls through to the canvas's game action, and an unknown
        // one gives 0.
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case Canvas.KEY_NUM0:
                return KEY_0;
            case Canvas.KEY_NUM1:
                return KEY_1;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM5:
                return 16;
            default:
                break;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Called when the canvas leaves the screen.
     */
    public void pause() {
        // Only play goes to the pause screen; other screens keep running.
        if (state == 20) {
            setState(52);
        }
    }

    /**
     * Starts a new game: the first chapter's story, then its first stage.
     */
    public void newGame() {
        resetGame();
        startChapterStory();
    }

    private void startChapterStory() {
        // setState(65) comes first: it pushes the story layer, and with inStory false, startStory
        // opens the chapter's story at page 0.
        setState(65);
        startStory(LevelData.chapterStories[stagePos[1]]);
    }

    /**
     * Play begins, after the stage's story if it has one (not in a challenge).
     */
    private void startPlay() {
        // subState 1 is active play. A story shown over the stage leaves play running underneath,
        // with update sending FIRE to the pages.
        subState = 1;
        int story = stageRow()[7];
        if (story >= 0 && !specialMode) {
            inStory = true;
            startStory(story);
        }
    }

    /**
     * The story screen starts a story at its picture, page 0; over a stage it starts at page 1.
     */
    private void startStory(int id) {
        storyId = id;
        storyPage = inStory ? 1 : 0;
        // A story row is {id, page count, first image, ...}.
        storyImageIndex = story()[2];
        startPage();
    }

    private int[] story() {
        int i = 0;
        // The id has to be present in LevelData.stories, because the search has no end check.
        while (LevelData.stories[i][0] != storyId) {
            i++;
        }
        return LevelData.stories[i];
    }

    /**
     * A page starts its reveal, captions, shake and slide-in over.
     */
    private void startPage() {
        canvas.animTick = 0;
        textScroll[1] = 0;
        // The page's timers restart; counters[16] starts at 20 for story 51 and at 12 for every
        // other story.
        counters[6] = 0;
        counters[16] = storyId == 51 ? 20 : 12;
    }

    private void turnPage() {
        // With three pages, FIRE on page 2 makes storyPage 3, which is not below 3, so the story
        // ends.
        if (++storyPage < story()[1]) {
            startPage();
        } else {
            endStory();
        }
    }

    /**
     * The end of a story, read or skipped: play goes on, or the chapter's stage loads.
     */
    private void endStory() {
        storyPage = -1;
        // Over a stage, the story's layers are popped down to the HUD and play continues. From the
        // story screen, the stage loads.
        if (inStory) {
            inStory = false;
            while (layerCount > 1) {
                popLayer();
            }
        } else {
            setState(19);
        }
    }

    private void setSubState(int newSubState) {
        // Each subState counts its own frames from 0.
        subState = newSubState;
        counters[0] = 0;
    }

    private boolean open(int node) {
        // Bit n of the chapter's mask; for example a mask of 5 (binary 101) opens nodes 0 and 2.
        return (openNodes[stagePos[1]] >> node & 1) != 0;
    }

    /**
     * The open node next to the current one in direction d (up, down, left, right), or -1.
     */
    private int way(int d) {
        // A node row is {x, y, image, marker, up, down, left, right}, where each neighbour is a
        // node index or -1.
        int next = LevelData.chapterNodes[stagePos[1]][stagePos[2]][4 + d];
        return next >= 0 && open(next) ? next : -1;
    }

    /**
     * The chapter's nodes as the world map draws them: {x, y, image, marker, open}.
     */
    private void showNodes() {
        int[][] nodes = LevelData.chapterNodes[stagePos[1]];
        mapNodes = new int[nodes.length][];
        for (int i = 0; i < nodes.length; i++) {
            mapNodes[i] = new int[] {nodes[i][0], nodes[i][1], nodes[i][2], nodes[i][3], open(i) ? 1 : 0};
        }
    }

    /**
     * After play: the save (2), the choice of direction (5), the world map (6), the wipe into the
     * next stage (4), defeat (7) and the last boss (8).
     */
    private void updateProgress(int pressed) {
        int[] node = LevelData.chapterNodes[stagePos[1]][stagePos[2]];
        // Clearing the node with the highest index ends the chapter.
        boolean last = stagePos[2] == mapNodes.length - 1;
        switch (subState) {
            case 2:
                sprites[9].tick();
                // The clear sign plays for 15 frames before anything else happens.
                if (counters[0] < 15) {
                    return;
                }
                sprites[9].visible = false;
                if (specialMode) {
                    setState(56);
                } else if (last && stagePos[1] == openNodes.length - 1) {
                    setSubState(8);
                } else if (last) {
                    // This clear opens node 0 of the next chapter, moves there and saves. The wipe
                    // (59) then leads to the clear screen.
                    openNodes[stagePos[1] + 1] |= 1;
                    stagePos[1]++;
                    stagePos[2] = 0;
                    save();
                    setState(59);
                } else {
                    setSubState(5);
                    showDirections();
                }
                return;
            case 5:
                // Direction d tests flag 1 << d, so UP, DOWN, LEFT and RIGHT are 1, 2, 4 and 8.
                // The first pressed direction that leads to an open node wins.
                for (int d = 0; d < 4; d++) {
                    if ((pressed & 1 << d) != 0 && way(d) >= 0) {
                        goTo(way(d));
                        return;
                    }
                }
                if ((pressed & 16) != 0) {
                    // FIRE goes to the next open node in index order, wrapping around. With 5
                    // nodes and the current node 3, it tries 4, 0, 1 and 2.
                    for (int i = 1; i < mapNodes.length; i++) {
                        if (open((stagePos[2] + i) % mapNodes.length)) {
                            goTo((stagePos[2] + i) % mapNodes.length);
                            return;
                        }
                    }
                } else if ((pressed & KEY_0) != 0) {
                    setSubState(6);
                    pushLayer("/uidata/map.uid");
                    selectedNode = stagePos[2];
                    // Key 0 opens the map view, with an arrow for each neighbour of the current
                    // node, open or not.
                    for (int d = 0; d < 4; d++) {
                        sprites[50 + d] = new Animation(frameSet(12));
                        sprites[50 + d].play(2 + d, 0);
                        sprites[50 + d].visible = node[4 + d] >= 0;
                    }
                }
                return;
            case 6:
                for (int d = 0; d < 4; d++) {
                    // On the map, the selection follows neighbour links even through closed nodes,
                    // and each pressed direction applies in turn from the updated node. Only an
                    // open node can be entered.
                    int next = LevelData.chapterNodes[stagePos[1]][selectedNode][4 + d];
                    if ((pressed & 1 << d) != 0 && next >= 0) {
                        selectedNode = next;
                    }
                }
                if ((pressed & 16) != 0 && open(selectedNode)) {
                    popLayer();
                    goTo(selectedNode);
                }
                return;
            case 4:
                // Play starts after 20 frames of the wipe.
                if (counters[0] >= 20) {
                    startPlay();
                }
                return;
            case 7:
                // Defeat waits 10 frames, then plays the game-over animation.
                if (counters[0] >= 10) {
                    setState(61);
                }
                return;
            case 8:
                if (counters[0] >= 10) {
                    setState(66);
                }
                return;
            default:
                return;
        }
    }

    /**
     * The hints of the directions that lead to an open node.
     */
    private void showDirections() {
        for (int d = 0; d < 4; d++) {
            if (way(d) >= 0) {
                showSprite(12 + d, 15, d, d < 2 ? 88 : 20 + (d - 2) * 136, d == 0 ? 40 : d == 1 ? 160 : 100);
            }
        }
    }

    /**
     * Leaves the cleared stage for the node: the wipe, whose first step builds its stage.
     */
    private void goTo(int node) {
        // The direction hints (12 to 15) and the map arrows (50 to 53) are hidden for the move.
        for (int i = 12; i < 16; i++) {
            sprites[i].visible = false;
        }
        for (int i = 50; i < 54; i++) {
            sprites[i].visible = false;
        }
        stagePos[2] = node;
        setSubState(4);
    }

    /**
     * A challenge row's stage, with the new game's gear, no story and no save.
     */
    private void startChallenge(int row) {
        // A challenge row is {chapter, node, info}.
        int[] challenge = LevelData.challenges[row];
        resetGame();
        // resetGame clears specialMode, so the flag has to be set after it.
        specialMode = true;
        challengeInfo[0] = challenge[2];
        stagePos[1] = challenge[0];
        stagePos[2] = challenge[1];
        setState(19);
    }

    private void resetGame() {
        // Fresh arrays are made here; openNodes keeps its length, one entry per chapter.
        stagePos = new int[] {0, 0, 0};
        openNodes = new int[openNodes.length];
        openNodes[0] = 1;
        money = 1000;
        skillSlots = new int[] {0, -1, -1, -1};
        skillState = new int[] {-1, -1, -1, -1};
        currentSlot = 0;
        // Two entries per weapon, clip then reserve. Weapons 0, 1, 4, 6 and 7 by pair start
        // stocked; the others start at 0.
        ammoCounts = new int[] {12, 96, 8, 24, 0, 0, 0, 0, 6, 18, 0, 0, 3, 9};
        upgrades = new int[9];
        itemLevels = new int[9];
        inventory = new int[5];
        inventory[4] = 2;
        specialMode = false;
    }

    /**
     * Keeps the progress in the one record of the store "save".
     */
    public void save() {
        // The layout is money, then every int of the eight progress arrays in order. No lengths
        // are written, so load reads back by the current array lengths.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(money);
            int[][] parts = progress();
            for (int p = 0; p < parts.length; p++) {
                for (int i = 0; i < parts[p].length; i++) {
                    out.writeInt(parts[p][i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // In a new store the first addRecord gets id 1, so record 1 is the save from then on.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Not saved: " + e);
        }
    }

    /**
     * Takes the progress back from the save; false, with nothing changed, when there is none.
     */
    public boolean load() {
        try {
            // Without the create flag a missing store throws, so load returns false.
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            int[][] parts = progress();
            for (int p = 0; p < parts.length; p++) {
                // Reading goes into new arrays of the same lengths. A short or failed read throws
                // before any field is assigned, and the progress stays as it was.
                parts[p] = new int[parts[p].length];
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int saved = in.readInt();
            for (int p = 0; p < parts.length; p++) {
                for (int i = 0; i < parts[p].length; i++) {
                    parts[p][i] = in.readInt();
                }
            }
            money = saved;
            stagePos = parts[0];
            openNodes = parts[1];
            skillSlots = parts[2];
            skillState = parts[3];
            ammoCounts = parts[4];
            upgrades = parts[5];
            itemLevels = parts[6];
            inventory = parts[7];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The arrays of the progress, in the order of the save.
     */
    private int[][] progress() {
        // This order is the save format. Reordering the arrays or changing a length makes older
        // saves read into the wrong fields.
        return new int[][] {stagePos, openNodes, skillSlots, skillState, ammoCounts, upgrades, itemLevels, inventory};
    }

    /**
     * Chapter select: the cursor and sprite 0 go to the next open chapter that way. Each
     * chapter shows its image, or its locked image (12 on) while it has no open node.
     */
    private void moveChapterCursor(int step) {
        int next = selectedChapter + step;
        // Only the neighbouring chapter is checked: the cursor moves when it exists and has an
        // open node, and otherwise stays.
        if (next >= 0 && next < openNodes.length && openNodes[next] != 0) {
            selectedChapter = next;
        }
        for (int i = 0; i < selectPositions.length; i++) {
            selectPositions[i] = -100;
        }
        for (int c = 0; c < openNodes.length; c++) {
            // Chapter c is drawn at x 10 + 56c, y 80, with image c when open and 12 + c when
            // locked. A locked chapter 1, for example, puts image 13 at x 66.
            int image = openNodes[c] != 0 ? c : 12 + c;
            selectPositions[image * 2] = 10 + c * 56;
            selectPositions[image * 2 + 1] = 80;
        }
        cursorX = 22 + selectedChapter * 56;
        cursorY = 124;
        showSprite(0, 12, 0, 30 + selectedChapter * 56, 66);
    }

    /**
     * Shop: LEFT and RIGHT switch the tab, UP and DOWN move the focus over its rows, FIRE buys,
     * key 0 asks the operator's billing for money.
     */
    private void updateShop(int pressed) {
        if ((pressed & 12) != 0) {
            // LEFT or RIGHT toggles between tab 0 and tab 1.
            shopState[4] = 1 - shopState[4];
        }
        // UP moves -1 and DOWN +1; with neither pressed, the step is 0, which still lays out the
        // current tab.
        moveShopFocus((pressed & 1) != 0 ? -1 : (pressed & 2) != 0 ? 1 : 0);
        if ((pressed & 16) != 0) {
            buy(shopState[4], shopState[shopState[4]]);
        }
        // Key 0 adds 1000 money only when OperatorBilling.pay reports success.
        if ((pressed & KEY_0) != 0 && OperatorBilling.pay("money")) {
            money += 1000;
        }
    }

    /**
     * shopState[tab] is the focused row of the tab, shopState[2 + tab] the first of the four rows
     * shown; the focused row stands out to the right.
     */
    private void moveShopFocus(int step) {
        int tab = shopState[4];
        int rows = tab == 0 ? LevelData.shopWeapons.length : LevelData.shopItems.length;
        // The focused row is clamped to the tab's rows.
        int row = Math.max(0, Math.min(rows - 1, shopState[tab] + step));
        shopState[tab] = row;
        // The first row shown is kept between row - 3 and row, so the focused row stays among the
        // four rows shown. For example, moving the focus from 3 to 4 with the first row at 0 gives
        // max(1, min(4, 0)) = 1.
        shopState[2 + tab] = Math.max(row - 3, Math.min(row, shopState[2 + tab]));
        for (int i = 0; i < rows; i++) {
            // The focused row sits 10 pixels further right, and each row is 32 pixels below the
            // one before it, counted from the first row shown.
            shopPositions[i * 2] = i == row ? 24 : 14;
            shopPositions[i * 2 + 1] = 36 + (i - shopState[2 + tab]) * 32;
        }
        uiLayers[layerCount - 1].selected = tab;
        uiLayers[layerCount - 1].setState(0);
    }

    /**
     * Buys the row of the tab when money covers its price and it is for sale: a weapon not yet
     * owned opens a slot (the charge weapon the last, the others the first free one or the
     * third, whose weapon it replaces); an item raises its level up to 4, the heal item adds one.
     */
    private void buy(int tab, int row) {
        // A weapon's price is indexed by its row. An item's price is indexed by shopItems[row][0],
        // and its item id, -1 for the heal, is shopItems[row][1].
        int price = tab == 0 ? LevelData.shopPrices[0][row] : LevelData.shopPrices[1][LevelData.shopItems[row][0]];
        int item = tab == 0 ? LevelData.shopWeapons[row] : LevelData.shopItems[row][1];
        // Nothing happens without a price, without enough money, for a weapon already in a slot,
        // or for an item already at level 4. The heal has no cap.
        if (price < 0 || money < price || tab == 0 && skillState[row] >= 0 || tab == 1 && item >= 0 && upgrades[item] >= 4) {
            return;
        }
        money -= price;
        if (tab == 0) {
            // Weapon 3 always takes slot 3. Any other weapon takes slot 1 while it is empty and
            // slot 2 after that, so a third weapon bought replaces the one in slot 2.
            int slot = item == 3 ? 3 : skillSlots[1] < 0 ? 1 : 2;
            // The row whose weapon held that slot is cleared, so that weapon can be bought again.
            for (int r = 0; r < skillState.length; r++) {
                if (skillState[r] == slot) {
                    skillState[r] = -1;
                }
            }
            skillSlots[slot] = item;
            skillState[row] = slot;
            // The new weapon gets a full clip and three clips in reserve; a clip of 6, for
            // example, gives 6 and 18.
            ammoCounts[item * 2] = LevelData.weapons[item][1];
            ammoCounts[item * 2 + 1] = LevelData.weapons[item][1] * 3;
        } else if (item < 0) {
            inventory[4]++;
        } else {
            itemLevels[item] = ++upgrades[item];
        }
        // Purchases in a challenge are not saved.
        if (!specialMode) {
            save();
        }
    }

    /**
     * Builds the stage at stagePos: its map, its things from their group, its kind and the gun.
     */
    public void prepareStage() {
        // A stage row is {map, group, ?, battle mode, scene, stage type, effect, story}.
        int[] stage = stageRow();
        mapIndex = stage[0];
        if (mapTiles[mapIndex] == null) {
            mapTiles[mapIndex] = SpriteBase.loadSliceTable("/map/" + mapIndex + ".mid");
            mapImages[mapIndex] = loadImage("/map/" + mapIndex + ".png");
        }
        // Even map indexes get background 1 and odd ones get background 2.
        backgroundIndex = 1 + mapIndex % 2;
        battleMode = stage[3];
        sceneId = stage[4];
        stageType = stage[5];
        int[][] group = LevelData.groups[stage[1]];
        Vector[] rows = new Vector[5];
        Actor[][] things = new Actor[5][];
        // The group's rows are split by their row field [1] into five lists, keeping their order:
        // rows 0 to 2 become actors, row 3 the layer items and row 4 the effects.
        for (int p = 0; p < 5; p++) {
            rows[p] = new Vector();
            for (int i = 0; i < group.length; i++) {
                if (group[i][1] == p) {
                    rows[p].addElement(group[i]);
                }
            }
            things[p] = new Actor[rows[p].size()];
            for (int n = 0; n < things[p].length; n++) {
                things[p][n] = makeActor((int[]) rows[p].elementAt(n));
            }
        }
        for (int p = 0; p < 3; p++) {
            actors[p] = things[p];
            actorTypes[p] = new int[rows[p].size()][];
            // actorTypes[p][n] is the group row of actors[p][n].
            rows[p].copyInto(actorTypes[p]);
        }
        layerItems = things[3];
        layerEffects = things[4];
        int enemies = actors[1].length;
        drops = new Actor[enemies];
        damageNumbers = new int[enemies][7];
        for (int n = 0; n < enemies; n++) {
            drops[n] = new Actor();
            drops[n].sprite = new Animation(frameData[4], frameSets[4], true, specificImage);
            damageNumbers[n][0] = -1;
            // First attacks are staggered by 9 frames: enemy 0 attacks after 40 frames, enemy 2
            // after 58.
            actors[1][n].timers[1] = 40 + n * 9;
        }
        debris = new int[][][] {new int[12][5], new int[12][5]};
        for (int i = 0; i < 24; i++) {
            // Entry i belongs to list i % 2 at index i / 2; all 24 bits start free.
            debris[i % 2][i / 2][0] = -1;
        }
        hitFlags = new int[9];
        hp = maxHp;
        poisonState = new int[] {0, 0};
        healing = false;
        chargeState = new int[] {0, 40};
        showBuff = upgrades[8] > 0;
        counters[13] = 40 * itemLevels[8];
        short[] size = mapTiles[mapIndex][0];
        // The bounds are the screen (175 by 207) or the map, whichever is smaller. A map 10 tiles
        // wide with 16-pixel tiles gives a right bound of 159.
        player.setBounds(0, 0, Math.min(175, size[0] * size[2] - 1), Math.min(207, size[1] * size[2] - 1));
        player.setPosition(88, 170);
        player.active = false;
        player.frame = 0;
        player.mode = weapon();
        target = 0;
        // The group needs at least one enemy, because retarget and updatePlay index
        // actors[1][target]. With target at 0, retarget(0) keeps enemy 0 or moves to the first
        // live one.
        retarget(0);
        maps[0].cameraX = 0;
        maps[0].cameraY = 0;
        showNodes();
        showStageSprites();
    }

    /**
     * An enemy, a front or back actor by its type's frames, or a layer item or effect.
     */
    private Actor makeActor(int[] row) {
        Actor a = new Actor();
        a.type = row[0];
        a.kind = row[2];
        // kind and layer both come from field [2].
        a.layer = row[2];
        a.health = row[3];
        a.maxHealth = row[3];
        a.worldX = row[4];
        a.x = row[4];
        a.y = row[5];
        a.visible = true;
        a.showHealth = true;
        if (row[1] >= 3) {
            // Row 3 items use frame set 2 and row 4 effects use set 12. Enemies and rows 0 and 2
            // use their type's frames, whose five image slots are made once per type and shared.
            a.sprite = new Animation(frameSet(row[1] == 3 ? 2 : 12));
        } else {
            if (actorFrames[a.type] == null) {
                actorFrames[a.type] = new Image[5];
            }
            a.sprite = new Animation(actorFrames[a.type], actorFrameSets[a.type], true, specificImage, a.type);
        }
        // This slice width is the size of the square box used for both the centre and the hit
        // test.
        a.width = a.sprite.sliceTable[0][3];
        a.sprite.play(0, 0);
        return a;
    }

    /**
     * The weapon in hand: the vehicle's gun in scenes 21 and 23, else the current slot's.
     */
    private int weapon() {
        return sceneId == 21 || sceneId == 23 ? 5 : skillSlots[currentSlot];
    }

    /**
     * One frame of play: the keys, the gun, the enemies and everything a hit leaves.
     */
    private void updatePlay(int pressed) {
        flashScreen = false;
        mapScroll[0] = -mapScroll[0] / 2;
        // The effects of the last frame, shown once, run on.
        for (int i = 0; i < sprites.length; i++) {
            // Slots 0, 4, 76 to 84 and 90 to 98 hold one-off effects; they tick until finished and
            // then hide.
            if ((i == 0 || i == 4 || i >= 76 && i <= 84 || i >= 90) && sprites[i].visible) {
                sprites[i].tick();
                sprites[i].visible = !sprites[i].finished;
            }
        }
        int held = keysHeld;
        // Only one direction is used, with UP before DOWN before LEFT before RIGHT, coded as the
        // keypad digits 2, 8, 4 and 6 that keyFlag maps to them.
        player.Direction = (held & 1) != 0 ? 2 : (held & 2) != 0 ? 8 : (held & 4) != 0 ? 4 : (held & 8) != 0 ? 6 : 0;
        player.inputHeld = held & 15;
        // While the scope is on, the arrows neither retarget nor switch weapons. The vehicle gun
        // (5) never switches.
        if (!player.active) {
            if ((pressed & 12) != 0) {
                retarget((pressed & 4) != 0 ? -1 : 1);
            }
            if ((pressed & 3) != 0 && weapon() != 5) {
                changeSlot((pressed & 1) != 0 ? -1 : 1);
            }
        }
        if ((pressed & 16) != 0) {
            fire();
        }
        if ((pressed & KEY_1) != 0) {
            buyBullets();
        }
        player.update();
        int w = weapon();
        int clip = LevelData.weapons[w][1];
        // Mode 2 marks a reload started below. When its frames run out, the clip takes as much as
        // fits from the reserve: a clip of 12 with 3 loaded and 5 in reserve takes 5.
        if (player.mode == 2) {
            if (player.frame <= 0) {
                int take = Math.min(clip - ammoCounts[w * 2], ammoCounts[w * 2 + 1]);
                ammoCounts[w * 2] += take;
                ammoCounts[w * 2 + 1] -= take;
                player.mode = w;
            }
        } else if (clip > 0 && ammoCounts[w * 2] == 0 && ammoCounts[w * 2 + 1] > 0 && player.frame <= 0) {
            player.shoot(2, 0, 0, 0, 0);
            player.frame = player.duration;
        }
        // The hint shows only when a weapon that uses clips has nothing loaded and nothing in
        // reserve.
        sprites[74].visible = clip > 0 && ammoCounts[w * 2] + ammoCounts[w * 2 + 1] == 0;
        if (sprites[74].visible) {
            hintTimer++;
            sprites[74].tick();
        }
        primaryAmmo = ammoCounts[0] + ammoCounts[1];
        secondaryAmmo = ammoCounts[2] + ammoCounts[3];
        // skillState[3] is the slot of the shop's fourth weapon; the charge grows only while that
        // weapon is owned.
        if (skillState[3] >= 0 && chargeState[0] < chargeState[1]) {
            chargeState[0]++;
        }
        updateEnemies();
        Actor aim = actors[1][target];
        // The goal centres the target at x 88, clamped to the map's scroll range. The camera
        // closes half the gap each frame, so for a goal of 100 it goes 0, 50, 75, 87 and stops at
        // 99.
        int goal = Math.max(0, Math.min(aim.worldX + aim.width / 2 - 88, mapTiles[mapIndex][0][0] * mapTiles[mapIndex][0][2] - 176));
        maps[0].cameraX += (goal - maps[0].cameraX) / 2;
        for (int p = 0; p < 3; p++) {
            follow(actors[p]);
        }
        follow(layerItems);
        follow(layerEffects);
        // A heal lasts until healAnim passes 15; at step 7 it restores 150 hp, capped at maxHp.
        if (healing && ++healAnim[0] > 15) {
            healing = false;
        } else if (healing && healAnim[0] == 7) {
            hp = Math.min(maxHp, hp + 150);
        }
        if (tickerActive) {
            tickerPositions[1] -= tickerSpeed;
        } else if (counters[0] % 200 == 100) {
            tickerActive = true;
        }
        boolean cleared = true;
        for (int n = 0; n < actors[1].length; n++) {
            // Every enemy must be dead for a clear; a stage with no enemies counts as cleared.
            cleared &= actors[1][n].dead;
        }
        // hp is tested first, so a frame that kills the player and clears the stage counts as a
        // defeat.
        if (hp <= 0) {
            setSubState(7);
        } else if (cleared) {
            setSubState(2);
            showSprite(9, 9, 0, 88, 90);
            if (!specialMode) {
                int[] node = LevelData.chapterNodes[stagePos[1]][stagePos[2]];
                // A clear opens every neighbour of the cleared node, refreshes the map nodes and
                // saves.
                for (int d = 4; d < 8; d++) {
                    if (node[d] >= 0) {
                        openNodes[stagePos[1]] |= 1 << node[d];
                    }
                }
                showNodes();
                save();
            }
        }
    }

    private void follow(Actor[] things) {
        for (int i = 0; i < things.length; i++) {
            // World x minus the camera gives the screen x, and each sprite moves one frame.
            things[i].x = things[i].worldX - maps[0].cameraX;
            things[i].sprite.tick();
        }
    }

    /**
     * Enemies attack on their timer unless stunned or frozen; one kind poisons. The marks of
     * hits, the drops and the effects run down.
     */
    private void updateEnemies() {
        Actor[] enemies = actors[1];
        for (int n = 0; n < enemies.length; n++) {
            Actor a = enemies[n];
            // timers[0] is the hit flash, and reaching 0 clears hitFlags. timers[1] counts down to
            // the next attack, timers[2] is the stun and timers[3] the freeze.
            if (a.timers[0] > 0 && --a.timers[0] == 0) {
                hitFlags[n] = 0;
            }
            if (a.timers[2] > 0) {
                a.timers[2]--;
            }
            if (a.timers[3] > 0) {
                a.timers[3]--;
            }
            a.stunned = a.timers[2] > 0;
            a.frozen = a.timers[3] > 0;
            // A free enemy attacks every 40 frames. It takes its row's damage off hp, never below
            // 0, plays its attack, shows the effect in slot 76 + n and shakes the screen.
            if (!a.dead && !a.stunned && !a.frozen && --a.timers[1] <= 0) {
                a.timers[1] = 40;
                hp = Math.max(0, hp - actorTypes[1][n][6]);
                a.action = 1;
                a.sprite.play(1, 2);
                showSprite(76 + n, 17, 0, a.x + a.width / 2, a.y + a.width / 2);
                if (a.kind == 1) {
                    poisonState[0] = 1;
                    poisonState[1] = 30;
                }
                mapScroll[0] = 4;
                player.shaken = true;
            } else if (a.action != 0 && a.sprite.finished) {
                a.action = 0;
                a.sprite.play(0, 0);
            }
            Actor drop = drops[n];
            if (drop.visible) {
                // A drop rises 2 pixels a frame for 8 frames, then adds its pay to money and shows
                // the pickup at the canvas's money position.
                drop.y -= 2;
                if (--drop.timers[0] <= 0) {
                    drop.visible = false;
                    money += drop.health;
                    showSprite(4, 4, 0, canvas.moneyX - 14, canvas.moneyY);
                }
            }
            int[] number = damageNumbers[n];
            if (number[0] >= 0) {
                number[0]--;
                number[2]--;
            }
        }
        for (int i = 0; i < 24; i++) {
            int[] bit = debris[i % 2][i / 2];
            if (bit[0] >= 0) {
                bit[0] += bit[2];
                // dy grows by one after each move, so a bit thrown with dy -3 moves -3, -2, -1, 0,
                // 1 and 2 over its 6 frames.
                bit[1] += bit[3]++;
                if (--bit[4] <= 0) {
                    bit[0] = -1;
                }
            }
        }
    }

    /**
     * Moves the target to the next live enemy that way, or keeps a live one for 0.
     */
    private void retarget(int step) {
        Actor[] enemies = actors[1];
        // The old target loses its mark first. If every enemy is dead, target stays where it is
        // and nothing is marked.
        enemies[target].targeted = false;
        // Step 0 starts the scan at the current enemy, so a live one is kept. Otherwise it starts
        // one step away and can come back around to the current enemy.
        for (int i = step == 0 ? 0 : 1; i <= enemies.length; i++) {
            // Adding the length before the last modulo wraps negative values: target 0 with step
            // -1 gives index length - 1.
            int k = ((target + i * (step < 0 ? -1 : 1)) % enemies.length + enemies.length) % enemies.length;
            if (!enemies[k].dead) {
                target = k;
                enemies[k].targeted = true;
                return;
            }
        }
    }

    private void changeSlot(int step) {
        // Empty slots are skipped. At least one slot has to hold a weapon, or this loop never
        // ends.
        do {
            currentSlot = (currentSlot + step + skillSlots.length) % skillSlots.length;
        } while (skillSlots[currentSlot] < 0);
        player.mode = skillSlots[currentSlot];
        markSlot();
    }

    /**
     * The weapon in hand shoots the target. An empty clip fires nothing; weapon 3 fires only
     * when charged and hits every enemy; weapon 6 first turns the scope on, then hits what lies
     * under the reticle.
     */
    private void fire() {
        int w = weapon();
        Actor aim = actors[1][target];
        // No shot while reloading, while the gun's frames run, before weapon 3 is charged, or with
        // an empty clip on a weapon that uses clips.
        if (player.mode == 2 || player.frame > 0 || w == 3 && chargeState[0] < chargeState[1]
                || LevelData.weapons[w][1] > 0 && ammoCounts[w * 2] == 0) {
            return;
        }
        // The first FIRE with weapon 6 only turns the scope on, with its reticle on the target's
        // centre clamped to the gun's bounds; the next FIRE shoots.
        if (w == 6 && !player.active) {
            player.active = true;
            player.aimX = Math.max(player.minX, Math.min(player.maxX, aim.x + aim.width / 2));
            player.aimY = Math.max(player.minY, Math.min(player.maxY, aim.y + aim.width / 2));
            return;
        }
        player.shoot(w, 88, aim.x, upgrades[1], upgrades[2]);
        // The vehicle gun sets no cooldown, so it can fire every frame.
        if (w != 5) {
            player.frame = player.duration;
        }
        if (LevelData.weapons[w][1] > 0) {
            ammoCounts[w * 2]--;
        }
        // For example, a base of 10 with upgrade level 2 deals 20, or 40 with the buff.
        int damage = (LevelData.weapons[w][0] + upgrades[0] * 5) * (showBuff ? 2 : 1);
        for (int n = 0; n < actors[1].length; n++) {
            Actor a = actors[1][n];
            boolean under = player.aimX >= a.x && player.aimX < a.x + a.width && player.aimY >= a.y && player.aimY < a.y + a.width;
            // Weapon 3 hits every live enemy, weapon 6 hits those under the reticle, and every
            // other weapon hits only the target.
            if (!a.dead && (w == 3 || w == 6 && under || w != 6 && a == aim)) {
                hit(n, damage, w);
            }
        }
        player.active = false;
        flashScreen = w == 3;
        if (w == 3) {
            chargeState[0] = 0;
        }
        if (stageType == 0) {
            // On stage type 0 the hit mark is centred on the target by offsetting it 8 pixels.
            showSprite(0, 12, 0, aim.x + aim.width / 2 - 8, aim.y + aim.width / 2 - 8);
        }
    }

    /**
     * A hit costs health and leaves its number, its flag, debris and an effect; the stun and
     * freeze weapons stop the enemy a while. A kill drops its pay, half its health.
     */
    private void hit(int n, int damage, int w) {
        Actor a = actors[1][n];
        // Health can go below zero here; the kill check below sets it back to 0.
        a.health -= damage;
        hitFlags[n] = 1;
        a.timers[0] = 6;
        int[] number = damageNumbers[n];
        number[0] = 8;
        number[1] = a.x + a.width / 2;
        number[2] = a.y;
        number[6] = damage;
        // Four bits fly off, two in front of the enemies and two behind them.
        for (int i = 0, made = 0; i < 24 && made < 4; i++) {
            // Up to four free bits are used, taken from the two lists in turn, with dx -3, -1, 1
            // and 3; when fewer are free, fewer fly.
            if (debris[i % 2][i / 2][0] < 0) {
                debris[i % 2][i / 2] = new int[] {a.worldX + a.width / 2, a.y + a.width / 2, made * 2 - 3, -3, 6};
                made++;
            }
        }
        showSprite(90 + n, 27, 0, a.x + a.width / 2, a.y + a.width / 2);
        // Weapon 1 stuns for 30 frames and weapon 4 freezes for 40.
        if (w == 1) {
            a.timers[2] = 30;
            a.stunned = true;
        } else if (w == 4) {
            a.timers[3] = 40;
            a.frozen = true;
        }
        if (a.health <= 0) {
            a.health = 0;
            a.dead = true;
            hitFlags[n] = 0;
            drops[n].x = a.x + a.width / 2 - 6;
            drops[n].y = a.y + a.width / 2;
            // An enemy with 100 max health, for example, drops 50.
            drops[n].health = a.maxHealth / 2;
            drops[n].timers[0] = 8;
            drops[n].visible = true;
            // Killing the target moves the aim to the next live enemy.
            if (n == target) {
                retarget(1);
            }
        }
    }

    /**
     * Key 1: a pack of bullets for the weapon in hand, if money covers it.
     */
    private void buyBullets() {
        int w = weapon();
        int clip = LevelData.weapons[w][1];
        // A pack is bulletPack[0] clips for bulletPack[1] money. A clip of 12 with 5 clips a pack
        // adds 60, and the reserve stops at 999.
        if (clip > 0 && money >= LevelData.bulletPack[1]) {
            money -= LevelData.bulletPack[1];
            ammoCounts[w * 2 + 1] = Math.min(999, ammoCounts[w * 2 + 1] + clip * LevelData.bulletPack[0]);
        }
    }

    private void startMusic() {
        musicOn = true;
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/sound/music.mid"), "audio/midi");
            // The music loops until stopped. If the player fails, the error is printed and musicOn
            // stays true.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception e) {
            System.out.println("No music: " + e);
        }
    }

    /**
     * Loads a UI layer and puts it on top. The first line of the file is the menu: prefix, title,
     * x, y, width, height, mode; each other line an item: title, x, y, width, height, selectable
     * (1 or 0), label.
     */
    public void pushLayer(String path) {
        Menu menu = null;
        try {
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer text = new StringBuffer();
            // The file is read as UTF-8 with carriage returns dropped, so files with Windows line
            // endings parse the same.
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            reader.close();
            // The added newline makes sure the last line is parsed even without a trailing one.
            String lines = text.append('\n').toString();
            for (int start = 0, end = lines.indexOf('\n'); end != -1; start = end + 1, end = lines.indexOf('\n', start)) {
                String[] f = fields(lines.substring(start, end));
                if (menu == null) {
                    menu = new Menu(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                    menu.prefix = f[0];
                    menu.mode = Integer.parseInt(f[6]);
                } else if (f.length > 1) {
                    menu.addItem(new MenuItem(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), f[5].equals("1"), f[6]));
                }
            }
            // The menu sends its soft keys and picks back to this object.
            menu.softKeys = this;
            menu.setListener(this);
        } catch (Exception e) {
            // Any read or number error leaves the stack as it was.
            System.out.println("Bad layer " + path + ": " + e);
            return;
        }
        // The stack holds at most four layers.
        uiLayers[layerCount] = menu;
        uiPaths[layerCount] = path;
        layerCount++;
    }

    public void popLayer() {
        // The caller must make sure a layer is present.
        layerCount--;
        uiLayers[layerCount] = null;
        uiPaths[layerCount] = null;
    }

    private static String[] fields(String line) {
        Vector parts = new Vector();
        int start = 0;
        // Empty fields are kept: "a,,b" gives "a", "" and "b". Commas have no escape.
        for (int end = line.indexOf(','); end != -1; end = line.indexOf(',', start)) {
            parts.addElement(line.substring(start, end));
            start = end + 1;
        }
        parts.addElement(line.substring(start));
        String[] f = new String[parts.size()];
        parts.copyInto(f);
        return f;
    }

    /**
     * A picked item of the top layer: the main menu's and the pause menu's rows open their screens
     * (continue only from a save), a challenge row starts its stage.
     */
    public void onResult(int result) {
        // Only result 1 is acted on.
        if (result != 1) {
            return;
        }
        int row = uiLayers[layerCount - 1].selected;
        if (state == 56) {
            startChallenge(row);
            return;
        }
        if (state == 52) {
            returnState = 52;
            // Pause rows 0 to 2 resume play, open the shop or open help, all returning to pause;
            // any later row asks for confirmation before quitting.
            int[] screens = {20, 64, 53};
            if (row < 3) {
                setState(screens[row]);
            } else {
                pushLayer("/uidata/quit.uid");
            }
            return;
        }
        if (state != 18) {
            return;
        }
        returnState = 18;
        switch (row) {
            case 0:
                newGame();
                break;
            case 1:
                // Continue opens chapter select only when a save loads; otherwise nothing happens.
                if (load()) {
                    setState(60);
                }
                break;
            case 2:
                setState(56);
                break;
            case 3:
                setState(53);
                break;
            case 4:
                setState(54);
                break;
            case 5:
                setState(55);
                break;
            default:
                break;
        }
    }

    public void onSoftKey(String key) {
        // Soft keys are named by layer and key, as in hudRSOFT. The right soft key during a story
        // asks to skip it; the confirmation's left key ends the story and its right key closes it.
        if (key.equals("hudRSOFT") || key.equals("storyRSOFT")) {
            if (inStory || state == 65) {
                pushLayer("/uidata/querentanchu2.uid");
            } else {
                pause();
            }
        } else if (key.equals("querentanchu2LSOFT")) {
            endStory();
        } else if (key.equals("querentanchu2RSOFT")) {
            popLayer();
        } else if (key.equals("mapRSOFT")) {
            // The map's right soft key goes back to the choice of direction.
            popLayer();
            setSubState(5);
            for (int i = 50; i < 54; i++) {
                sprites[i].visible = false;
            }
            showDirections();
        } else if (key.equals("overLSOFT")) {
            // After a defeat, the left soft key loads the stage again and the right one wipes to
            // the main menu.
            setState(19);
        } else if (key.equals("overRSOFT")) {
            setState(63);
        } else if (key.equals("pauseRSOFT")) {
            setState(20);
        } else if (key.equals("quitLSOFT")) {
            setState(63);
        } else if (key.equals("quitRSOFT")) {
            popLayer();
        } else if (key.equals("shopRSOFT")) {
            setState(returnState);
        } else if (key.equals("selectRSOFT") || key.equals("challengeRSOFT")) {
            setState(18);
        } else if (key.equals("exitLSOFT")) {
            // gameEnd is set on the canvas.
            canvas.gameEnd = true;
        } else if (key.equals("exitRSOFT") || key.equals("helpRSOFT") || key.equals("aboutRSOFT")) {
            setState(returnState);
        }
    }
}
