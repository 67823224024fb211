package unnamed;

/**
 * The tables of the rules.
 */
public final class LevelData {
    /**
     * One row a stage, 25 rows a chapter: {map, enemy group, boss bar (4 hides it), battleMode,
     * sceneId, stageType, stage effect (0 none), story id (-1 none)}.
     */
    public static final int[][] stages = {
        {0, 0, 0, 0, 0, 0, 0, -1}};

    /**
     * Row 0 the weapons, row 1 the items; a negative price is not for sale.
     */
    public static final int[][] shopPrices = {
        {500, 800, 1200, 2000},
        {100, 150, 200, 250, 300, 350, 400, -1, 600, 1000}};

    private LevelData() {}
}
