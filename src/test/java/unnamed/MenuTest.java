/*
 * Tests the in-game menu and the inventory, equipment and party pages it opens, with each test
 * starting from a fresh world. menuEntry opens the menu with -7, moves down n entries and
 * confirms; SaveTest reuses it, so its entry numbers are shared. Some checks go through key
 * presses on screens 27, 16 and 13, and others call Player and Hero methods directly to test item
 * counts and equip results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void newGame() throws Exception
    {
        WorldTest.enterWorld();
    }

    // Opens the game menu with the right soft key and picks entry n.
    static void menuEntry(final int n)
    {
        Device.press(-7);
        // Fails early if the soft key did not reach screen 27.
        assertEquals(27, GameState.screen);
        for (int i = 0; i < n; ++i)
        {
            Device.press(-2);
        }
        Device.press(-5);
    }

    @Test
    public void menuWrapsAndClosesWithRightSoftKey()
    {
        Device.press(-7);
        // Up from entry 0 wraps to 8, and down from 8 wraps back to 0.
        Device.press(-1);
        assertEquals(8, GameState.gameScreen.menuCursor);
        Device.press(-2);
        assertEquals(0, GameState.gameScreen.menuCursor);
        // The same soft key that opens the menu also closes it.
        Device.press(-7);
        assertEquals(10, GameState.screen);
    }

    @Test
    public void potionRaisesLifeInInventory()
    {
        final Hero hero = GameCanvas.stage.party[0];
        // Life is set to 10 so that the +50 heal shows as 60.
        hero.attributes[Stats.index(0)] = 10;
        menuEntry(2);
        assertEquals(16, GameState.screen);
        Device.paint();
        // Equipment comes first: three pieces, then 金创药.
        Device.press(-2);
        Device.press(-2);
        Device.press(-2);
        Device.press(-5);
        Device.press(-5);
        Device.paint();
        Device.press(-5);
        assertEquals(60, hero.attributes[Stats.index(0)]);
        // One of the three potions is used, which leaves 2.
        assertEquals(2, GameCanvas.stage.countOf(0, 3));
        Device.paint();
    }

    @Test
    public void equipReasonCodes()
    {
        final Hero hero = GameCanvas.stage.party[0];
        GameCanvas.stage.addItem(1, 3, 1);
        GameCanvas.stage.addItem(1, 6, 1);
        // Each equip call returns a code, and 0 means the item was equipped. Items 4, 3, 6 and 1
        // are refused here with 1, 2, 4 and 5.
        assertEquals(1, hero.equip((short) 4));
        assertEquals(2, hero.equip((short) 3));
        assertEquals(4, hero.equip((short) 6));
        assertEquals(5, hero.equip((short) 1));
        final int attack = hero.attributes[Stats.index(4)];
        // Equipping item 2 raises attack by 12 and takes it out of the bag.
        assertEquals(0, hero.equip((short) 2));
        assertEquals(attack + 12, hero.attributes[Stats.index(4)]);
        assertEquals(0, GameCanvas.stage.countOf(1, 2));
        // With none of item 2 left in the bag, a second try gives 3.
        assertEquals(3, hero.equip((short) 2));
        GameCanvas.stage.addItem(1, 1, 1);
        // Item 1 is taken once one is in the bag.
        assertEquals(0, hero.equip((short) 1));
        // The sword worn before goes back to the bag, its bonus off.
        assertEquals(1, GameCanvas.stage.countOf(1, 2));
        assertEquals(attack + 5, hero.attributes[Stats.index(4)]);
    }

    @Test
    public void itemCountsAddUpAndEmptyEntriesLeave()
    {
        final Player stage = GameCanvas.stage;
        final int entries = stage.items.size();
        // Adding 2 to the stack of 3 gives 5 without a new list entry.
        stage.addItem(0, 3, 2);
        assertEquals(5, stage.countOf(0, 3));
        assertEquals(entries, stage.items.size());
        // Removing all 5 takes the entry out of the list.
        stage.removeItem(0, 3, 5);
        assertEquals(0, stage.countOf(0, 3));
        assertEquals(entries - 1, stage.items.size());
        // Removing from an entry that is gone changes nothing, and other entries such as 回城符 stay
        // as they were.
        stage.removeItem(0, 3, 1);
        assertEquals(0, stage.countOf(1, 3));
        assertEquals(1, stage.countItem("回城符"));
    }

    @Test
    public void partyStatusSwitchesOnlyAmongMembersWhoJoined()
    {
        // Member 2 joins but member 1 does not, so switching must skip slot 1.
        GameCanvas.stage.party[2].joined = true;
        menuEntry(1);
        assertEquals(13, GameState.screen);
        // -4 goes forward from 0 to 2 and wraps back to 0, and -3 goes back from 0 to 2.
        Device.press(-4);
        assertEquals(2, selectedHero());
        Device.press(-4);
        assertEquals(0, selectedHero());
        Device.press(-3);
        assertEquals(2, selectedHero());
        Device.paint();
        Device.press(-7);
        assertEquals(27, GameState.screen);
    }

    private static int selectedHero()
    {
        try
        {
            // selectedHero is private on GameCanvas, so it is read through reflection on
            // GameState.gameScreen, and any failure becomes an AssertionError.
            final java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("selectedHero");
            f.setAccessible(true);
            return f.getInt(GameState.gameScreen);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void inventoryRefusesEquipmentTheMemberCannotUse()
    {
        menuEntry(2);
        // 短刀 (second piece) is 秀宁's.
        Device.press(-2);
        // The confirms try to equip the knife on member 0, but it stays in the bag and slot 0
        // stays -1.
        Device.press(-5);
        Device.press(-5);
        Device.press(-5);
        assertEquals(1, GameCanvas.stage.countOf(1, 4));
        assertEquals(-1, GameCanvas.stage.party[0].equipped[0]);
    }

    @Test
    public void townWarpNeedsTheStageAndARecordedTown() throws Exception
    {
        menuEntry(0);
        assertEquals(27, GameState.screen);
        Device.steps(8);
        Device.press(-5);
        // Setting stats[1] to 6 alone is not enough, because the scroll count stays at 1.
        GameCanvas.stage.stats[1] = 6;
        Device.press(-5);
        assertEquals(1, GameCanvas.stage.countOf(0, 2));
        Device.steps(8);
        Device.press(-5);
        Device.press(-7);
        assertEquals(27, GameState.screen);
        // With chapterId 3 the warp goes ahead, moving to world 3 and using up the scroll.
        GameCanvas.chapterId = 3;
        Device.press(-5);
        // Steps up to 40 frames while the screen stays 10, then waits for the new map.
        for (int i = 0; i < 40 && GameState.screen == 10; ++i)
        {
            GameMidlet.step();
        }
        SaveTest.awaitWorld();
        assertEquals(3, GameCanvas.world.id);
        assertEquals(0, GameCanvas.stage.countOf(0, 2));
    }

    @Test
    public void questEntryShowsTheQuestAndSkillListsClose()
    {
        // Entry 3 shows the quest on screen 10 itself, and a confirm closes it before entry 5
        // opens screen 37.
        menuEntry(3);
        assertEquals(10, GameState.screen);
        Device.press(-5);
        menuEntry(5);
        assertEquals(37, GameState.screen);
        Device.paint();
        Device.press(-7);
        assertEquals(27, GameState.screen);
    }
}
