package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
  implements FrameListener, Runnable
{
  SceneManager2 activeScreen;
  private ActorSprite[] itemScreens;
  private int animIndex;
  private int lastMode;
  public boolean disposed;
  int cameraX;
  int cameraY;
  private Image background;
  private Image frameImage;
  private Image frameImage2;
  private Image barImage3;
  private Image headerImage2;

  SceneNode currentNode;
  GameWorld gameState;
  SpriteLoader spriteLoader;
  ResourceFactory networkSender;
  private ImageBank imageLoader;

  private int[] lookupTable;
  private boolean lockInput;
  private int cursorDelay;
  private boolean active3;

  private ActorSprite resultScreen;
  boolean hasPendingTransition;
  private boolean pendingRedraw;
  private int animTimer;
  private int animPhase2;
  private Image cursorImage;
  private boolean isMoving;
  boolean isAutoMoving;
  String currentText;
  private ActorSprite[] effectSprites;
  private boolean[] effectFlags;
  private String[] effectNames;
  private boolean[] effectDone;
  private int[] animFrames;
  private short[] animIndices;
  private int[] animPalettes;
  private int animStep;
  private int exitCode;
  private int exitTimer;
  Dialog dialog2;
  private Hashtable flagTable;
  private boolean animating2;
  int viewWidth;
  private DataRegistry textLoader;
  private byte[] rawData;
  private DialogBox dialog;
  private int[] pixelBuffer;
  int hintX;
  private int clearColor;
  private int barWidth;
  private int flashStrength;
  private boolean bannerShown;
  private boolean bannerDone;
  private int pendingResult;
  private int[] goldValues;
  String[] cardTexts;
  private char[] titleChars;
  private char[] subtitleChars;
  private int[] effectQueue;
  private int effectHead;
  private int effectCount;
  private int itemFlags;
  private byte[] popupDigitStart;
  private short[] animFrames3;
  private boolean[] popupFlags;
  private byte[] levelBytes;
  private byte[] flagBytes;
  private byte[] colorBytes;
  private byte[] popupHeights;
  private Entity[] entityPool;
  private int[] speedValues;
  private int[] rangeValues;
  private int[] healthValues;
  private int[] manaValues;
  private int[] armorValues;
  private int[] dropValues;
  private final int[][] damageTable;
  private int[] starTimer;
  private int[] costValues;
  private int fadeState;
  private boolean canUse;
  private Item[] availableItems;
  private int cardIndex;
  private int cardScroll;
  private boolean fadeRunning;
  private int fadeStep;
  private int cardDelay;
  private long[] activeEffects;
  private int activeEffectCount;
  private int[] fadingEffects;
  private int fadingCount;
  private int infoD;
  private int bonusB;
  private int laneIndex;
  private int[] labelIndices;
  private String[] labelNames;

  public GameScreen()
  {
    this.lookupTable = DataTables.getInstance().getTable(this.tableId);
    this.barWidth = 34;
    this.flashStrength = 15;
    this.viewWidth = 320;
    this.effectSprites = new ActorSprite[10];
    this.effectFlags = new boolean[10];
    this.effectNames = new String[10];
    this.effectDone = new boolean[10];
    this.effectQueue = new int[20];
    this.lastMode = -1;
      this.damageTable = new int[][] { { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 } };

    this.fadeState = 0;
    this.canUse = false;
    this.availableItems = null;
    this.cardIndex = 0;
    this.cardScroll = 0;
    this.fadeRunning = false;
    this.fadeStep = 1;
    this.cardDelay = 3;
    this.labelIndices = new int[] { 0, 1, 2, 3, 4 };
    this.laneIndex = 0;
    this.activeEffects = new long[20];
    this.activeEffectCount = 0;
    this.fadingEffects = new int[20];
    this.fadingCount = 0;
    this.infoD = 1;
    this.bonusB = 0;
    this.cardTexts = new String[] { "Thẻ võ tướng có thể đạt được trong trận đánh, càng khó khăn thẻ võ tướng đạt được phẩm cấp càng tốt.", "Sau khi tiêu diệt BOSS có thể đạt được thẻ võ tướng." };

    this.hintX = -1;

    this.ready = true;
    this.spriteLoader = new SpriteLoader();

    this.fontRenderer = Font.getInstance();
    this.fontRenderer.init();

    this.actorList = new ActorSprite();

    this.digitBuffer = new byte[100];

    this.popupDigitStart = new byte[20];
    this.animFrames3 = new short[20];
    this.popupFlags = new boolean[20];
    this.entityPool = new Entity[20];
    this.levelBytes = new byte[20];
    this.flagBytes = new byte[20];
    this.colorBytes = new byte[20];
    this.popupHeights = new byte[20];
    int i = 0;
    // Each of the 20 popups owns 5 bytes of digitBuffer, starting at j x 5, so 20 x 5 = 100
    // matches the buffer size.
    for (int j = 0; j < 20; j++)
    {
      this.popupDigitStart[j] = ((byte)i);
      i += 5;
    }
    this.gameState = GameWorld.getInstance();
    this.gameState.init();

    this.imageLoader = ImageBank.getInstance();
    this.networkSender = ResourceFactory.getInstance();
    this.textLoader = DataRegistry.getInstance();

    this.dialog2 = new Dialog();
    this.dialog2.owner = this;
    this.dialog = Game.dialogBox;

    this.titleChars = this.textLoader.getChars((short)144);
    this.subtitleChars = this.textLoader.getChars((short)145);

    this.textLoader.getChars((short)189);

    this.flagTable = new Hashtable();
  }

  /**
   * Stream layout: a byte count, then that many UTF name and short value pairs, then one short for
   * itemFlags. A negative count byte reads no pairs.
   */
  private void loadFlagTable(DataInputStream stream)
    throws IOException
  {
    this.flagTable = new Hashtable();
    int i = stream.readByte();
    for (int j = 0; j < i; j++)
    {
      String str = stream.readUTF();
      int k = stream.readShort();
      this.flagTable.put(str, new Integer(k));
    }
    this.itemFlags = stream.readShort();
  }

  final void startBattle(boolean start)
  {
    if (!start) {
      return;
    }
    // Nothing happens unless start is true.
    Game.hero.state = 2;
    Game.hero.applyState();
    this.fadeRunning = true;
    this.isAutoMoving = true;
    this.fadeStep = 6;
    resetState2();
    this.battlePhase = 1;
  }

  final void setSnapshot(Image image)
  {
    this.clearColor = 0;
    this.isMoving = true;
    this.headerImage2 = image;
    this.pixelBuffer = new int[19200];
    int i = this.pixelBuffer.length;
    for (int j = 0; j < i; j++) {
      this.pixelBuffer[j] = 16777215;
    }
  }

  public final void setTransition(int phase)
  {
    this.hasPendingTransition = false;
    this.currentNode = null;
    this.pendingRedraw = true;
    this.animPhase2 = phase;
    switch (this.animPhase2)
    {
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
    case 6:
      this.animTimer = 200;
      break;
    case 9:
    case 10:
      this.pixelBuffer = new int[19200];
      int i = this.pixelBuffer.length;
      for (int j = 0; j < i; j++) {
        this.pixelBuffer[j] = 16777215;
      }
      this.animTimer = 0;
      break;
    case 11:
      this.pixelBuffer = new int[19200];
      this.animTimer = 0;
      break;
    case 107:
      this.animTimer = 45;
      break;
    }
  }

  // Ring buffer entry: x in bits 14-27, y in bits 0-13, age in bits 28-31.
  public final void pushEffect(int x, int y)
  {
    // While fewer than 20 entries are held the queue grows; once full, the head moves forward so
    // the oldest entry is overwritten by the new one.
    if (this.effectCount < 20) {
      this.effectCount += 1;
    } else {
      this.effectHead += 1;
      if (this.effectHead >= 20) {
        this.effectHead = 0;
      }
    }
    // The slot for the new entry is the tail: head + count - 1, wrapped to 20. Example: head 18,
    // count 5 gives slot 2.
    int i = (this.effectHead + this.effectCount - 1) % 20;
    this.effectQueue[i] = (x << 14 | y & 0x3FFF);
  }

  /**
   * Draws every queued entry from head to tail, raising each one's age by one per call, then drops
   * entries from the head once their age reaches 5.
   */
  private void drawEffectQueue(Graphics graphics)
  {
    if (this.effectCount == 0) {
      return;
    }
    int i = this.effectCount;
    // The walk from head to the end of the array, followed by the walk from 0 to head, visits the
    // ring in age order without taking a modulo per step.
    for (int j = this.effectHead; (j < 20) && 
      (i > 0); j++)
    {
      int k = this.effectQueue[j] >> 14 & 0x3FFF;
      int m = this.effectQueue[j] & 0x3FFF;
      int n = this.effectQueue[j] >> 28 & 0xF;
      i -= 1;
      drawStar(graphics, k, m, n);
      n++;
      // 268435455 is 0x0FFFFFFF; it clears the old age nibble so the bumped age can be ORed back
      // into bits 28-31.
      this.effectQueue[j] &= 268435455;
      this.effectQueue[j] |= n << 28;
    }
    if (i > 0) {
      for (int j = 0; (j < this.effectHead) && 
        (i > 0); j++)
      {
        int k = this.effectQueue[j] >> 14 & 0x3FFF;
        int m = this.effectQueue[j] & 0x3FFF;
        int n = this.effectQueue[j] >> 28 & 0xF;
        drawStar(graphics, k, m, n);
        i--;
        n++;
        this.effectQueue[j] &= 268435455;
        this.effectQueue[j] |= n << 28;
      }
    }
    // Only the head is checked, so expiry works because entries are pushed in order and age
    // together; an older entry is always at or before a younger one. An emptied ring leaves a
    // zeroed slot at head with age 0, which ends the loop.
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

  public final void setMode(int mode, boolean enabled, int color, int alphaPercent)
  {
    this.active3 = enabled;
    // Asking again for the mode already set does nothing, except mode 3, which always rebuilds its
    // tint buffer so a new colour or alpha takes effect. The enabled flag is stored even when the
    // call returns early.
    if ((this.lastMode == mode) && (this.lastMode != 3)) {
      return;
    }
    this.exitCode = color;
    this.exitTimer = alphaPercent;

    // Every mode change drops the old background; only mode 4 builds a new one.
    this.background = null;

    this.lastMode = mode;
    switch (this.lastMode)
    {
    case 3:
      // 19200 = 160 x 120, one quarter of the 320 x 240 screen; the overlay draws this buffer four
      // times to tile the screen.
      this.pixelBuffer = new int[19200];
      // Alpha is given in percent and scaled to 0-255 for the top byte. Example: 50 percent gives
      // 127, so a black tint becomes 0x7F000000.
      int i = alphaPercent * 255 / 100 << 24 | color;
      int j = this.pixelBuffer.length;
      for (int k = 0; k < j; k++) {
        this.pixelBuffer[k] = i;
      }
      break;
    case 2:
      this.resultScreen = new ActorSprite();
      ResourceFactory.getInstance().loadSprite((short)122, this.resultScreen);
      this.resultScreen.action = 4;
      this.resultScreen.refresh();

      this.speedValues = new int[20];
      this.rangeValues = new int[20];

      this.healthValues = new int[20];
      this.manaValues = new int[20];
      this.armorValues = new int[20];
      this.dropValues = new int[20];
      this.starTimer = new int[20];
      this.costValues = new int[20];
      for (int m = 0; m < 20; m++) {
        resetStar(m);
      }
      break;
    case 4:
      // Mode 4 decodes rawData as an image, so rawData must hold encoded image bytes before this
      // mode is chosen.
      this.background = Image.createImage(this.rawData, 0, this.rawData.length);
      this.background = Drawing.convert(this.background);
      break;
    case 5:
      break;
    case 1:
      break;
    default:
      // Any other mode drops the tint buffer; modes 1, 2, 4 and 5 leave it as it was.
      this.pixelBuffer = null;
    }
  }

  private void drawOverlay(Graphics graphics)
  {
    if (this.disposed) {
      return;
    }
    // Mode 0 or below, and mode 6, draw no overlay.
    if ((this.lastMode <= 0) || (this.lastMode == 6)) { return;
    }
    if ((this.lastMode == 3) || (this.lastMode == 7) || (this.lastMode == 8)) {
      // Modes 7 and 8 share the tiled buffer path but never fill it themselves, so they draw only
      // if an earlier mode left a buffer.
      if (this.pixelBuffer == null) return;
      int i = 160;
      Drawing.drawRgb(graphics, this.pixelBuffer, i, 0, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, i, 0, 120, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, i, 160, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, i, 160, 120, 160, 120);
    }
    else if (this.lastMode == 2)
    {
      for (int j = 0; j < 20; j++)
      {
        // Mode 2 animates 20 falling sprites: each is drawn, recycled once it leaves the 320 x 240
        // area, then moved by its drift plus a jitter taken from damageTable.
        this.resultScreen.animation.drawFrame(graphics, 4, this.costValues[j], 
          this.speedValues[j], this.rangeValues[j], 
          this.resultScreen);

        if ((this.rangeValues[j] < 0) || 
          (this.speedValues[j] < 0) || 
          (this.rangeValues[j] > 240) || 
          (this.speedValues[j] > 320)) {
          resetStar(j);
        }

        // The jitter row is picked by armorValues and the column by dropValues; both are kept in
        // range by resetStar and by the reroll below.
        this.speedValues[j] += this.healthValues[j] + this.damageTable[this.armorValues[j]][this.dropValues[j]];

        this.rangeValues[j] -= this.manaValues[j];

        this.starTimer[j] += 1;
        // A new jitter column is rolled every third frame, so the sideways wobble changes three
        // times slower than the motion.
        if (this.starTimer[j] >= 3)
        {
          this.dropValues[j] = Game.random(0, this.damageTable[this.armorValues[j]].length - 1);

          this.starTimer[j] = 0;
        }

        this.costValues[j] += 1;
        // The animation frame wraps back to 0 after the sprite's last frame.
        if (this.costValues[j] <= this.resultScreen.lastFrame) continue;
        this.costValues[j] = 0; }
    }
  }

  /**
   * Rolls a fresh position, speed and jitter row for one sprite. The speeds use the row that was
   * stored before this call, and the new row is rolled afterward, so speeds and row can come from
   * different rolls.
   */
  private void resetStar(int index)
  {
    // With viewWidth at 320, x ranges over 0 to 320; a narrower view would center its left edge.
    this.speedValues[index] = Game.random(320 - this.viewWidth >> 1, this.viewWidth);

    this.rangeValues[index] = Game.random(100, 240);

    // A row of r gives a sideways drift from r to 2r; fall speed is 1 to 3 plus 2r.
    this.healthValues[index] = (Game.random(0, 100) % (2 + this.armorValues[index]) + this.armorValues[index]);

    this.manaValues[index] = (Game.random(0, 100) % 3 + (this.armorValues[index] << 1) + 1);

    this.armorValues[index] = (Game.random(0, 100) % this.damageTable.length);

    this.dropValues[index] = Game.random(0, this.damageTable[this.armorValues[index]].length - 1);

    this.starTimer[index] = 0;

    // The starting frame is random so the sprites do not animate in step.
    this.costValues[index] = (Game.random(0, 100) % (this.resultScreen.lastFrame + 1));
  }

  private void drawStar(Graphics graphics, int x, int y, int frame)
  {
    x -= this.cameraX;

    y -= this.cameraY;

    graphics.setColor(65280);

    int i = 0;

    ActorSprite sprite = null;
    sprite.animation.drawFrame(graphics, i, frame, x, y, sprite);
  }

  private void drawTransition(Graphics graphics)
  {
    // Each transition draws one step per call and, when it finishes, clears pendingRedraw and
    // signals the active screen with event 0.
    if (!this.pendingRedraw) return;
    int i;
    int j;
    int k;
    int m;
    switch (this.animPhase2)
    {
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
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 2:
      graphics.setColor(0);
      for (j = 0; j < 320; j += 15) {
        graphics.fillRect(j, 0, this.animTimer, 240);
      }
      this.animTimer += 2;
      if (this.animTimer <= 15) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 3:
      graphics.setColor(0);
      for (j = 0; j < 240; j += 20) {
        for (k = 0; k < 320; k += 20) {
          graphics.fillRect(k, j, this.animTimer, this.animTimer);
        }
      }
      this.animTimer += 2;
      if (this.animTimer <= 20) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 4:
      graphics.setColor(0);

      // Squares grow from the middle of each 20-pixel cell: at size 8 the offset is 6 on each
      // side.
      j = 20 - this.animTimer >> 1;
      for (k = 0; k < 240; k += 20) {
        for (m = 0; m < 320; m += 20) {
          graphics.fillRect(m + j, k + j, this.animTimer, this.animTimer);
        }

      }

      this.animTimer += 2;
      if (this.animTimer <= 20) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 5:
      graphics.setColor(0);

      // The circle is centered on the 320 x 240 screen and grows by 30 per step until it is wider
      // than the screen height.
      graphics.fillArc(320 - this.animTimer >> 1, 240 - this.animTimer >> 1, this.animTimer, this.animTimer, 0, 360);

      this.animTimer += 30;
      if (this.animTimer <= 240) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 6:
      graphics.setColor(0);
      m = 0;
      for (j = 0; j < 240; j += 36)
      {
        k = 0;
         m = this.animTimer;
        for (int n = 0; n < 9; n++) {
          // Each row holds 9 squares, growing by 4 and spaced 30 apart; the pattern slides left
          // from x = 200 while a solid fill covers everything to the right of the last square.
          graphics.fillRect(m, j + (36 - k >> 1), k, k);

          m += 30;
          k += 4;
        }
      }

      m += 5;

      graphics.fillRect(m, 0, 320 - m, 240);

      this.animTimer -= 30;
      if (this.animTimer >= -320) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 7:
      i = this.animTimer;
      graphics.setColor(0);
      for (j = 0; j < 12; j++)
      {
        graphics.fillArc(-40, -40, 400, 320, i, this.animTimer);

        i += 30;
      }
      this.animTimer += 2;
      if (this.animTimer <= 30) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 8:
      graphics.setColor(0);
      for (j = 0; j < 240; j += 8) {
        graphics.fillRect(0, j, this.animTimer, 4);

        graphics.fillRect(320 - this.animTimer, j + 4, this.animTimer, 4);
      }

      this.animTimer += 20;
      if (this.animTimer <= 320) break;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      break;
    case 9:
    case 11:
      // The alpha step is animTimer x flashStrength; with barWidth 34 the fade runs for 18 steps
      // and ends at 17 x 15 = 255, fully opaque.
      if (this.animTimer <= this.barWidth >> 1) {
        j = this.pixelBuffer.length;
        for (k = 0; k < j; k++) {
          this.pixelBuffer[k] &= 16777215;
          this.pixelBuffer[k] |= this.animTimer * this.flashStrength << 24;
        }

        this.animTimer += 1;
        k = 160;
        Drawing.drawRgb(graphics, this.pixelBuffer, k, 0, 0, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, k, 0, 120, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, k, 160, 0, 160, 120);

        Drawing.drawRgb(graphics, this.pixelBuffer, k, 160, 120, 160, 120);

        return;
      }
      // When bannerShown is set, the fade ends on black and only sets bannerDone; no event is sent
      // to the active screen.
      if (this.bannerShown) {
        this.bannerDone = true;
        this.pixelBuffer = null;
        this.pendingRedraw = false;

        graphics.setColor(0);

        graphics.fillRect(0, 0, 320, 240);

        return;
      }
      graphics.setColor(16777215);

      graphics.fillRect(0, 0, 320, 240);
      this.pixelBuffer = null;
      this.pendingRedraw = false;
      this.activeScreen.onEvent(0, null);
      return;
    case 10:
      // Mode 10 runs the fade the other way, from opaque to clear. If a mode 3 tint is active, its
      // buffer is refilled with a fixed value instead of being freed, because drawOverlay keeps
      // using it.
      if (this.animTimer > this.barWidth >> 1) {
        if (this.lastMode == 3) {
          j = this.pixelBuffer.length;
          for (k = 0; k < j; k++) this.pixelBuffer[k] = -1939981902;
        }
        else {
          this.pixelBuffer = null;
        }
        this.pendingRedraw = false;
        this.activeScreen.onEvent(0, null);
        return;
      }
      j = this.pixelBuffer.length;
      for (k = 0; k < j; k++) {
        this.pixelBuffer[k] &= 16777215;
        // 255 - animTimer x 15 falls from 255 to 0 over the same 18 steps as the fade-in.
        this.pixelBuffer[k] |= 255 - this.animTimer * this.flashStrength << 24;
      }

      this.animTimer += 1;
      k = 160;
      Drawing.drawRgb(graphics, this.pixelBuffer, k, 0, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, k, 0, 120, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, k, 160, 0, 160, 120);

      Drawing.drawRgb(graphics, this.pixelBuffer, k, 160, 120, 160, 120);

      break;
    case 107:
      i = this.animTimer;
      graphics.setColor(0);
      for (j = 0; j < 8; j++)
      {
        graphics.fillArc(-40, -40, 320, 400, i, this.animTimer);

        i += 45;
      }
      this.animTimer -= 1;
      if (this.animTimer > 0) break;
      this.pendingRedraw = false;
      // Transition 107 is the only one that allows a missing active screen when it finishes.
      if (this.activeScreen == null) break;
      this.activeScreen.onEvent(0, null);
    }
  }

  private void drawRays(Graphics graphics)
  {
    // Rays are drawn only while the focused entity is in state 7.
    if (GameWorld.getInstance().focus == null) return;
    if (GameWorld.getInstance().focus.state != 7) return;
    if (this.goldValues == null) {
      this.goldValues = new int[10];
      // 10 points are spread evenly, 112 apart, around the 1120-pixel screen border (320 + 240 +
      // 320 + 240).
      for (int i = 0; i < 10; i++) this.goldValues[i] = (i * 112);
    }
    int j = this.goldValues.length;
    for (int k = 0; k < j; k++) {
      this.goldValues[k] += 40;
      // Positions advance by 40 each frame and wrap around the 1120 border length.
      if (this.goldValues[k] > 1120) { this.goldValues[k] -= 1120;
      }
      int m = rayPoint(this.goldValues[k]);
      int n = m >> 16 & 0xFFFF;
      int i1 = m & 0xFFFF;
      // The trailing point sits 30 behind, wrapped the same way, so each ray is a wedge from a
      // border segment to the focused entity on screen.
      m = this.goldValues[k] - 30;
      if (m < 0) m += 1120;
      m = rayPoint(m);
      int i2 = m >> 16 & 0xFFFF;
      int i3 = m & 0xFFFF;
      int i4 = GameWorld.getInstance().focus.posX - this.cameraX;
      int i5 = GameWorld.getInstance().focus.posY - this.cameraY;
      graphics.setColor(16776960);
      graphics.fillTriangle(n, i1, i2, i3, i4, i5);
    }
  }

  /**
   * Maps a position along the border, clockwise from the top-left corner, to x in the high 16 bits
   * and y in the low 16 bits. Example: 600 is on the bottom edge at x = 280, y = 240.
   */
  private static int rayPoint(int position)
  {
    if (position < 320) return position << 16; // TOP
    if (position < 560) return 320 << 16 | position - 320; // RIGHT
    if (position < 880) return (880 - position << 16 | 0xF0); // BOTTOM
    return 1120 - position; // LEFT
  }

  public final void initParticles(int[] frames, int count)
  {
    // While a particle run is active, further calls are ignored.
    if (this.animating2) return;
    this.animating2 = true;
    this.animStep = 0;
    this.animFrames = new int[count];
    this.animIndices = new short[count];
    for (int i = 0; i < count; i++) {
      this.animFrames[i] = frames[i];

      // animPalettes must already be set and not empty, or this line throws.
      this.animIndices[i] = ((short)Game.random(0, this.animPalettes.length - 1));
    }
  }

  final void setSceneActors(ActorSprite[] actors, SceneManager2 screen)
  {
    this.itemScreens = actors;

    this.activeScreen = screen;

    this.animIndex = 0;
  }

  final void setWaiting(boolean waiting)
  {
    this.lockInput = waiting;

    this.cursorDelay = 0;
  }

  private void drawSceneActors(Graphics graphics)
  {
    if (this.itemScreens == null) return;
    this.animIndex += 1;
    // Scene actors play for 10 frames. Then, if the screen is in state 53, it receives the pending
    // result, and the actors are cleared.
    if (this.animIndex >= 10)
    {
      if ((this.activeScreen != null) && (this.activeScreen.stateId == 53))
      {
        this.activeScreen.onEvent(this.pendingResult, null);
      }
      this.itemScreens = null;
      return;
    }
    for (int i = 0; i < this.itemScreens.length; i++)
    {
      this.itemScreens[i].paint(graphics, this.cameraX, this.cameraY);

      this.itemScreens[i].update();
    }
  }

  /**
   * Finds the first matching slot; passing a null name finds the first free slot.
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

  final void queueActor(ActorSprite sprite, String name, boolean pauseOthers, boolean flag, boolean done)
  {
    // A null sprite removes the named effect and releases its sprite; an unknown name does
    // nothing.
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
    int j = indexOfName(this.effectNames, null);
    // All 10 effect slots are in use, so the new sprite is dropped.
    if (j < 0) { return;
    }
    this.effectSprites[j] = sprite;
    this.effectFlags[j] = flag;
    this.effectNames[j] = name;
    this.effectDone[j] = done;
    // With pauseOthers set, the party, the creatures and the hero are paused while the effect
    // plays; otherwise the party resumes and the hero and creatures are added back to their
    // layers.
    if (pauseOthers)
    {
      int k = this.gameState.memberList.size();
      for (int m = 0; m < k; m++) {
        this.gameState.members[m].pause();
      }

      int n = this.gameState.creatureCount;
      for (int i1 = 0; i1 < n; i1++) {
        this.gameState.creatures[i1].pause();
      }

      Game.hero.pause();
    }
    else
    {
      Game.heroLayer.add(Game.hero);

      int k = this.gameState.memberList.size();
      for (int m = 0; m < k; m++) {
        this.gameState.members[m].resume();
      }

      int n = this.gameState.creatureCount;
      for (int i1 = 0; i1 < n; i1++) {
        Creature creature = this.gameState.creatures[i1];
        Game.creatureLayer.add(creature);
      }

    }
  }

  ActorSprite actorList;
  ActorSprite focusSprite;
  Font fontRenderer;
  private int battlePhase;
  private boolean flickerToggle;
  private byte[] digitBuffer;
}
