package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The merchant (4 steps up from the start) and the smith (4 steps left) of map 1, and enchanting. */
public class ShopTest extends InPlay {

    /** Walks 4 steps onto the NPC spot and closes what the NPC says: the shop or the forge opens. */
    private void visit(int direction) throws Exception {
        // 4 steps of 16 px reach the NPC's spot, and fire closes what the NPC says.
        for (int i = 0; i < 4; i++) {
            Emu.press(screen, direction);
        }
        Emu.press(screen, -5);
    }

    private static int count(int id) {
        return Game.player.getItemCount((short) id);
    }

    @Test
    public void theMerchantSellsOneAndSeveral() throws Exception {
        visit(-1);
        int gold = Game.player.gold, potions = count(1), ether = count(2);
        keys(-5, -5, -5); // the grid, goods 1 (50), quantity 1
        // Waits for the save that each purchase makes.
        Emu.saved(screen);
        assertEquals(gold - 50, Game.player.gold);
        assertEquals(potions + 1, count(1));
        keys(-5, -4, -5, -4, -4, -5); // goods 2 (50), quantity 3
        Emu.saved(screen);
        // 50 for the first, plus 3 × 50 for the second, is 200.
        assertEquals(gold - 200, Game.player.gold);
        assertEquals(ether + 3, count(2));
        assertTrue(Game.hasSave());
    }

    @Test
    public void theMerchantStillOpensAfterAWalkToTheMapsCornerAndBack() throws Exception {
        int x = Game.player.x, y = Game.player.y;
        // 40 steps right and down reach the corner at width - 16 and height - 16.
        for (int i = 0; i < 40; i++) {
            Game.player.handleKey(-4);
            Game.player.handleKey(-2);
        }
        assertEquals(Game.tileMap.width - 16, Game.player.x);
        assertEquals(Game.tileMap.height - 16, Game.player.y);
        while (Game.player.x > x || Game.player.y > y) {
            // Walks back left first, then up, to the start.
            Game.player.handleKey(Game.player.x > x ? -3 : -1);
        }
        visit(-1);
        assertTrue((Boolean) get("shopOpen"));
    }

    @Test
    public void leavingTheMerchantOffersSavingAnytimeForInGameGold() throws Exception {
        visit(-1);
        // One gold more than the 20000 that saving anytime costs, so 1 is left.
        Game.player.gold = 20001;
        keys(-7);
        // Leaving the merchant offers the save as message mode 14.
        assertEquals(14, screen.messageBox.mode);
        keys(-5);
        assertEquals(1, Game.player.gold);
    }

    @Test
    public void tooLittleGoldOffersKimTienWhichStaysUnpaid() throws Exception {
        visit(-1);
        // One gold short of the 5000 price.
        Game.player.gold = 4999;
        keys(-5, -4, -4, -4, -5, -5); // goods 13 (5000) through its priced confirm
        // Mode 8 offers Kim tiền instead.
        assertEquals(8, screen.messageBox.mode);
        keys(-5);
        assertTrue(Game.dialogBox.isOpen()); // "Mua 50000 Kim tiền (price)"
        keys(-5);
        assertFalse(Game.dialogBox.isOpen());
        assertTrue(screen.messageBox.isOpen()); // "Chưa thanh toán"
        // Nothing is paid, so gold and the boost count are unchanged.
        assertEquals(4999, Game.player.gold);
        assertEquals(0, Tile.maxHpBoosts);
    }

