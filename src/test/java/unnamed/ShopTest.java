/*
 * Tests the kind 0 merchant reached by talking to the NPC at tile 13,6. It covers buying, refusal
 * for lack of money, selling, quantity limits and empty bags. buyFirst drives the buy path from
 * the shop menu on screen 38 to the ware list on 18. The numbers asserted follow from a new game's
 * 300 money and 3 potions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShopTest
{
    @Before
    public void atTheGoodsMerchant() throws Exception
    {
        WorldTest.enterWorld();
        StoryTest.talkTo(13, 6);
        Device.steps(2);
        assertEquals(38, GameState.screen);
        assertEquals(0, GameState.gameScreen.shopKind);
    }

    // From the shop menu: buy (entry 0) the first ware, count more, and confirm.
    static void buyFirst(final int more)
    {
        // Confirm on entry 0 opens the ware list, and the next confirm picks the first ware. Each
        // -4 adds one to the count, and the last two confirms finish the purchase.
        Device.press(-5);
        assertEquals(18, GameState.screen);
        Device.press(-5);
        for (int i = 0; i < more; ++i)
        {
            Device.press(-4);
        }
        Device.press(-5);
        Device.press(-5);
    }

    @Test
    public void buyTwoPotions()
    {
        buyFirst(1);
        // Two potions at 20 each leave 300 - 40 = 260, and 3 potions become 5.
        assertEquals(300 - 2 * 20, GameCanvas.stage.stats[0]);
        assertEquals(5, GameCanvas.stage.countOf(0, 3));
    }

    @Test
    public void shortOfMoneyBuysNothingAndShowsHintFive()
    {
        // 30 money cannot pay 40, so money and potions stay as they were and hint5 is set.
        GameCanvas.stage.stats[0] = 30;
        buyFirst(1);
        assertEquals(30, GameCanvas.stage.stats[0]);
        assertEquals(3, GameCanvas.stage.countOf(0, 3));
        assertTrue(GameState.hint5);
        // Confirms until the hint shows on screen 30, which clears hint5; one more confirm goes
        // back to the ware list on 18.
        for (int i = 0; i < 40 && GameState.screen != 30; ++i)
        {
            Device.press(-5);
        }
        assertEquals(30, GameState.screen);
        assertFalse(GameState.hint5);
        Device.paint();
        Device.press(-5);
        assertEquals(18, GameState.screen);
    }

    @Test
    public void sellOneAndLeave()
    {
        // Down and confirm reach the sell list on screen 19.
        Device.press(-2);
        Device.press(-5);
        assertEquals(19, GameState.screen);
        // The equipment comes first: 长剑 sells for 60.
        Device.press(-5);
        // -4 cannot raise the count above the single 长剑 held, so one is sold and money becomes 300
        // + 60 = 360.
        Device.press(-4);
        Device.press(-5);
        Device.press(-5);
        assertEquals(360, GameCanvas.stage.stats[0]);
        assertEquals(0, GameCanvas.stage.countOf(1, 2));
        // Leaving returns to screen 10, where the merchant's script is still running.
        Device.press(-7);
        assertEquals(10, GameState.screen);
        Device.steps(3);
        assertTrue(GameState.script.isRunning());
    }

    @Test
    public void quantityStaysBetweenOneAndNinetyNineWhenBuyingAndTheCountHeldWhenSelling()
    {
        final GameCanvas game = GameState.gameScreen;
        Device.press(-5);
        Device.press(-5);
        // Quantity starts at 1 and -3 cannot lower it, while 110 presses of -4 stop at 99.
        Device.press(-3);
        assertEquals(1, game.quantity);
        for (int i = 0; i < 110; ++i)
        {
            Device.press(-4);
        }
        assertEquals(99, game.quantity);
        assertEquals(20, game.unitPrice);
        Device.press(-7);
        Device.press(-7);
        assertEquals(10, GameState.screen);
        Device.steps(40);
        StoryTest.talkTo(13, 6);
        Device.steps(2);
        Device.press(-2);
        Device.press(-5);
        // Equipment three pieces, then 3 金创药 sold at 10.
        for (int i = 0; i < 3; ++i)
        {
            Device.press(-2);
        }
        Device.press(-5);
        // Five presses of -4 stop at 3, the number of potions held, each at the sell price of 10.
        for (int i = 0; i < 5; ++i)
        {
            Device.press(-4);
        }
        assertEquals(3, game.quantity);
        assertEquals(10, game.unitPrice);
    }

    @Test
    public void anEmptyBagOpensNoDetailInTheSellListOrTheInventory() throws Exception
    {
        // Both lists are emptied, so confirm on the sell list must open nothing. The soft keys
        // then close it and the shop, and playThrough lets the script end.
        GameCanvas.stage.items.removeAllElements();
        GameCanvas.stage.equipment.removeAllElements();
        Device.press(-2);
        Device.press(-5);
        Device.press(-5);
        Device.press(-7);
        Device.press(-7);
        StoryTest.playThrough(-5);
        MenuTest.menuEntry(2);
        // Confirm on the empty inventory stays on screen 16.
        Device.press(-5);
        assertEquals(16, GameState.screen);
    }
}
