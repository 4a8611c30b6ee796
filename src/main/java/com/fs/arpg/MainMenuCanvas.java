/*
 * Runs the game's title menu on a 320x240 canvas. A staged loader in update() fetches images,
 * labels, the registration prompt and an optional promo slideshow. After that, paint() and
 * keyPressed() drive a carousel of menu cards with floating animated actors, inline panels for
 * settings, help, about and registration, and a full-screen slideshow. State is shared through
 * flags: inSlideshow takes over both painting and keys, dialogOpen shows the panel for the current
 * menuState, and the Dialog popup, when open, gets keys before anything else. start() must come
 * first so that initPending makes update() run its steps, and leaving the menu goes through
 * releaseImages() and pushes a GameScreen onto SceneManager.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ChannelInfo;

/**
 * Acts as its own Dialog listener, so the popup that confirms overwriting a save is answered
 * through onConfirm and onCancel below.
 */
public final class MainMenuCanvas extends BaseCanvas implements FrameListener {

    // Arrow bounce flags
    private boolean leftArrowShake;
    /**
     * Each shake flag is set by a navigation key and cleared by the next paint, which draws that
     * arrow 2 px outward for exactly one frame.
     */
    private boolean rightArrowShake;
    // Current menu selection index
    private int menuState;

    // Slide show variables
    private int slideIndex;
    /**
     * When true, paint draws only the slideshow and keyPressed handles only slideshow keys; it is
     * set only when promoLoaded is true.
     */
    private boolean inSlideshow;
    /**
     * Set by loadPromo only after every slide and the named extra images were read without an
     * exception; it gates both the slideshow and the promo badge.
     */
    private boolean promoLoaded;
    /**
     * Parallel arrays filled by loadPromo, one entry per slide, all indexed by slideIndex.
     */
    private Image[] slideImages;
    private Image promoImage;
    private Image navImage;
    private Image indicatorStrip;
    private Image indicatorDot;
    private String[] slideTitles;
    private String[] slideUrls;
    /**
     * Shared by the settings, help, about and registration panels; rightLabel is the close button
     * on each of them.
     */
    private char[] leftLabel;
    private char[] rightLabel;

    /**
     * True while the inline panel for menuState is on screen; this is separate from the Dialog
     * popup, which has its own isOpen state.
     */
    private boolean dialogOpen;

    // Image resources
    private Image bottomBanner;
    private Image arrowImage;
    private Image buttonBackground;
    /**
     * Cached once from buttonBackground so both panel buttons are laid out from the image's width.
     */
    private int buttonWidth;
    private Image cardImage;
    /**
     * Height of one card frame: the card image is a vertical strip of 6 frames, or 7 when
     * registeredMode adds the registration card.
     */
    private int frameHeight;
    private Font textRenderer;

    // Dialog animation height
    private int dialogHeightAnim = 10;
    private Settings audioManager;
    /**
     * Vertical text offset in the help and about panels, kept between 0 and textHeight - 32 by
     * handleTextPanelKey.
     */
    private int scrollY;
    /**
     * Height last returned by drawWrapped in drawTextPanel; the key handler reads it, so scrolling
     * uses the size measured in the previous paint.
     */
    private int textHeight;
    /**
     * Set by start() and kept true until update() has run every init step; while it is true,
     * update() does nothing else.
     */
    private boolean initPending = true;
    /**
     * Next init step for update(): steps 0 through 3 do the work, and at 4 the menu finishes
     * loading.
     */
    private int initStep = 0;

    // Floating actor sprites
    private ActorSprite[] actorSprites; // array of sprite objects
    /**
     * A timer at or above the sprite's frameCount hides the actor until the timer passes
     * frameCount + actorLoopPause and wraps to 0.
     */
    private int[] actorTimers; // animation timer per actor
    private int[] actorLoopPause; // hidden animation steps after each loop
    private int[] actorSpeedX; // horizontal speed
    private int[] actorSpeedY; // vertical speed
    private int[] actorX; // screen X position
    private int[] actorY; // screen Y position
    // Horizontal sway offsets for zigzag movement (4 variants x 6 phases)
    private final int[][] swayTable = { { 2, 1, 0, 0, -1, -2 },
            { 2, 1, 0, 0, -1, -2 }, { 2, 1, 0, 0, -1, -2 },
            { 2, 1, 0, 0, -1, -2 }, };
    /**
     * Picks both the sprite in actorSprites and the row of swayTable; it stays below 4 because
     * respawnActor takes it modulo swayTable.length.
     */
    private int[] actorType; // sprite type index
    private int[] actorPhase; // current sway phase
    private int[] actorTick; // sway phase timer

