/**
 * Names and texts of the chapters and stages. Chapter 4 holds the first boss (after 1-3) and
 * chapter 5 the second (after 3-2); stages 2-4 and 4-2 are the demo videos.
 */
public class GameTexts {
    /** By chapter - 1. */
    public static final String[] chapterNames = {"玛雅神殿", "祭祀圣井", "神罚之地", "神殿深处", "神罚祭坛"};

    /** By [chapter - 1][stage - 1]; the lengths give the chapter and stage counts. */
    public static final String[][] stageNames = {
        {"丛林小径", "神殿外墙", "神殿大厅"},
        {"圣井入口", "地下水道", "圣井底层", "圣井探秘"},
        {"荒芜之地", "神罚之门"},
        {"守护者之巢", "蛛网迷宫"},
        {"神罚祭坛"}
    };

    /**
     * By chapter, not chapter - 1 (GameController reads chapterTexts[chapter]); there is no chapter
     * 0. The text scrolls before a chapter starts.
     */
    public static final String[] chapterTexts = {
        "",
        "传说丛林深处有一座古老的玛雅神殿，神殿里藏着失落的宝藏。勇敢的冒险者，穿过丛林，走进神殿吧。",
        "神殿之下是祭祀用的圣井，井底传来奇怪的声音。沿着水道向下，找出声音的来源。",
        "走出圣井，眼前是一片被诅咒的荒地，这里就是神罚之地。小心前进，神罚就在前方。",
        "神殿的最深处，守护者正在等待闯入者。打败它，神殿的大门才会打开。",
        "祭坛上，神罚的力量正在苏醒。这是最后的战斗，准备好了吗？"
    };
}
