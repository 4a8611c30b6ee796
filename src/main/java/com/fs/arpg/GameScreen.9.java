package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseScreen implements DialogListener, Runnable {
	private int tickCounter;
	private Image backgroundImage;
	private byte[] mapData;
	private int mapWidth;
	private int mapHeight;
	MenuCursor menuCursor;
	private int[] valueBuffer = new int[100];
	private int valueCount;
	private Image titleImage;
	private Image frameImage;
	private Image overlayImage;
	private String[] menuLabels;
	public SubView subView;
	private int configIndex;
	private int[] lookupTable = Config.getInstance().getLookupTable(configIndex);
	private boolean firstFrame = true;
	int markerX;
	int markerY;
	private boolean needsRedraw;
	private Image iconImage;
	private boolean resourcesLoaded;
	Actor actor;
	private boolean inputLocked;
	private Image panelImage;
	private int[] pixelBuffer;
	private Image barImage;
	private Image markImage;
	Font fontRenderer;
	private TextTable textLoader;
	private int selectionIndex;
	Dialog dialog2;
	boolean isFading;
	private short[] mapNameIds;
	private short[] hitBoxes;
	private short[] animFrames2;
	private int equippedId;
	private int scrollX;
	private int scrollY;
	private int fadeState;
	private Image cursorArrowImage;
	private Image potionIcon;
	Image cardBackImage;
	private Image categoryStripImage;
	private Image categoryFrameImage;
	private boolean canUse;
	private Tile[] availableItems;
	private int cardIndex;
	private int cardScroll;
	private boolean fadeRunning;
	private int fadeStep;
	private int tabIndex;
	private int listCursor;
	private int listPage;
	private Tile[] cardsB;
	private Tile selectedItem;
	private boolean cardFocused;
	private int laneIndex;
	private int pendingAction;
	private char[] itemDescN;
	private char[] itemDescO;
	private boolean hasMainSelection;
	private int mainTabSelect;
	private int rowStartB;
	private int rowStartC;
	private int mainScroll;
	private int mainScrollStart;
	private ListEntry[] pagesA;
	private ListEntry[] mainItems;
	private boolean detailMode;
	private boolean isBlocked;
	private short[] itemIds;
	private short[] weightsB;
	private boolean hasWeights;
	private char[] extraA;
	private char[] extraB;
	private char[] extraC;
	private char[] extraD;
	private char[] extraE;
	private int extraIndexA;
	private int extraIndexC;
	private boolean isExtraA;
	private boolean isExtraB;
	private int cursorRow;
	private int cursorIndex;
	private Tile currentItem;
	private short slotCost;
	private char[] descriptionText;
	private char[] descriptionLines;
	private int footnoteIndex;
	private boolean skillGridActive;
	private int footnoteCount;
	private Tile currentSkill;
	private Tile nextSkill;
	private short[] levelCostsA;
	private short[] levelCostsB;
	private short[] levelCostsC;
	private int levelStartA;
	private int levelStartB;
	private short[][] levelGrid;
	private int gridStartX;
	private int currentPage;
	private boolean isGridDirty;
	private boolean isGridVisible;
	private String gridTitle;
	private boolean comboActive;
	private int comboStartTime;
	private int comboCount;
	private int bestCombo;
	private int infoD;
	private int infoE;
	private boolean isInfoVisible;
	public int maxStack;
	private int elapsedSeconds;
	private int startTime;
	public boolean active;
	public int scoreBonus;
	private int bonusA;
	private int ratingTimer;
	private boolean hasNotice;

	/*--------------------------------------------------------------
	 * 方法：drawDescriptions
	 * 功能：在屏幕底部左右两侧画说明文字
	 * 参数：Graphics graphics, char[ ] header, char[ ] footer
	 * 返回值：void
		----------------------------------------------------------*/
	private final void drawDescriptions(Graphics graphics, char[] header, char[] footer) {

		if (isFading && !hasNotice)
			return;
		// draw desc
		if (header != null) {
			graphics.drawImage(potionIcon, 0, 240, Graphics.BOTTOM | Graphics.LEFT);
			fontRenderer.drawOutlined(graphics, header, 6, 225, 0x67f07c, 0);
		}
		if (footer != null) {
			Drawing.drawRegion(graphics, potionIcon, 0, 0, potionIcon.getWidth(), potionIcon.getHeight(), Sprite.TRANS_MIRROR, 320, 240, Graphics.BOTTOM | Graphics.RIGHT);
			fontRenderer.drawOutlined(graphics, footer, 290, 225, 0x67f07c, 0);
		}
	}//end drawDescriptions

	/*--------------------------------------------------------------
	 * 方法：swapEquipment
	 * 功能：附魔，把一件物品附到另一件物品上
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void swapEquipment() {
		// do equip
		Tile a = canUse ? selectedItem : availableItems[cardIndex];
		Tile b = !canUse ? selectedItem : availableItems[cardIndex];
		// The equipment array is indexed by slot minus one, so getSlot() must be at least 1 for
		// any item reaching here.
		Tile eq = GameEngine.player.equipment[a.getSlot() - 1];
		// An equipped item is taken off before enchanting and put back after, so its stat bonuses
		// are removed under the old enchant and re-applied under the new one.
		if (a == eq) {
			a.unequip();
			GameEngine.player.equipment[a.getSlot() - 1] = null;
		}
		if (a.hasEnchant())
			a.removeEnchant();
		// b is consumed: it is enchanted onto a and then removed from the inventory by uid below.
		b.enchant(a);
		if (a == eq) {
			a.equip();
			GameEngine.player.equipment[a.getSlot() - 1] = a;

			GameEngine.player.recalcStats(); // calc
		}

		GameEngine.player.removeItem(b.getUid());
		tabIndex = canUse ? 0 : 1;
		setItemFilter(tabIndex);
		// After the list is rebuilt, the cursor is moved to wherever the enchanted item now sits;
		// if it is not found the old cursor is kept and clamped below.
		for (int i = 0; i < cardsB.length; i++)
			if (cardsB[i] == a)
				listCursor = i;
		if (listCursor >= cardsB.length)
			listCursor = cardsB.length - 1;
		selectedItem = cardsB[listCursor];
		// The first 30 rows share page 0; after that every 6 more rows add a page, e.g. cursor 41
		// gives (41-30)/6+1 = 2.
		if (listCursor >= 30)
			listPage = (listCursor - 30) / 6 + 1;
		fadeStep = 1;
		StringBuffer xx;
		(xx = new StringBuffer()).append(a.data.name);
		xx.append("Phụ Ma thành công");
		dialog2.showMessage(xx.toString());
		cardIndex = 0;
		cardScroll = 0;
	}

	/*--------------------------------------------------------------
	 * 方法：listItemsByType
	 * 功能：按类型取出背包里的物品，并按种类排序
	 * 参数：int type
	 * 返回值：Tile[ ]
		----------------------------------------------------------*/
	private static Tile[] listItemsByType(int type) {
		// Sized for the whole inventory, then trimmed to the matching count, so no ArrayList is
		// needed.
		Tile[] tmp = new Tile[GameEngine.player.getItemCount()];
		int idx = 0;
		// Walks the inventory from the last entry down, so newer items come first before sorting.
		for (int i = tmp.length - 1; i >= 0; i--) {
			Tile it = (Tile) GameEngine.player.inventory.get(i);
			if (type == 0 && it.data.isEquipment())
				tmp[idx++] = it;
			else if (type == 1 && (it.data.kind == 0 || it.data.kind == 7 || it.data.kind == 8))
				tmp[idx++] = it;
			else if (type == 2 && it.data.kind == 9)
				tmp[idx++] = it;
		}
		Tile[] ret = new Tile[idx];
		System.arraycopy(tmp, 0, ret, 0, idx);
		// Swap sort by kind, ascending; it is not stable, so items of the same kind may not keep
		// their newest-first order.
		for (int i = 0, l = ret.length; i < l; i++)
			for (int j = i + 1; j < l; j++)
				if (ret[i].data.kind > ret[j].data.kind) {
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
		cardsB = listItemsByType(filter);
	}

	/*--------------------------------------------------------------
	 * 方法：resetState2
	 * 功能：按当前界面重置状态
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void resetState2() {
		switch (fadeStep) {
			case 0:
				updateTitleText();
				break;
			case 1:
				cardFocused = true;
				selectedItem = null;
				itemDescN = null;
				itemDescO = null;
				tabIndex = 0;
				setItemFilter(0);
				break;
			case 2:
				fadeState = 0;
				loadStatText();
				break;
			case 3:
				// reset local vars 
				mainTabSelect = 0;
				mainItems = MainController.getInstance().getEntries();
				mainScrollStart = mainScroll = 0;
				int find = -1;
				for (int i = 0, l = mainItems.length; i < l; i++)
					if (mainItems[i].selected) {
						find = i;
						break;
					}
				if (find >= 0)
					mainScrollStart = mainScroll = find;
				// Keeps a three-row window inside the list, e.g. 10 entries with selection 9 start
				// the window at 7.
				if (mainScrollStart >= mainItems.length - 3 + 1) // 计算滚动条
					mainScrollStart = mainItems.length - 3;
				pagesA = MainController.getInstance().getPages();
				rowStartC = 0;
				rowStartB = 0;
				detailMode = false;
				hasMainSelection = false;
				break;
			case 4:
				menuCursor.index = 0;
				equippedId = MainController.getInstance().getCurrentIndex();
				break;
			case 5:
				configIndex = 0;
				lookupTable = Config.getInstance().getLookupTable(configIndex);
				break;
			case 6:
				pendingAction = 0;
				laneIndex = 0;
				break;
			default:
				break;
		}
	}

	//==---------------------update the scroll-----------------=
	private void updateScrollOffset() {
		int id = GameEngine.currentMap.id;
		for (int i = 0, l = mapNameIds.length; i < l; i++)
			if (mapNameIds[i] == id) {
				// Centres the map marker in a 320x240 view by subtracting half the width and
				// height, clamped at 0; no map id match leaves the scroll unchanged.
				scrollX = hitBoxes[i] - 160;
				if (scrollX < 0)
					scrollX = 0;
				scrollY = animFrames2[i] - 120;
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
		// x is the right edge; digits are drawn from the least significant one leftwards, each
		// taken from a horizontal strip of ten glyphs w pixels wide.
		x -= w;
		int h;
		// Zero has no digits for the loop, so it is drawn once as the glyph at offset 0.
		if (num == 0)
			Drawing.drawClip(graphics, img, x, y, 0, 0, w, h = img.getHeight());
		else
		while (num != 0) {
			// Only non-negative numbers draw correctly: a negative remainder would give a negative
			// source offset.
			Drawing.drawClip(graphics, img, x, y, w * (num % 10), 0, w, h = img.getHeight());
			num /= 10;
			x -= w + xStep;
		}
	}

	/*--------------------------------------------------------------
	 * 方法：drawNumberRight
	 * 功能：以x为左边界画数字
	 * 参数：Graphics graphics, int num, Image img, int w, int xStep, int x, int y
	 * 返回值：void
		----------------------------------------------------------*/
	private static void drawNumberRight(Graphics graphics, int num, Image img, int w, int xStep, int x, int y) {
		// Shifts the right edge by the digit count so x becomes the left edge, e.g. 123 with w 8
		// starts the right edge at x+24.
		drawNumber(graphics, num, img, w, xStep, x + Drawing.digitCount(num) * w, y);
		
	}

	/*--------------------------------------------------------------
	 * 方法：drawShopPanel
	 * 功能：画商店/物品列表的面板
	 * 参数：Graphics graphics
	 * 返回值：void
		----------------------------------------------------------*/
	private void drawShopPanel(Graphics graphics) {
		drawBackground(graphics, fadeStep);
		// draw dialog
		int w2 = categoryStripImage.getWidth();
		// The strip holds ten labels stacked vertically, so one label is a tenth of its height.
		int h2 = categoryStripImage.getHeight() / 10;
		// Mode 8 and mode 9 draw the frame halves swapped and pick different labels, showing which
		// tab is active.
		if (fadeStep == 8) {
			Drawing.drawClip(graphics, categoryFrameImage, 62, 22, 0, 0, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1);
			Drawing.drawRegion(graphics, categoryFrameImage, 0, categoryFrameImage.getHeight() >> 1, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1, Sprite.TRANS_MIRROR, 258, 22, Graphics.RIGHT | Graphics.TOP);
			Drawing.drawClip(graphics, categoryStripImage, 79, 31, 0, h2 * 3, w2, h2);
			Drawing.drawClip(graphics, categoryStripImage, 214, 31, 0, h2 * 9, w2, h2);
		} else {
			Drawing.drawClip(graphics, categoryFrameImage, 62, 22, 0, categoryFrameImage.getHeight() >> 1, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1);
			Drawing.drawRegion(graphics, categoryFrameImage, 0, 0, categoryFrameImage.getWidth(), categoryFrameImage.getHeight() >> 1, Sprite.TRANS_MIRROR, 258, 22, Graphics.RIGHT | Graphics.TOP);
			Drawing.drawClip(graphics, categoryStripImage, 79, 31, 0, h2 << 3, w2, h2);
			Drawing.drawClip(graphics, categoryStripImage, 214, 31, 0, h2 << 2, w2, h2);
		}
		graphics.setColor(0x998e4e);
		graphics.drawRect(62, 50, 198, 65);
		graphics.drawRect(62, 125, 198, 85);
		// draw item list
		int x, y, col;
		x = 73;
		y = 58;
		col = 0;
		fontRenderer.drawScrollBar(graphics, 248, 58, 54, cursorIndex, itemIds.length);
		
		// Two rows of six cells are shown, starting at cursorRow; cells past the list end draw
		// only the card back.
		for (int i5 = cursorRow * 6; i5 < cursorRow * 6 + 12; i5++) {
			// draw item cell
			graphics.drawImage(cardBackImage, x, y, 0);
			// draw item image
			if (i5 >= itemIds.length)
				;// blank cell
			else
				GameEngine.getItemData(itemIds[i5]).drawIcon(graphics, x + 1, y + 1);
			// draw selected mark
			if (fadeRunning)
				if (cursorIndex == i5) {
					graphics.setColor(0xffffff);
					graphics.drawImage(cursorArrowImage, x + 15, y + 15, 0);
				}
			
			x += 30;
			col++;
			if (col >= 6) {
				col = 0;
				x = 73;
				y += 32;
			}
		}
		// draw item type and desc
		if (descriptionLines != null) {
			graphics.setColor(0xa25dda);
			fontRenderer.drawChars(graphics, descriptionLines, 67, 127);
			fontRenderer.drawChars(graphics, extraE, 198, 127);
			fontRenderer.drawInt(graphics, footnoteIndex, 230, 127);
		}
		// draw desc text
		if (descriptionText != null) {
			graphics.setColor(0xe57704);
			fontRenderer.drawWrapped(graphics, descriptionText, 67, 145, 188);
		}
		// draw quantity box
		if (hasWeights) {
			Dialog.drawBox(graphics, 57, 104, 200, 33);
			graphics.setColor(0x403744);
			char[] s2 = extraA;
			if (fadeStep == 9)
				s2 = extraB;
			fontRenderer.drawCentered(graphics, s2, 58 + 50);
			s2 = extraC;
			if (fadeStep == 9)
				s2 = extraD;
			fontRenderer.drawChars(graphics, s2, 24 + 58, 120);
			// draw num
			int i5 = 33 + 119;
			// The isExtraA flag nudges one arrow 3 pixels outward for a single frame, then clears
			// itself, giving a press feedback.
			if (isExtraA && isExtraB) {
				i5 -= 3;
				isExtraA = false;
			}
			Font.drawChar(graphics, '<', i5, 120);// 数字左边的箭头
			fontRenderer.drawInt(graphics, extraIndexA, 9 + 119 + 34, 120);
			// The right arrow follows the number, using the width computed by updateTextWidth.
			i5 = 9 + 119 + 34 + extraIndexC + 2;// 根据数字长度产生偏移
			if (isExtraA && !isExtraB) {
				i5 += 3;
				isExtraA = false;
			}
			Font.drawChar(graphics, '>', i5, 120);// 数字右边的箭头
		}
		drawHelpText(graphics);
		drawTitleLines(graphics, true);
	}//end drawShopPanel

	/*--------------------------------------------------------------
	 * 方法：updateTextWidth
	 * 功能：根据extraIndexA的长度，计算偏移
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void updateTextWidth() {
		// Each digit takes the font's char width plus 2 pixels spacing, e.g. 3 digits with width 6
		// give 24.
		extraIndexC = Drawing.digitCount(extraIndexA) * (fontRenderer.charWidth + 2);
	}

	/*--------------------------------------------------------------
	 * 方法：showNotEnoughMoney
	 * 功能：显示钱不够的信息
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void showNotEnoughMoney() {
		// In mode 2 without billing only a message is shown; otherwise dialog type 8 asks whether
		// to buy.
		if (GameEngine.mode == 2 && !Billing.enabled) {
			dialog2.showMessage("Tiền không đủ");
		} else {
			dialog2.type = 8;
			dialog2.showQuestion("Tiền không đủ, bạn có mua không Kim tiền?".toCharArray());
		}
	}

	/*--------------------------------------------------------------
	 * 方法：buildItemList
	 * 功能：创建物品列表的数据
	 * 参数：
	 * 返回值：void
		----------------------------------------------------------*/
	private void buildItemList() {
		//只显示这3种类型的物品
		fadeStep = 9;
		byte type;
		int count = 0;
		// Two passes: the first counts to size the array exactly, the second fills it; both must
		// use the same kind test.
		for (int i = 0, l = GameEngine.player.getItemCount(); i < l; i++)//统计符合类型的物品个数
			if ((type = ((Tile) GameEngine.player.inventory.get(i)).data.kind) == 9
					|| type == 0 || type == 8)
				count++;
		itemIds = new short[count];
		count = 0;
		for (int i = 0, l = GameEngine.player.getItemCount(); i < l; i++)
			if ((type = ((Tile) GameEngine.player.inventory.get(i)).data.kind) == 9
					|| type == 0 || type == 8)
				itemIds[count++] = ((Tile) GameEngine.player.inventory.get(i)).data.id;
	}

	/*--------------------------------------------------------------
	 * 方法：openItemList
	 * 功能：打开物品列表
	 * 参数：short[ ] ids
	 * 返回值：void
		----------------------------------------------------------*/
	public final void openItemList(short[] ids) {
		fadeStep = 8;
		isBlocked = true;
		this.itemIds = ids;
		weightsB = ids;
		cursorIndex = cursorRow = 0;
		boolean gold = false;
		// Id 115 is filtered out of the displayed list while weightsB keeps the full array; at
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
			refreshSelectedItem();
		}
		if (extraA == null) {
			extraA = textLoader.getText((short) 77);
			extraC = textLoader.getText((short) 78);
			extraB = textLoader.getText((short) 79);
			extraD = textLoader.getText((short) 80);
			extraE = textLoader.getText((short) 32);
		}
		descriptionText = descriptionLines = null;
		refreshSelectedItem();
	}//end openItemList

	/*--------------------------------------------------------------
	* 方法：refreshSelectedItem
	* 功能：刷新当前选中物品的说明
	* 参数：
	* 返回值：boolean
		----------------------------------------------------------*/
	private final boolean refreshSelectedItem() {
		if (fadeStep == 8) {
			// refresh desc of open list
			int index = cursorIndex;
			if (index >= itemIds.length) {
				descriptionText = descriptionLines = null;
				return false;
			}
			ItemData item = GameEngine.getItemData(itemIds[index]);
			// set current item tile
			Tile tileDummy2 = Tile.preview;
			tileDummy2.data = item;
			// Kinds 0, 8, 9 and ids 165 and 152 show only the plain description, without
			// attributes or level requirement.
			if (item.kind == 9 || item.kind == 0 || item.kind == 8 || item.id == 165 || item.id == 152) {
				descriptionText = item.description;
			} else {
				StringBuffer buffer2;
				(buffer2 = new StringBuffer()).append(item.description);
				buffer2.append(tileDummy2.getAttributeString()).append(tileDummy2.data.levelRequirement != 0 ? new StringBuffer("( nhân vật").append(tileDummy2.data.levelRequirement).append("Cấp có thể dùng )").toString() : "");
				descriptionText = buffer2.toString().toCharArray();
			}
			descriptionLines = item.name;
			slotCost = item.id;
			footnoteIndex = item.getPrice();
			return true;
		} else {
			// refresh item at cursor
			buildItemList();
			if (itemIds.length == 0) {
				currentItem = null;
				return true;
			}
			// If the list shrank, the cursor steps back one and the row scrolls up when the cursor
			// leaves the visible window.
			if (cursorIndex >= itemIds.length) {
				if (--cursorIndex < cursorRow * 6) cursorRow--;
			}
			currentItem = GameEngine.player.findItem(itemIds[cursorIndex]);
			if (currentItem.data.kind == 9 || currentItem.data.kind == 0 || currentItem.data.kind == 8 || currentItem.data.id == 165 || currentItem.data.id == 152) {
				descriptionText = currentItem.data.description;
			} else {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(currentItem.data.description);
				buffer.append(currentItem.getAttributeString()).append(currentItem.data.levelRequirement != 0 ? new StringBuffer("( nhân vật").append(currentItem.data.levelRequirement).append("Cấp có thể dùng )").toString() : "");
				descriptionText = buffer.toString().toCharArray();
			}
			descriptionLines = currentItem.data.name;
			// Selling shows a quarter of the price.
			footnoteIndex = currentItem.data.getPrice() >> 2;
			return true;
		}
	}

	/*--------------------------------------------------------------
	* 方法：initSkillGrid
	* 功能：生成升级用的物品编号表
	* 参数：int index
	* 返回值：void
		----------------------------------------------------------*/
	public final void initSkillGrid(int index) {
		short[] specialIds = {600, 604, 601, 602, 603};
		currentPage = 0;
		gridStartX = 0;
		skillGridActive = true;
		footnoteCount = index;
		levelGrid = new short[5][];
		int next = 500 + footnoteCount * 20;

		// Rows 0-3 take four consecutive ids each from 500 + index*20; row 4 starts with a special
		// id chosen by index, then four more, so index must be 0-4.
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
				levelGrid[i / 4][0] = specialIds[index];
				levelGrid[i / 4][1] = (short) next++;
				levelGrid[i / 4][2] = (short) next++;
				levelGrid[i / 4][3] = (short) next++;
				levelGrid[i / 4][4] = (short) next++;
			}
		}
		setSkill(new Tile(levelGrid[currentPage][gridStartX]));
	}

	/*--------------------------------------------------------------
	* 方法：setSkill
	* 功能：解析升级所需的材料并检查是否满足条件
	* 参数：Tile skill
	* 返回值：void
		----------------------------------------------------------*/
	private void setSkill(Tile skill) {
		gridTitle = null;
		this.currentSkill = skill;
		isGridDirty = true;
		isGridVisible = true;
		// build materials
		int index = 0;
		// The attribute string is space-separated integers: next skill id, two level values, a
		// material count, then id and amount pairs for each material.
		String[] parts = Drawing.split(skill.getAttributeString(), ' ');
		nextSkill = new Tile((short) Integer.parseInt(parts[index++]));
		levelStartB = Integer.parseInt(parts[index++]);
		levelStartA = Integer.parseInt(parts[index++]);
		int count = Integer.parseInt(parts[index++]);

		levelCostsA = new short[count];
		levelCostsB = new short[count];
		levelCostsC = new short[count];
		for (int i = 0; i < count; i++) {
			levelCostsA[i] = (short) Integer.parseInt(parts[index++]);
			levelCostsB[i] = (short) Integer.parseInt(parts[index++]);

			// 拥有的材料数量不够
			if (GameEngine.player.countItem(levelCostsA[i]) < levelCostsB[i]) {
				isGridDirty = false;
				ItemData m = GameEngine.getItemData(levelCostsA[i]);
				if (i == count - 1) {
					gridTitle = m.kind == 9 ? null : new String(m.name);
					isGridVisible = false;
				}
			}
			levelCostsC[i] = (short) GameEngine.player.countItem(levelCostsA[i]);
		}
		// Special skills (id 600 and up) hide the grid when any requirement fails.
		if (!isGridDirty && skill.data.id >= 600)
			isGridVisible = false;
		// 玩家没有达到要求的等级
		if (GameEngine.player.level < levelStartA) {
			isGridDirty = false;
		}
	}//end setSkill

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
			// Hits less than 20 ticks apart extend the combo; a slower hit while still active
			// neither extends nor resets it.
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
		
		// Ten ticks count as a second; finishing within 300 seconds gives the remaining seconds as
		// bonus.
		elapsedSeconds = (SceneManager.tickCount - startTime) / 10;
		int timeBonus = 5 * 60 - elapsedSeconds > 0 ? 5 * 60 - elapsedSeconds : 0;
		// 连击获取评价
		int comboBonus = bestCombo * 10;
		int itemBonus = scoreBonus * 500;
		// The total is scaled by the remaining hp fraction, so maxHp must not be zero.
		int total = (maxStack * 800 + timeBonus + comboBonus + itemBonus) * GameEngine.player.hp / GameEngine.player.maxHp;
		int[] splits = {3500, 3000, 2500, 2000, 1500, 1000, 0};
		// The first threshold met sets the rating: 3500 or more gives 6, below 1000 gives 0.
		for (int i = 0; i < splits.length; i++) {
			if (total >= splits[i]) {
				bonusA = splits.length - i - 1;
				break;
			}
		}
		active = false;
		isInfoVisible = true;
		ratingTimer = 0;
	}
}
