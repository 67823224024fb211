package unnamed;

/**
 * The tables of the rules.
 */
public final class LevelData {
    /**
     * One row a stage, 25 rows a chapter: {map, enemy group, boss bar (4 hides it), battleMode,
     * sceneId, stageType, stage effect (0 none), story id (-1 none)}. Nodes a chapter does not use
     * have no row.
     */
    public static final int[][] stages = new int[3 * 25][];

    static {
        int[][] rows = {
            {0, 0, 0, 0, 0, 0, 0, 0, 1},
            {1, 0, 1, 0, 0, 0, 0, 0, 2},
            {2, 1, 2, 0, 0, 0, 0, 1, -1},
            {3, 1, 3, 0, 0, 0, 0, 0, 26},
            {25, 1, 4, 0, 0, 21, 0, 0, -1},
            {26, 2, 5, 0, 2, 0, 0, 0, -1},
            {27, 2, 1, 0, 1, 0, 0, 2, -1},
            {28, 2, 6, 4, 0, 0, 0, 0, 29},
            {50, 0, 7, 0, 0, 23, 0, 0, -1},
            {51, 1, 8, 0, 0, 0, 6, 0, -1},
            {52, 2, 2, 0, 0, 0, 0, 0, -1},
            {53, 2, 9, 0, 0, 0, 0, 0, -1}};
        for (int i = 0; i < rows.length; i++) {
            stages[rows[i][0]] = new int[rows[i].length - 1];
            System.arraycopy(rows[i], 1, stages[rows[i][0]], 0, rows[i].length - 1);
        }
    }

    /**
     * Per chapter, its nodes on the world map: {x, y, image, marker, and the node up, down, left
     * and right (-1 none)}. Clearing a node opens its neighbours; the last is the chapter's end.
     */
    public static final int[][][] chapterNodes = {
        {{20, 140, 0, 0, -1, -1, -1, 1}, {80, 140, 1, 0, 2, -1, 0, 3}, {80, 60, 2, 3, -1, 1, -1, 3}, {150, 100, 3, 2, 2, -1, 1, -1}},
        {{20, 60, 4, 0, -1, 1, -1, 2}, {20, 140, 5, 5, 0, -1, -1, 2}, {90, 100, 6, 0, 0, 1, -1, 3}, {150, 100, 7, 2, -1, -1, 2, -1}},
        {{20, 100, 8, 0, -1, -1, -1, 1}, {80, 100, 9, 6, 2, 3, 0, -1}, {80, 30, 10, 0, -1, 1, -1, -1}, {150, 160, 11, 2, 1, -1, 1, -1}}};

    /**
     * The stories: {id, pages, story image}. Page 0 is the picture, shown in the story screen;
     * over a stage the pages from 1 are shown.
     */
    public static final int[][] stories = {{0, 1, 0}, {1, 2, 1}, {2, 2, 2}, {9, 2, 3}, {26, 2, 4}, {29, 4, 5}, {51, 2, 5}};

    /**
     * The story that opens each chapter.
     */
    public static final int[] chapterStories = {0, 9, 51};

    /**
     * The things of a stage, one group a stage row names: {type, place (0 front, 1 enemy, 2 back,
     * 3 layer item, 4 layer effect), kind (1 poisons; a layer for items and effects), health,
     * map x, y, attack}. The first enemy of a boss stage is the boss.
     */
    public static final int[][][] groups = {
        {{19, 2, 0, 1, 60, 24, 0}, {0, 1, 0, 40, 40, 100, 8}, {3, 1, 0, 40, 150, 110, 8}, {5, 1, 0, 60, 260, 100, 10},
            {15, 0, 0, 1, 200, 150, 0}, {0, 3, 1, 1, 100, 60, 0}, {0, 4, 2, 1, 220, 40, 0}},
        {{15, 1, 1, 50, 60, 96, 6}, {0, 1, 0, 40, 180, 104, 8}, {15, 1, 1, 50, 280, 96, 6}, {0, 3, 3, 1, 40, 40, 0},
            {0, 4, 0, 1, 150, 50, 0}},
        {{3, 1, 0, 50, 50, 110, 8}, {19, 1, 0, 30, 170, 40, 6}, {5, 1, 0, 60, 270, 100, 10}, {0, 2, 0, 1, 120, 70, 0},
            {0, 3, 3, 1, 200, 30, 0}, {0, 4, 1, 1, 80, 20, 0}},
        {{23, 1, 0, 300, 140, 60, 20}, {0, 1, 0, 40, 60, 110, 8}, {0, 1, 0, 40, 260, 110, 8}},
        {{19, 1, 0, 30, 80, 50, 6}, {19, 1, 0, 30, 220, 40, 6}, {0, 1, 0, 40, 150, 110, 8}},
        {{3, 1, 1, 120, 80, 100, 12}, {5, 1, 0, 150, 200, 100, 12}},
        {{28, 1, 0, 400, 150, 60, 25}, {15, 1, 1, 50, 50, 100, 6}},
        {{5, 1, 0, 60, 60, 100, 10}, {19, 1, 0, 30, 200, 40, 6}, {5, 1, 0, 60, 300, 100, 10}},
        {{25, 1, 0, 80, 120, 100, 10}, {3, 1, 0, 50, 240, 110, 8}, {15, 0, 0, 1, 60, 150, 0}},
        {{28, 1, 1, 600, 140, 60, 30}, {23, 1, 0, 300, 260, 60, 20}}};

    /**
     * Per weapon, which is the gun's shoot mode: {damage, clip}. Weapon 2 is no weapon but the
     * reload, weapon 3 charges and needs no ammo, weapon 5 is the vehicle's gun.
     */
    public static final int[][] weapons = {{10, 12}, {6, 8}, {0, 0}, {30, 0}, {6, 6}, {15, 0}, {40, 3}};

    /**
     * The weapon each row of the shop's weapon tab sells.
     */
    public static final int[] shopWeapons = {1, 4, 6, 3};

    /**
     * Row 0 the weapons, row 1 the items; a negative price is not for sale.
     */
    public static final int[][] shopPrices = {
        {500, 800, 1200, 2000},
        {100, 150, 200, 250, 300, 350, 400, -1, 600, 1000}};

    /**
     * Per item row: the index of its price in shopPrices[1], and the upgrade it raises (-1 the
     * heal item, inventory[4]).
     */
    public static final int[][] shopItems = {{6, -1}, {0, 0}, {1, 1}, {4, 2}, {5, 3}, {2, 4}, {3, 5}, {7, 7}, {8, 6}, {9, 8}};

    /**
     * The challenge list's rows: {chapter, node, challengeInfo}.
     */
    public static final int[][] challenges = {{0, 2, 1}, {1, 2, 2}, {2, 1, 6}};

    /**
     * Key 1: {bullets a pack adds in clips, price}.
     */
    public static final int[] bulletPack = {3, 100};

    private LevelData() {}
}
