package com.fs.arpg;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements FrameListener, Runnable {
    private Image screenImage;
    private byte[] resourceData;
    SpriteLoader spriteLoader;
    private int[] intBuffer = new int[100];
    public String[] textLines;
    private Image image400;
    private Image image401;
    private Image image52;
    private Image image49;
    private Image image51;
    private Image image50;
    private Image image90;
    private Image image91;
    private ActorSprite sprite117;
    private Image image153;
    private Image image67;
    private Image image68;
    private Image image66;
    private Image image61;
    private Image image161;
    private Image cachedImage;
    ActorSprite sprite115;
    private Image spareImage;
    private int[] pixelBuffer;
    private int eventState = 34;
    public ActorSprite sprite116;
    Banner banner;
    int bannerCounter;
    private Image image414;
    private Image image361;
    Image image415;
    private Image image409;
    private Image tintedOverlay;
    private Image image410;
    private Image image411;
    private Image image422;
    private Image image423;
    private ActorSprite backScreen;
    private ActorSprite sprite35;
    private ActorSprite sprite36;
    SceneManager2 activeScreen;
    Font fontRenderer;
    private ActorSprite sprite38;
    private Image image156;
    private Image image155;
    private Image image65;
    private Image image64;
    private Image image63;
    private Image image62;
    private Image image157;
    private short[] shortData;
    private int frameCounter;
    private int stepCount = 0;
    private DataRegistry dataRegistry;
    private ImageBank stringBank;
    private int backgroundColor;
    private boolean edgeScroll;
    private boolean lockInput;
    private int cursorTimer;
    private int solidColor;
    public ActorSprite[] spriteSet = new ActorSprite[3];
    private ActorSprite sprite39;
    SpriteLibrary spriteLibrary;
    boolean fadingOut;
    char[] descChars;
    int descLines;
    int descOffset;
    int messagePos;
    int colGap;
    private int charTimer;
    boolean fadeOut;
    int fadeAlpha2;
    private short[] minimapIds;
    private char[][] minimapNames;
    private short[] minimapX;
    private short[] minimapY;
    private int minimapSizeX;
    private int minimapSizeY;
    private short[] markerX;
    private short[] markerY;
    private byte[] markerTypes;
    private char[] text74;
    private char[] text158;
    private Image image54;
    private Image image53;
    private int minimapMaxX;
    private int minimapMaxY;
    private Image image44;
    private Image image48;
    private Image image47;
    private Image image46;
    private Image image89;
    private Image image88;
    private Image image58;
    private Image image55;
    private Image image87;
    private Image image97;
    private Image image96;
    private Image image95;
    private Image image43;
    private Image image59;
    private Image image94;
    private Image image93;
    private Image image60;
    private Image image76;
    private Image image45;
    private Image image75;
    Image image86;
    private Image image84;
    private Image image85;
    private Image image80;
    private Image[] firstImages;
    private Image[] thirdImages;
    private Image[] secondImages;
    private Image image117;
    private Image image56;
    private char[] text27;
    private char[] text28;
    private char[] text195;
    private char[] text61;
    private char[] text62;
    private char[] text63;
    private char[] text64;
    private char[] text65;
    private char[] text68;
    private char[] sharedText;
    private char[] text133;
    private char[] text134;
    private char[] text136;
    private char[] text139;
    private char[] text138;
    private char[] text137;
    private char[] text142;
    private char[] text56;
    private char[] text57;
    private char[] text52;
    private char[] text157;
    private char[] text83;
    private char[] text135;
    private char[] text146;
    private char[] text21;
    private char[] text22;
    private char[] text98;
    private char[] text97;
    char[] text192;
    private int[] statusValues;
    private int sectionIndex;
    private Image image92;
    private Image image73;
    private Image image71;
    private Image image74;
    private Image image72;
    private Image image70;
    private Image image69;
    private Image image42;
    private Image image78;
    private Image image160;
    public boolean active;

    /**
     * Loads all images, texts, sprites and the minimap used by this screen. Image ids are keys
     * into dataRegistry and text ids are keys into stringBank.
     */
    private void loadResources() {
        image361 = dataRegistry.getImage((short) 361);
        image414 = dataRegistry.getImage((short) 414);
        image415 = dataRegistry.getImage((short) 415);

        backScreen = new ActorSprite();
        spriteLibrary.load((short) 75, backScreen);
        backScreen.x = 305;
        backScreen.y = 233;
        backScreen.reset();
        // Sets the shared GameClock tick count as part of this setup.
        GameClock.getInstance().ticks = 60;

        statusValues = new int[6];

        image43 = dataRegistry.getImage((short) 43);
        image47 = dataRegistry.getImage((short) 47);
        image46 = dataRegistry.getImage((short) 46);
        image89 = dataRegistry.getImage((short) 89);
        image88 = dataRegistry.getImage((short) 88);
        image55 = dataRegistry.getImage((short) 55);
        image48 = dataRegistry.getImage((short) 48);
        image93 = dataRegistry.getImage((short) 93);
        image59 = dataRegistry.getImage((short) 59);
        image96 = dataRegistry.getImage((short) 96);
        image95 = dataRegistry.getImage((short) 95);
        image84 = dataRegistry.getImage((short) 84);
        image85 = dataRegistry.getImage((short) 85);
        image45 = dataRegistry.getImage((short) 45);
        image75 = dataRegistry.getImage((short) 75);
        image94 = dataRegistry.getImage((short) 94);
        image60 = dataRegistry.getImage((short) 60);
        image76 = dataRegistry.getImage((short) 76);
        image44 = DataRegistry.getInstance().getImage((short) 44);
        image86 = dataRegistry.getImage((short) 86);
        image58 = dataRegistry.getImage((short) 58);
        image80 = dataRegistry.getImage((short) 80);
        firstImages = new Image[3];
        secondImages = new Image[3];
        thirdImages = new Image[3];
        // each slot takes three consecutive ids, the last slot starting at 105
        short id = 104;
        // The slots are filled from last to first: slot 2 gets ids 105, 106 and 107, slot 1 gets
        // 108 to 110, and slot 0 gets 111 to 113.
        for (int i = 2; i >= 0; i--) {
            firstImages[i] = dataRegistry.getImage(++id);
            secondImages[i] = dataRegistry.getImage(++id);
            thirdImages[i] = dataRegistry.getImage(++id);
        }
        image49 = dataRegistry.getImage((short) 49);
        image52 = dataRegistry.getImage((short) 52);
        image51 = dataRegistry.getImage((short) 51);
        image117 = dataRegistry.getImage((short) 117);
        image87 = dataRegistry.getImage((short) 87);
        image56 = dataRegistry.getImage((short) 56);
        image50 = dataRegistry.getImage((short) 50);
        image61 = dataRegistry.getImage((short) 61);
        image161 = dataRegistry.getImage((short) 161);
        image66 = dataRegistry.getImage((short) 66);
        image67 = dataRegistry.getImage((short) 67);
        image68 = dataRegistry.getImage((short) 68);
        image153 = dataRegistry.getImage((short) 153);

        stringBank = ImageBank.getInstance();
        text27 = stringBank.getText((short) 27);
        text28 = stringBank.getText((short) 28);
        text195 = stringBank.getText((short) 195);
        text61 = stringBank.getText((short) 61);
        text62 = stringBank.getText((short) 62);
        text63 = stringBank.getText((short) 63);
        text64 = stringBank.getText((short) 64);
        text65 = stringBank.getText((short) 65);
        text68 = stringBank.getText((short) 68);
        sharedText = GameData.textChars;
        text133 = stringBank.getText((short) 133);
        text134 = stringBank.getText((short) 134);
        stringBank.getText((short) 135);
        text136 = stringBank.getText((short) 136);
        text137 = stringBank.getText((short) 137);
        text138 = stringBank.getText((short) 138);
        text139 = stringBank.getText((short) 139);
        stringBank.getText((short) 140);
        stringBank.getText((short) 141);
        text142 = stringBank.getText((short) 142);
        text56 = stringBank.getText((short) 56);
        stringBank.getText((short) 96);
        text57 = stringBank.getText((short) 57);
        text52 = stringBank.getText((short) 52);
        text157 = stringBank.getText((short) 157);
        text83 = stringBank.getText((short) 83);
        text135 = stringBank.getText((short) 135);
        text21 = stringBank.getText((short) 21);
        text22 = stringBank.getText((short) 22);
        text98 = stringBank.getText((short) 98);
        text192 = stringBank.getText((short) 192);
        text97 = stringBank.getText((short) 97);
        text146 = stringBank.getText((short) 146);
        image54 = dataRegistry.getImage((short) 54);
        image53 = dataRegistry.getImage((short) 53);
        text74 = stringBank.getText((short) 74);
        text158 = stringBank.getText((short) 158);

        // minimap: entries with id, position and name, then markers
        try {
            // Any read failure here is swallowed, so the minimap and marker arrays may be null or
            // only partly filled afterwards. Code that draws them cannot assume they are complete.
            final DataInputStream stream = Drawing.openResource("/minimap");
            // The file layout is sizes, then a level count, then per level an id, x, y and a UTF
            // name, then a marker count and per marker x, y and a type byte. The reads must stay
            // in this order.
            minimapSizeX = stream.readByte();
            minimapSizeY = stream.readByte();
            final short levels = stream.readShort();

            minimapIds = new short[levels];
            minimapX = new short[levels];
            minimapY = new short[levels];
            minimapNames = new char[levels][];
            for (int i = 0; i < levels; i++) {
                minimapIds[i] = stream.readShort();
                final short mapX = stream.readShort();
                final short mapY = stream.readShort();
                minimapNames[i] = stream.readUTF().toCharArray();
                minimapX[i] = mapX;
                minimapY[i] = mapY;

                if (minimapMaxX < mapX)
                    minimapMaxX = mapX;
                if (minimapMaxY < mapY)
                    minimapMaxY = mapY;
            }
            // Adds a 20-unit margin past the largest level position. Both maxima start at 0, so a
            // file with only negative positions gives 20.
            minimapMaxX += 20;
            minimapMaxY += 20;

            final short count = stream.readShort();
            markerX = new short[count];
            markerY = new short[count];
            markerTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                markerX[i] = stream.readShort();
                markerY[i] = stream.readShort();
                markerTypes[i] = stream.readByte();
            }
            try {
                stream.close();
            } catch (Exception ex) {
            }
        } catch (final Exception ex) {
        }

        image97 = dataRegistry.getImage((short) 97);
        sprite116 = new ActorSprite();
        spriteLibrary.load((short) 116, sprite116);
        sprite116.prepare();

        sprite39 = new ActorSprite();
        spriteLibrary.load((short) 39, sprite39);
        sprite39.prepare();

        image409 = dataRegistry.getImage((short) 409);
        image410 = dataRegistry.getImage((short) 410);
        image411 = dataRegistry.getImage((short) 411);
        image422 = dataRegistry.getImage((short) 422);
        image423 = dataRegistry.getImage((short) 423);
        // Builds an overlay the same size as image409 where every pixel is the one ARGB value
        // given, whose top byte 0xB4 makes it partly transparent. image409 must be loaded before
        // this, or getWidth fails.
        int argb[] = new int[image409.getWidth() * image409.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xB437372E;
        }
        tintedOverlay = javax.microedition.lcdui.Image.createRGBImage(argb, image409.getWidth(), image409.getHeight(), true);
        sprite117 = new ActorSprite();
        spriteLibrary.load((short) 117, sprite117);
        sprite117.prepare();

        image90 = dataRegistry.getImage((short) 90);
        image91 = dataRegistry.getImage((short) 91);
        image400 = dataRegistry.getImage((short) 400);
        image401 = dataRegistry.getImage((short) 401);
        image157 = dataRegistry.getImage((short) 157);
        image62 = dataRegistry.getImage((short) 62);
        image65 = dataRegistry.getImage((short) 65);
        image64 = dataRegistry.getImage((short) 64);
        image63 = dataRegistry.getImage((short) 63);
        image156 = dataRegistry.getImage((short) 156);
        image155 = dataRegistry.getImage((short) 155);

        sprite38 = new ActorSprite();
        spriteLibrary.load((short) 38, sprite38);
        sprite38.prepare();

        sprite115 = new ActorSprite();
        spriteLibrary.load((short) 115, sprite115);
        sprite115.action = 0;
        sprite115.prepare();

        // spriteIds and spriteActions are read by spriteSet index, so both need at least
        // spriteSet.length entries.
        final short spriteIds[] = {121, 120, 120};
        final short spriteActions[] = {0, 0, 0};
        for (short i = 0, l = (short) spriteSet.length; i < l; i++) {
            spriteSet[i] = new ActorSprite();
            spriteLibrary.load(spriteIds[i], spriteSet[i]);
            spriteSet[i].action = spriteActions[i];
            spriteSet[i].prepare();
        }
        // resourceData stays null if loading fails.
        try {
            resourceData = dataRegistry.loadData(227);
        } catch (final Exception ex) {
        }
    }

    /**
     * Section 1 preloads images 119 to 123, section 2 preloads 124 to 128, and section 0 creates
     * sprites 35 and 36. Other values do nothing.
     */
    public final void loadSection(final int n) {
        if (n == 1) {
            for (int i = 119; i < 124; i++) {
                dataRegistry.getImage((short) i);
            }
        }
        if (n == 2) {
            for (int i = 124; i < 129; i++) {
                dataRegistry.getImage((short) i);
            }
        }
        if (n == 0) {
            sprite35 = new ActorSprite();
            spriteLibrary.load((short) 35, sprite35);
            sprite35.prepare();

            sprite36 = new ActorSprite();
            spriteLibrary.load((short) 36, sprite36);
            sprite36.prepare();
        }
    }

    /**
     * Undoes loadSection for sectionIndex and must use the same id ranges. For sections 1 and 2 it
     * keeps only the hero's chosen image in that range and releases the others. Section 0 assumes
     * loadSection(0) ran, because the sprites are dereferenced without a null check.
     */
    private void releaseSection() {
        if (sectionIndex == 0) {
            sprite35.release();
            sprite36.release();

            sprite35 = null;
            sprite36 = null;
        } else if (sectionIndex == 1) {
            final short ids[] = GameData.hero.getImageIds();
            // Stores the hero's image before the others are released, so the image the hero uses
            // stays loaded.
            GameData.hero.images[0] = dataRegistry.getImage(ids[0]);
            for (int i = 119; i < 124; i++) {
                if (i != ids[0]) {
                    dataRegistry.releaseImage((short) i);
                }
            }
        } else if (sectionIndex == 2) {
            final short ids[] = GameData.hero.getImageIds();
            GameData.hero.images[1] = dataRegistry.getImage(ids[1]);
            for (int i = 124; i < 129; i++) {
                if (i != ids[1]) {
                    dataRegistry.releaseImage((short) i);
                }
            }
        }
    }

    // image references
    public final void loadExtraImages() {
        image92 = dataRegistry.getImage((short) 92);
        image69 = dataRegistry.getImage((short) 69);
        image70 = dataRegistry.getImage((short) 70);
        image71 = dataRegistry.getImage((short) 71);
        image72 = dataRegistry.getImage((short) 72);
        image73 = dataRegistry.getImage((short) 73);
        image74 = dataRegistry.getImage((short) 74);
        image42 = dataRegistry.getImage((short) 42);
        image78 = dataRegistry.getImage((short) 78);
        image160 = dataRegistry.getImage((short) 160);
    }

    /**
     * Releases exactly the ids that loadExtraImages fetched, clears their fields and marks the
     * screen inactive.
     */
    public final void releaseExtraImages() {
        dataRegistry.releaseImage((short) 92);
        dataRegistry.releaseImage((short) 69);
        dataRegistry.releaseImage((short) 70);
        dataRegistry.releaseImage((short) 71);
        dataRegistry.releaseImage((short) 72);
        dataRegistry.releaseImage((short) 73);
        dataRegistry.releaseImage((short) 74);
        dataRegistry.releaseImage((short) 42);
        dataRegistry.releaseImage((short) 78);
        dataRegistry.releaseImage((short) 160);
        image92 = null;
        image69 = null;
        image70 = null;
        image71 = null;
        image72 = null;
        image73 = null;
        image74 = null;
        image42 = null;
        image78 = null;
        image160 = null;
        active = false;
    }

	/**
	 * Draws the pending banner centred horizontally, one line per pair in lineRanges, then clears
	 * it once it has been drawn 31 times.
	 */
	private void drawBanner(Graphics g) {
		if (banner == null)
			return;

		g.setColor(banner.color);
		g.setFont(Font.defaultFont);
		int lineY = 0;
		// lineRanges holds (start, length) pairs into banner.text, so its length must be even or
		// the i + 1 read runs past the end.
		for (int i = 0, count = banner.lineRanges.length; i < count; i += 2) {
			g.drawChars(banner.text, banner.lineRanges[i], banner.lineRanges[i + 1],
					160, lineY + 120, Graphics.HCENTER | Graphics.BOTTOM);
			lineY += Font.defaultFont.getHeight();
		}
		g.setFont(Font.defaultFont);
		bannerCounter++;
		// bannerCounter counts draws; it reaches 31 on the 31st call, the banner is dropped, and
		// the counter restarts at 0 for the next banner.
		if (bannerCounter > 30)
		{
			banner = null;
			bannerCounter = 0;
		}
	}

	public final void setViewMode(final boolean b, final int background) {
		edgeScroll = b;
		backgroundColor = background;
	}

	/**
	 * Only shakes while lockInput is set. Each call moves the origin 3 pixels the opposite way
	 * from the last, and translate is relative, so a Graphics reused across calls swings between
	 * two positions.
	 */
	private void shakeScreen(Graphics g) {
		if (!lockInput)
			return;
		cursorTimer++;
		if ((cursorTimer & 1) == 0)
			g.translate(0, 3);
		else
			g.translate(0, -3);
	}

	/**
	 * Draws nothing once solidColor passes eventState. Otherwise it rewrites the alpha of every
	 * pixel and tiles the 160x120 buffer.
	 */
	private void drawFlash(Graphics g) {
		if (solidColor > eventState)
			return;
		final int pixels_length = pixelBuffer.length;
		for (int i = 0; i < pixels_length; i++) {
			// Clears the old alpha before OR-ing in the new one; without this the alpha bits from
			// earlier frames would pile up.
			pixelBuffer[i] &= 0xffffff;
			// The alpha rises as solidColor * 15 up to half of eventState, then falls as 510 -
			// solidColor * 15. With eventState 34: 5 gives 75, 17 gives 255, 18 gives 240 and 34
			// gives 0.
			if (solidColor <= eventState >> 1) {
				pixelBuffer[i] |= solidColor * 15 << 24;
			} else {
				pixelBuffer[i] |= 510 - solidColor * 15 << 24;
			}
		}
		// adjust framebuffer to current fade state

		Drawing.drawRGB(g, pixelBuffer, 160, 0, 0, 160, 120);
		// The same 160x120 buffer is drawn four times to cover a 320x240 area.
		Drawing.drawRGB(g, pixelBuffer, 160, 0, 120, 160, 120);
		Drawing.drawRGB(g, pixelBuffer, 160, 160, 0, 160, 120);
		Drawing.drawRGB(g, pixelBuffer, 160, 160, 120, 160, 120);
	}

	/**
	 * Fills the background and draws the description text at fadeAlpha2. While fading out, the
	 * alpha drops and the screen switches when it runs out; otherwise the back sprite keeps
	 * animating.
	 */
	private void drawFade(Graphics g) {
		Drawing.fillBackground(g, descLines);
		g.setColor(descOffset);
		fontRenderer.alpha = fadeAlpha2; // Transparent Fonts
		drawScrollingText(g, descChars, 2, 0);
		fontRenderer.resetAlpha();
		if (fadeOut) {
			// From 255 in steps of 25, the alpha goes negative on the 11th step (255 - 275 = -20).
			// The fields are then reset to 255 and not fading, so the next fade starts fresh.
			fadeAlpha2 -= 25;
			if (fadeAlpha2 < 0) {
				fadeOut = false;
				fadeAlpha2 = 255;
				fadingOut = false;
				// Returns straight after switching screens, so this screen does no more drawing in
				// that frame.
				activeScreen.setScreen(0, null);
				return;
			}
		} else {
			backScreen.draw(g, backScreen.x - 160, 0);
			backScreen.nextFrame();
		}
	}

	/**
	 * Draws text from messagePos, showing colGap characters, centred vertically in 240 pixels.
	 * Every delay calls it reveals one more character.
	 */
	private void drawScrollingText(Graphics g, char text[], int delay, int viewportOffsetY) {
		// height of the remaining text, '&' breaks a line and lines wrap at 280 pixels
		int textHeight = 16;
		int lineWidth = 0;
		// '$' ends the text early, so anything after it is neither measured nor revealed.
		for (int i = messagePos, end = text.length; i < end; i++) {
			final char c = text[i];
			if (c == '&') {
				textHeight += 16;
			} else {
				if (c == '$') {
					break;
				}
				final int width = Font.charWidth(c);
				// A character that would overflow 280 pixels starts a new line with its own width.
				// A text with one wrap and no '&' measures 32, so it is drawn at (240 - 32) / 2 =
				// 104, minus viewportOffsetY.
				if (lineWidth + width > 280) {
					textHeight += 16;
					lineWidth = width;
				} else {
					lineWidth += width;
				}
			}
		}
		fontRenderer.drawText(g, text, messagePos, colGap, 240, (240 - textHeight >> 1) - viewportOffsetY, descOffset, 0xff0000, 0, 0);
		++charTimer;
		if (charTimer < delay) {
			return;
		}
		charTimer = 0;
		int idx;
		// Stops at the end of the array or at '$'; colGap then stays the same and the full text
		// stays on screen.
		if ((idx = messagePos + colGap) >= text.length - 1) {
			return;
		}
		if (text[idx] == '$') {
			return;
		}
		idx++;
		// reveal one more character, skipping line breaks after it
		for (char c = text[idx]; c == '&'; c = text[idx]) {
			idx++;
			if (idx >= text.length) {
				break;
			}
		}
		colGap = idx - messagePos;
	}
}