    @Test
    public void goods13And14RaiseMaxHpAndMpAndStopAfterThree() throws Exception {
        visit(-1);
        Game.player.gold = 20000;
        // Two boosts are already bought, so one more is allowed and a fourth is refused.
        Tile.maxHpBoosts = 2;
        Game.player.recalculateStats();
        int maxHp = Game.player.maxHp, maxMp = Game.player.maxMp;
        keys(-5, -4, -4, -4, -5, -5);
        // 5000 is spent, max HP rises by 50 and HP fills up.
        assertEquals(15000, Game.player.gold);
        assertEquals(maxHp + 50, Game.player.maxHp);
        assertEquals(Game.player.maxHp, Game.player.hp);
        keys(-5, -5); // a fourth time is refused
        assertTrue(screen.messageBox.isOpen());
        assertEquals(3, Tile.maxHpBoosts);
        assertEquals(15000, Game.player.gold);
        keys(-5, -4, -5, -5); // goods 14 (5000)
        assertEquals(10000, Game.player.gold);
        // Goods 14 raise max MP by 30 and fill MP.
        assertEquals(maxMp + 30, Game.player.maxMp);
        assertEquals(Game.player.maxMp, Game.player.mp);
    }

    @Test
    public void sellingPaysAQuarterAndRefusesGradeThree() throws Exception {
        Game.player.addItem((short) 57, 1);
        visit(-1);
        int gold = Game.player.gold;
        keys(-3, -5, -5, -3, -3, -3, -5, -5); // sell tab, goods 1 (5 owned): picker 5 down to 2, confirm
        // A quarter of 50 is 50 >> 2 = 12, so 2 sold pay 24.
        assertEquals(gold + 2 * (50 >> 2), Game.player.gold);
        assertEquals(3, count(1));
        // Grade 3 items are refused and stay in the bag.
        keys(-5, -4, -4, -4, -5); // the Lệnh Bài, grade 3
        assertTrue(screen.messageBox.isOpen());
        assertEquals(1, count(57));
        assertEquals(gold + 24, Game.player.gold);
    }

    @Test
    public void theSmithForgesWhenTheMaterialsAreThere() throws Exception {
        Game.player.addItem((short) 304, 1);
        visit(-3);
        int made = Game.getRecord("Chế tạo trang bị");
        keys(-5, -5); // Thiết Kiếm: 2 Sắt and 1 Da Thú, confirm 117
        // Forging uses up materials 300 and 304 and makes item 30.
        assertEquals(1, count(30));
        assertEquals(0, count(300));
        assertEquals(0, count(304));
        assertEquals(made + 1, Game.getRecord("Chế tạo trang bị"));
        keys(-5, -7); // the message, the forge closes
        Emu.banners(screen);
        keys(-4); // play takes keys again
        assertEquals(112, Game.player.x);
    }

    @Test
    public void missingMaterialsAreBoughtWithGoldBeforeForging() throws Exception {
        // Without material 300, the forge first offers to buy it (mode 121).
        Game.player.removeItem((short) 300);
        Game.player.addItem((short) 304, 1);
        Game.player.gold = 2000;
        visit(-3);
        keys(-5);
        assertEquals(121, screen.messageBox.mode);
        keys(-5);
        assertEquals(2000 - 1500 + 1, Game.player.gold); // the price, less the recipe's level as the game counts it
        assertEquals(1, count(30));
        assertEquals(0, count(304));
    }

    @Test
    public void aStoneEnchantsTheEquippedSwordAndLeavesTheBag() throws Exception {
        Game.player.addItem((short) 20, 1);
        Game.player.addItem((short) 400, 1);
        Tile sword = Game.player.findItem((short) 20);
        Game.player.equipment[0] = sword;
        Game.player.recalculateStats();
        int attack = Game.player.attack;
        // Opens the enchant page straight from the stone.
        screen.useItem((short) 400); // page 7: the stone, the sword in the list
        keys(-5, -5); // kind and level fit, confirm 111
        assertEquals(400, sword.enchantId);
        assertEquals(0, count(400));
        // The stone adds 5 attack and leaves the sword in its slot.
        assertEquals(attack + 5, Game.player.attack);
        assertSame(sword, Game.player.equipment[0]);
        Game.player.addItem((short) 400, 1); // now the bag's only consumable
        Game.player.removeItem((short) 1);
        Game.player.removeItem((short) 2);
        screen.useItem((short) 400);
        keys(-5, -5, -5); // the first one's message, then as above
        assertEquals(0, count(400));
        // Nothing stays selected once the stone is used.
        assertEquals(null, get("selectedItem"));
    }
}