    /**
     * Popup for messages and the overwrite confirmation; when open it receives keys and is painted
     * above everything else.
     */
    private Dialog dialog;
    /**
     * Taken from Game.channel.isEnabled() in init step 2. It adds the registration card to the
     * carousel and changes the card frame count, the prompt buttons and what exit does.
     */
    private boolean registeredMode = false;
    /**
     * Built once in init step 2 from operatorName and drawn in the registration panel.
     */
    private char[] promptText = null;
    private String operatorName = null;
    private Image nameTagImage = null;
    /**
     * Fill width of the slideshow progress bar in pixels. It grows by 6 per paint and the slide
     * advances at 258, so each slide lasts 43 frames unless a key resets it.
     */
    private int progressWidth;
    /**
     * Set to 2 by a slideshow key and cleared after the next paint, nudging the matching nav image
     * outward for one frame.
     */
    private int leftNavOffset = 0;
    private int rightNavOffset = 0;

    /**
     * Enables the canvas and sets this canvas as the Dialog's listener.
     */
    public MainMenuCanvas() {
        enabled = true;
        dialog = new Dialog();
        dialog.listener = this;
    }

    /**
     * Puts a LoadingScreen on the scene stack while update() works through the init steps; step 0
     * pops it again.
     */
    public final void start() {
        LoadingScreen loading = new LoadingScreen();
        loading.start();
        SceneManager.push(loading);
        initPending = true;
    }

    /**
     * Mode 120 marks the overwrite confirmation that new game opens when a save exists. Confirming
     * runs the same start sequence as the no-save path, where releaseImages() must come first
     * because it creates the GameScreen that is then pushed.
     */
    public final void onConfirm() {
        if (dialog.mode == 120) {
            dialogOpen = false;
            releaseImages();
            MainController.getInstance().reset();
            Settings.getInstance().stop();
            SceneManager.reset();
            SceneManager.push(Game.screen);
            Game.screen.startNewGame();
        }
    }

    /**
     * This canvas supplies no SceneManager2, so callers receive null.
     */
    public final SceneManager2 getSceneManager() {
        return null;
    }

    /**
     * Frees the bank entries fetched during init and drops the references to the promo and name
     * tag images before gameplay starts.
     */
    private void releaseImages() {
        ImageBank bank = ImageBank.getInstance();

        // A fresh GameScreen replaces Game.screen here, so callers that push Game.screen
        // afterwards start from a new screen object.
        Game.screen = new GameScreen();

        bank.releaseImage((short) 415);
        bank.releaseImage((short) 417);
        bank.releaseImage((short) 76);
        bank.releaseImage((short) 418);
        bank.releaseImage((short) 416);
        bank.releaseImage((short) 110);
        bank.releaseImage((short) 27);
        bank.releaseImage((short) 28);

        promoImage = null;
        navImage = null;
        indicatorStrip = null;
        indicatorDot = null;
        slideImages = null;
        nameTagImage = null;
    }

    /**
     * Loads resource 122 into each of four sprites, one per actor type, then creates ten actors.
     * The sprites have to exist before respawnActor runs, because it reads their frameCount.
     */
    private void initSprites() {
        textRenderer = Font.getInstance();
        audioManager = Settings.getInstance();
        actorSprites = new ActorSprite[4];

        // create one sprite per actor type
        for (int i = 0; i < actorSprites.length; i++) {
            actorSprites[i] = new ActorSprite();
            ResourceFactory.getInstance().load((short) 122, actorSprites[i]);
            actorSprites[i].prepare();
        }

        int actorCount = 10;
        actorX = new int[actorCount];
        actorY = new int[actorCount];
        actorSpeedX = new int[actorCount];
        actorSpeedY = new int[actorCount];
        actorType = new int[actorCount];
        actorPhase = new int[actorCount];
        actorTick = new int[actorCount];
        actorTimers = new int[actorCount];
        actorLoopPause = new int[actorCount];

        // respawnActor sets speeds, type and timers, and the position is then overwritten. This
        // way the first frame has actors spread over the whole screen instead of only the respawn
        // area.
        for (int i = 0; i < actorCount; i++) {
            respawnActor(i);
            actorX[i] = Game.random(0, 320);
            actorY[i] = Game.random(100, 240);
        }
    }

