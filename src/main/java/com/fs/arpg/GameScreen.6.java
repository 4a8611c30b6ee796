package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen canvas: dispatches confirmed dialog choices by dialog id, runs load/save/new-game
 * work on a background thread, follows the player with the camera, and draws the minimap and
 * equipment panel.
 */
public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {

    /**
     * Runs the action for the dialog that was just confirmed; the switch key is the id of the
     * dialog being answered, so each case must match the id used when that dialog was shown.
     */
    public final void processState() {
        PlayerState player = Game.player;
        switch (dialog2.id) {
            case 4:
                resetGame();
                return;
            case 5: {
                GameScreen screen = this;
                if (currentItem != null) {
                    PlayerState player2 = Game.player;
                    int multiplier = 1;
                    if (screen.currentItem.count > 1) {
                        // A stack sells the quantity chosen in extraIndexA; a single item always
                        // sells exactly one.
                        multiplier = screen.extraIndexA;
                    }

                    // items sell for a quarter of their price
                    int gain = (screen.currentItem.def.getPrice() >> 2) * multiplier;
                    // Gold is credited before the item is removed, so the gain is computed from
                    // the definition while currentItem still points at the sold entry.
                    player2.gold += gain;
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("V\u1eadt ph\u1ea9m b\u00e1n \u0111i th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c");
                    buffer.append(gain);
                    buffer.append("Kim");
                    screen.dialog2.show(buffer.toString().toCharArray());
                    // Removal happens after the message is built because the item may vanish from
                    // the inventory once its count reaches zero.
                    player2.removeItem(screen.currentItem.getId(), multiplier);
                    player2.refreshInventory();
                    Game.inventoryMenu.refresh();
                    MainController.getInstance().refresh();
                    // If the selected slot is now empty, the cursor steps back one cell, wrapping
                    // from index 0 to index 5 of the previous row; the top-left cell is never
                    // moved from.
                    if (!screen.refreshSelectedItem() && (screen.cursorRow != 0 || screen.cursorIndex != 0)) {
                        screen.cursorIndex--;
                        if (screen.cursorIndex < 0) {
                            screen.cursorIndex = 5;
                            screen.cursorRow--;
                            screen.refreshSelectedItem();
                        }
                    }

                    return;
                }
                return;
            }
            case 6:
                startNewGame();
                return;
            case 7:
            case 115:
            case 118:
                if (activeScreen != null) {
                    activeScreen.sendEvent(200, null);
                    return;
                }
                break;
            case 8:
                if (activeScreen != null) {
                    activeScreen.sendEvent(200, null);
                }

                if (dialog != null) {
                    dialog.open(1);
                    return;
                }
                break;
            case 9:
                ((ActorSprite)null).dispose();
                return;
            case 10: {
                GameScreen screen = this;
                // Saving uses state 4 on the worker thread; sortCount and pendingResult are
                // cleared first so the thread starts from a known point.
                isSaving = true;
                screen.sortCount = 0;
                screen.state = 4;
                screen.pendingResult = 0;
                screen.startThread();
                return;
            }
            case 12:
                dialog.open(2);
                return;
            case 13:
                dialog.open(8);
                return;
            case 14:
                // The charge needs strictly more than 20000 gold, so a balance of exactly 20000 is
                // refused.
                if (player.gold > 20000) {
                    player.gold -= 20000;
                    dialog2.show("Tùy từng thời điểm lưu trữ".toCharArray());
                    return;
                }

                showNotEnoughMoney();
                return;
            case 20:
                Game.activeMenu.select(Game.activeMenu.selection);
                return;
            case 109:
                if (dialog != null) {
                    dialog.open(3);
                    return;
                }
                break;
            case 110:
                if (activeScreen != null) {
                    activeScreen.sendEvent(200, null);
                    return;
                }
                break;
            case 111:
                swapEquipment();
                return;
            case 112: {
                ItemDef itemDef;
                // The item with id 0 can only be equipped once the player reaches its required
                // level.
                if ((itemDef = Game.getItemDef((short)0)).requiredLevel > player.getLevel()) {
                    dialog2.show(DataRegistry.getInstance().getText((short)34));
                    return;
                }

                Tile oldTile;
                // Slot numbers in item definitions start at 1, so slot 1 maps to equipment index
                // 0; whatever is in that slot is unequipped before the new tile takes it.
                if ((oldTile = player.equipment[itemDef.slot - 1]) != null) {
                    oldTile.unequip();
                }

                Tile newTile;
                (newTile = player.getItem((short)0)).equip();
                player.equipment[itemDef.slot - 1] = newTile;
                return;
            }
            case 113: {
                GameScreen screen = this;
                ItemDef itemDef = Game.getItemDef(slotCost);
                Tile template;
                (template = Tile.shared).def = itemDef;
                int cost = itemDef.getPrice();
                PlayerState player2;
                if ((player2 = Game.player).gold < cost) {
                    screen.showNotEnoughMoney();
                } else {
                    // Only ids 13 to 16 are bought-and-used boosts; any other id takes no gold and
                    // does nothing.
                    switch (itemDef.id) {
                        case 13:
                            player2.gold -= cost;
                            template.use();
                            Tile.maxHpBoosts++;
                            if (screen.hasBonus) {
                                MenuHandler.refresh();
                            }

                            // Stats are recalculated before refilling hp so the refill uses the
                            // raised maximum.
                            player2.recalculateStats();
                            player2.hp = player2.maxHp;
                            screen.dialog2.show("Thiên Linh Đan mua sắm cũng đã sử dụng, gia tăng sinh mệnh hạn mức cao nhất".toCharArray());
                            break;
                        case 14:
                            player2.gold -= cost;
                            template.use();
                            // Same order as above: recalculate first so mp is refilled to the new
                            // maximum.
                            player2.recalculateStats();
                            player2.mp = player2.maxMp;
                            Tile.maxMpBoosts++;
                            if (screen.hasBonus) {
                                MenuHandler.refresh();
                            }
                            screen.dialog2.show("Linh đan mua sắm cũng đã sử dụng, gia tăng chân khí hạn mức cao nhất".toCharArray());
                            break;
                        case 15:
                            player2.gold -= cost;
                            template.use();
                            Tile.attackBoosts++;
                            screen.dialog2.show("Năng Lượng Linh Thạch mua sắm cũng đã sử dụng, lực công kích gia tăng 10 điểm".toCharArray());
                            break;
                        case 16:
                            player2.gold -= cost;
                            template.use();
                            Tile.defenseBoosts++;
                            screen.dialog2.show("Thủ Hộ Linh Thạch mua sắm cũng đã sử dụng, phòng ngự gia tăng 3 điểm".toCharArray());
                            break;
                        default:
                            break;
                    }
                }

                // Runs whether or not the purchase happened, so the shop selection is refreshed in
                // every outcome.
                screen.refreshSelectedItem();
                return;
            }
            case 114:
                MenuHandler.refresh();
                return;
            case 116:
                dialog.open(6);
                return;
            case 117:
                currentSkill.use();
                // Crafting consumes currentSkill, then builds the result from the recipe grid
                // entry; success is judged afterwards by whether the player now owns the expected
                // item.
                applyItemData(new Tile(levelGrid[currentPage][gridStartX]));
                if (Game.player.getItemCount(nextSkill.def.id) == 0) {
                    dialog2.show("Rất tiếc, chế tạo thất bại");
                    return;
                }

                Game.addStat("Chế tạo trang bị", 1);
                dialog2.show(new StringBuffer("Chúc mừng bạn chế tạo thành công! Đạt được").append(new String(nextSkill.def.name)).toString());
                return;
            case 121:
                // The full cost gridCount must be available before anything changes, so a refused
                // craft leaves gold and materials untouched.
                if (Game.player.gold < gridCount) {
                    showNotEnoughMoney();
                    return;
                }

                // levelStartA is credited and gridCount deducted; the net change is levelStartA
                // minus gridCount, e.g. 100 credited and 300 charged leaves the player 200 gold
                // poorer.
                Game.player.gold += levelStartA;
                Game.player.gold -= gridCount;
                // Each material id in levelCostsA is consumed in the quantity at the same index of
                // levelCostsB; the loop uses levelCostsB's length, so both arrays must be at least
                // that long.
                for (int idx = 0; idx < levelCostsB.length; idx++) {
                    Game.player.consumeItem(levelCostsA[idx], levelCostsB[idx]);
                }

                Game.inventoryChanged = true;
                currentSkill.use();
                applyItemData(new Tile(levelGrid[currentPage][gridStartX]));
                if (Game.player.getItemCount(nextSkill.def.id) == 0) {
                    dialog2.show("Rất tiếc, chế tạo thất bại");
                    return;
                }

                Game.addStat("Chế tạo trang bị", 1);
                dialog2.show(new StringBuffer("Chúc mừng bạn chế tạo thành công! Đạt được").append(new String(nextSkill.def.name)).toString());
                return;
            default:
                return;
        }
    }

    /**
     * Resets controller and settings before the loading screen appears, then loads on the worker
     * thread with state 3.
     */
    public final void startNewGame() {
        MainController.getInstance().reset();
        Settings.getInstance().reset();
        LoadingScreen loading;
        (loading = new LoadingScreen()).start();
        SceneManager.push(loading);
        state = 3;
        pendingResult = 0;
        startThread();
    }

    /**
     * Handles the cancel side of the dialog: the same ids as processState send event 400 where
     * confirm sends 200.
     */
    public final void handleKeyRelease() {
        switch (dialog2.id) {
            case 7:
            case 12:
            case 115:
            case 118:
                if (activeScreen != null) {
                    activeScreen.sendEvent(400, null);
                    return;
                }
                break;
            case 8:
                if (activeScreen != null) {
                    activeScreen.sendEvent(400, null);
                    return;
                }
                break;
            case 20:
                Game.activeMenu.screen.sendEvent(0, null);
                return;
            case 109:
                Game.inventoryMenu.show(PlayerState.defaultTab);
                return;
            case 110:
                if (activeScreen != null) {
                    activeScreen.sendEvent(400, null);
                }
                break;
        }
    }

    public final void handleKeyPress(int key) {
        pushRecord(key, 1);
    }

    /**
     * Resume clears the saved resume data before the worker thread runs state 1, so it cannot be
     * applied twice.
     */
    public final void continueGame() {
        startSession();
        Game.resumeData = null;
        state = 1;
        pendingResult = 0;
        isLocked = true;
        startThread();
    }

    /**
     * animating is set before the thread starts so the drawing side sees the busy state on the
     * first frame.
     */
    private void startThread() {
        animating = true;
        new Thread(this).start();
    }

    public final LoadingScreen startSession() {
        isLocked = true;
        LoadingScreen loading;
        (loading = new LoadingScreen()).start();
        SceneManager.push(loading);
        return loading;
    }

    private void initRandomTables() {
        // 100 rows of 5 offsets: column 0 is an independent value in -20..20, columns 1 to 4 start
        // at a second value and move 1..15 further from zero at each step.
        animTable = new byte[100][5];
        int len = animTable.length;
        for (int idx = 0; idx < len; idx++) {
            animTable[idx][0] = (byte)Game.random(-20, 20);
            byte value = (byte)Game.random(-20, 20);

            for (int j = 1; j < 5; j++) {
                animTable[idx][j] = value;
                // A start of exactly zero is moved in the negative direction.
                if (value > 0) {
                    value += Game.random(1, 15);
                } else {
                    value -= Game.random(1, 15);
                }
            }
        }

        animPalettes = new int[400];

        for (int idx = 0; idx < animPalettes.length; idx++) {
            // Four random values 0..99, one per byte; only the last is masked with 255, and since
            // all are below 256 the shifts do not overlap.
            animPalettes[idx] = (Game.random(0, 99) << 24 | Game.random(0, 99) << 16 | Game.random(0, 99) << 8 | Game.random(0, 99) & 255);
        }
    }

    private void resetState() {
        bottomMargin = 0;
        pendingScreen = null;
        cursorController = new SceneManager2("leave");
    }

    /**
     * Keeps the camera target at least 100 px from the left edge, 130 px from the top and 100 px
     * from the right and bottom of a 320x240 view, clamped to the map bounds.
     */
    public final void updateCamera() {
        if (isMuted) {
            return;
        }

        if (isFollowing) {
            return;
        }

        MapData mapData;
        if ((mapData = Game.map) == null) {
            return;
        }

        PlayerState player;
        if ((player = Game.player) == null) {
            return;
        }

        int targetX = player.x;
        int targetY = player.y;
        // When mounted, the camera follows the mount rather than the player's own position.
        if (player.isMounted()) {
            targetX = player.mount.x;
            targetY = player.mount.y;
        }

        // Example: target at x 150 with cameraX 80 gives dx 70, below 100, so cameraX moves left
        // by 30 to 50.
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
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

        // Distance from the target to the right and bottom view edges.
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
            // The bottom clamp uses height minus 201, not 240, so the lowest camera position
            // differs from the horizontal rule.
            int limitY = mapData.height - 201;
            if (cameraY > limitY) {
                cameraY = limitY;
            }
        }
    }

    public final void initMinimap() {
        isHovering = true;
        fadeLevel = 0;
        fadeCounter = 0;
        fadeTick = 0;
        updateMinimapTitle();
    }

    /**
     * Looks up the current map's title by id in the minimap table; an unknown id falls back to a
     * fixed "unknown" text.
     */
    public final void updateMinimapTitle() {
        int mapId = Game.map.id;
        int length = mapNames.length;

        for (int idx = 0; idx < length; idx++) {
            if (mapNameIds[idx] == mapId) {
                minimapTitle = mapNames[idx];
                return;
            }
        }

        minimapTitle = "Không biết".toCharArray();
    }

    private final void drawEquipPanel(Graphics graphics) {
        fillPanel(graphics, 46, 24, 60, 212, 16313003);
        Tile selected = new Tile((short)Tile.specialIds[fadeState]);
        Tile equippedTile = Game.player.equipment[5];

        // Nine special item rows 20 px apart; an item the player does not own shows name index 9
        // instead of its own.
        for (int row = 0; row < 9; row++) {
            int iconIndex = row;
            if (Game.player.getItemCount((short)Tile.specialIds[row]) == 0) {
                iconIndex = 9;
            }

            if (row == fadeState) {
                drawBox(graphics, 47, 44 + row * 20 - 3, 59, 20);
                graphics.setColor(16766751);
                fontRenderer.draw(graphics, ItemDef.specialNames[iconIndex], 76, 44 + row * 20 + 1, 17);
            } else {
                if (equippedTile != null && Tile.specialIds[row] == equippedTile.getId()) {
                    graphics.drawImage(panelBgImage, 46, 44 + row * 20 - 2, 0);
                }

                graphics.setColor(7828056);
                fontRenderer.draw(graphics, ItemDef.specialNames[iconIndex], 76, 44 + row * 20 + 1, 17);
            }
        }

        int frameWidth = iconFrames[0].getWidth() << 1;
        emblemFrames[0].getHeight();
        iconFrames[0].getHeight();
        portraitFrames[0].getHeight();
        int[] colors = new int[]{2837365, 7756343, 11546147};
        int colorIndex = 0;
        // The frame colour follows the owned item's grade, with grade 1 using index 0; an unowned
        // item uses index 0.
        if (Game.player.getItemCount(selected.getId()) != 0) {
            colorIndex = Game.player.getItem(selected.getId()).grade - 1;
        }

        graphics.setColor(colors[colorIndex]);
        graphics.fillRect(116, 24, frameWidth, 212);
        graphics.setClip(116, 24, frameWidth, 212);
        graphics.drawImage(iconFrames[colorIndex], 116, 24, 0);
        graphics.drawImage(emblemFrames[colorIndex], 116, 24 + iconFrames[0].getHeight(), 0);
        graphics.drawImage(portraitFrames[colorIndex], 116, 236, 36);
        // the right half of the frame is the left half mirrored
        Drawing.drawRegion(graphics, iconFrames[colorIndex], 0, 0, iconFrames[0].getWidth(), iconFrames[0].getHeight(), 2, frameWidth + 116, 24, 24);
        Drawing.drawRegion(graphics, emblemFrames[colorIndex], 0, 0, emblemFrames[0].getWidth(), emblemFrames[0].getHeight(), 2, frameWidth + 116, 24 + iconFrames[0].getHeight(), 24);
        Drawing.drawRegion(graphics, portraitFrames[colorIndex], 0, 0, portraitFrames[0].getWidth(), portraitFrames[0].getHeight(), 2, frameWidth + 116, 236, 40);
        graphics.setClip(0, 0, 320, 240);
        int nameX = 116 + emblemFrames[0].getWidth() + 4;
        int nameY = 24 + iconFrames[0].getHeight();
        if (Game.player.getItemCount(selected.getId()) == 0) {
            graphics.setColor(9023680);
            fontRenderer.draw(graphics, ItemDef.specialNames[9], nameX, nameY, 0);
        } else {
            graphics.setColor(9023680);
            fontRenderer.draw(graphics, ItemDef.specialNames[fadeState], nameX, nameY, 0);
        }

        int statX = 216;
        nameY += 28;
        String[] statNames = new String[]{"Thể lực", "Vũ lực", "Trí lực", "Mị lực"};

        for (int idx = 0; idx < statNames.length; idx++) {
            graphics.setColor(6684559);
            fontRenderer.draw(graphics, statNames[idx], statX, nameY, 0);
            graphics.setColor(14941809);
            if (equipStats == null) {
                fontRenderer.draw(graphics, "???", statX + 30, nameY, 0);
            } else {
                fontRenderer.drawNumber(graphics, equipStats[idx], statX + 30, nameY);
            }

            // Stats are laid out two per row: x alternates by 85 px and y advances 15 px after
            // every second entry.
            nameY += (idx & 1) == 1 ? 15 : 0;
            statX += (idx & 1) == 1 ? 85 : -85;
        }

        graphics.setColor(16121697);
        fontRenderer.draw(graphics, equipName, 134, 164, frameWidth - 30);
        int iconX = 116 + emblemFrames[0].getWidth();
        graphics.drawImage(frameTopImage, iconX, 126, 0);
        graphics.drawImage(glowOverlayImage, iconX + 30, 130, 0);
        drawDescriptions(graphics, itemDescJ, footerChars);
    }

    /**
     * Item descriptions are split on '&': part 0 holds four '|'-separated stat numbers and parts 2
     * onward hold one name per grade, so grade 1 reads part 2.
     */
    private final void loadStatText() {
        ItemDef itemDef = Game.getItemDef((short) Tile.specialIds[fadeState]);
        if (Game.player.getItemCount(itemDef.id) == 0) {
            "???".toCharArray();
            equipName = "???".toCharArray();
            equipStats = null;
        } else {
            Tile tile = Game.player.getItem(itemDef.id);
            String[] statParts;
            (statParts = Drawing.split(new String(itemDef.description), '&'))[1].toCharArray();
            equipName = statParts[2 + tile.grade - 1].toCharArray();
            String[] statValues = Drawing.split(statParts[0], '|');
            equipStats = new byte[4];

            for (int idx = 0; idx < 4; idx++) {
                // Each stat must parse as an integer and is stored as a byte.
                equipStats[idx] = (byte)Integer.parseInt(statValues[idx]);
            }
        }
    }

    private static void drawBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(2425640);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(11868696);
        graphics.drawLine(x, y + 1, x + w - 1, y + 1);
        graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
    }

    private final void handleScroll() {
        if (Game.effect != null) {
            Game.effect.update();
            if (Game.effect.isFinished()) {
                Game.effect = null;
            }
        }

        switch (fadeStep) {
            case 4:
                GameScreen screen = this;
                // Each direction accepts either of two key codes; scrolling moves 10 px per tick.
                if (keyInput.isKeyDown(10) || screen.keyInput.isKeyDown(4)) {
                    screen.scrollX -= 10;
                    if (screen.scrollX < 0) {
                        screen.scrollX = 0;
                    }
                }

                // Horizontal scroll only applies when the minimap is wider than the 320 px screen,
                // and stops 20 px past the last full screen.
                if ((screen.keyInput.isKeyDown(12) || screen.keyInput.isKeyDown(6)) && screen.mapMaxX > 320) {
                    screen.scrollX += 10;
                    if (screen.scrollX > screen.mapMaxX - 320 + 20) {
                        screen.scrollX = screen.mapMaxX - 320 + 20;
                    }
                }

                if (screen.keyInput.isKeyDown(11) || screen.keyInput.isKeyDown(2)) {
                    screen.scrollY -= 10;
                    if (screen.scrollY < 0) {
                        screen.scrollY = 0;
                    }
                }

                if (screen.keyInput.isKeyDown(13) || screen.keyInput.isKeyDown(8)) {
                    // Vertical scroll only applies when the minimap is taller than 240 px and may
                    // go 80 px past the last full screen.
                    if (screen.gridSize > 240) {
                        screen.scrollY += 10;
                        if (screen.scrollY > screen.gridSize - 240 + 80) {
                            screen.scrollY = screen.gridSize - 240 + 80;
                        }
                    }
                }
                return;
            default:
                break;
        }
    }

    private final void loadMinimap() {
        mapFrame = imageLoader.getImage((short)54);
        highlightImage = imageLoader.getImage((short)53);
        hintTextOne = textLoader.getText((short)74);
        codeBuffer = textLoader.getText((short)158);

        try {
            // Minimap file layout: two cell size bytes, a short entry count, then per entry an id,
            // width, height and UTF name; then a short edge count and per edge two shorts and a
            // kind byte.
            DataInputStream stream = Drawing.openResource("/minimap");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            short count = stream.readShort();
            mapNameIds = new short[count];
            hitBoxes = new short[count];
            animFrames2 = new short[count];
            mapNames = new char[count][];

            int idx;
            for (idx = 0; idx < count; idx++) {
                mapNameIds[idx] = stream.readShort();
                short width = stream.readShort();
                short height = stream.readShort();
                mapNames[idx] = stream.readUTF().toCharArray();
                hitBoxes[idx] = width;
                animFrames2[idx] = height;
                // The largest width and height seen set the scroll range, each padded by 20 below.
                if (mapMaxX < width) {
                    mapMaxX = width;
                }

                if (gridSize < height) {
                    gridSize = height;
                }
            }

            mapMaxX += 20;
            gridSize += 20;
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
     * Alpha is a percentage of transparency: 0 gives an opaque overlay (255), 100 a fully clear
     * one (0), e.g. 40 gives 153.
     */
    public final void setOverlay(boolean enabled, int alpha, int color) {
        overlayEnabled = enabled;
        if (enabled) {
            int alphaValue = 255 - alpha * 255 / 100;
            // 19200 pixels equals a 160x120 or similar buffer; color must carry no alpha bits or
            // they mix with the computed alpha.
            overlayPixels = new int[19200];
            int length = overlayPixels.length;

            for (int index = 0; index < length; index++) {
                overlayPixels[index] = alphaValue << 24 | color;
            }
        } else {
            overlayPixels = null;
        }
    }

    private Image background;
    private byte[] rawData;
    private int bottomMargin;
    private ActorSprite focusSprite;
    SceneManager2 activeScreen;
    private boolean isBusy;
    private SceneManager2 pendingScreen;
    private int columnCount;
    SpriteLoader keyInput;
    private int[] valueBuffer = new int[100];
    public String[] textLines;
    private Image arrowImage;
    private Image arrowImage3;
    private Image frameImage;
    private Image bgImage;
    private Image frameImage2;
    public SceneManager2 cursorController;
    private int[] lookupTable = TableStore.getInstance().getTable(tableId);
    private boolean showCursor = true;
    int cameraX;
    int cameraY;
    private boolean isDirty;
    private boolean bannerShown;
    private boolean active3;
    ActorSprite activeSprite;
    private int[] overlayPixels;
    private boolean overlayEnabled;
    public ActorSprite cursorSprite;
    int state = 0;
    private boolean animating;
    private int pendingResult;

    boolean isLocked;
    public long lastTickTime;

    private Image cursorImage;
    short comboCount2;
    private Image centerImage;
    private Image barImage;
    Font fontRenderer;
    private Image barAltImage;
    private Entity[] entityPool;
    int countValue;
    private ImageBank imageLoader;
    private DataRegistry textLoader;
    private int pendingIndex;
    private byte[][] animTable;
    private int[] animPalettes;
    private MenuHandler dialog;
    Dialog dialog2;
    boolean isMuted;
    boolean isFollowing;
    private short[] mapNameIds;
    private char[][] mapNames;
    private short[] hitBoxes;
    private short[] animFrames2;
    private int cellWidth;
    private int cellHeight;
    private short[] edgeFrom;
    private short[] edgeTo;
    private byte[] edgeKinds;
    private char[] hintTextOne;
    private char[] codeBuffer;
    private Image highlightImage;
    private Image mapFrame;
    private int scrollX;
    private int scrollY;
    private int mapMaxX;
    private int gridSize;
    private boolean isHovering;
    char[] minimapTitle;
    private int fadeLevel;
    private int fadeTick;
    private int fadeCounter;
    private int fadeState;
    private Image frameTopImage;
    private Image panelBgImage;
    private Image[] iconFrames;
    private Image[] portraitFrames;
    private Image[] emblemFrames;
    private Image glowOverlayImage;
    private byte[] equipStats;
    private char[] equipName;
    private int fadeStep;
    private char[] footerChars;
    private boolean isSaving;
    private int sortCount;
    private char[] itemDescJ;
    boolean hasBonus;
    private int extraIndexA;
    private int cursorRow;
    private int cursorIndex;
    private Tile currentItem;
    private short slotCost;
    private Tile currentSkill;
    private Tile nextSkill;
    private short[] levelCostsA;
    private short[] levelCostsB;
    private int levelStartA;
    private short[][] levelGrid;
    private int gridStartX;
    private int currentPage;
    private int gridCount;
}
