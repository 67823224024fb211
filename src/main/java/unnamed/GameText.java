/*
 * Fixed Chinese strings the game shows, kept as static arrays that other code picks by index:
 * tips, story captions, ticker messages and ending pages.
 */
package unnamed;

/**
 * The texts of the game: loading tips, story captions, ticker messages and the ending pages.
 */
public final class GameText {
    /**
     * tips holds one group of ten loading tips, so its first index can only be 0.
     */
    public static final String[][] tips = {{
        "用左右键选择目标，按5键发射。",
        "弹夹打空后会自动装弹。",
        "按1键可以用金钱购买子弹。",
        "上下键切换武器。",
        "击败敌人会掉落金钱。",
        "商店里可以买到更强的武器。",
        "中毒时体力会慢慢减少。",
        "蓄力武器充满后可以攻击全部敌人。",
        "狙击镜可以用方向键瞄准。",
        "每一章结束时游戏会自动保存。"}};

    public static final String[] storyCaptions = {
        "村子突然被怪物包围了！",
        "我必须拿起弹弓保护大家。",
        "森林深处传来奇怪的声音。",
        "终于找到怪物的首领了。",
        "前方就是怪物的巢穴。",
        "大地在震动……",
        "首领发怒了！",
        "小心它的攻击！",
        "怪物们开始逃跑了。",
        "村民们得救了。",
        "但是真正的敌人还在后面。",
        "和平终于回来了。"};

    public static final String[] tickerMessages = {
        "挑战模式：在限定时间内击败所有敌人！",
        "挑战模式：不要让敌人靠近！",
        "道具能帮你渡过难关，记得去商店看看。",
        "子弹不多了，按1键购买子弹！",
        "按0键可以进入商店购买武器和道具。"};

    /**
     * Each ending page is an array of lines: three on the first page and two on the second.
     */
    public static final String[][] endingTexts = {
        {"怪物被赶走了，", "村子恢复了平静。", "谢谢你的帮助！"},
        {"最后的战斗结束了，", "英雄回到了村子。"}};

    /**
     * Nothing creates an instance; every member is reached statically.
     */
    private GameText() {}
}
