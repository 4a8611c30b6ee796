package com.fs.arpg;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {

    // --- FIELDS ---
    private int screenState;
    private Image backgroundImage;
    private byte[] loadedData;
    private ActorSprite focusSprite;
    private boolean active2;
    private int originX;
    private int columnCount;
    Effect effect;
    // Ring buffer of packed (key << 16 | value) entries
    private int[] itemSlots = new int[100];
    private int slotReadIndex;
    private int keyCount;
    public String[] textLines;
    private int textIndex;
    private int textTimer;
    private Image popupBgImage;
    private Image popupDividerImage;
    private Image popupEdgeImage;
    private Image popupCloseBtnImage;
    private Image popupArrowBtnImage;
    private Image popupMiniArrowImg;
    private Image itemIconBgImage;
    private Image popBgGlowImage;
    private ActorSprite popupSprite;
    private Image mapThumbnailImage;
    private Image titleImage;
    private Image frameImage;
    private Image buttonImage;
    private Image arrowImage;
    private Image iconImage;
    private String[] subtitleLines;
    private int currentLineIndex;
    private int frameCounter;
    public SceneManager2 cursorController;
    private int menuIndex;
    private int listOffset;
    private int selectedRow;
    /**
     * The table is fetched once when the screen is built, using menuIndex's default of 0.
     */
    private int[] lookupTable = GameData.getInstance().getEntryIds(menuIndex);
    private boolean showCursor = true;
    int offsetX;
    int offsetY;
    private boolean paused;
    private boolean loading;
    private boolean visible;
    private Image shadowImage;
    private boolean dialogOpen;
    private char[] promptText;
    ActorSprite playerSprite;
    private boolean playerVisible;
    private Image portraitImage;
    private int[] palette;
    private int[] pixelBuffer;
    private boolean blurEnabled;
    private int barWidth = 34;
    private int barHeight = 15;
    public ActorSprite targetSprite;
    public boolean targetLocked;
    int comboCount = 0;
    private boolean comboActive;
    private int comboTimer;
    boolean autoMode;
    public long startTime;
    Dialog dialog;
    int dialogIndex;
    boolean dialogVisible;
    private Image hpBarImage;
    private Image mpBarImage;
    Image expBarImage;
    char[] hpText;
    char[] mpText;
    short hpValue;
    short mpValue;
    boolean hudVisible = true;
    ActorSprite hudSprite;
    private Image skillBarImage;
    private Image skillIconImage;
    private Image skillFrameImage;
    private Image skillCoolImage;
    private Image skillKeyImage;
    private Image skillLockImage;
    private ActorSprite skillSprite;
    int lives = 3;
    int livesUsed = 0;
    int maxPotions = 10;
    boolean soundOn = true;
    private ActorSprite effectSprite;
    private ActorSprite hitSprite;
    int shakeX;
    int shakeY;
    int shakeTime;
    int shakePower;
    SceneManager2 activeScreen;
    Font fontRenderer;
    boolean flashOn;
    boolean fadeIn;
    boolean fadeOut;
    int fadeLevel;
    int fadeStep;
    int fadeColor;
    int fadeTimer;
    int screenWidth = 320;
    int viewHeight = 201;
    private ActorSprite cursorSprite;
    private Image panelImage;
    private Image panelCornerImage;
    private Image panelEdgeImage;
    private Image tabImage;
    private Image tabSelectedImage;
    private Image scrollImage;
    private Image scrollThumbImage;
    private byte[] mapData;
    private int mapWidth;
    private byte[] tileFlags;
    private boolean[] taskDone;
    private Task[] tasks;
    private short[] taskProgress;
    private byte[] taskTypes;
    private byte[] taskTargets;
    private byte[] taskRewards;
    private byte[] taskCounts;
    private int pendingTask = -1;
    private int trackedTask = -1;
    private ActorSprite[] popupSprites = new ActorSprite[10];
    private boolean[] popupActive = new boolean[10];
    private String[] popupTexts = new String[10];
    private boolean[] popupShown = new boolean[10];
    private ActorSprite[] npcSprites;
    private int npcCount;
    long lastTick;
    boolean tickEnabled;
    Shop shop;
    int shopIndex;
    char[] shopTitle;
    private boolean historyEnabled;
    private char[][] messageHistory = new char[100][];
    private int historyHead = 0;
    private int historyCount = 0;
    private int historyScroll = 0;
    private int historyTimer;
    MapView mapView;
    private Inventory inventory;
    private Minimap minimap;
    private int minimapMode;
    private boolean minimapVisible;
    private boolean minimapExpanded;
    private int minimapScale;
    public boolean inputLocked;
    private int lockTimer;
    private boolean lockShown;
    private int lockCount = 0;
    public MenuList mainMenu;
    public ConfirmBox confirmBox;
    public MenuList subMenu;
    public MenuList optionMenu;
    public MenuList systemMenu;
    public ActorSprite[] menuSprites = new ActorSprite[3];
    private ActorSprite menuCursorSprite;
    private boolean menuOpen;
    private int[] menuValues;
    private short[] menuIds;
    private byte[][] menuData;
    private int[] menuColors;
    private int menuX;
    private int menuY;
    public boolean menuChanged;
    private int menuDepth;
    private Cutscene cutscene;
    Npc npc;
    boolean talking;
    char[] talkText;
    int talkIndex;
    Trade trade;
    /**
     * Per-index trade multipliers, with one entry per trade option.
     */
    private int[] tradeRates = {40, 2, 3, 5, 7};
    boolean tradeOpen;
    int tradeIndex;
    int tradeAmount;
    boolean confirmOpen;
    char[] confirmText;
    int confirmX;
    int confirmY;
    int confirmWidth;
    int confirmHeight;
    private int confirmChoice;
    boolean messageVisible;
    int currentLine;
    private boolean hintVisible;
    private int hintX;
    private int hintY;
    private boolean hintBlink;
    private char[] hintText;
    private char[] hintTitle;
    boolean saving;
    boolean loadingSave;
    boolean saveDone;
    String saveMessage;
    private int[] saveSlots = new int[20];
    private int saveIndex;
    private int saveCount;
    boolean bossFight;
    int bossId;
    SkillSlot bossSkill;
    private int bossState = -1;
    private int bossTimer;
    private Hashtable cache;
    Particle particles;
    private int particleX;
    private int particleY;
    /**
     * All six rows share the same vertical bob pattern, a 6-step up-and-down cycle of at most 2
     * pixels.
     */
    private final int[][] waveOffsets = {{2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2},
            {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}};
    private ActorSprite waveSprite;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] enemyType;
    private int[] enemyState;
    private int[] enemyTimer;
    private int[] enemyDirection;
    private int[] enemyFrame;
    private int[] enemySpeed;
    private int enemyCount;
    private int enemyAlive;
    private boolean wavesActive;
    boolean rewardShown;
    char[] rewardText;
    private SceneManager2 rewardListener;
    boolean goldShown;
    int goldAmount;
    boolean expShown;
    int expAmount;
    private short[] itemIds;
    private char[][] itemNames;
    private short[] itemPrices;
    private short[] itemCounts;
    private int itemScroll;
    private int itemCursor;
    private short[] itemIcons;
    private short[] itemLevels;
    private byte[] itemKinds;
    private char[] itemTitle;
    private char[] itemHint;
    private Image itemFrameImage;
    private Image itemSlotImage;
    private int statPoints;
    private int statStrength;
    private int statAgility;
    private int statVitality;
    private int statSpirit;
    private boolean statsChanged;
    char[] statTitle;
    private int attackValue;
    private int defenseValue;
    private int hitValue;
    private int dodgeValue;
    private int critValue;
    private Image statFrameImage;
    private Image gearIcon;
    private Image barFillImage;
    private Image barCapImage;
    private Image heartIcon;
    private Image heartEmptyIcon;
    private Image cursorArrowImage;
    private Image equippedBadge;
    private Image lockIcon;
    private Image newIcon;
    private Image upArrowImage;
    private Image downArrowImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image titleBarImage;
    private Image titleEdgeImage;
    private Image windowImage;
    private Image windowEdgeImage;
    private Image frameTopImage;
    private Image frameBottomImage;
    Image cardBackImage;
    private Image coinImage;
    private Image gemImage;
    private Image keyImage;
    private Image[] digitImages;
    private Image[] faceImages;
    private Image[] iconImages;
    private Image numberImage;
    private byte[] iconFrames;
    private char[] panelTitle;
    private Image listHeaderImage;
    private boolean isLevelSelected;
    private Tile[] availableItems;
    private int cardIndex;
    private int cardScroll;
    private boolean fadeRunning;
    private int tabIndex;
    private int tabScroll;
    private int tabCount;
    private int tabTimer;
    private Tile[] bagItems;
    private Tile selectedItem;
    private boolean compareMode;
    private int compareIndex;
    boolean detailShown;
    private char[] alternateTitle;
    private char[] footerChars;
    private char[] confirmFooter;
    private char[] cancelFooter;
    private char[] backFooter;
    private char[] selectFooter;
    private char[] useFooter;
    private char[] dropFooter;
    private int[] equipStats;
    private int equipScroll;
    private int equipCursor;
    private boolean equipChanged;
    private char[] equipTitle;
    private int forgeLevel;
    private char[] forgeTitle;
    private int forgeCost;
    private int forgeChance;
    private char[] forgeSuccessText;
    private char[] forgeFailText;
    private char[] forgeHint;
    private char[] forgeLabel;
    private char[] forgeCostLabel;
    private char[] forgeChanceLabel;
    private char[] forgeLevelLabel;
    private boolean forging;
    private char[] mixTitle;
    private char[] mixHint;
    private char[] mixLabel;
    private char[] mixResultText;
    private char[] mixFailText;
    private char[] mixCostLabel;
    private char[] mixItemLabel;
    private char[] mixCountLabel;
    private boolean mixing;
    private boolean mixDone;
    private int mixIndex;
    private int mixCount;
    private int mixCursor;
    private int mixScroll;
    private int mixTimer;
    private SkillSlot[] skills;
    private SkillSlot[] learnableSkills;
    private boolean skillMenuOpen;
    private boolean skillLearned;
    private SkillSlot selectedSkill;
    private char[] skillTitle;
    private char[] skillHint;
    private char[] skillLevelLabel;
    private char[] skillCostLabel;
    private char[] skillDescLabel;
    char[] skillName;
    boolean skillReady;
    private int skillCursor;
    private int skillScroll;
    private char[] petTitle;
    private char[] petHint;
    private int[] petStats;
    private int petCursor;
    private int petScroll;
    private ActorSprite petSprite;
    private long[] recordTimes;
    private int recordIndex;
    private int[] recordValues;
    private int recordCursor;
    private int recordScroll;
    private boolean recordsLoaded;
    boolean recordsShown;
    private short[] mapIds;
    private short[] mapLevels;
    private boolean mapOpen;
    private char[] mapTitle;
    private char[] mapHint;
    private char[] mapNameLabel;
    private char[] mapLevelLabel;
    private char[] mapLockedLabel;
    private int mapCursor;
    private int mapScroll;
    private int mapCount;
    private boolean travelConfirm;
    private boolean travelling;
    private int travelTarget;
    private int travelTimer;
    private Tile rewardItem;
    private short rewardCount;
    private char[] rewardTitle;
    private char[] rewardHint;
    private int rewardTimer;
    private boolean giftShown;
    private int giftTimer;
    private Tile giftItem;
    private Tile bonusItem;
    private short[] dropIds;
    private short[] dropRates;
    private short[] dropCounts;
    private int dropCursor;
    private int dropScroll;
    private boolean dropOpen;
    private boolean dropPicked;
    private short[][] dropTable;
    private int dropTimer;
    private int dropIndex;
    private boolean helpOpen;
    private boolean helpScrolling;
    private int helpPage;
    private String helpText;
    private boolean arenaOpen;
    private int arenaRank;
    private int arenaWins;
    private int arenaLosses;
    private int arenaCursor;
    private int arenaScroll;
    private boolean arenaStarted;
    private Image arenaBgImage;
    private Image arenaFrameImage;
    private Image arenaTitleImage;
    private Image arenaIconImage;
    private Image arenaRankImage;
    private Image arenaWinImage;
    private Image arenaLoseImage;
    private Image arenaVsImage;
    private Image arenaNumberImage;
    private Image arenaButtonImage;
    public int scoreTotal;
    public int scoreBest;
    private int scoreTimer;
    private int scoreStep;
    public boolean scoreShown;
    public int scoreBonus;
    private int bonusTimer;
    private int bonusStep;
    private boolean rankShown;
    private int rankIndex;
    private Rank rank;
    private boolean rankChanged;
    private int rankX;
    private int rankY;
    private int rankWidth;
    private int rankHeight;
    private int rankScroll;
    private int rankCursor;
    private int rankTimer;
    private boolean rankLoaded;
    private int rankCount;
    String[] rankNames;
    int rankPage;
    int rankPageCount;
    int rankPageSize;

    /**
     * Lines are separated by '&'. Resetting the index, alpha and frame counter restarts the fade
     * animation from the first line.
     */
    final void setText(String s) {
        this.subtitleLines = Drawing.split(s, '&');
        this.currentLineIndex = 0;
        this.currentLine = 0;
        this.frameCounter = 0;
    }

    private void drawMessage(Graphics g) {
        if (this.subtitleLines == null) {
            return;
        }
        
        int startY = 40;
        
        // Render previously completed lines
        for (int i = 0; i <= this.currentLineIndex - 1; i++) {
            // Once every line has been shown, the finished lines share the fade-out alpha so they
            // vanish together. Until then they are drawn at full opacity.
            if (this.currentLineIndex >= this.subtitleLines.length) {
                this.fontRenderer.alpha = this.currentLine;
            } else {
                this.fontRenderer.resetAlpha();
            }
            this.fontRenderer.drawCentered(g, this.subtitleLines[i], startY);
            startY += 15;
            this.fontRenderer.resetAlpha();
        }
        
        // Render the currently animating line
        if (this.currentLineIndex < this.subtitleLines.length) {
            this.fontRenderer.alpha = this.currentLine;
            this.fontRenderer.drawCentered(g, this.subtitleLines[this.currentLineIndex], startY);
            this.fontRenderer.resetAlpha();
        }
        
        this.frameCounter++;
        
        // Each line fades in over about 9 frames at +25 alpha per frame, so a line whose alpha
        // starts at 0 reaches 225 before the next line starts. After the last line, currentLine is
        // set to 255 and the fade-out branch subtracts 25 per frame while frameCounter stays below
        // 15.
        if (this.frameCounter < 10 && this.currentLineIndex < this.subtitleLines.length) {
            // Fade in line 
            this.currentLine += 25;
        } else if (this.frameCounter < 15 && this.currentLineIndex >= this.subtitleLines.length) {
            // Fade out after the last line
            this.currentLine -= 25;
            // The fade-out ends once alpha drops below zero. The lines are cleared so drawMessage
            // becomes a no-op. activeScreen is notified once through onEvent(0, null) and then
            // dropped, so the callback cannot fire twice.
            if (this.currentLine < 0) {
                this.subtitleLines = null;
                if (this.activeScreen != null) {
                    this.activeScreen.onEvent(0, null);
                    this.activeScreen = null;
                }
            }
        } else {
            // Move to next line 
            this.currentLine = 0;
            this.frameCounter = 0;
            this.currentLineIndex++;
            // When the index runs past the last line, it is clamped to subtitleLines.length rather
            // than left higher. Alpha is reset to 255 so the fade-out branch starts from full
            // opacity. The completed-lines loop above then draws every line at that fading alpha.
            if (this.currentLineIndex >= this.subtitleLines.length) {
                this.currentLine = 255;
                this.currentLineIndex = this.subtitleLines.length;
            }
        }
    }

    /**
     * Writes a packed entry into the 100-slot ring and wraps the write index back to 0 at the end,
     * overwriting the oldest entry. The key goes in the upper 16 bits. The value is OR-ed in
     * unmasked, so a negative value or one of 0x10000 or more would overwrite key bits. For
     * example, key 3 with value 7 gives 0x00030007. The method is synchronized because the ring
     * can be filled from another thread.
     */
    private synchronized void pushRecord(int key, int val) {
        this.itemSlots[this.keyCount] = key << 16 | val;
        this.keyCount++;
        if (this.keyCount >= this.itemSlots.length) {
            this.keyCount = 0;
        }
    }

    private static void drawHighScores(Graphics g) {
        String[] labels = new String[]{"Th\u01b0\u01a1ng t\u1ed5n cao nh\u1ea5t", "T\u00e0i ph\u00fa cao nh\u1ea5t", "\u0110\u1eb3ng c\u1ea5p cao nh\u1ea5t", "S\u1ed1 l\u01b0\u1ee3ng k\u1ebb \u0111\u1ecbch \u0111\u00e3 gi\u1ebft", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Tr\u01b0\u01a1ng Gi\u00e1c", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i L\u00e3 B\u1ed1", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i \u0110\u1ed5ng Tr\u00e1c", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i \u0110i\u1ec3n Vi", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Vi\u00ean Thi\u1ec7u", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i H\u1ea1 H\u1ea7u \u0110\u00f4n", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i H\u1ee9a Tr\u1eed", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Tr\u01b0\u01a1ng H\u1ee3p"};
        String[] values = GameData.getInstance().getRecordValues();
        // labels and values are indexed together, so getRecordValues must return at least 12
        // entries.
        int n = labels.length;
        for (int i = 0; i < n; i++) {
            g.setColor(2039583);
            // Rows are 16 pixels apart (i << 4). For example, row 3 has its top at y = 80, and its
            // text at y = 82.
            g.fillRect(76, 32 + (i << 4), 206, 13);
            g.setColor(13355193);
            Font.getInstance().drawString(g, labels[i], 82, 32 + (i << 4) + 2, 0);
            // Anchor 24 is RIGHT|TOP, so values are right-aligned at x = 282, the panel's right
            // edge.
            Font.getInstance().drawString(g, values[i], 282, 32 + (i << 4) + 2, 24);
        }
    }

    private void drawTabsAndList(Graphics g) {
        fillPanel(g, 67, 27, 218, 200, 4152954);
        String[] tabs = new String[]{"Ph\u00e1t tri\u1ec3n", "Thu th\u1eadp", "Nhi\u1ec7m v\u1ee5", "H\u00e0nh \u0111\u1ed9ng", "B\u1ea3n ghi ch\u00e9p"};
        int n = tabs.length;
        for (int i = 0; i < n; i++) {
            int ty = 35 + i * 21;
            // A tab is highlighted only while fadeRunning is set, so no tab looks selected when
            // focus is elsewhere.
            boolean selected = this.menuIndex == i && this.fadeRunning;
            g.setColor(selected ? 12686417 : 2498099);
            g.drawRect(15, ty, 44, 20);
            g.setColor(selected ? 1052947 : 394760);
            g.drawRect(16, ty + 1, 42, 18);
            g.setColor(selected ? 3151883 : 526603);
            g.fillRect(17, ty + 2, 40, 16);
            g.setColor(selected ? 16709858 : 4607084);
            Font.getInstance().drawString(g, tabs[i], 29, ty + 4, 0);
        }
        if (this.showCursor && this.fadeRunning) {
            g.drawImage(this.cursorArrowImage, 37, 35 + this.menuIndex * 21 + 20, 20);
        }
        this.drawDescriptions(g, this.alternateTitle, this.footerChars);
        
        // Achievement points
        g.setColor(14852120);
        Font.getInstance().drawString(g, "Th\u00e0nh t\u00edch \u0111i\u1ec3m", 15, 176, 0);
        g.setColor(16642469);
        Font.getInstance().drawString(g, GameData.getInstance().achievementPoints + "", 15, 208, 0);
        
        // List rendering
        if (this.lookupTable == null || this.lookupTable.length == 0) {
            GameScreen.drawHighScores(g);
            return;
        }
        
        // The loop always draws exactly four rows starting at listOffset. This assumes lookupTable
        // holds at least listOffset + 4 entries, and a shorter table raises ArrayIndexOutOfBounds.
        for (int rowIdx = this.listOffset; rowIdx < this.listOffset + 4; rowIdx++) {
            int drawTy = rowIdx - this.listOffset;
            boolean unlocked = GameData.getInstance().entryUnlocked[this.lookupTable[rowIdx]];
            g.setColor(unlocked ? 14721048 : 3093837);
            int listY = 40 + drawTy * 35;
            
            int wBar = this.barFillImage.getWidth();
            // barFillImage and gearIcon are strips with two stacked halves, the top for unlocked
            // and the bottom for locked. barCapImage holds its two states side by side, so it is
            // split by width.
            int hBar = this.barFillImage.getHeight() >> 1;
            int wCap = this.barCapImage.getWidth() >> 1;
            int hCap = this.barCapImage.getHeight();
            int wGear = this.gearIcon.getWidth();
            int hGear = this.gearIcon.getHeight() >> 1;
            
            if (unlocked) {
                Drawing.drawRegion(g, this.barFillImage, 71, listY + 1, 0, 0, wBar, hBar);
                Drawing.drawRegion(g, this.barCapImage, 271 - wCap - 5, listY + 6, 0, 0, wCap, hCap);
                Drawing.drawRegion(g, this.gearIcon, 71, listY + 1, 0, 0, wGear, hGear);
            } else {
                Drawing.drawRegion(g, this.barFillImage, 71, listY + 1, 0, hBar, wBar, hBar);
                Drawing.drawRegion(g, this.barCapImage, 271 - wCap - 5, listY + 6, wCap, 0, wCap, hCap);
                Drawing.drawRegion(g, this.gearIcon, 71, listY + 1, 0, hGear, wGear, hGear);
            }
            
            int textColor = unlocked ? 11304476 : 3093839;
            g.setColor(rowIdx == this.selectedRow ? 16777215 : textColor);
            Font.getInstance().drawString(g, GameData.getInstance().entryNames[this.lookupTable[rowIdx]], 180, listY + 10, 17);
            
            short ts = GameData.getInstance().entryProgress[this.lookupTable[rowIdx]];
            // The number is nudged 2 pixels when progress is exactly 100, so the three-digit value
            // lines up against the right edge.
            int textOffset = ts == 100 ? 2 : 0;
            drawNumber(g, ts, unlocked ? this.heartIcon : this.heartEmptyIcon, 5, 0, textOffset + 262, listY + 11);
            
            // The in-list arrow appears only while focus is on the list (showCursor false). When
            // focus is on the tabs, the tab cursor is drawn instead.
            if (rowIdx == this.selectedRow && !this.showCursor) {
                g.drawImage(this.cursorArrowImage, 271, listY + 30, 40);
            }
        }
        Font.getInstance().drawScrollBar(g, 274, 37, 140, this.selectedRow, this.lookupTable.length, 0);
        char[] desc = GameData.getInstance().getEntryDescription(this.lookupTable[this.selectedRow]);
        g.setColor(7461076);
        g.fillRect(67, 176, 218, 1);
        g.setColor(2429711);
        g.fillRect(67, 177, 218, 1);
        g.setColor(16005390);
        Font.getInstance().drawWrapped(g, desc, 76, 180, 206);
    }

    private void drawDualPanel(Graphics g) {
        g.drawImage(this.cardBackImage, 8, 28, 0);
        g.drawImage(this.cardBackImage, 200, 28, 0);
        
        // The selected item's card goes in the left slot when isLevelSelected is set and in the
        // right slot otherwise. The item under the list cursor takes the other slot.
        int activeX = this.isLevelSelected ? 8 : 200;
        int inactiveX = this.isLevelSelected ? 200 : 8;
        
        // Render the selected item's icon and name
        this.selectedItem.item.drawIcon(g, activeX + 2, 30);
        g.setColor(Tile.qualityColor(this.selectedItem.item.quality));
        // The name is centred vertically against the card, treating text as 11 pixels tall. For
        // example, a card 31 pixels high gives 28 + 10 = 38.
        this.fontRenderer.drawText(g, this.selectedItem.item.name, activeX + this.cardBackImage.getWidth() + 4, 28 + (this.cardBackImage.getHeight() - 11 >> 1));
        
        // Render the icon and name of the item under the list cursor
        this.availableItems[this.cardIndex].item.drawIcon(g, inactiveX + 2, 30);
        g.setColor(Tile.qualityColor(this.availableItems[this.cardIndex].item.quality));
        this.fontRenderer.drawText(g, this.availableItems[this.cardIndex].item.name, inactiveX + this.cardBackImage.getWidth() + 4, 28 + (this.cardBackImage.getHeight() - 11 >> 1));
        
        // Draw box around the cursor item's icon
        g.setColor(15073082);
        g.drawRect((this.isLevelSelected ? 200 : 8) + 2, 30, this.cardBackImage.getWidth() - 5, this.cardBackImage.getHeight() - 5);
        
        // Draw main scroll panel
        fillPanel(g, 8, 68, 180, 160, 2572372);
        g.drawImage(this.frameTopImage, 8, 68, 0);
        // listHeaderImage stacks two headers of equal height, and isLevelSelected picks the lower
        // one.
        Drawing.drawRegion(g, this.listHeaderImage, 35, 74, 0, (this.listHeaderImage.getHeight() >> 1) * (this.isLevelSelected ? 1 : 0), this.listHeaderImage.getWidth(), this.listHeaderImage.getHeight() >> 1);
        
        // The list shows at most 6 rows from cardScroll and stops early at the end of
        // availableItems.
        for (int idx = this.cardScroll; idx < this.availableItems.length && idx - this.cardScroll < 6; idx++) {
            g.setColor(16086801);
            if (this.cardIndex == idx) {
                drawBox(g, 9, 100 + 20 * (idx - this.cardScroll) - 4, 179, 20);
                g.setColor(9305875);
            }
            this.fontRenderer.drawText(g, this.availableItems[idx].item.name, 18, 100 + 20 * (idx - this.cardScroll));
            // The equipped badge is shown only in the non-level view, and only when the player's
            // equipment slot for this item holds this very Tile (reference equality). Slots are
            // 1-based, hence slot - 1.
            if (!this.isLevelSelected && this.availableItems[idx].item.isEquipment() && Game.player.equipment[this.availableItems[idx].item.slot - 1] == this.availableItems[idx]) {
                int nameW = this.fontRenderer.textWidth(this.availableItems[idx].item.name) + 3;
                g.drawImage(this.equippedBadge, nameW + 18, 100 + 20 * (idx - this.cardScroll) + 12, 40);
            }
        }
        
        // Draw scroll tracker
        this.fontRenderer.drawScrollMarker(g, 181, 88, 125, this.cardIndex, this.availableItems.length);
        // The detail panel on the right always shows the item under the cursor, so cardIndex must
        // be a valid index into availableItems.
        this.drawItemPanel(g, this.availableItems[this.cardIndex], 200, 68, 110, 126);
        this.drawDescriptions(g, "Ph\u1ee5 Ma".toCharArray(), this.footerChars);
    }

    /**
     * The sprite and the three values are stored as given, with no checks.
     */
    public final void setSource(ActorSprite sp, boolean evenOdd, int originId, int targetId) {
        this.focusSprite = sp;
        this.active2 = evenOdd;
        this.originX = originId;
        this.columnCount = targetId;
    }
}
