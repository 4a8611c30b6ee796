package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {
    private int bottomMargin;
    private Image backgroundImage;
    private byte[] rawData;
    private ActorSprite mainSprite;
    private boolean ready;
    KeyInput input;
    private int[] itemSlots = new int[100];
    public String[] labels;
    private int dialogLineIndex;
    private int dialogTick;
    private Image bannerImage;
    private Image arrowImage;
    private Image logoImage;
    private Image lockIcon;
    private Image frameImage;
    private Image panelImage;
    private String[] popupLines;
    public SceneManager2 cursorController;
    private int[] lookupTable = PlayerData.getInstance().getValues(itemType);
    int cameraX;
    int cameraY;
    private boolean animating;
    private boolean bannerShown;
    private boolean bannerDone;
    ActorSprite activeSprite2;
    private boolean isMoving;
    public ActorSprite cursorSprite;
    int state = 0;
    private boolean pendingClose;
    private int pendingResult;
    boolean isLocked;
    public long lastTickTime;
    boolean inEvent;
    private Image cursorImage;
    Image bottomImage;
    char[] labelChars;
    char[] messageText;
    short comboCount2;
    short comboMax;
    boolean firstFrame = true;
    ActorSprite actorList2;
    private Image iconImage2;
    private Image bannerImage2;
    private Image borderImage;
    private Image centerImage;
    boolean bannerIntro = true;
    private ActorSprite bossSprite;
    int hoverIndex;
    int pressIndex;
    int dragStartX;
    SceneManager2 sceneMgr;
    Font digitFont;
    boolean isScripted;
    boolean hasFocus;
    boolean isCameraMoving;
    int destCameraX;
    int destCameraY;
    int camSpeedX;
    int camSpeedY;
    private Image barAltImage;
    private byte[] digitBuffer;
    private int fadeAlpha;
    private byte[] popupDigitStart;
    private Entity[] entityPool;
    private byte[] popupHeights;
    private byte[] flagBytes;
    private byte[] colorBytes;
    private int popupHead = -1;
    private int pendingSlot = -1;
    private int animIndex;
    long cooldownTimer;
    boolean hasPendingTransition;
    Node currentNode;
    int countValue;
    private int scrollOffset = 0;
    ActorManager gameState;
    private int clearColor;
    public ActorSprite[] coinSprites = new ActorSprite[3];
    private DialogBox dialogBox;
    Dialog dialog2;
    boolean isEngaged;
    boolean isPaused;
    boolean isFollowing2;
    String focusedGuid;
    private int retCode;
    CombatState mapRenderer;
    private SceneManager2 pendingScreen;
    private boolean isHovering;
    char[] minimapTitle;
    private int fadeLevel;
    private int fadeTick;
    private int fadeCounter;
    private boolean fadeRunning;
    private int fadeStep;
    boolean isAutoMoving;
    private boolean isSaving;
    private boolean isBlocked;
    private boolean crafting;
    private boolean scriptBlocked;
    public boolean active;
    private boolean hasNotice;
    private int bonusC;
    private ScriptReader bonusScreen;
    private boolean isBonusShown;
    private int dataSize;
    private int dataIndex;
    private int scriptOpcode;
    private int scriptArgA;
    private int scriptArgB;
    private int scriptArgC;
    private int scriptArgD;
    private boolean hasScriptArgs;

    public final void update() {
        switch (state) {
            case 2:
                if (this.labels != null) {
                    if (!this.pendingClose) {
                        closeCurrentScreen();
                    }
                    return;
                }
                this.processKeyEvents();

                PlayerData pdata = PlayerData.getInstance();
                int gold = Game.player.gold;
                // The stored money record is synced to PlayerData first; after that, if money has
                // dropped to the player's gold or below, both are raised to match gold.
                if (Game.getRecord("Tiền hiện có") != pdata.money) {
                    Game.setRecord("Tiền hiện có", pdata.money);
                }
                // Check money
                if (pdata.money <= gold) {
                    pdata.money = gold;
                    Game.setRecord("Tiền hiện có", gold);
                }
                // END check money

                if (this.scriptBlocked) {
                    break;
                }
                if (this.bannerShown) {
                    if (Game.getRecord("GAMEOVER") == 1) {
                        Game.hud.showMenu = false;
                        Game.hud.showMap = false;
                        Game.hud.showHint = false;
                        Game.hud.showStatus = false;
                        SceneManager.clear();
                        Game.menu.close();
                        Game.currentScript = null;
                        Game.menu.open = false;
                        resetGame();
                    }
                    return;
                }
                // Run the pending bonus script until it shows something or ends
                if (hasNotice && !isBonusShown) {
                    // Each record starts with a short that is read and discarded, then an unsigned
                    // opcode byte. The loop stops on the first record that shows something (203 or
                    // 204) and leaves dataIndex on that record, so it is not advanced past it.
                    for (; dataIndex < dataSize;) {
                        bonusScreen.readShort();
                        scriptOpcode = bonusScreen.readByte() & 0xFF;
                        switch (scriptOpcode) {
                            case 200:
                                // Sub-commands 0, 2, 3 and 4 start an auto-move fade with steps 1,
                                // 3, 4 and 2 respectively; the step is not the same as the
                                // sub-command number.
                                switch (bonusScreen.readShort()) {
                                    case 0:
                                        isAutoMoving = true;
                                        fadeStep = 1;
                                        resetState2();
                                        fadeRunning = true;
                                        break;
                                    case 1:
                                        Game.menu.select(0);
                                        initSkillGrid(0);
                                        break;
                                    case 2:
                                        isAutoMoving = true;
                                        fadeStep = 3;
                                        resetState2();
                                        fadeRunning = true;
                                        break;
                                    case 3:
                                        isAutoMoving = true;
                                        fadeStep = 4;
                                        resetState2();
                                        fadeRunning = true;
                                        break;
                                    case 4:
                                        isAutoMoving = true;
                                        fadeStep = 2;
                                        resetState2();
                                        fadeRunning = true;
                                        break;
                                }
                                break;
                            case 201:
                                scriptArgA = bonusScreen.readShort();
                                scriptArgB = bonusScreen.readShort();
                                scriptArgC = bonusScreen.readShort();
                                scriptArgD = bonusScreen.readShort();
                                hasScriptArgs = true;

                                break;
                            case 202:
                                hasScriptArgs = false;
                                scriptArgA = 0;
                                scriptArgB = 0;
                                scriptArgC = 0;
                                scriptArgD = 0;

                                break;
                            case 203:
                                String str = bonusScreen.readString();
                                short delay = bonusScreen.readShort();
                                dialog2.delay = delay;
                                dialog2.show(str);
                                isBonusShown = true;
                                break;
                            case 204:
                                isBonusShown = true;
                                // The long argument is truncated to int.
                                bonusC = (int) bonusScreen.readLong();
                                break;
                        }
                        if (isBonusShown) {
                            break;
                        }
                        dataIndex++;
                    }

                    // The script ran out without showing anything, so the notice, auto-move, fade
                    // and crafting flags are all dropped and any waiting scene manager is
                    // finished.
                    if (!isBonusShown) {

                        hasNotice = false;
                        isAutoMoving = false;
                        fadeRunning = false;
                        crafting = false;
                        if (sceneMgr != null) {
                            sceneMgr.finish(0, null);
                            sceneMgr = null;
                        }
                    }
                }
                /// if CRAFTING
                if (crafting) {
                    if (dialog2.isOpen()) {
                        dialog2.update();
                        return;
                    }
                    updateDialogFlow();
                    return;
                }
                if (!isAutoMoving) {
                    SceneManager.frameCount++;
                }
                // Pending flags are only turned into banner lines when no script is running. Each
                // set bit i of the 64-bit mask selects messages[i]. For example, a mask of 0b101
                // gives the lines for messages[0] and messages[2], in that order.
                boolean cond = Game.currentScript == null || Game.currentScript.isFinished();
                if (cond) {
                    PlayerData.getInstance().update();
                    long v = PlayerData.getInstance().pendingFlags;
                    if (v != 0L) {
                        int n = 0;
                        String[] arr = new String[64];
                        for (int i = 0; i < 64; i++) {
                            if ((v >> i & 1L) != 0L) {
                                arr[n++] = PlayerData.getInstance().messages[i];
                            }
                        }
                        dialogLineIndex = 0;
                        dialogTick = 0;
                        labels = new String[n];
                        System.arraycopy(arr, 0, labels, 0, n);
                    }
                }

                // This assumes all three coin sprites are non-null; an empty slot here throws.
                for (int i = 0, len = coinSprites.length; i < len; i++) {
                    coinSprites[i].animate();
                }
                if (inEvent) {
                    gameState.refresh();
                    updateScene();
                    if (!bannerIntro) {
                        if (!input.isPressed(14) && !input.isPressed(5)) {
                            input.keys = 0;
                            return;
                        }
                        input.keys = 0;
                        // A dragStartX of zero leaves the event open. A value inside messageText
                        // (below length - 1) only moves the hover index. Any larger value finishes
                        // the event and releases the actor's resource, except for resource id 68,
                        // which is kept loaded.
                        if (dragStartX != 0) {
                            if (dragStartX < messageText.length - 1) {
                                hoverIndex = dragStartX;
                                return;
                            }
                            sceneMgr.finish(0, null);
                            if (actorList2 != null && actorList2.resource != null && actorList2.resource.id != 68) {
                                ResourceFactory.getInstance().release(actorList2.resource);
                                actorList2.image = null;
                            }
                            // This dereferences actorList2 without the null check used just above,
                            // so it must be set whenever an event finishes.
                            actorList2.resource = null;
                            inEvent = false;
                            comboCount2 = 0;
                            firstFrame = true;
                            hoverIndex = dragStartX;
                            pressIndex = 0;
                        }
                    }
                    return;
                }
                if (isCameraMoving) {
                    if (cameraX == destCameraX && cameraY == destCameraY) {
                        isCameraMoving = false;
                        if (sceneMgr != null) {
                            sceneMgr.finish(0, null);
                            sceneMgr = null;
                        }
                    } else {
                        if (cameraX != destCameraX) {
                            // The camera steps by camSpeed until it is within 15 pixels of the
                            // target and then snaps to it. The speeds must point toward the
                            // target, or the axis never converges.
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
                    gameState.refresh();
                    updateScene();
                    return;
                }
                if (isAutoMoving) {
                    if (dialog2.isOpen()) {
                        dialog2.update();
                        return;
                    }
                    updateDialogFlow();
                    return;
                }
                //dialog2 process
                if (dialog2.isOpen()) {
                    Game.world.update();
                    Game.effects.update();
                    Game.particles.update();

                    dialog2.update();
                    return;
                }
                // END dialog2 process
                if (!dialogBox.isShowing() && !isBlocked) {
                    if (!pendingClose) {
                        closeCurrentScreen();
                    }
                    // Start the scheduled script once its delay has run out
                    if (bottomMargin != 0) {
                        bottomMargin--;
                        if (bottomMargin <= 0 && pendingScreen != null) {
                            Game.currentScript = null;
                            pendingScreen.reset();
                            Game.currentScript = pendingScreen;
                            pendingScreen = null;
                            Game.currentScript.start();
                        }
                    }
                    updateScene();

                    boolean cond2, cond3;
                    // lastTickTime is stamped with the scene time when no script has ever stamped
                    // it, or whenever the current script has finished.
                    if ((cond3 = ((cond2 = lastTickTime == 0L) && Game.currentScript == null))
                            || (Game.currentScript != null && Game.currentScript.isFinished())) {
                        lastTickTime = SceneManager.time;
                    }

                    // Age the popups and unlink the expired ones
                    if (popupHead >= 0) {
                        int idx = popupHead;
                        while (idx >= 0) {
                            // Popups form a doubly linked list threaded through the pool:
                            // flagBytes holds the next index and colorBytes the previous one, with
                            // -1 ending either direction. Next is read before the entry is cleared
                            // so the walk can continue past a removed node.
                            popupHeights[idx]++;
                            byte next = flagBytes[idx];
                            // A popup lives for 8 ticks of this loop; on the eighth increment it
                            // is unlinked and its five digit cells in digitBuffer are zeroed.
                            if (popupHeights[idx] >= 8) {
                                entityPool[idx] = null;
                                byte start = popupDigitStart[idx];
                                for (int k = 0; k < 5; k++) {
                                    digitBuffer[start + k] = 0;
                                }
                                byte prev = colorBytes[idx];
                                flagBytes[idx] = -1;
                                colorBytes[idx] = -1;
                                popupHeights[idx] = 0;
                                // fadeAlpha counts live popups; when the last one expires
                                // pendingSlot returns to -1.
                                fadeAlpha--;
                                if (fadeAlpha == 0) {
                                    pendingSlot = -1;
                                }
                                // Removing the head moves popupHead to the successor and clears
                                // that node's back link; idx jumps straight to next so the
                                // successor is still aged this tick.
                                if (popupHead == idx) {
                                    popupHead = next;
                                    if (next >= 0) {
                                        colorBytes[next] = -1;
                                    }
                                    idx = next;
                                    continue;
                                }
                                // Removing a middle node joins its predecessor to its successor in
                                // both directions. The predecessor index is read before
                                // colorBytes[idx] is overwritten with -1.
                                flagBytes[prev] = next;
                                if (next >= 0) {
                                    colorBytes[next] = prev;
                                }
                            }
                            idx = next;
                        }
                    }

                    // Update camera
                    TileMap map;
                    if (!isPaused && isFollowing2 && (map = Game.tileMap) != null) {
                        Entity target;
                        if ((target = ActorManager.getInstance().find(focusedGuid)) == null) {
                            isFollowing2 = false;
                        } else {
                            int destX = target.x;
                            int destY = target.y;
                            if (target.hasParent()) {
                                destX = target.parent.x;
                                destY = target.parent.y;
                            }
                            // The followed entity, or its parent if it has one, is kept at least
                            // 100 pixels from the left edge and 130 from the top of the 320x240
                            // view. Both are clamped at zero.
                            int dx = destX - cameraX;
                            int dy = destY - cameraY;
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
                            // dx and dy are turned into distances from the right and bottom edges,
                            // which need 100 pixels each. The maximum scroll is width - 320 and
                            // height - 201. For example, a map 800 wide clamps cameraX at 480.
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

                    gameState.process();
                    // Each update takes 100 off the cooldown. At zero, a waiting scene manager of
                    // type 42 is finished.
                    if (cooldownTimer != 0L) {
                        cooldownTimer -= 100L;
                        if (cooldownTimer <= 0L) {
                            cooldownTimer = 0L;
                            if (sceneMgr != null && sceneMgr.type == 42) {
                                sceneMgr.finish(0, null);
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    public final void run() {
        try {
            // This is the loader thread. It runs one step per pass, chosen by pendingResult, until
            // a step clears pendingClose. State 1 is a new game, state 3 a load, and state 4 a
            // save.
            while (pendingClose) {
                LoadingScreen.interrupted = false;
                switch (state) {
                    case 1: {
                        switch (pendingResult) {
                            case 0:
                                SceneManager.init();
                                active = false;
                                initRandomTables();
                                DialogBox.clearAll();
                                dialogBox.reset();

                                break;
                            case 1:
                                loadResources();
                                resetState();
                                active = false;
                                break;
                            case 2:
                                Game.currentScript = new SceneManager2("C1005");

                                break;
                            default:
                                closeCurrentScreen();
                                // Past the last step, the loop keeps cycling while a script is
                                // still set in state 1, calling closeCurrentScreen each pass until
                                // that clears it.
                                if (Game.currentScript != null && state == 1) {
                                    break;
                                }
                                pendingClose = false;
                                break;
                        }
                        pendingResult++;
                    }
                    break;
                    case 3: {
                        try {
                            switch (pendingResult) {
                                case 1:

                                    isEngaged = false;
                                    mapRenderer = null;
                                    Game.currentScript = null;

                                    loadResources();
                                    initRandomTables();
                                    resetState();
                                    break;
                                case 2:
                                    if (Game.player == null) {
                                        SaveSlot player = new SaveSlot();
                                        player.name = "Văn Thanh Hòe";
                                        Game.player = player;
                                        player.loadFile("role1.dat");
                                        player.level = 1;
                                        player.init();
                                    }
                                    break;
                                case 3:
                                    resetState3();
                                    // The save layout read here must mirror the writer: a short
                                    // id, an int for gold, the title as UTF, then each subsystem
                                    // in this fixed order. Reordering either side corrupts the
                                    // load.
                                    ByteArrayInputStream byteStream = new ByteArrayInputStream(Game.saveBytes);
                                    DataInputStream din = new DataInputStream(byteStream);

                                    din.readShort();
                                    din.readInt();
                                    minimapTitle = din.readUTF().toCharArray();

                                    gameState.load(din);

                                    Game.tileMap.load(din);

                                    initMinimap();

                                    Game.player.load(din);

                                    MainController.getInstance().load(din);
                                    Game.load(din);
                                    PlayerData.getInstance().load(din);
                                    Settings.getInstance().load(din);

                                    if (din.readBoolean()) {
                                        String mapName = din.readUTF(); // mapName
                                        sceneMgr = new SceneManager2(mapName);
                                        sceneMgr.position = din.readInt();
                                    }

                                    Game.player.direction = din.readShort();
                                    // The stored scripted flag is read only to keep the stream
                                    // aligned; it is always reset to false.
                                    isScripted = din.readBoolean();
                                    isScripted = false;

                                    hasFocus = din.readBoolean();
                                    setMode(din.readInt(), din.readBoolean(), din.readInt(), din.readInt());
                                    Tile.showGrid = din.readBoolean();
                                    Game.player.refresh();
                                    loadFlagTable(din);
                                    loadState(din);
                                    Game.menu.refresh();

                                    MainController.getInstance().apply();
                                    break;
                                case 4:
                                    isAutoMoving = false;
                                    state = 2;
                                    SceneManager.clear();
                                    isPaused = false;
                                    isFollowing2 = false;
                                    isCameraMoving = false;
                                    updateCamera();
                                    MainController.getInstance().apply();
                                    Game.setRecord("saveStatus", 1);
                                    handleCommand(0);
                                    pendingClose = false;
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
                        }
                        pendingResult++;
                    }
                    break;
                    case 4: {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        try {
                            dos.writeShort(Game.player.getId());
                            dos.writeInt(Game.player.gold);
                            String str = new String(minimapTitle);
                            dos.writeUTF(str);
                            saveState(dos);
                            Game.writeSave(bos.toByteArray());

                            dos.close();
                            bos.close();
                            // The save thread sleeps one second before it returns to normal play.
                            Thread.sleep(1000L);
                        } catch (Exception ex) {
                        }
                        dialogBox.reset();
                        state = 2;
                        isSaving = false;
                        pendingClose = false;
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void drawDialog(Graphics g) {
        if (labels == null) {
            return;
        }
        // The banner slides in through these y positions, one per tick. Text and the arrow appear
        // only once dialogTick passes the last entry, and each line stays up until the tick
        // reaches 20.
        int[] yPos = {-30, 17, 110, 100, 110, 108};
        int idx = dialogTick;
        if (idx < yPos.length) {
            g.drawImage(bannerImage, 160, yPos[idx], 24);
            Drawing.drawRegion(g, bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 2, 160, yPos[idx], 0);
        } else {
            g.drawImage(bannerImage, 160, yPos[yPos.length - 1], 24);
            Drawing.drawRegion(g, bannerImage, 0, 0, bannerImage.getWidth(), bannerImage.getHeight(), 2, 160, yPos[yPos.length - 1], 0);
            g.setColor(0xFFF58D);
            digitFont.drawString(g, labels[dialogLineIndex], 160, yPos[yPos.length - 1] + 30, 17);
            g.drawImage(arrowImage, 160, yPos[yPos.length - 1] + 14, 1 | 32);
        }
        int confirm = 0;
        if (dialogTick >= 20) {
            confirm = 1;
        }
        dialogTick++;
        if (confirm != 0) {
            // After the last line, the banner is cleared and keys are dropped so the confirm press
            // does not carry over into the game.
            if (dialogLineIndex < labels.length - 1) {
                dialogTick = 0;
                dialogLineIndex++;
            } else {
                input.keys = 0;
                labels = null;
            }
        }
    }

    public final void scheduleScreen(String sceneName, int delay, boolean flag) {
        // Passing false cancels any scheduled script; the name and delay are ignored.
        if (!flag) {
            bottomMargin = 0;
            pendingScreen = null;
            return;
        }
        bottomMargin = delay * 10;
        pendingScreen = new SceneManager2(sceneName);
    }

    private void closeCurrentScreen() {
        SceneManager2 script;
        if ((script = Game.currentScript) == null) {
            return;
        }
        // A finished script is released. sceneMgr is cleared too if it points at that same script,
        // along with any engaged combat state.
        if (script.isFinished()) {
            if (sceneMgr == Game.currentScript) {
                sceneMgr = null;
            }
            Game.currentScript = null;

            if (mapRenderer != null) {
                mapRenderer = null;
                isEngaged = false;
            }
            return;
        }
        // An unfinished script is started only when canRun allows it; this is checked again on
        // each call.
        handleCommand(0);
        if (!script.canRun()) {
            return;
        }
        script.start();
    }

    private void updateScene() {
        if (Game.player != null) {
            Game.player.update();
        }
        Game.world.update();
        gameState.prepare();

        for (int i = 0; i < gameState.count; i++) {
            gameState.actors[i].update();
        }

        Game.effects.update();
        gameState.refresh();
        Game.particles.update();

        // A pending transition resumes the waiting node with countValue only after no script is
        // running.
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

    public final void requestAction(int action) {
        if (isSaving || isLocked) {
            return;
        }
        // Actions are dropped while saving or locked, and while the banner is shown but not yet
        // done.
        if (bannerShown && !bannerDone) {
            return;
        }
        pushRecord(action, 0);
    }

    public final SceneManager2 getActiveScreen() {
        return sceneMgr;
    }

    /**
     * This returns to the main menu. Game.menu is set to null, so callers must not use it
     * afterwards.
     */
    private static void resetGame() {
        if (Game.hud != null) {
            Game.hud.showMenu = false;
            Game.hud.showMap = false;
            Game.hud.showHint = false;
            Game.hud.showStatus = false;
        }
        SceneManager.clear();
        Game.menu = null;
        Game.currentScript = null;
        MainMenuCanvas menu = new MainMenuCanvas();
        SceneManager.setScreen(menu);
        menu.show();
    }
}