    /**
     * Draws either the full-screen slideshow, which returns early and skips the popup, or the menu
     * with its actors, an optional panel and, last, the Dialog popup on top.
     */
    public final void paint(Graphics g) {
        int cardX, rightArrowX, rightArrowBaseX, leftArrowX;
        if (inSlideshow) {
            int dotW = indicatorDot.getWidth();
            int dotH = indicatorDot.getHeight() >> 1;
            // Left edge of the centred slide image. With a 200 px slide this is 160 - 100 = 60,
            // and the title below wraps to 320 - 120 = 200 px, the image's own width.
            int startX = 160 - (slideImages[slideIndex].getWidth() >> 1);
            // Spacing between indicator dots so the row spans the slide width; Math.max keeps a
            // single slide from dividing by zero. For a 200 px slide, a 20 px dot and 4 slides,
            // gap = (200 - 20) / 3 = 60.
            int gap = (slideImages[slideIndex].getWidth() - dotW)
                    / Math.max(slideImages.length - 1, 1);
            // The strip image holds one equal-width slice per slide, so its width is split by the
            // slide count.
            int stripW = indicatorStrip.getWidth() / slideImages.length;
            int stripH = indicatorStrip.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            // Anchor 17 is Graphics.HCENTER | TOP, which centres the slide horizontally at y = 15.
            g.drawImage(slideImages[slideIndex], 320 >> 1, 15, 17);
            g.setColor(0xFFFFFF);
            textRenderer.drawWrapped(g, slideTitles[slideIndex].toCharArray(), startX,
                    15 + slideImages[slideIndex].getHeight() + 10, 320
                            - (startX << 1));
            // The nav image shifts left by leftNavOffset, and the second copy near the right edge
            // shifts by rightNavOffset. Both offsets are cleared right after, so a key press moves
            // them for this frame only.
            g.drawImage(navImage, 10 - leftNavOffset, 164, 0);
            Drawing.drawRegion(g, navImage, 0, 0, navImage.getWidth(),
                    navImage.getHeight(), 2, 310 + rightNavOffset, 164, 24);
            leftNavOffset = 0;
            rightNavOffset = 0;
            g.setColor(0xDC1617);
            g.drawRect(29, 203, 262, 13);
            g.setColor(0xA6A6A6);
            // The bar's inner width of 258 px inside the 262 px outline matches the reset
            // threshold below.
            g.fillRect(31, 205, progressWidth, 9);
            progressWidth += 6;

            // Auto-advance: when the bar is full the next slide is shown, wrapping from the last
            // slide back to 0.
            if (progressWidth >= 258) {
                progressWidth = 0;
                slideIndex++;
                if (slideIndex >= slideImages.length)
                    slideIndex = 0;
            }
            int i = 0;
            for (int n = slideImages.length; i < n; i++) {
                Drawing.drawRegion(g, indicatorStrip, startX + 6 + gap * i, 166, i
                        * stripW, 0, stripW, stripH);
                // indicatorDot holds two stacked states of dotH each: the top half marks the
                // current slide and the bottom half marks the others.
                if (slideIndex == i) {
                    Drawing.drawRegion(g, indicatorDot, startX + gap * i, 162, 0, 0,
                            dotW, dotH);
                } else {
                    Drawing.drawRegion(g, indicatorDot, startX + gap * i, 162, 0, dotH,
                            dotW, dotH);
                }
            }

            g.setColor(0xFFFFFF);
            // Anchors 40 (BOTTOM | RIGHT) and 36 (BOTTOM | LEFT) pin these labels to the lower
            // corners.
            textRenderer.drawString(g, "Rời khỏi", 320, 240, 40);
            textRenderer.drawString(g, "Miễn phí download", 0, 240, 36);
            return;
        } else {
            g.drawImage(bottomBanner, 0, 240, 36);

            // The shift binds looser than the subtraction, so this is (320 - width) / 2. With a
            // 120 px card, cardX = 100. A 16 px arrow then gives left 100 - 16 - 12 = 72 and right
            // 320 - 72 - 16 + 1 = 233.
            cardX = 320 - cardImage.getWidth() >> 1;
            int leftArrowBaseX = cardX - arrowImage.getWidth() - 12;
            rightArrowBaseX = 320 - leftArrowBaseX - arrowImage.getWidth() + 1;

            leftArrowX = leftArrowBaseX;
            if (leftArrowShake) {
                leftArrowX -= 2;
                leftArrowShake = false;
            }
            Drawing.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(),
                    arrowImage.getHeight(), 2, leftArrowX, 202, 0);
            rightArrowX = rightArrowBaseX;

            if (rightArrowShake) {
                rightArrowX += 2;
                rightArrowShake = false;
            }
            g.drawImage(arrowImage, rightArrowX, 202, 0);
            // The promo badge sits at the bottom-right corner, but only once loadPromo has
            // succeeded.
            if (promoLoaded)
                g.drawImage(promoImage, 320, 240, 40);

            // In the registration state the rendered operator name tag, when one was built,
            // replaces the card.
            if (nameTagImage != null && menuState == 10) {
                g.drawImage(nameTagImage, 320 - nameTagImage.getWidth() >> 1,
                        205, 0);
            } else {
                // Maps the state to a frame of the card strip. State 10 always uses frame 5, the
                // same frame exit uses without registration; in registered mode exit moves to
                // frame 6, the seventh frame.
                int cardFrame = menuState;
                if (menuState == 10) {
                    cardFrame = 5;
                } else if (registeredMode && menuState == 5) {
                    cardFrame = 6;
                }
                Drawing.drawRegion(g, cardImage, cardX, 204, 0, frameHeight * cardFrame,
                        cardImage.getWidth(), frameHeight);
            }

            // render each actor sprite
            for (int i = 0; i < 10; i++) {
                // While the timer runs past frameCount (up to frameCount + actorLoopPause), the
                // actor is not drawn, which gives a random pause between loops.
                if (actorTimers[i] < actorSprites[actorType[i]].frameCount) {
                    actorSprites[actorType[i]].animation.drawFrame(g, 0, actorTimers[i],
                            actorX[i], actorY[i], actorSprites[actorType[i]]);
                }

                // Actors that have left the 320x240 area are respawned before they are moved
                // again.
                if (actorY[i] < 0 || actorX[i] < 0 || actorY[i] > 240
                        || actorX[i] > 320) {
                    respawnActor(i);
                }

                // drift sideways with sway and move upward
                actorX[i] += actorSpeedX[i]
                        + swayTable[actorType[i]][actorPhase[i]];
                // Y decreases each frame, so actors rise; with a speedY of 5 an actor climbs 5 px
                // per frame.
                actorY[i] -= actorSpeedY[i];

                // update sway phase periodically
                actorTick[i]++;
                // Every third frame a new random sway phase is picked, which gives the sideways
                // jitter.
                if (actorTick[i] >= 3) {
                    actorPhase[i] = Game.random(0,
                            swayTable[actorType[i]].length - 1);
                    actorTick[i] = 0;
                }

                // increment animation timer
                if ((SceneManager.tickCount & 1) == 0)
                    actorTimers[i]++;
                if (actorTimers[i] > actorSprites[actorType[i]].frameCount + actorLoopPause[i]) {
                    actorTimers[i] = 0;
                }
            }

            // States with no panel, such as new game, continue and exit, draw nothing here even
            // when dialogOpen is true.
            if (dialogOpen) {
                switch (menuState) {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                default:
                    break;
                case 2:
                    drawDialogFrame(g);
                    // The frame opens first; the settings contents appear only once the height has
                    // reached 200.
                    if (dialogHeightAnim < 200) {
                        dialogHeightAnim += 30;
                        if (dialogHeightAnim >= 200)
                            dialogHeightAnim = 200;
                    } else
                    // Render the settings dialog
                    {
                        dialog.drawSettingsVolume(g, 0, 0, 0x403744);
                        drawButtons(g, null, rightLabel);
                    }
                    break;
                case 3:
                    drawTextPanel(g, Game.helpText);
                    break;
                case 4:
                    drawTextPanel(g, Game.aboutText);
                    break;
                case 10:
                    drawDialogFrame(g);
                    if (dialogHeightAnim < 200) {
                        dialogHeightAnim += 30;
                        if (dialogHeightAnim >= 200)
                            dialogHeightAnim = 200;
                    } else {
                        g.setColor(0);
                        Font.drawText(g, promptText, 20, 30, 280);
                        // In registered mode both labels from DataRegistry are shown. Otherwise
                        // the right button is a fixed cancel label, and pressing -7 there stops
                        // the engine.
                        if (registeredMode) {
                            drawButtons(g, leftLabel, rightLabel);
                        } else {
                            drawButtons(g, leftLabel, "Hủy bỏ".toCharArray());
                        }
                    }
                    break;
                }
            }
        }

