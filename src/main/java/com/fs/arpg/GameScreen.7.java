package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏菜单界面<p>
 * 负责菜单各页面（状态、物品、地图、系统等）的绘制与按键处理<br>
 */
public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {
    private Image backgroundImage;
    private byte[] rawData;
    private ActorSprite focusSprite;
    private boolean ready;
    Scene scene;
    private int[] pathNodes = new int[100];
    public String[] labels;
    private Image arrowImage;
    private Image borderImage;
    private Image blankImage;
    private Image edgeImage;
    /**
     * 状态页人物头像框
     */
    private Image portraitFrame;
    public SceneManager cursorController;
    private int[] lookupTable = DataTable.getInstance().getIntArray(resourceId);
    public ActorSprite cursorSprite;
    public long lastTickTime;
    private Image frameImage;
    short comboCount;
    boolean firstFrame = true;
    private Image bannerImage;
    private Image emblemImage;
    private Image chestIcon;
    private Image cursorImage;
    /**
     * 字库
     */
    Font fontRenderer;
    int pageLimit = 201;
    int countValue;
    private MenuPanel menuPanel;
    private int stateIndex;
    /**
     * 对话框
     */
    Dialog dialog2;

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
    private short[] hitBoxes;
    /**
     * 节点Y坐标
     */
    private short[] animFrames2;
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
    private char[] hintTextOne;
    /**
     * 地图图例文字：目标位置
     */
    private char[] codeBuffer;
    private Image highlightImage;
    private Image mapFrame;
    /**
     * 目标地图编号
     */
    private int equippedId;
    /**
     * 地图绘制偏移
     */
    private int scrollX;
    private int scrollY;

    /**
     * 数字位图
     */
    private Image heartEmptyIcon;
    /**
     * 已装备标志图
     */
    private Image equippedBadge;
    /**
     * 菜单项文字（选中）
     */
    private Image shopIcon;
    /**
     * 菜单项文字（未选中）
     */
    private Image questIcon;
    /**
     * 状态页背景
     */
    private Image statusBackground;
    /**
     * 菜单项底框
     */
    private Image mapIcon;
    /**
     * 装备栏图标
     */
    private Image equipSlotIcons;
    /**
     * 物品格子
     */
    Image cardBackImage;
    /**
     * 物品分类标签文字
     */
    private Image categoryStripImage;
    /**
     * 物品分类标签框
     */
    private Image categoryFrameImage;

    /**
     * 附魔时是否从玩家物品中选取
     */
    private boolean listOwnItems;
    /**
     * 过滤满足条件的物品
     */
    private Tile[] availableItems;
    private int cardIndex;
    /**
     * 是否已进入子页面
     */
    private boolean fadeRunning;
    /**
     * 当前菜单项
     */
    private int fadeStep;
    /**
     * 道具界面当前的标签
     */
    private int tabIndex;
    /**
     * 当前选中物品的位置
     */
    private int listCursor;
    /**
     * 物品列表显示的起始行
     */
    private int listPage;
    /**
     * 当前标签下的物品列表
     */
    private Tile[] cardsB;
    /**
     * 当前选中的物品
     */
    private Tile selectedItem;
    /**
     * 当前是否在选择分类标签
     */
    private boolean cardFocused;

    /**
     * 系统页选项文字
     */
    private char[] labelTextA;
    private char[] labelTextB;
    private char[] labelTextC;
    private char[] labelTextD;
    private char[] labelTextE;
    /**
     * 系统页显示的选项
     */
    private int[] labelIndices;
    /**
     * 系统页当前选项
     */
    private int laneIndex;
    /**
     * 系统页当前状态
     */
    private int pendingAction;
    /**
     * 是否显示等待提示
     */
    private boolean busy;
    private char[] busyText;
    /**
     * 等待提示末尾的点数
     */
    private int dotCount;
    /**
     * 帮助文字
     */
    private char[] helpText;
    private int helpScroll;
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

    /**
     * 是否显示物品操作菜单
     */
    boolean isSummarized;
    /**
     * 操作菜单选项个数
     */
    private int innerX;
    /**
     * 操作菜单当前选项
     */
    private int innerY;
    /**
     * 操作菜单文字，选项以空格分隔
     */
    private char[] captionB;
    /**
     * 操作菜单各选项对应的操作
     */
    private int[] actionTypes;
    /**
     * 操作菜单高度
     */
    private int captionStart;
    /**
     * 操作菜单宽度
     */
    private int captionEnd;
    /**
     * 状态页人物动画计数器
     */
    private int animFrame;

    private final void drawNodeGraph(Graphics graphics) {
        int startY = 35;
        int startX = 0;
        graphics.setClip(startX, startY, 320, 170);
        graphics.setColor(6900314);
        // Edge kind 0 is a straight line; kinds 1 and 2 are two-segment elbows that turn at
        // opposite corners depending on which end is higher.
        for (int i = 0, count = edgeFrom.length; i < count; i++) {
            int x1 = hitBoxes[edgeFrom[i]] - this.scrollX;
            int y1 = (this.animFrames2[edgeFrom[i]] - this.scrollY) + startY;
            int x2 = hitBoxes[edgeTo[i]] - this.scrollX;
            int y2 = (this.animFrames2[edgeTo[i]] - this.scrollY) + startY;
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
        int mapId = Game.mapState.currentMapId;
        int mapCount = mapNameIds.length;
        for (int i = 0; i < mapCount; i++) {
            Image mapImage = null;
            int mapIndex = mapNameIds[i];
            int x = (hitBoxes[i] - halfWidth) - scrollX;
            int y = (animFrames2[i] - halfHeight) - scrollY;
            // Nodes entirely outside the screen are skipped; the test uses coordinates before
            // startY is added.
            if (x + width >= 0 && y + height >= 0 && x <= 320 && y <= 240) {
                if (mapIndex == mapId) {
                    mapImage = highlightImage;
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
                // Names of three or more characters are split into two lines: the first three
                // characters, then the rest, each centred in the cell.
                if (nameLength < 3) {
                    final int len = fontRenderer.charsWidth(name);
                    fontRenderer.drawChars(graphics, mapNames[i], x + ((width - len) >> 1), y + 14);
                } else {
                    // 名字较长时分两行显示
                    int len = fontRenderer.charsWidth(name, 0, 3);
                    fontRenderer.drawChars(graphics, name, 0, 3, x + ((width - len) >> 1), y + 2);
                    len = fontRenderer.charsWidth(name, 3, nameLength - 3);
                    fontRenderer.drawChars(graphics, name, 3, nameLength - 3, x + ((width - len) >> 1), y + 16);
                }
                // A node that is both the current map and the target shows both markers side by
                // side; otherwise at most one marker is drawn, centred at x + 20.
                if ((mapImage != null) && (mapIndex == equippedId)) {
                    graphics.drawImage(mapFrame, x + 30, y + 8, 0);
                    graphics.drawImage(mapImage, x + 10, y + 8, 0);
                    continue;
                }
                if ((mapImage == null) && (mapIndex == equippedId)) {
                    mapImage = mapFrame;
                }
                if (mapImage != null) {
                    graphics.drawImage(mapImage, x + 20, y + 8, 0);
                }
            }
        }
        // The clip is reset to the full screen so the legend below the map area can be drawn.
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(15850876);
        graphics.drawLine(0, 207, 320, 207);
        graphics.setColor(16689227);
        graphics.drawImage(highlightImage, 5, 202, 0);
        this.fontRenderer.drawChars(graphics, this.hintTextOne, 39, 210);
        graphics.drawImage(mapFrame, 110, 206, 0);
        this.fontRenderer.drawChars(graphics, this.codeBuffer, 125, 210);
        // Soft-key style depends on fadeRunning, which marks whether a subpage has been entered.
        if (!fadeRunning) {
            drawSoftKeys(graphics, true);
            return;
        }
        drawSoftKeys(graphics, false);
    }

    public final void drawCenteredTooltip(Graphics graphics) {
        // The box is centred on the 320x240 screen, then moved 8 pixels left to allow for the
        // padding drawTooltipBox adds on each side.
        int x = (320 - captionEnd) >> 1;
        int y = (240 - captionStart) >> 1;
        drawTooltipBox(graphics, captionB, x - 8, y);
    }

    private final void drawTooltipBox(Graphics graphics, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        // captionEnd is the menu width and captionStart its height; the box adds 16 horizontal and
        // 8 vertical padding to them.
        int lengthX = captionEnd + 16;
        int width = captionStart + 8;
        // When the box would pass the 320-pixel screen edge, it is drawn to the left of x instead,
        // with a 5-pixel gap.
        if ((x + lengthX) > 320) {
            x -= (lengthX + 5);
        }
        graphics.setColor(15325093);
        graphics.fillRect(x, y, lengthX, width);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, lengthX - 3, width - 3);
        int nextY = y + 4;
        int lineNum1 = 0;
        // Options in the text are separated by single spaces; each pass draws one option and skips
        // past its trailing space, and lineNum1 counts the row compared against innerY.
        for (int i = 0, lenI = text.length; i < lenI; lineNum1++) {
            int j = i;
            int width1 = 0;
            // 每个选项到下一个空格为止
            for (; (j < text.length) && (text[j] != ' '); j++, width1++) {
            }
            if (lineNum1 == innerY) {
                graphics.setColor(4472368);
                graphics.fillRect(x + 4, nextY - 1, lengthX - 8, 16);
                graphics.setColor(7532029);
            } else {
                graphics.setColor(0);
            }
            // Each option is centred within captionEnd: for example, with captionEnd 60 and an
            // option 40 wide, it starts at x + 9 + 10.
            fontRenderer.drawChars(graphics, text, i, width1, x + 8 + 1 + ((captionEnd - fontRenderer.charsWidth(text, i, width1)) >> 1), nextY);
            nextY += 16;
            i += (width1 + 1);
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            // 右软键：关闭操作菜单
            case -7:
                this.isSummarized = false;
                this.captionB = null;
                return;
            // 左软键、确认键、数字5：执行选中的操作
            case -6:
            case -5:
            case 53:
                if (this.selectedItem != null) {
                    Player player = Game.player;
                    Tile[] tileArray = player.equipment;
                    int lane = this.selectedItem.getSlot();
                    short itemId = this.selectedItem.getId();
                    switch (this.actionTypes[this.innerY]) {
                        case 0:
                            // Tab 0 lists enchant items from the player's own list and tab 1 lists
                            // items of type 0; on any other tab listOwnItems keeps its previous
                            // value.
                            if (this.tabIndex == 0) {
                                this.listOwnItems = true;
                            } else if (this.tabIndex == 1) {
                                this.listOwnItems = false;
                            }
                            // loadAvailableItems runs twice here; each call resets cardIndex to 0
                            // and overwrites availableItems, so the array that is later used comes
                            // from the second call.
                            if (loadAvailableItems(this.listOwnItems) != null && loadAvailableItems(this.listOwnItems).length != 0) {
                                this.fadeStep = 7;
                                break;
                            }
                            this.dialog2.showMessage("Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m Ph\u1ee5 Ma, kh\u00f4ng th\u1ec3 Ph\u1ee5 Ma");
                            return;
                        case 2: {
                            Tile equipped;
                            // Slot numbers from getSlot start at 1, so equipment is indexed at
                            // lane - 1; a slot of 0 would index -1.
                            if ((equipped = tileArray[lane - 1]) != this.selectedItem) {
                                // When the item's level is above the player's, nothing is equipped
                                // and only a message or purchase confirm is shown; the current
                                // item stays in its slot.
                                if (this.selectedItem.info.level > Game.player.getLevel()) {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(this.selectedItem.info.name)
                                            .append("C\u1ea7n \u0111\u1eb3ng c\u1ea5p").append(this.selectedItem.info.level)
                                            .append("\u0110\u1eb3ng c\u1ea5p hi\u1ec7n t\u1ea1i")
                                            .append(Game.player.getLevel());
                                    // On channel 2 with payments disabled, only a plain refusal is
                                    // shown; otherwise dialog type 12 offers a purchase with the
                                    // price text appended.
                                    if (Game.channel == 2 && !Payment.enabled) {
                                        buffer.append(", \u0111\u1eb3ng c\u1ea5p kh\u00f4ng \u0111\u1ee7 Kh\u00f4ng th\u1ec3 trang b\u1ecb.");
                                        this.dialog2.showMessage(buffer.toString().toCharArray());
                                        break;
                                    }
                                    buffer.append(new StringBuffer(", b\u1ea1n c\u00f3 mua kh\u00f4ng")
                                            .append(Payment.getPriceText()).toString());
                                    this.dialog2.type = 12;
                                    this.dialog2.showConfirm(buffer.toString().toCharArray());
                                    break;
                                }
                                // The item already in the slot is unequipped before the new one is
                                // equipped and stored, then stats are recomputed from the updated
                                // equipment.
                                if (equipped != null) {
                                    equipped.unequip();
                                }
                                this.selectedItem.equip();
                                tileArray[lane - 1] = this.selectedItem;
                                player.updateStats();
                            }
                            break;
                        }
                        // After discarding, the list is rebuilt and the cursor is clamped to the
                        // new length; an empty list leaves listCursor at -1 and selectedItem null.
                        case 5:
                            player.removeItem(this.selectedItem.getId());
                            this.selectedItem.discard();
                            // The item id is read before removal, because selectedItem has already
                            // been discarded by this point.
                            if (Tile.isSpecial(itemId)) {
                                player.refreshSpecial();
                            }
                            reloadItems(this.tabIndex);
                            this.selectedItem = null;
                            if (this.listCursor >= this.cardsB.length) {
                                this.listCursor = this.cardsB.length - 1;
                            }
                            if (this.listCursor != -1) {
                                this.selectedItem = this.cardsB[this.listCursor];
                            }
                            Game.hud.refresh();
                            // Discarding saves the game at once, so the removal persists even if
                            // the menu is left without saving.
                            SaveManager.getInstance().save();
                            break;
                        default:
                            break;
                    }
                    // Every action except enchant with an empty list closes the action menu; that
                    // case returns early and leaves the menu open.
                    this.isSummarized = false;
                }
                return;
            // 下键、数字8
            case -2:
            case 56:
                // innerY stays within 0..innerX-1, the number of options in the action menu; there
                // is no wrap-around at either end.
                if (this.innerY < this.innerX - 1) {
                    this.innerY++;
                }
                return;
            // 上键、数字2
            case -1:
            case 50:
                if (this.innerY > 0) {
                    this.innerY--;
                }
                return;
            default:
                return;
        }
    }

    private Tile[] loadAvailableItems(boolean fromPlayer) {
        this.cardIndex = 0;
        if (fromPlayer) {
            this.availableItems = Game.player.getEnchantItems();
        } else {
            this.availableItems = listItemsByType(0);
        }
        if (this.availableItems == null) {
            return null;
        }
        return this.availableItems;
    }

    private final void drawMenu(Graphics graphics) {
        if (!this.fadeRunning) {
            // The selected and unselected label sheets each hold 7 rows, one per menu item; the
            // frame image holds two states stacked vertically.
            int w = shopIcon.getWidth();
            int h = shopIcon.getHeight() / 7;
            int w2 = mapIcon.getWidth();
            int h2 = mapIcon.getHeight() >> 1;
            for (int i2 = 0; i2 < 7; i2++) {
                if (i2 == fadeStep) {
                    Drawing.drawRegion(graphics, mapIcon, 1, 70 + (i2 * 21), 0, h2, w2, h2);
                    Drawing.drawRegion(graphics, shopIcon, 3, 70 + (i2 * 21) + 5, 0, i2 * h, w, h);
                } else {
                    Drawing.drawRegion(graphics, mapIcon, 1, 70 + (i2 * 21), 0, 0, w2, h2);
                    Drawing.drawRegion(graphics, questIcon, 3, 70 + (i2 * 21) + 5, 0, i2 * h, w, h);
                }
            }
            return;
        }
        drawMenuTitle(graphics, fadeStep);
        switch (fadeStep) {
            case 0: {
                // Only the part of the status background below row 78 is drawn, twice side by
                // side, with its bottom edge at y = 126.
                int backY = 126 - (statusBackground.getHeight() - 78);
                Drawing.drawRegion(graphics, statusBackground, 160, backY, 0, 78, statusBackground.getWidth(), statusBackground.getHeight() - 78);
                Drawing.drawRegion(graphics, statusBackground, 0, backY, 0, 78, statusBackground.getWidth(), statusBackground.getHeight() - 78);
                Drawing.drawRegion(graphics, portraitFrame, 120, 36, 0, 15, portraitFrame.getWidth(), portraitFrame.getHeight() - 15);
                // animFrame advances once per draw; the sprite frame changes every second draw and
                // cycles through 4 frames.
                Game.player.sprite.draw(graphics, 1, (animFrame >> 1) % 4, 160, 100, Game.player);
                animFrame++;
                // Labels and values are paired by index; row r shows entry 2r on the left and 2r +
                // 1 on the right, so the order of both arrays must match.
                char[][] statLabels = {hpLabel, mpLabel, attackLabel, defenseLabel, expLabel, moneyLabel};
                int[] values = {Game.player.hp, Game.player.mp, Game.player.attack, Game.player.defense, Game.player.exp, Game.player.money};
                StringBuffer buffer = new StringBuffer();
                for (int row = 0; row < 3; row++) {
                    int rowY = 37 + row * 31;
                    drawValueBox(graphics, 8, rowY, 75);
                    drawValueBox(graphics, 237, rowY, 75);
                    graphics.setColor(16682253);
                    fontRenderer.drawChars(graphics, statLabels[row << 1], 13, rowY + 5);
                    fontRenderer.drawChars(graphics, statLabels[(row << 1) + 1], 242, rowY + 5);
                    graphics.setColor(15007085);
                    // The third row, which holds experience and money, is drawn in a different
                    // colour.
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
                int iconW = equipSlotIcons.getWidth() / 6;
                int iconH = equipSlotIcons.getHeight();
                int rightX = 234 - iconW - 4;
                // The six slots match equipment indices 0-5 and the six icon frames in
                // equipSlotIcons; three are on the left and three on the right.
                int[][] slots = {{1, 127}, {1, 155}, {1, 183}, {rightX, 127}, {rightX, 155}, {rightX, 183}};
                int slotCount = slots.length;
                for (int k = 0; k < slotCount; k++) {
                    Drawing.drawRegion(graphics, equipSlotIcons, slots[k][0], slots[k][1], k * iconW, 0, iconW, iconH);
                    Tile equipped = Game.player.equipment[k];
                    drawValueBox(graphics, slots[k][0] + iconW + 2, slots[k][1] + 4, 85);
                    if (equipped != null) {
                        graphics.setColor(Tile.qualityColor(equipped.info.quality));
                        fontRenderer.drawChars(graphics, equipped.info.name, slots[k][0] + iconW + 4, slots[k][1] + 6);
                    }
                }
                drawStatusFooter(graphics);
                drawSoftKeys(graphics, false);
                return;
            }
            case 1:
                drawItemGrid(graphics);
                return;
            case 2:
                drawSkillPage(graphics);
                return;
            case 3:
                drawEquipPage(graphics);
                return;
            case 4:
                drawNodeGraph(graphics);
                return;
            case 5:
                drawQuestPage(graphics);
                return;
            case 6:
                switch (pendingAction) {
                    case 0: {
                        int ly = 40;
                        int count = labelIndices.length;
                        for (int j = 0; j < count; j++) {
                            drawPanel(graphics, 100, ly, 120, 30, 4152954);
                            if (j == laneIndex) {
                                graphics.setColor(15919813);
                            } else {
                                graphics.setColor(11900693);
                            }
                            // labelIndices maps each visible row to one of the five option texts;
                            // any other value leaves the label null.
                            int savedIdx = labelIndices[j];
                            char[] lbl;
                            switch (savedIdx) {
                                case 0:
                                    lbl = labelTextA;
                                    break;
                                case 1:
                                    lbl = labelTextB;
                                    break;
                                case 2:
                                    lbl = labelTextC;
                                    break;
                                case 3:
                                    lbl = labelTextD;
                                    break;
                                case 4:
                                    lbl = labelTextE;
                                    break;
                                default:
                                    lbl = null;
                                    break;
                            }
                            char[] entry = lbl;
                            int width = fontRenderer.charsWidth(entry);
                            int x = 320 - width >> 1;
                            fontRenderer.drawChars(graphics, entry, x, ly + 7);
                            ly += 40;
                        }
                        drawSoftKeys(graphics, true);
                        break;
                    }
                    case 3:
                        dialog2.draw(graphics, 16777215, 359906, 654687);
                        drawSoftKeys(graphics, false);
                        return;
                    case 4:
                        graphics.setClip(20, 50, 280, 160);
                        graphics.setColor(16777215);
                        helpHeight = fontRenderer.drawWrapped(graphics, helpText, 20, 50 - helpScroll, 280);
                        graphics.setClip(0, 0, 320, 240);
                        // The scroll range is the wrapped text height minus 32; helpHeight comes
                        // from the most recent draw.
                        fontRenderer.drawScrollBar(graphics, 310, 50, 160, helpScroll, helpHeight - 32);
                        drawSoftKeys(graphics, false);
                        return;
                    default:
                        break;
                }
                if (busy) {
                    Dialog.drawFrame(graphics, 110, 120, 100, 24);
                    graphics.setColor(4208452);
                    // busyText ends in three dots; dotCount from 0 to 3 shows that many, advancing
                    // once per draw.
                    fontRenderer.drawCentered(graphics, busyText, busyText.length - 3 + dotCount, 124);
                    dotCount++;
                    if (dotCount >= 4) {
                        dotCount = 0;
                    }
                }
                return;
            case 7:
                drawEnchantPage(graphics);
                break;
            default:
                break;
        }
    }

    private final void drawItemGrid(Graphics graphics) {
        int stripWidth = categoryStripImage.getWidth();
        // The tab strip holds 10 rows: rows 0-2 are selected labels and rows 5-7 are unselected
        // labels for the three tabs.
        int stripH = categoryStripImage.getHeight() / 10;
        for (int t = 0; t < 3; t++) {
            int tx = 21 + (t * 110);
            int frameH = categoryFrameImage.getHeight() >> 1;
            if (t == this.tabIndex) {
                Drawing.drawRegion(graphics, categoryFrameImage, tx, 31, 0, 0, categoryFrameImage.getWidth(), frameH);
                Drawing.drawRegion(graphics, categoryStripImage, tx + 18, 40, 0, stripH * t, stripWidth, stripH);
            } else {
                Drawing.drawRegion(graphics, categoryFrameImage, tx, 31, 0, frameH, categoryFrameImage.getWidth(), frameH);
                Drawing.drawRegion(graphics, categoryStripImage, tx + 18, 40, 0, stripH * (t + 5), stripWidth, stripH);
            }
        }
        drawPanel(graphics, 5, 66, 185, 140, 5599589);
        // The number of rows is rounded up: 13 items in 6 columns give 3 rows.
        int drawY = this.cardsB.length % 6 == 0 ? this.cardsB.length / 6 : (this.cardsB.length / 6 + 1);
        fontRenderer.drawScrollBar(graphics, 180, 81, 110, this.listCursor / 6, drawY);
        int slotAX = 0;
        int slotAY = 0;
        // The grid shows 5 rows of 6 items starting at row listPage; li is the index of the item
        // in the first cell.
        int li = this.listPage * 6;
        int heartW = heartEmptyIcon.getWidth() / 10;
        for (int row2 = 0; row2 < 5; row2++) {
            for (int col2 = 0; col2 < 6; col2++) {
                int slotX = 14 + (col2 * 27);
                int slotY = 74 + (row2 * 26);
                graphics.drawImage(cardBackImage, slotX, slotY, 0);
                if (cardsB != null && li < cardsB.length) {
                    Tile item = cardsB[li];
                    item.info.drawIcon(graphics, (slotX + 2), (slotY + 2));
                    // Equipped items are marked by comparing the stored equipment reference, so
                    // only that exact instance gets the badge.
                    if (item.info.isEquipment() && Game.player.equipment[item.info.slot - 1] == item) {
                        graphics.drawImage(equippedBadge, (slotX + cardBackImage.getWidth()) - 2, (slotY + cardBackImage.getHeight()) - 2, 40);
                    }
                    if (item.count > 1) {
                        int cx = slotX + 18;
                        int cy = slotY + 12;
                        drawNumber(graphics, item.count, heartEmptyIcon, heartW, 0, cx, cy);
                    }
                }
                // The cursor position is recorded so the action menu can be drawn next to the
                // selected cell.
                if ((!cardFocused) && li == listCursor) {
                    slotAX = slotX;
                    slotAY = slotY;
                    graphics.setColor(15138619);
                    graphics.drawRect(slotX - 1, slotY - 1, cardBackImage.getWidth() + 2, cardBackImage.getHeight() + 2);
                    graphics.setColor(36276);
                    graphics.drawRect(slotX, slotY, cardBackImage.getWidth(), cardBackImage.getHeight());
                }
                li++;
            }
        }
        if (this.selectedItem == null) {
            drawSoftKeys(graphics, true);
            return;
        }
        drawItemInfo(graphics, this.selectedItem, 205, 66, 95, 140);
        // The action menu is only drawn over the item page after a subpage has been entered and
        // the menu is open.
        if (fadeRunning && isSummarized) {
            drawTooltipBox(graphics, this.captionB, (slotAX - 6), slotAY);
        }
        drawSoftKeys(graphics, true);
    }
}
