package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's state machine and everything the canvas paints. Keys arrive on the UI thread as
 * flags and are taken by update on the game loop thread: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16,
 * LSOFT 32, RSOFT 64, key 0 128, key 1 256.
 */
public final class GameWorld implements MenuListener, SoftKeyHandler {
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
        for (int i = 0; i < frameSets.length; i++) {
            frameSets[i] = i == 13 ? "/title/" : i == 20 ? "/about/" : "/ui/";
        }
        for (int i = 0; i < actorFrameSets.length; i++) {
            actorFrameSets[i] = "/npc/" + i + "/";
        }
    }

    public GameCanvas canvas;
    public int state;
    public int subState;
    /**
     * counters[0] counts the frames of the current screen.
     */
    public int[] counters = new int[20];
    public int keys;
    public int keysHeld;
    public int returnState = 18;
    public boolean musicOn;
    public Player music;

    public Animation[] sprites = new Animation[99];
    public Image[][] frameData = new Image[frameSets.length][];
    private Animation[] frameSetTables = new Animation[frameSets.length];
    public Image[][] actorFrames = new Image[actorFrameSets.length][];
    public int[][][] actorTypes = {new int[0][], new int[0][], new int[0][]};
    public Actor[][] actors = {new Actor[0], new Actor[0], new Actor[0]};
    public Actor[] layerItems = new Actor[0];
    public Actor[] layerEffects = new Actor[0];
    public Actor[] drops = new Actor[0];
    public Slingshot player;
    public Image[][] playerFrames = new Image[2][1];
    public String[] playerFrameSets = {"/gun/"};

    public Menu[] uiLayers = new Menu[4];
    public String[] uiPaths = new String[4];
    public int layerCount;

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
    public int[] selectPositions = new int[44];
    public int cursorX;
    public int cursorY;

    public TileMap[] maps = {new TileMap()};
    public short[][][] mapTiles = new short[1][][];
    public Image[] mapImages = new Image[1];
    public int mapIndex;
    public int[] mapScroll = {0, 0};
    public int[] backgroundColors = {0x000000, 0x6fa8dc, 0x38761d};
    public int backgroundIndex;
    public boolean flashScreen;

    public int[] stagePos = {0, 0, 0};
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
    public int[] poisonState = {0, 0};
    public int money;
    public int[] upgrades = new int[9];
    public int[] itemLevels = new int[9];
    public int[] inventory = new int[5];
    public int[] skillSlots = {0, 1, -1, -1};
    public int[] skillState = {-1, -1, -1, -1};
    public int[] ammoCounts = new int[14];
    public int primaryAmmo;
    public int secondaryAmmo;
    public int[] chargeState = {0, 1};
    public int[] hitFlags = new int[9];
    public int[][] damageNumbers = new int[0][];
    public int[][][] debris = {new int[0][], new int[0][]};
    public boolean showBuff;
    public boolean buffOverride;
    public int hintTimer;
    public int[] tipCount = {0};
    public int[] shopState = new int[5];
    public int[] shopPositions = new int[20];

    public boolean showSkipHint;
    public int scrollStep = 2;
    public int scrollDelay = 10;
    public int[] textScroll = {0, 0};
    public boolean tickerActive;
    public int tickerTime;
    public int tickerSpeed = 4;
    public int[] tickerPositions = {176, 176};
    public boolean[] tickerReset = {true, true};

    public boolean inStory;
    public int storyId;
    public int storyPage = -1;
    public int storyImageIndex;
    public int endingStep;

    public GameWorld(GameCanvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = new Image[1];
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Animation(frameSet(12));
        }
        player = new Slingshot(playerFrames, playerFrameSets[0], true);
        setState(0);
    }

    public static Image loadImage(String path) {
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
        hideOverlay = newState == 2 || newState == 61 || newState == 66;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].visible = false;
        }
        while (layerCount > 0) {
            popLayer();
        }
        switch (newState) {
            case 2:
                sprites[0] = new Animation("/npc/startAnimation/");
                sprites[0].setPosition(88, 104);
                sprites[0].play(0, 2);
                break;
            case 18:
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
                    showSprite(i, 20, 0, 88, canvas.clipTop + canvas.clipHeight + (i - 2) * 14);
                }
                break;
            case 55:
                pushLayer("/uidata/exit.uid");
                break;
            default:
                break;
        }
    }

    public void update() {
        int pressed = takeKeys();
        counters[0]++;
        switch (state) {
            case 0:
                if (counters[0] > 20) {
                    setState(1);
                }
                return;
            case 1:
                if ((pressed & 32) != 0) {
                    startMusic();
                    setState(2);
                } else if ((pressed & 64) != 0) {
                    setState(2);
                }
                return;
            case 2:
                sprites[0].tick();
                showSkipHint = counters[0] % 10 < 5;
                if ((pressed & KEY_0) != 0 || sprites[0].finished) {
                    setState(18);
                }
                return;
            case 54:
                for (int i = 2; i <= 16; i++) {
                    if (--sprites[i].posY < canvas.clipTop - 14) {
                        sprites[i].posY += 15 * 14;
                    }
                }
                break;
            default:
                break;
        }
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

    private synchronized int takeKeys() {
        int pressed = keys;
        keys = 0;
        return pressed;
    }

    public synchronized void handleKeyPressed(int keyCode) {
        int flag = keyFlag(keyCode);
        keys |= flag;
        keysHeld |= flag;
    }

    public synchronized void handleKeyReleased(int keyCode) {
        keysHeld &= ~keyFlag(keyCode);
    }

    private int keyFlag(int keyCode) {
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
        if (state == 20) {
            setState(52);
        }
    }

    /**
     * Builds the stage at stagePos.
     */
    public void prepareStage() {
        mapIndex = LevelData.stages[stagePos[1] * 25 + stagePos[2]][0];
        maps[0].cameraX = 0;
        maps[0].cameraY = 0;
    }

    private void startMusic() {
        musicOn = true;
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/sound/music.mid"), "audio/midi");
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
            for (int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            reader.close();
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
            menu.softKeys = this;
            menu.setListener(this);
        } catch (Exception e) {
            System.out.println("Bad layer " + path + ": " + e);
            return;
        }
        uiLayers[layerCount] = menu;
        uiPaths[layerCount] = path;
        layerCount++;
    }

    public void popLayer() {
        layerCount--;
        uiLayers[layerCount] = null;
        uiPaths[layerCount] = null;
    }

    private static String[] fields(String line) {
        Vector parts = new Vector();
        int start = 0;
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
     * A picked item of the top layer: on the main menu, help, about and exit open their screens.
     */
    public void onResult(int result) {
        if (result != 1 || state != 18) {
            return;
        }
        returnState = 18;
        switch (uiLayers[layerCount - 1].selected) {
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
        if (key.equals("exitLSOFT")) {
            canvas.gameEnd = true;
        } else if (key.equals("exitRSOFT") || key.equals("helpRSOFT") || key.equals("aboutRSOFT")) {
            setState(returnState);
        }
    }
}
