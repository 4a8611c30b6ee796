package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {
    private Image background;

    private byte[] rawData;

    private ActorSprite focusSprite;

    private boolean active2;

    SpriteLoader spriteLoader;

    private int[] itemSlots = new int[100];

    public String[] labels;

    private Image bannerImage;

    private Image frameImage;

    private String[] labelNames;

    public SceneManager2 cursorController;

    private int[] lookupTable = DataStore.getInstance().getIntArray(tableIndex);

    int cameraX;

    int cameraY;

    private boolean bannerDone;

    public ActorSprite cursorSprite;
    public long lastTickTime;

    private Image cursorImage;

    private Image borderImage;

    private Image centerImage;

    private Image barImage;

    Font fontRenderer;

    private Image barAltImage;

    private DataRegistry textLoader;

    private int clearColor;

    private int animPhase;

    ResourceFactory networkSender;

    private Image borderCorner;

    private Image cursorArrowImage;

    private Image levelStarImage;

    private Image emblemImage;

    private Image headerBanner;

    private Image keyIcon;

    private Image frameTopImage;

    private Image frameBottomImage;

    Image cardBackImage;

    private boolean fadeRunning;
    private int tabIndex;

    private char[] alternateTitle;

    private char[] footerChars;

    private char[] itemDescF;

    private char[] itemDescG;

    private char[] selectLabel;

    private boolean hasExtraItems;

    private char[] altNameText;

    private char[] itemDescI;

    private char[] itemDescK;

    private char[] itemDescE;

    private char[] itemDescM;

    private char[] itemDescN;

    private char[] itemDescO;

    private boolean hasMainSelection;

    private boolean hasSubSelection;

    private int mainTabSelect;

    private int rowStartB;

    private int rowStartC;

    private int mainScroll;

    private int mainScrollStart;

    private Quest[] pagesA;

    private Quest[] mainItems;

    private boolean detailMode;

    private boolean hasDetailText;

    private Quest selectedItem2;

    private char[] detailA;

    private char[] detailB;

    private char[] detailC;

    private char[] detailD;

    private char[] detailE;

    char[] maxLabel;

    private ActorSprite captionScreen;

    // each entry packs stage (bits 32-47), x (bits 16-31) and y (bits 0-15)
    private long[] activeEffects;

    private int activeEffectCount;

    // each entry packs stage (bits 16+), column (bits 8-15) and row (bits 0-7)
    private int[] fadingEffects;

    private int fadingCount;

    /**
     * Draws an item's tooltip panel. For equipment types 1-6 it shows stars, attribute pairs,
     * grade, required level and, on tab 0, enchantment; other types show the wrapped description
     * instead.
     */
    private void drawItemPanel(Graphics graphics, Tile tile, int x, int y, int w, int h) {
        int rowY = y + 8;
        int labelX = x + 5;
        Image emblem = emblemImage;
        emblemImage.getWidth();
        // The emblem image's top 78 rows are the header. The rest is the body strip: it is drawn
        // at the panel bottom and again flipped at the top.
        int bodyH = emblemImage.getHeight() - 78;
        int heightCopy = h;
        int yCopy = y;
        int xCopy = x;
        int bodyHCopy = bodyH;
        Image emblemCopy = emblem;
        Graphics gfx = graphics;
        GameScreen self = this;
        gfx.setColor(2572372);
        gfx.fillRect(xCopy, yCopy, w, heightCopy);
        Drawing.drawRegion(gfx, emblemCopy, xCopy, yCopy + heightCopy - bodyHCopy, 0, 78, w, bodyHCopy);
        Drawing.drawRegionTransformed(gfx, emblemCopy, 0, 78, w, bodyHCopy, 1, xCopy, yCopy, 0);
        self.drawPanelBorder(gfx, xCopy, yCopy, w, heightCopy);
        graphics.setColor(Tile.qualityColor(tile.template.quality));
        fontRenderer.drawText(graphics, tile.template.name, labelX, rowY);
        rowY += 16;
        // Type 0 and types 7 and up fall through to the plain description text.
        if (tile.template.type < 7 && tile.template.type != 0) {
            int level = tile.template.quality;
            int starX = labelX;
            int filled = level;
            Graphics gfx2 = graphics;
            GameScreen self2 = this;
            int starW = levelStarImage.getWidth() >> 1;
            int starH = self2.levelStarImage.getHeight();
            for (int s = 0; s < 5; s++) {
                // The `<=` lights quality+1 stars, so quality 0 shows one filled star, up to a cap
                // of five. The star image holds the filled and empty halves side by side.
                if (s <= filled) {
                    Drawing.drawRegion(gfx2, self2.levelStarImage, starX, rowY, 0, 0, starW, starH);
                    starX += starW;
                } else {
                    Drawing.drawRegion(gfx2, self2.levelStarImage, starX, rowY, starW, 0, starW, starH);
                    starX += starW;
                }
            }
            rowY += 16;
            String[] ss;
            // The attribute text alternates name and value tokens separated by spaces. An odd
            // token count would overrun ss at j + 1.
            if ((ss = Drawing.split(tile.getAttributesText(), ' ')) != null) {
                int count = ss.length;
                for (int j = 0; j < count; j += 2) {
                    graphics.setColor(16747793);
                    fontRenderer.drawText(graphics, ss[j], labelX, rowY, 0);
                    graphics.setColor(14156801);
                    fontRenderer.drawText(graphics, ss[j + 1], labelX + 54, rowY, 0);
                    rowY += 16;
                }
            }
            graphics.setColor(16747793);
            fontRenderer.drawText(graphics, "Đẳng cấp", labelX, rowY, 0);
            graphics.setColor(tile.template.gradeColor());
            fontRenderer.drawText(graphics, tile.template.gradeName(), labelX + 54, rowY, 0);
            rowY += 16;
            graphics.setColor(16747793);
            fontRenderer.drawText(graphics, "Cấp sử dụng", labelX, rowY, 0);
            graphics.setColor(15007602);
            fontRenderer.drawText(graphics, new StringBuffer().append(tile.template.requiredLevel).toString(), labelX + 54, rowY, 0);
            rowY += 16;
            if (tabIndex == 0) {
                graphics.setColor(16747793);
                fontRenderer.drawText(graphics, "Phụ Ma", labelX, rowY, 0);
                graphics.setColor(15007602);
                // Returns early, so nothing is drawn after the "none" label.
                if (!tile.isEnchanted()) {
                    fontRenderer.drawText(graphics, "Không", labelX + 54, rowY, 0);
                    return;
                }
                graphics.setColor(Tile.qualityColor(Game.getItem(tile.enchantId).quality));
                fontRenderer.drawTextAligned(graphics, Game.getItem(tile.enchantId).name, labelX + w - 5, rowY, 24);
            }
            return;
        }
        graphics.setColor(15007602);
        fontRenderer.drawWrapped(graphics, tile.template.description, labelX, rowY, w - 5);
    }

    private final void drawHelpText(Graphics graphics) {
        Graphics gfx = graphics;
        GameScreen self = this;
        gfx.setColor(16445858);
        self.drawLabeledIcon(gfx, 160, 226);
    }

    private final void drawLabeledIcon(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        fontRenderer.drawText(graphics, Game.player.hintText, x, y);
        graphics.drawImage(keyIcon, x - 20, y, 0);
    }

    /**
     * With active true, id is a packed x/y position; with false, it is matched against active
     * entries to move one to the fading list.
     */
    public final void setEffectActive(boolean active, int id) {
        if (active) {
            // The shared caption sprite is created only for the first effect; drawFadingEffects
            // disposes of it once the fading list is empty.
            if (captionScreen == null) {
                captionScreen = new ActorSprite();
                networkSender.loadSprite((short) 119, captionScreen);
                captionScreen.play();
            }
            // Only the low 32 bits of the id are stored here, so the packed stage starts at 0 for
            // every new entry.
            activeEffects[activeEffectCount] = id;
            activeEffectCount++;
            return;
        }
        int found = -1;
        for (int j = 0; j < activeEffectCount; j++) {
            // Matches on the low 32 bits only (x and y), so the stage the entry has reached
            // doesn't affect the lookup; if several entries match, the last one wins.
            if ((activeEffects[j] & 4294967295L) == id) {
                found = j;
            }
        }
        if (found < 0) {
            return;
        }
        // Swap-remove: the last live entry fills the gap, so the order of active effects is not
        // kept and removal takes constant time.
        activeEffects[found] = activeEffects[activeEffectCount - 1];
        activeEffects[activeEffectCount - 1] = 0;
        activeEffectCount--;
        // The removed id goes onto the fading list with stage 0, so the column shrinks over the
        // next frames instead of vanishing. Neither array is bounds-checked, so callers must not
        // add more entries than the arrays hold.
        fadingEffects[fadingCount] = id;
        fadingCount++;
    }

    private void drawFadingEffects(Graphics graphics) {
        if (fadingCount == 0) {
            return;
        }
        for (int idx = 0; idx < fadingCount; idx++) {
            int entry;
            if ((entry = fadingEffects[idx]) != 0) {
                // Unpacks an int entry: stage from bits 16 and up, column from bits 8-15, row from
                // bits 0-7. Column and row are in 16-pixel cells, so column 3 gives cx = 48.
                int stage = entry >> 16 & 65535;
                int cx = (entry >> 8 & 255) << 4;
                int by = (entry & 255) << 4;
                // The beam is centred in its 16-pixel cell, e.g. a column at x 48 is drawn at x
                // 56.
                int cxMid = cx + 8;
                int stageCopy = stage;
                Graphics gfx = graphics;
                graphics.setColor(16777215);
                // Stages run from 0 (widest, three nested bars) to 2 (a 1-pixel line), the reverse
                // of the growth order in drawEffectColumns. Stage 3 is never drawn, because
                // entries are removed before reaching it.
                if (stageCopy == 3) {
                    gfx.setColor(16777215);
                    gfx.fillRect(cxMid, by - 238, 1, 48);
                }
                if (stageCopy == 2) {
                    gfx.setColor(16777215);
                    gfx.fillRect(cxMid, by - 238, 1, 238);
                }
                if (stageCopy == 1) {
                    gfx.setColor(1058047);
                    gfx.fillRect(cxMid - 5, by - 238, 10, 238);
                    gfx.setColor(3992575);
                    gfx.fillRect(cxMid - 4, by - 238, 8, 238);
                    gfx.setColor(16777215);
                    gfx.fillRect(cxMid - 3, by - 238, 6, 238);
                }
                if (stageCopy == 0) {
                    gfx.setColor(1058047);
                    gfx.fillRect(cxMid - 10, by - 238, 20, 238);
                    gfx.setColor(3992575);
                    gfx.fillRect(cxMid - 9, by - 238, 18, 238);
                    gfx.setColor(16777215);
                    gfx.fillRect(cxMid - 8, by - 238, 16, 238);
                }
                // After stage 2 the entry is swap-removed and idx is stepped back, so the entry
                // moved into this slot is still drawn this frame.
                if (++stage >= 3) {
                    fadingEffects[idx] = fadingEffects[fadingCount - 1];
                    fadingCount--;
                    idx--;
                } else {
                    // Writes the new stage back and keeps the low 16 bits (column and row). For
                    // example, entry 0x00010305 becomes 0x00020305.
                    fadingEffects[idx] = (entry & 65535) | (stage << 16);
                }
            }
        }
        // Disposes of the caption sprite once no fading entries are left. This can happen even
        // while active effects remain, and drawEffectSprites uses captionScreen without a null
        // check.
        if (fadingCount == 0 && captionScreen != null) {
            captionScreen.dispose();
            captionScreen = null;
        }
    }

    private void drawEffectColumns(Graphics graphics) {
        if (activeEffectCount == 0) {
            return;
        }
        for (int idx = 0; idx < activeEffectCount; idx++) {
            long entry;
            if ((entry = activeEffects[idx]) != 0) {
                // Unpacks a long entry: stage from bits 32-47, x from bits 16-31, y from bits
                // 0-15. Unlike fading entries, x and y are in pixels here.
                long stageL = (int) (entry >> 32 & 65535);
                int x = (int) (entry >> 16 & 65535);
                int y = (int) (entry & 65535);
                int px = x;
                int stage = (int) stageL;
                Graphics gfx = graphics;
                // Eight glow colours are drawn from the outermost band inwards, each band
                // narrowing the half-width by one pixel.
                int[] colors = {398785, 1189631, 17659, 3177215, 514559, 3468031, 8712959, 16777215};
                gfx.setColor(16777215);
                // Stages 0-4 widen the core beam from a 1-pixel, 48-high stub to a 26-pixel bar.
                // From stage 5 on, only the glow loop below is drawn.
                if (stage == 0) {
                    gfx.setColor(16777215);
                    gfx.fillRect(px, y - 238, 1, 48);
                }
                if (stage == 1) {
                    gfx.setColor(16777215);
                    gfx.fillRect(px, y - 238, 1, 238);
                }
                if (stage == 2) {
                    gfx.setColor(1058047);
                    gfx.fillRect(px - 5, y - 238, 10, 238);
                    gfx.setColor(3992575);
                    gfx.fillRect(px - 4, y - 238, 8, 238);
                    gfx.setColor(16777215);
                    gfx.fillRect(px - 3, y - 238, 6, 238);
                }
                if (stage == 3) {
                    gfx.setColor(1058047);
                    gfx.fillRect(px - 10, y - 238, 20, 238);
                    gfx.setColor(3992575);
                    gfx.fillRect(px - 9, y - 238, 18, 238);
                    gfx.setColor(16777215);
                    gfx.fillRect(px - 8, y - 238, 16, 238);
                }
                if (stage == 4) {
                    gfx.setColor(1058047);
                    gfx.fillRect(px - 13, y - 238, 26, 238);
                    gfx.setColor(3992575);
                    gfx.fillRect(px - 12, y - 238, 24, 238);
                    gfx.setColor(16777215);
                    gfx.fillRect(px - 11, y - 238, 22, 238);
                }
                int halfW = 30;
                // On stages where bit 1 is set (2, 3, 6, 7, ...), the glow starts one pixel
                // narrower, so its edge flickers with a period of 4 frames.
                if ((stage >> 1 & 1) == 1) {
                    halfW = 29;
                }
                for (int c : colors) {
                    gfx.setColor(c);
                    gfx.fillRect(px - halfW, y - 238, halfW << 1, 238);
                    halfW--;
                }
                // The stage advances once per frame with no upper bound. When the stage is 2 or
                // more, the glow loop is drawn over the core beam rects.
                activeEffects[idx] = entry & 4294967295L | ((stageL + 1) << 32);
            }
        }
    }

    /**
     * Draws the shared caption sprite once at each active effect, 10 pixels below its y. All
     * effects share one animation frame, which advances once per call.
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
                captionScreen.posX = x;
                captionScreen.posY = y + 10;
                captionScreen.draw(graphics, 0, 0);
            }
        }
        // Assumes captionScreen is non-null whenever activeEffectCount is above zero.
        // setEffectActive creates it when the first effect is added.
        captionScreen.nextFrame();
    }

    /**
     * In detail mode, this draws the selected quest's text, its reward list and an optional item
     * popup. Otherwise it draws two scrollable quest lists (main, then the second list) in fixed
     * panels.
     */
    private final void drawListPanel(Graphics graphics) {
        if (detailMode) {
            Graphics gfx = graphics;
            GameScreen self = this;
            gfx.setColor(10063436);
            self.fillPanel(gfx, 6, 40, 184, 170, 0);
            char[] title = self.itemDescI;
            if (self.selectedItem2.mainQuest) {
                title = self.altNameText;
            }
            gfx.setColor(16736546);
            self.fontRenderer.drawText(gfx, title, 14, 43);
            gfx.setColor(911787);
            self.fontRenderer.drawText(gfx, self.selectedItem2.title, 46, 44);
            gfx.setColor(16121788);
            self.fontRenderer.drawText(gfx, self.detailA, 14, 62);
            gfx.setColor(16121788);
            int textH = self.fontRenderer.drawWrapped(gfx, self.selectedItem2.description, 14, 77, 176);
            gfx.setColor(977321);
            self.selectedItem2.drawObjectives(gfx, 14, textH + 77, 176);
            int y = 52;
            self.fillPanel(gfx, 195, 52, 120, 158, 0);
            gfx.setColor(16736801);
            self.fontRenderer.drawText(gfx, self.itemDescK, 203, 40);
            int[] slots = self.selectedItem2.rewards;
            self.hasExtraItems = false;
            int n = slots.length;
            for (int idx = 0; idx < n; idx++) {
                StringBuffer sb = new StringBuffer();
                // The reward kind is in the top byte: 0 and 1 show the low 16 bits as an amount.
                // Kind 2 packs the item id in bits 8-23 and the count in the low byte.
                int kind = slots[idx] >>> 24;
                int pad = 0;
                switch (kind) {
                    case 0:
                        gfx.setColor(16304407);
                        sb.append(self.itemDescE).append(':').append(slots[idx] & 65535);
                        self.fontRenderer.drawText(gfx, sb.toString().toCharArray(), 203, y + 6);
                        break;
                    case 1:
                        gfx.setColor(1478399);
                        sb.append(self.itemDescM).append(slots[idx] & 65535);
                        self.fontRenderer.drawText(gfx, sb.toString().toCharArray(), 203, y + 6);
                        break;
                    case 2:
                        gfx.setColor(977321);
                        self.hasExtraItems = true;
                        short id = (short) (slots[idx] >> 8);
                        int count = slots[idx] & 255;
                        ItemInfo info = Game.getItem(id);
                        // Remembers the name and text of the last kind-2 reward. The popup drawn
                        // when hasDetailText is set shows these.
                        self.itemDescN = info.name;
                        if (info.type == 1 || info.type == 2) {
                            StringBuffer label = new StringBuffer();
                            if (info.type == 1) {
                                label.append(self.itemDescF);
                                label.append(new Tile(info).getBonusTexts()[0]);
                            } else {
                                label.append(self.itemDescG);
                                label.append(new Tile(info).getBonusTexts()[1]);
                            }
                            self.itemDescO = label.toString().toCharArray();
                        } else {
                            self.itemDescO = info.description;
                        }
                        gfx.drawImage(self.cardBackImage, 203, y, 0);
                        StringBuffer label;
                        (label = new StringBuffer()).append(info.name).append(" X").append(count);
                        info.drawIcon(gfx, 205, y + 1);
                        self.fontRenderer.drawText(gfx, label.toString().toCharArray(), 205 + self.cardBackImage.getWidth(), y + 3);
                        break;
                    default:
                        break;
                }
                // Every reward row advances by the card height, even for kinds 0 and 1, which draw
                // no card.
                y += self.cardBackImage.getHeight() + 1;
            }
            if (self.hasExtraItems && !self.hasDetailText) {
                self.drawDescriptions(gfx, self.selectLabel, self.footerChars);
            } else {
                self.drawTitleLines(gfx, false);
            }
            if (hasDetailText) {
                Graphics gfx2 = graphics;
                GameScreen self2 = this;
                // The popup height is the wrapped text height plus 28 pixels of title and padding.
                self2.fillPanel(gfx2, 45, 115, 230, self2.fontRenderer.measureWrappedHeight(self2.itemDescO, 220) + 16 + 2 + 10, 0);
                StringBuffer label;
                (label = new StringBuffer()).append(self2.itemDescN);
                gfx2.setColor(16313003);
                self2.fontRenderer.drawText(gfx2, label.toString(), 160, 120, 17);
                self2.fontRenderer.drawWrapped(gfx2, self2.itemDescO, 50, 138, 220);
            }
            return;
        }
        fillPanel(graphics, 46, 30, 230, 95, 0);
        // Clips to the panel so rows scrolled past the bottom are cut off. The clip is reset to
        // the full 320x240 screen afterwards.
        graphics.setClip(46, 30, 230, 95);
        int rowY = 60;
        int start = this.mainScrollStart;
        int count = mainItems.length;
        for (; start < count; start++) {
            Quest item = mainItems[start];
            // The highlight bar is drawn only while fadeRunning is set and this list holds the
            // selection.
            if (fadeRunning && hasMainSelection && start == mainScroll) {
                graphics.setColor(2425640);
                graphics.fillRect(46, rowY + 4 - 3, 220, 18);
                graphics.setColor(11868696);
                graphics.fillRect(46, rowY + 4 - 3 + 2, 220, 1);
                graphics.fillRect(46, rowY + 4 - 3 + 18 - 2, 220, 1);
                graphics.drawImage(cursorArrowImage, 253, rowY + 22 - 4 - 2, 0);
            }
            graphics.setColor(15919300);
            // Locked quests show the placeholder detailE instead of their title.
            if (item.accepted || item.isAvailable() || item.completed) {
                if (!item.accepted && item.isAvailable()) {
                    graphics.setColor(1412863);
                }
                if (item.accepted) {
                    graphics.setColor(11599380);
                }
                fontRenderer.drawText(graphics, item.title, 56, rowY + 4 + 1);
            } else {
                graphics.setColor(15546624);
                fontRenderer.drawText(graphics, detailE, 56, rowY + 4 + 1);
            }
            // Status label precedence: completed overrides all other states, then locked, then
            // accepted-but-unavailable.
            char[] cs = detailB;
            if (item.accepted || item.isAvailable()) {
                if (item.accepted && !item.isAvailable()) {
                    cs = detailC;
                }
            } else {
                cs = detailD;
            }
            if (item.completed) {
                cs = maxLabel;
            }
            int textWidth = fontRenderer.charsWidth(cs);
            fontRenderer.drawText(graphics, cs, 267 - textWidth - 22, rowY + 4 + 1);
            rowY += 22;
        }
        graphics.setClip(0, 0, 320, 240);
        fontRenderer.drawScrollBar(graphics, 263, 36, 78, mainScroll, mainItems.length);
        fillPanel(graphics, 46, 135, 230, 96, 0);
        if (pagesA != null) {
            graphics.setClip(46, 135, 230, 96);
            int y2 = 165;
            int start2 = this.rowStartC;
            int count2 = pagesA.length;
            for (; start2 < count2; start2++) {
                Quest item = pagesA[start2];
                if (fadeRunning && hasSubSelection && start2 == rowStartB) {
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
                    fontRenderer.drawText(graphics, detailE, 56, y2 + 4 + 1);
                }
                char[] cs = detailB;
                // The rule here differs from the main list: any unavailable quest gets detailC,
                // including one that was never accepted, before the locked check.
                if (!item.isAvailable()) {
                    cs = detailC;
                }
                if (!item.accepted && !item.isAvailable()) {
                    cs = detailD;
                }
                if (item.completed) {
                    cs = maxLabel;
                }
                int textWidth = fontRenderer.charsWidth(cs);
                fontRenderer.drawText(graphics, cs, 267 - textWidth - 22, y2 + 4 + 1);
                y2 += 22;
            }
            graphics.setClip(0, 0, 320, 240);
            fontRenderer.drawScrollBar(graphics, 263, 160, 66, rowStartB, pagesA.length);
        }
        graphics.setColor(15031595);
        graphics.drawImage(frameTopImage, 46, 30, 0);
        // The bottom frame image holds two stacked label halves: the top half labels the upper
        // panel and the bottom half labels the lower one.
        Drawing.drawRegion(graphics, frameBottomImage, 76, 34, 0, 0, frameBottomImage.getWidth(), frameBottomImage.getHeight() >> 1);
        graphics.setColor(15505948);
        graphics.drawImage(frameTopImage, 46, 135, 0);
        Drawing.drawRegion(graphics, frameBottomImage, 76, 139, 0, frameBottomImage.getHeight() >> 1, frameBottomImage.getWidth(), frameBottomImage.getHeight() >> 1);
        // With no row selected, the arrow marks which of the two lists has focus.
        if (!hasMainSelection && !hasSubSelection && fadeRunning) {
            if (mainTabSelect == 0) {
                graphics.drawImage(cursorArrowImage, 91, 40, 0);
            }
            if (mainTabSelect == 1) {
                graphics.drawImage(cursorArrowImage, 91, 145, 0);
            }
        }
        drawDescriptions(graphics, selectLabel, footerChars);
    }

    /**
     * Builds the player name and a "label:level" string. Both results are discarded, so the only
     * lasting effect is the text loader call.
     */
    private final void updateTitleText() {
        PlayerInfo info;
        (info = Game.player).name.toCharArray();
        StringBuffer buffer = new StringBuffer();
        textLoader.appendText((short) 35, buffer);
        buffer.append(':');
        buffer.append(info.getLevel());
        buffer.toString().toCharArray();
    }

    private static void drawTwoToneBar(Graphics graphics, int x, int y, int w) {
        graphics.setColor(12046816);
        graphics.fillRect(x - 1, y - 1, w + 2, 12);
        graphics.setColor(5535082);
        graphics.fillRect(x - 1, y + 11 - 1, w + 2, 13);
        graphics.setColor(3091244);
        graphics.fillRect(x, y, w, 11);
        graphics.setColor(1644825);
        graphics.fillRect(x, y + 11, w, 11);
    }

    public final void fillPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        drawPanelBorder(graphics, x, y, w, h);
    }

    private final void drawPanelBorder(Graphics graphics, int x, int y, int w, int h) {
        int cornerW = borderCorner.getWidth() >> 1;
        int cornerH = borderCorner.getHeight();
        graphics.setColor(1188888);
        graphics.drawRect(x - 2, y, w + 4, h);
        graphics.drawRect(x - 1, y, w + 2, h);
        graphics.setColor(7526355);
        graphics.drawRect(x, y, w, h);
        Drawing.drawRegion(graphics, borderCorner, x - 4, y - 3, 0, 0, cornerW, cornerH);
        Drawing.drawRegionTransformed(graphics, borderCorner, 0, 0, cornerW, cornerH, 2, x + w - cornerW + 5, y - 3, 0);
        Drawing.drawRegion(graphics, borderCorner, x - 3, y + h - cornerH + 4, cornerW, 0, cornerW, cornerH);
        // The four corners come from the two halves of one image, mirrored for the right-hand
        // side.
        Drawing.drawRegionTransformed(graphics, borderCorner, cornerW, 0, cornerW, cornerH, 2, x + w + 4, y + h + 4, 40);
    }

    private final void drawBackground(Graphics graphics, int row) {
        Drawing.fillScreen(graphics, 0);
        Drawing.drawRegion(graphics, emblemImage, 0, 0, 0, 0, emblemImage.getWidth(), 74);
        Drawing.drawRegionTransformed(graphics, emblemImage, 0, 0, emblemImage.getWidth(), 74, 2, 160, 0, 0);
        graphics.setColor(2637908);
        graphics.fillRect(0, 74, 320, 166);
        // The emblem's top 74 rows form the header and the rest forms the footer. Each is drawn as
        // a left half and a mirrored right half about x 160.
        Drawing.drawRegion(graphics, emblemImage, 0, 240 - emblemImage.getHeight() + 74, 0, 74, emblemImage.getWidth(), emblemImage.getHeight() - 74);
        Drawing.drawRegionTransformed(graphics, emblemImage, 0, 74, emblemImage.getWidth(), emblemImage.getHeight() - 74, 2, 160, 240 - emblemImage.getHeight() + 74, 0);
        int width = headerBanner.getWidth();
        // The header banner is a strip of 8 stacked frames, and row selects one of them, so row
        // must be 0-7.
        int tileH = headerBanner.getHeight() / 8;
        Drawing.drawRegion(graphics, headerBanner, 160 - (width >> 1), 2, 0, row * tileH, width, tileH);
    }

    private final void drawTitleLines(Graphics graphics, boolean withTitle) {
        char[] title = null;
        if (withTitle) {
            title = alternateTitle;
        }
        drawDescriptions(graphics, title, footerChars);
    }
}