        // The popup is painted last so it overlays the menu and any open panel.
        if (dialog.isOpen()) {
            dialog.paint(g);
        }
    }

    private final void drawDialogFrame(Graphics g) {
        int x = 0;
        int dialogH = dialogHeightAnim;
        // The shift binds looser than the subtraction: at the full height of 200, dialogY = (238 -
        // 200) / 2 = 19, centring the frame. The frame reads Game.screen.titleImage, which is set
        // in init step 1.
        int dialogY = 238 - dialogH >> 1;

        // Draw nested rectangular frames
        g.setColor(0x000000);
        g.drawRect(x, dialogY, 320, dialogH);
        g.setColor(0x8F5D3A);
        g.drawRect(x + 1, dialogY + 1, 318, dialogH - 2);
        g.setColor(0x201911);
        g.drawRect(x + 2, dialogY + 2, 316, dialogH - 4);
        g.setColor(0xABD6BC);
        g.fillRect(x + 3, dialogY + 3, 315, dialogH - 5);

        Image titleImage = Game.screen.titleImage;
        int imgH = titleImage.getHeight();
        if (dialogHeightAnim < imgH << 1) {
            return;
        }
    }

    /**
     * A null label skips that button. The left button sits 7 px from the left edge and the right
     * one 7 px from the right edge, each with its text inset by 6 px.
     */
    private final void drawButtons(Graphics g, char[] leftBtn, char[] rightBtn) {
        int btnH = buttonBackground.getHeight();

        if (leftBtn != null) {
            Drawing.drawRegion(g, buttonBackground, 7, 195, 0, 0, buttonWidth, btnH);
            Font.getInstance().drawColored(g, leftBtn, 13, 200, 0xF2EAC5, 0);
        }

        if (rightBtn != null) {
            Drawing.drawRegion(g, buttonBackground, 320 - buttonWidth - 7, 195, 0, 0,
                    buttonWidth, btnH);
            Font.getInstance().drawColored(g, rightBtn, 320 - buttonWidth - 7 + 6, 200, 0xF2EAC5, 0);
        }
    }

    /**
     * During init, each call runs the case for initStep and then advances it; case 0 falls through
     * into case 1 on the first call. After step 3, one more call finds initStep at 4 and finishes:
     * it preselects continue when save data exists, starts the menu music and resets the scene
     * stack.
     */
    public final void update() {
        if (initPending) {
            LoadingScreen.sceneReady = false;

            switch (initStep) {
            case 0:
                // step 0
                Settings.getInstance().stop();
                // Pops the top scene, which start() made the LoadingScreen.
                SceneManager.pop();
                // fall through
            case 1:
                // step 1: clear game screen, load images
                Game.cache = null;
                if (Game.session != null) {
                    Game.session.release();
                }

                ImageBank bank = ImageBank.getInstance();
                Game.screen = new GameScreen();
                Game.screen.titleImage = bank.getImage((short) 415);
                arrowImage = bank.getImage((short) 417); // arrow sprite
                buttonBackground = bank.getImage((short) 76); // button background
                buttonWidth = buttonBackground.getWidth();
                cardImage = bank.getImage((short) 418); // card image collection
                // The strip is six equal frames by default; step 2 switches to seven when
                // registeredMode is on.
                frameHeight = cardImage.getHeight() / 6;
                bank.getImage((short) 425);
                bottomBanner = bank.getImage((short) 416); // bottom banner
                // Load dialog button labels
                DataRegistry.getInstance().getText((short) 110);
                leftLabel = DataRegistry.getInstance().getText((short) 27); // left button label
                rightLabel = DataRegistry.getInstance().getText((short) 28); // right button
                break;
            case 2:
                // step 2: determine register flag, build labels
                operatorName = Game.channelName;

                registeredMode = Game.channel.isEnabled();
                if (registeredMode) {
                    // Registered builds add a seventh card, so the frame height is recomputed from
                    // the same image.
                    frameHeight = cardImage.getHeight() / 7;
                    operatorName = ChannelInfo.getName();
                }

                // Build prompt text
                StringBuffer sb = new StringBuffer();
                sb.append("Bạn có đăng ký không “");
                sb.append(operatorName);
                sb.append("”? Tự động kết nối internet, ");
                sb.append("Bạn có xác định không?");

                promptText = sb.toString().toCharArray(); // String to char array
                // Build name tag image
                if (registeredMode && operatorName != null
                        && !operatorName.equals("QQ trong trò chơi")
                        && !operatorName.equals("")) {
                    char[] nameChars = operatorName.toCharArray();
                    // Each character gets its advance plus 5 px of spacing, so three 8 px
                    // characters give 24 + 15 = 39 px. The height is the font height plus 4 to fit
                    // the outline.
                    int tagWidth = Font.font.charsWidth(nameChars, 0,
                            nameChars.length)
                            + (nameChars.length * 5);
                    int tagHeight = Font.font.getHeight() + 4;
                    int x = 2;
                    // Offsets for a 16-copy outline reaching up to 2 px around each glyph; the
                    // shadow arrays below give the 8 neighbours at 1 px.
                    int[] outlineX = { -2, -2, 2, 2, 0, 0, 2, -2, 2, -2, 2, -2,
                            1, -1, 1, -1 };
                    int[] outlineY = { -2, 2, -2, 2, -2, 2, 0, 0, -1, -1, 1, 1,
                            -2, -2, 2, 2 };
                    int[] shadowX = { -1, -1, 1, 1, 0, 0, 1, -1 };
                    int[] shadowY = { -1, 1, -1, 1, -1, 1, 0, 0 };
                    nameTagImage = Image.createImage(tagWidth, tagHeight);
                    Graphics tg = nameTagImage.getGraphics();
                    tg.setFont(Font.font);

                    // 0x00FFFF works as a key colour: the background is filled with it and turned
                    // transparent after drawing. The outline colour 0x57F5FB is close but
                    // different, so the outline survives.
                    tg.setColor(0x00FFFF);
                    tg.fillRect(0, 0, tagWidth, tagHeight);

                    for (int c = 0; c < nameChars.length; c++) {
                        tg.setColor(0x57F5FB);
                        for (int o = 0; o < outlineX.length; o++) {
                            tg.drawChar(nameChars[c], x + outlineX[o],
                                    2 + outlineY[o], 0);
                        }

                        tg.setColor(0);
                        for (int s = 0; s < shadowX.length; s++) {
                            tg.drawChar(nameChars[c], x + shadowX[s],
                                    2 + shadowY[s], 0);
                        }

                        tg.setColor(0xFFDB96);
                        tg.drawChar(nameChars[c], x, 2, 0);
                        x += Font.font.charWidth(nameChars[c]) + 5;
                    }

                    // Pixels whose RGB equals the key colour become 0, fully transparent, and
                    // createRGBImage with processAlpha true keeps that alpha.
                    int[] pixels = new int[tagWidth * tagHeight];
                    nameTagImage.getRGB(pixels, 0, tagWidth, 0, 0, tagWidth,
                            tagHeight);
                    for (int p = 0; p < pixels.length; p++) {
                        if ((pixels[p] & 0xFFFFFF) == 0x00FFFF) {
                            pixels[p] = 0;
                        }
                    }
                    nameTagImage = Image.createRGBImage(pixels, tagWidth,
                            tagHeight, true);
                }
                loadPromo();
                initSprites();
                break;
            case 3:
                // step 3
                Game.preload();
                break;
            }

            if (initStep < 4) {
                initStep++;
                return;
            }

            // With non-empty save data the carousel starts on continue instead of new game.
            if (Game.saveData != null && Game.saveData.length > 0) {
                menuState = 1; // continue button
            }

            initPending = false;

            Settings.getInstance().play("main.mid");
            SceneManager.reset();
            return;
        }

        if (dialog.isOpen())
            dialog.update();
    }

    /**
     * Shared by help and about. It grows the frame first, then draws wrapped text clipped to a
     * 280x160 box at (20, 30), shifted up by scrollY. A null text shows only the close button.
     */
    private final void drawTextPanel(Graphics g, char[] textArray) {
        drawDialogFrame(g);
        if (dialogHeightAnim < 200) {
            dialogHeightAnim += 30;
            if (dialogHeightAnim >= 200)
                dialogHeightAnim = 200;
            return;
        }
        if (textArray == null) {
            drawButtons(g, null, rightLabel);
            return;
        }

        final int x = 20;
        final int y = 30;
        final int width = 280;
        final int height = 160;
        g.setClip(x, y, width, height);
        // Render description text with scrolling offset

        g.setColor(0);
        // drawWrapped returns the wrapped text height, which sets the scroll limits used here and
        // in handleTextPanelKey.
        textHeight = textRenderer.drawWrapped(g, textArray, x, y - scrollY, width);
        // The clip is reset to the full screen so the scroll bar and buttons are not cut off.
        g.setClip(0, 0, 320, 240);

        // Scroll bar parameters
        final int scrollX = 310;
        textRenderer.drawScrollBar(g, scrollX, y, height, scrollY,
                textHeight - 32);

        drawButtons(g, null, rightLabel);

    }

    /**
     * Keys are routed in this order: an open popup takes every key, then the slideshow, then an
     * open panel for menuState, and only otherwise the carousel itself.
     */
    public final void keyPressed(int key) {
        if (dialog.isOpen()) {
            dialog.keyPressed(key);
            return;
        }
        if (inSlideshow) {
            switch (key) {
            case -7:
                inSlideshow = false;
                return;
            case -6:
            case -5:
            case '5':
                try {
                    // platformRequest hands the slide URL to the platform; any exception is
                    // ignored, so the slideshow stays up.
                    Game.midlet.platformRequest(slideUrls[slideIndex]);
                } catch (Exception e) {
                }
                return;
            case -4:
            case '6':
                // Moves to the next slide, wrapping from the last to 0, and restarts the progress
                // bar.
                if (slideIndex < slideImages.length - 1) {
                    slideIndex++;
                } else {
                    slideIndex = 0;
                }
                progressWidth = 0;
                rightNavOffset = 2;
                return;
            case -3:
            case '4':
                if (slideIndex > 0) {
                    slideIndex--;
                } else {
                    slideIndex = slideImages.length - 1;
                }
                progressWidth = 0;
                leftNavOffset = 2;
                return;
            }
            return;
        }
        if (dialogOpen) {
            if (dialog.isOpen()) {
                dialog.keyPressed(key);
                return;
            }
            // Only settings (2), help (3), about (4) and the registration prompt (10) react to
            // keys here; every other state swallows all keys.
            switch (menuState) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            default:
                return;
            case 2:
                switch (key) {
                case -7:
                    // close settings dialog
                    dialogOpen = false;
                    return;
                case -5:
                // 53, 54, 52, 56 and 50 are the character codes of '5', '6', '4', '8' and '2',
                // paired with the negative key codes.
                case 53:
                    return;
                case -4:
                case 54:
                    // next setting value
                    audioManager.increase();
                    return;
                case -3:
                case 52:
                    audioManager.decrease();
                    // previous setting value
                    return;
                case -2:
                case 56:
                    return;
                case -1:
                case 50:
                    return;
                default:
                    return;
                }
            case 3:
                handleTextPanelKey(key);
                return;
            case 4:
                handleTextPanelKey(key);
                return;
            case 10:
                switch (key) {
                case -7:
                    // Without registration, leaving the prompt stops the engine instead of
                    // returning to the menu.
                    if (registeredMode) {
                        dialogOpen = false;
                    } else {
                        Game.engine.running = false;
                    }
                    return;
                case -6:
                    // request URL
                    try {
                        if (registeredMode) {
                            // In registered mode the channel URL opens and the menu keeps running;
                            // otherwise the engine stops before the register URL is requested.
                            Game.midlet.platformRequest(ChannelInfo.getUrl());
                        } else {
                            Game.engine.running = false;
                            Game.midlet.platformRequest(Game.registerUrl);
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
            }
            return;
        } else {
            switch (key) {
            case -7:
                // -7 opens the slideshow from its first slide, but only when the promo data
                // loaded.
                if (promoLoaded) {
                    inSlideshow = true;
                    slideIndex = 0;
                }
                return;
            case -6:
                return;
            case -5:
            case '5':
                // Each panel opens from a height of 10 px and grows in paint.
                dialogHeightAnim = 10;

                // Activate the highlighted menu item
                switch (menuState) {
                case 0: // new game
                    // Without a save, a new game starts at once. With one, the popup asks first
                    // and onConfirm finishes the same sequence.
                    if (!Game.hasSave()) {
                        releaseImages();
                        MainController.getInstance().reset();
                        Settings.getInstance().stop();
                        SceneManager.reset();
                        SceneManager.push(Game.screen);
                        Game.screen.startNewGame();
                    } else {
                        dialogOpen = true;
                        dialog.confirm("Bắt đầu chơi mới số liệu sẽ ghi đè lên số liệu hiện có. Bạn có khởi động lại không?"
                                .toCharArray());
                        // confirmation code for overwriting the save
                        dialog.mode = 120;
                    }
                    return;
                case 1: // continue
                    // Continue game
                    if (!Game.hasSave()) {
                        dialog.showMessage("Không có lưu trữ".toCharArray());
                    } else {
                        // Continue builds its own GameScreen after releaseImages, then stops the
                        // music and calls Settings.restore() before pushing the screen and
                        // continuing the saved game.
                        releaseImages();
                        SceneManager.reset();

                        GameScreen newScreen = new GameScreen();
                        Settings.getInstance().stop();
                        Settings.getInstance().restore();
                        SceneManager.push(newScreen);
                        Game.screen = newScreen;
                        newScreen.continueGame();
                    }
                    return;
                case 2: // audio settings
                    dialogOpen = true;
                    return;
                case 3:
                    dialogOpen = true;
                    return;
                case 4:
                    dialogOpen = true;
                    return;
                case 5: // exit
                    // Exit quits directly when no register URL is set, either null or the text
                    // "null"; otherwise it opens the registration prompt in state 10.
                    if (Game.registerUrl == null || Game.registerUrl.equals("null")) {
                        Game.engine.running = false;
                    } else {
                        menuState = 10;
                        dialogOpen = true;
                    }
                    return;
                case 10: // registration prompt
                    menuState = 10;
                    dialogOpen = true;
                    return;
                }
                return;
            case -4:
            case '6':
                // Move right in the menu; in registered mode the
                // registration entry sits between items 4 and 5
                menuState++;
                if (registeredMode && menuState == 5) {
                    menuState = 10;
                } else if (registeredMode && menuState == 11) {
                    menuState = 5;
                } else if (registeredMode && menuState > 6) {
                    menuState = 0;
                }
                // Past the last item, wrap back to “new game”
                else if (menuState >= 6) {
                    menuState = 0;
                }
                rightArrowShake = true;
                return;
            case -3:
            case '4':
                // Move left in the menu. Similar edge‑case
                // handling as above.
                menuState--;
                if (registeredMode && menuState == 4) {
                    menuState = 10;
                } else if (registeredMode && menuState == 9) {
                    menuState = 4;
                }
                // If menuState becomes negative, jump
                // to “exit”
                else if (menuState < 0) {
                    menuState = 5;
                }
                leftArrowShake = true;
                return;
            default:
                return;
            }
        }
    }

    /**
     * Only the scroll keys act, and only when the text is taller than 170 px. Each press moves 16
     * px, clamped to 0 and textHeight - 32. With textHeight 300, scrollY tops out at 268 after 17
     * presses.
     */
    private final void handleTextPanelKey(int key) {
        switch (key) {
        case -7:
            // Closing resets the scroll, so the next help or about panel starts at the top.
            dialogOpen = false;
            scrollY = 0;
            return;
        case -5:
        case 53:
            return;
        case -4:
        case 54:
            return;
        case -3:
        case 52:
            return;
        case -2:
        case 56:
            if (textHeight <= 170) {
                return;
            }
            scrollY += 16;
            if (scrollY >= textHeight - 32) {
                scrollY = textHeight - 32;
            }
            return;
        case -1:
        case 50:
            if (textHeight <= 170) {
                return;
            }
            scrollY -= 16;
            if (scrollY < 0) {
                scrollY = 0;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Reuses slot i for a fresh actor near the lower left, with a pause of 2 to 5, a random type
     * and speeds that grow with type. For a non-negative random r and type 2, speedX is r % 6 + 2
     * and speedY is r % 3 + 5, so it rises faster than type 0.
     */
    private void respawnActor(int i) {
        actorLoopPause[i] = (Game.random(0, 100) % 4) + 2;
        actorX[i] = Game.random(0, 80);
        actorY[i] = Game.random(160, 240);
        actorType[i] = Game.random(0, 100) % swayTable.length;
        actorSpeedX[i] = (Game.random(0, 100) % (4 + actorType[i]))
                + actorType[i];
        actorSpeedY[i] = (Game.random(0, 100) % 3) + (actorType[i] << 1) + 1;
        actorPhase[i] = Game.random(0, swayTable[actorType[i]].length - 1);
        actorTick[i] = 0;
        // Starts the animation at a random frame below frameCount so actors of the same type are
        // out of step; frameCount must be non-zero.
        actorTimers[i] = Game.random(0, 100) % actorSprites[actorType[i]].frameCount;
    }

    /**
     * Cancelling the overwrite popup only closes the panel state, leaving the menu on new game.
     */
    public final void onCancel() {
        if (dialog.mode == 120) {
            dialogOpen = false;
        }
    }

    /**
     * Makes the same URL choice as key -6 in the registration prompt: the channel URL when
     * registered, otherwise it stops the engine and requests the register URL. Exceptions are
     * ignored.
     */
    private final void openRegistrationUrl() {
        try {
            if (registeredMode) {
                Game.midlet.platformRequest(ChannelInfo.getUrl());
            } else {
                Game.engine.running = false;
                Game.midlet.platformRequest(Game.registerUrl);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the decoded /1.link resource: an unsigned byte slide count, then for each slide an
     * unsigned short image length, the image bytes and two UTF strings for title and URL. After
     * one skipped short comes an unsigned byte count of named images, each a UTF name, a short
     * length and the bytes, kept in a Hashtable by name.
     */
    private void loadPromo() {
        try {
            byte[] buffer = Drawing.decode(Drawing.loadResource("/1.link"));
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(buffer));
            int numSlides = in.readByte() & 0xFF;
            slideImages = new Image[numSlides];
            slideTitles = new String[numSlides];
            slideUrls = new String[numSlides];
            for (int i = 0; i < numSlides; i++) {
                int imgLen = in.readShort() & 0xFFFF;
                byte[] imgBuf = new byte[imgLen];
                in.read(imgBuf);
                slideImages[i] = Image.createImage(imgBuf, 0, imgBuf.length);
                slideTitles[i] = in.readUTF();
                slideUrls[i] = in.readUTF();
                // For carrier type 2, the application property Term is appended to each slide URL.
                if (Game.carrierType == 2) {
                    slideUrls[i] = (new StringBuffer()).append(slideUrls[i])
                            .append(Game.midlet.getAppProperty("Term")).toString();
                }
            }
            // No slides means no slideshow, and the named images after the slides are then not
            // read.
            if (numSlides <= 0) {
                promoLoaded = false;
                return;
            }
            Hashtable imageMap = new Hashtable();
            in.readShort();
            int resCount = in.readByte() & 0xFF;
            for (int i = 0; i < resCount; i++) {
                String name = in.readUTF();
                byte[] resBuf = new byte[in.readShort()];
                in.read(resBuf);
                imageMap.put(name, Image.createImage(resBuf, 0, resBuf.length));
            }
            // Only these four names are used. A name not in the table leaves its image null, while
            // promoLoaded still becomes true.
            promoImage = (Image) imageMap.get("0.png");
            navImage = (Image) imageMap.get("1.png");
            indicatorStrip = (Image) imageMap.get("3.png");
            indicatorDot = (Image) imageMap.get("2.png");
            promoLoaded = true;
        } catch (Exception ex) {
            promoLoaded = false;
        }
    }

}
