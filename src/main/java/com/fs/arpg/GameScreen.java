/*
 * The in-game screen: it owns the play loop's input, per-frame logic and drawing, plus the pause
 * menu, shop, forge, tutorial and end-of-stage rating pages. Key presses and releases are packed
 * into keyQueue by keyPressed and keyReleased, and update drains them in processKeyQueue before
 * advancing the world, camera, damage popups and scripts. paint then layers the map, actors,
 * effect columns, overlays, transitions, HUD and whichever page is open. A worker thread (run)
 * carries out the new-game, load and save steps, chosen by state and counted by pendingResult.
 * Scripts waiting on this screen (waitingScript) are resumed through onEvent when transitions,
 * stories, pans and dialogs finish.
 */
package com.fs.arpg;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {

    // --- FIELDS ---
    private int scriptStartDelay;
    /**
     * Full-screen image drawn over the map but under the actors. setMode builds it from rawData
     * for overlay mode 4 and clears it on every other mode change.
     */
    private Image background;
    /**
     * Encoded image bytes (resource 227) loaded by loadResources. setMode mode 4 decodes them into
     * background, so that mode needs this load to have succeeded.
     */
    private byte[] rawData;
    ActorSprite focusSprite;
    private boolean active2;
    private int originX;
    private int columnCount;
    /**
     * Bitmask of held keys. Presses are added in processKeyQueue and the release branch clears the
     * matching bit. Menu page 4 polls it in updateMenuPage to scroll the map while a direction is
     * held.
     */
    KeyInput keyInput;
    // Queued key events: (keyCode << 16) | type, type 0 being a press.
    private int[] keyQueue = new int[100];
    private int keyQueueStart;
    /**
     * Number of queued key events, which is also the next slot queueKeyEvent writes.
     * processKeyQueue reads slots from 0 up to this count and then resets it to 0, so each update
     * handles everything queued since the last one.
     */
    private int keyCount;
    /**
     * Notification lines gathered from GameData.pendingFlags when no script is running. While this
     * is non-null, update does nothing but keep the current script going, and drawDialog shows one
     * line at a time before setting it back to null.
     */
    public String[] labels;
    /**
     * Index into labels of the line drawDialog is currently showing.
     */
    private int dialogLineIndex;
    /**
     * Frames the current notification line has been on screen. Frames 0 to 5 slide the banner in,
     * text shows from frame 6, and at frame 20 the next line starts.
     */
    private int dialogTick;
    /**
     * Banner art for drawDialog. It is drawn twice around x 160: once right-anchored and once
     * mirrored, forming a symmetric banner.
     */
    private Image bannerImage;
    private Image arrowImage;
    private Image image52;
    private Image image49;
    private Image image51;
    /**
     * 状态页人物头像框
     */
    private Image portraitFrame;
    private Image image90;
    private Image image91;
    private ActorSprite sprite117;
    private Image image153;
    private Image image67;
    private Image frameImage;
    private Image panelImage;
    private Image image61;
    private Image image161;
    /**
     * Subtitle lines from setText, split on '&'. A null value turns drawSubtitles off. It is
     * cleared once the final fade-out ends.
     */
    private String[] subtitleLines;
    /**
     * Index of the subtitle line that is fading in. Once it equals the number of lines,
     * drawSubtitles switches to fading every line out together.
     */
    private int currentLineIndex;
    /**
     * Frames spent on the current subtitle phase. It is reset to 0 each time a new line starts.
     */
    private int frameCounter;
    /**
     * Script named "leave", built by resetScripts on every new game or load.
     */
    public SceneManager2 leaveScript;
    /**
     * Selected tab on the catalog page (menu page 5), from 0 to 4. Tab 4 has no entry table and
     * shows the high-score list instead.
     */
    private int catalogCategory;
    /**
     * First catalog entry shown. The list draws four rows from here, and the key handler moves it
     * so catalogSelection stays inside those rows.
     */
    private int catalogTop;
    /**
     * Index into lookupTable of the highlighted catalog entry. drawTabsAndList also uses it to
     * fetch the description at the bottom.
     */
    private int catalogSelection;
    /**
     * The table is fetched once when the screen is built, using catalogCategory's default of 0.
     */
    private int[] lookupTable = GameData.getInstance().entriesOf(catalogCategory);
    /**
     * True while catalog focus is on the tab column and false while it is on the entry list.
     * Selecting a tab clears it and the -7 key sets it again.
     */
    private boolean choosingCategory = true;
    /**
     * World coordinates of the view's top-left corner. Actors, stars, rays and popups subtract
     * cameraX and cameraY to get screen positions. updateCamera and the follow code in update keep
     * them inside the tile map.
     */
    int cameraX;
    int cameraY;
    private boolean animating;
    /**
     * Set by strike when the hero's hp reaches 0. It starts transition 11, ignores key presses
     * until gameOverShown, and freezes update until the GAMEOVER record is set.
     */
    private boolean playerDead;
    /**
     * Set when the death fade (transition 11 with playerDead) ends. paint then shows only the
     * defeat text, and key -7 sets the record that returns to the main menu.
     */
    private boolean gameOverShown;
    private Image shadowImage;
    private boolean dialogOpen;
    private char[] promptText;
    ActorSprite sprite115;
    /**
     * True while the white flash from startFlash plays. Key presses are held back until flashTicks
     * passes flashLength; after that a select key ends it and restarts waitingScript.
     */
    private boolean showingSplash;
    private Image splashImage;
    /**
     * 160 x 120 ARGB buffer (19200 ints) drawn four times to cover the 320 x 240 screen. Flashes,
     * fade transitions, the mode-3 tint and the rating backdrop all reuse it, so each owner
     * rewrites it before drawing.
     */
    private int[] pixelBuffer;
    /**
     * Second 160 x 120 tint buffer for setOverlay, drawn in paint after drawOverlay whenever
     * overlayEnabled is set.
     */
    private int[] overlayPixels;
    private boolean overlayEnabled;
    /**
     * Total ticks of a flash. drawFlash brightens for the first half (17 ticks with the default
     * 34) and dims for the second. The fade transitions stop at half of it.
     */
    private int flashLength = 34;
    /**
     * Alpha step per tick for transitions 9, 10 and 11. With 15 and flashLength 34, a fade reaches
     * 17 x 15 = 255 on its last step.
     */
    private int flashStrength = 15;
    public ActorSprite cursorSprite;
    public boolean targetLocked;
    /**
     * Screen mode. In 2 (play) update and paint do their work; 1, 3 and 4 select the new-game,
     * load and save steps in run. paint draws nothing outside state 2.
     */
    int state = 0;
    /**
     * True while the worker thread should keep looping. startThread sets it before the thread
     * starts. The final step of each job clears it, and update waits for it before running
     * scripts.
     */
    private boolean workerRunning;
    /**
     * Step counter for run: each pass handles step pendingResult and then increments it.
     * drawSceneActors also passes its current value to the waiting script when scene actors
     * finish.
     */
    private int pendingResult;
    /**
     * While set, keyPressed drops presses. showLoadingScreen and continueGame set it, and the last
     * load step clears it.
     */
    boolean isLocked;
    public long lastTickTime;
    /**
     * Centred text block drawn by drawBanner for 31 frames, then dropped. lineRanges holds
     * (offset, length) pairs into its text.
     */
    Banner banner;
    int bannerCounter;
    /**
     * While set, every press replaces keyInput with that key alone, and update runs a reduced loop
     * that waits for key bit 14 or 5 and then ends the event through waitingScript.
     */
    boolean directInput;
    private Image cursorImage;
    private Image image361;
    Image titleImage;
    char[] hpText;
    char[] messageText;
    short comboCount2;
    short mpValue;
    boolean firstFrame = true;
    ActorSprite eventActor;
    private Image image409;
    private Image tintedOverlay;
    private Image borderImage;
    private Image centerImage;
    private Image barImage;
    private Image image423;
    private ActorSprite storySprite;
    int lives = 3;
    int livesUsed = 0;
    int maxPotions = 10;
    boolean bannerIntro = true;
    private ActorSprite sprite35;
    private ActorSprite sprite36;
    /**
     * In the directInput loop this takes dragStartX each time a press is seen. It is also set when
     * the event ends.
     */
    int hoverIndex;
    int pressIndex;
    /**
     * Compared against the last index of messageText in the directInput loop. A value below it
     * only updates hoverIndex; anything else ends the event.
     */
    int dragStartX;
    int shakePower;
    /**
     * Script currently waiting on this screen. Transitions, stories, subtitles, camera pans, shop
     * closing, menus and dialogs report to it with onEvent (0, 100, 200 or 400). Several of these
     * paths call it without a null check, so a script must be waiting when they run.
     */
    SceneManager2 waitingScript;
    /**
     * 字库
     */
    Font fontRenderer;
    /**
     * Blocks play input. While it is set and the menu is closed, presses do nothing, and releases
     * do not clear keyInput bits. A saved value is read on load but then forced to false.
     */
    boolean inputBlocked;
    boolean hasFocus;
    /**
     * True during a scripted camera pan. update moves the camera toward destCameraX/Y, and
     * handleCommand(0) leaves the camera alone while it is set.
     */
    boolean isCameraMoving;
    /**
     * Target of a camera pan in world coordinates. The pan ends when both axes equal it.
     */
    int destCameraX;
    int destCameraY;
    /**
     * Pixels added to cameraX per update during a pan. Its sign must point toward destCameraX; the
     * pan snaps to the target once within 15 pixels.
     */
    int camSpeedX;
    int camSpeedY;
    /**
     * Width of the area drift stars spawn in. resetStar picks x between (320 - viewWidth) / 2 and
     * viewWidth.
     */
    int viewWidth = 320;
    /**
     * Visible map height used when clamping the camera: cameraY stops at map height minus 201,
     * leaving the rest of the 240-pixel screen for the HUD.
     */
    int viewHeight = 201;
    ActorSprite starSprite;
    private Image barAltImage;
    private Image image155;
    private Image image65;
    private Image image64;
    private Image image63;
    private Image image62;
    private Image image157;
    /**
     * Digits of the damage popups: 20 slots of 5 bytes each. A digit d is stored as d + 1 so that
     * 0 marks an unused position. For example 123 becomes 2, 3, 4.
     */
    private byte[] digitBuffer;
    /**
     * Number of live popups. strike increments it, and update decrements it when a popup expires.
     */
    private int popupCount;
    /**
     * Start offset of each popup's digits in digitBuffer. The constructor fills it with 0, 5, 10
     * ... 95.
     */
    private byte[] popupDigitStart;
    private boolean[] popupFlags;
    /**
     * Entity each popup floats above, or null for a free slot. strike takes the first null slot;
     * expiry sets it back to null.
     */
    private Entity[] popupTargets;
    private short[] animFrames3;
    /**
     * Age of each popup in updates. paint raises the number 2 pixels per step, and the popup
     * expires at 8.
     */
    private byte[] popupHeights;
    /**
     * Forward link of the live-popup list, -1 at the end. New popups are pushed at the head, so
     * paint walks them from newest to oldest.
     */
    private byte[] popupNext;
    private byte[] popupPrev;
    private byte[] levelBytes;
    /**
     * Newest live popup, or -1 when the list is empty.
     */
    private int popupHead = -1;
    /**
     * Slot of the most recent popup, or -1 after the last one expires.
     */
    private int lastPopupSlot = -1;
    /**
     * Named effect sprites registered by queueActor. A slot is free when its name in effectNames
     * is null.
     */
    private ActorSprite[] effectSprites = new ActorSprite[10];
    private boolean[] effectFlags = new boolean[10];
    /**
     * Names for effectSprites. indexOfName looks a name up here, and a null entry marks a free
     * slot.
     */
    private String[] effectNames = new String[10];
    private boolean[] effectDone = new boolean[10];
    /**
     * Actors played for 10 frames by drawSceneActors and then dropped. setSceneActors also makes
     * the given script the waiting one.
     */
    private ActorSprite[] sceneActors;
    private int sceneActorTicks;
    /**
     * Countdown reduced by 100 per normal update. When it reaches 0, a waiting script of type 42
     * receives event 0.
     */
    long cooldownTimer;
    /**
     * When set, updateScene waits until no script is running, then writes countValue into
     * currentNode and resumes it. setTransition clears it along with currentNode.
     */
    boolean hasPendingTransition;
    Node currentNode;
    int countValue;
    char[] shopTitle;
    /**
     * True while drawTransition is playing transitionKind. Each kind clears it on its last step.
     */
    private boolean transitionActive;
    private char[][] messageHistory = new char[100][];
    private int historyHead = 0;
    private int historyCount = 0;
    private int historyScroll = 0;
    /**
     * Progress counter of the running transition. setTransition sets the start value per kind, and
     * each drawTransition step moves it toward that kind's end value.
     */
    private int animTimer;
    GameWorld gameWorld;
    private ImageBank imageBank;
    private DataRegistry stringBank;
    /**
     * Colour paint fills the screen with before the map. With mapHidden it is all that shows
     * behind the actors.
     */
    private int clearColor;
    /**
     * When set, paint skips the tile map. setViewMode sets it together with clearColor.
     */
    private boolean mapHidden;
    /**
     * While set, shakeScreen moves the drawing origin 3 pixels up or down on alternate frames.
     */
    private boolean shaking;
    private int shakeTicks;
    /**
     * When set, drawOverlay draws nothing.
     */
    public boolean disposed;
    /**
     * Ticks since startFlash. paint increments it after each drawFlash, and processKeyQueue
     * compares it with flashLength before allowing a skip.
     */
    private int flashTicks;
    private boolean lockShown;
    private int lockCount = 0;
    public MenuList mainMenu;
    public ConfirmBox confirmBox;
    public MenuList subMenu;
    public MenuList optionMenu;
    public MenuList systemMenu;
    /**
     * Three sprites (ids 121, 120, 120) loaded by loadResources. update advances their frames on
     * every normal pass.
     */
    public ActorSprite[] spriteSet = new ActorSprite[3];
    private ActorSprite sprite39;
    ResourceFactory spriteLibrary;
    /**
     * True from initParticles until drawParticles has drawn 30 steps. While set, initParticles
     * ignores new requests.
     */
    private boolean particlesRunning;
    /**
     * Step at which each particle appears, copied from the frames passed to initParticles.
     */
    private int[] particleDelays;
    /**
     * Index into particleSpecs for each particle, picked at random when the run starts.
     */
    private short[] particleSpecIds;
    /**
     * 100 rows of 5 random bytes built by initRandomTables. Column 0 holds -20..20, and columns
     * 1-4 start from a random value and move further from zero by 1-15 each step.
     */
    private byte[][] animTable;
    /**
     * 400 random particle specs built by initRandomTables. Each packs four values of 0-99: x
     * percent, y percent, fall speed and shade, from the top byte down.
     */
    private int[] particleSpecs;
    /**
     * Steps drawn so far in the current particle run.
     */
    private int particleStep;
    private int menuY;
    public boolean menuChanged;
    private int menuDepth;
    /**
     * The shared Game.dialogBox popup. When it is open, processKeyQueue sends it keys and paint
     * draws it above the game.
     */
    private DialogBox popupMenu;
    /**
     * 对话框
     */
    Dialog messageBox;
    /**
     * While set, key -7 clears it and resumes waitingScript. runCurrentScript clears it too when a
     * finished script had combat state.
     */
    boolean waitingForClose;
    char[] talkText;
    int talkIndex;
    Trade trade;
    private int[] tradeRates = {40, 2, 3, 5, 7};
    /**
     * Blocks opening the menu (-6) and the popup (-7) during play. drawDescriptions also hides the
     * soft-key captions while it is set, unless a tutorial runs.
     */
    boolean menuLocked;
    int tradeIndex;
    int tradeAmount;
    /**
     * True while a story page is shown. paint then draws only the story and the message box.
     */
    boolean showingStory;
    /**
     * Full story text: '$' separates pages and '&' breaks lines.
     */
    char[] storyText;
    int storyBackColor;
    int storyTextColor;
    /**
     * Index of the first character of the current story page.
     */
    int storyPageStart;
    /**
     * Characters of the current page revealed so far. drawScrollingText grows it every delay
     * frames, and a select press extends it to the page end.
     */
    int storyPageLength;
    /**
     * Frames since the last character was revealed.
     */
    private int charTimer;
    /**
     * Set when the last page has been reached. drawStory then fades the text out by 25 per frame
     * and resumes the script when the alpha drops below 0.
     */
    boolean storyFinished;
    /**
     * Text alpha, 0-255, shared by the subtitle fades and the story fade-out. setText resets it to
     * 0 and showStory to 255.
     */
    int textAlpha;
    private boolean hintVisible;
    private int hintX2;
    private int hintY;
    private boolean hintBlink;
    private char[] titleChars;
    private char[] subtitleChars;
    /**
     * While set, a release event with key code 0 clears it and sends event 0 to waitingScript;
     * other releases are ignored.
     */
    boolean waitingForRelease;
    /**
     * While set, neither updateCamera nor the follow code in update moves the camera.
     */
    boolean isPaused;
    /**
     * When set, update keeps the entity named by focusedGuid in view instead of the player. It is
     * cleared if that entity can no longer be found.
     */
    boolean cameraFollowing;
    /**
     * Id passed to GameWorld.find when following an entity with the camera.
     */
    String focusedGuid;
    String currentText;
    /**
     * Ring buffer of 20 hit stars; the packing is described on pushEffect.
     */
    private int[] effectQueue = new int[20];
    /**
     * Slot of the oldest hit star.
     */
    private int effectHead;
    /**
     * Number of live hit stars, 0-20.
     */
    private int effectCount;
    /**
     * Saved and restored along with overlayMode; setMode stores it on every call, even when the
     * mode is unchanged.
     */
    boolean overlayModeEnabled;
    int bossId;
    /**
     * Combat state set elsewhere. It is cleared when a load starts and when runCurrentScript drops
     * a finished script.
     */
    CombatState combatState;
    /**
     * Current overlay mode. -1 means none; 2 draws drift stars, 3, 7 and 8 draw pixelBuffer, and 4
     * draws background.
     */
    private int overlayMode = -1;
    private int overlayColor;
    /**
     * Named short values from scripts, stored as Integer. saveState writes them and loadFlagTable
     * reads them back. The count is written as one byte, so the table must stay small enough for
     * that.
     */
    Hashtable flagTable;
    Particle particles;
    private int overlayAlpha;
    /**
     * Short value written after the flag table in a save and read back by loadFlagTable.
     */
    private int itemFlags;
    /**
     * All six rows share the same sideways wobble pattern, a 6-step back-and-forth cycle of at
     * most 2 pixels.
     */
    private int[][] wobbleTable = {{2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2},
            {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}, {2, 1, 0, 0, -1, -2}};
    /**
     * Sprite (resource 122, action 4) drawn for each of the 20 drift stars in overlay mode 2.
     */
    private ActorSprite driftSprite;
    /**
     * Screen positions of the 20 drift stars. resetStar places them and drawOverlay moves them
     * each frame.
     */
    private int[] driftX;
    private int[] driftY;
    private int[] driftDx;
    private int[] driftDy;
    /**
     * Row of wobbleTable used by each drift star, rerolled by resetStar.
     */
    private int[] wobbleRows;
    private int[] wobbleSteps;
    /**
     * Frames since each star last picked a new wobble column. At 3 a new column is drawn at
     * random.
     */
    private int[] wobbleTimers;
    /**
     * Current animation frame of each drift star, wrapping past driftSprite.lastFrame.
     */
    private int[] driftFrames;
    /**
     * Positions of 10 rays along the 1120-pixel screen perimeter, created lazily on the first
     * drawRays call.
     */
    private int[] rayPositions;
    /**
     * Transition being played, set by setTransition and read by drawTransition.
     */
    private int transitionKind;
    private int battlePhase;
    /**
     * Flips every frame in transition 1 so the two trailing bars swap widths.
     */
    private boolean flickerToggle;
    boolean rewardShown;
    char[] rewardText;
    /**
     * Script scheduled by scheduleScript, started once scriptStartDelay reaches 0.
     */
    private SceneManager2 pendingScript;
    boolean goldShown;
    int goldAmount;
    boolean expShown;
    int expAmount;
    /**
     * 地图节点对应的地图编号
     */
    private short[] mapNameIds;
    /**
     * 地图名称
     */
    private char[][] mapNames;
    /**
     * 节点X坐标
     */
    private short[] nodeX;
    /**
     * 节点Y坐标
     */
    private short[] nodeY;
    /**
     * 节点宽
     */
    private int cellWidth;
    /**
     * 节点高
     */
    private int cellHeight;
    /**
     * 边起点
     */
    private short[] edgeFrom;
    /**
     * 边终点
     */
    private short[] edgeTo;
    /**
     * 边种类
     */
    private byte[] edgeKinds;
    /**
     * 地图图例文字：当前位置
     */
    private char[] currentMapLegend;
    /**
     * 地图图例文字：目标位置
     */
    private char[] targetMapLegend;
    private Image currentMapMarker;
    private Image targetMapMarker;
    /**
     * 目标地图编号
     */
    private int targetMapId;
    /**
     * 地图绘制偏移
     */
    private int scrollX;
    /**
     * Vertical scroll of the map page. centerMapScroll centres it on the current map node and
     * updateMenuPage changes it by 10 per update.
     */
    private int scrollY;
    /**
     * Largest node x read from the minimap, plus a 20-pixel margin. The map page scrolls right
     * only when this exceeds 320.
     */
    private int mapMaxX;
    private int mapMaxY;
    private int statSpirit;
    private boolean isHovering;
    char[] minimapTitle;
    private int fadeLevel;
    private int fadeTick;
    private int fadeCounter;
    /**
     * Index of the highlighted war card, 0-8, into Tile.cardIds. Up and down on page 2 wrap it
     * around.
     */
    private int specialSelection;
    private int critValue;
    private Image borderCorner;
    private Image gearIcon;
    private Image barFillImage;
    private Image barCapImage;
    private Image unlockedDigitsImage;
    /**
     * 数字位图
     */
    private Image digitsImage;
    private Image cursorArrowImage;
    /**
     * 已装备标志图
     */
    private Image equippedBadge;
    /**
     * 菜单项文字（选中）
     */
    private Image selectedMenuLabels;
    /**
     * 菜单项文字（未选中）
     */
    private Image menuLabels;
    private Image levelStarImage;
    /**
     * 状态页背景
     */
    private Image pageBackImage;
    /**
     * 菜单项底框
     */
    private Image menuItemFrame;
    private Image headerBanner;
    /**
     * 装备栏图标
     */
    private Image equipSlotIcons;
    private Image keyIcon;
    private Image image60;
    private Image softKeyPlate;
    private Image frameTopImage;
    private Image frameBottomImage;
    /**
     * 物品格子
     */
    Image itemSlotImage;
    /**
     * 物品分类标签文字
     */
    private Image categoryStripImage;
    /**
     * 物品分类标签框
     */
    private Image categoryFrameImage;
    private Image equippedRowMark;
    /**
     * Frame pieces for the card page, one per grade. loadResources fills index 2 first, so the
     * highest image ids go to index 0.
     */
    private Image[] frameTops;
    private Image[] frameBottoms;
    private Image[] frameMiddles;
    private Image glowOverlayImage;
    /**
     * Four stat values of the selected card, or null when the player does not own it;
     * drawEquipPanel then shows "???".
     */
    private byte[] equipStats;
    /**
     * Grade-specific name of the selected card, or "???" when it is not owned.
     */
    private char[] equipName;
    private Image listHeaderImage;
    /**
     * 附魔时是否从玩家物品中选取
     */
    private boolean selectedIsEnchantTarget;
    /**
     * 过滤满足条件的物品
     */
    private Tile[] availableItems;
    /**
     * Index of the highlighted entry in availableItems on page 7. The detail panel and enchanting
     * use it.
     */
    private int enchantSelection;
    /**
     * First of the six rows shown in the enchant list.
     */
    private int enchantTop;
    /**
     * 是否已进入子页面
     */
    boolean inSubmenu;
    /**
     * 当前菜单项
     */
    int menuPage;
    /**
     * 道具界面当前的标签
     */
    private int tabIndex;
    /**
     * 当前选中物品的位置
     */
    private int bagSelection;
    /**
     * 物品列表显示的起始行
     */
    private int bagTopRow;
    /**
     * 当前标签下的物品列表 (empty until a tab is loaded, so the bag page can draw before that)
     */
    private Tile[] bagItems = new Tile[0];
    /**
     * 当前选中的物品
     */
    private Tile selectedItem;
    /**
     * 当前是否在选择分类标签
     */
    private boolean choosingBagCategory;
    /**
     * Number of bag tabs the left and right keys move between.
     */
    private int bagCategoryCount;
    /**
     * True while the pause menu is open. Menu keys take over in processKeyQueue and update only
     * runs the menu and its dialog.
     */
    boolean menuOpen;
    private char[] selectKeyText;
    private char[] backKeyText;
    private char[] text195;
    /**
     * 系统页选项文字
     */
    private char[] saveOptionText;
    private char[] loadOptionText;
    private char[] soundOptionText;
    private char[] helpOptionText;
    private char[] mainMenuOptionText;
    /**
     * 系统页显示的选项
     */
    private int[] labelIndices;
    /**
     * 系统页当前选项
     */
    private int systemSelection;
    /**
     * 系统页当前状态
     */
    private int systemPage;
    /**
     * 是否显示等待提示
     */
    private boolean isSaving;
    private char[] busyText;
    /**
     * 等待提示末尾的点数
     */
    private int dotCount;
    /**
     * 帮助文字
     */
    private char[] helpBodyText;
    /**
     * Vertical offset of the help text, moved 16 pixels per key and clamped to 0..helpHeight - 32.
     */
    private int helpScroll;
    /**
     * Height of the help text as last drawn by drawWrapped. Scrolling is enabled only when it
     * exceeds 170.
     */
    private int helpHeight;
    /**
     * 状态页属性名称
     */
    private char[] hpLabel;
    private char[] mpLabel;
    private char[] expLabel;
    private char[] moneyLabel;
    private char[] attackLabel;
    private char[] defenseLabel;
    private char[] selectLabel;
    /**
     * Set by drawQuestPanel when the open quest rewards an item; it enables the -6 key that opens
     * the reward detail.
     */
    private boolean hasItemReward;
    private char[] mainQuestLabel;
    private char[] sideQuestLabel;
    private char[] rewardListTitle;
    private char[] expRewardLabel;
    private char[] goldRewardLabel;
    private char[] rewardItemName;
    private char[] rewardItemText;
    private char[] text21;
    /**
     * True while the main-quest list holds the cursor. browsingSideQuests plays the same role for
     * the side list.
     */
    private boolean browsingMainQuests;
    private boolean browsingSideQuests;
    /**
     * Quest list chosen before entering one: 0 main, 1 side.
     */
    private int questTab;
    private int sideQuestSelection;
    private int sideQuestTop;
    /**
     * Highlighted main quest. mainQuestTop follows so that three rows stay visible.
     */
    private int mainQuestSelection;
    private int mainQuestTop;
    private Quest[] sideQuests;
    private Quest[] mainQuests;
    /**
     * True while one quest's details are shown instead of the lists.
     */
    private boolean viewingQuest;
    private boolean viewingRewardItem;
    /**
     * Quest whose details are shown, taken from the list under the cursor when it is opened.
     */
    private Quest selectedQuest;
    private char[] questContentLabel;
    private char[] questAvailableLabel;
    private char[] questUnmetLabel;
    private char[] questLockedLabel;
    private char[] hiddenQuestTitle;
    char[] questDoneLabel;
    /**
     * 是否显示物品操作菜单
     */
    boolean itemActionMenu;
    /**
     * 操作菜单选项个数
     */
    private int actionCount;
    /**
     * 操作菜单当前选项
     */
    private int actionSelection;
    /**
     * 操作菜单文字，选项以空格分隔
     */
    private char[] actionLabels;
    private char[] petHint;
    /**
     * 操作菜单各选项对应的操作
     */
    private int[] actionIds;
    /**
     * 操作菜单高度
     */
    private int actionMenuHeight;
    /**
     * 操作菜单宽度
     */
    private int actionMenuWidth;
    private int sectionIndex;
    /**
     * Caption sprite (resource 119) drawn above each active effect column. setEffectActive creates
     * it and drawFadingEffects releases it.
     */
    private ActorSprite beamSprite;
    // each entry packs stage (bits 32-47), x (bits 16-31) and y (bits 0-15)
    private long[] activeEffects;
    /**
     * Number of used entries in activeEffects.
     */
    private int activeEffectCount;
    // each entry packs stage (bits 16+), column (bits 8-15) and row (bits 0-7)
    private int[] fadingEffects;
    /**
     * Number of used entries in fadingEffects.
     */
    private int fadingCount;
    /**
     * 状态页人物动画计数器
     */
    private int animFrame;
    /**
     * True while the shop is open. paint draws drawShopPanel and processKeyQueue routes keys to
     * the shop.
     */
    private boolean shopOpen;
    /**
     * Cleared together with shopOpen when the shop is closed with -7.
     */
    boolean shopVisible;
    /**
     * Goods shown in the shop grid: the stock on the buy page, or ids from the player's inventory
     * on the sell page.
     */
    private short[] itemIds;
    /**
     * Full stock passed to openShop, kept so switching back from the sell page can rebuild the buy
     * list.
     */
    private short[] shopStock;
    /**
     * True while the quantity box is open. Left and right change quantity and select confirms.
     */
    private boolean choosingQuantity;
    private char[] buyTitle;
    private char[] sellTitle;
    private char[] buyCountLabel;
    private char[] sellCountLabel;
    private char[] priceLabel;
    /**
     * Amount to buy or sell, 0 up to maxQuantity when buying or the stack count when selling.
     */
    private int quantity;
    /**
     * Buying limit: 1 for item kinds 1-5, otherwise 1000.
     */
    private int maxQuantity;
    /**
     * Pixel width of the quantity digits, used to place the right arrow after the number.
     */
    private int quantityTextWidth;
    /**
     * Set by a quantity change and cleared by drawShopPanel after one frame. Together with
     * quantityDecreased it nudges one arrow.
     */
    private boolean quantityJustChanged;
    private boolean quantityDecreased;
    /**
     * First of the two visible six-cell rows in the shop grid.
     */
    private int shopTopRow;
    /**
     * Index of the highlighted shop cell into itemIds.
     */
    private int shopSelection;
    /**
     * Inventory stack under the cursor on the sell page, or null when nothing can be sold.
     */
    private Tile currentItem;
    /**
     * Item id under the cursor on the buy page, set by refreshShopView.
     */
    private short shopGoodsId;
    private char[] descriptionText;
    private char[] shopItemName;
    /**
     * Price shown in the shop: the full price when buying and a quarter when selling.
     */
    private int shownPrice;
    /**
     * True while the forge is open. paint draws it and update only runs the menu logic and its
     * dialog.
     */
    private boolean crafting;
    private int recipeSetIndex;
    /**
     * Recipe tile under the forge cursor. selectForgeRecipe replaces it on every cursor move.
     */
    private Tile forgeRecipe;
    /**
     * Item the current recipe produces. After a craft, success is judged by whether the player
     * holds it.
     */
    private Tile forgeResult;
    /**
     * Material ids of the current recipe, matched by index with materialCounts and materialsOwned.
     */
    private short[] materialIds;
    private short[] materialCounts;
    private short[] materialsOwned;
    /**
     * Third number of the recipe's attribute string. The player's level must reach it, the gold
     * check compares gold against it, and the material purchase credits it back.
     */
    private int recipeLevel;
    private int recipeCost;
    private boolean forgeLeftPressed;
    private boolean forgeRightPressed;
    /**
     * Recipe ids of the forge: five rows, four ids each except the last row with five. Left and
     * right pick the row and up and down the column.
     */
    private short[][] levelGrid;
    /**
     * Index within the current forge row.
     */
    private int forgeColumn;
    /**
     * Current forge row, wrapping at both ends.
     */
    private int forgeRow;
    /**
     * True when the player owns every material and meets recipeLevel. It is recomputed on each
     * cursor move.
     */
    private boolean canForge;
    /**
     * False when the last material is short or the recipe id is 600 or above. Otherwise a
     * shortfall can be covered by buying the materials.
     */
    private boolean forgeCanBuyMaterials;
    /**
     * Price of the missing materials, looked up by row and column when the purchase is offered and
     * charged in onConfirm mode 121.
     */
    private int materialPrice;
    /**
     * Name of the last material when the player lacks it and it is not kind 9; otherwise null.
     */
    private String missingMaterial;
    /**
     * True while a combo is counting. paint calls resetCombo once 20 ticks pass without a hit.
     */
    private boolean comboActive;
    /**
     * Tick of the last hit in the combo.
     */
    private int comboStartTime;
    private int comboCount;
    /**
     * Longest combo since reset(), used by computeRating.
     */
    private int bestCombo;
    private int infoD;
    private int infoE;
    /**
     * True while the rating screen shows. update stops after the key queue and any press dismisses
     * it.
     */
    private boolean pendingDismiss;
    private Image image92;
    private Image infoIconB;
    private Image image71;
    private Image infoIconD;
    private Image infoIconE;
    private Image image70;
    private Image image69;
    private Image ratingImage;
    private Image digitImage;
    private Image colonImage;
    /**
     * Value shown on the rating screen and weighted 800 per point in computeRating; it also picks
     * the strip of infoIconD.
     */
    public int maxStack;
    public int scoreBest;
    /**
     * Stage time in seconds, computed as the tick difference divided by 10.
     */
    private int elapsedSeconds;
    /**
     * Tick at which reset() started the stage.
     */
    private int startTime;
    /**
     * Set by reset() and cleared by computeRating and releaseExtraImages. Saving is refused while
     * it is set.
     */
    public boolean active;
    public int scoreBonus;
    /**
     * Rating from computeRating, 0 (lowest) to 6.
     */
    private int stageRating;
    /**
     * Reveal step of the rating screen, incremented once per drawRatingScreen call.
     */
    private int resultRevealStep;
    /**
     * True while a tutorial script runs. It filters keys in processKeyQueue and makes update read
     * script records.
     */
    private boolean tutorialActive;
    /**
     * Key group the tutorial waits for after opcode 204: 0 up, 1 down, 2 left, 3 right, 10 and 11
     * select or -6, 12 key -7.
     */
    private int tutorialKey;
    /**
     * Record reader over the tutorial file; update reads it sequentially, one record per step.
     */
    private RecordReader tutorialScript;
    private RecordReader rank;
    /**
     * True while a tutorial record (a message or a key wait) is pending. update reads no further
     * records until a key clears it.
     */
    private boolean tutorialPromptShown;
    private int tutorialRecordCount;
    /**
     * Index of the next tutorial record. Reaching tutorialRecordCount ends the tutorial.
     */
    private int tutorialStep;
    /**
     * Opcode of the last tutorial record read. processKeyQueue uses it to decide which keys the
     * tutorial accepts.
     */
    private int scriptOpcode;
    /**
     * Rectangle of the tutorial highlight frame, set by opcode 201 and cleared by opcode 202.
     */
    private int highlightX;
    private int highlightY;
    private int highlightWidth;
    private int highlightHeight;
    /**
     * When set, drawSelection draws the blinking red frame around the highlight rectangle.
     */
    private boolean highlightShown;
    /**
     * Inset of the highlight frame, cycling 0-3 to make it pulse.
     */
    private int blinkFrame;
    String[] cardTexts;
    int hintX;
    int rankPageCount;
    int rankPageSize;


    /**
     * Starts a subtitle run: the text is split on '&' and drawSubtitles fades the lines in one by
     * one from the top.
     */
    final void setText(String s) {
        this.subtitleLines = Drawing.split(s, '&');
        this.currentLineIndex = 0;
        this.textAlpha = 0;
        this.frameCounter = 0;
    }


    /**
     * Called every paint. It draws the lines shown so far and then advances the fade state by one
     * frame, so the animation speed follows the frame rate.
     */
    private void drawSubtitles(Graphics g) {
        if (this.subtitleLines == null) {
            return;
        }
        
        int startY = 40;
        
        // Render previously completed lines
        for (int i = 0; i <= this.currentLineIndex - 1; i++) {
            // During the final fade-out every earlier line also takes textAlpha so the whole block
            // fades together; before that, finished lines are drawn fully opaque.
            if (this.currentLineIndex >= this.subtitleLines.length) {
                this.fontRenderer.alpha = this.textAlpha;
            } else {
                this.fontRenderer.resetAlpha();
            }
            this.fontRenderer.drawCentered(g, this.subtitleLines[i], startY);
            startY += 15;
            this.fontRenderer.resetAlpha();
        }
        
        // Render the currently animating line
        if (this.currentLineIndex < this.subtitleLines.length) {
            this.fontRenderer.alpha = this.textAlpha;
            this.fontRenderer.drawCentered(g, this.subtitleLines[this.currentLineIndex], startY);
            this.fontRenderer.resetAlpha();
        }
        
        this.frameCounter++;
        
        // Each line fades in over about 9 frames at +25 alpha per frame, so a line whose alpha
        // starts at 0 reaches 225 before the next line starts. After the last line, textAlpha is
        // set to 255 and the fade-out branch subtracts 25 per frame while frameCounter stays below
        // 15.
        if (this.frameCounter < 10 && this.currentLineIndex < this.subtitleLines.length) {
            // Fade in line 
            this.textAlpha += 25;
        } else if (this.frameCounter < 15 && this.currentLineIndex >= this.subtitleLines.length) {
            // Fade out after the last line
            this.textAlpha -= 25;
            // The fade-out ends once alpha drops below zero. The lines are cleared so drawSubtitles
            // becomes a no-op. waitingScript is notified once through onEvent(0, null) and then
            // dropped, so the callback cannot fire twice.
            if (this.textAlpha < 0) {
                this.subtitleLines = null;
                if (this.waitingScript != null) {
                    this.waitingScript.onEvent(0, null);
                    this.waitingScript = null;
                }
            }
        } else {
            // Move to next line 
            this.textAlpha = 0;
            this.frameCounter = 0;
            // After line n has faded in, line n + 1 starts from alpha 0.
            this.currentLineIndex++;
            if (this.currentLineIndex >= this.subtitleLines.length) {
                this.textAlpha = 255;
                this.currentLineIndex = this.subtitleLines.length;
            }
        }
    }


    /**
     * Called from the key callbacks while update may be draining on another thread; synchronizing
     * with processKeyQueue keeps the two from interleaving. The type goes in the low 16 bits: 0
     * for a press and 1 for a release.
     */
    private synchronized void queueKeyEvent(int key, int eventType) {
        this.keyQueue[this.keyCount] = key << 16 | eventType;
        this.keyCount++;
        if (this.keyCount >= this.keyQueue.length) {
            this.keyCount = 0;
        }
    }


    /**
     * Draws 12 record rows 16 pixels apart from y 32, each a dark bar with its label at x 82 and
     * its value right-aligned at x 282. getRecordValues must return at least 12 strings.
     */
    private static void drawHighScores(Graphics g) {
        String[] labels = new String[]{"Th\u01b0\u01a1ng t\u1ed5n cao nh\u1ea5t", "T\u00e0i ph\u00fa cao nh\u1ea5t", "\u0110\u1eb3ng c\u1ea5p cao nh\u1ea5t", "S\u1ed1 l\u01b0\u1ee3ng k\u1ebb \u0111\u1ecbch \u0111\u00e3 gi\u1ebft", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Tr\u01b0\u01a1ng Gi\u00e1c", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i L\u00e3 B\u1ed1", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i \u0110\u1ed5ng Tr\u00e1c", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i \u0110i\u1ec3n Vi", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Vi\u00ean Thi\u1ec7u", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i H\u1ea1 H\u1ea7u \u0110\u00f4n", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i H\u1ee9a Tr\u1eed", "Th\u1eddi gian \u0111\u00e1nh b\u1ea1i Tr\u01b0\u01a1ng H\u1ee3p"};
        String[] values = GameData.getInstance().getRecordValues();
        int n = labels.length;
        for (int i = 0; i < n; i++) {
            g.setColor(2039583);
            g.fillRect(76, 32 + (i << 4), 206, 13);
            g.setColor(13355193);
            Font.getInstance().drawString(g, labels[i], 82, 32 + (i << 4) + 2, 0);
            Font.getInstance().drawString(g, values[i], 282, 32 + (i << 4) + 2, 24);
        }
    }


    /**
     * Catalog page: five tabs down the left, 21 pixels apart from y 35, then four entries of the
     * chosen category with progress, a scroll bar and the selected entry's description.
     */
    private void drawTabsAndList(Graphics g) {
        fillPanel(g, 67, 27, 218, 200, 4152954);
        String[] tabs = new String[]{"Ph\u00e1t tri\u1ec3n", "Thu th\u1eadp", "Nhi\u1ec7m v\u1ee5", "H\u00e0nh \u0111\u1ed9ng", "B\u1ea3n ghi ch\u00e9p"};
        int n = tabs.length;
        for (int i = 0; i < n; i++) {
            int ty = 35 + i * 21;
            // A tab is highlighted only while inSubmenu is set, so no tab looks selected when
            // focus is elsewhere.
            boolean selected = this.catalogCategory == i && this.inSubmenu;
            g.setColor(selected ? 12686417 : 2498099);
            g.drawRect(15, ty, 44, 20);
            g.setColor(selected ? 1052947 : 394760);
            g.drawRect(16, ty + 1, 42, 18);
            g.setColor(selected ? 3151883 : 526603);
            g.fillRect(17, ty + 2, 40, 16);
            g.setColor(selected ? 16709858 : 4607084);
            Font.getInstance().drawString(g, tabs[i], 29, ty + 4, 0);
        }
        if (this.choosingCategory && this.inSubmenu) {
            // The cursor arrow sits under the current tab while the tabs have focus.
            g.drawImage(this.cursorArrowImage, 37, 35 + this.catalogCategory * 21 + 20, 20);
        }
        this.drawDescriptions(g, this.selectKeyText, this.backKeyText);
        
        // Achievement points
        g.setColor(14852120);
        Font.getInstance().drawString(g, "Th\u00e0nh t\u00edch \u0111i\u1ec3m", 15, 176, 0);
        g.setColor(16642469);
        // The points total is drawn below its caption at y 208.
        Font.getInstance().drawString(g, GameData.getInstance().achievementPoints + "", 15, 208, 0);
        
        // List rendering
        if (this.lookupTable == null || this.lookupTable.length == 0) {
            GameScreen.drawHighScores(g);
            return;
        }
        
        // The loop always draws exactly four rows starting at catalogTop. This assumes lookupTable
        // holds at least catalogTop + 4 entries, and a shorter table raises ArrayIndexOutOfBounds.
        for (int rowIdx = this.catalogTop; rowIdx < this.catalogTop + 4; rowIdx++) {
            int visibleRow = rowIdx - this.catalogTop;
            // Unlocked entries take the top half of the bar and gear images and the left half of
            // the cap; locked entries take the other halves.
            boolean unlocked = GameData.getInstance().entryUnlocked[this.lookupTable[rowIdx]];
            g.setColor(unlocked ? 14721048 : 3093837);
            int listY = 40 + visibleRow * 35;
            
            int wBar = this.barFillImage.getWidth();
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
            g.setColor(rowIdx == this.catalogSelection ? 16777215 : textColor);
            Font.getInstance().drawString(g, GameData.getInstance().entryNames[this.lookupTable[rowIdx]], 180, listY + 10, 17);
            
            short progressPercent = GameData.getInstance().entryProgress[this.lookupTable[rowIdx]];
            // A value of 100 has three digits and is shifted 2 pixels right; drawNumber
            // right-aligns digits at the x it is given.
            int textOffset = progressPercent == 100 ? 2 : 0;
            drawNumber(g, progressPercent, unlocked ? this.unlockedDigitsImage : this.digitsImage, 5, 0, textOffset + 262, listY + 11);
            
            // The in-list arrow appears only while focus is on the list (choosingCategory false). When
            // focus is on the tabs, the tab cursor is drawn instead.
            if (rowIdx == this.catalogSelection && !this.choosingCategory) {
                g.drawImage(this.cursorArrowImage, 271, listY + 30, 40);
            }
        }
        // The scroll bar shows catalogSelection out of the whole table, not just the four visible
        // rows.
        Font.getInstance().drawScrollBar(g, 274, 37, 140, this.catalogSelection, this.lookupTable.length, 0);
        char[] desc = GameData.getInstance().getEntryDescription(this.lookupTable[this.catalogSelection]);
        g.setColor(7461076);
        g.fillRect(67, 176, 218, 1);
        g.setColor(2429711);
        g.fillRect(67, 177, 218, 1);
        g.setColor(16005390);
        Font.getInstance().drawWrapped(g, desc, 76, 180, 206);
    }


    /**
     * Enchant page: two item cards on top, the list of candidate items below and the detail panel
     * of the list entry on the right.
     */
    private void drawDualPanel(Graphics g) {
        g.drawImage(this.itemSlotImage, 8, 28, 0);
        g.drawImage(this.itemSlotImage, 200, 28, 0);
        
        // The selected item's card goes in the left slot when selectedIsEnchantTarget is set and in the
        // right slot otherwise. The item under the list cursor takes the other slot.
        int activeX = this.selectedIsEnchantTarget ? 8 : 200;
        int inactiveX = this.selectedIsEnchantTarget ? 200 : 8;
        
        // Render the selected item's icon and name
        this.selectedItem.info.drawIcon(g, activeX + 2, 30);
        g.setColor(Tile.qualityColor(this.selectedItem.info.quality));
        // The name is centred against the slot image: for a 25-pixel slot and 11-pixel text, (25 -
        // 11) >> 1 = 7, so y = 35.
        this.fontRenderer.drawText(g, this.selectedItem.info.name, activeX + this.itemSlotImage.getWidth() + 4, 28 + (this.itemSlotImage.getHeight() - 11 >> 1));
        
        // Render the icon and name of the item under the list cursor
        this.availableItems[this.enchantSelection].info.drawIcon(g, inactiveX + 2, 30);
        g.setColor(Tile.qualityColor(this.availableItems[this.enchantSelection].info.quality));
        this.fontRenderer.drawText(g, this.availableItems[this.enchantSelection].info.name, inactiveX + this.itemSlotImage.getWidth() + 4, 28 + (this.itemSlotImage.getHeight() - 11 >> 1));
        
        // Draw box around the cursor item's icon
        g.setColor(15073082);
        // The box marks the slot of the list item, which is the opposite side from the selected
        // item.
        g.drawRect((this.selectedIsEnchantTarget ? 200 : 8) + 2, 30, this.itemSlotImage.getWidth() - 5, this.itemSlotImage.getHeight() - 5);
        
        // Draw main scroll panel
        fillPanel(g, 8, 68, 180, 160, 2572372);
        g.drawImage(this.frameTopImage, 8, 68, 0);
        // listHeaderImage stacks two headers of equal height, and selectedIsEnchantTarget picks the lower
        // one.
        Drawing.drawRegion(g, this.listHeaderImage, 35, 74, 0, (this.listHeaderImage.getHeight() >> 1) * (this.selectedIsEnchantTarget ? 1 : 0), this.listHeaderImage.getWidth(), this.listHeaderImage.getHeight() >> 1);
        
        // The list shows at most 6 rows from enchantTop and stops early at the end of
        // availableItems.
        for (int idx = this.enchantTop; idx < this.availableItems.length && idx - this.enchantTop < 6; idx++) {
            g.setColor(16086801);
            if (this.enchantSelection == idx) {
                // The highlight bar is placed 4 pixels above the text baseline of the row.
                drawBox(g, 9, 100 + 20 * (idx - this.enchantTop) - 4, 179, 20);
                g.setColor(9305875);
            }
            this.fontRenderer.drawText(g, this.availableItems[idx].info.name, 18, 100 + 20 * (idx - this.enchantTop));
            // The badge appears only on the equipment list and only on the stack currently worn in
            // its slot.
            if (!this.selectedIsEnchantTarget && this.availableItems[idx].info.isEquipment() && Game.player.equipment[this.availableItems[idx].info.slot - 1] == this.availableItems[idx]) {
                int nameW = this.fontRenderer.charsWidth(this.availableItems[idx].info.name) + 3;
                g.drawImage(this.equippedBadge, nameW + 18, 100 + 20 * (idx - this.enchantTop) + 12, 40);
            }
        }
        
        // Draw scroll tracker
        this.fontRenderer.drawScrollBar(g, 181, 88, 125, this.enchantSelection, this.availableItems.length);
        // The detail panel on the right always shows the item under the cursor, so enchantSelection must
        // be a valid index into availableItems.
        this.drawItemPanel(g, this.availableItems[this.enchantSelection], 200, 68, 110, 126);
        this.drawDescriptions(g, "Ph\u1ee5 Ma".toCharArray(), this.backKeyText);
    }


    /**
     * Stores the given sprite and values for later use by other parts of the game.
     */
    public final void setSource(ActorSprite sp, boolean evenOdd, int originId, int targetId) {
        this.focusSprite = sp;
        this.active2 = evenOdd;
        this.originX = originId;
        this.columnCount = targetId;
    }


    /**
     * Handles every queued key event: presses go to the first mode that claims them, in a fixed
     * priority (rating screen, game over, close wait, story, splash, tutorial filter, direct
     * input, shop, message box, popup, forge, menu, play), and releases clear bits in keyInput.
     */
    private synchronized void processKeyQueue() {
        // Walks keyCount entries starting from slot 0. The loop ends only when the index
        // equals keyCount exactly, so the size must never exceed the number of queued events.
        for (int index = 0; index != keyCount; index++) {
            if (index >= this.keyQueue.length) {
                index = 0;
            }
            // The key code is the high half of the packed entry; the arithmetic shift keeps
            // negative codes negative.
            int keyCode = this.keyQueue[index] >> 16;
            // A low half of 0 is a press; anything else goes to the release branch at the end.
            if ((this.keyQueue[index] & 0xffff) == 0) {
                // Any key dismisses the rating screen and resumes the waiting script with event 0.
                if (pendingDismiss) {
                    this.pixelBuffer = null;
                    this.pendingDismiss = false;
                    this.waitingScript.onEvent(0, null);
                } else if (this.playerDead && this.gameOverShown) {
                    if (keyCode == -7) {
                        Game.setRecord("GAMEOVER", 1);
                    }
                } else if (this.waitingForClose) {
                    if (keyCode == -7) {
                        this.waitingForClose = false;
                        this.waitingScript.resume();
                    }
                } else if (this.showingStory) {
                    switch (keyCode) {
                        case -5:
                        case 53:
                            if (!this.storyFinished) {
                                int position;
                                // If the current page ends on the last character of the text, the
                                // story is complete and textAlpha starts at 255.
                                if ((position = this.storyPageStart + this.storyPageLength) == this.storyText.length - 1) {
                                    this.storyFinished = true;
                                    this.textAlpha = 255;
                                    break;
                                }
                                // '$' separates the pages of the story text
                                if (this.storyText[position] != '$') {
                                    // The page is still revealing: the press jumps to the end of
                                    // the page, the next '$' or the last character, and a later
                                    // press turns the page.
                                    int length = this.storyText.length;
                                    for (int pos = position; pos < length; pos++) {
                                        if (this.storyText[pos] == '$' || pos == length - 1) {
                                            this.storyPageLength = pos - this.storyPageStart;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // The next page starts just past the '$'.
                                this.storyPageStart += this.storyPageLength + 1;
                                this.storyPageLength = 0;
                                if (this.storyPageStart >= this.storyText.length) {
                                    this.storyFinished = true;
                                    this.textAlpha = 255;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.showingSplash) {
                    // The splash can only be skipped after flashLength ticks, which is 34 by
                    // default. This keeps a press held from an earlier screen from skipping it at
                    // once.
                    if ((keyCode == -5 || keyCode == 53) && this.flashTicks > this.flashLength) {
                        this.showingSplash = false;
                        this.splashImage = null;
                        this.pixelBuffer = null;
                        this.waitingScript.reset();
                        this.waitingScript.start();
                    }
                } else {
                    if (this.tutorialActive) {
                        // non-zero: the key is swallowed by the tutorial
                        int blocked;
                        // Key -7 is swallowed for the whole tutorial.
                        if (keyCode != -7) {
                            switch (this.scriptOpcode) {
                                // Opcode 203 showed a message: a select key closes it and moves to
                                // the next record, and the key does nothing else.
                                case 203:
                                    if (keyCode != -5 && keyCode != 53) {
                                        blocked = 1;
                                        break;
                                    }
                                    this.messageBox.close();
                                    this.tutorialPromptShown = false;
                                    this.tutorialStep++;
                                    blocked = 1;
                                    break;
                                // Opcode 204 waits for the key group in tutorialKey. The matching
                                // key advances the tutorial and then also acts as a normal key
                                // below; any other key is swallowed.
                                case 204:
                                    if (this.tutorialKey == 0 && (keyCode == -1 || keyCode == 50)) {
                                        // A new array replaces the queue's contents; the loop
                                        // keeps counting up to keyCount over the fresh array.
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 1 && (keyCode == -2 || keyCode == 56)) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 2 && (keyCode == -3 || keyCode == 52)) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 3 && (keyCode == -4 || keyCode == 54)) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 10 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 11 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (this.tutorialKey == 12 && keyCode == -7) {
                                        this.keyQueue = new int[100];
                                        this.tutorialPromptShown = false;
                                        this.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    blocked = 1;
                                    break;
                                default:
                                    blocked = 1;
                                    break;
                            }
                        } else {
                            blocked = 1;
                        }
                        // A swallowed key skips all normal handling below.
                        if (blocked != 0) {
                            continue;
                        }
                    }
                    // Only the latest key is kept, so update sees a single press in direct-input
                    // mode.
                    if (this.directInput) {
                        this.keyInput.clear();
                        this.keyInput.press(keyCode);
                    } else if (this.shopOpen) {
                        // With focus outside the grid: -7 closes the shop and reports event 100,
                        // the select and down keys enter the grid, and left or right switch
                        // between the buy and sell pages.
                        if (!this.inSubmenu) {
                            switch (keyCode) {
                                case -7:
                                    this.shopOpen = false;
                                    this.shopVisible = false;
                                    if (this.waitingScript != null) {
                                        this.waitingScript.onEvent(100, null);
                                    }
                                    break;
                                case -6:
                                case -5:
                                case -2:
                                case 53:
                                case 56:
                                    {
                                        this.inSubmenu = true;
                                        this.descriptionText = null;
                                        this.shopItemName = null;
                                        this.refreshShopView();
                                        break;
                                    }
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    {
                                        // page 8 is buying, page 9 selling
                                        if (this.menuPage == 8) {
                                            // Switching to selling rebuilds itemIds from the
                                            // player's sellable stacks.
                                            this.menuPage = 9;
                                            this.buildSellList();
                                        } else {
                                            this.menuPage = 8;
                                            this.openShop(this.shopStock);
                                        }
                                        this.shopSelection = 0;
                                        this.shopTopRow = 0;
                                        this.descriptionText = null;
                                        this.shopItemName = null;
                                        this.refreshShopView();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (this.popupMenu.isOpen()) {
                            // An open popup takes every key while the shop is in its grid.
                            this.popupMenu.handleKey(keyCode);
                        } else if (this.choosingQuantity) {
                            // Quantity box keys: -7 cancels, select commits, and left or right
                            // change the amount.
                            switch (keyCode) {
                                case -7:
                                    this.choosingQuantity = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.choosingQuantity = false;
                                    // A quantity of 0 closes the box without buying or selling.
                                    if (this.quantity != 0) {
                                        if (this.menuPage == 8) {
                                            ItemDef info = Game.getItemDef(this.shopGoodsId);
                                            // For example, 3 items at a price of 50 cost 150 gold.
                                            int cost = this.quantity * info.getPrice();
                                            PlayerState player = Game.player;
                                            if (cost > player.gold) {
                                                this.showNotEnoughMoney();
                                                break;
                                            }
                                            // Gold is taken and the items added before the message
                                            // is shown, and the game is saved right after.
                                            player.gold -= cost;
                                            player.addItem(this.shopGoodsId, this.quantity);
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer())
                                                    .append("V\u1eadt ph\u1ea9m mua s\u1eafm th\u00e0nh c\u00f4ng, ti\u00eau hao");
                                            buffer.append(cost);
                                            buffer.append("Kim");
                                            this.messageBox.showMessage(buffer.toString().toCharArray());
                                            this.refreshShopView();
                                            Game.hud.refresh();
                                            SaveManager.getInstance().save();
                                            break;
                                        }
                                        // Selling asks for confirmation; onConfirm mode 5 carries
                                        // out the sale with the chosen quantity.
                                        this.messageBox.mode = 5;
                                        this.messageBox.confirm("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                .toCharArray());
                                    }
                                    break;
                                case -4:
                                case 54:
                                    this.quantityDecreased = false;
                                    // When selling, the amount is capped at the stack size; when
                                    // buying, at maxQuantity.
                                    if (this.menuPage == 9) {
                                        if (this.quantity < this.currentItem.count) {
                                            this.quantity++;
                                            this.updateQuantityWidth();
                                            this.quantityJustChanged = true;
                                        }
                                        break;
                                    }
                                    if (this.quantity < this.maxQuantity) {
                                        this.quantity++;
                                        this.updateQuantityWidth();
                                        this.quantityJustChanged = true;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    // quantityDecreased records the direction of the last change,
                                    // and quantityJustChanged records that a change happened.
                                    this.quantityDecreased = true;
                                    if (this.quantity > 0) {
                                        this.quantity--;
                                        this.updateQuantityWidth();
                                        this.quantityJustChanged = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.messageBox.isOpen()) {
                            // A message box over the shop grid receives the keys before grid
                            // navigation.
                            this.messageBox.keyPressed(keyCode);
                        } else {
                            // Grid navigation: six cells per row, with two rows visible from
                            // shopTopRow.
                            switch (keyCode) {
                                case -7:
                                    this.inSubmenu = false;
                                    this.descriptionText = null;
                                    this.shopItemName = null;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    {
                                        if (this.menuPage == 9) {
                                            if (this.currentItem != null) {
                                                // Items of level 3 or more cannot be sold and only
                                                // show a message.
                                                if (this.currentItem.info.level >= 3) {
                                                    this.messageBox.showMessage(new StringBuffer().append(this.currentItem.info.displayName())
                                                            .append("V\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 b\u00e1n \u0111i.")
                                                            .toString());
                                                    break;
                                                }
                                                // A stack opens the quantity box preset to the whole
                                                // stack; a single item goes straight to the confirm
                                                // dialog.
                                                if (this.currentItem.count > 1) {
                                                    this.choosingQuantity = true;
                                                    this.quantity = this.currentItem.count;
                                                    this.updateQuantityWidth();
                                                    break;
                                                }
                                                this.messageBox.mode = 5;
                                                this.messageBox.confirm("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                        .toCharArray());
                                            }
                                            break;
                                        }
                                        // goods 13 and 14 may only be bought three times
                                        if (this.shopGoodsId == 13 && Tile.maxHpBoosts >= 3 || this.shopGoodsId == 14 && Tile.maxMpBoosts >= 3) {
                                            this.messageBox.showMessage("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 mua s\u1eafm 3 l\u1ea7n, b\u1ea1n \u0111\u00e3 mua ba l\u01b0\u1ee3t, kh\u00f4ng th\u1ec3 mua n\u1eefa.");
                                            break;
                                        }
                                        Tile owned;
                                        // Equipment kinds 1-5 are bought once: owning one already
                                        // shows a message instead.
                                        if ((owned = Game.player.findItem(this.shopGoodsId)) != null && owned.info.kind > 0 && owned.info.kind <= 5) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("\u0110\u00e3 mua").append(owned.info.name);
                                            this.messageBox.showMessage(buffer.toString());
                                            break;
                                        }
                                        // These six goods are used on purchase; onConfirm mode 113
                                        // charges and applies them.
                                        if (this.shopGoodsId == 13 || this.shopGoodsId == 14 || this.shopGoodsId == 15 || this.shopGoodsId == 16
                                                || this.shopGoodsId == 115 || this.shopGoodsId == 125) {
                                            StringBuffer buffer = new StringBuffer();
                                            ItemDef info = Game.getItemDef(this.shopGoodsId);
                                            buffer.append("Mua s\u1eafm");
                                            buffer.append(info.name);
                                            buffer.append("C\u1ea7n ti\u00eau hao");
                                            buffer.append(info.getPrice());
                                            buffer.append(", x\u00e1c nh\u1eadn mua s\u1eafm");
                                            this.messageBox.mode = 113;
                                            this.messageBox.confirm(buffer.toString().toCharArray());
                                            break;
                                        }
                                        ItemDef info;
                                        // Equipment kinds 1-5 may be bought one at a time; other
                                        // goods up to 1000.
                                        if ((info = Game.getItemDef(this.shopGoodsId)).kind > 0 && info.kind <= 5) {
                                            this.maxQuantity = 1;
                                        } else {
                                            this.maxQuantity = 1000;
                                        }
                                        this.choosingQuantity = true;
                                        this.quantity = 1;
                                        this.updateQuantityWidth();
                                        break;
                                    }
                                case -4:
                                case 54:
                                    // Right moves one cell and stops at the last item.
                                    if (this.shopSelection < this.itemIds.length - 1) {
                                        this.shopSelection++;
                                        // With two visible rows, moving into the third row
                                        // scrolls: selection 12 is row 2, so with shopTopRow 0 it
                                        // becomes 1.
                                        if (this.shopSelection / 6 - this.shopTopRow >= 2) {
                                            this.shopTopRow++;
                                        }
                                        this.refreshShopView();
                                    }
                                    break;
                                case -3:
                                case 52:
                                    {
                                        // Left at the very first cell does nothing.
                                        if (this.shopTopRow == 0 && this.shopSelection == 0) {
                                            break;
                                        }
                                        this.shopSelection--;
                                        // Moving left into the row above the visible ones scrolls
                                        // up one row.
                                        if (this.shopSelection < this.shopTopRow * 6) {
                                            this.shopTopRow--;
                                        }
                                        this.refreshShopView();
                                        break;
                                    }
                                case -2:
                                case 56:
                                    {
                                        // Down jumps six cells, or to the last item if fewer than
                                        // six remain.
                                        if (this.itemIds.length - this.shopSelection > 6) {
                                            this.shopSelection += 6;
                                        } else {
                                            this.shopSelection = this.itemIds.length - 1;
                                        }
                                        if (this.shopSelection / 6 - this.shopTopRow >= 2) {
                                            this.shopTopRow++;
                                        }
                                        this.refreshShopView();
                                        break;
                                    }
                                case -1:
                                case 50:
                                    {
                                        // Up from the first cell leaves the grid; up from anywhere
                                        // else in the first row goes to cell 0.
                                        if (this.shopSelection == 0) {
                                            this.inSubmenu = false;
                                            this.descriptionText = null;
                                            this.shopItemName = null;
                                            break;
                                        }
                                        if (this.shopSelection < 6) {
                                            this.shopSelection = 0;
                                            this.refreshShopView();
                                            break;
                                        }
                                        this.shopSelection -= 6;
                                        if (this.shopSelection < this.shopTopRow * 6) {
                                            this.shopTopRow--;
                                        }
                                        this.refreshShopView();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    } else if (this.messageBox.isOpen()) {
                        // With a message box open outside the shop, the key is only stored in
                        // keyInput.
                        this.keyInput.clear();
                        this.keyInput.press(keyCode);
                    } else if (this.popupMenu != null && this.popupMenu.isOpen()) {
                        // The popup takes keys when it is open.
                        this.popupMenu.handleKey(keyCode);
                    } else if (this.crafting) {
                        // Forge keys: -7 closes it, select crafts, left and right change row with
                        // wrap-around, and up and down change column without wrapping.
                        switch (keyCode) {
                            // Closing the forge resumes the waiting script with event 0 if there
                            // is one.
                            case -7:
                                this.closeForge();
                                this.crafting = false;
                                if (this.waitingScript != null) {
                                    this.waitingScript.onEvent(0, null);
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                {
                                    // A fresh Item is built from the recipe id at the current row
                                    // and column. selectForgeRecipe refreshes the forge state from
                                    // it, including canForge, missingMaterial,
                                    // forgeCanBuyMaterials and recipeLevel.
                                    this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                    // When crafting is blocked, the reason is reported in order: a
                                    // missing last material, materials that cannot be bought, too
                                    // little gold, or else an offer to buy the materials.
                                    if (!this.canForge) {
                                        if (this.missingMaterial != null) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("Thi\u1ebfu khuy\u1ebft {")
                                                    .append(this.missingMaterial).append("} kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            this.messageBox.showMessage(buffer.toString());
                                            break;
                                        }
                                        // missingMaterial is always null at this point, so this
                                        // covers a short last material of kind 9 and recipes whose
                                        // id is 600 or above.
                                        if (this.missingMaterial == null && !this.forgeCanBuyMaterials) {
                                            this.messageBox.showMessage("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            break;
                                        }
                                        // The gold check is made against recipeLevel before the
                                        // purchase is offered.
                                        if (Game.player.gold < this.recipeLevel) {
                                            this.showNotEnoughMoney();
                                            break;
                                        }
                                        if (this.forgeCanBuyMaterials) {
                                            // price of the missing materials, by forge row and column
                                            int[][] prices = {{1500, 3000, 5000, 7500}, {3000, 5000, 7500, 10000},
                                                    {5000, 7500, 10000, 13500}, {7500, 10000, 13500, 20000},
                                                    {0, 10000, 13500, 20000, 28000}};
                                            StringBuffer buffer = new StringBuffer("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            // For example, row 1 and column 2 give a price of
                                            // 7500.
                                            this.materialPrice = prices[this.forgeRow][this.forgeColumn];
                                            buffer.append("C\u00f3 ti\u00eau hao kh\u00f4ng").append(this.materialPrice)
                                                    .append("Kim mua \u0111\u1ee7 t\u01b0 li\u1ec7u c\u0169ng d\u00f9ng 100% x\u00e1c xu\u1ea5t ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng?");
                                            this.messageBox.mode = 121;
                                            this.messageBox.confirm(buffer.toString().toCharArray());
                                        }
                                        break;
                                    }
                                    // During a tutorial the craft happens at once, without a
                                    // confirm dialog.
                                    if (this.tutorialActive) {
                                        this.forgeRecipe.consume();
                                        this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                        // Success is judged by whether the player now holds the
                                        // result item.
                                        if (Game.player.getItemCount(this.forgeResult.info.id) == 0) {
                                            this.messageBox.showMessage("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                                            break;
                                        }
                                        Game.addStat("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                                        this.messageBox.showMessage(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                                                .append(new String(this.forgeResult.info.name)).toString());
                                        break;
                                    }
                                    // Outside the tutorial the craft waits for confirmation;
                                    // onConfirm mode 117 performs it.
                                    StringBuffer buffer = new StringBuffer("C\u00f3 ch\u1ebf t\u1ea1o kh\u00f4ng")
                                            .append(this.forgeResult.info.name).append("?");
                                    this.messageBox.mode = 117;
                                    this.messageBox.confirm(buffer.toString().toCharArray());
                                    break;
                                }
                            case -4:
                            case 54:
                                // Moving to another row always starts at its first column.
                                if (this.forgeRow < this.levelGrid.length - 1) {
                                    this.forgeRow++;
                                } else {
                                    this.forgeRow = 0;
                                }
                                this.forgeColumn = 0;
                                this.forgeRightPressed = true;
                                this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                break;
                            case -3:
                            case 52:
                                if (this.forgeRow > 0) {
                                    this.forgeRow--;
                                } else {
                                    this.forgeRow = this.levelGrid.length - 1;
                                }
                                this.forgeColumn = 0;
                                this.forgeLeftPressed = true;
                                this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                break;
                            case -2:
                            case 56:
                                // Up and down stay within the row's length, which is 4 or, in the
                                // last row, 5.
                                if (this.forgeColumn < this.levelGrid[this.forgeRow].length - 1) {
                                    this.forgeColumn++;
                                    this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.forgeColumn > 0) {
                                    this.forgeColumn--;
                                    this.selectForgeRecipe(new Tile(this.levelGrid[this.forgeRow][this.forgeColumn]));
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (this.menuOpen) {
                        // On the map page every key is also stored in keyInput, so holding a
                        // direction keeps updateMenuPage scrolling.
                        if (this.menuPage == 4) {
                            this.keyInput.press(keyCode);
                        }
                        // On the top-level list: -7 closes the menu, select enters the page via
                        // initMenuPage, and up or down cycle through pages 0-6.
                        if (!this.inSubmenu) {
                            switch (keyCode) {
                                case -7:
                                    this.menuOpen = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.initMenuPage();
                                    this.inSubmenu = true;
                                    break;
                                case -2:
                                case 56:
                                    // Down past page 6 wraps to 0; up past page 0 wraps to 6.
                                    if (this.menuPage < 6) {
                                        this.menuPage++;
                                        break;
                                    }
                                    this.menuPage = 0;
                                    break;
                                case -1:
                                case 50:
                                    if (this.menuPage > 0) {
                                        this.menuPage--;
                                        break;
                                    }
                                    this.menuPage = 6;
                                    break;
                                default:
                                    break;
                            }
                        } else if (Game.effect == null || Game.effect.isFinished()) {
                            // Subpage keys are handled only when no Game.effect is playing or the
                            // current one has finished.
                            menuSwitch: switch (this.menuPage) {
                                case 0:
                                    {
                                        if (keyCode == -7) {
                                            this.inSubmenu = false;
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        // With the item action menu open, handleKey takes the key.
                                        if (this.itemActionMenu) {
                                            this.handleKey(keyCode);
                                            break;
                                        }
                                        // While choosing a bag tab: -7 leaves the bag and reports
                                        // event 200, select opens the tab's grid, and left or
                                        // right change tab.
                                        if (this.choosingBagCategory) {
                                            // Any key here puts the grid cursor back on the first
                                            // item.
                                            this.bagSelection = 0;
                                            switch (keyCode) {
                                                case -7:
                                                    this.inSubmenu = false;
                                                    if (this.waitingScript != null) {
                                                        this.waitingScript.onEvent(200, null);
                                                        this.waitingScript = null;
                                                    }
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    this.choosingBagCategory = false;
                                                    // Opening a tab reloads its list so it reflects the
                                                    // current inventory.
                                                    this.setItemFilter(this.tabIndex);
                                                    // Slot 0 of the loaded list; an empty tab
                                                    // selects nothing.
                                                    this.selectedItem = this.bagItems.length == 0 ? null : this.bagItems[this.bagSelection];
                                                    break;
                                                case -4:
                                                case 54:
                                                    // The tab stays within 0..bagCategoryCount - 1
                                                    // without wrapping.
                                                    if (this.tabIndex < this.bagCategoryCount - 1) {
                                                        this.tabIndex++;
                                                        this.setItemFilter(this.tabIndex);
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (this.tabIndex > 0) {
                                                        this.tabIndex--;
                                                        this.setItemFilter(this.tabIndex);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // -7 in the grid returns to the tab row and clears the
                                        // selection.
                                        if (keyCode == -7) {
                                            this.selectedItem = null;
                                            this.bagSelection = 0;
                                            this.bagTopRow = 0;
                                            this.choosingBagCategory = true;
                                            break;
                                        }
                                        // An empty tab ignores grid keys.
                                        if (this.bagItems.length != 0) {
                                            actionSwitch: switch (keyCode) {
                                                case -6:
                                                case -5:
                                                case 53:
                                                    {
                                                        Tile item = this.selectedItem;
                                                        // Item 57 and kind 7 items have no action menu.
                                                        if (item != null && item.info.id != 57 && item.info.kind != 7) {
                                                            int category = item.category();
                                                            this.itemActionMenu = true;
                                                            this.actionSelection = 0;
                                                            StringBuffer buffer = new StringBuffer();
                                                            int count = 0;
                                                            // The options depend on the item's category: 0 gets
                                                            // action 5, categories 1-5 get actions 2 and 0, 8
                                                            // gets action 0, and 9 opens no menu. Every menu
                                                            // then ends with action 4.
                                                            switch (category) {
                                                                case 0:
                                                                    {
                                                                        this.stringBank.appendText((short) 54, buffer);
                                                                        buffer.append(' ');
                                                                        // handleKey runs actionIds[actionSelection]: 0 opens
                                                                        // enchanting, 2 equips and 5 discards. Action 4 has
                                                                        // no case there, so choosing it just closes the
                                                                        // menu.
                                                                        this.actionIds[0] = 5;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    {
                                                                        this.stringBank.appendText((short) 52, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionIds[0] = 2;
                                                                        count++;
                                                                        this.stringBank.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionIds[1] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 8:
                                                                    {
                                                                        this.stringBank.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionIds[0] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 9:
                                                                    this.itemActionMenu = false;
                                                                    break actionSwitch;
                                                                default:
                                                                    break;
                                                            }
                                                            // The last option's text has no trailing space;
                                                            // drawTooltipBox ends at the end of the array.
                                                            this.stringBank.appendText((short) 53, buffer);
                                                            this.actionIds[count] = 4;
                                                            count++;
                                                            this.actionCount = count;
                                                            this.actionLabels = buffer.toString().toCharArray();
                                                            // Each action is given 16 pixels of height. For
                                                            // example, 3 actions give a height of 48, and the
                                                            // width is two text lines.
                                                            this.actionMenuHeight = this.actionCount << 4;
                                                            this.actionMenuWidth = this.fontRenderer.lineHeight() << 1;
                                                        }
                                                        break;
                                                    }
                                                case -4:
                                                case 54:
                                                    if (this.bagSelection < this.bagItems.length - 1) {
                                                        this.bagSelection++;
                                                        // Five rows of six are visible, so reaching cell 30
                                                        // past the top row scrolls: with bagTopRow 0,
                                                        // selection 30 sets it to 1.
                                                        if (this.bagSelection - this.bagTopRow * 6 >= 30) {
                                                            this.bagTopRow++;
                                                        }
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (this.bagSelection > 0) {
                                                        this.bagSelection--;
                                                        if (this.bagSelection < this.bagTopRow * 6) {
                                                            this.bagTopRow--;
                                                        }
                                                    }
                                                    break;
                                                case -2:
                                                case 56:
                                                    // Down jumps six cells while a full row remains
                                                    // below, and otherwise goes to the last item.
                                                    if (this.bagSelection < this.bagItems.length - 6) {
                                                        this.bagSelection += 6;
                                                    } else if (this.bagItems.length - this.bagSelection <= 6) {
                                                        this.bagSelection = this.bagItems.length - 1;
                                                    }
                                                    if (this.bagSelection - this.bagTopRow * 6 >= 30) {
                                                        this.bagTopRow++;
                                                    }
                                                    break;
                                                case -1:
                                                case 50:
                                                    // Up moves one row and is ignored in the first row.
                                                    if (this.bagSelection >= 6) {
                                                        this.bagSelection -= 6;
                                                        if (this.bagSelection < this.bagTopRow * 6) {
                                                            this.bagTopRow--;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // After any grid key, selectedItem follows the cursor.
                                            this.selectedItem = this.bagItems[this.bagSelection];
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                this.inSubmenu = false;
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    // The card view cycles through indices 0 to 8 of
                                                    // Tile.cardIds and wraps at both ends.
                                                    Tile card = new Tile((short) Tile.cardIds[this.specialSelection]);
                                                    // A card is equipped only if the player owns it; it
                                                    // goes into equipment slot 5, replacing and
                                                    // unequipping the previous card.
                                                    if (Game.player.getItemCount(card.getId()) != 0) {
                                                        if (Game.player.equipment[5] != null) {
                                                            Game.player.equipment[5].unequip();
                                                        }
                                                        Game.player.equipment[5] = card;
                                                        Game.player.equipment[5].equip();
                                                        // The player's card id is updated to match the new
                                                        // slot 5 item.
                                                        Game.player.cardId = Game.player.equipment[5].info.id;
                                                        this.messageBox.showMessage("Th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u01b0\u1ee3c trang b\u1ecb");
                                                        break;
                                                    }
                                                    this.messageBox.showMessage("Kh\u00f4ng c\u00f3 th\u1ebb v\u00f5 t\u01b0\u1edbng, Kh\u00f4ng th\u1ec3 trang b\u1ecb");
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                // Down and up wrap through the nine cards and reload
                                                // the stat text for the new one.
                                                this.specialSelection++;
                                                if (this.specialSelection > 8) {
                                                    this.specialSelection = 0;
                                                }
                                                this.loadStatText();
                                                break;
                                            case -1:
                                            case 50:
                                                this.specialSelection--;
                                                if (this.specialSelection < 0) {
                                                    this.specialSelection = 8;
                                                }
                                                this.loadStatText();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        if (this.viewingQuest && !this.viewingRewardItem) {
                                            if (keyCode == -7) {
                                                this.viewingQuest = false;
                                            }
                                            // The detail view opens with key -6, and only when
                                            // hasItemReward is set.
                                            if (keyCode == -6 && this.hasItemReward) {
                                                this.viewingRewardItem = true;
                                            }
                                            break;
                                        }
                                        if (this.viewingQuest && this.viewingRewardItem) {
                                            if (keyCode == -7) {
                                                this.viewingRewardItem = false;
                                            }
                                            break;
                                        }
                                        // In the quest lists: -7 backs out one level, up and down
                                        // move between tabs or rows, and select falls through to
                                        // the code after this switch.
                                        switch (keyCode) {
                                            case -7:
                                                if (!this.browsingSideQuests && !this.browsingMainQuests) {
                                                    this.inSubmenu = false;
                                                    break menuSwitch;
                                                }
                                                if (!this.browsingSideQuests && !this.browsingMainQuests) {
                                                    break menuSwitch;
                                                }
                                                // Leaving a list resets the side list position; the
                                                // main list keeps its cursor.
                                                this.browsingSideQuests = false;
                                                this.browsingMainQuests = false;
                                                this.sideQuestSelection = 0;
                                                this.sideQuestTop = 0;
                                                break menuSwitch;
                                            case -6:
                                            case -5:
                                            case 53:
                                                break;
                                            case -2:
                                            case 56:
                                                // With no list entered, down moves to the side tab
                                                // and stops there.
                                                if (!this.browsingMainQuests && !this.browsingSideQuests) {
                                                    this.questTab++;
                                                    if (this.questTab > 1) {
                                                        this.questTab = 1;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (this.browsingMainQuests) {
                                                    if (this.mainQuestSelection < this.mainQuests.length - 1) {
                                                        this.mainQuestSelection++;
                                                        // The main list shows three rows: selection past top
                                                        // + 2 scrolls down one.
                                                        if (this.mainQuestTop + 3 - 1 < this.mainQuestSelection) {
                                                            this.mainQuestTop++;
                                                        }
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (this.browsingSideQuests && this.sideQuests != null) {
                                                    if (this.sideQuestSelection < this.sideQuests.length - 1) {
                                                        this.sideQuestSelection++;
                                                        if (this.sideQuestTop + 3 - 1 < this.sideQuestSelection) {
                                                            this.sideQuestTop++;
                                                        }
                                                    }
                                                    break menuSwitch;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (!this.browsingMainQuests && !this.browsingSideQuests) {
                                                    this.questTab--;
                                                    if (this.questTab < 0) {
                                                        this.questTab = 0;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (this.browsingMainQuests && this.mainQuestSelection > 0) {
                                                    this.mainQuestSelection--;
                                                    if (this.mainQuestSelection < this.mainQuestTop) {
                                                        this.mainQuestTop = this.mainQuestSelection;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (this.browsingSideQuests && this.sideQuests != null && this.sideQuestSelection > 0) {
                                                    this.sideQuestSelection--;
                                                    if (this.sideQuestSelection < this.sideQuestTop) {
                                                        this.sideQuestTop = this.sideQuestSelection;
                                                    }
                                                }
                                                break menuSwitch;
                                            default:
                                                break menuSwitch;
                                        }
                                        // Select on a tab enters that list. The side tab needs
                                        // sideQuests to be non-null.
                                        if (!this.browsingMainQuests && !this.browsingSideQuests) {
                                            if (this.questTab == 0) {
                                                this.browsingMainQuests = true;
                                            }
                                            if (this.questTab == 1 && this.sideQuests != null) {
                                                this.browsingSideQuests = true;
                                            }
                                            break;
                                        }
                                        // Only accepted or completed quests open a detail view;
                                        // others ignore select.
                                        if (this.browsingMainQuests) {
                                            this.selectedQuest = this.mainQuests[this.mainQuestSelection];
                                            if (!this.selectedQuest.accepted && !this.selectedQuest.completed) {
                                                break;
                                            }
                                            this.viewingQuest = true;
                                            break;
                                        }
                                        if (this.browsingSideQuests) {
                                            this.selectedQuest = this.sideQuests[this.sideQuestSelection];
                                            if (!this.selectedQuest.accepted && !this.selectedQuest.completed) {
                                                break;
                                            }
                                            this.selectedQuest = this.sideQuests[this.sideQuestSelection];
                                            this.viewingQuest = true;
                                            break;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                this.inSubmenu = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        // Catalog tab keys: -7 resets the catalog and leaves the
                                        // page, select moves focus to the list, and up or down
                                        // change category.
                                        if (this.choosingCategory) {
                                            switch (keyCode) {
                                                case -7:
                                                    // Leaving puts the catalog back on category 0 at the
                                                    // top.
                                                    this.catalogCategory = 0;
                                                    this.lookupTable = GameData.getInstance().entriesOf(this.catalogCategory);
                                                    this.catalogTop = 0;
                                                    this.catalogSelection = 0;
                                                    this.inSubmenu = false;
                                                    break menuSwitch;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    // Tab 4 has a null table, so select cannot move
                                                    // focus into its list.
                                                    if (this.lookupTable != null) {
                                                        this.choosingCategory = false;
                                                        break;
                                                    }
                                                    break menuSwitch;
                                                case -2:
                                                case 56:
                                                    // Down stops at tab 4, which has no table and shows
                                                    // the high scores.
                                                    if (this.catalogCategory < 4) {
                                                        this.catalogCategory++;
                                                    }
                                                    if (this.catalogCategory == 4) {
                                                        this.lookupTable = null;
                                                        break;
                                                    }
                                                    this.lookupTable = GameData.getInstance().entriesOf(this.catalogCategory);
                                                    break;
                                                case -1:
                                                case 50:
                                                    if (this.catalogCategory > 0) {
                                                        this.catalogCategory--;
                                                    }
                                                    // Moving up from tab 4 reloads a real table for tabs
                                                    // 0-3.
                                                    this.lookupTable = GameData.getInstance().entriesOf(this.catalogCategory);
                                                    break;
                                                default:
                                                    break menuSwitch;
                                            }
                                            // Every handled tab key resets the list to its first
                                            // entry.
                                            this.catalogTop = 0;
                                            this.catalogSelection = 0;
                                            break;
                                        }
                                        switch (keyCode) {
                                            case -7:
                                                // -7 on the list returns focus to the tabs.
                                                this.choosingCategory = true;
                                                break;
                                            case -2:
                                            case 56:
                                                if (this.lookupTable != null && this.catalogSelection < this.lookupTable.length - 1) {
                                                    // Four rows are visible: when the selection is
                                                    // already three below the top, the top moves first.
                                                    // For example, top 0 and selection 3 give top 1 and
                                                    // selection 4.
                                                    if (this.catalogSelection - this.catalogTop >= 3) {
                                                        this.catalogTop++;
                                                    }
                                                    this.catalogSelection++;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (this.lookupTable != null && this.catalogSelection > 0) {
                                                    // Moving up from the top row scrolls the list up by
                                                    // one.
                                                    if (this.catalogTop == this.catalogSelection) {
                                                        this.catalogTop--;
                                                    }
                                                    this.catalogSelection--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        // System page states: 0 is the option list, 3 the volume
                                        // control and 4 the help text.
                                        switch (this.systemPage) {
                                            case 0:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.inSubmenu = false;
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            {
                                                                // System options are ignored while isSaving is
                                                                // set. Each option slot maps to an action id in
                                                                // labelIndices.
                                                                if (!this.isSaving) {
                                                                    int option = this.labelIndices[this.systemSelection];
                                                                    switch (option) {
                                                                        case 0:
                                                                            {
                                                                                char[] text = this.stringBank.getText((short) 185);
                                                                                // Saving is refused, with text 185, in three cases:
                                                                                // during a scene with saveLocked and active, in
                                                                                // chapter 0, or when active is set. Otherwise
                                                                                // the player is asked to confirm the save (mode 10).
                                                                                if (this.gameWorld.scene != null && this.gameWorld.scene.saveLocked
                                                                                        && this.gameWorld.scene.active) {
                                                                                    this.messageBox.showMessage(text);
                                                                                    this.waitingScript = null;
                                                                                    break;
                                                                                }
                                                                                if (Game.progress.chapter == 0) {
                                                                                    this.messageBox.showMessage(text);
                                                                                    break;
                                                                                }
                                                                                if (this.active) {
                                                                                    this.messageBox.showMessage(text);
                                                                                    this.waitingScript = null;
                                                                                    break;
                                                                                }
                                                                                this.messageBox.mode = 10;
                                                                                char[] prompt = this.stringBank.getText((short) 182);
                                                                                this.messageBox.confirm(prompt);
                                                                                break;
                                                                            }
                                                                        case 1:
                                                                            {
                                                                                // Loading needs a save; confirming mode 6 calls
                                                                                // continueGame.
                                                                                if (!Game.hasSave()) {
                                                                                    this.messageBox.showMessage("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef"
                                                                                            .toCharArray());
                                                                                    break;
                                                                                }
                                                                                this.messageBox.listener = this;
                                                                                this.messageBox.mode = 6;
                                                                                char[] text = this.stringBank.getText((short) 104);
                                                                                this.messageBox.confirm(text);
                                                                                break;
                                                                            }
                                                                        case 2:
                                                                            // Page 3 is the volume control, changed with left
                                                                            // and right.
                                                                            this.systemPage = 3;
                                                                            break;
                                                                        case 3:
                                                                            // Page 4 shows the help text from the top.
                                                                            this.systemPage = 4;
                                                                            this.helpScroll = 0;
                                                                            break;
                                                                        case 4:
                                                                            {
                                                                                // Returning to the main menu asks first; mode 4
                                                                                // calls resetGame on confirm.
                                                                                char[] text = this.stringBank.getText((short) 70);
                                                                                this.messageBox.mode = 4;
                                                                                this.messageBox.confirm(text);
                                                                                break;
                                                                            }
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        case -2:
                                                        case 56:
                                                            // The option cursor stays within labelIndices and
                                                            // does not wrap.
                                                            if (this.systemSelection < this.labelIndices.length - 1) {
                                                                this.systemSelection++;
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (this.systemSelection > 0) {
                                                                this.systemSelection--;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.systemPage = 0;
                                                            break;
                                                        case -4:
                                                        case 54:
                                                            // Settings changes the volume one step per press.
                                                            Settings.getInstance().increase();
                                                            break;
                                                        case -3:
                                                        case 52:
                                                            Settings.getInstance().decrease();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.systemPage = 0;
                                                            break;
                                                        case -2:
                                                        case 56:
                                                            // Scrolling is allowed only when the text is taller
                                                            // than 170 pixels. Each press moves 16 pixels,
                                                            // capped at helpHeight - 32.
                                                            if (this.helpHeight > 170) {
                                                                this.helpScroll += 16;
                                                                if (this.helpScroll >= this.helpHeight - 32) {
                                                                    this.helpScroll = this.helpHeight - 32;
                                                                }
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (this.helpHeight > 170) {
                                                                this.helpScroll -= 16;
                                                                if (this.helpScroll < 0) {
                                                                    this.helpScroll = 0;
                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 7:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                // -7 returns to the bag page and reports event 200
                                                // to a waiting script.
                                                this.menuPage = 1;
                                                this.enchantSelection = 0;
                                                this.enchantTop = 0;
                                                if (this.waitingScript != null) {
                                                    this.waitingScript.onEvent(200, null);
                                                    this.waitingScript = null;
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    // During a tutorial the enchant is applied without
                                                    // the kind and level checks or the confirm dialog.
                                                    if (this.tutorialActive) {
                                                        this.enchantSelectedItem();
                                                        break;
                                                    }
                                                    // selectedIsEnchantTarget swaps the roles of the two items.
                                                    // Either the selected bag item is the target and the
                                                    // list entry is the scroll, or the other way round.
                                                    Tile target = this.selectedIsEnchantTarget ? this.selectedItem : this.availableItems[this.enchantSelection];
                                                    Tile scroll;
                                                    if ((scroll = !this.selectedIsEnchantTarget ? this.selectedItem : this.availableItems[this.enchantSelection]).info.enchantKind != 0
                                                            && target.info.kind != scroll.info.enchantKind) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(scroll.info.name)
                                                                .append("Ch\u1ec9 c\u00f3 th\u1ec3 cho {")
                                                                .append(ItemDef.kindName(scroll.info.enchantKind)).append("} Ph\u1ee5 Ma.");
                                                        this.messageBox.showMessage(buffer.toString());
                                                        break;
                                                    }
                                                    // The target must be at least the scroll's level; a
                                                    // level-2 scroll on a level-1 item is refused.
                                                    if (target.info.level < scroll.info.level) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(target.info.name)
                                                                .append(" \u0111\u1eb3ng c\u1ea5p v\u1eadt ph\u1ea9m kh\u00f4ng \u0111\u1ea1t t\u1edbi {")
                                                                .append(ItemDef.levelName(scroll.info.level)).append("}");
                                                        this.messageBox.showMessage(buffer.toString());
                                                        break;
                                                    }
                                                    // Mode 111 calls enchantSelectedItem on confirm.
                                                    this.messageBox.mode = 111;
                                                    // An already enchanted target gets a warning prompt;
                                                    // its old enchant is removed when the new one is
                                                    // applied.
                                                    if (target.isEnchanted()) {
                                                        this.messageBox.confirm("L\u1ef1a ch\u1ecdn Ph\u1ee5 Ma { g\u1ed3m c\u1ea3 hi\u1ec7u qu\u1ea3 Ph\u1ee5 Ma }, c\u00f3 ti\u1ebfp t\u1ee5c kh\u00f4ng"
                                                                .toCharArray());
                                                        break;
                                                    }
                                                    this.messageBox.confirm("B\u1ea1n c\u00f3 l\u1eadp t\u1ee9c ti\u1ebfn h\u00e0nh Ph\u1ee5 Ma kh\u00f4ng"
                                                            .toCharArray());
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                // Down scrolls when the cursor passes the sixth
                                                // visible row, and wraps from the last item back to
                                                // the first.
                                                this.enchantSelection++;
                                                if (this.enchantSelection - this.enchantTop >= 6) {
                                                    this.enchantTop++;
                                                }
                                                if (this.enchantSelection > this.availableItems.length - 1) {
                                                    this.enchantSelection = 0;
                                                    this.enchantTop = 0;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                // Up wraps from the first item to the last, showing
                                                // the final six rows: with 10 items, selection 9 and
                                                // top 4.
                                                this.enchantSelection--;
                                                if (this.enchantSelection < this.enchantTop) {
                                                    this.enchantTop--;
                                                }
                                                if (this.enchantSelection < 0) {
                                                    this.enchantSelection = this.availableItems.length - 1;
                                                    this.enchantTop = this.availableItems.length > 6 ? this.enchantSelection - 6 + 1 : 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        // Menu pages consume their keys, so keyInput is cleared except on the map
                        // page, which scrolls from it.
                        if (this.menuPage != 4) {
                            this.keyInput.clear();
                        }
                    } else if (!this.inputBlocked) {
                        // -6 opens the menu when the player is not busy and the menu is not
                        // locked.
                        if (keyCode == -6 && !Game.player.isBusy() && !this.menuLocked) {
                            this.menuOpen = true;
                            // The map scroll is centred on the current map as the menu opens.
                            this.centerMapScroll();
                            this.inSubmenu = false;
                            this.menuPage = 0;
                            this.systemPage = 0;
                            // menuPage was just set to 0, so only the case 0 branch runs here.
                            switch (this.menuPage) {
                                case 0:
                                    this.updateTitleText();
                                    break;
                                case 1:
                                    this.inSubmenu = true;
                                    break;
                                case 2:
                                    this.inSubmenu = true;
                                    break;
                                case 3:
                                    this.inSubmenu = true;
                                    break;
                                case 4:
                                    this.inSubmenu = true;
                                    this.centerMapScroll();
                                    break;
                                case 5:
                                    this.catalogCategory = 0;
                                    this.catalogSelection = 0;
                                    this.catalogTop = 0;
                                    this.inSubmenu = true;
                                    break;
                                case 6:
                                    this.systemSelection = 0;
                                    this.inSubmenu = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (keyCode == -7 && !this.menuLocked) {
                            // -7 opens the shared popup and closes any item action menu.
                            if (this.popupMenu != null) {
                                this.itemActionMenu = false;
                                this.popupMenu.open();
                            }
                        } else {
                            // Other play keys go to both keyInput and the player.
                            this.keyInput.press(keyCode);
                            if (Game.player != null) {
                                Game.player.handleKey(keyCode);
                            }
                        }
                    }
                }
            } else {
                // Release branch: a pending wait for key 0 takes priority over clearing key bits.
                if (waitingForRelease) {
                    if (keyCode == 0) {
                        this.waitingForRelease = false;
                        this.waitingScript.onEvent(0, null);
                    }
                } else if (!this.directInput && (!this.inputBlocked || this.menuOpen)) {
                    int bit;
                    // bitOf returns a negative value for keys that have no bit in keyInput.
                    if ((bit = KeyInput.bitOf(keyCode)) >= 0) {
                        this.keyInput.keys &= ~(1 << bit);
                    }
                }
            }
        }
        // All queued events have been handled, so the queue starts empty for the next update.
        keyCount = 0;
    }


  /**
   * Sets up state that exists for the whole screen lifetime: default menu and enchant state, the
   * key input, the font, the popup pools, the world, and the message box with this screen as
   * listener. Images and sprites come later from loadResources on the worker thread.
   */
  public GameScreen()
  {
    this.lookupTable = GameData.getInstance().entriesOf(this.catalogCategory);
    this.flashLength = 34;
    this.flashStrength = 15;
    this.viewWidth = 320;
    this.effectSprites = new ActorSprite[10];
    this.effectFlags = new boolean[10];
    this.effectNames = new String[10];
    this.effectDone = new boolean[10];
    this.effectQueue = new int[20];
    this.overlayMode = -1;
      this.wobbleTable = new int[][] { { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 } };

    this.specialSelection = 0;
    this.selectedIsEnchantTarget = false;
    this.availableItems = null;
    this.enchantSelection = 0;
    this.enchantTop = 0;
    this.inSubmenu = false;
    // The menu starts on page 1 until a page is chosen.
    this.menuPage = 1;
    this.bagCategoryCount = 3;
    // The system page lists five options: save, load, sound, help and main menu, as drawMenu and
    // processKeyQueue map them.
    this.labelIndices = new int[] { 0, 1, 2, 3, 4 };
    this.systemSelection = 0;
    this.activeEffects = new long[20];
    this.activeEffectCount = 0;
    this.fadingEffects = new int[20];
    this.fadingCount = 0;
    this.infoD = 1;
    this.resultRevealStep = 0;
    this.cardTexts = new String[] { "Thẻ võ tướng có thể đạt được trong trận đánh, càng khó khăn thẻ võ tướng đạt được phẩm cấp càng tốt.", "Sau khi tiêu diệt BOSS có thể đạt được thẻ võ tướng." };

    this.hintX = -1;

    this.active2 = true;
    this.keyInput = new KeyInput();

    // The shared font is initialised here and used by every text draw on this screen.
    this.fontRenderer = Font.getInstance();
    this.fontRenderer.init();

    this.starSprite = new ActorSprite();

    this.digitBuffer = new byte[100];

    this.popupDigitStart = new byte[20];
    this.animFrames3 = new short[20];
    this.popupFlags = new boolean[20];
    this.popupTargets = new Entity[20];
    this.levelBytes = new byte[20];
    this.popupNext = new byte[20];
    this.popupPrev = new byte[20];
    this.popupHeights = new byte[20];
    // Each popup gets five digit bytes: slot j starts at j * 5, so slot 19 uses bytes 95-99 of the
    // 100-byte buffer.
    int digitOffset = 0;
    for (int j = 0; j < 20; j++)
    {
      this.popupDigitStart[j] = ((byte)digitOffset);
      digitOffset += 5;
    }
    this.gameWorld = GameWorld.getInstance();
    this.gameWorld.init();

    this.imageBank = ImageBank.getInstance();
    this.spriteLibrary = ResourceFactory.getInstance();
    this.stringBank = DataRegistry.getInstance();

    this.messageBox = new Dialog();
    // onConfirm and onCancel on this screen decide what a dialog answer does, by switching on
    // messageBox.mode.
    this.messageBox.listener = this;
    this.popupMenu = Game.dialogBox;

    this.titleChars = this.stringBank.getText((short)144);
    this.subtitleChars = this.stringBank.getText((short)145);

    this.stringBank.getText((short)189);

    this.flagTable = new Hashtable();
  }


  /**
   * Reads the flag table and itemFlags in the layout saveState writes: a count byte, then a UTF
   * name and a short value per flag, then one short. Any values already in flagTable are
   * discarded.
   */
  private void loadFlagTable(DataInputStream stream)
    throws IOException
  {
    this.flagTable = new Hashtable();
    int flagCount = stream.readByte();
    for (int j = 0; j < flagCount; j++)
    {
      String flagName = stream.readUTF();
      int flagValue = stream.readShort();
      this.flagTable.put(flagName, new Integer(flagValue));
    }
    this.itemFlags = stream.readShort();
  }


  /**
   * With false it does nothing. With true it sets the hero to state 2, opens the menu directly on
   * system page 6 and sets battlePhase to 1.
   */
  final void startBattle(boolean start)
  {
    if (!start) {
      return;
    }
    Game.hero.state = 2;
    Game.hero.applyState();
    this.inSubmenu = true;
    this.menuOpen = true;
    this.menuPage = 6;
    initMenuPage();
    this.battlePhase = 1;
  }


  /**
   * Shows a splash with a white flash: pixelBuffer starts white with zero alpha, and drawFlash
   * raises and then lowers the alpha over flashLength ticks.
   */
  final void startFlash(Image image)
  {
    this.flashTicks = 0;
    this.showingSplash = true;
    this.splashImage = image;
    this.pixelBuffer = new int[19200];
    int i = this.pixelBuffer.length;
    for (int j = 0; j < i; j++) {
      this.pixelBuffer[j] = 16777215;
    }
  }


  /**
   * Starts a transition: it cancels any pending node resume and sets animTimer to the starting
   * value that kind counts from.
   */
  public final void setTransition(int phase)
  {
    this.hasPendingTransition = false;
    this.currentNode = null;
    this.transitionActive = true;
    this.transitionKind = phase;
    switch (this.transitionKind)
    {
    // Kind 1 wipes from the left, its black area starting 10 pixels wide.
    case 1:
      this.animTimer = 10;
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 7:
    case 8:
      this.animTimer = 0;
      break;
    // Kind 6 counts down from 200; its shapes slide left until animTimer drops below -320.
    case 6:
      this.animTimer = 200;
      break;
    // Kinds 9 and 10 fade over a white buffer; 9 fades in and 10 fades out.
    case 9:
    case 10:
      this.pixelBuffer = new int[19200];
      int i = this.pixelBuffer.length;
      for (int j = 0; j < i; j++) {
        this.pixelBuffer[j] = 16777215;
      }
      this.animTimer = 0;
      break;
    // Kind 11 fades in over black: a new int array is all zero, so every pixel is black with alpha
    // 0.
    case 11:
      this.pixelBuffer = new int[19200];
      this.animTimer = 0;
      break;
    // Kind 107 counts down from 45: its arc sectors narrow until the screen is uncovered.
    case 107:
      this.animTimer = 45;
      break;
    }
  }


  // Ring buffer entry: x in bits 14-27, y in bits 0-13, age in bits 28-31.
  public final void pushEffect(int x, int y)
  {
    if (this.effectCount < 20) {
      this.effectCount += 1;
    } else {
      this.effectHead += 1;
      if (this.effectHead >= 20) {
        this.effectHead = 0;
      }
    }
    // The new star goes at the tail: with head 3 and 20 stars, (3 + 19) % 20 = 2. Its age bits
    // start at 0.
    int tailSlot = (this.effectHead + this.effectCount - 1) % 20;
    this.effectQueue[tailSlot] = (x << 14 | y & 0x3FFF);
  }


  /**
   * Draws each live star from oldest to newest, wrapping around the buffer, ages each one and then
   * drops the stars at the head that have reached age 5.
   */
  private void drawEffectQueue(Graphics graphics)
  {
    if (this.effectCount == 0) {
      return;
    }
    int starsLeft = this.effectCount;
    // First pass: from the head to the end of the array.
    for (int j = this.effectHead; (j < 20) && 
      (starsLeft > 0); j++)
    {
      int hitStarX = this.effectQueue[j] >> 14 & 0x3FFF;
      int hitStarY = this.effectQueue[j] & 0x3FFF;
      int hitStarAge = this.effectQueue[j] >> 28 & 0xF;
      starsLeft -= 1;
      drawStar(graphics, hitStarX, hitStarY, hitStarAge);
      hitStarAge++;
      // The mask keeps the position bits and clears the age before the new age is written.
      this.effectQueue[j] &= 268435455;
      this.effectQueue[j] |= hitStarAge << 28;
    }
    if (starsLeft > 0) {
      // Second pass: the wrapped part from slot 0 up to the head.
      for (int j = 0; (j < this.effectHead) && 
        (starsLeft > 0); j++)
      {
        int hitStarX = this.effectQueue[j] >> 14 & 0x3FFF;
        int hitStarY = this.effectQueue[j] & 0x3FFF;
        int hitStarAge = this.effectQueue[j] >> 28 & 0xF;
        drawStar(graphics, hitStarX, hitStarY, hitStarAge);
        starsLeft--;
        hitStarAge++;
        this.effectQueue[j] &= 268435455;
        this.effectQueue[j] |= hitStarAge << 28;
      }
    }
    // Each star is drawn at ages 0-4, five frames in all, and is then removed from the head.
    while ((this.effectQueue[this.effectHead] >> 28 & 0xF) >= 5)
    {
      this.effectQueue[this.effectHead] = 0;
      this.effectCount -= 1;
      this.effectHead += 1;
      if (this.effectHead >= 20) {
        this.effectHead = 0;
      }
    }
  }


  /**
   * Switches the full-screen overlay. Repeating the current mode does nothing, except mode 3,
   * which rebuilds its tint; a real change also clears background.
   */
  public final void setMode(int mode, boolean enabled, int color, int alphaPercent)
  {
    this.overlayModeEnabled = enabled;
    if ((this.overlayMode == mode) && (this.overlayMode != 3)) {
      return;
    }
    this.overlayColor = color;
    this.overlayAlpha = alphaPercent;

    this.background = null;

    this.overlayMode = mode;
    switch (this.overlayMode)
    {
    case 3:
      this.pixelBuffer = new int[19200];
      // The percentage becomes an alpha byte: 50 gives 50 * 255 / 100 = 127, placed above the
      // colour bits.
      int tintArgb = alphaPercent * 255 / 100 << 24 | color;
      int j = this.pixelBuffer.length;
      for (int k = 0; k < j; k++) {
        this.pixelBuffer[k] = tintArgb;
      }
      break;
    case 2:
      // Mode 2 creates 20 drift stars from sprite 122, each placed by resetStar.
      this.driftSprite = new ActorSprite();
      ResourceFactory.getInstance().load((short)122, this.driftSprite);
      this.driftSprite.action = 4;
      this.driftSprite.refresh();

      this.driftX = new int[20];
      this.driftY = new int[20];

      this.driftDx = new int[20];
      this.driftDy = new int[20];
      this.wobbleRows = new int[20];
      this.wobbleSteps = new int[20];
      this.wobbleTimers = new int[20];
      this.driftFrames = new int[20];
      for (int m = 0; m < 20; m++) {
        resetStar(m);
      }
      break;
    case 4:
      // Mode 4 decodes rawData into an image; it needs loadResources to have loaded that data.
      this.background = Image.createImage(this.rawData, 0, this.rawData.length);
      this.background = Drawing.convert(this.background);
      break;
    case 5:
      break;
    case 1:
      break;
    default:
      // Any other mode frees pixelBuffer; modes 1 and 5 leave it as it is.
      this.pixelBuffer = null;
    }
  }


  /**
   * Draws the overlay chosen by setMode, if any: the tint buffer tiled over the screen in modes 3,
   * 7 and 8, or the drift stars in mode 2.
   */
  private void drawOverlay(Graphics graphics)
  {
    if (this.disposed) {
      return;
    }
    if ((this.overlayMode <= 0) || (this.overlayMode == 6)) { return;
    }
    if ((this.overlayMode == 3) || (this.overlayMode == 7) || (this.overlayMode == 8)) {
      if (this.pixelBuffer == null) return;
      // The 160 x 120 buffer is drawn at the four quarter positions to cover 320 x 240.
      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 120, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 120, 160, 120);
    }
    else if (this.overlayMode == 2)
    {
      for (int j = 0; j < 20; j++)
      {
        // Mode 2 animates 20 rising sprites: each is drawn, recycled once it leaves the 320 x 240
        // area, then moved by its drift plus a jitter taken from wobbleTable.
        this.driftSprite.animation.drawFrame(graphics, 4, this.driftFrames[j], 
          this.driftX[j], this.driftY[j], 
          this.driftSprite);

        if ((this.driftY[j] < 0) || 
          (this.driftX[j] < 0) || 
          (this.driftY[j] > 240) || 
          (this.driftX[j] > 320)) {
          resetStar(j);
        }

        // The jitter row is picked by wobbleRows and the column by wobbleSteps; both are kept in
        // range by resetStar and by the reroll below.
        this.driftX[j] += this.driftDx[j] + this.wobbleTable[this.wobbleRows[j]][this.wobbleSteps[j]];

        this.driftY[j] -= this.driftDy[j];

        this.wobbleTimers[j] += 1;
        // Every third frame the star picks a new random column from its wobble row.
        if (this.wobbleTimers[j] >= 3)
        {
          this.wobbleSteps[j] = Game.random(0, this.wobbleTable[this.wobbleRows[j]].length - 1);

          this.wobbleTimers[j] = 0;
        }

        // The animation frame wraps to 0 once it passes the sprite's last frame.
        this.driftFrames[j] += 1;
        if (this.driftFrames[j] <= this.driftSprite.lastFrame) continue;
        this.driftFrames[j] = 0; }
    }
  }


  /**
   * Respawns drift star index at a random spot low on the screen with random speeds, wobble and
   * frame.
   */
  private void resetStar(int index)
  {
    // With the default viewWidth of 320 the range is 0 to 320.
    this.driftX[index] = Game.random(320 - this.viewWidth >> 1, this.viewWidth);

    // Stars start between y 100 and 240 and rise from there.
    this.driftY[index] = Game.random(100, 240);

    // A row of r gives a sideways drift from r to 2r; rise speed is 1 to 3 plus 2r.
    this.driftDx[index] = (Game.random(0, 100) % (2 + this.wobbleRows[index]) + this.wobbleRows[index]);

    this.driftDy[index] = (Game.random(0, 100) % 3 + (this.wobbleRows[index] << 1) + 1);

    // The new row is drawn after the speeds above, so those speeds used the row from the previous
    // reset (row 0 for a fresh array).
    this.wobbleRows[index] = (Game.random(0, 100) % this.wobbleTable.length);

    this.wobbleSteps[index] = Game.random(0, this.wobbleTable[this.wobbleRows[index]].length - 1);

    this.wobbleTimers[index] = 0;

    // A random first frame keeps the stars from animating in step.
    this.driftFrames[index] = (Game.random(0, 100) % (this.driftSprite.lastFrame + 1));
  }


  /**
   * Draws one hit star at a world position; the frame is the star's age, 0-4.
   */
  private void drawStar(Graphics graphics, int x, int y, int frame)
  {
    // World coordinates become screen coordinates by subtracting the camera.
    x -= this.cameraX;

    y -= this.cameraY;

    graphics.setColor(65280);

    starSprite.animation.drawFrame(graphics, 0, frame, x, y, starSprite);
  }


  private void drawTransition(Graphics graphics)
  {
    // Each transition draws one step per call and, when it finishes, clears transitionActive and
    // signals the active screen with event 0.
    if (!this.transitionActive) return;
    int i;
    int j;
    int k;
    int m;
    switch (this.transitionKind)
    {
    // Solid black grows from the left by 10 pixels per frame, with two bars ahead of it whose
    // widths swap between 12 and 8 and between 3 and 7. It ends after the black reaches 320.
    case 1:
      graphics.setColor(0);

      graphics.fillRect(0, 0, this.animTimer, 240);
      i = 10;
      j = 5;
      if (this.flickerToggle)
      {
        i += 2;
        j -= 2;
      }
      else
      {
        i -= 2;
        j += 2;
      }
      this.flickerToggle = (!this.flickerToggle);

      graphics.fillRect(this.animTimer + 10, 0, i, 240);

      graphics.fillRect(this.animTimer + 25, 0, j, 240);

      this.animTimer += 10;
      if (this.animTimer < 320) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 2:
      graphics.setColor(0);
      // Vertical blinds every 15 pixels widen by 2 per frame; the transition ends once they pass
      // 15 and the screen is covered.
      for (j = 0; j < 320; j += 15) {
        graphics.fillRect(j, 0, this.animTimer, 240);
      }
      this.animTimer += 2;
      if (this.animTimer <= 15) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 3:
      graphics.setColor(0);
      // A 20-pixel grid of squares grows from each cell's top-left corner until they pass 20
      // pixels.
      for (j = 0; j < 240; j += 20) {
        for (k = 0; k < 320; k += 20) {
          graphics.fillRect(k, j, this.animTimer, this.animTimer);
        }
      }
      this.animTimer += 2;
      if (this.animTimer <= 20) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 4:
      graphics.setColor(0);

      // The same squares grow from each cell's centre: the offset (20 - size) / 2 shrinks as they
      // grow.
      j = 20 - this.animTimer >> 1;
      for (k = 0; k < 240; k += 20) {
        for (m = 0; m < 320; m += 20) {
          graphics.fillRect(m + j, k + j, this.animTimer, this.animTimer);
        }

      }

      this.animTimer += 2;
      if (this.animTimer <= 20) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 5:
      graphics.setColor(0);

      // A black disc grows from the screen centre by 30 pixels per frame until its diameter passes
      // 240.
      graphics.fillArc(320 - this.animTimer >> 1, 240 - this.animTimer >> 1, this.animTimer, this.animTimer, 0, 360);

      this.animTimer += 30;
      if (this.animTimer <= 240) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 6:
      graphics.setColor(0);
      m = 0;
      // Each 36-pixel band holds nine squares 30 pixels apart, growing from 0 to 32 pixels; the
      // area right of the last square is filled solid. The pattern slides left 30 pixels per
      // frame.
      for (j = 0; j < 240; j += 36)
      {
        k = 0;
         m = this.animTimer;
        for (int n = 0; n < 9; n++) {
          graphics.fillRect(m, j + (36 - k >> 1), k, k);

          m += 30;
          k += 4;
        }
      }

      // After the loops, m is animTimer + 270, so the solid fill starts 5 pixels past the last
      // square's slot.
      m += 5;

      graphics.fillRect(m, 0, 320 - m, 240);

      this.animTimer -= 30;
      if (this.animTimer >= -320) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 7:
      i = this.animTimer;
      graphics.setColor(0);
      // Twelve sectors spaced 30 degrees apart each widen by 2 degrees per frame; at 30 degrees
      // they meet and cover the screen.
      for (j = 0; j < 12; j++)
      {
        graphics.fillArc(-40, -40, 400, 320, i, this.animTimer);

        i += 30;
      }
      this.animTimer += 2;
      if (this.animTimer <= 30) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 8:
      graphics.setColor(0);
      for (j = 0; j < 240; j += 8) {
        graphics.fillRect(0, j, this.animTimer, 4);

        graphics.fillRect(320 - this.animTimer, j + 4, this.animTimer, 4);
      }

      this.animTimer += 20;
      if (this.animTimer <= 320) break;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      break;
    case 9:
    case 11:
      // The alpha step is animTimer x flashStrength; with flashLength 34 the fade runs for 18 steps
      // and ends at 17 x 15 = 255, fully opaque.
      if (this.animTimer <= this.flashLength >> 1) {
        j = this.pixelBuffer.length;
        for (k = 0; k < j; k++) {
          this.pixelBuffer[k] &= 16777215;
          this.pixelBuffer[k] |= this.animTimer * this.flashStrength << 24;
        }

        this.animTimer += 1;
        Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 0, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 120, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 0, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 120, 160, 120);

        return;
      }
      // When playerDead is set, the fade ends on black and only sets gameOverShown; no event is sent
      // to the active screen.
      if (this.playerDead) {
        this.gameOverShown = true;
        this.pixelBuffer = null;
        this.transitionActive = false;

        graphics.setColor(0);

        graphics.fillRect(0, 0, 320, 240);

        return;
      }
      graphics.setColor(16777215);

      graphics.fillRect(0, 0, 320, 240);
      this.pixelBuffer = null;
      this.transitionActive = false;
      this.waitingScript.onEvent(0, null);
      return;
    case 10:
      // Kind 10 fades the white buffer out by lowering the alpha each step, and ends once
      // animTimer passes half of flashLength.
      if (this.animTimer > this.flashLength >> 1) {
        // In overlay mode 3 the buffer is refilled with a fixed value so it stays as the tint;
        // otherwise it is freed.
        if (this.overlayMode == 3) {
          j = this.pixelBuffer.length;
          for (k = 0; k < j; k++) this.pixelBuffer[k] = -1939981902;
        }
        else {
          this.pixelBuffer = null;
        }
        this.transitionActive = false;
        this.waitingScript.onEvent(0, null);
        return;
      }
      j = this.pixelBuffer.length;
      for (k = 0; k < j; k++) {
        this.pixelBuffer[k] &= 16777215;
        this.pixelBuffer[k] |= 255 - this.animTimer * this.flashStrength << 24;
      }

      this.animTimer += 1;
      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 120, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 120, 160, 120);

      break;
    case 107:
      // Eight sectors 45 degrees apart narrow by one degree per frame from 45, uncovering the
      // screen.
      i = this.animTimer;
      graphics.setColor(0);
      for (j = 0; j < 8; j++)
      {
        graphics.fillArc(-40, -40, 320, 400, i, this.animTimer);

        i += 45;
      }
      this.animTimer -= 1;
      if (this.animTimer > 0) break;
      this.transitionActive = false;
      // Kind 107 may finish with no script waiting.
      if (this.waitingScript == null) break;
      this.waitingScript.onEvent(0, null);
    }
  }


  /**
   * While the focused world entity is in state 7, draws 10 yellow rays from points moving around
   * the screen edge to that entity.
   */
  private void drawRays(Graphics graphics)
  {
    if (GameWorld.getInstance().focus == null) return;
    if (GameWorld.getInstance().focus.state != 7) return;
    if (this.rayPositions == null) {
      this.rayPositions = new int[10];
      // The 10 rays start evenly spaced: 1120 / 10 = 112 apart.
      for (int i = 0; i < 10; i++) this.rayPositions[i] = (i * 112);
    }
    int j = this.rayPositions.length;
    for (int k = 0; k < j; k++) {
      // Each ray travels 40 pixels of the perimeter per frame and wraps after 1120.
      this.rayPositions[k] += 40;
      if (this.rayPositions[k] > 1120) { this.rayPositions[k] -= 1120;
      }
      int packedPoint = rayPoint(this.rayPositions[k]);
      int headX = packedPoint >> 16 & 0xFFFF;
      int headY = packedPoint & 0xFFFF;
      // The ray's second edge point is 30 pixels behind its head along the perimeter, giving a
      // narrow triangle.
      packedPoint = this.rayPositions[k] - 30;
      if (packedPoint < 0) packedPoint += 1120;
      packedPoint = rayPoint(packedPoint);
      int tailX = packedPoint >> 16 & 0xFFFF;
      int tailY = packedPoint & 0xFFFF;
      int focusX = GameWorld.getInstance().focus.posX - this.cameraX;
      int focusY = GameWorld.getInstance().focus.posY - this.cameraY;
      graphics.setColor(16776960);
      graphics.fillTriangle(headX, headY, tailX, tailY, focusX, focusY);
    }
  }


  /**
   * Maps a distance along the screen edge (clockwise from the top-left, 1120 in all) to a point
   * packed as x << 16 | y. For example, 400 lies on the right edge at y 80, 600 on the bottom at x
   * 280, and 1000 on the left at y 120.
   */
  private static int rayPoint(int position)
  {
    if (position < 320) return position << 16; // TOP
    if (position < 560) return 320 << 16 | position - 320; // RIGHT
    if (position < 880) return (880 - position << 16 | 0xF0); // BOTTOM
    return 1120 - position; // LEFT
  }


  /**
   * Starts a particle run of count particles, each appearing after its entry in frames. frames
   * must hold at least count entries, and a running run is not restarted.
   */
  public final void initParticles(int[] frames, int count)
  {
    if (this.particlesRunning) return;
    this.particlesRunning = true;
    this.particleStep = 0;
    this.particleDelays = new int[count];
    this.particleSpecIds = new short[count];
    for (int i = 0; i < count; i++) {
      this.particleDelays[i] = frames[i];

      // particleSpecs must already be set and not empty, or this line throws.
      this.particleSpecIds[i] = ((short)Game.random(0, this.particleSpecs.length - 1));
    }
  }


  /**
   * Draws the run that initParticles started, one step per call: particle i shows particleDelays[i]
   * steps late where its spec puts it (bytes: x and y in % of the screen, fall speed, shade)
   * and falls; the run ends after 30 steps.
   */
  private void drawParticles(Graphics graphics)
  {
    if (!this.particlesRunning) return;
    for (int i = 0; i < this.particleDelays.length; i++) {
      int p = this.particleSpecs[this.particleSpecIds[i]];
      int age = this.particleStep - this.particleDelays[i];
      if (age >= 0) {
        graphics.setColor(0xC0C0C0 + (p & 63) * 0x010101);
        // For example, a spec with x 50, y 10 and speed 75 puts the particle at x 160, starting at
        // y 24 and falling 4 pixels per step; the shade adds up to 63 to each grey channel.
        graphics.fillRect((p >>> 24) * 320 / 100, (p >> 16 & 255) * 240 / 100 + age * ((p >> 8 & 255) / 25 + 1), 3, 3);
      }
    }
    if (++this.particleStep >= 30) this.particlesRunning = false;
  }


  /**
   * Plays the given actors for 10 frames, with screen as the script that may be notified when they
   * finish.
   */
  final void setSceneActors(ActorSprite[] actors, SceneManager2 screen)
  {
    this.sceneActors = actors;

    this.waitingScript = screen;

    this.sceneActorTicks = 0;
  }


  /**
   * Turns shaking on or off and restarts its tick count.
   */
  final void setShaking(boolean shaking)
  {
    this.shaking = shaking;

    this.shakeTicks = 0;
  }


  /**
   * Called every paint: it draws and updates each scene actor until 10 calls have passed.
   */
  private void drawSceneActors(Graphics graphics)
  {
    if (this.sceneActors == null) return;
    this.sceneActorTicks += 1;
    // Scene actors play for 10 frames. Then, if the waiting script last ran opcode 53, it receives the pending
    // result, and the actors are cleared.
    if (this.sceneActorTicks >= 10)
    {
      if ((this.waitingScript != null) && (this.waitingScript.lastOpcode == 53))
      {
        this.waitingScript.onEvent(this.pendingResult, null);
      }
      this.sceneActors = null;
      return;
    }
    for (int i = 0; i < this.sceneActors.length; i++)
    {
      this.sceneActors[i].draw(graphics, this.cameraX, this.cameraY);

      this.sceneActors[i].update();
    }
  }


  /**
   * Returns the first index whose name equals name. A null name matches the first free slot.
   * Returns -1 if there is no match.
   */
  private static int indexOfName(String[] names, String name)
  {
    for (int i = 0; i < names.length; i++) {
      if ((names[i] == null) && (name == null)) {
        return i;
      }
      if ((names[i] != null) && (names[i].equals(name))) {
        return i;
      }
    }
    return -1;
  }


  /**
   * With a null sprite, releases the effect registered under name. Otherwise the sprite is stored
   * in the first free slot and the world is paused or resumed as pauseOthers says; with no free
   * slot nothing happens.
   */
  final void queueActor(ActorSprite sprite, String name, boolean pauseOthers, boolean flag, boolean done)
  {
    if (sprite == null)
    {
      int i = indexOfName(this.effectNames, name);
      if (i >= 0)
      {
        this.effectSprites[i].release();
        this.effectSprites[i] = null;
        this.effectNames[i] = null;
        this.effectFlags[i] = false;
      }
      return;
    }
    // A free slot is one whose name is null.
    int freeSlot = indexOfName(this.effectNames, null);
    if (freeSlot < 0) { return;
    }
    this.effectSprites[freeSlot] = sprite;
    this.effectFlags[freeSlot] = flag;
    this.effectNames[freeSlot] = name;
    this.effectDone[freeSlot] = done;
    // Pausing stops every member, every creature and the hero.
    if (pauseOthers)
    {
      int memberTotal = this.gameWorld.memberList.size();
      for (int m = 0; m < memberTotal; m++) {
        this.gameWorld.members[m].pause();
      }

      int creatureTotal = this.gameWorld.creatureCount;
      for (int i1 = 0; i1 < creatureTotal; i1++) {
        this.gameWorld.creatures[i1].pause();
      }

      Game.hero.pause();
    }
    else
    {
      // Without pausing, the hero and creatures are added to their draw layers again and the
      // members are resumed.
      Game.heroLayer.add(Game.hero);

      int memberTotal = this.gameWorld.memberList.size();
      for (int m = 0; m < memberTotal; m++) {
        this.gameWorld.members[m].resume();
      }

      int creatureTotal = this.gameWorld.creatureCount;
      for (int i1 = 0; i1 < creatureTotal; i1++) {
        Game.creatureLayer.add(this.gameWorld.creatures[i1]);
      }

    }
  }


    /**
     * Loads all images, texts, sprites and the minimap used by this screen. Image ids are keys
     * into imageBank and text ids are keys into stringBank.
     */
    private void loadResources() {
        image361 = imageBank.getImage((short) 361);
        cursorImage = imageBank.getImage((short) 414);
        titleImage = imageBank.getImage((short) 415);

        storySprite = new ActorSprite();
        spriteLibrary.load((short) 75, storySprite);
        storySprite.x = 305;
        storySprite.y = 233;
        storySprite.reset();
        // The game clock's tick value is set to 60 as resources load.
        GameClock.getInstance().ticks = 60;

        // Room for up to six action ids; an item action menu uses at most three.
        actionIds = new int[6];

        menuItemFrame = imageBank.getImage((short) 43);
        barFillImage = imageBank.getImage((short) 47);
        barCapImage = imageBank.getImage((short) 46);
        unlockedDigitsImage = imageBank.getImage((short) 89);
        digitsImage = imageBank.getImage((short) 88);
        equippedBadge = imageBank.getImage((short) 55);
        gearIcon = imageBank.getImage((short) 48);
        keyIcon = imageBank.getImage((short) 93);
        headerBanner = imageBank.getImage((short) 59);
        levelStarImage = imageBank.getImage((short) 96);
        pageBackImage = imageBank.getImage((short) 95);
        categoryStripImage = imageBank.getImage((short) 84);
        categoryFrameImage = imageBank.getImage((short) 85);
        frameTopImage = imageBank.getImage((short) 45);
        frameBottomImage = imageBank.getImage((short) 75);
        equipSlotIcons = imageBank.getImage((short) 94);
        image60 = imageBank.getImage((short) 60);
        softKeyPlate = imageBank.getImage((short) 76);
        borderCorner = ImageBank.getInstance().getImage((short) 44);
        itemSlotImage = imageBank.getImage((short) 86);
        cursorArrowImage = imageBank.getImage((short) 58);
        equippedRowMark = imageBank.getImage((short) 80);
        frameTops = new Image[3];
        frameMiddles = new Image[3];
        frameBottoms = new Image[3];
        // each slot takes three consecutive ids, the last slot starting at 105
        short id = 104;
        // Filling goes backwards: index 2 gets ids 105-107, index 1 gets 108-110 and index 0 gets
        // 111-113 (top, middle, bottom each).
        for (int i = 2; i >= 0; i--) {
            frameTops[i] = imageBank.getImage(++id);
            frameMiddles[i] = imageBank.getImage(++id);
            frameBottoms[i] = imageBank.getImage(++id);
        }
        image49 = imageBank.getImage((short) 49);
        image52 = imageBank.getImage((short) 52);
        image51 = imageBank.getImage((short) 51);
        glowOverlayImage = imageBank.getImage((short) 117);
        selectedMenuLabels = imageBank.getImage((short) 87);
        listHeaderImage = imageBank.getImage((short) 56);
        portraitFrame = imageBank.getImage((short) 50);
        image61 = imageBank.getImage((short) 61);
        image161 = imageBank.getImage((short) 161);
        panelImage = imageBank.getImage((short) 66);
        image67 = imageBank.getImage((short) 67);
        frameImage = imageBank.getImage((short) 68);
        image153 = imageBank.getImage((short) 153);

        stringBank = DataRegistry.getInstance();
        selectKeyText = stringBank.getText((short) 27);
        backKeyText = stringBank.getText((short) 28);
        text195 = stringBank.getText((short) 195);
        saveOptionText = stringBank.getText((short) 61);
        loadOptionText = stringBank.getText((short) 62);
        soundOptionText = stringBank.getText((short) 63);
        helpOptionText = stringBank.getText((short) 64);
        mainMenuOptionText = stringBank.getText((short) 65);
        busyText = stringBank.getText((short) 68);
        helpBodyText = Game.helpText;
        hpLabel = stringBank.getText((short) 133);
        mpLabel = stringBank.getText((short) 134);
        stringBank.getText((short) 135);
        expLabel = stringBank.getText((short) 136);
        defenseLabel = stringBank.getText((short) 137);
        attackLabel = stringBank.getText((short) 138);
        moneyLabel = stringBank.getText((short) 139);
        stringBank.getText((short) 140);
        stringBank.getText((short) 141);
        selectLabel = stringBank.getText((short) 142);
        mainQuestLabel = stringBank.getText((short) 56);
        stringBank.getText((short) 96);
        sideQuestLabel = stringBank.getText((short) 57);
        rewardListTitle = stringBank.getText((short) 52);
        expRewardLabel = stringBank.getText((short) 157);
        goldRewardLabel = stringBank.getText((short) 83);
        rewardItemName = stringBank.getText((short) 135);
        text21 = stringBank.getText((short) 21);
        questContentLabel = stringBank.getText((short) 22);
        questAvailableLabel = stringBank.getText((short) 98);
        questDoneLabel = stringBank.getText((short) 192);
        questUnmetLabel = stringBank.getText((short) 97);
        questLockedLabel = stringBank.getText((short) 99);
        hiddenQuestTitle = stringBank.getText((short) 100);
        rewardItemText = stringBank.getText((short) 146);
        targetMapMarker = imageBank.getImage((short) 54);
        currentMapMarker = imageBank.getImage((short) 53);
        currentMapLegend = stringBank.getText((short) 74);
        targetMapLegend = stringBank.getText((short) 158);

        // minimap: entries with id, position and name, then markers
        try {
            final DataInputStream stream = Drawing.openResource("/minimap");
            // The minimap resource holds two bytes of node size, a node count, then per node an
            // id, x, y and UTF name, then an edge count and per edge from, to and kind.
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            final short levels = stream.readShort();

            mapNameIds = new short[levels];
            nodeX = new short[levels];
            nodeY = new short[levels];
            mapNames = new char[levels][];
            for (int i = 0; i < levels; i++) {
                mapNameIds[i] = stream.readShort();
                final short mapX = stream.readShort();
                final short mapY = stream.readShort();
                mapNames[i] = stream.readUTF().toCharArray();
                nodeX[i] = mapX;
                nodeY[i] = mapY;

                if (mapMaxX < mapX)
                    mapMaxX = mapX;
                if (mapMaxY < mapY)
                    mapMaxY = mapY;
            }
            // A 20-pixel margin past the farthest node bounds the map page's scrolling.
            mapMaxX += 20;
            mapMaxY += 20;

            final short count = stream.readShort();
            edgeFrom = new short[count];
            edgeTo = new short[count];
            edgeKinds = new byte[count];
            for (int i = 0; i < count; i++) {
                edgeFrom[i] = stream.readShort();
                edgeTo[i] = stream.readShort();
                edgeKinds[i] = stream.readByte();
            }
            try {
                stream.close();
            } catch (Exception ex) {
            }
        } catch (final Exception ex) {
        }

        menuLabels = imageBank.getImage((short) 97);
        cursorSprite = new ActorSprite();
        spriteLibrary.load((short) 116, cursorSprite);
        cursorSprite.prepare();

        sprite39 = new ActorSprite();
        spriteLibrary.load((short) 39, sprite39);
        sprite39.prepare();

        image409 = imageBank.getImage((short) 409);
        borderImage = imageBank.getImage((short) 410);
        centerImage = imageBank.getImage((short) 411);
        barImage = imageBank.getImage((short) 422);
        image423 = imageBank.getImage((short) 423);
        // The tinted overlay is an image of image409's size filled with one semi-transparent
        // colour.
        int argb[] = new int[image409.getWidth() * image409.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xB437372E;
        }
        tintedOverlay = Image.createRGBImage(argb, image409.getWidth(), image409.getHeight(), true);
        sprite117 = new ActorSprite();
        spriteLibrary.load((short) 117, sprite117);
        sprite117.prepare();

        image90 = imageBank.getImage((short) 90);
        image91 = imageBank.getImage((short) 91);
        bannerImage = imageBank.getImage((short) 400);
        arrowImage = imageBank.getImage((short) 401);
        image157 = imageBank.getImage((short) 157);
        image62 = imageBank.getImage((short) 62);
        image65 = imageBank.getImage((short) 65);
        image64 = imageBank.getImage((short) 64);
        image63 = imageBank.getImage((short) 63);
        barAltImage = imageBank.getImage((short) 156);
        image155 = imageBank.getImage((short) 155);

        starSprite = new ActorSprite();
        spriteLibrary.load((short) 38, starSprite);
        starSprite.prepare();

        sprite115 = new ActorSprite();
        spriteLibrary.load((short) 115, sprite115);
        sprite115.action = 0;
        sprite115.prepare();

        final short spriteIds[] = {121, 120, 120};
        final short spriteActions[] = {0, 0, 0};
        // The three sprite-set entries load ids 121, 120 and 120, all starting at action 0.
        for (short i = 0, l = (short) spriteSet.length; i < l; i++) {
            spriteSet[i] = new ActorSprite();
            spriteLibrary.load(spriteIds[i], spriteSet[i]);
            spriteSet[i].action = spriteActions[i];
            spriteSet[i].prepare();
        }
        // rawData stays null if loading fails.
        try {
            rawData = imageBank.loadData(227);
        } catch (final Exception ex) {
        }
    }


    /**
     * Loads the assets of a section: 1 loads images 119-123, 2 loads images 124-128, and 0 loads
     * sprites 35 and 36.
     */
    public final void loadSection(final int sectionId) {
        if (sectionId == 1) {
            for (int i = 119; i < 124; i++) {
                imageBank.getImage((short) i);
            }
        }
        if (sectionId == 2) {
            for (int i = 124; i < 129; i++) {
                imageBank.getImage((short) i);
            }
        }
        if (sectionId == 0) {
            sprite35 = new ActorSprite();
            spriteLibrary.load((short) 35, sprite35);
            sprite35.prepare();

            sprite36 = new ActorSprite();
            spriteLibrary.load((short) 36, sprite36);
            sprite36.prepare();
        }
    }


    /**
     * Frees what loadSection loaded for sectionIndex. For sections 1 and 2, the hero's own image
     * from that range is kept and assigned to the hero before the rest are released.
     */
    private void releaseSection() {
        if (sectionIndex == 0) {
            sprite35.release();
            sprite36.release();

            sprite35 = null;
            sprite36 = null;
        } else if (sectionIndex == 1) {
            final short ids[] = Game.hero.getImageIds();
            Game.hero.images[0] = imageBank.getImage(ids[0]);
            for (int i = 119; i < 124; i++) {
                if (i != ids[0]) {
                    imageBank.releaseImage((short) i);
                }
            }
        } else if (sectionIndex == 2) {
            final short ids[] = Game.hero.getImageIds();
            Game.hero.images[1] = imageBank.getImage(ids[1]);
            for (int i = 124; i < 129; i++) {
                if (i != ids[1]) {
                    imageBank.releaseImage((short) i);
                }
            }
        }
    }


    // image references
    public final void loadExtraImages() {
        // These ten images are used by drawRatingScreen, so this must run before a rating screen
        // shows.
        image92 = imageBank.getImage((short) 92);
        image69 = imageBank.getImage((short) 69);
        image70 = imageBank.getImage((short) 70);
        image71 = imageBank.getImage((short) 71);
        infoIconE = imageBank.getImage((short) 72);
        infoIconB = imageBank.getImage((short) 73);
        infoIconD = imageBank.getImage((short) 74);
        ratingImage = imageBank.getImage((short) 42);
        digitImage = imageBank.getImage((short) 78);
        colonImage = imageBank.getImage((short) 160);
    }


    /**
     * Frees the rating-screen images, drops the references and clears active.
     */
    public final void releaseExtraImages() {
        imageBank.releaseImage((short) 92);
        imageBank.releaseImage((short) 69);
        imageBank.releaseImage((short) 70);
        imageBank.releaseImage((short) 71);
        imageBank.releaseImage((short) 72);
        imageBank.releaseImage((short) 73);
        imageBank.releaseImage((short) 74);
        imageBank.releaseImage((short) 42);
        imageBank.releaseImage((short) 78);
        imageBank.releaseImage((short) 160);
        image92 = null;
        image69 = null;
        image70 = null;
        image71 = null;
        infoIconE = null;
        infoIconB = null;
        infoIconD = null;
        ratingImage = null;
        digitImage = null;
        colonImage = null;
        active = false;
    }


	/**
	 * Draws the banner text one line per range pair, centred on x 160 with the first line's bottom
	 * at y 120 and later lines one font height lower. It is removed after 31 frames.
	 */
	private void drawBanner(Graphics g) {
		if (banner == null)
			return;

		g.setColor(banner.color);
		g.setFont(Font.font);
		int lineY = 0;
		for (int i = 0, count = banner.lineRanges.length; i < count; i += 2) {
			g.drawChars(banner.text, banner.lineRanges[i], banner.lineRanges[i + 1],
					160, lineY + 120, Graphics.HCENTER | Graphics.BOTTOM);
			lineY += Font.font.getHeight();
		}
		g.setFont(Font.font);
		bannerCounter++;
		if (bannerCounter > 30)
		{
			banner = null;
			bannerCounter = 0;
		}
	}


	/**
	 * With hideMap set, paint fills the screen with viewColor and skips the map.
	 */
	public final void setViewMode(final boolean hideMap, final int viewColor) {
		mapHidden = hideMap;
		clearColor = viewColor;
	}


	/**
	 * Only shakes while shaking is set. Each call moves the origin 3 pixels the opposite way
	 * from the last, and translate is relative, so a Graphics reused across calls swings between
	 * two positions.
	 */
	private void shakeScreen(Graphics g) {
		if (!shaking)
			return;
		shakeTicks++;
		if ((shakeTicks & 1) == 0)
			g.translate(0, 3);
		else
			g.translate(0, -3);
	}


	/**
	 * Draws nothing once flashTicks passes flashLength. Otherwise it rewrites the alpha of every
	 * pixel and tiles the 160x120 buffer.
	 */
	private void drawFlash(Graphics g) {
		if (flashTicks > flashLength)
			return;
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] &= 0xffffff;
			// The alpha rises as flashTicks * 15 up to half of flashLength, then falls as 510 -
			// flashTicks * 15. With flashLength 34: 5 gives 75, 17 gives 255, 18 gives 240 and 34
			// gives 0.
			if (flashTicks <= flashLength >> 1) {
				pixelBuffer[i] |= flashTicks * 15 << 24;
			} else {
				pixelBuffer[i] |= 510 - flashTicks * 15 << 24;
			}
		}
		// adjust framebuffer to current fade state

		Drawing.drawRgb(g, pixelBuffer, 160, 0, 0, 160, 120);
		Drawing.drawRgb(g, pixelBuffer, 160, 0, 120, 160, 120);
		Drawing.drawRgb(g, pixelBuffer, 160, 160, 0, 160, 120);
		Drawing.drawRgb(g, pixelBuffer, 160, 160, 120, 160, 120);
	}


	/**
	 * Fills the background and draws the story text at textAlpha. While fading out, the
	 * alpha drops and the screen switches when it runs out; otherwise the back sprite keeps
	 * animating.
	 */
	private void drawStory(Graphics g) {
		Drawing.fillBackground(g, storyBackColor);
		g.setColor(storyTextColor);
		fontRenderer.alpha = textAlpha; // Transparent Fonts
		// The story text is revealed one character every 2 frames, centred with no vertical
		// offset.
		drawScrollingText(g, storyText, 2, 0);
		fontRenderer.resetAlpha();
		if (storyFinished) {
			textAlpha -= 25;
			if (textAlpha < 0) {
				storyFinished = false;
				textAlpha = 255;
				showingStory = false;
				waitingScript.onEvent(0, null);
				return;
			}
		} else {
			// The back sprite is shifted 160 pixels left of its stored x.
			storySprite.draw(g, storySprite.x - 160, 0);
			storySprite.nextFrame();
		}
	}


	/**
	 * Draws text from storyPageStart, showing storyPageLength characters, centred vertically in 240 pixels.
	 * Every delay calls it reveals one more character.
	 */
	private void drawScrollingText(Graphics g, char text[], int delay, int viewportOffsetY) {
		// height of the remaining text, '&' breaks a line and lines wrap at 280 pixels
		int textHeight = 16;
		int lineWidth = 0;
		// The height is counted from the page start up to the next '$': 16 pixels per line, with
		// wrapping when adding a character would pass 280.
		for (int i = storyPageStart, end = text.length; i < end; i++) {
			final char c = text[i];
			if (c == '&') {
				textHeight += 16;
			} else {
				if (c == '$') {
					break;
				}
				final int width = Font.charWidth(c);
				if (lineWidth + width > 280) {
					textHeight += 16;
					lineWidth = width;
				} else {
					lineWidth += width;
				}
			}
		}
		// The block is centred vertically: with three lines, (240 - 48) / 2 = 96 for its top.
		fontRenderer.drawText(g, text, storyPageStart, storyPageLength, 240, (240 - textHeight >> 1) - viewportOffsetY, storyTextColor, 0xff0000, 0, 0);
		++charTimer;
		if (charTimer < delay) {
			return;
		}
		charTimer = 0;
		int idx;
		// Stops at the end of the array or at '$'; storyPageLength then stays the same and the full text
		// stays on screen.
		if ((idx = storyPageStart + storyPageLength) >= text.length - 1) {
			return;
		}
		if (text[idx] == '$') {
			return;
		}
		// The next character is revealed, and any '&' after it is skipped, so line breaks take no
		// extra time.
		idx++;
		// reveal one more character, skipping line breaks after it
		for (char c = text[idx]; c == '&'; c = text[idx]) {
			idx++;
			if (idx >= text.length) {
				break;
			}
		}
		storyPageLength = idx - storyPageStart;
	}


    /**
     * Per-update logic, doing work only in state 2. Depending on what is open, it runs only one
     * part: notifications, the rating screen, the death wait, the tutorial, forge, direct input, a
     * camera pan, the menu, a message box, or full play.
     */
    public final void update() {
        switch (state) {
            case 2:
                // While notifications are pending, only the current script is driven, and only
                // when the worker thread is idle.
                if (this.labels != null) {
                    if (!this.workerRunning) {
                        runCurrentScript();
                    }
                    return;
                }
                // Keys are handled before anything else so this update sees their effects.
                this.processKeyQueue();

                GameData pdata = GameData.getInstance();
                int gold = Game.player.gold;
                // The "money" record follows pdata.money, which only rises to the player's gold.
                // Gold going from 500 to 300 leaves it at 500.
                if (Game.getRecord("Tiền hiện có") != pdata.money) {
                    Game.setRecord("Tiền hiện có", pdata.money);
                }
                // Check money
                if (pdata.money <= gold) {
                    pdata.money = gold;
                    Game.setRecord("Tiền hiện có", gold);
                }
                // END check money

                if (this.pendingDismiss) {
                    break;
                }
                // After death, the game waits for the GAMEOVER record set by a -7 press, then
                // clears the HUD, scenes and menu and returns to the main menu.
                if (this.playerDead) {
                    if (Game.getRecord("GAMEOVER") == 1) {
                        Game.hud.showMenu = false;
                        Game.hud.showMap = false;
                        Game.hud.showHint = false;
                        Game.hud.showStatus = false;
                        SceneManager.reset();
                        Game.menu.close();
                        Game.currentScript = null;
                        Game.menu.open = false;
                        resetGame();
                    }
                    return;
                }
                // Run the pending tutorial script until it shows something or ends
                if (tutorialActive && !tutorialPromptShown) {
                    // Each record starts with a short that is read and discarded, then an unsigned
                    // opcode byte. The loop stops on the first record that shows something (203 or
                    // 204) and leaves tutorialStep on that record, so it is not advanced past it.
                    for (; tutorialStep < tutorialRecordCount;) {
                        tutorialScript.readShort();
                        scriptOpcode = tutorialScript.readByte() & 0xFF;
                        switch (scriptOpcode) {
                            // Opcode 200 opens a page: 0 the bag, 1 the forge, 2 the quests, 3 the
                            // map, 4 the cards.
                            case 200:
                                switch (tutorialScript.readShort()) {
                                    case 0:
                                        menuOpen = true;
                                        menuPage = 1;
                                        initMenuPage();
                                        inSubmenu = true;
                                        break;
                                    case 1:
                                        Game.menu.select(0);
                                        openForge(0);
                                        break;
                                    case 2:
                                        menuOpen = true;
                                        menuPage = 3;
                                        initMenuPage();
                                        inSubmenu = true;
                                        break;
                                    case 3:
                                        menuOpen = true;
                                        menuPage = 4;
                                        initMenuPage();
                                        inSubmenu = true;
                                        break;
                                    case 4:
                                        menuOpen = true;
                                        menuPage = 2;
                                        initMenuPage();
                                        inSubmenu = true;
                                        break;
                                }
                                break;
                            case 201:
                                // Opcode 201 stores the highlight rectangle as four shorts and
                                // shows its frame.
                                highlightX = tutorialScript.readShort();
                                highlightY = tutorialScript.readShort();
                                highlightWidth = tutorialScript.readShort();
                                highlightHeight = tutorialScript.readShort();
                                highlightShown = true;

                                break;
                            case 202:
                                highlightShown = false;
                                highlightX = 0;
                                highlightY = 0;
                                highlightWidth = 0;
                                highlightHeight = 0;

                                break;
                            case 203:
                                String str = tutorialScript.readString();
                                // Opcode 203 shows a message with the delay given in the record;
                                // its key is handled in processKeyQueue.
                                messageBox.delay = tutorialScript.readShort();
                                messageBox.showMessage(str);
                                tutorialPromptShown = true;
                                break;
                            case 204:
                                tutorialPromptShown = true;
                                // Opcode 204 stores the expected key group, read from a long, and
                                // waits.
                                tutorialKey = (int) tutorialScript.readLong();
                                break;
                        }
                        if (tutorialPromptShown) {
                            break;
                        }
                        tutorialStep++;
                    }

                    if (!tutorialPromptShown) {

                        // With all records read, the tutorial closes whatever it opened and
                        // resumes the waiting script.
                        tutorialActive = false;
                        menuOpen = false;
                        inSubmenu = false;
                        crafting = false;
                        if (waitingScript != null) {
                            waitingScript.onEvent(0, null);
                            waitingScript = null;
                        }
                    }
                }
                /// if CRAFTING
                if (crafting) {
                    if (messageBox.isOpen()) {
                        messageBox.update();
                        return;
                    }
                    updateMenuPage();
                    return;
                }
                // The global tick count advances only while the menu is closed, so combo timing
                // and stage time stop in the menu.
                if (!menuOpen) {
                    SceneManager.tickCount++;
                }
                if (Game.currentScript == null || Game.currentScript.isFinished()) {
                    GameData.getInstance().update();
                    long pendingMask = GameData.getInstance().pendingFlags;
                    if (pendingMask != 0L) {
                        int n = 0;
                        String[] pendingLines = new String[64];
                        // Each set bit i of the mask adds messages[i]. For example, a mask of 5
                        // (bits 0 and 2) queues messages 0 and 2.
                        for (int i = 0; i < 64; i++) {
                            if ((pendingMask >> i & 1L) != 0L) {
                                pendingLines[n++] = GameData.getInstance().messages[i];
                            }
                        }
                        dialogLineIndex = 0;
                        dialogTick = 0;
                        labels = new String[n];
                        System.arraycopy(pendingLines, 0, labels, 0, n);
                    }
                }

                for (int i = 0, len = spriteSet.length; i < len; i++) {
                    spriteSet[i].nextFrame();
                }
                // In direct-input mode the world is still updated. Once the intro is over, a press
                // of key bit 14 or 5 either moves hoverIndex or, past the end of messageText, ends
                // the event.
                if (directInput) {
                    gameWorld.refresh();
                    updateScene();
                    if (!bannerIntro) {
                        // Keys are cleared each update here, so each press counts only once.
                        if (!keyInput.isKeyDown(14) && !keyInput.isKeyDown(5)) {
                            keyInput.keys = 0;
                            return;
                        }
                        keyInput.keys = 0;
                        if (dragStartX != 0) {
                            if (dragStartX < messageText.length - 1) {
                                hoverIndex = dragStartX;
                                return;
                            }
                            waitingScript.onEvent(0, null);
                            // The event actor's resource is released unless it is resource 68.
                            if (eventActor != null && eventActor.resource != null && eventActor.resource.id != 68) {
                                ResourceFactory.getInstance().release(eventActor.resource);
                                eventActor.image = null;
                            }
                            // This dereferences eventActor without the null check used just above,
                            // so it must be set whenever an event finishes.
                            eventActor.resource = null;
                            directInput = false;
                            comboCount2 = 0;
                            firstFrame = true;
                            hoverIndex = dragStartX;
                            pressIndex = 0;
                        }
                    }
                    return;
                }
                // A pan moves by camSpeedX/Y each update and snaps within 15 pixels. For example,
                // from 100 toward 160 at 25 per step: 125, 150, then 160. It reports event 0 on
                // arrival.
                if (isCameraMoving) {
                    if (cameraX == destCameraX && cameraY == destCameraY) {
                        isCameraMoving = false;
                        if (waitingScript != null) {
                            waitingScript.onEvent(0, null);
                            waitingScript = null;
                        }
                    } else {
                        if (cameraX != destCameraX) {
                            if (Math.abs(cameraX - destCameraX) < 15) {
                                cameraX = destCameraX;
                            } else {
                                cameraX += camSpeedX;
                            }
                        }
                        if (cameraY != destCameraY) {
                            if (Math.abs(cameraY - destCameraY) < 15) {
                                cameraY = destCameraY;
                            } else {
                                cameraY += camSpeedY;
                            }
                        }
                    }
                    gameWorld.refresh();
                    updateScene();
                    return;
                }
                // While the menu is open, a message box takes updates first, then the map page
                // scrolling.
                if (menuOpen) {
                    if (messageBox.isOpen()) {
                        messageBox.update();
                        return;
                    }
                    updateMenuPage();
                    return;
                }
                //messageBox process
                if (messageBox.isOpen()) {
                    Game.world.update();
                    Game.effects.update();
                    Game.particles.update();

                    messageBox.update();
                    return;
                }
                // END messageBox process
                if (!popupMenu.isOpen() && !shopOpen) {
                    if (!workerRunning) {
                        runCurrentScript();
                    }
                    // Start the scheduled script once its delay has run out
                    if (scriptStartDelay != 0) {
                        // For example, scheduleScript with delay 3 starts the script after 30
                        // updates.
                        scriptStartDelay--;
                        if (scriptStartDelay <= 0 && pendingScript != null) {
                            Game.currentScript = null;
                            pendingScript.reset();
                            Game.currentScript = pendingScript;
                            pendingScript = null;
                            Game.currentScript.start();
                        }
                    }
                    updateScene();

                    // lastTickTime records the scene time whenever no script is running or the
                    // current one has finished.
                    if ((lastTickTime == 0L && Game.currentScript == null)
                            || (Game.currentScript != null && Game.currentScript.isFinished())) {
                        lastTickTime = SceneManager.time;
                    }

                    // Age the popups and unlink the expired ones
                    if (popupHead >= 0) {
                        int idx = popupHead;
                        while (idx >= 0) {
                            // Popups form a doubly linked list threaded through the pool:
                            // popupNext holds the next index and popupPrev the previous one, with
                            // -1 ending either direction. Next is read before the entry is cleared
                            // so the walk can continue past a removed node.
                            popupHeights[idx]++;
                            byte next = popupNext[idx];
                            // A popup lives for 8 updates; its digits are zeroed so paint draws
                            // nothing for the slot.
                            if (popupHeights[idx] >= 8) {
                                popupTargets[idx] = null;
                                byte start = popupDigitStart[idx];
                                for (int k = 0; k < 5; k++) {
                                    digitBuffer[start + k] = 0;
                                }
                                byte prev = popupPrev[idx];
                                popupNext[idx] = -1;
                                popupPrev[idx] = -1;
                                popupHeights[idx] = 0;
                                // popupCount counts live popups; when the last one expires
                                // lastPopupSlot returns to -1.
                                popupCount--;
                                if (popupCount == 0) {
                                    lastPopupSlot = -1;
                                }
                                if (popupHead == idx) {
                                    popupHead = next;
                                    if (next >= 0) {
                                        popupPrev[next] = -1;
                                    }
                                    idx = next;
                                    continue;
                                }
                                // Removing a middle node joins its predecessor to its successor in
                                // both directions. The predecessor index is read before
                                // popupPrev[idx] is overwritten with -1.
                                popupNext[prev] = next;
                                if (next >= 0) {
                                    popupPrev[next] = prev;
                                }
                            }
                            idx = next;
                        }
                    }

                    // Update camera
                    TileMap map;
                    // The camera keeps the followed entity at least 100 pixels from the left,
                    // right and bottom edges and 130 from the top. It is clamped to the map less a
                    // 320 x 201 view.
                    if (!isPaused && cameraFollowing && (map = Game.tileMap) != null) {
                        Entity target;
                        if ((target = GameWorld.getInstance().find(focusedGuid)) == null) {
                            cameraFollowing = false;
                        } else {
                            int destX = target.x;
                            int destY = target.y;
                            if (target.hasParent()) {
                                destX = target.parent.x;
                                destY = target.parent.y;
                            }
                            int dx = destX - cameraX;
                            int dy = destY - cameraY;
                            // For example, with cameraX 0 and the target at x 50, cameraX would go
                            // to -50 and is clamped to 0. With the target at x 300, the right
                            // margin is 20, so cameraX moves 80 to the right.
                            if (dx < 100) {
                                cameraX -= 100 - dx;
                                if (cameraX < 0) {
                                    cameraX = 0;
                                }
                            }
                            if (dy < 130) {
                                cameraY -= 130 - dy;
                                if (cameraY < 0) {
                                    cameraY = 0;
                                }
                            }
                            dx = 320 - dx;
                            dy = 240 - dy;
                            if (dx < 100) {
                                cameraX += 100 - dx;
                                int mx = map.width - 320;
                                if (cameraX > mx) {
                                    cameraX = mx;
                                }
                            }
                            if (dy < 100) {
                                cameraY += 100 - dy;
                                int my = map.height - 201;
                                if (cameraY > my) {
                                    cameraY = my;
                                }
                            }
                        }
                    }
                    // Cập nhật actor hiện tại

                    gameWorld.focusNearestCreature();
                    if (cooldownTimer != 0L) {
                        // The cooldown drops by 100 per update; a value of 1000 ends after 10
                        // updates.
                        cooldownTimer -= 100L;
                        if (cooldownTimer <= 0L) {
                            cooldownTimer = 0L;
                            if (waitingScript != null && waitingScript.type == 42) {
                                waitingScript.onEvent(0, null);
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }


    /**
     * Worker thread started by startThread. Each loop pass runs one step of the job selected by
     * state; update and paint keep working meanwhile.
     */
    public final void run() {
        try {
            // This is the loader thread. It runs one step per pass, chosen by pendingResult, until
            // a step clears workerRunning. State 1 is a new game, state 3 a load, and state 4 a
            // save.
            while (workerRunning) {
                LoadingScreen.stepCounted = false;
                switch (state) {
                    // New-game steps: 0 resets scenes, random tables and dialogs; 1 loads
                    // resources and resets scripts; 2 creates the opening script; later passes
                    // drive that script until it clears.
                    case 1: {
                        switch (pendingResult) {
                            case 0:
                                SceneManager.init();
                                active = false;
                                initRandomTables();
                                DialogBox.clearAll();
                                popupMenu.reset();

                                break;
                            case 1:
                                loadResources();
                                resetScripts();
                                active = false;
                                break;
                            case 2:
                                Game.currentScript = new SceneManager2("C1005");

                                break;
                            default:
                                runCurrentScript();
                                // Past the last step, the loop keeps cycling while a script is
                                // still set in state 1, calling runCurrentScript each pass until
                                // that clears it.
                                if (Game.currentScript != null && state == 1) {
                                    break;
                                }
                                workerRunning = false;
                                break;
                        }
                        pendingResult++;
                    }
                    break;
                    // Load steps: pass 0 does nothing, 1 loads resources, 2 creates a default
                    // player if there is none, 3 reads the save and 4 returns to play.
                    case 3: {
                        try {
                            switch (pendingResult) {
                                case 1:

                                    waitingForClose = false;
                                    combatState = null;
                                    Game.currentScript = null;

                                    loadResources();
                                    initRandomTables();
                                    resetScripts();
                                    break;
                                case 2:
                                    if (Game.player == null) {
                                        PlayerState player = new PlayerState();
                                        player.name = "Văn Thanh Hòe";
                                        Game.player = player;
                                        player.loadFile("role1.dat");
                                        player.level = 1;
                                        player.init();
                                    }
                                    break;
                                case 3:
                                    clearPlayState();
                                    // The save starts with a player id short and a gold int, then
                                    // the map title; the rest is read in the order saveState wrote
                                    // it.
                                    ByteArrayInputStream byteStream = new ByteArrayInputStream(Game.saveData);
                                    DataInputStream din = new DataInputStream(byteStream);

                                    din.readShort();
                                    din.readInt();
                                    minimapTitle = din.readUTF().toCharArray();

                                    gameWorld.load(din);

                                    Game.tileMap.load(din);

                                    // The minimap title is recomputed from the loaded map.
                                    initMinimap();

                                    Game.player.load(din);

                                    MainController.getInstance().load(din);
                                    Game.load(din);
                                    GameData.getInstance().load(din);
                                    Settings.getInstance().load(din);

                                    if (din.readBoolean()) {
                                        String mapName = din.readUTF(); // mapName
                                        waitingScript = new SceneManager2(mapName);
                                        waitingScript.position = din.readInt();
                                        // it runs again from the saved record
                                        Game.currentScript = waitingScript;
                                    }

                                    Game.player.direction = din.readShort();
                                    inputBlocked = din.readBoolean();
                                    inputBlocked = false;

                                    hasFocus = din.readBoolean();
                                    // The four overlay values come back in the order saveState
                                    // wrote them: mode, enabled, colour and alpha.
                                    setMode(din.readInt(), din.readBoolean(), din.readInt(), din.readInt());
                                    Tile.showGrid = din.readBoolean();
                                    Game.player.refresh();
                                    loadFlagTable(din);
                                    loadState(din);
                                    Game.menu.refresh();

                                    MainController.getInstance().apply();
                                    break;
                                case 4:
                                    menuOpen = false;
                                    // Play resumes in state 2 with the camera freed and placed on
                                    // the player.
                                    state = 2;
                                    SceneManager.reset();
                                    // The in-game Load pushed the loading screen alone, so reset
                                    // would leave it current: play goes on here, and takes keys
                                    // again (showLoadingScreen locked them).
                                    SceneManager.current = this;
                                    isLocked = false;
                                    isPaused = false;
                                    cameraFollowing = false;
                                    isCameraMoving = false;
                                    updateCamera();
                                    MainController.getInstance().apply();
                                    Game.setRecord("saveStatus", 1);
                                    handleCommand(0);
                                    // This step ends the job; pendingResult is still incremented
                                    // after the switch.
                                    workerRunning = false;
                                    Game.world.setPlayer(Game.player);

                                    isHovering = true;
                                    fadeLevel = 0;
                                    fadeCounter = 0;
                                    fadeTick = 0;
                                    DialogBox.resume();

                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception exception) {
                            // A save that can't be read ends the load at the main menu.
                            workerRunning = false;
                            resetGame();
                        }
                        pendingResult++;
                    }
                    break;
                    case 4: {
                        // Save job: the header (id, gold, title) and then saveState are written to
                        // memory and handed to Game.writeSave.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        try {
                            dos.writeShort(Game.player.getId());
                            dos.writeInt(Game.player.gold);
                            dos.writeUTF(new String(minimapTitle));
                            saveState(dos);
                            Game.writeSave(bos.toByteArray());

                            dos.close();
                            bos.close();
                            // The thread waits one second before ending; isSaving stays set
                            // meanwhile, so the busy text keeps animating.
                            Thread.sleep(1000L);
                        } catch (Exception ex) {
                            // A failed write is reported, and the screen still returns to play
                            // below.
                            messageBox.showMessage("Rất tiếc, lưu trữ thất bại");
                        }
                        popupMenu.reset();
                        state = 2;
                        isSaving = false;
                        workerRunning = false;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // A new game that can't be set up ends at the main menu.
            resetGame();
        }
    }


    /**
     * Draws the notification banner and its current line, and advances to the next line every 21
     * frames.
     */
    private void drawDialog(Graphics g) {
        if (labels == null) {
            return;
        }
        // The banner drops in over six frames with a small bounce (-30, 17, 110, 100, 110) and
        // settles at 108.
        int[] yPos = {-30, 17, 110, 100, 110, 108};
        int idx = dialogTick;
        if (idx < yPos.length) {
            g.drawImage(bannerImage, 160, yPos[idx], 24);
            // The mirrored copy starts at x 160, where the right-anchored first copy ends.
            Drawing.drawRegion(g, bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 2, 160, yPos[idx], 0);
        } else {
            g.drawImage(bannerImage, 160, yPos[yPos.length - 1], 24);
            Drawing.drawRegion(g, bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 2, 160, yPos[yPos.length - 1], 0);
            g.setColor(0xFFF58D);
            fontRenderer.drawString(g, labels[dialogLineIndex], 160, yPos[yPos.length - 1] + 30, 17);
            g.drawImage(arrowImage, 160, yPos[yPos.length - 1] + 14, 1 | 32);
        }
        int confirm = 0;
        // Frame 20 is the last for a line: the next line restarts the animation, and after the
        // last one the notifications are cleared.
        if (dialogTick >= 20) {
            confirm = 1;
        }
        dialogTick++;
        if (confirm != 0) {
            if (dialogLineIndex < labels.length - 1) {
                dialogTick = 0;
                dialogLineIndex++;
            } else {
                keyInput.keys = 0;
                labels = null;
            }
        }
    }


    /**
     * With doSchedule false, any scheduled script is cancelled. Otherwise the named script is
     * queued to start after delay * 10 updates.
     */
    public final void scheduleScript(String scriptName, int delay, boolean doSchedule) {
        if (!doSchedule) {
            scriptStartDelay = 0;
            pendingScript = null;
            return;
        }
        scriptStartDelay = delay * 10;
        pendingScript = new SceneManager2(scriptName);
    }


    /**
     * Drives Game.currentScript: a finished script is dropped; otherwise the camera is placed and
     * the script is started when canRun allows.
     */
    private void runCurrentScript() {
        SceneManager2 script;
        if ((script = Game.currentScript) == null) {
            return;
        }
        // A finished script is released. waitingScript is cleared too if it points at that same script,
        // along with any engaged combat state.
        if (script.isFinished()) {
            if (waitingScript == Game.currentScript) {
                waitingScript = null;
            }
            Game.currentScript = null;

            if (combatState != null) {
                combatState = null;
                waitingForClose = false;
            }
            return;
        }
        // Command 0 recentres the camera before the script runs.
        handleCommand(0);
        if (!script.canRun()) {
            return;
        }
        script.start();
    }


    /**
     * One world step: the player, world, listed actors, effects and particles are updated in that
     * order.
     */
    private void updateScene() {
        if (Game.player != null) {
            Game.player.update();
        }
        Game.world.update();
        gameWorld.prepare();

        for (int i = 0; i < gameWorld.listedActorCount; i++) {
            gameWorld.actors[i].update();
        }

        Game.effects.update();
        gameWorld.refresh();
        Game.particles.update();

        // A node waiting on this screen is resumed with countValue once no script is running.
        if (hasPendingTransition) {
            if (Game.currentScript == null || Game.currentScript.isFinished()) {

                hasPendingTransition = false;
                if (currentNode != null) {
                    currentNode.value = countValue;
                    currentNode.resume();
                    currentNode = null;
                }
            }
        }
    }


    /**
     * Queues a press unless saving, loading or the death fade is in progress; the press is handled
     * on the next update.
     */
    public final void keyPressed(int action) {
        if (isSaving || isLocked) {
            return;
        }
        if (playerDead && !gameOverShown) {
            return;
        }
        queueKeyEvent(action, 0);
    }


    public final SceneManager2 getSceneManager() {
        return waitingScript;
    }


    /**
     * Tears the game down to the main menu: HUD parts are hidden, the scene stack is reset and a
     * new MainMenuCanvas is pushed and started.
     */
    private static void resetGame() {
        if (Game.hud != null) {
            Game.hud.showMenu = false;
            Game.hud.showMap = false;
            Game.hud.showHint = false;
            Game.hud.showStatus = false;
        }
        SceneManager.reset();
        Game.menu = null;
        Game.currentScript = null;
        MainMenuCanvas menu = new MainMenuCanvas();
        SceneManager.push(menu);
        menu.start();
    }


    /**
     * Carries out the action of a confirmed dialog; messageBox.mode says which prompt it was.
     */
    public final void onConfirm() {
        PlayerState player = Game.player;
        switch (messageBox.mode) {
            // Mode 4 returns to the main menu.
            case 4:
                resetGame();
                return;
            case 5: {
                if (currentItem != null) {
                    int multiplier = 1;
                    if (this.currentItem.count > 1) {
                        // A stack sells the quantity chosen in quantity; a single item always
                        // sells exactly one.
                        multiplier = this.quantity;
                    }

                    // items sell for a quarter of their price
                    int gain = (this.currentItem.info.getPrice() >> 2) * multiplier;
                    player.gold += gain;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("V\u1eadt ph\u1ea9m b\u00e1n \u0111i th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c");
                    buffer.append(gain);
                    buffer.append("Kim");
                    this.messageBox.showMessage(buffer.toString().toCharArray());
                    // The sold amount is removed and the inventory views refreshed;
                    // refreshShopView then rebuilds the sell list.
                    player.removeItem(this.currentItem.getId(), multiplier);
                    player.refreshInventory();
                    Game.inventoryMenu.refresh();
                    MainController.getInstance().refresh();
                    if (!this.refreshShopView() && (this.shopTopRow != 0 || this.shopSelection != 0)) {
                        this.shopSelection--;
                        if (this.shopSelection < 0) {
                            this.shopSelection = 5;
                            this.shopTopRow--;
                            this.refreshShopView();
                        }
                    }

                    return;
                }
                return;
            }
            case 6:
                continueGame();
                return;
            // Modes 7, 115 and 118 answer the waiting script with event 200.
            case 7:
            case 115:
            case 118:
                if (waitingScript != null) {
                    waitingScript.onEvent(200, null);
                    return;
                }
                break;
            // Mode 8 (not enough money) reports 200 to the script and opens popup page 1.
            case 8:
                if (waitingScript != null) {
                    waitingScript.onEvent(200, null);
                }

                if (popupMenu != null) {
                    popupMenu.open(1);
                    return;
                }
                break;
            case 10: {
                // Saving uses state 4 on the worker thread; dotCount and pendingResult are
                // cleared first so the thread starts from a known point.
                isSaving = true;
                this.dotCount = 0;
                this.state = 4;
                this.pendingResult = 0;
                this.startThread();
                return;
            }
            case 12:
                popupMenu.open(2);
                return;
            case 13:
                popupMenu.open(8);
                return;
            case 14:
                // Mode 14 needs more than 20000 gold; exactly 20000 is refused.
                if (player.gold > 20000) {
                    player.gold -= 20000;
                    messageBox.showMessage("Tùy từng thời điểm lưu trữ".toCharArray());
                    return;
                }

                showNotEnoughMoney();
                return;
            case 20:
                Game.activeMenu.select(Game.activeMenu.selection);
                return;
            case 109:
                if (popupMenu != null) {
                    popupMenu.open(3);
                    return;
                }
                break;
            case 110:
                if (waitingScript != null) {
                    waitingScript.onEvent(200, null);
                    return;
                }
                break;
            case 111:
                enchantSelectedItem();
                return;
            // Mode 112 equips item 0 if the player's level meets its requirement, replacing
            // whatever is in its slot.
            case 112: {
                ItemDef itemDef;
                if ((itemDef = Game.getItemDef((short)0)).requiredLevel > player.getLevel()) {
                    messageBox.showMessage(DataRegistry.getInstance().getText((short)34));
                    return;
                }

                Tile oldTile;
                if ((oldTile = player.equipment[itemDef.slot - 1]) != null) {
                    oldTile.unequip();
                }

                Tile newTile;
                (newTile = player.findItem((short)0)).equip();
                player.equipment[itemDef.slot - 1] = newTile;
                return;
            }
            // Mode 113 buys one of the special goods and applies it at once through the shared
            // tile. Items 13 and 14 raise max hp or mp and refill it; 15 and 16 raise attack or
            // defence counters.
            case 113: {
                ItemDef itemDef = Game.getItemDef(shopGoodsId);
                Tile template;
                (template = Tile.shared).info = itemDef;
                int cost = itemDef.getPrice();
                if (player.gold < cost) {
                    // Too little gold leaves everything unchanged and reports it.
                    this.showNotEnoughMoney();
                } else {
                    switch (itemDef.id) {
                        case 13:
                            player.gold -= cost;
                            template.use();
                            Tile.maxHpBoosts++;
                            if (this.itemActionMenu) {
                                DialogBox.refresh();
                            }

                            player.recalculateStats();
                            player.hp = player.maxHp;
                            this.messageBox.showMessage("Thiên Linh Đan mua sắm cũng đã sử dụng, gia tăng sinh mệnh hạn mức cao nhất".toCharArray());
                            break;
                        case 14:
                            player.gold -= cost;
                            template.use();
                            Tile.maxMpBoosts++;
                            player.recalculateStats();
                            player.mp = player.maxMp;
                            if (this.itemActionMenu) {
                                DialogBox.refresh();
                            }
                            this.messageBox.showMessage("Linh đan mua sắm cũng đã sử dụng, gia tăng chân khí hạn mức cao nhất".toCharArray());
                            break;
                        case 15:
                            player.gold -= cost;
                            template.use();
                            Tile.attackBoosts++;
                            this.messageBox.showMessage("Năng Lượng Linh Thạch mua sắm cũng đã sử dụng, lực công kích gia tăng 10 điểm".toCharArray());
                            break;
                        case 16:
                            player.gold -= cost;
                            template.use();
                            Tile.defenseBoosts++;
                            this.messageBox.showMessage("Thủ Hộ Linh Thạch mua sắm cũng đã sử dụng, phòng ngự gia tăng 3 điểm".toCharArray());
                            break;
                        default:
                            break;
                    }
                }

                this.refreshShopView();
                return;
            }
            case 114:
                DialogBox.refresh();
                return;
            case 116:
                // Mode 116 opens popup page 6.
                popupMenu.open(6);
                return;
            case 117:
                // Mode 117 crafts after confirmation.
                forgeRecipe.use();
                // Crafting consumes forgeRecipe, then builds the result from the recipe grid
                // entry; success is judged afterwards by whether the player now owns the expected
                // item.
                selectForgeRecipe(new Tile(levelGrid[forgeRow][forgeColumn]));
                if (Game.player.getItemCount(forgeResult.info.id) == 0) {
                    messageBox.showMessage("Rất tiếc, chế tạo thất bại");
                    return;
                }

                Game.addStat("Chế tạo trang bị", 1);
                messageBox.showMessage(new StringBuffer("Chúc mừng bạn chế tạo thành công! Đạt được").append(new String(forgeResult.info.name)).toString());
                return;
            case 121:
                // The full cost materialPrice must be available before anything changes, so a refused
                // craft leaves gold and materials untouched.
                if (Game.player.gold < materialPrice) {
                    showNotEnoughMoney();
                    return;
                }

                // recipeLevel is credited and materialPrice deducted; the net change is recipeLevel
                // minus materialPrice, e.g. 100 credited and 300 charged leaves the player 200 gold
                // poorer.
                Game.player.gold += recipeLevel;
                Game.player.gold -= materialPrice;
                // Each material id in materialIds is consumed in the quantity at the same index of
                // materialCounts; the loop uses materialCounts's length, so both arrays must be at least
                // that long.
                for (int idx = 0; idx < materialCounts.length; idx++) {
                    Game.player.consumeItem(materialIds[idx], materialCounts[idx]);
                }

                Game.inventoryChanged = true;
                forgeRecipe.use();
                selectForgeRecipe(new Tile(levelGrid[forgeRow][forgeColumn]));
                if (Game.player.getItemCount(forgeResult.info.id) == 0) {
                    messageBox.showMessage("Rất tiếc, chế tạo thất bại");
                    return;
                }

                Game.addStat("Chế tạo trang bị", 1);
                messageBox.showMessage(new StringBuffer("Chúc mừng bạn chế tạo thành công! Đạt được").append(new String(forgeResult.info.name)).toString());
                return;
            default:
                return;
        }
    }


    /**
     * Resets controller and settings before the loading screen appears, then starts a new game on
     * the worker thread with state 1.
     */
    public final void startNewGame() {
        MainController.getInstance().reset();
        Settings.getInstance().reset();
        LoadingScreen loading;
        (loading = new LoadingScreen()).start();
        SceneManager.push(loading);
        state = 1;
        pendingResult = 0;
        startThread();
    }


    /**
     * Handles the cancel side of the dialog: the same ids as onConfirm send event 400 where
     * confirm sends 200.
     */
    public final void onCancel() {
        // Modes 7, 12, 115, 118, 8 and 110 answer the waiting script with event 400.
        switch (messageBox.mode) {
            case 7:
            case 12:
            case 115:
            case 118:
                if (waitingScript != null) {
                    waitingScript.onEvent(400, null);
                    return;
                }
                break;
            case 8:
                if (waitingScript != null) {
                    waitingScript.onEvent(400, null);
                    return;
                }
                break;
            case 20:
                // Mode 20 answers the active menu's choice script with event 0.
                Game.activeMenu.choiceScript.onEvent(0, null);
                return;
            case 109:
                // Mode 109 reopens the inventory on its default tab.
                Game.inventoryMenu.show(PlayerState.defaultTab);
                return;
            case 110:
                if (waitingScript != null) {
                    waitingScript.onEvent(400, null);
                }
                break;
        }
    }


    /**
     * Releases are always queued, even when presses are blocked, so held keys can still be let go.
     */
    public final void keyReleased(int key) {
        queueKeyEvent(key, 1);
    }


    /**
     * Resume clears the saved resume data before the worker thread reads the save with state 3, so
     * it cannot be applied twice.
     */
    public final void continueGame() {
        showLoadingScreen();
        Game.resumeData = null;
        state = 3;
        pendingResult = 0;
        isLocked = true;
        startThread();
    }


    /**
     * workerRunning is set before the thread starts so the drawing side sees the busy state on the
     * first frame.
     */
    private void startThread() {
        workerRunning = true;
        new Thread(this).start();
    }


    /**
     * Locks key presses and pushes a started loading screen; the load job's last step unlocks
     * them.
     */
    public final LoadingScreen showLoadingScreen() {
        isLocked = true;
        LoadingScreen loading;
        (loading = new LoadingScreen()).start();
        SceneManager.push(loading);
        return loading;
    }


    /**
     * Builds the random tables used by effects: animTable and particleSpecs. Each new game and
     * load rebuilds them.
     */
    private void initRandomTables() {
        animTable = new byte[100][5];
        int len = animTable.length;
        for (int idx = 0; idx < len; idx++) {
            animTable[idx][0] = (byte)Game.random(-20, 20);
            byte value = (byte)Game.random(-20, 20);

            // For example, a start value of 5 gives 5, then 5 + r1, then 5 + r1 + r2, and so on.
            // Values of 0 or below move downward instead.
            for (int j = 1; j < 5; j++) {
                animTable[idx][j] = value;
                if (value > 0) {
                    value += Game.random(1, 15);
                } else {
                    value -= Game.random(1, 15);
                }
            }
        }

        particleSpecs = new int[400];

        for (int idx = 0; idx < particleSpecs.length; idx++) {
            // Each spec packs four random bytes of 0-99, which drawParticles reads as x, y, speed
            // and shade.
            particleSpecs[idx] = (Game.random(0, 99) << 24 | Game.random(0, 99) << 16 | Game.random(0, 99) << 8 | Game.random(0, 99) & 255);
        }
    }


    /**
     * Cancels any scheduled script and rebuilds the "leave" script.
     */
    private void resetScripts() {
        scriptStartDelay = 0;
        pendingScript = null;
        leaveScript = new SceneManager2("leave");
    }


    /**
     * Moves the camera to keep the player, or their mount, inside a dead zone: 100 pixels from the
     * left, right and bottom edges and 130 from the top, clamped to the map less a 320 x 201 view.
     * It does nothing while paused or following another entity.
     */
    public final void updateCamera() {
        if (isPaused) {
            return;
        }

        if (cameraFollowing) {
            return;
        }

        TileMap mapData;
        if ((mapData = Game.tileMap) == null) {
            return;
        }

        PlayerState player;
        if ((player = Game.player) == null) {
            return;
        }

        int targetX = player.x;
        int targetY = player.y;
        if (player.isMounted()) {
            targetX = player.mount.x;
            targetY = player.mount.y;
        }

        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // For example, a player at x 60 with cameraX 0 would need cameraX -40, which is clamped to
        // 0.
        if (dx < 100) {
            cameraX -= 100 - dx;
            if (cameraX < 0) {
                cameraX = 0;
            }
        }

        if (dy < 130) {
            cameraY -= 130 - dy;
            if (cameraY < 0) {
                cameraY = 0;
            }
        }

        // The player's distance from the right and bottom edges; for example, dx 260 leaves 60, so
        // the camera moves 40 right.
        int rx = 320 - dx;
        int ry = 240 - dy;
        if (rx < 100) {
            cameraX += 100 - rx;
            int limitX = mapData.width - 320;
            if (cameraX > limitX) {
                cameraX = limitX;
            }
        }

        if (ry < 100) {
            cameraY += 100 - ry;
            int limitY = mapData.height - 201;
            if (cameraY > limitY) {
                cameraY = limitY;
            }
        }
    }


    /**
     * Resets the minimap fade state and picks the title for the current map.
     */
    public final void initMinimap() {
        isHovering = true;
        fadeLevel = 0;
        fadeCounter = 0;
        fadeTick = 0;
        updateMinimapTitle();
    }


    /**
     * Finds the minimap node whose id matches the current map and uses its name. An unknown map
     * gets the fixed fallback title.
     */
    public final void updateMinimapTitle() {
        int mapId = Game.tileMap.id;
        int length = mapNames.length;

        for (int idx = 0; idx < length; idx++) {
            if (mapNameIds[idx] == mapId) {
                minimapTitle = mapNames[idx];
                return;
            }
        }

        minimapTitle = "Không biết".toCharArray();
    }


    /**
     * Card page: the list of nine cards on the left, the selected card's grade-coloured frame in
     * the middle, and its stats and name.
     */
    private final void drawEquipPanel(Graphics graphics) {
        fillPanel(graphics, 46, 24, 60, 212, 16313003);
        Tile selected = new Tile((short)Tile.cardIds[specialSelection]);
        Tile equippedTile = Game.player.equipment[5];

        for (int row = 0; row < 9; row++) {
            int nameIndex = row;
            // Cards the player does not own show name 9 from cardNames instead of their own.
            if (Game.player.getItemCount((short)Tile.cardIds[row]) == 0) {
                nameIndex = 9;
            }

            if (row == specialSelection) {
                drawBox(graphics, 47, 44 + row * 20 - 3, 59, 20);
                graphics.setColor(16766751);
                fontRenderer.drawTextAligned(graphics, ItemDef.cardNames[nameIndex], 76, 44 + row * 20 + 1, 17);
            } else {
                if (equippedTile != null && Tile.cardIds[row] == equippedTile.getId()) {
                    graphics.drawImage(equippedRowMark, 46, 44 + row * 20 - 2, 0);
                }

                graphics.setColor(7828056);
                fontRenderer.drawTextAligned(graphics, ItemDef.cardNames[nameIndex], 76, 44 + row * 20 + 1, 17);
            }
        }

        int frameWidth = frameTops[0].getWidth() << 1;
        frameMiddles[0].getHeight();
        frameTops[0].getHeight();
        frameBottoms[0].getHeight();
        int[] colors = new int[]{2837365, 7756343, 11546147};
        int colorIndex = 0;
        // The frame colour follows the owned card's grade, 1-3, as an index 0-2; an unowned card
        // uses the first colour.
        if (Game.player.getItemCount(selected.getId()) != 0) {
            colorIndex = Game.player.findItem(selected.getId()).grade - 1;
        }

        graphics.setColor(colors[colorIndex]);
        graphics.fillRect(116, 24, frameWidth, 212);
        graphics.setClip(116, 24, frameWidth, 212);
        graphics.drawImage(frameTops[colorIndex], 116, 24, 0);
        graphics.drawImage(frameMiddles[colorIndex], 116, 24 + frameTops[0].getHeight(), 0);
        graphics.drawImage(frameBottoms[colorIndex], 116, 236, 36);
        // the right half of the frame is the left half mirrored
        Drawing.drawRegion(graphics, frameTops[colorIndex], 0, 0, frameTops[0].getWidth(), frameTops[0].getHeight(), 2, frameWidth + 116, 24, 24);
        Drawing.drawRegion(graphics, frameMiddles[colorIndex], 0, 0, frameMiddles[0].getWidth(), frameMiddles[0].getHeight(), 2, frameWidth + 116, 24 + frameTops[0].getHeight(), 24);
        Drawing.drawRegion(graphics, frameBottoms[colorIndex], 0, 0, frameBottoms[0].getWidth(), frameBottoms[0].getHeight(), 2, frameWidth + 116, 236, 40);
        graphics.setClip(0, 0, 320, 240);
        int nameX = 116 + frameMiddles[0].getWidth() + 4;
        int nameY = 24 + frameTops[0].getHeight();
        if (Game.player.getItemCount(selected.getId()) == 0) {
            graphics.setColor(9023680);
            fontRenderer.drawTextAligned(graphics, ItemDef.cardNames[9], nameX, nameY, 0);
        } else {
            graphics.setColor(9023680);
            fontRenderer.drawTextAligned(graphics, ItemDef.cardNames[specialSelection], nameX, nameY, 0);
        }

        int statX = 216;
        nameY += 28;
        String[] statNames = new String[]{"Thể lực", "Vũ lực", "Trí lực", "Mị lực"};

        for (int idx = 0; idx < statNames.length; idx++) {
            graphics.setColor(6684559);
            fontRenderer.drawString(graphics, statNames[idx], statX, nameY, 0);
            graphics.setColor(14941809);
            if (equipStats == null) {
                fontRenderer.drawString(graphics, "???", statX + 30, nameY, 0);
            } else {
                fontRenderer.drawInt(graphics, equipStats[idx], statX + 30, nameY);
            }

            // The four stats alternate between x 216 and 131 and move down 15 pixels after every
            // second one. Stats 0 and 2 are on the right, 1 and 3 on the left.
            nameY += (idx & 1) == 1 ? 15 : 0;
            statX += (idx & 1) == 1 ? 85 : -85;
        }

        graphics.setColor(16121697);
        fontRenderer.drawTextAligned(graphics, equipName, 134, 164, frameWidth - 30);
        int iconX = 116 + frameMiddles[0].getWidth();
        graphics.drawImage(frameTopImage, iconX, 126, 0);
        graphics.drawImage(glowOverlayImage, iconX + 30, 130, 0);
        drawDescriptions(graphics, selectLabel, backKeyText);
    }


    /**
     * Loads the selected card's name and stats from its description: '&' separates the parts, part
     * 0 holds four '|'-separated stat numbers, and part 1 + grade holds the name for that grade.
     */
    private final void loadStatText() {
        ItemDef itemDef = Game.getItemDef((short) Tile.cardIds[specialSelection]);
        if (Game.player.getItemCount(itemDef.id) == 0) {
            equipName = "???".toCharArray();
            equipStats = null;
        } else {
            Tile tile = Game.player.findItem(itemDef.id);
            String[] statParts;
            (statParts = Drawing.split(new String(itemDef.description), '&'))[1].toCharArray();
            // For example, grade 1 uses part 2 and grade 3 uses part 4.
            equipName = statParts[2 + tile.grade - 1].toCharArray();
            String[] statValues = Drawing.split(statParts[0], '|');
            equipStats = new byte[4];

            for (int idx = 0; idx < 4; idx++) {
                equipStats[idx] = (byte)Integer.parseInt(statValues[idx]);
            }
        }
    }


    /**
     * Dark box with two light lines, one pixel in from its top and bottom, used as a row
     * highlight.
     */
    private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(2425640);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(11868696);
        graphics.drawLine(x, y + 1, x + w - 1, y + 1);
        graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
    }


    /**
     * Runs the menu's per-update work: it advances Game.effect until it finishes and, on the map
     * page, scrolls the map by 10 pixels per update while a direction key is held.
     */
    private final void updateMenuPage() {
        if (Game.effect != null) {
            Game.effect.update();
            if (Game.effect.isFinished()) {
                Game.effect = null;
            }
        }

        switch (menuPage) {
            case 4:
                if (keyInput.isKeyDown(10) || this.keyInput.isKeyDown(4)) {
                    this.scrollX -= 10;
                    if (this.scrollX < 0) {
                        this.scrollX = 0;
                    }
                }

                if ((this.keyInput.isKeyDown(12) || this.keyInput.isKeyDown(6)) && this.mapMaxX > 320) {
                    this.scrollX += 10;
                    // Right scrolling stops at mapMaxX - 300; for example, a mapMaxX of 500 allows
                    // 200.
                    if (this.scrollX > this.mapMaxX - 320 + 20) {
                        this.scrollX = this.mapMaxX - 320 + 20;
                    }
                }

                if (this.keyInput.isKeyDown(11) || this.keyInput.isKeyDown(2)) {
                    this.scrollY -= 10;
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                }

                if (this.keyInput.isKeyDown(13) || this.keyInput.isKeyDown(8)) {
                    if (this.mapMaxY > 240) {
                        this.scrollY += 10;
                        // Down scrolling stops 80 pixels past the bottom of the nodes, leaving
                        // room for the legend.
                        if (this.scrollY > this.mapMaxY - 240 + 80) {
                            this.scrollY = this.mapMaxY - 240 + 80;
                        }
                    }
                }
                return;
            default:
                break;
        }
    }


    /**
     * Reloads the map markers, legend texts and minimap graph in the same format loadResources
     * reads.
     */
    private final void loadMinimap() {
        targetMapMarker = imageBank.getImage((short)54);
        currentMapMarker = imageBank.getImage((short)53);
        currentMapLegend = stringBank.getText((short)74);
        targetMapLegend = stringBank.getText((short)158);

        try {
            DataInputStream stream = Drawing.openResource("/minimap");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            short count = stream.readShort();
            mapNameIds = new short[count];
            nodeX = new short[count];
            nodeY = new short[count];
            mapNames = new char[count][];

            int idx;
            for (idx = 0; idx < count; idx++) {
                mapNameIds[idx] = stream.readShort();
                short width = stream.readShort();
                short height = stream.readShort();
                mapNames[idx] = stream.readUTF().toCharArray();
                nodeX[idx] = width;
                nodeY[idx] = height;
                if (mapMaxX < width) {
                    mapMaxX = width;
                }

                if (mapMaxY < height) {
                    mapMaxY = height;
                }
            }

            mapMaxX += 20;
            mapMaxY += 20;
            short edgeCount = stream.readShort();
            edgeFrom = new short[edgeCount];
            edgeTo = new short[edgeCount];
            edgeKinds = new byte[edgeCount];

            for (idx = 0; idx < edgeCount; idx++) {
                edgeFrom[idx] = stream.readShort();
                edgeTo[idx] = stream.readShort();
                edgeKinds[idx] = stream.readByte();
            }

            try {
                stream.close();
                return;
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Turns the tint buffer on or off. The percentage is inverted to an opacity: 30 gives 255 - 76
     * = 179.
     */
    public final void setOverlay(boolean enabled, int alpha, int color) {
        overlayEnabled = enabled;
        if (enabled) {
            int alphaValue = 255 - alpha * 255 / 100;
            overlayPixels = new int[19200];
            int length = overlayPixels.length;

            for (int index = 0; index < length; index++) {
                overlayPixels[index] = alphaValue << 24 | color;
            }
        } else {
            overlayPixels = null;
        }
    }


    /**
     * Map page: edges and node boxes shifted by the scroll and clipped to the band from y 35, then
     * the legend at the bottom.
     */
    private final void drawNodeGraph(Graphics graphics) {
        int startY = 35;
        int startX = 0;
        graphics.setClip(startX, startY, 320, 170);
        graphics.setColor(6900314);
        for (int i = 0, count = edgeFrom.length; i < count; i++) {
            int x1 = nodeX[edgeFrom[i]] - this.scrollX;
            int y1 = (this.nodeY[edgeFrom[i]] - this.scrollY) + startY;
            int x2 = nodeX[edgeTo[i]] - this.scrollX;
            int y2 = (this.nodeY[edgeTo[i]] - this.scrollY) + startY;
            // Kind 0 draws a straight line. Kinds 1 and 2 draw two segments at a right angle, the
            // corner side chosen by which end is lower; kind 2 uses the opposite corner from kind
            // 1.
            switch (edgeKinds[i]) {
                case 0:
                    graphics.drawLine(x1, y1, x2, y2);
                    break;
                case 1:
                    if (y1 >= y2) {
                        graphics.drawLine(x1, y1, x1, y2);
                        graphics.drawLine(x1, y2, x2, y2);
                        break;
                    }
                    graphics.drawLine(x1, y1, x2, y1);
                    graphics.drawLine(x2, y1, x2, y2);
                    break;
                case 2:
                    if (y1 < y2) {
                        graphics.drawLine(x1, y1, x1, y2);
                        graphics.drawLine(x1, y2, x2, y2);
                    } else {
                        graphics.drawLine(x1, y1, x2, y1);
                        graphics.drawLine(x2, y1, x2, y2);
                    }
            }
        }
        int width = this.cellWidth;
        int height = this.cellHeight;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int mapId = Game.tileMap.id;
        int mapCount = mapNameIds.length;
        for (int i = 0; i < mapCount; i++) {
            Image markerImage = null;
            int nodeMapId = mapNameIds[i];
            int x = (nodeX[i] - halfWidth) - scrollX;
            int y = (nodeY[i] - halfHeight) - scrollY;
            // Nodes entirely off screen are skipped.
            if (x + width >= 0 && y + height >= 0 && x <= 320 && y <= 240) {
                if (nodeMapId == mapId) {
                    markerImage = currentMapMarker;
                    graphics.setColor(16771441);
                } else {
                    graphics.setColor(3090741);
                }
                y += startY;
                graphics.fillRect(x, y, width, height);
                graphics.setColor(6900314);
                graphics.drawRect(x, y, width, height);
                graphics.setColor(14428435);
                char[] name = mapNames[i];
                int nameLength = name.length;
                // Names of one or two characters are centred on one line; longer names are split
                // after the third character into two lines.
                if (nameLength < 3) {
                    final int len = fontRenderer.charsWidth(name);
                    fontRenderer.drawText(graphics, mapNames[i], x + ((width - len) >> 1), y + 14);
                } else {
                    // 名字较长时分两行显示
                    int len = fontRenderer.charsWidth(name, 0, 3);
                    fontRenderer.drawChars(graphics, name, 0, 3, x + ((width - len) >> 1), y + 2);
                    len = fontRenderer.charsWidth(name, 3, nameLength - 3);
                    fontRenderer.drawChars(graphics, name, 3, nameLength - 3, x + ((width - len) >> 1), y + 16);
                }
                // When the current map is also the target, both markers are drawn side by side.
                if ((markerImage != null) && (nodeMapId == targetMapId)) {
                    graphics.drawImage(targetMapMarker, x + 30, y + 8, 0);
                    graphics.drawImage(markerImage, x + 10, y + 8, 0);
                    continue;
                }
                if ((markerImage == null) && (nodeMapId == targetMapId)) {
                    markerImage = targetMapMarker;
                }
                if (markerImage != null) {
                    graphics.drawImage(markerImage, x + 20, y + 8, 0);
                }
            }
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(15850876);
        graphics.drawLine(0, 207, 320, 207);
        graphics.setColor(16689227);
        graphics.drawImage(currentMapMarker, 5, 202, 0);
        this.fontRenderer.drawText(graphics, this.currentMapLegend, 39, 210);
        graphics.drawImage(targetMapMarker, 110, 206, 0);
        this.fontRenderer.drawText(graphics, this.targetMapLegend, 125, 210);
        // Soft-key style depends on inSubmenu, which marks whether a subpage has been entered.
        if (!inSubmenu) {
            drawSoftKeys(graphics, true);
            return;
        }
        drawSoftKeys(graphics, false);
    }


    /**
     * Centres the item action menu on the screen, 8 pixels left of centre for its border.
     */
    public final void drawCenteredTooltip(Graphics graphics) {
        int x = (320 - actionMenuWidth) >> 1;
        int y = (240 - actionMenuHeight) >> 1;
        drawTooltipBox(graphics, actionLabels, x - 8, y);
    }


    private final void drawTooltipBox(Graphics graphics, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        // actionMenuWidth is the menu width and actionMenuHeight its height; the box adds 16 horizontal and
        // 8 vertical padding to them.
        int boxWidth = actionMenuWidth + 16;
        int boxHeight = actionMenuHeight + 8;
        // A box that would pass the right edge is moved to the left of x.
        if ((x + boxWidth) > 320) {
            x -= (boxWidth + 5);
        }
        graphics.setColor(15325093);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, boxWidth - 3, boxHeight - 3);
        int nextY = y + 4;
        int optionIndex = 0;
        // Options in the text are separated by single spaces; each pass draws one option and skips
        // past its trailing space, and optionIndex counts the row compared against actionSelection.
        for (int i = 0, lenI = text.length; i < lenI; optionIndex++) {
            int j = i;
            int optionLength = 0;
            // 每个选项到下一个空格为止
            for (; (j < text.length) && (text[j] != ' '); j++, optionLength++) {
            }
            if (optionIndex == actionSelection) {
                graphics.setColor(4472368);
                graphics.fillRect(x + 4, nextY - 1, boxWidth - 8, 16);
                graphics.setColor(7532029);
            } else {
                graphics.setColor(0);
            }
            // Each option is centred within actionMenuWidth: for example, with actionMenuWidth 60 and an
            // option 40 wide, it starts at x + 9 + 10.
            fontRenderer.drawChars(graphics, text, i, optionLength, x + 8 + 1 + ((actionMenuWidth - fontRenderer.charsWidth(text, i, optionLength)) >> 1), nextY);
            nextY += 16;
            i += (optionLength + 1);
        }
    }


    /**
     * Keys for the item action menu: -7 closes it, up and down move the selection, and select
     * carries out the chosen action on selectedItem.
     */
    public final void handleKey(int key) {
        switch (key) {
            // 右软键：关闭操作菜单
            case -7:
                this.itemActionMenu = false;
                this.actionLabels = null;
                return;
            // 左软键、确认键、数字5：执行选中的操作
            case -6:
            case -5:
            case 53:
                if (this.selectedItem != null) {
                    PlayerState player = Game.player;
                    Tile[] equipSlots = player.equipment;
                    int slotNumber = this.selectedItem.getSlot();
                    short itemId = this.selectedItem.getId();
                    // Action 0 opens enchanting, 2 equips and 5 discards.
                    switch (this.actionIds[this.actionSelection]) {
                        case 0:
                            // Tab 0 lists enchant items from the player's own list and tab 1 lists
                            // items of type 0; on any other tab selectedIsEnchantTarget keeps its previous
                            // value.
                            if (this.tabIndex == 0) {
                                this.selectedIsEnchantTarget = true;
                            } else if (this.tabIndex == 1) {
                                this.selectedIsEnchantTarget = false;
                            }
                            // loadAvailableItems runs twice here; each call resets enchantSelection to 0
                            // and overwrites availableItems, so the array that is later used comes
                            // from the second call.
                            if (loadAvailableItems(this.selectedIsEnchantTarget) != null && loadAvailableItems(this.selectedIsEnchantTarget).length != 0) {
                                // Page 7 is the enchant page; it needs a non-empty candidate list.
                                this.menuPage = 7;
                                break;
                            }
                            this.messageBox.showMessage("Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m Ph\u1ee5 Ma, kh\u00f4ng th\u1ec3 Ph\u1ee5 Ma");
                            return;
                        case 2: {
                            Tile equipped;
                            // Slot numbers from getSlot start at 1, so equipment is indexed at
                            // slotNumber - 1; a slot of 0 would index -1.
                            if ((equipped = equipSlots[slotNumber - 1]) != this.selectedItem) {
                                // An item above the player's level cannot be equipped. Where
                                // payments are available, the player is offered a purchase (mode
                                // 12).
                                if (this.selectedItem.info.requiredLevel > Game.player.getLevel()) {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(this.selectedItem.info.name)
                                            .append("C\u1ea7n \u0111\u1eb3ng c\u1ea5p").append(this.selectedItem.info.requiredLevel)
                                            .append("\u0110\u1eb3ng c\u1ea5p hi\u1ec7n t\u1ea1i")
                                            .append(Game.player.getLevel());
                                    if (Game.carrierType == 2 && !Payment.enabled) {
                                        buffer.append(", \u0111\u1eb3ng c\u1ea5p kh\u00f4ng \u0111\u1ee7 Kh\u00f4ng th\u1ec3 trang b\u1ecb.");
                                        this.messageBox.showMessage(buffer.toString().toCharArray());
                                        break;
                                    }
                                    buffer.append(new StringBuffer(", b\u1ea1n c\u00f3 mua kh\u00f4ng")
                                            .append(Payment.getPriceText()).toString());
                                    this.messageBox.mode = 12;
                                    this.messageBox.confirm(buffer.toString().toCharArray());
                                    break;
                                }
                                // The item currently in the slot is unequipped before the new one
                                // goes in, and the stats are then recalculated.
                                if (equipped != null) {
                                    equipped.unequip();
                                }
                                this.selectedItem.equip();
                                equipSlots[slotNumber - 1] = this.selectedItem;
                                player.recalculateStats();
                            }
                            break;
                        }
                        // After discarding, the list is rebuilt and the cursor is clamped to the
                        // new length; an empty list leaves the cursor at 0 and selectedItem null.
                        case 5:
                            // The item leaves the inventory, and a discarded card also refreshes
                            // the player's card.
                            player.removeItem(this.selectedItem.getId());
                            this.selectedItem.discard();
                            if (Tile.isCard(itemId)) {
                                player.refreshCard();
                            }
                            setItemFilter(this.tabIndex);
                            this.selectedItem = null;
                            if (this.bagSelection >= this.bagItems.length) {
                                this.bagSelection = Math.max(this.bagItems.length - 1, 0);
                            }
                            if (this.bagItems.length != 0) {
                                this.selectedItem = this.bagItems[this.bagSelection];
                            }
                            // The HUD is refreshed and the game saved after a discard.
                            Game.hud.refresh();
                            SaveManager.getInstance().save();
                            break;
                        default:
                            break;
                    }
                    this.itemActionMenu = false;
                }
                return;
            // 下键、数字8
            case -2:
            case 56:
                // actionSelection stays within 0..actionCount-1, the number of options in the action menu; there
                // is no wrap-around at either end.
                if (this.actionSelection < this.actionCount - 1) {
                    this.actionSelection++;
                }
                return;
            // 上键、数字2
            case -1:
            case 50:
                if (this.actionSelection > 0) {
                    this.actionSelection--;
                }
                return;
            default:
                return;
        }
    }


    /**
     * Refills availableItems with enchant items from the player, or with equipment when
     * listEnchantItems is false, and puts the cursor on the first entry.
     */
    private Tile[] loadAvailableItems(boolean listEnchantItems) {
        this.enchantSelection = 0;
        if (listEnchantItems) {
            this.availableItems = Game.player.getEnchantItems();
        } else {
            this.availableItems = listItemsByType(0);
        }
        if (this.availableItems == null) {
            return null;
        }
        return this.availableItems;
    }


    /**
     * Draws the menu: the seven-entry list until a page is entered, then that page over the page
     * background.
     */
    private final void drawMenu(Graphics graphics) {
        if (!this.inSubmenu) {
            int w = selectedMenuLabels.getWidth();
            // The label strips stack seven labels; the frame image stacks a normal frame on top
            // and a selected frame below.
            int h = selectedMenuLabels.getHeight() / 7;
            int w2 = menuItemFrame.getWidth();
            int h2 = menuItemFrame.getHeight() >> 1;
            for (int pageIndex = 0; pageIndex < 7; pageIndex++) {
                if (pageIndex == menuPage) {
                    Drawing.drawRegion(graphics, menuItemFrame, 1, 70 + (pageIndex * 21), 0, h2, w2, h2);
                    Drawing.drawRegion(graphics, selectedMenuLabels, 3, 70 + (pageIndex * 21) + 5, 0, pageIndex * h, w, h);
                } else {
                    Drawing.drawRegion(graphics, menuItemFrame, 1, 70 + (pageIndex * 21), 0, 0, w2, h2);
                    Drawing.drawRegion(graphics, menuLabels, 3, 70 + (pageIndex * 21) + 5, 0, pageIndex * h, w, h);
                }
            }
            return;
        }
        drawBackground(graphics, menuPage);
        switch (menuPage) {
            case 0: {
                int backY = 126 - (pageBackImage.getHeight() - 78);
                Drawing.drawRegion(graphics, pageBackImage, 160, backY, 0, 78, pageBackImage.getWidth(), pageBackImage.getHeight() - 78);
                Drawing.drawRegion(graphics, pageBackImage, 0, backY, 0, 78, pageBackImage.getWidth(), pageBackImage.getHeight() - 78);
                Drawing.drawRegion(graphics, portraitFrame, 120, 36, 0, 15, portraitFrame.getWidth(), portraitFrame.getHeight() - 15);
                Game.player.roleAnimation.drawFrame(graphics, 1, (animFrame >> 1) % 4, 160, 100, Game.player);
                animFrame++;
                // The status page shows three rows of pairs: hp and mp, attack and defence, then
                // exp and gold, with the third row in a different colour.
                char[][] statLabels = {hpLabel, mpLabel, attackLabel, defenseLabel, expLabel, moneyLabel};
                int[] values = {Game.player.hp, Game.player.mp, Game.player.attack, Game.player.defense, Game.player.exp, Game.player.gold};
                StringBuffer buffer = new StringBuffer();
                for (int row = 0; row < 3; row++) {
                    int rowY = 37 + row * 31;
                    drawValueBox(graphics, 8, rowY, 75);
                    drawValueBox(graphics, 237, rowY, 75);
                    graphics.setColor(16682253);
                    fontRenderer.drawText(graphics, statLabels[row << 1], 13, rowY + 5);
                    fontRenderer.drawText(graphics, statLabels[(row << 1) + 1], 242, rowY + 5);
                    graphics.setColor(15007085);
                    if (row == 2) {
                        graphics.setColor(14222594);
                    }
                    buffer.delete(0, buffer.length());
                    buffer.append(values[row << 1]);
                    fontRenderer.drawString(graphics, buffer.toString(), 53, rowY + 5, 0);
                    buffer.delete(0, buffer.length());
                    buffer.append(values[(row << 1) + 1]);
                    fontRenderer.drawString(graphics, buffer.toString(), 282, rowY + 5, 0);
                }
                // The six equipment slots are drawn three per side, each with its icon taken from
                // one sixth of the slot-icon strip.
                int iconW = equipSlotIcons.getWidth() / 6;
                int iconH = equipSlotIcons.getHeight();
                int rightX = 234 - iconW - 4;
                int[][] slots = {{1, 127}, {1, 155}, {1, 183}, {rightX, 127}, {rightX, 155}, {rightX, 183}};
                int slotCount = slots.length;
                for (int k = 0; k < slotCount; k++) {
                    Drawing.drawRegion(graphics, equipSlotIcons, slots[k][0], slots[k][1], k * iconW, 0, iconW, iconH);
                    Tile equipped = Game.player.equipment[k];
                    drawValueBox(graphics, slots[k][0] + iconW + 2, slots[k][1] + 4, 85);
                    if (equipped != null) {
                        graphics.setColor(Tile.qualityColor(equipped.info.quality));
                        fontRenderer.drawText(graphics, equipped.info.name, slots[k][0] + iconW + 4, slots[k][1] + 6);
                    }
                }
                drawHelpText(graphics);
                drawSoftKeys(graphics, false);
                return;
            }
            case 1:
                drawItemGrid(graphics);
                return;
            case 2:
                drawEquipPanel(graphics);
                return;
            case 3:
                drawQuestPanel(graphics);
                return;
            case 4:
                drawNodeGraph(graphics);
                return;
            case 5:
                drawTabsAndList(graphics);
                return;
            case 6:
                switch (systemPage) {
                    case 0: {
                        int ly = 40;
                        int count = labelIndices.length;
                        // Each system option is a 120 x 30 panel, 40 pixels apart from y 40, with
                        // its text centred on the screen.
                        for (int j = 0; j < count; j++) {
                            fillPanel(graphics, 100, ly, 120, 30, 4152954);
                            if (j == systemSelection) {
                                graphics.setColor(15919813);
                            } else {
                                graphics.setColor(11900693);
                            }
                            int labelIndex = labelIndices[j];
                            char[] optionText;
                            switch (labelIndex) {
                                case 0:
                                    optionText = saveOptionText;
                                    break;
                                case 1:
                                    optionText = loadOptionText;
                                    break;
                                case 2:
                                    optionText = soundOptionText;
                                    break;
                                case 3:
                                    optionText = helpOptionText;
                                    break;
                                case 4:
                                    optionText = mainMenuOptionText;
                                    break;
                                default:
                                    optionText = null;
                                    break;
                            }
                            int width = fontRenderer.charsWidth(optionText);
                            int x = 320 - width >> 1;
                            fontRenderer.drawText(graphics, optionText, x, ly + 7);
                            ly += 40;
                        }
                        drawSoftKeys(graphics, true);
                        break;
                    }
                    case 3:
                        messageBox.drawMenuVolume(graphics, 16777215, 359906, 654687);
                        drawSoftKeys(graphics, false);
                        return;
                    case 4:
                        graphics.setClip(20, 50, 280, 160);
                        graphics.setColor(16777215);
                        helpHeight = fontRenderer.drawWrapped(graphics, helpBodyText, 20, 50 - helpScroll, 280);
                        graphics.setClip(0, 0, 320, 240);
                        fontRenderer.drawScrollBar(graphics, 310, 50, 160, helpScroll, helpHeight - 32);
                        drawSoftKeys(graphics, false);
                        return;
                    default:
                        break;
                }
                // While saving, the busy text shows its last three characters one more per frame,
                // then starts again.
                if (isSaving) {
                    Dialog.drawFrame(graphics, 110, 120, 100, 24);
                    graphics.setColor(4208452);
                    fontRenderer.drawCentered(graphics, busyText, busyText.length - 3 + dotCount, 124);
                    dotCount++;
                    if (dotCount >= 4) {
                        dotCount = 0;
                    }
                }
                return;
            case 7:
                drawDualPanel(graphics);
                break;
            default:
                break;
        }
    }


    /**
     * Bag page: three tabs, then a 6 x 5 grid of the tab's items from bagTopRow, with the detail
     * panel and action menu for the selected item.
     */
    private final void drawItemGrid(Graphics graphics) {
        int stripWidth = categoryStripImage.getWidth();
        int stripH = categoryStripImage.getHeight() / 10;
        for (int t = 0; t < 3; t++) {
            int tx = 21 + (t * 110);
            int frameH = categoryFrameImage.getHeight() >> 1;
            if (t == this.tabIndex) {
                // The current tab uses the top half of the frame image and label strip frame t;
                // other tabs use the bottom half and frame t + 5.
                Drawing.drawRegion(graphics, categoryFrameImage, tx, 31, 0, 0, categoryFrameImage.getWidth(), frameH);
                Drawing.drawRegion(graphics, categoryStripImage, tx + 18, 40, 0, stripH * t, stripWidth, stripH);
            } else {
                Drawing.drawRegion(graphics, categoryFrameImage, tx, 31, 0, frameH, categoryFrameImage.getWidth(), frameH);
                Drawing.drawRegion(graphics, categoryStripImage, tx + 18, 40, 0, stripH * (t + 5), stripWidth, stripH);
            }
        }
        fillPanel(graphics, 5, 66, 185, 140, 5599589);
        // Rows are rounded up: 13 items take 3 rows.
        int rowCount = this.bagItems.length % 6 == 0 ? this.bagItems.length / 6 : (this.bagItems.length / 6 + 1);
        fontRenderer.drawScrollBar(graphics, 180, 81, 110, this.bagSelection / 6, rowCount);
        int cursorX = 0;
        int cursorY = 0;
        // The grid shows 5 rows of 6 items starting at row bagTopRow; itemIndex is the index of the item
        // in the first cell.
        int itemIndex = this.bagTopRow * 6;
        int digitW = digitsImage.getWidth() / 10;
        for (int gridRow = 0; gridRow < 5; gridRow++) {
            for (int gridCol = 0; gridCol < 6; gridCol++) {
                int slotX = 14 + (gridCol * 27);
                int slotY = 74 + (gridRow * 26);
                graphics.drawImage(itemSlotImage, slotX, slotY, 0);
                if (bagItems != null && itemIndex < bagItems.length) {
                    Tile item = bagItems[itemIndex];
                    item.info.drawIcon(graphics, (slotX + 2), (slotY + 2));
                    // Worn equipment gets a badge in the slot's lower right corner.
                    if (item.info.isEquipment() && Game.player.equipment[item.info.slot - 1] == item) {
                        graphics.drawImage(equippedBadge, (slotX + itemSlotImage.getWidth()) - 2, (slotY + itemSlotImage.getHeight()) - 2, 40);
                    }
                    // Stacks of more than one show their count right-aligned at the slot's lower
                    // right.
                    if (item.count > 1) {
                        int cx = slotX + 18;
                        int cy = slotY + 12;
                        drawNumber(graphics, item.count, digitsImage, digitW, 0, cx, cy);
                    }
                }
                // The cursor frame is drawn only after the player has left the tab row.
                if ((!choosingBagCategory) && itemIndex == bagSelection) {
                    cursorX = slotX;
                    cursorY = slotY;
                    graphics.setColor(15138619);
                    graphics.drawRect(slotX - 1, slotY - 1, itemSlotImage.getWidth() + 2, itemSlotImage.getHeight() + 2);
                    graphics.setColor(36276);
                    graphics.drawRect(slotX, slotY, itemSlotImage.getWidth(), itemSlotImage.getHeight());
                }
                itemIndex++;
            }
        }
        if (this.selectedItem == null) {
            drawSoftKeys(graphics, true);
            return;
        }
        drawItemPanel(graphics, this.selectedItem, 205, 66, 95, 140);
        if (inSubmenu && itemActionMenu) {
            drawTooltipBox(graphics, this.actionLabels, (cursorX - 6), cursorY);
        }
        drawSoftKeys(graphics, true);
    }


    /**
     * Item detail panel: the name, then for equipment kinds 1-6 the stars, attributes, grade,
     * required level and, on tab 0, the enchant; for other items the wrapped description.
     */
    private void drawItemPanel(Graphics graphics, Tile tile, int x, int y, int w, int h) {
        int rowY = y + 8;
        int labelX = x + 5;
        // The page background's top 78 rows are the header. The rest is the body strip: it is drawn
        // at the panel bottom and again flipped at the top.
        int bodyH = pageBackImage.getHeight() - 78;
        graphics.setColor(2572372);
        graphics.fillRect(x, y, w, h);
        Drawing.drawRegion(graphics, pageBackImage, x, y + h - bodyH, 0, 78, w, bodyH);
        Drawing.drawRegion(graphics, pageBackImage, 0, 78, w, bodyH, 1, x, y, 0);
        this.drawPanelBorder(graphics, x, y, w, h);
        graphics.setColor(Tile.qualityColor(tile.info.quality));
        fontRenderer.drawText(graphics, tile.info.name, labelX, rowY);
        rowY += 16;
        if (tile.info.kind < 7 && tile.info.kind != 0) {
            int level = tile.info.quality;
            int starX = labelX;
            int starW = levelStarImage.getWidth() >> 1;
            int starH = this.levelStarImage.getHeight();
            for (int s = 0; s < 5; s++) {
                // Stars up to and including the quality are lit: quality 2 lights 3 of the 5.
                if (s <= level) {
                    Drawing.drawRegion(graphics, this.levelStarImage, starX, rowY, 0, 0, starW, starH);
                    starX += starW;
                } else {
                    Drawing.drawRegion(graphics, this.levelStarImage, starX, rowY, starW, 0, starW, starH);
                    starX += starW;
                }
            }
            rowY += 16;
            String[] ss;
            if ((ss = Drawing.split(tile.getAttributeString(), ' ')) != null) {
                int count = ss.length;
                // The attribute string alternates names and values separated by spaces; each pair
                // takes one 16-pixel row.
                for (int j = 0; j < count; j += 2) {
                    graphics.setColor(16747793);
                    fontRenderer.drawString(graphics, ss[j], labelX, rowY, 0);
                    graphics.setColor(14156801);
                    fontRenderer.drawString(graphics, ss[j + 1], labelX + 54, rowY, 0);
                    rowY += 16;
                }
            }
            graphics.setColor(16747793);
            fontRenderer.drawString(graphics, "Đẳng cấp", labelX, rowY, 0);
            graphics.setColor(tile.info.gradeColor());
            fontRenderer.drawString(graphics, tile.info.gradeName(), labelX + 54, rowY, 0);
            rowY += 16;
            graphics.setColor(16747793);
            fontRenderer.drawString(graphics, "Cấp sử dụng", labelX, rowY, 0);
            graphics.setColor(15007602);
            fontRenderer.drawString(graphics, new StringBuffer().append(tile.info.requiredLevel).toString(), labelX + 54, rowY, 0);
            rowY += 16;
            if (tabIndex == 0) {
                graphics.setColor(16747793);
                fontRenderer.drawString(graphics, "Phụ Ma", labelX, rowY, 0);
                graphics.setColor(15007602);
                if (!tile.isEnchanted()) {
                    fontRenderer.drawString(graphics, "Không", labelX + 54, rowY, 0);
                    return;
                }
                graphics.setColor(Tile.qualityColor(Game.getItemDef(tile.enchantId).quality));
                fontRenderer.drawTextAligned(graphics, Game.getItemDef(tile.enchantId).name, labelX + w - 5, rowY, 24);
            }
            return;
        }
        graphics.setColor(15007602);
        fontRenderer.drawWrapped(graphics, tile.info.description, labelX, rowY, w - 5);
    }


    private final void drawHelpText(Graphics graphics) {
        graphics.setColor(16445858);
        // The hint text is drawn centred near the bottom with its key icon to the left.
        this.drawLabeledIcon(graphics, 160, 226);
    }


    private final void drawLabeledIcon(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        fontRenderer.drawText(graphics, Game.player.hintText, x, y);
        graphics.drawImage(keyIcon, x - 20, y, 0);
    }


    /**
     * Adds an effect column with the given id, or, with active false, moves the column matching id
     * onto the fading list.
     */
    public final void setEffectActive(boolean active, int id) {
        if (active) {
            // The shared caption sprite is created only for the first effect; drawFadingEffects
            // disposes of it once both lists are empty.
            if (beamSprite == null) {
                beamSprite = new ActorSprite();
                spriteLibrary.load((short) 119, beamSprite);
                beamSprite.play();
            }
            // The id is stored with stage 0; its low 32 bits hold x in bits 16-31 and y in bits
            // 0-15.
            activeEffects[activeEffectCount] = id;
            activeEffectCount++;
            return;
        }
        int found = -1;
        // When two entries match, the last one is removed. It is replaced by the last entry to
        // keep the array packed.
        for (int j = 0; j < activeEffectCount; j++) {
            if ((activeEffects[j] & 4294967295L) == id) {
                found = j;
            }
        }
        if (found < 0) {
            return;
        }
        activeEffects[found] = activeEffects[activeEffectCount - 1];
        activeEffects[activeEffectCount - 1] = 0;
        activeEffectCount--;
        // The removed id goes onto the fading list in 16-pixel cells with stage 0, so the column
        // shrinks over the next frames instead of vanishing. Neither array is bounds-checked, so
        // callers must not add more entries than the arrays hold.
        fadingEffects[fadingCount] = (id >> 20 & 255) << 8 | (id & 65535) >> 4;
        fadingCount++;
    }


    /**
     * Plays each fading column through stages 0 to 2, from a wide column to a thin line, then
     * removes it.
     */
    private void drawFadingEffects(Graphics graphics) {
        if (fadingCount == 0) {
            return;
        }
        for (int idx = 0; idx < fadingCount; idx++) {
            int entry;
            if ((entry = fadingEffects[idx]) != 0) {
                int stage = entry >> 16 & 65535;
                // Cell values back to pixels: column 10 gives x 160, centred at 168. A y of 200
                // was stored as row 12 and is drawn from 192.
                int cx = (entry >> 8 & 255) << 4;
                int by = (entry & 255) << 4;
                int cxMid = cx + 8;
                graphics.setColor(16777215);
                if (stage == 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(cxMid, by - 238, 1, 48);
                }
                if (stage == 2) {
                    graphics.setColor(16777215);
                    graphics.fillRect(cxMid, by - 238, 1, 238);
                }
                if (stage == 1) {
                    graphics.setColor(1058047);
                    graphics.fillRect(cxMid - 5, by - 238, 10, 238);
                    graphics.setColor(3992575);
                    graphics.fillRect(cxMid - 4, by - 238, 8, 238);
                    graphics.setColor(16777215);
                    graphics.fillRect(cxMid - 3, by - 238, 6, 238);
                }
                if (stage == 0) {
                    graphics.setColor(1058047);
                    graphics.fillRect(cxMid - 10, by - 238, 20, 238);
                    graphics.setColor(3992575);
                    graphics.fillRect(cxMid - 9, by - 238, 18, 238);
                    graphics.setColor(16777215);
                    graphics.fillRect(cxMid - 8, by - 238, 16, 238);
                }
                // Removal copies the last entry into this slot and visits the slot again.
                if (++stage >= 3) {
                    fadingEffects[idx] = fadingEffects[fadingCount - 1];
                    fadingCount--;
                    idx--;
                } else {
                    fadingEffects[idx] = (entry & 65535) | (stage << 16);
                }
            }
        }
        // Disposes of the caption sprite once no fading or active entries are left, because
        // drawEffectSprites uses beamSprite without a null check.
        if (fadingCount == 0 && activeEffectCount == 0 && beamSprite != null) {
            beamSprite.release();
            beamSprite = null;
        }
    }


    /**
     * Draws each active column. Stages 0-4 widen the white core, and every frame adds eight colour
     * bands whose half-width flickers between 30 and 29. The stage is then incremented.
     */
    private void drawEffectColumns(Graphics graphics) {
        if (activeEffectCount == 0) {
            return;
        }
        for (int idx = 0; idx < activeEffectCount; idx++) {
            long entry;
            if ((entry = activeEffects[idx]) != 0) {
                long stageL = entry >> 32 & 65535;
                int x = (int) (entry >> 16 & 65535);
                int y = (int) (entry & 65535);
                int stage = (int) stageL;
                int[] colors = {398785, 1189631, 17659, 3177215, 514559, 3468031, 8712959, 16777215};
                graphics.setColor(16777215);
                if (stage == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y - 238, 1, 48);
                }
                if (stage == 1) {
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y - 238, 1, 238);
                }
                if (stage == 2) {
                    graphics.setColor(1058047);
                    graphics.fillRect(x - 5, y - 238, 10, 238);
                    graphics.setColor(3992575);
                    graphics.fillRect(x - 4, y - 238, 8, 238);
                    graphics.setColor(16777215);
                    graphics.fillRect(x - 3, y - 238, 6, 238);
                }
                if (stage == 3) {
                    graphics.setColor(1058047);
                    graphics.fillRect(x - 10, y - 238, 20, 238);
                    graphics.setColor(3992575);
                    graphics.fillRect(x - 9, y - 238, 18, 238);
                    graphics.setColor(16777215);
                    graphics.fillRect(x - 8, y - 238, 16, 238);
                }
                if (stage == 4) {
                    graphics.setColor(1058047);
                    graphics.fillRect(x - 13, y - 238, 26, 238);
                    graphics.setColor(3992575);
                    graphics.fillRect(x - 12, y - 238, 24, 238);
                    graphics.setColor(16777215);
                    graphics.fillRect(x - 11, y - 238, 22, 238);
                }
                // The bands narrow by one pixel per colour, from 60 (or 58) pixels wide down to 46
                // (or 44).
                int halfW = 30;
                if ((stage >> 1 & 1) == 1) {
                    halfW = 29;
                }
                for (int c : colors) {
                    graphics.setColor(c);
                    graphics.fillRect(x - halfW, y - 238, halfW << 1, 238);
                    halfW--;
                }
                // The stage in bits 32-47 grows by one per frame; stages past 4 draw only the
                // bands.
                activeEffects[idx] = entry & 4294967295L | ((stageL + 1) << 32);
            }
        }
    }


    /**
     * Draws the caption sprite above each active column, 10 pixels below its stored y, and
     * advances its animation once per frame.
     */
    private void drawEffectSprites(Graphics graphics) {
        if (activeEffectCount == 0) {
            return;
        }
        for (int idx = 0; idx < activeEffectCount; idx++) {
            long entry;
            if ((entry = activeEffects[idx]) != 0) {
                int x = (int) (entry >> 16 & 65535);
                int y = (int) (entry & 65535);
                beamSprite.x = x;
                beamSprite.y = y + 10;
                beamSprite.draw(graphics, 0, 0);
            }
        }
        // Assumes beamSprite is non-null whenever activeEffectCount is above zero.
        // setEffectActive creates it when the first effect is added.
        beamSprite.nextFrame();
    }


    /**
     * Quest page: with a quest open, its description, objectives and rewards; otherwise the main
     * list on top and the side list below, each with three visible rows.
     */
    private final void drawQuestPanel(Graphics graphics) {
        if (viewingQuest) {
            graphics.setColor(10063436);
            this.fillPanel(graphics, 6, 40, 184, 170, 0);
            char[] title = this.sideQuestLabel;
            if (this.selectedQuest.mainQuest) {
                title = this.mainQuestLabel;
            }
            graphics.setColor(16736546);
            this.fontRenderer.drawText(graphics, title, 14, 43);
            graphics.setColor(911787);
            this.fontRenderer.drawText(graphics, this.selectedQuest.title, 46, 44);
            graphics.setColor(16121788);
            this.fontRenderer.drawText(graphics, this.questContentLabel, 14, 62);
            graphics.setColor(16121788);
            int textH = this.fontRenderer.drawWrapped(graphics, this.selectedQuest.description, 14, 77, 176);
            graphics.setColor(977321);
            this.selectedQuest.drawObjectives(graphics, 14, textH + 77, 176);
            int y = 52;
            this.fillPanel(graphics, 195, 52, 120, 158, 0);
            graphics.setColor(16736801);
            this.fontRenderer.drawText(graphics, this.rewardListTitle, 203, 40);
            int[] rewardCodes = this.selectedQuest.rewards;
            this.hasItemReward = false;
            int n = rewardCodes.length;
            for (int idx = 0; idx < n; idx++) {
                StringBuffer sb = new StringBuffer();
                // The top byte of a reward code is its kind: 0 exp and 1 gold (amount in the low
                // 16 bits), 2 an item.
                int kind = rewardCodes[idx] >>> 24;
                switch (kind) {
                    case 0:
                        graphics.setColor(16304407);
                        sb.append(this.expRewardLabel).append(':').append(rewardCodes[idx] & 65535);
                        this.fontRenderer.drawText(graphics, sb.toString().toCharArray(), 203, y + 6);
                        break;
                    case 1:
                        graphics.setColor(1478399);
                        sb.append(this.goldRewardLabel).append(rewardCodes[idx] & 65535);
                        this.fontRenderer.drawText(graphics, sb.toString().toCharArray(), 203, y + 6);
                        break;
                    case 2:
                        graphics.setColor(977321);
                        this.hasItemReward = true;
                        // Item rewards keep the item id in the 16 bits above the low byte and the
                        // count in the low byte. For example, 0x02001503 is item 21, three of
                        // them.
                        short id = (short) (rewardCodes[idx] >> 8);
                        int count = rewardCodes[idx] & 255;
                        ItemDef info = Game.getItemDef(id);
                        this.rewardItemName = info.name;
                        // Weapon and armour rewards (kinds 1 and 2) describe their attack or
                        // defence bonus instead of their description.
                        if (info.kind == 1 || info.kind == 2) {
                            StringBuffer label = new StringBuffer();
                            if (info.kind == 1) {
                                label.append(this.attackLabel);
                                label.append(new Tile(info).getBonusTexts()[0]);
                            } else {
                                label.append(this.defenseLabel);
                                label.append(new Tile(info).getBonusTexts()[1]);
                            }
                            this.rewardItemText = label.toString().toCharArray();
                        } else {
                            this.rewardItemText = info.description;
                        }
                        graphics.drawImage(this.itemSlotImage, 203, y, 0);
                        StringBuffer label;
                        (label = new StringBuffer()).append(info.name).append(" X").append(count);
                        info.drawIcon(graphics, 205, y + 1);
                        this.fontRenderer.drawText(graphics, label.toString().toCharArray(), 205 + this.itemSlotImage.getWidth(), y + 3);
                        break;
                    default:
                        break;
                }
                y += this.itemSlotImage.getHeight() + 1;
            }
            if (this.hasItemReward && !this.viewingRewardItem) {
                this.drawDescriptions(graphics, this.selectLabel, this.backKeyText);
            } else {
                this.drawSoftKeys(graphics, false);
            }
            if (viewingRewardItem) {
                // The reward popup's height is the wrapped text height plus 28 pixels for the
                // title and padding.
                this.fillPanel(graphics, 45, 115, 230, this.fontRenderer.measureWrappedHeight(this.rewardItemText, 220) + 16 + 2 + 10, 0);
                StringBuffer label;
                (label = new StringBuffer()).append(this.rewardItemName);
                graphics.setColor(16313003);
                this.fontRenderer.drawString(graphics, label.toString(), 160, 120, 17);
                this.fontRenderer.drawWrapped(graphics, this.rewardItemText, 50, 138, 220);
            }
            return;
        }
        fillPanel(graphics, 46, 30, 230, 95, 0);
        graphics.setClip(46, 30, 230, 95);
        int rowY = 60;
        int start = this.mainQuestTop;
        int count = mainQuests.length;
        for (; start < count; start++) {
            Quest item = mainQuests[start];
            // The highlight bar is drawn only while inSubmenu is set and this list holds the
            // selection.
            if (inSubmenu && browsingMainQuests && start == mainQuestSelection) {
                graphics.setColor(2425640);
                graphics.fillRect(46, rowY + 4 - 3, 220, 18);
                graphics.setColor(11868696);
                graphics.fillRect(46, rowY + 4 - 3 + 2, 220, 1);
                graphics.fillRect(46, rowY + 4 - 3 + 18 - 2, 220, 1);
                graphics.drawImage(cursorArrowImage, 253, rowY + 22 - 4 - 2, 0);
            }
            graphics.setColor(15919300);
            // Locked quests show the placeholder hiddenQuestTitle instead of their title.
            if (item.accepted || item.isAvailable() || item.completed) {
                // Title colour: available but not accepted, and accepted, each get their own
                // colour.
                if (!item.accepted && item.isAvailable()) {
                    graphics.setColor(1412863);
                }
                if (item.accepted) {
                    graphics.setColor(11599380);
                }
                fontRenderer.drawText(graphics, item.title, 56, rowY + 4 + 1);
            } else {
                graphics.setColor(15546624);
                fontRenderer.drawText(graphics, hiddenQuestTitle, 56, rowY + 4 + 1);
            }
            // Status: locked when neither accepted nor available, unmet when accepted but not
            // available, done when completed.
            char[] statusLabel = questAvailableLabel;
            if (item.accepted || item.isAvailable()) {
                if (item.accepted && !item.isAvailable()) {
                    statusLabel = questUnmetLabel;
                }
            } else {
                statusLabel = questLockedLabel;
            }
            if (item.completed) {
                statusLabel = questDoneLabel;
            }
            int textWidth = fontRenderer.charsWidth(statusLabel);
            fontRenderer.drawText(graphics, statusLabel, 267 - textWidth - 22, rowY + 4 + 1);
            rowY += 22;
        }
        graphics.setClip(0, 0, 320, 240);
        fontRenderer.drawScrollBar(graphics, 263, 36, 78, mainQuestSelection, mainQuests.length);
        fillPanel(graphics, 46, 135, 230, 96, 0);
        if (sideQuests != null) {
            graphics.setClip(46, 135, 230, 96);
            int y2 = 165;
            int start2 = this.sideQuestTop;
            int count2 = sideQuests.length;
            for (; start2 < count2; start2++) {
                Quest item = sideQuests[start2];
                if (inSubmenu && browsingSideQuests && start2 == sideQuestSelection) {
                    graphics.setColor(2425640);
                    graphics.fillRect(46, y2 + 4 - 3, 220, 18);
                    graphics.setColor(11868696);
                    graphics.fillRect(46, y2 + 4 - 3 + 2, 220, 1);
                    graphics.fillRect(46, y2 + 4 - 3 + 18 - 2, 220, 1);
                    graphics.drawImage(cursorArrowImage, 253, y2 + 22 - 4 - 2, 0);
                }
                graphics.setColor(15919300);
                if (item.accepted || item.isAvailable() || item.completed) {
                    if (!item.accepted && item.isAvailable()) {
                        graphics.setColor(1412863);
                    }
                    if (item.accepted) {
                        graphics.setColor(11599380);
                    }
                    fontRenderer.drawText(graphics, item.title, 56, y2 + 4 + 1);
                } else {
                    graphics.setColor(15546624);
                    fontRenderer.drawText(graphics, hiddenQuestTitle, 56, y2 + 4 + 1);
                }
                char[] statusLabel = questAvailableLabel;
                // The rule here differs from the main list: any unavailable quest gets questUnmetLabel,
                // including one that was never accepted, before the locked check.
                if (!item.isAvailable()) {
                    statusLabel = questUnmetLabel;
                }
                if (!item.accepted && !item.isAvailable()) {
                    statusLabel = questLockedLabel;
                }
                if (item.completed) {
                    statusLabel = questDoneLabel;
                }
                int textWidth = fontRenderer.charsWidth(statusLabel);
                fontRenderer.drawText(graphics, statusLabel, 267 - textWidth - 22, y2 + 4 + 1);
                y2 += 22;
            }
            graphics.setClip(0, 0, 320, 240);
            fontRenderer.drawScrollBar(graphics, 263, 160, 66, sideQuestSelection, sideQuests.length);
        }
        graphics.setColor(15031595);
        graphics.drawImage(frameTopImage, 46, 30, 0);
        Drawing.drawRegion(graphics, frameBottomImage, 76, 34, 0, 0, frameBottomImage.getWidth(), frameBottomImage.getHeight() >> 1);
        graphics.setColor(15505948);
        graphics.drawImage(frameTopImage, 46, 135, 0);
        Drawing.drawRegion(graphics, frameBottomImage, 76, 139, 0, frameBottomImage.getHeight() >> 1, frameBottomImage.getWidth(), frameBottomImage.getHeight() >> 1);
        if (!browsingMainQuests && !browsingSideQuests && inSubmenu) {
            if (questTab == 0) {
                graphics.drawImage(cursorArrowImage, 91, 40, 0);
            }
            if (questTab == 1) {
                graphics.drawImage(cursorArrowImage, 91, 145, 0);
            }
        }
        drawDescriptions(graphics, selectLabel, backKeyText);
    }


    private final void updateTitleText() {
        PlayerState info;
        (info = Game.player).name.toCharArray();
        StringBuffer buffer = new StringBuffer();
        stringBank.appendText((short) 35, buffer);
        buffer.append(':');
        buffer.append(info.getLevel());
        buffer.toString().toCharArray();
    }


    /**
     * Two-tone value field 22 pixels tall, with a 1-pixel border and a lighter upper half.
     */
    private static void drawValueBox(Graphics graphics, int x, int y, int w) {
        graphics.setColor(12046816);
        graphics.fillRect(x - 1, y - 1, w + 2, 12);
        graphics.setColor(5535082);
        graphics.fillRect(x - 1, y + 11 - 1, w + 2, 13);
        graphics.setColor(3091244);
        graphics.fillRect(x, y, w, 11);
        graphics.setColor(1644825);
        graphics.fillRect(x, y + 11, w, 11);
    }


    /**
     * Panel filled with color and framed by drawPanelBorder.
     */
    public final void fillPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        drawPanelBorder(graphics, x, y, w, h);
    }


    /**
     * Triple outline with four corner pieces taken from the two halves of borderCorner; the
     * right-hand corners are mirrored.
     */
    private final void drawPanelBorder(Graphics graphics, int x, int y, int w, int h) {
        int cornerW = borderCorner.getWidth() >> 1;
        int cornerH = borderCorner.getHeight();
        graphics.setColor(1188888);
        graphics.drawRect(x - 2, y, w + 4, h);
        graphics.drawRect(x - 1, y, w + 2, h);
        graphics.setColor(7526355);
        graphics.drawRect(x, y, w, h);
        Drawing.drawRegion(graphics, borderCorner, x - 4, y - 3, 0, 0, cornerW, cornerH);
        Drawing.drawRegion(graphics, borderCorner, 0, 0, cornerW, cornerH, 2, x + w - cornerW + 5, y - 3, 0);
        Drawing.drawRegion(graphics, borderCorner, x - 3, y + h - cornerH + 4, cornerW, 0, cornerW, cornerH);
        Drawing.drawRegion(graphics, borderCorner, cornerW, 0, cornerW, cornerH, 2, x + w + 4, y + h + 4, 40);
    }


    /**
     * Page background: the 74-pixel top of pageBackImage mirrored across both halves, a flat fill,
     * the rest of the image mirrored along the bottom, and header frame row.
     */
    private final void drawBackground(Graphics graphics, int row) {
        Drawing.fillBackground(graphics, 0);
        Drawing.drawRegion(graphics, pageBackImage, 0, 0, 0, 0, pageBackImage.getWidth(), 74);
        Drawing.drawRegion(graphics, pageBackImage, 0, 0, pageBackImage.getWidth(), 74, 2, 160, 0, 0);
        graphics.setColor(2637908);
        graphics.fillRect(0, 74, 320, 166);
        Drawing.drawRegion(graphics, pageBackImage, 0, 240 - pageBackImage.getHeight() + 74, 0, 74, pageBackImage.getWidth(), pageBackImage.getHeight() - 74);
        Drawing.drawRegion(graphics, pageBackImage, 0, 74, pageBackImage.getWidth(), pageBackImage.getHeight() - 74, 2, 160, 240 - pageBackImage.getHeight() + 74, 0);
        int width = headerBanner.getWidth();
        // The header banner is a strip of 10 stacked frames, and row selects one of them (menu
        // pages 0-7, shop buying 8 and selling 9), so row must be 0-9.
        int tileH = headerBanner.getHeight() / 10;
        Drawing.drawRegion(graphics, headerBanner, 160 - (width >> 1), 2, 0, row * tileH, width, tileH);
    }


    /**
     * Soft-key captions: the back text always, and the select text only when withTitle is set.
     */
    private final void drawSoftKeys(Graphics graphics, boolean withTitle) {
        char[] title = null;
        if (withTitle) {
            title = selectKeyText;
        }
        drawDescriptions(graphics, title, backKeyText);
    }


	/*--------------------------------------------------------------
	 * 方法：drawDescriptions
	 * 功能：在屏幕底部左右两侧画说明文字
	 * 参数：Graphics graphics, char[ ] header, char[ ] footer
	 * 返回值：void
		----------------------------------------------------------*/
	private final void drawDescriptions(Graphics graphics, char[] header, char[] footer) {

		// Both captions are hidden while the menu is locked, unless a tutorial is running.
		if (menuLocked && !tutorialActive)
			return;
		// draw desc
		if (header != null) {
			graphics.drawImage(softKeyPlate, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
			fontRenderer.drawColored(graphics, header, 6, 225, 0x67f07c, 0);
		}
		if (footer != null) {
			// The right plate is the left plate mirrored, anchored to the bottom-right corner.
			Drawing.drawRegion(graphics, softKeyPlate, 0, 0, softKeyPlate.getWidth(), softKeyPlate.getHeight(), Sprite.TRANS_MIRROR, 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
			fontRenderer.drawColored(graphics, footer, 290, 225, 0x67f07c, 0);
		}
	}//end drawDescriptions


	/*--------------------------------------------------------------
	 * 方法：enchantSelectedItem
	 * 功能：附魔，把一件物品附到另一件物品上
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void enchantSelectedItem() {
		// do equip
		Tile enchantTarget = selectedIsEnchantTarget ? selectedItem : availableItems[enchantSelection];
		Tile enchantMaterial = !selectedIsEnchantTarget ? selectedItem : availableItems[enchantSelection];
		// A worn target is taken off before enchanting and put back on after, so recalculateStats
		// sees the new enchant.
		Tile wornTile = Game.player.equipment[enchantTarget.getSlot() - 1];
		if (enchantTarget == wornTile) {
			enchantTarget.unequip();
			Game.player.equipment[enchantTarget.getSlot() - 1] = null;
		}
		if (enchantTarget.isEnchanted())
			enchantTarget.removeEnchant();
		// enchantMaterial is consumed: it is enchanted onto enchantTarget and then removed from the inventory by uid below.
		enchantMaterial.enchant(enchantTarget);
		if (enchantTarget == wornTile) {
			enchantTarget.equip();
			Game.player.equipment[enchantTarget.getSlot() - 1] = enchantTarget;

			Game.player.recalculateStats(); // calc
		}

		Game.player.removeItem(enchantMaterial.getUid());
		// The bag switches to the tab that lists the target: 0 when it came from the bag's
		// equipment, 1 otherwise. The cursor is then moved onto it.
		tabIndex = selectedIsEnchantTarget ? 0 : 1;
		setItemFilter(tabIndex);
		for (int i = 0; i < bagItems.length; i++)
			if (bagItems[i] == enchantTarget)
				bagSelection = i;
		if (bagSelection >= bagItems.length)
			bagSelection = Math.max(bagItems.length - 1, 0);
		selectedItem = bagItems.length == 0 ? null : bagItems[bagSelection];
		// The grid scrolls so the cursor is visible: selection 34 gives bagTopRow (34 - 30) / 6 +
		// 1 = 1.
		if (bagSelection >= 30)
			bagTopRow = (bagSelection - 30) / 6 + 1;
		menuPage = 1;
		StringBuffer successText;
		(successText = new StringBuffer()).append(enchantTarget.info.name);
		successText.append("Phụ Ma thành công");
		messageBox.showMessage(successText.toString());
		enchantSelection = 0;
		enchantTop = 0;
	}


	/*--------------------------------------------------------------
	 * 方法：listItemsByType
	 * 功能：按类型取出背包里的物品，并按种类排序
	 * 参数：int type
	 * 返回值：Tile[ ]
		----------------------------------------------------------*/
	private static Tile[] listItemsByType(int type) {
		// Lists the inventory, read from last to first, for a bag tab: 0 equipment, 1 kinds 0, 7
		// and 8, 2 kind 9. The result is sorted by kind, lowest first.
		Tile[] tmp = new Tile[Game.player.getItemCount()];
		int idx = 0;
		for (int i = tmp.length - 1; i >= 0; i--) {
			Tile it = (Tile) Game.player.inventory.elementAt(i);
			if (type == 0 && it.info.isEquipment())
				tmp[idx++] = it;
			else if (type == 1 && (it.info.kind == 0 || it.info.kind == 7 || it.info.kind == 8))
				tmp[idx++] = it;
			else if (type == 2 && it.info.kind == 9)
				tmp[idx++] = it;
		}
		Tile[] ret = new Tile[idx];
		System.arraycopy(tmp, 0, ret, 0, idx);
		// Each pair is swapped when the earlier kind is larger; kinds 3, 1, 2 end up as 1, 2, 3.
		for (int i = 0, l = ret.length; i < l; i++)
			for (int j = i + 1; j < l; j++)
				if (ret[i].info.kind > ret[j].info.kind) {
					// swap
					Tile t = ret[i];
					ret[i] = ret[j];
					ret[j] = t;
				}
		return ret;
	}


	/*--------------------------------------------------------------
	 * 方法：setItemFilter
	 * 功能：按类型刷新物品列表
	 * 参数：int filter
	 * 返回值：void
		----------------------------------------------------------*/
	private void setItemFilter(int filter) {
		bagItems = listItemsByType(filter);
	}


	/*--------------------------------------------------------------
	 * 方法：initMenuPage
	 * 功能：按当前界面重置状态
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void initMenuPage() {
		// Prepares the page being entered: the bag on its first tab, the card list from the first
		// card, the quest lists, the map target, catalog tab 0, or the system option list.
		switch (menuPage) {
			case 0:
				updateTitleText();
				break;
			case 1:
				choosingBagCategory = true;
				selectedItem = null;
				rewardItemName = null;
				rewardItemText = null;
				tabIndex = 0;
				setItemFilter(0);
				break;
			case 2:
				specialSelection = 0;
				loadStatText();
				break;
			case 3:
				// reset local vars 
				questTab = 0;
				mainQuests = MainController.getInstance().getEntries();
				mainQuestTop = mainQuestSelection = 0;
				int find = -1;
				// The quest list opens on the first main quest marked selected.
				for (int i = 0, l = mainQuests.length; i < l; i++)
					if (mainQuests[i].selected) {
						find = i;
						break;
					}
				if (find >= 0)
					mainQuestTop = mainQuestSelection = find;
				// The top row is limited so three rows stay filled: with 10 quests and selection
				// 9, the top becomes 7.
				if (mainQuestTop >= mainQuests.length - 3 + 1) // 计算滚动条
					mainQuestTop = mainQuests.length - 3;
				sideQuests = MainController.getInstance().getSideQuests();
				sideQuestTop = 0;
				sideQuestSelection = 0;
				viewingQuest = false;
				browsingMainQuests = false;
				break;
			case 4:
				keyInput.index = 0;
				targetMapId = MainController.getInstance().getTargetMapId();
				break;
			case 5:
				catalogCategory = 0;
				lookupTable = GameData.getInstance().entriesOf(catalogCategory);
				break;
			case 6:
				systemPage = 0;
				systemSelection = 0;
				break;
			default:
				break;
		}
	}


	//==---------------------update the scroll-----------------=
	private void centerMapScroll() {
		// Centres the map page on the current map's node, clamped so neither scroll goes below 0.
		// Without a matching node the scroll is unchanged.
		int id = Game.tileMap.id;
		for (int i = 0, l = mapNameIds.length; i < l; i++)
			if (mapNameIds[i] == id) {
				scrollX = nodeX[i] - 160;
				if (scrollX < 0)
					scrollX = 0;
				scrollY = nodeY[i] - 120;
				if (scrollY < 0)
					scrollY = 0;
				return;
			}
	}


	/*--------------------------------------------------------------
	 * 方法：drawNumber
	 * 功能：从右向左画数字
	 * 参数：Graphics graphics, int num, Image img, int w, int xStep, int x, int y
	 * 返回值：void
		----------------------------------------------------------*/
	private static void drawNumber(Graphics graphics, int num, Image img, int w, int xStep, int x, int y) {
		// x is the right edge: digits are drawn right to left, each w wide with xStep between
		// them. For example, 205 with w 5 and x 100 draws 5 at 95, 0 at 90 and 2 at 85 when xStep
		// is 0.
		x -= w;
		if (num == 0)
			Drawing.drawRegion(graphics, img, x, y, 0, 0, w, img.getHeight());
		else
		while (num != 0) {
			// Digit d is cut from column d * w of the digit strip.
			Drawing.drawRegion(graphics, img, x, y, w * (num % 10), 0, w, img.getHeight());
			num /= 10;
			x -= w + xStep;
		}
	}


	/*--------------------------------------------------------------
	 * 方法：drawNumberLeftAligned
	 * 功能：以x为左边界画数字
	 * 参数：Graphics graphics, int num, Image img, int w, int xStep, int x, int y
	 * 返回值：void
		----------------------------------------------------------*/
	private static void drawNumberLeftAligned(Graphics graphics, int num, Image img, int w, int xStep, int x, int y) {
		// The right edge is moved past the digits so x becomes the left edge: 42 with w 6 at x 92
		// ends at 104.
		drawNumber(graphics, num, img, w, xStep, x + Drawing.digitCount(num) * w, y);
		
	}


	/*--------------------------------------------------------------
	 * 方法：drawShopPanel
	 * 功能：画商店/物品列表的面板
	 * 参数：Graphics graphics
	 * 返回值：void
		----------------------------------------------------------*/
	private void drawShopPanel(Graphics graphics) {
		// Shop page: buy and sell tabs, a grid of two rows of six goods, the selected item's name,
		// price and description, and the quantity box when open.
		drawBackground(graphics, menuPage);
		// draw dialog
		int labelW = categoryStripImage.getWidth();
		int labelH = categoryStripImage.getHeight() / 10;
		// On the buy page the left tab uses the top half of the frame; on the sell page the halves
		// swap between the two tabs.
		if (menuPage == 8) {
			Drawing.drawRegion(graphics, categoryFrameImage, 62, 22, 0, 0, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1);
			Drawing.drawRegion(graphics, categoryFrameImage, 0, categoryFrameImage.getHeight() >> 1, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1, Sprite.TRANS_MIRROR, 258, 22, Graphics.RIGHT | Graphics.TOP);
			Drawing.drawRegion(graphics, categoryStripImage, 79, 31, 0, labelH * 3, labelW, labelH);
			Drawing.drawRegion(graphics, categoryStripImage, 214, 31, 0, labelH * 9, labelW, labelH);
		} else {
			Drawing.drawRegion(graphics, categoryFrameImage, 62, 22, 0, categoryFrameImage.getHeight() >> 1, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1);
			Drawing.drawRegion(graphics, categoryFrameImage, 0, 0, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1, Sprite.TRANS_MIRROR, 258, 22, Graphics.RIGHT | Graphics.TOP);
			Drawing.drawRegion(graphics, categoryStripImage, 79, 31, 0, labelH << 3, labelW, labelH);
			Drawing.drawRegion(graphics, categoryStripImage, 214, 31, 0, labelH << 2, labelW, labelH);
		}
		graphics.setColor(0x998e4e);
		graphics.drawRect(62, 50, 198, 65);
		graphics.drawRect(62, 125, 198, 85);
		// draw item list
		int x, y, col;
		x = 73;
		y = 58;
		col = 0;
		fontRenderer.drawScrollBar(graphics, 248, 58, 54, shopSelection, itemIds.length);
		
		// Two rows of six cells are shown, starting at shopTopRow; cells past the list end draw
		// only the card back.
		for (int cellIndex = shopTopRow * 6; cellIndex < shopTopRow * 6 + 12; cellIndex++) {
			// draw item cell
			graphics.drawImage(itemSlotImage, x, y, 0);
			// draw item image
			if (cellIndex >= itemIds.length)
				;// blank cell
			else
				Game.getItemDef(itemIds[cellIndex]).drawIcon(graphics, x + 1, y + 1);
			// draw selected mark
			if (inSubmenu)
				if (shopSelection == cellIndex) {
					graphics.setColor(0xffffff);
					graphics.drawImage(cursorArrowImage, x + 15, y + 15, 0);
				}
			
			// Cells are 30 pixels apart, six per row, and rows 32 pixels apart.
			x += 30;
			col++;
			if (col >= 6) {
				col = 0;
				x = 73;
				y += 32;
			}
		}
		// draw item type and desc
		if (shopItemName != null) {
			graphics.setColor(0xa25dda);
			fontRenderer.drawText(graphics, shopItemName, 67, 127);
			fontRenderer.drawText(graphics, priceLabel, 198, 127);
			fontRenderer.drawInt(graphics, shownPrice, 230, 127);
		}
		// draw desc text
		if (descriptionText != null) {
			graphics.setColor(0xe57704);
			fontRenderer.drawWrapped(graphics, descriptionText, 67, 145, 188);
		}
		// draw quantity box
		if (choosingQuantity) {
			Dialog.drawFrame(graphics, 57, 104, 200, 33);
			graphics.setColor(0x403744);
			char[] boxText = buyTitle;
			if (menuPage == 9)
				boxText = sellTitle;
			fontRenderer.drawCentered(graphics, boxText, 58 + 50);
			boxText = buyCountLabel;
			if (menuPage == 9)
				boxText = sellCountLabel;
			fontRenderer.drawText(graphics, boxText, 24 + 58, 120);
			// draw num
			int arrowX = 33 + 119;
			// The quantityJustChanged flag nudges one arrow 3 pixels outward for a single frame, then clears
			// itself, giving a press feedback.
			if (quantityJustChanged && quantityDecreased) {
				arrowX -= 3;
				quantityJustChanged = false;
			}
			Font.drawChar(graphics, '<', arrowX, 120);// 数字左边的箭头
			fontRenderer.drawInt(graphics, quantity, 9 + 119 + 34, 120);
			// The right arrow follows the number, using the width computed by updateQuantityWidth.
			arrowX = 9 + 119 + 34 + quantityTextWidth + 2;// 根据数字长度产生偏移
			if (quantityJustChanged && !quantityDecreased) {
				arrowX += 3;
				quantityJustChanged = false;
			}
			Font.drawChar(graphics, '>', arrowX, 120);// 数字右边的箭头
		}
		drawHelpText(graphics);
		drawSoftKeys(graphics, true);
	}//end drawShopPanel


	/*--------------------------------------------------------------
	 * 方法：updateQuantityWidth
	 * 功能：根据quantity的长度，计算偏移
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void updateQuantityWidth() {
		// For example, a quantity of 125 with 6-pixel digits gives 3 * (6 + 2) = 24.
		quantityTextWidth = Drawing.digitCount(quantity) * (fontRenderer.digitCharWidth + 2);
	}


	/*--------------------------------------------------------------
	 * 方法：showNotEnoughMoney
	 * 功能：显示钱不够的信息
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void showNotEnoughMoney() {
		// With carrier type 2 and payments off, only a message is shown. Otherwise a prompt (mode
		// 8) offers to buy gold.
		if (Game.carrierType == 2 && !Payment.enabled) {
			messageBox.showMessage("Tiền không đủ");
		} else {
			messageBox.mode = 8;
			messageBox.confirm("Tiền không đủ, bạn có mua không Kim tiền?".toCharArray());
		}
	}


	/*--------------------------------------------------------------
	 * 方法：buildSellList
	 * 功能：创建物品列表的数据
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void buildSellList() {
		//只显示这3种类型的物品
		menuPage = 9;
		byte type;
		int count = 0;
		for (int i = 0, l = Game.player.getItemCount(); i < l; i++)//统计符合类型的物品个数
			if ((type = ((Tile) Game.player.inventory.elementAt(i)).info.kind) == 9
					|| type == 0 || type == 8)
				count++;
		itemIds = new short[count];
		count = 0;
		for (int i = 0, l = Game.player.getItemCount(); i < l; i++)
			if ((type = ((Tile) Game.player.inventory.elementAt(i)).info.kind) == 9
					|| type == 0 || type == 8)
				itemIds[count++] = ((Tile) Game.player.inventory.elementAt(i)).info.id;
	}


	/*--------------------------------------------------------------
	 * 方法：openShop
	 * 功能：打开物品列表
	 * 参数：short[ ] ids
	 * 返回值：void
		----------------------------------------------------------*/
	public final void openShop(short[] ids) {
		// Opens the shop on the buy page at the first cell; the labels for the quantity box are
		// loaded on the first opening.
		menuPage = 8;
		shopOpen = true;
		this.itemIds = ids;
		shopStock = ids;
		shopSelection = shopTopRow = 0;
		boolean gold = false;
		// Id 115 is filtered out of the displayed list while shopStock keeps the full array; at
		// most one copy is expected, since the new array is sized length minus one.
		for (int i = 0, l = itemIds.length; i < l; i++)
			if (itemIds[i] == 115) {
				gold = true;
				break;
			}
		if (gold) {
			// 去掉编号为115的物品
			short[] ss;
			int idx = 0;
			int n = itemIds.length - 1;
			ss = new short[n];
			for (int i = 0, l = itemIds.length; i < l; i++)
				if (itemIds[i] != 115)
					ss[idx++] = itemIds[i];
			itemIds = ss;
			refreshShopView();
		}
		if (buyTitle == null) {
			buyTitle = stringBank.getText((short) 77);
			buyCountLabel = stringBank.getText((short) 78);
			sellTitle = stringBank.getText((short) 79);
			sellCountLabel = stringBank.getText((short) 80);
			priceLabel = stringBank.getText((short) 32);
		}
		descriptionText = shopItemName = null;
		refreshShopView();
	}//end openShop


	/*--------------------------------------------------------------
	* 方法：refreshShopView
	* 功能：刷新当前选中物品的说明
	* 参数：
	* 返回值：boolean
		----------------------------------------------------------*/
	private final boolean refreshShopView() {
		// Loads the name, price and description of the item under the cursor. On the buy page it
		// returns false when the cursor is past the list.
		if (menuPage == 8) {
			// refresh desc of open list
			int index = shopSelection;
			if (index >= itemIds.length) {
				descriptionText = shopItemName = null;
				return false;
			}
			ItemDef item = Game.getItemDef(itemIds[index]);
			// set current item tile
			Tile sharedTile = Tile.shared;
			sharedTile.info = item;
			// Consumables (kinds 9, 0, 8) and items 165 and 152 show only their description; other
			// items also show attributes and, when set, their required level.
			if (item.kind == 9 || item.kind == 0 || item.kind == 8 || item.id == 165 || item.id == 152) {
				descriptionText = item.description;
			} else {
				StringBuffer buffer2;
				(buffer2 = new StringBuffer()).append(item.description);
				buffer2.append(sharedTile.getAttributeString()).append(sharedTile.info.requiredLevel != 0 ? new StringBuffer("( nhân vật").append(sharedTile.info.requiredLevel).append("Cấp có thể dùng )").toString() : "");
				descriptionText = buffer2.toString().toCharArray();
			}
			shopItemName = item.name;
			shopGoodsId = item.id;
			shownPrice = item.getPrice();
			return true;
		} else {
			// refresh item at cursor
			buildSellList();
			if (itemIds.length == 0) {
				currentItem = null;
				return true;
			}
			if (shopSelection >= itemIds.length) {
				if (--shopSelection < shopTopRow * 6) shopTopRow--;
			}
			currentItem = Game.player.findItem(itemIds[shopSelection]);
			if (currentItem.info.kind == 9 || currentItem.info.kind == 0 || currentItem.info.kind == 8 || currentItem.info.id == 165 || currentItem.info.id == 152) {
				descriptionText = currentItem.info.description;
			} else {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(currentItem.info.description);
				buffer.append(currentItem.getAttributeString()).append(currentItem.info.requiredLevel != 0 ? new StringBuffer("( nhân vật").append(currentItem.info.requiredLevel).append("Cấp có thể dùng )").toString() : "");
				descriptionText = buffer.toString().toCharArray();
			}
			shopItemName = currentItem.info.name;
			// Items sell for a quarter of their price.
			shownPrice = currentItem.info.getPrice() >> 2;
			return true;
		}
	}


	/*--------------------------------------------------------------
	* 方法：openForge
	* 功能：生成升级用的物品编号表
	* 参数：int recipeSet
	* 返回值：void
		----------------------------------------------------------*/
	public final void openForge(int recipeSet) {
		// Opens the forge for recipe set recipeSet and selects its first recipe.
		short[] specialIds = {600, 604, 601, 602, 603};
		forgeRow = 0;
		forgeColumn = 0;
		crafting = true;
		recipeSetIndex = recipeSet;
		levelGrid = new short[5][];
		// For example, recipe set 1 gives rows 520-523, 524-527, 528-531 and 532-535, then a last
		// row of 604 followed by 536-539.
		int next = 500 + recipeSetIndex * 20;

		// Rows 0-3 take four consecutive ids each from 500 + recipeSet*20; row 4 starts with a special
		// id chosen by recipeSet, then four more, so recipeSet must be 0-4.
		for (int i = 0; i < 20; i += 4) {
			if (i / 4 != 4) {
				levelGrid[i / 4] = new short[4];
				levelGrid[i / 4][0] = (short) next++;
				levelGrid[i / 4][1] = (short) next++;
				levelGrid[i / 4][2] = (short) next++;
				levelGrid[i / 4][3] = (short) next++;

			} else {
				// specials
				levelGrid[i / 4] = new short[5];
				levelGrid[i / 4][0] = specialIds[recipeSet];
				levelGrid[i / 4][1] = (short) next++;
				levelGrid[i / 4][2] = (short) next++;
				levelGrid[i / 4][3] = (short) next++;
				levelGrid[i / 4][4] = (short) next++;
			}
		}
		selectForgeRecipe(new Tile(levelGrid[forgeRow][forgeColumn]));
	}


	/*--------------------------------------------------------------
	* 方法：selectForgeRecipe
	* 功能：解析升级所需的材料并检查是否满足条件
	* 参数：Tile recipeTile
	* 返回值：void
		----------------------------------------------------------*/
	private void selectForgeRecipe(Tile recipeTile) {
		// Parses the recipe and checks the player's materials, level and gold conditions,
		// resetting the flags first so nothing carries over from the previous recipe.
		missingMaterial = null;
		this.forgeRecipe = recipeTile;
		canForge = true;
		forgeCanBuyMaterials = true;
		// build materials
		int index = 0;
		// The attribute string is space-separated integers: the result id, two level values, a
		// material count, then id and amount pairs for each material.
		String[] parts = Drawing.split(recipeTile.getAttributeString(), ' ');
		forgeResult = new Tile((short) Integer.parseInt(parts[index++]));
		recipeCost = Integer.parseInt(parts[index++]);
		recipeLevel = Integer.parseInt(parts[index++]);
		int count = Integer.parseInt(parts[index++]);

		materialIds = new short[count];
		materialCounts = new short[count];
		materialsOwned = new short[count];
		for (int i = 0; i < count; i++) {
			materialIds[i] = (short) Integer.parseInt(parts[index++]);
			materialCounts[i] = (short) Integer.parseInt(parts[index++]);

			// 拥有的材料数量不够
			if (Game.player.getItemCount(materialIds[i]) < materialCounts[i]) {
				canForge = false;
				ItemDef lackingMaterial = Game.getItemDef(materialIds[i]);
				// Only a shortfall in the last material names it and rules out buying. A shortfall
				// in an earlier one still allows the purchase offer.
				if (i == count - 1) {
					missingMaterial = lackingMaterial.kind == 9 ? null : new String(lackingMaterial.name);
					forgeCanBuyMaterials = false;
				}
			}
			materialsOwned[i] = (short) Game.player.getItemCount(materialIds[i]);
		}
		// Recipes with id 600 or above cannot have their materials bought.
		if (!canForge && recipeTile.info.id >= 600)
			forgeCanBuyMaterials = false;
		// 玩家没有达到要求的等级
		if (Game.player.level < recipeLevel) {
			canForge = false;
		}
	}//end selectForgeRecipe


	/**
	 * Counts a hit toward the combo. A hit within 20 ticks of the previous one extends the combo;
	 * after a reset a new combo starts at 1. bestCombo keeps the highest count.
	 */
	public final void updateComboTimer() {
		if (comboStartTime == 0) {
			comboStartTime = SceneManager.tickCount;
			comboCount++;
			bestCombo = bestCombo > comboCount ? bestCombo : comboCount;
			comboActive = true;
			infoE = 0;
			return;
		}
		if (comboActive) {
			// For example, hits at ticks 100 and 110 make a combo of 2. A hit at 135 does not
			// extend it, and paint resets the combo once 20 ticks have passed.
			if (SceneManager.tickCount - comboStartTime < 20) {
				comboStartTime = SceneManager.tickCount;
				comboCount++;
				bestCombo = bestCombo > comboCount ? bestCombo : comboCount;
				comboActive = true;
				if (infoE == 4) infoE = 0;
			}
		}
		if (!comboActive) {
			comboStartTime = SceneManager.tickCount;
			comboCount++;
			bestCombo = bestCombo > comboCount ? bestCombo : comboCount;
			comboActive = true;
			infoE = 0;
		}
	}


	/*--------------------------------------------------------------
	 * 方法：resetCombo
	 * 功能：中断连击
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	public final void resetCombo() {
		// Ends the combo; the next hit starts a new one at 1.
		infoD = 1;
		comboCount = 0;
		comboActive = false;
	}


	/*--------------------------------------------------------------
	 * 方法：computeRating
	 * 功能：计算评价等级
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	public final void computeRating() {
		// 半透明遮罩
		pixelBuffer = new int[19200];
		for (int i = 0, l = pixelBuffer.length; i < l; i++)
			pixelBuffer[i] = 0xb21d3065;
		
		elapsedSeconds = (SceneManager.tickCount - startTime) / 10;
		int timeBonus = 5 * 60 - elapsedSeconds > 0 ? 5 * 60 - elapsedSeconds : 0;
		// 连击获取评价
		int comboBonus = bestCombo * 10;
		int itemBonus = scoreBonus * 500;
		// The total is scaled by the remaining hp. For example, maxStack 2, 120 seconds, best
		// combo 15 and one bonus give 1600 + 180 + 150 + 500 = 2430 at full hp, which is rating 3;
		// at half hp, 1215 gives rating 1.
		int total = (maxStack * 800 + timeBonus + comboBonus + itemBonus) * Game.player.hp / Game.player.maxHp;
		int[] splits = {3500, 3000, 2500, 2000, 1500, 1000, 0};
		// The first threshold reached sets the rating: 3500 gives 6 and anything below 1000 gives
		// 0.
		for (int i = 0; i < splits.length; i++) {
			if (total >= splits[i]) {
				stageRating = splits.length - i - 1;
				break;
			}
		}
		active = false;
		pendingDismiss = true;
		resultRevealStep = 0;
	}


  /**
   * Rating screen: the dimmed backdrop with row labels, then one more element revealed per call:
   * the header, the time, the combo, the progress, the bonus, two badges and finally the rating.
   */
  private void drawRatingScreen(Graphics graphics)
  {
    // tile the 160x120 pixel buffer over the whole screen
    Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 0, 160, 120);
    Drawing.drawRgb(graphics, this.pixelBuffer, 160, 0, 120, 160, 120);
    Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 0, 160, 120);
    Drawing.drawRgb(graphics, this.pixelBuffer, 160, 160, 120, 160, 120);
    graphics.setColor(9793619);
    graphics.fillRect(5, 0, 75, 240);
    graphics.setColor(13568513);
    graphics.fillRect(0, 25, 320, 15);
    graphics.setColor(0);
    graphics.drawLine(0, 25, 320, 25);
    graphics.drawLine(0, 40, 320, 40);
    int rowHeight = this.infoIconB.getHeight() / 5;
    for (int row = 0; row < 5; row++)
    {
      graphics.setColor(row % 2 == 0 ? 4922388 : 6103832);
      graphics.fillRect(5, 73 + row * 31, 75, this.infoIconE.getHeight());
      Drawing.drawRegion(graphics, this.infoIconB, 11, 75 + row * 31, 0, rowHeight * row, this.infoIconB.getWidth(), rowHeight);
      if (row == 0)
        graphics.drawImage(this.image71, 83, 69, 0);
      else
        graphics.drawImage(this.infoIconE, 83, 73 + row * 31, 0);
    }
    int stackHeight = this.infoIconD.getHeight() / 4;
    // maxStack picks the strip counted from the bottom: 0 uses strip 3 and 3 uses strip 0.
    Drawing.drawRegion(graphics, this.infoIconD, 95, 76, 0, stackHeight * (4 - this.maxStack - 1), this.infoIconD.getWidth(), stackHeight);
    graphics.setColor(16701868);
    this.fontRenderer.drawTextAligned(graphics, "Nhấn nút tùy ý để tiếp tục".toCharArray(), 160, 238, 33);
    // each call reveals one more element of the screen
    this.resultRevealStep += 1;
    if (this.resultRevealStep > 1)
    {
      int headerX = 3;
      // The header lands in three steps: x 52, then 0, then 3 from then on.
      if (this.resultRevealStep == 2)
        headerX = 52;
      else if (this.resultRevealStep == 3)
        headerX = 0;
      graphics.drawImage(this.image92, headerX, 1, 0);
    }
    if (this.resultRevealStep < 5)
      return;
    int digitWidth = this.digitImage.getWidth() / 10;
    // For example, 125 seconds shows 2 : 05; a leading zero is added to values under 10.
    int minutes = this.elapsedSeconds / 60;
    int seconds = this.elapsedSeconds % 60;
    drawNumber(graphics, minutes, this.digitImage, digitWidth, 1, 106, 110);
    drawNumber(graphics, seconds, this.digitImage, digitWidth, 1, 128, 110);
    Drawing.drawRegion(graphics, this.colonImage, 108, 110, 16, 0, 2, this.colonImage.getHeight());
    if (minutes < 10)
      drawNumber(graphics, 0, this.digitImage, digitWidth, 1, 106 - digitWidth - 1, 110);
    if (seconds < 10)
      drawNumber(graphics, 0, this.digitImage, digitWidth, 1, 128 - digitWidth - 1, 110);
    if (this.resultRevealStep < 5)
      return;
    drawNumberLeftAligned(graphics, this.bestCombo, this.digitImage, digitWidth, 1, 92, 141);
    if (this.resultRevealStep < 6)
      return;
    // Progress is shown as a percentage of progressMax.
    drawNumberLeftAligned(graphics, Game.player.progress * 100 / Game.player.progressMax, this.digitImage, digitWidth, 1, 92, 172);
    Drawing.drawRegion(graphics, this.colonImage, 92 + (digitWidth + 1) * 3 + 2, 172, 0, 0, 12, this.colonImage.getHeight());
    if (this.resultRevealStep < 7)
      return;
    drawNumberLeftAligned(graphics, this.scoreBonus, this.digitImage, digitWidth, 1, 92, 203);
    if (this.resultRevealStep < 9)
      return;
    int badgeX = 210;
    int badgeY = 139;
    // The badge slides in from the upper right over steps 9 and 10 and settles at (210, 139).
    if (this.resultRevealStep == 9)
    {
      badgeX += 54;
      badgeY -= 50;
    }
    else if (this.resultRevealStep == 10)
    {
      badgeX -= 5;
      badgeY += 10;
    }
    graphics.drawImage(this.image70, badgeX, badgeY, 0);
    if (this.resultRevealStep < 12)
      return;
    badgeX += 6;
    badgeY -= 10;
    graphics.drawImage(this.image69, badgeX, badgeY, 0);
    if (this.resultRevealStep < 13)
      return;
    int barX = 224;
    int barY = 155;
    if (this.resultRevealStep == 13)
    {
      barX += 66;
      barY -= 56;
    }
    else if (this.resultRevealStep == 14)
    {
      barX -= 10;
      barY += 10;
    }
    int barHeight = this.ratingImage.getHeight() / 5;
    // stageRating 5 draws two copies of the last strip and above 5 draws three; below 5 it picks strip
    // stageRating, so a negative value would read above the image.
    if (this.stageRating == 5)
    {
      barX -= 22;
      Drawing.drawRegion(graphics, this.ratingImage, barX, barY, 0, barHeight << 2, this.ratingImage.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.ratingImage, barX + 40, barY, 0, barHeight << 2, this.ratingImage.getWidth(), barHeight);
    }
    else if (this.stageRating > 5)
    {
      barX -= 12;
      Drawing.drawRegion(graphics, this.ratingImage, barX, barY, 0, barHeight << 2, this.ratingImage.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.ratingImage, barX - 40, barY, 0, barHeight << 2, this.ratingImage.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.ratingImage, barX + 40, barY, 0, barHeight << 2, this.ratingImage.getWidth(), barHeight);
    }
    else
    {
      Drawing.drawRegion(graphics, this.ratingImage, barX, barY, 0, barHeight * this.stageRating, this.ratingImage.getWidth(), barHeight); } 
  }


  /**
   * Starts stage timing: clears the combo record and bonus and notes the start tick.
   */
  public final void reset() {
    this.active = true;
    this.bestCombo = 0;
    this.scoreBonus = 0;
    this.startTime = SceneManager.tickCount;
  }


  /**
   * Loads a tutorial file from the resource root and starts at its first record; update runs it
   * from the next update.
   */
  public final void loadTutorial(String fileName) {
    this.tutorialActive = true;
    byte[] data = Drawing.loadResource(new StringBuffer().append("/").append(fileName).toString());
    this.tutorialScript = new RecordReader(data);
    this.tutorialRecordCount = this.tutorialScript.count();
    this.tutorialStep = 0;
  }


  /**
   * Draws a blinking double red frame inside the tutorial highlight, inset by 0-3 pixels in turn.
   */
  private final void drawSelection(Graphics graphics) {
    if (this.highlightShown) {
      int x = this.highlightX;
      int y = this.highlightY;
      int width = this.highlightWidth;
      int height = this.highlightHeight;

      int left = x + this.blinkFrame;
      int top = y + this.blinkFrame;
      int innerWidth = width - (this.blinkFrame << 1);
      int innerHeight = height - (this.blinkFrame << 1);
      graphics.setColor(16711680);
      graphics.drawRect(left, top, innerWidth, innerHeight);
      graphics.drawRect(left + 1, top + 1, innerWidth - 2, innerHeight - 2);
      this.blinkFrame += 1;
      if (this.blinkFrame > 3)
        this.blinkFrame = 0;
    }
  }


  /**
   * Opens the enchant page with the given item as the scroll and the player's equipment as the
   * list. If there is no equipment, a message is shown instead.
   */
  final void useItem(short itemId)
  {
    if ((Game.screen.loadAvailableItems(false) == null) || (Game.screen.loadAvailableItems(false).length == 0))
    {
      this.messageBox.showMessage("Không có vật phẩm Phụ Ma, không thể Phụ Ma");
    }
    else
    {
      this.selectedIsEnchantTarget = false;
      this.selectedItem = Game.player.findItem(itemId);
      this.menuOpen = true;
      this.inSubmenu = true;
      this.menuPage = 7;
    }
  }


    /**
     * Draws the frame in layers: map, world, scene actors, rays, effect columns, stars, particles,
     * overlays and the transition, then unshaken popups, combo and HUD, then any open page and
     * dialogs on top.
     */
    public final void paint(Graphics g) {
        if (state != 2) {
            return;
        }
        if (showingStory) {
            drawStory(g);
            messageBox.paint(g);
            return;
        }
        if (gameOverShown) {
            Drawing.fillBackground(g, 0);
            g.setColor(0xFF4040);
            fontRenderer.drawString(g, "Thất bại", 160, 110, 17);
            drawSoftKeys(g, false);
            return;
        }
        shakeScreen(g);
        g.setColor(clearColor);
        g.fillRect(0, 0, 320, 240);
        // setViewMode(true, colour) shows the plain colour instead of the map; overlay mode 4 lays
        // its image over the map, under the actors.
        if (Game.tileMap != null && !mapHidden) {
            Game.tileMap.paint(g, cameraX, cameraY);
        }
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        gameWorld.paint(g, cameraX, cameraY);
        drawSceneActors(g);
        drawRays(g);
        drawEffectSprites(g);
        drawEffectColumns(g);
        drawFadingEffects(g);
        drawEffectQueue(g);
        drawParticles(g);
        drawOverlay(g);
        if (overlayEnabled) {
            for (int i = 0; i < 4; i++) {
                Drawing.drawRgb(g, overlayPixels, 160, i % 2 * 160, i / 2 * 120, 160, 120);
            }
        }
        drawTransition(g);
        // The shake offset is undone so the HUD and pages do not shake.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0xFFFF40);
        // Popups are drawn newest first, 24 pixels above their target and rising 2 pixels per step
        // of age.
        for (int i = popupHead; i >= 0; i = popupNext[i]) {
            StringBuffer n = new StringBuffer();
            for (int k = popupDigitStart[i]; k < popupDigitStart[i] + 5 && digitBuffer[k] != 0; k++) {
                // Stored digits are one above their value, so 1 is drawn as '0'.
                n.append((char) ('0' + digitBuffer[k] - 1));
            }
            fontRenderer.drawString(g, n.toString(), popupTargets[i].x - cameraX, popupTargets[i].y - cameraY - 24 - popupHeights[i] * 2, 17);
        }
        // A combo is reset here once 20 ticks pass without a hit.
        if (comboActive && SceneManager.tickCount - comboStartTime >= 20) {
            resetCombo();
        }
        if (comboCount > 1) {
            fontRenderer.drawString(g, new StringBuffer("Combo ").append(comboCount).toString(), 316, 40, 24);
        }
        if (Game.hud != null) {
            Game.hud.paint(g);
        }
        drawSubtitles(g);
        drawBanner(g);
        drawDialog(g);
        if (showingSplash) {
            // one flash step per frame; fire ends it once the flash is over
            drawFlash(g);
            flashTicks++;
        }
        if (menuOpen) {
            drawMenu(g);
        }
        if (shopOpen) {
            drawShopPanel(g);
        }
        if (crafting) {
            drawForge(g);
        }
        if (pendingDismiss) {
            drawRatingScreen(g);
        }
        drawSelection(g);
        if (popupMenu.isOpen()) {
            popupMenu.paint(g);
        }
        messageBox.paint(g);
    }


    /** The recipe grid of the forge: a column per row (left/right), one cell per recipe, the chosen one framed, its needs beside. */
    private void drawForge(Graphics g) {
        Drawing.fillBackground(g, 0x201810);
        for (int row = 0; row < levelGrid.length; row++) {
            for (int col = 0; col < levelGrid[row].length; col++) {
                // Rows run across and columns down: each row is 30 pixels wide and each column
                // step 32 pixels tall.
                Game.getItemDef(levelGrid[row][col]).drawIcon(g, 20 + row * 30, 20 + col * 32);
            }
        }
        g.setColor(0xFFFF00);
        g.drawRect(18 + forgeRow * 30, 18 + forgeColumn * 32, 28, 30);
        g.setColor(0xFFFFFF);
        fontRenderer.drawText(g, forgeResult.info.name, 180, 20);
        // Each material shows its name, the amount owned and the amount needed, such as "x 2/5".
        for (int i = 0; i < materialIds.length; i++) {
            fontRenderer.drawString(g, new StringBuffer(new String(Game.getItemDef(materialIds[i]).name)).append(' ')
                    .append(Game.player.getItemCount(materialIds[i])).append('/').append(materialCounts[i]).toString(), 180, 40 + i * 16, 0);
        }
        fontRenderer.drawString(g, new StringBuffer("Cấp ").append(recipeLevel).toString(), 180, 104, 0);
        if (missingMaterial != null) {
            g.setColor(0xFF4040);
            fontRenderer.drawString(g, missingMaterial, 180, 120, 0);
        }
        drawSoftKeys(g, false);
    }


    /** A story page of the script: '$' splits the pages, -5 advances, the end answers the script. */
    final void showStory(char[] text) {
        storyText = text;
        storyPageStart = 0;
        storyPageLength = 0;
        storyFinished = false;
        textAlpha = 255;
        storyTextColor = 0xFFFFFF;
        showingStory = true;
    }


    /** A blow: on a creature (its hp, the combo, the records) or, with no creature, on the hero. */
    final void strike(Creature target, int damage) {
        // A null target means the hero was hit: the player's hp drops, and at 0 the death fade
        // starts.
        Entity e = target;
        if (target == null) {
            e = Game.hero;
            if ((Game.player.hp -= damage) <= 0) {
                Game.player.hp = 0;
                playerDead = true;
                setTransition(11);
            }
        } else {
            target.hp -= damage;
            updateComboTimer();
            // The highest single hit is kept in the "damage" record.
            if (damage > Game.getRecord("damage")) {
                Game.setRecord("damage", damage);
            }
            if (target.hp <= 0) {
                Game.addStat("kills", 1);
            }
        }
        // The popup takes the first free slot; with all 20 in use, no popup is shown.
        for (int i = 0; i < 20; i++) {
            if (popupTargets[i] == null) {
                popupTargets[i] = e;
                // Digits are stored most significant first, each plus one. For example, 123 fills
                // the slot with 2, 3, 4.
                for (int k = 0, d = Drawing.digitCount(damage); k < d; k++) {
                    digitBuffer[popupDigitStart[i] + d - 1 - k] = (byte) (damage % 10 + 1);
                    damage /= 10;
                }
                // The new popup goes to the head of the list, so it is drawn first.
                popupNext[i] = (byte) popupHead;
                popupPrev[i] = -1;
                if (popupHead >= 0) {
                    popupPrev[popupHead] = (byte) i;
                }
                popupHead = lastPopupSlot = i;
                popupCount++;
                return;
            }
        }
    }


    /**
     * Drops the forge state; the forge is reopened with openForge.
     */
    private void closeForge() {
        levelGrid = null;
        forgeRecipe = null;
        forgeResult = null;
        missingMaterial = null;
    }


    /**
     * Clears what a running game leaves on the screen, and ends a running stage, before a save is
     * read over it.
     */
    private void clearPlayState() {
        keyCount = 0;
        labels = null;
        banner = null;
        subtitleLines = null;
        playerDead = false;
        gameOverShown = false;
        showingStory = false;
        directInput = false;
        shopOpen = false;
        crafting = false;
        waitingScript = null;
        releaseExtraImages();
    }


    /** Command 0 puts the camera back on the hero unless a pan holds it. */
    private void handleCommand(int command) {
        // Only command 0 is handled: it places the camera on the player when no pan is running.
        if (command == 0 && !isCameraMoving) {
            updateCamera();
        }
    }


    /** Writes what run() state 3 reads after the title, in the same order. */
    private void saveState(DataOutputStream dos) throws IOException {
        // Writes the world, map, player, quests, game and settings, then the running or waiting
        // script with its position, then the screen's flags, overlay and flag table. run reads
        // them in the same order.
        gameWorld.save(dos);
        Game.tileMap.save(dos);
        Game.player.save(dos);
        MainController.getInstance().save(dos);
        Game.save(dos);
        GameData.getInstance().save(dos);
        Settings.getInstance().save(dos);
        // The running script is saved in preference to the waiting one; a load restarts it from
        // the saved position.
        SceneManager2 script = Game.currentScript != null ? Game.currentScript : waitingScript;
        dos.writeBoolean(script != null);
        if (script != null) {
            dos.writeUTF(script.name);
            dos.writeInt(script.position);
        }
        dos.writeShort(Game.player.direction);
        dos.writeBoolean(inputBlocked);
        dos.writeBoolean(hasFocus);
        dos.writeInt(overlayMode);
        dos.writeBoolean(overlayModeEnabled);
        dos.writeInt(overlayColor);
        dos.writeInt(overlayAlpha);
        dos.writeBoolean(Tile.showGrid);
        dos.writeByte(flagTable.size());
        for (java.util.Enumeration e = flagTable.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            dos.writeUTF(key);
            dos.writeShort(((Integer) flagTable.get(key)).intValue());
        }
        dos.writeShort(itemFlags);
    }


    /**
     * Reads what saveState writes after the flag table: nothing, as the player's save holds the
     * four boosts and MainController.apply() sets the chapter from the quests.
     */
    private void loadState(DataInputStream din) throws IOException {
    }
}
