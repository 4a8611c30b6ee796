package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
  implements FrameListener, Runnable
{
  private Image background;
  public String[] labels;
  private Image arrowImage3;
  private Image frameImage;
  public SceneManager2 cursorController;
  private int[] lookupTable = Registry.get().listItemsByType(itemType);
  private boolean animating;
  private boolean bannerShown;
  private int[] pixelBuffer;
  private Image cursorImage;
  Font fontRenderer;
  private int clearColor;
  Dialog dialog2;
  private boolean canUse;
  private boolean fadeRunning;
  private int fadeStep;
  private Tile selectedItem;
  boolean isAutoMoving;
  private int extraIndexB;
  private int currentPage;
  private int bestCombo;
  private Image headerImage;
  private Image infoIconB;
  private Image infoIconC;
  private Image infoIconD;
  private Image infoIconE;
  private Image iconA;
  private Image iconB;
  private Image barImage2;
  private Image digitImage;
  private Image colonImage;
  public int maxStack;
  private int elapsedSeconds;
  private int startTime;
  public boolean active;
  public int scoreBonus;
  private int bonusA;
  private int bonusB;
  private boolean hasNotice;
  private RecordReader bonusScreen;
  private int dataSize;
  private int dataIndex;
  private int scriptArgA;
  private int scriptArgB;
  private int scriptArgC;
  private int scriptArgD;
  private boolean hasScriptArgs;
  private int blinkFrame;

  private void drawScreen(Graphics graphics)
  {
    // tile the 160x120 pixel buffer over the whole screen
    Drawing.drawPixels(graphics, this.pixelBuffer, 160, 0, 0, 160, 120);
    Drawing.drawPixels(graphics, this.pixelBuffer, 160, 0, 120, 160, 120);
    Drawing.drawPixels(graphics, this.pixelBuffer, 160, 160, 0, 160, 120);
    Drawing.drawPixels(graphics, this.pixelBuffer, 160, 160, 120, 160, 120);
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
        graphics.drawImage(this.infoIconC, 83, 69, 0);
      else
        graphics.drawImage(this.infoIconE, 83, 73 + row * 31, 0);
    }
    int stackHeight = this.infoIconD.getHeight() / 4;
    // Strips are picked from the bottom: maxStack 0 selects strip 3 and maxStack 3 selects strip
    // 0, so maxStack must stay within 0..3 or the source rectangle leaves the image.
    Drawing.drawRegion(graphics, this.infoIconD, 95, 76, 0, stackHeight * (4 - this.maxStack - 1), this.infoIconD.getWidth(), stackHeight);
    graphics.setColor(16701868);
    this.fontRenderer.drawText(graphics, "Nhấn nút tùy ý để tiếp tục".toCharArray(), 160, 238, 33);
    // each call reveals one more element of the screen
    this.bonusB += 1;
    if (this.bonusB > 1)
    {
      int headerX = 3;
      // At counts 2 and 3 the header is drawn offset, then it settles at x 3 from count 4 on.
      if (this.bonusB == 2)
        headerX = 52;
      else if (this.bonusB == 3)
        headerX = 0;
      graphics.drawImage(this.headerImage, headerX, 1, 0);
    }
    if (this.bonusB < 5)
      return;
    int digitWidth = this.digitImage.getWidth() / 10;
    int minutes = this.elapsedSeconds / 60;
    // With 125 seconds this gives minutes 2 and seconds 5, drawn as 02:05 by the zero padding
    // below.
    int seconds = (int)(this.elapsedSeconds % 60);
    drawNumber(graphics, minutes, this.digitImage, digitWidth, 1, 106, 110);
    drawNumber(graphics, seconds, this.digitImage, digitWidth, 1, 128, 110);
    Drawing.drawRegion(graphics, this.colonImage, 108, 110, 16, 0, 2, this.colonImage.getHeight());
    // A single digit gets a leading zero one digit width plus a gap to its left, so both fields
    // keep two places.
    if (minutes < 10)
      drawNumber(graphics, 0, this.digitImage, digitWidth, 1, 106 - digitWidth - 1, 110);
    if (seconds < 10)
      drawNumber(graphics, 0, this.digitImage, digitWidth, 1, 128 - digitWidth - 1, 110);
    // Always false here, because the same check just returned; the best combo is therefore shown
    // from the same frame as the time.
    if (this.bonusB < 5)
      return;
    drawNumberRight(graphics, this.bestCombo, this.digitImage, digitWidth, 1, 92, 141);
    if (this.bonusB < 6)
      return;
    // Percentage of progress, e.g. 30 of 120 gives 25; progressMax of zero would throw
    // ArithmeticException.
    drawNumberRight(graphics, ShaderGL.player.progress * 100 / ShaderGL.player.progressMax, this.digitImage, digitWidth, 1, 92, 172);
    // Skips three digit cells plus 2 pixels, so it sits after a number of up to three digits.
    Drawing.drawRegion(graphics, this.colonImage, 92 + (digitWidth + 1) * 3 + 2, 172, 0, 0, 12, this.colonImage.getHeight());
    if (this.bonusB < 7)
      return;
    drawNumberRight(graphics, this.scoreBonus, this.digitImage, digitWidth, 1, 92, 203);
    if (this.bonusB < 9)
      return;
    int badgeX = 210;
    int badgeY = 139;
    // At counts 9 and 10 the badge starts displaced and moves toward its resting place at 210,139
    // from count 11.
    if (this.bonusB == 9)
    {
      badgeX += 54;
      badgeY -= 50;
    }
    else if (this.bonusB == 10)
    {
      badgeX -= 5;
      badgeY += 10;
    }
    graphics.drawImage(this.iconA, badgeX, badgeY, 0);
    if (this.bonusB < 12)
      return;
    badgeX += 6;
    badgeY -= 10;
    graphics.drawImage(this.iconB, badgeX, badgeY, 0);
    if (this.bonusB < 13)
      return;
    int barX = 224;
    int barY = 155;
    // Same settling motion for the bar: offset at 13 and 14, at rest from 15.
    if (this.bonusB == 13)
    {
      barX += 66;
      barY -= 56;
    }
    else if (this.bonusB == 14)
    {
      barX -= 10;
      barY += 10;
    }
    int barHeight = this.barImage2.getHeight() / 5;
    // bonusA 5 draws two copies of the last strip and above 5 draws three; below 5 it picks strip
    // bonusA, so a negative value would read above the image.
    if (this.bonusA == 5)
    {
      barX -= 22;
      Drawing.drawRegion(graphics, this.barImage2, barX, barY, 0, barHeight << 2, this.barImage2.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.barImage2, barX + 40, barY, 0, barHeight << 2, this.barImage2.getWidth(), barHeight);
    }
    else if (this.bonusA > 5)
    {
      barX -= 12;
      Drawing.drawRegion(graphics, this.barImage2, barX, barY, 0, barHeight << 2, this.barImage2.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.barImage2, barX - 40, barY, 0, barHeight << 2, this.barImage2.getWidth(), barHeight);
      Drawing.drawRegion(graphics, this.barImage2, barX + 40, barY, 0, barHeight << 2, this.barImage2.getWidth(), barHeight);
    }
    else
    {
      Drawing.drawRegion(graphics, this.barImage2, barX, barY, 0, barHeight * this.bonusA, this.barImage2.getWidth(), barHeight); } 
  }

  public final void reset() {
    this.active = true;
    this.bestCombo = 0;
    this.scoreBonus = 0;
    // Start point for the elapsed time shown on the result screen.
    this.startTime = SceneManager.currentTime;
  }

  public final void loadData(String fileName) {
    this.hasNotice = true;
    // Read as a resource from the root of the archive, hence the leading slash.
    byte[] data = Drawing.toBytes(new StringBuffer().append("/").append(fileName).toString());
    this.bonusScreen = new RecordReader(data);
    this.dataSize = this.bonusScreen.count();
    this.dataIndex = 0;
  }

  private final void drawSelection(Graphics graphics) {
    if (this.hasScriptArgs) {
      int x = this.scriptArgA;
      int y = this.scriptArgB;
      int width = this.scriptArgC;
      int height = this.scriptArgD;

      // blinkFrame cycles 0..3 and shrinks the rectangle by that inset on each side, e.g. inset 2
      // trims 4 from width and height.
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

  final void useItem(short itemId)
  {
    // Queried twice; both calls pass false, and the second runs only when the first result was not
    // null.
    if ((ShaderGL.mainScreen.loadAvailableItems(false) == null) || (ShaderGL.mainScreen.loadAvailableItems(false).length == 0))
    {
      this.dialog2.setText("Không có vật phẩm Phụ Ma, không thể Phụ Ma");
    }
    else
    {
      // Use is blocked while the item's fade runs, starting from step 7.
      this.canUse = false;
      this.selectedItem = ShaderGL.player.findItem(itemId);
      this.isAutoMoving = true;
      this.fadeRunning = true;
      this.fadeStep = 7;
    }
  }
}
