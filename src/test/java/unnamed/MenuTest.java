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
        Device.press(-1);
        assertEquals(8, GameState.gameScreen.screenId);
        Device.press(-2);
        assertEquals(0, GameState.gameScreen.screenId);
        Device.press(-7);
        assertEquals(10, GameState.screen);
    }

    @Test
    public void partyStatusSwitchesAmongJoinedMembers()
    {
        GameCanvas.stage.party[2].joined = true;
        menuEntry(1);
        assertEquals(13, GameState.screen);
        Device.paint();
        Device.press(-4);
        Device.press(-3);
        Device.press(-3);
        Device.paint();
        Device.press(-7);
        assertEquals(27, GameState.screen);
    }

    @Test
    public void potionRaisesLifeInInventory()
    {
        final Hero hero = GameCanvas.stage.party[0];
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
        assertEquals(2, GameCanvas.stage.countOf(0, 3));
        Device.paint();
    }
}
