package com.fs.arpg;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements MessageBoxListener, Runnable {
    private int frameCount;
    private Image titleImage;
    private byte[] mapData;
    private Entity focusEntity;
    private int viewX;
    private int viewY;
    KeyInput keyInput;
    // Queued key events: (keyCode << 16) | type, type 0 being a press.
    private int[] keyQueue = new int[100];
    private int keyQueueStart;
    private int keyQueueSize;
    public String[] menuLabels;
    private Image menuImage;
    private Image panelImage;
    private Image iconImage;
    private Image frameImage;
    private String[] optionNames;
    public ScreenHost mainHost;
    private int catalogCategory;
    private int catalogTop;
    private int catalogSelection;
    private int[] catalogEntries = CatalogData.getInstance().entriesOf(catalogCategory);
    private boolean choosingCategory = true;
    int offsetX;
    int offsetY;
    private boolean playerDead;
    private boolean gameOverShown;
    private boolean paused;
    Entity targetEntity;
    private boolean showingSplash;
    private Image splashImage;
    private int[] splashPixels;
    private int splashMinTicks = 34;
    public Entity leaderEntity;
    private int shakeTicks;
    public long startTime;
    boolean directInput;
    private Image shadowImage;
    Image screenBuffer;
    char[] hintText;
    short hintId;
    private Entity talkEntity;
    ScreenHost returnHost;
    TextFont font;
    boolean inputBlocked;
    int stepCount;
    long lastTick;
    GameWorld world;
    private EventRunner eventRunner;
    private TextTable textTable;
    private int splashTicks;
    private PopupMenu popupMenu;
    MessageBox messageBox;
    boolean waitingForClose;
    boolean menuLocked;
    boolean showingStory;
    char[] storyText;
    int storyPageStart;
    int storyPageLength;
    boolean storyFinished;
    int storyFade;
    boolean waitingForRelease;
    private int cardIndex;
    private boolean enchantSwapped;
    private Item[] enchantItems;
    private int enchantSelection;
    private int enchantTop;
    private boolean inSubmenu;
    private int menuPage;
    private int bagCategory;
    private int bagSelection;
    private int bagTopRow;
    private Item[] bagItems;
    private Item selectedItem;
    private boolean choosingBagCategory;
    private int bagCategoryCount;
    boolean menuOpen;
    private int[] systemOptions;
    private int systemSelection;
    private int systemPage;
    private boolean systemBusy;
    private int helpScroll;
    private int helpHeight;
    private boolean detailAvailable;
    private boolean browsingMainQuests;
    private boolean browsingSideQuests;
    private int questTab;
    private int sideQuestSelection;
    private int sideQuestTop;
    private int mainQuestSelection;
    private int mainQuestTop;
    private Quest[] sideQuests;
    private Quest[] mainQuests;
    private boolean viewingQuest;
    private boolean viewingQuestDetail;
    private Quest selectedQuest;
    boolean itemActionMenu;
    private int actionCount;
    private int actionSelection;
    private char[] actionLabels;
    private int[] actionIds;
    private int actionMenuWidth;
    private int actionMenuHeight;
    private boolean shopOpen;
    boolean shopVisible;
    private short[] shopEntries;
    private short[] shopStock;
    private boolean choosingQuantity;
    private int quantity;
    private int maxQuantity;
    private boolean quantityChanged;
    private boolean quantityDecreased;
    private int shopTopRow;
    private int shopSelection;
    private Item shopItem;
    private short shopGoodsId;
    private char[] shopNameText;
    private char[] shopDescText;
    private boolean forgeOpen;
    private Item forgeRecipe;
    private Item forgeResult;
    private int forgeCost;
    private boolean forgeLeftPressed;
    private boolean forgeRightPressed;
    private short[][] forgeTable;
    private int forgeColumn;
    private int forgeRow;
    private boolean forgeReady;
    private boolean forgeCanBuyMaterials;
    private int materialPrice;
    private String missingMaterial;
    private boolean pendingDismiss;
    public boolean saveDisabled;
    private boolean tutorialMode;
    private int tutorialKey;
    private boolean tutorialPromptShown;
    private int tutorialStep;
    private int tutorialStage;

    /**
     * Drains every queued key event on the calling thread and dispatches it to whichever screen
     * state currently owns input. Synchronized, so events queued from another thread cannot be
     * added while the queue is being read and then cleared.
     */
    private synchronized void processKeyQueue() {
        // Walks keyQueueSize entries starting from slot 0. The loop ends only when the index
        // equals keyQueueSize exactly, so the size must never exceed the number of queued events.
        for (int index = 0; index != keyQueueSize; index++) {
            // Wraps the read index back to slot 0 once it passes the end of the 100-slot array.
            if (index >= this.keyQueue.length) {
                index = 0;
            }
            // The arithmetic shift restores negative key codes from the upper 16 bits. For
            // example, (-7 << 16) | 0 shifted right by 16 gives -7 again.
            int keyCode = this.keyQueue[index] >> 16;
            // A type of 0 in the lower 16 bits marks a press; any other type falls through to the
            // release handling further down.
            if ((this.keyQueue[index] & 0xffff) == 0) {
                int code = keyCode;
                GameScreen screen = this;
                // The states are checked in priority order: a pending dismiss, game over, waiting
                // for a close, the story, the splash, and then normal play. Only the first state
                // that matches sees the key.
                if (pendingDismiss) {
                    GameScreen handler = screen;
                    // Any key press dismisses here. The splash pixel buffer is dropped before the
                    // host is notified.
                    screen.splashPixels = null;
                    handler.pendingDismiss = false;
                    handler.returnHost.onResult(0, null);
                } else if (screen.playerDead && screen.gameOverShown) {
                    if (code == -7) {
                        Game.trackEvent("GAMEOVER", 1);
                    }
                } else if (screen.waitingForClose) {
                    int key = code;
                    GameScreen handler = screen;
                    // While waiting for a close, only key -7 hands control back to the host; every
                    // other key is ignored.
                    if (key == -7) {
                        handler.waitingForClose = false;
                        handler.returnHost.resume();
                    }
                } else if (screen.showingStory) {
                    int key = code;
                    GameScreen handler = screen;
                    // In the story view only key -5 and digit '5' (53) advance the text. Once
                    // storyFinished is set, further presses are ignored.
                    switch (key) {
                        case -5:
                        case 53:
                            if (!handler.storyFinished) {
                                int position;
                                // If the current page ends on the last character of the text, the
                                // story is complete and storyFade starts at 255.
                                if ((position = handler.storyPageStart + handler.storyPageLength) == handler.storyText.length - 1) {
                                    handler.storyFinished = true;
                                    handler.storyFade = 255;
                                    break;
                                }
                                // '$' separates the pages of the story text
                                if (handler.storyText[position] != '$') {
                                    int length = handler.storyText.length;
                                    for (int pos = position; pos < length; pos++) {
                                        // The scan also stops on the last character, so the final
                                        // page needs no closing '$'.
                                        if (handler.storyText[pos] == '$' || pos == length - 1) {
                                            handler.storyPageLength = pos - handler.storyPageStart;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Skips past the '$' separator to the first character of the next
                                // page. The length is reset to 0 so the next press measures that
                                // page.
                                handler.storyPageStart += handler.storyPageLength + 1;
                                handler.storyPageLength = 0;
                                // Running past the end of the text also finishes the story.
                                if (handler.storyPageStart >= handler.storyText.length) {
                                    handler.storyFinished = true;
                                    handler.storyFade = 255;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (screen.showingSplash) {
                    int key = code;
                    GameScreen handler = screen;
                    // The splash can only be skipped after splashMinTicks ticks, which is 34 by
                    // default. This keeps a press held from an earlier screen from skipping it at
                    // once.
                    if ((key == -5 || key == 53) && handler.splashTicks > handler.splashMinTicks) {
                        handler.showingSplash = false;
                        // Drops both splash images before the host restarts, so they can be
                        // reclaimed.
                        handler.splashImage = null;
                        handler.splashPixels = null;
                        handler.returnHost.reset();
                        handler.returnHost.begin();
                    }
                } else {
                    // In tutorial mode, every key is swallowed unless it matches the action the
                    // current tutorial step asks for. Only a matching key continues to normal
                    // handling below.
                    if (screen.tutorialMode) {
                        int key = code;
                        GameScreen handler = screen;
                        // non-zero: the key is swallowed by the tutorial
                        int blocked;
                        // Key -7 is always swallowed in tutorial mode; at stage 204 that includes
                        // the tutorialKey 12 check, so that step cannot complete here.
                        if (key != -7) {
                            switch (handler.tutorialStage) {
                                // Stage 203 is a message step. Key -5 or '5' closes the message
                                // and advances the step, but the key itself is still swallowed.
                                case 203:
                                    if (key != -5 && key != 53) {
                                        blocked = 1;
                                        break;
                                    }
                                    handler.messageBox.close();
                                    handler.tutorialPromptShown = false;
                                    handler.tutorialStep++;
                                    blocked = 1;
                                    break;
                                case 204:
                                    // Stage 204 waits for one particular key, chosen by
                                    // tutorialKey. Values 0 to 3 map to the four directions, each
                                    // with its digit twin ('2', '8', '4', '6'), and 10 and 11
                                    // accept the confirm keys.
                                    if (handler.tutorialKey == 0 && (key == -1 || key == 50)) {
                                        // Replacing the queue array discards the slots of events
                                        // still queued behind this one, so the tutorial step is
                                        // not completed twice by repeated presses. The matching
                                        // key itself is passed on (blocked = 0), so the player
                                        // still moves or acts.
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 1 && (key == -2 || key == 56)) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 2 && (key == -3 || key == 52)) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 3 && (key == -4 || key == 54)) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 10 && (key == -5 || key == 53 || key == -6)) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 11 && (key == -5 || key == 53 || key == -6)) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
                                        blocked = 0;
                                        break;
                                    }
                                    if (handler.tutorialKey == 12 && key == -7) {
                                        handler.keyQueue = new int[100];
                                        handler.tutorialPromptShown = false;
                                        handler.tutorialStep++;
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
                        // A swallowed key skips all further dispatch for this event. The loop
                        // still advances to the next one.
                        if (blocked != 0) {
                            continue;
                        }
                    }
                    // In direct-input mode, each press replaces the pressed state with only this
                    // key.
                    if (screen.directInput) {
                        screen.keyInput.clear();
                        screen.keyInput.press(code);
                    } else if (screen.shopOpen) {
                        int key = code;
                        GameScreen handler = screen;
                        // The shop has two levels. On the outer level -7 leaves the shop, the
                        // confirm and down keys enter the item grid, and the left and right keys
                        // switch between buying and selling.
                        if (!screen.inSubmenu) {
                            switch (key) {
                                case -7:
                                    handler.shopOpen = false;
                                    handler.shopVisible = false;
                                    if (handler.returnHost != null) {
                                        // Result code 100 tells the host that the shop was closed.
                                        handler.returnHost.onResult(100, null);
                                    }
                                    break;
                                case -6:
                                case -5:
                                case -2:
                                case 53:
                                case 56:
                                    {
                                        handler.inSubmenu = true;
                                        handler.shopNameText = null;
                                        handler.shopDescText = null;
                                        handler.refreshShopView();
                                        break;
                                    }
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    {
                                        // page 8 is buying, page 9 selling
                                        if (handler.menuPage == 8) {
                                            handler.menuPage = 9;
                                            handler.loadSellList();
                                        } else {
                                            handler.menuPage = 8;
                                            handler.loadShopList(handler.shopStock);
                                        }
                                        handler.shopSelection = 0;
                                        handler.shopTopRow = 0;
                                        handler.shopNameText = null;
                                        handler.shopDescText = null;
                                        handler.refreshShopView();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (handler.popupMenu.isOpen()) {
                            handler.popupMenu.handleKey(key);
                        } else if (handler.choosingQuantity) {
                            GameScreen view = handler;
                            switch (key) {
                                case -7:
                                    view.choosingQuantity = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    view.choosingQuantity = false;
                                    // A quantity of 0 closes the picker and does nothing else.
                                    if (view.quantity != 0) {
                                        if (view.menuPage == 8) {
                                            GameScreen page = view;
                                            ItemInfo info = Game.itemInfo(view.shopGoodsId);
                                            // Total price is quantity times the unit price. For
                                            // example, 5 items at 200 each cost 1000, which must
                                            // not exceed the player's gold.
                                            int cost = page.quantity * info.price();
                                            Player player = Game.player;
                                            if (cost > player.gold) {
                                                page.showNotEnoughGold();
                                                break;
                                            }
                                            // Gold is deducted before the item is added. The game
                                            // is saved right after the purchase, once the view and
                                            // HUD have been refreshed.
                                            player.gold -= cost;
                                            player.addItem(page.shopGoodsId, page.quantity);
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer())
                                                    .append("V\u1eadt ph\u1ea9m mua s\u1eafm th\u00e0nh c\u00f4ng, ti\u00eau hao");
                                            buffer.append(cost);
                                            buffer.append("Kim");
                                            page.messageBox.showText(buffer.toString().toCharArray());
                                            page.refreshShopView();
                                            Game.hud.refresh();
                                            SaveManager.getInstance().save();
                                            break;
                                        }
                                        // Confirmations set messageBox.mode before calling
                                        // confirm; the mode identifies which action the answer
                                        // applies to. Mode 5 is used for selling.
                                        view.messageBox.mode = 5;
                                        view.messageBox.confirm("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                .toCharArray());
                                    }
                                    break;
                                case -4:
                                case 54:
                                    view.quantityDecreased = false;
                                    if (view.menuPage == 9) {
                                        // When selling, the quantity is capped by how many of the
                                        // item the player holds. When buying, it is capped by
                                        // maxQuantity.
                                        if (view.quantity < view.shopItem.count) {
                                            view.quantity++;
                                            view.updateQuantityText();
                                            view.quantityChanged = true;
                                        }
                                        break;
                                    }
                                    if (view.quantity < view.maxQuantity) {
                                        view.quantity++;
                                        view.updateQuantityText();
                                        view.quantityChanged = true;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    // quantityDecreased records the direction of the last change,
                                    // and quantityChanged records that a change happened.
                                    view.quantityDecreased = true;
                                    if (view.quantity > 0) {
                                        view.quantity--;
                                        view.updateQuantityText();
                                        view.quantityChanged = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (handler.messageBox.isVisible()) {
                            handler.messageBox.handleKey(key);
                        } else {
                            GameScreen view = handler;
                            switch (key) {
                                case -7:
                                    view.inSubmenu = false;
                                    view.shopNameText = null;
                                    view.shopDescText = null;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    {
                                        if (view.menuPage == 9) {
                                            if (view.shopItem != null) {
                                                // Items of level 3 or above are refused for sale.
                                                if (view.shopItem.info.level >= 3) {
                                                    view.messageBox.showMessage(new StringBuffer().append(view.shopItem.info.displayName())
                                                            .append("V\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 b\u00e1n \u0111i.")
                                                            .toString());
                                                    break;
                                                }
                                                // A stack of more than one opens the quantity
                                                // picker, preset to sell the whole stack. A single
                                                // item goes straight to the confirmation.
                                                if (view.shopItem.count > 1) {
                                                    view.choosingQuantity = true;
                                                    view.quantity = view.shopItem.count;
                                                    view.updateQuantityText();
                                                    break;
                                                }
                                                view.messageBox.mode = 5;
                                                view.messageBox.confirm("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                        .toCharArray());
                                            }
                                            break;
                                        }
                                        // goods 13 and 14 may only be bought three times
                                        if (view.shopGoodsId == 13 && Item.firstOfferPurchases >= 3 || view.shopGoodsId == 14 && Item.secondOfferPurchases >= 3) {
                                            view.messageBox.showMessage("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 mua s\u1eafm 3 l\u1ea7n, b\u1ea1n \u0111\u00e3 mua ba l\u01b0\u1ee3t, kh\u00f4ng th\u1ec3 mua n\u1eefa.");
                                            break;
                                        }
                                        Item owned;
                                        // If the player already owns an item of kind 1 to 5, a
                                        // message is shown and the purchase stops. These kinds are
                                        // also limited to a quantity of 1 below.
                                        if ((owned = Game.player.findItem(view.shopGoodsId)) != null && owned.info.kind > 0 && owned.info.kind <= 5) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("\u0110\u00e3 mua").append(owned.info.name);
                                            view.messageBox.showMessage(buffer.toString());
                                            break;
                                        }
                                        GameScreen page = view;
                                        // The goods ids 13, 14, 15, 16, 115 and 125 are bought one
                                        // at a time through a priced confirmation (mode 113)
                                        // instead of the quantity picker.
                                        if ((view.shopGoodsId != 13 && page.shopGoodsId != 14 && page.shopGoodsId != 15 && page.shopGoodsId != 16
                                                && page.shopGoodsId != 115 && page.shopGoodsId != 125 ? 0 : 1) != 0) {
                                            StringBuffer buffer = new StringBuffer();
                                            ItemInfo info = Game.itemInfo(view.shopGoodsId);
                                            buffer.append("Mua s\u1eafm");
                                            buffer.append(info.name);
                                            buffer.append("C\u1ea7n ti\u00eau hao");
                                            buffer.append(info.price());
                                            buffer.append(", x\u00e1c nh\u1eadn mua s\u1eafm");
                                            view.messageBox.mode = 113;
                                            view.messageBox.confirm(buffer.toString().toCharArray());
                                            break;
                                        }
                                        ItemInfo info;
                                        // Kinds 1 to 5 can be bought one at a time at most;
                                        // everything else up to 1000 at once.
                                        if ((info = Game.itemInfo(view.shopGoodsId)).kind > 0 && info.kind <= 5) {
                                            view.maxQuantity = 1;
                                        } else {
                                            view.maxQuantity = 1000;
                                        }
                                        view.choosingQuantity = true;
                                        view.quantity = 1;
                                        view.updateQuantityText();
                                        break;
                                    }
                                case -4:
                                case 54:
                                    if (view.shopSelection < view.shopEntries.length - 1) {
                                        view.shopSelection++;
                                        // The shop grid is 6 entries per row, with two rows in
                                        // view. For example, moving to selection 12 (row 2) while
                                        // the top row is 0 gives 2 - 0 >= 2, so the view scrolls
                                        // down one row.
                                        if (view.shopSelection / 6 - view.shopTopRow >= 2) {
                                            view.shopTopRow++;
                                        }
                                        view.refreshShopView();
                                    }
                                    break;
                                case -3:
                                case 52:
                                    {
                                        // Stops at the very first entry instead of going below 0.
                                        if (view.shopTopRow == 0 && view.shopSelection == 0) {
                                            break;
                                        }
                                        view.shopSelection--;
                                        // Moving above the first visible row scrolls the view up
                                        // one row.
                                        if (view.shopSelection < view.shopTopRow * 6) {
                                            view.shopTopRow--;
                                        }
                                        view.refreshShopView();
                                        break;
                                    }
                                case -2:
                                case 56:
                                    {
                                        // Moving down a row jumps 6 entries, or to the last entry
                                        // when fewer than 7 remain, so the selection never passes
                                        // the end of the list.
                                        if (view.shopEntries.length - view.shopSelection > 6) {
                                            view.shopSelection += 6;
                                        } else {
                                            view.shopSelection = view.shopEntries.length - 1;
                                        }
                                        if (view.shopSelection / 6 - view.shopTopRow >= 2) {
                                            view.shopTopRow++;
                                        }
                                        view.refreshShopView();
                                        break;
                                    }
                                case -1:
                                case 50:
                                    {
                                        // Moving up from the first entry leaves the grid and
                                        // returns to the buy/sell tab level.
                                        if (view.shopSelection == 0) {
                                            view.inSubmenu = false;
                                            view.shopNameText = null;
                                            view.shopDescText = null;
                                            break;
                                        }
                                        // Within the first row, moving up snaps to entry 0.
                                        if (view.shopSelection < 6) {
                                            view.shopSelection = 0;
                                            view.refreshShopView();
                                            break;
                                        }
                                        view.shopSelection -= 6;
                                        if (view.shopSelection < view.shopTopRow * 6) {
                                            view.shopTopRow--;
                                        }
                                        view.refreshShopView();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    } else if (screen.messageBox.isVisible()) {
                        screen.keyInput.clear();
                        screen.keyInput.press(code);
                    } else if (screen.popupMenu != null && screen.popupMenu.isOpen()) {
                        screen.popupMenu.handleKey(code);
                    } else if (screen.forgeOpen) {
                        int key = code;
                        GameScreen handler = screen;
                        switch (key) {
                            case -7:
                                handler.closeForge();
                                handler.forgeOpen = false;
                                if (handler.returnHost != null) {
                                    handler.returnHost.onResult(0, null);
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                {
                                    // A fresh Item is built from the recipe id at the current row
                                    // and column. selectForgeRecipe refreshes the forge state from
                                    // it, including forgeReady, missingMaterial,
                                    // forgeCanBuyMaterials and forgeCost.
                                    handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                    if (!handler.forgeReady) {
                                        // Failure reasons are checked in order: a named missing
                                        // material, then missing materials with no purchase
                                        // option, then too little gold for the forge cost.
                                        if (handler.missingMaterial != null) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("Thi\u1ebfu khuy\u1ebft {")
                                                    .append(handler.missingMaterial).append("} kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            handler.messageBox.showMessage(buffer.toString());
                                            break;
                                        }
                                        if (handler.missingMaterial == null && !handler.forgeCanBuyMaterials) {
                                            handler.messageBox.showMessage("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            break;
                                        }
                                        if (Game.player.gold < handler.forgeCost) {
                                            handler.showNotEnoughGold();
                                            break;
                                        }
                                        // When the missing materials can be bought, the player is
                                        // offered a purchase at a fixed price for this slot (mode
                                        // 121).
                                        if (handler.forgeCanBuyMaterials) {
                                            // price of the missing materials, by forge row and column
                                            int[][] prices = {{1500, 3000, 5000, 7500}, {3000, 5000, 7500, 10000},
                                                    {5000, 7500, 10000, 13500}, {7500, 10000, 13500, 20000},
                                                    {0, 10000, 13500, 20000, 28000}};
                                            StringBuffer buffer = new StringBuffer("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            handler.materialPrice = prices[handler.forgeRow][handler.forgeColumn];
                                            buffer.append("C\u00f3 ti\u00eau hao kh\u00f4ng").append(handler.materialPrice)
                                                    .append("Kim mua \u0111\u1ee7 t\u01b0 li\u1ec7u c\u0169ng d\u00f9ng 100% x\u00e1c xu\u1ea5t ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng?");
                                            handler.messageBox.mode = 121;
                                            handler.messageBox.confirm(buffer.toString().toCharArray());
                                        }
                                        break;
                                    }
                                    // In tutorial mode the forge runs at once, with no
                                    // confirmation. Success is judged by whether the result item
                                    // is now in the bag.
                                    if (handler.tutorialMode) {
                                        // Reselecting the same recipe afterwards refreshes the
                                        // forge state after consumption.
                                        handler.forgeRecipe.consume();
                                        handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                        if (Game.player.countItem(handler.forgeResult.info.id) == 0) {
                                            handler.messageBox.showMessage("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                                            break;
                                        }
                                        Game.trackAction("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                                        handler.messageBox.showMessage(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                                                .append(new String(handler.forgeResult.info.name)).toString());
                                        break;
                                    }
                                    // Outside the tutorial, forging always asks for confirmation
                                    // first (mode 117).
                                    StringBuffer buffer = new StringBuffer("C\u00f3 ch\u1ebf t\u1ea1o kh\u00f4ng")
                                            .append(handler.forgeResult.info.name).append("?");
                                    handler.messageBox.mode = 117;
                                    handler.messageBox.confirm(buffer.toString().toCharArray());
                                    break;
                                }
                            case -4:
                            case 54:
                                // Left and right move between forge rows and wrap around at both
                                // ends. Changing the row always resets the column to 0.
                                if (handler.forgeRow < handler.forgeTable.length - 1) {
                                    handler.forgeRow++;
                                } else {
                                    handler.forgeRow = 0;
                                }
                                handler.forgeColumn = 0;
                                // The pressed flags record which direction was used for the row
                                // change.
                                handler.forgeRightPressed = true;
                                handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                break;
                            case -3:
                            case 52:
                                if (handler.forgeRow > 0) {
                                    handler.forgeRow--;
                                } else {
                                    handler.forgeRow = handler.forgeTable.length - 1;
                                }
                                handler.forgeColumn = 0;
                                handler.forgeLeftPressed = true;
                                handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                break;
                            case -2:
                            case 56:
                                // Up and down move within the current row's columns and stop at
                                // the ends without wrapping.
                                if (handler.forgeColumn < handler.forgeTable[handler.forgeRow].length - 1) {
                                    handler.forgeColumn++;
                                    handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                }
                                break;
                            case -1:
                            case 50:
                                if (handler.forgeColumn > 0) {
                                    handler.forgeColumn--;
                                    handler.selectForgeRecipe(new Item(handler.forgeTable[handler.forgeRow][handler.forgeColumn]));
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (screen.menuOpen) {
                        // Page 4 receives the raw key as well. It is also the only page whose
                        // pressed keys are kept after dispatch; see the clear at the end of the
                        // menu branch.
                        if (screen.menuPage == 4) {
                            screen.keyInput.press(code);
                        }
                        int key = code;
                        GameScreen handler = screen;
                        // At the top level of the menu, up and down cycle through pages 0 to 6 and
                        // wrap in both directions. Confirm opens the selected page.
                        if (!screen.inSubmenu) {
                            GameScreen view = handler;
                            switch (key) {
                                case -7:
                                    view.menuOpen = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    view.openMenuPage();
                                    view.inSubmenu = true;
                                    break;
                                case -2:
                                case 56:
                                    if (view.menuPage < 6) {
                                        view.menuPage++;
                                        break;
                                    }
                                    view.menuPage = 0;
                                    break;
                                case -1:
                                case 50:
                                    if (view.menuPage > 0) {
                                        view.menuPage--;
                                        break;
                                    }
                                    view.menuPage = 6;
                                    break;
                                default:
                                    break;
                            }
                        } else if (Game.transition == null || Game.transition.isFinished()) {
                            GameScreen view = handler;
                            menuSwitch: switch (handler.menuPage) {
                                case 0:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        if (pressed == -7) {
                                            page.inSubmenu = false;
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        if (view.itemActionMenu) {
                                            page.handleItemActionKey(pressed);
                                            break;
                                        }
                                        // The bag first asks for a category. Confirm loads that
                                        // category and selects its first item.
                                        if (page.choosingBagCategory) {
                                            // Every key at the category level resets the item
                                            // selection to 0.
                                            page.bagSelection = 0;
                                            switch (pressed) {
                                                case -7:
                                                    page.inSubmenu = false;
                                                    if (page.returnHost != null) {
                                                        // Result code 200 tells the host that the bag or
                                                        // enchant view was left. The host is detached so it
                                                        // is notified only once.
                                                        page.returnHost.onResult(200, null);
                                                        page.returnHost = null;
                                                    }
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    page.choosingBagCategory = false;
                                                    page.loadBagCategory(page.bagCategory);
                                                    // This indexes slot 0 of the loaded list, so it
                                                    // relies on loadBagCategory giving a non-empty
                                                    // array.
                                                    page.selectedItem = page.bagItems[page.bagSelection];
                                                    break;
                                                case -4:
                                                case 54:
                                                    if (page.bagCategory < page.bagCategoryCount - 1) {
                                                        page.bagCategory++;
                                                        page.loadBagCategory(page.bagCategory);
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (page.bagCategory > 0) {
                                                        page.bagCategory--;
                                                        page.loadBagCategory(page.bagCategory);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        // Key -7 inside a category returns to category choice and
                                        // resets the selection and scroll.
                                        if (pressed == -7) {
                                            page.selectedItem = null;
                                            page.bagSelection = 0;
                                            page.bagTopRow = 0;
                                            page.choosingBagCategory = true;
                                            break;
                                        }
                                        // An empty category ignores navigation, so bagItems is
                                        // never indexed out of range.
                                        if (page.bagItems.length != 0) {
                                            actionSwitch: switch (pressed) {
                                                case -6:
                                                case -5:
                                                case 53:
                                                    {
                                                        Item item = page.selectedItem;
                                                        GameScreen panel = page;
                                                        // Item id 57 and kind 7 get no action menu.
                                                        if (item != null && item.info.id != 57 && item.info.kind != 7) {
                                                            int category = item.category();
                                                            panel.itemActionMenu = true;
                                                            panel.actionSelection = 0;
                                                            StringBuffer buffer = new StringBuffer();
                                                            int count = 0;
                                                            // Menu entries are built as labels plus a parallel
                                                            // actionIds array. Every category except 9 gets a
                                                            // final entry with id 4. Category 9 closes the menu
                                                            // again and shows nothing.
                                                            switch (category) {
                                                                case 0:
                                                                    {
                                                                        panel.textTable.appendText((short) 54, buffer);
                                                                        buffer.append(' ');
                                                                        panel.actionIds[0] = 5;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    {
                                                                        panel.textTable.appendText((short) 52, buffer);
                                                                        buffer.append(' ');
                                                                        panel.actionIds[0] = 2;
                                                                        count++;
                                                                        panel.textTable.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        panel.actionIds[1] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 8:
                                                                    {
                                                                        panel.textTable.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        panel.actionIds[0] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 9:
                                                                    panel.itemActionMenu = false;
                                                                    break actionSwitch;
                                                                default:
                                                                    break;
                                                            }
                                                            panel.textTable.appendText((short) 53, buffer);
                                                            panel.actionIds[count] = 4;
                                                            count++;
                                                            panel.actionCount = count;
                                                            panel.actionLabels = buffer.toString().toCharArray();
                                                            // Each action is given 16 pixels of width. For
                                                            // example, 3 actions give a width of 48, and the
                                                            // height is two text lines.
                                                            panel.actionMenuWidth = panel.actionCount << 4;
                                                            panel.actionMenuHeight = panel.font.lineHeight() << 1;
                                                        }
                                                        break;
                                                    }
                                                case -4:
                                                case 54:
                                                    if (page.bagSelection < page.bagItems.length - 1) {
                                                        page.bagSelection++;
                                                        // The bag shows 30 slots, which is 5 rows of 6.
                                                        // Reaching slot 30 past the top row scrolls down one
                                                        // row; for example, selection 30 with top row 0
                                                        // scrolls to row 1.
                                                        if (page.bagSelection - page.bagTopRow * 6 >= 30) {
                                                            page.bagTopRow++;
                                                        }
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (page.bagSelection > 0) {
                                                        page.bagSelection--;
                                                        if (page.bagSelection < page.bagTopRow * 6) {
                                                            page.bagTopRow--;
                                                        }
                                                    }
                                                    break;
                                                case -2:
                                                case 56:
                                                    // Moving down a row adds 6 only when a full row
                                                    // remains below. Otherwise it jumps to the last
                                                    // item.
                                                    if (page.bagSelection < page.bagItems.length - 6) {
                                                        page.bagSelection += 6;
                                                    } else if (page.bagItems.length - page.bagSelection <= 6) {
                                                        page.bagSelection = page.bagItems.length - 1;
                                                    }
                                                    if (page.bagSelection - page.bagTopRow * 6 >= 30) {
                                                        page.bagTopRow++;
                                                    }
                                                    break;
                                                case -1:
                                                case 50:
                                                    if (page.bagSelection >= 6) {
                                                        page.bagSelection -= 6;
                                                        if (page.bagSelection < page.bagTopRow * 6) {
                                                            page.bagTopRow--;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // selectedItem is refreshed after every navigation
                                            // key, so it always matches bagSelection.
                                            page.selectedItem = page.bagItems[page.bagSelection];
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        switch (pressed) {
                                            case -7:
                                                page.inSubmenu = false;
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    GameScreen panel = page;
                                                    // The card view cycles through indices 0 to 8 of
                                                    // Item.cardIds and wraps at both ends.
                                                    Item card = new Item((short) Item.cardIds[panel.cardIndex]);
                                                    // A card can only be equipped if the player holds at
                                                    // least one. Any card already in equipment slot 5 is
                                                    // unequipped first, so its effects are removed
                                                    // before the new card's are applied.
                                                    if (Game.player.countItem(card.infoId()) != 0) {
                                                        if (Game.player.equipment[5] != null) {
                                                            Game.player.equipment[5].unequip();
                                                        }
                                                        Game.player.equipment[5] = card;
                                                        Game.player.equipment[5].equip();
                                                        Game.player.cardId = Game.player.equipment[5].info.id;
                                                        panel.messageBox.showMessage("Th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u01b0\u1ee3c trang b\u1ecb");
                                                        break;
                                                    }
                                                    panel.messageBox.showMessage("Kh\u00f4ng c\u00f3 th\u1ebb v\u00f5 t\u01b0\u1edbng, Kh\u00f4ng th\u1ec3 trang b\u1ecb");
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                page.cardIndex++;
                                                if (page.cardIndex > 8) {
                                                    page.cardIndex = 0;
                                                }
                                                page.updateCardView();
                                                break;
                                            case -1:
                                            case 50:
                                                page.cardIndex--;
                                                if (page.cardIndex < 0) {
                                                    page.cardIndex = 8;
                                                }
                                                page.updateCardView();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        // The quest view has three levels: tab choice, list
                                        // browsing, and quest view, with an optional detail view.
                                        // Key -7 steps back one level at a time.
                                        if (view.viewingQuest && !page.viewingQuestDetail) {
                                            if (pressed == -7) {
                                                page.viewingQuest = false;
                                            }
                                            // The detail view opens with key -6, and only when
                                            // detailAvailable is set.
                                            if (pressed == -6 && page.detailAvailable) {
                                                page.viewingQuestDetail = true;
                                            }
                                            break;
                                        }
                                        if (page.viewingQuest && page.viewingQuestDetail) {
                                            if (pressed == -7) {
                                                page.viewingQuestDetail = false;
                                            }
                                            break;
                                        }
                                        switch (pressed) {
                                            case -7:
                                                // Key -7 with no list open leaves the quest page.
                                                // Otherwise it closes the list and resets the side
                                                // quest scroll.
                                                if (!page.browsingSideQuests && !page.browsingMainQuests) {
                                                    page.inSubmenu = false;
                                                    break menuSwitch;
                                                }
                                                if (!page.browsingSideQuests && !page.browsingMainQuests) {
                                                    break menuSwitch;
                                                }
                                                page.browsingSideQuests = false;
                                                page.browsingMainQuests = false;
                                                page.sideQuestSelection = 0;
                                                page.sideQuestTop = 0;
                                                break menuSwitch;
                                            case -6:
                                            case -5:
                                            case 53:
                                                break;
                                            case -2:
                                            case 56:
                                                if (!page.browsingMainQuests && !page.browsingSideQuests) {
                                                    page.questTab++;
                                                    // There are two quest tabs, 0 and 1. The tab index
                                                    // is clamped, not wrapped.
                                                    if (page.questTab > 1) {
                                                        page.questTab = 1;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (page.browsingMainQuests) {
                                                    if (page.mainQuestSelection < page.mainQuests.length - 1) {
                                                        page.mainQuestSelection++;
                                                        // Three quests are shown at a time. The top index
                                                        // follows the selection once it passes the third
                                                        // visible row.
                                                        if (page.mainQuestTop + 3 - 1 < page.mainQuestSelection) {
                                                            page.mainQuestTop++;
                                                        }
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (page.browsingSideQuests && page.sideQuests != null) {
                                                    if (page.sideQuestSelection < page.sideQuests.length - 1) {
                                                        page.sideQuestSelection++;
                                                        if (page.sideQuestTop + 3 - 1 < page.sideQuestSelection) {
                                                            page.sideQuestTop++;
                                                        }
                                                    }
                                                    break menuSwitch;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (!page.browsingMainQuests && !page.browsingSideQuests) {
                                                    page.questTab--;
                                                    if (page.questTab < 0) {
                                                        page.questTab = 0;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (page.browsingMainQuests && page.mainQuestSelection > 0) {
                                                    page.mainQuestSelection--;
                                                    if (page.mainQuestSelection < page.mainQuestTop) {
                                                        page.mainQuestTop = page.mainQuestSelection;
                                                    }
                                                    break menuSwitch;
                                                }
                                                if (page.browsingSideQuests && page.sideQuests != null && page.sideQuestSelection > 0) {
                                                    page.sideQuestSelection--;
                                                    if (page.sideQuestSelection < page.sideQuestTop) {
                                                        page.sideQuestTop = page.sideQuestSelection;
                                                    }
                                                }
                                                break menuSwitch;
                                            default:
                                                break menuSwitch;
                                        }
                                        // Confirm falls through to here. At tab level it opens the
                                        // main list or, if it exists, the side list.
                                        if (!page.browsingMainQuests && !page.browsingSideQuests) {
                                            if (page.questTab == 0) {
                                                page.browsingMainQuests = true;
                                            }
                                            if (page.questTab == 1 && page.sideQuests != null) {
                                                page.browsingSideQuests = true;
                                            }
                                            break;
                                        }
                                        if (page.browsingMainQuests) {
                                            page.selectedQuest = page.mainQuests[page.mainQuestSelection];
                                            // Quests that are neither accepted nor finished cannot
                                            // be opened.
                                            if (!page.selectedQuest.accepted && !page.selectedQuest.finished) {
                                                break;
                                            }
                                            page.viewingQuest = true;
                                            break;
                                        }
                                        if (page.browsingSideQuests) {
                                            page.selectedQuest = page.sideQuests[page.sideQuestSelection];
                                            if (!page.selectedQuest.accepted && !page.selectedQuest.finished) {
                                                break;
                                            }
                                            page.selectedQuest = page.sideQuests[page.sideQuestSelection];
                                            page.viewingQuest = true;
                                            break;
                                        }
                                        if (page.selectedQuest != null) {}
                                        break;
                                    }
                                case 4:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        switch (pressed) {
                                            case -7:
                                                page.inSubmenu = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        // The catalog first chooses a category, 0 to 4. Category 4
                                        // has no entry list (null), so confirm is ignored there.
                                        if (view.choosingCategory) {
                                            switch (pressed) {
                                                case -7:
                                                    page.catalogCategory = 0;
                                                    page.catalogEntries = CatalogData.getInstance().entriesOf(page.catalogCategory);
                                                    page.catalogTop = 0;
                                                    page.catalogSelection = 0;
                                                    page.inSubmenu = false;
                                                    break menuSwitch;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    if (page.catalogEntries != null) {
                                                        page.choosingCategory = false;
                                                        break;
                                                    }
                                                    break menuSwitch;
                                                case -2:
                                                case 56:
                                                    if (page.catalogCategory < 4) {
                                                        page.catalogCategory++;
                                                    }
                                                    if (page.catalogCategory == 4) {
                                                        page.catalogEntries = null;
                                                        break;
                                                    }
                                                    page.catalogEntries = CatalogData.getInstance().entriesOf(page.catalogCategory);
                                                    break;
                                                case -1:
                                                case 50:
                                                    if (page.catalogCategory > 0) {
                                                        page.catalogCategory--;
                                                    }
                                                    page.catalogEntries = CatalogData.getInstance().entriesOf(page.catalogCategory);
                                                    break;
                                                default:
                                                    break menuSwitch;
                                            }
                                            // Any category change, or entering a category, resets
                                            // the catalog scroll and selection.
                                            page.catalogTop = 0;
                                            page.catalogSelection = 0;
                                            break;
                                        }
                                        switch (pressed) {
                                            case -7:
                                                page.choosingCategory = true;
                                                break;
                                            case -2:
                                            case 56:
                                                if (page.catalogEntries != null && page.catalogSelection < page.catalogEntries.length - 1) {
                                                    // Three entries are visible at a time. The top
                                                    // scrolls once the selection is three or more below
                                                    // it, before the selection moves.
                                                    if (page.catalogSelection - page.catalogTop >= 3) {
                                                        page.catalogTop++;
                                                    }
                                                    page.catalogSelection++;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (page.catalogEntries != null && page.catalogSelection > 0) {
                                                    // Moving up from the top visible entry scrolls the
                                                    // view up with it.
                                                    if (page.catalogTop == page.catalogSelection) {
                                                        page.catalogTop--;
                                                    }
                                                    page.catalogSelection--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        int pressed = key;
                                        GameScreen page = view;
                                        switch (view.systemPage) {
                                            case 0:
                                                {
                                                    GameScreen panel = page;
                                                    switch (pressed) {
                                                        case -7:
                                                            panel.inSubmenu = false;
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            {
                                                                GameScreen options = panel;
                                                                // System options are ignored while systemBusy is
                                                                // set. Each option slot maps to an action id in
                                                                // systemOptions.
                                                                if (!panel.systemBusy) {
                                                                    int option = options.systemOptions[options.systemSelection];
                                                                    int result = 0;
                                                                    switch (option) {
                                                                        case 0:
                                                                            {
                                                                                char[] text = options.textTable.getText((short) 185);
                                                                                // Saving is refused, with text 185, in three cases:
                                                                                // during a scene with saveLocked and active, in
                                                                                // chapter 0, or when saveDisabled is set. Otherwise
                                                                                // the player is asked to confirm the save (mode 10).
                                                                                if (options.world.scene != null && options.world.scene.saveLocked
                                                                                        && options.world.scene.active) {
                                                                                    options.messageBox.showText(text);
                                                                                    options.returnHost = null;
                                                                                    break;
                                                                                }
                                                                                if (Game.progress.chapter == 0) {
                                                                                    options.messageBox.showText(text);
                                                                                    break;
                                                                                }
                                                                                if (options.saveDisabled) {
                                                                                    options.messageBox.showText(text);
                                                                                    options.returnHost = null;
                                                                                    break;
                                                                                }
                                                                                options.messageBox.mode = 10;
                                                                                char[] prompt = options.textTable.getText((short) 182);
                                                                                options.messageBox.confirm(prompt);
                                                                                break;
                                                                            }
                                                                        case 1:
                                                                            {
                                                                                // Loading needs existing save data. Before
                                                                                // confirming (mode 6), this screen registers itself
                                                                                // as the message box listener, so it receives the
                                                                                // answer.
                                                                                if (!Game.hasSaveData()) {
                                                                                    options.messageBox.showText("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef"
                                                                                            .toCharArray());
                                                                                    break;
                                                                                }
                                                                                options.messageBox.listener = options;
                                                                                options.messageBox.mode = 6;
                                                                                char[] text = options.textTable.getText((short) 104);
                                                                                options.messageBox.confirm(text);
                                                                                break;
                                                                            }
                                                                        case 2:
                                                                            options.systemPage = 3;
                                                                            break;
                                                                        case 3:
                                                                            options.systemPage = 4;
                                                                            options.helpScroll = 0;
                                                                            break;
                                                                        case 4:
                                                                            {
                                                                                char[] text = options.textTable.getText((short) 70);
                                                                                options.messageBox.mode = 4;
                                                                                options.messageBox.confirm(text);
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
                                                            if (panel.systemSelection < panel.systemOptions.length - 1) {
                                                                panel.systemSelection++;
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (panel.systemSelection > 0) {
                                                                panel.systemSelection--;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    GameScreen panel = page;
                                                    switch (pressed) {
                                                        case -7:
                                                            panel.systemPage = 0;
                                                            break;
                                                        case -4:
                                                        case 54:
                                                            SoundSettings.getInstance().increase();
                                                            break;
                                                        case -3:
                                                        case 52:
                                                            SoundSettings.getInstance().decrease();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    GameScreen panel = page;
                                                    switch (pressed) {
                                                        case -7:
                                                            panel.systemPage = 0;
                                                            break;
                                                        case -2:
                                                        case 56:
                                                            // Help only scrolls when its content is taller than
                                                            // 170 pixels. It moves 16 pixels per press, clamped
                                                            // to the range 0 to helpHeight - 32; for example, a
                                                            // height of 300 stops at 268.
                                                            if (panel.helpHeight > 170) {
                                                                panel.helpScroll += 16;
                                                                if (panel.helpScroll >= panel.helpHeight - 32) {
                                                                    panel.helpScroll = panel.helpHeight - 32;
                                                                }
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (panel.helpHeight > 170) {
                                                                panel.helpScroll -= 16;
                                                                if (panel.helpScroll < 0) {
                                                                    panel.helpScroll = 0;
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
                                        int pressed = key;
                                        GameScreen page = view;
                                        switch (pressed) {
                                            case -7:
                                                // Leaving the enchant page returns to the bag page
                                                // (1) and notifies the host once.
                                                page.menuPage = 1;
                                                page.enchantSelection = 0;
                                                page.enchantTop = 0;
                                                if (page.returnHost != null) {
                                                    page.returnHost.onResult(200, null);
                                                    page.returnHost = null;
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    if (page.tutorialMode) {
                                                        page.applyEnchant();
                                                        break;
                                                    }
                                                    GameScreen panel = page;
                                                    // enchantSwapped swaps the roles of the two items.
                                                    // Either the selected bag item is the target and the
                                                    // list entry is the scroll, or the other way round.
                                                    Item target = page.enchantSwapped ? panel.selectedItem : panel.enchantItems[panel.enchantSelection];
                                                    Item scroll;
                                                    // A scroll with a non-zero enchantKind only works on
                                                    // targets of that kind. The target's level must also
                                                    // be at least the scroll's level.
                                                    if ((scroll = !panel.enchantSwapped ? panel.selectedItem : panel.enchantItems[panel.enchantSelection]).info.enchantKind != 0
                                                            && target.info.kind != scroll.info.enchantKind) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(scroll.info.name)
                                                                .append("Ch\u1ec9 c\u00f3 th\u1ec3 cho {")
                                                                .append(ItemInfo.kindName(scroll.info.enchantKind)).append("} Ph\u1ee5 Ma.");
                                                        panel.messageBox.showMessage(buffer.toString());
                                                        break;
                                                    }
                                                    if (target.info.level < scroll.info.level) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(target.info.name)
                                                                .append(" \u0111\u1eb3ng c\u1ea5p v\u1eadt ph\u1ea9m kh\u00f4ng \u0111\u1ea1t t\u1edbi {")
                                                                .append(ItemInfo.levelName(scroll.info.level)).append("}");
                                                        panel.messageBox.showMessage(buffer.toString());
                                                        break;
                                                    }
                                                    panel.messageBox.mode = 111;
                                                    // If the target is already enchanted, a different
                                                    // confirmation text is shown. Both use mode 111.
                                                    if (target.isEnchanted()) {
                                                        panel.messageBox.confirm("L\u1ef1a ch\u1ecdn Ph\u1ee5 Ma { g\u1ed3m c\u1ea3 hi\u1ec7u qu\u1ea3 Ph\u1ee5 Ma }, c\u00f3 ti\u1ebfp t\u1ee5c kh\u00f4ng"
                                                                .toCharArray());
                                                        break;
                                                    }
                                                    panel.messageBox.confirm("B\u1ea1n c\u00f3 l\u1eadp t\u1ee9c ti\u1ebfn h\u00e0nh Ph\u1ee5 Ma kh\u00f4ng"
                                                            .toCharArray());
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                // The enchant list shows 6 entries and wraps at both
                                                // ends.
                                                page.enchantSelection++;
                                                if (page.enchantSelection - page.enchantTop >= 6) {
                                                    page.enchantTop++;
                                                }
                                                if (page.enchantSelection > page.enchantItems.length - 1) {
                                                    page.enchantSelection = 0;
                                                    page.enchantTop = 0;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                page.enchantSelection--;
                                                if (page.enchantSelection < page.enchantTop) {
                                                    page.enchantTop--;
                                                }
                                                if (page.enchantSelection < 0) {
                                                    page.enchantSelection = page.enchantItems.length - 1;
                                                    // Wrapping up to the last entry scrolls so it sits
                                                    // on the bottom visible row. For example, 10 items
                                                    // give selection 9 and top 4.
                                                    page.enchantTop = page.enchantItems.length > 6 ? page.enchantSelection - 6 + 1 : 0;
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
                        // Clears the pressed keys after every menu key, except on page 4.
                        if (screen.menuPage != 4) {
                            screen.keyInput.clear();
                        }
                    } else if (!screen.inputBlocked) {
                        // Key -6 opens the menu on page 0, but not while the player is busy or the
                        // menu is locked.
                        if (code == -6 && !Game.player.isBusy() && !screen.menuLocked) {
                            screen.menuOpen = true;
                            screen.refreshStats();
                            screen.inSubmenu = false;
                            screen.menuPage = 0;
                            screen.systemPage = 0;
                            GameScreen handler = screen;
                            // menuPage was just set to 0, so only the status page setup runs here.
                            switch (screen.menuPage) {
                                case 0:
                                    handler.initStatusPage();
                                    break;
                                case 1:
                                    handler.inSubmenu = true;
                                    break;
                                case 2:
                                    handler.inSubmenu = true;
                                    break;
                                case 3:
                                    handler.inSubmenu = true;
                                    break;
                                case 4:
                                    handler.inSubmenu = true;
                                    handler.refreshStats();
                                    break;
                                case 5:
                                    handler.catalogCategory = 0;
                                    handler.catalogSelection = 0;
                                    handler.catalogTop = 0;
                                    handler.inSubmenu = true;
                                    break;
                                case 6:
                                    handler.systemSelection = 0;
                                    handler.inSubmenu = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (code == -7 && !screen.menuLocked) {
                            if (screen.popupMenu != null) {
                                screen.itemActionMenu = false;
                                screen.popupMenu.open();
                            }
                        } else {
                            // Every other key goes to both the key state and the player.
                            screen.keyInput.press(code);
                            if (Game.player != null) {
                                Game.player.handleKey(code);
                            }
                        }
                    }
                }
            } else {
                int code = keyCode;
                GameScreen screen = this;
                // While waiting for a release, the key release with code 0 hands control back to
                // the host.
                if (waitingForRelease) {
                    if (code == 0) {
                        screen.waitingForRelease = false;
                        screen.returnHost.onResult(0, null);
                    }
                } else if (!screen.directInput && (!screen.inputBlocked || screen.menuOpen)) {
                    KeyInput input = screen.keyInput;
                    int key = code;
                    KeyInput keys = input;
                    int bit;
                    // bitOf returns a negative value for keys with no bit, so those releases are
                    // ignored.
                    if ((bit = KeyInput.bitOf(key)) >= 0) {
                        keys.pressedKeys &= ~(1 << bit);
                        System.currentTimeMillis();
                    }
                }
            }
        }
        // Every event has been handled, so the queue is emptied. The read position is not reset
        // here.
        keyQueueSize = 0;
    }
}
