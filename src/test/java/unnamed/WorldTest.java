package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WorldTest
{
    @Before
    public void newGame() throws Exception
    {
        enterWorld();
    }

    // Starts a new game from the main menu and runs frames until map 26's fade-in is over.
    static void enterWorld() throws Exception
    {
        Device.setUp();
        GameState.setScreen(3);
        Device.press(-5);
        assertEquals(12, GameState.screen);
        for (int i = 0; i < 400 && !(GameState.screen == 10 && GameCanvas.world != null); ++i)
        {
            Thread.sleep(2);
            GameMidlet.step();
        }
        Device.steps(12);
    }

    @Test
    public void newGameLoadsMapTwentySixWithItsPeople()
    {
        assertEquals(10, GameState.screen);
        assertEquals(26, GameCanvas.world.id);
        assertEquals(10, GameCanvas.stage.tileX());
        assertEquals(8, GameCanvas.stage.tileY());
        assertTrue(GameCanvas.sprites.size() > 5);
        Device.paint();
    }
}
