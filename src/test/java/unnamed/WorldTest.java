/*
 * Checks that a new game opens map 26 with its people, and that walking, camera clamping and NPC
 * cell marking behave there. Before each test, enterWorld drives the menu through Device and steps
 * GameMidlet until the world is loaded. The tests then read and change the static state of
 * GameState, GameCanvas and the player.
 */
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
        // The 400-frame cap keeps the wait bounded; the loop stops early once screen 10 is showing
        // with a world loaded.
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

    private static void hold(final int keyCode, final int frames)
    {
        GameState.canvas.keyPressed(keyCode);
        Device.steps(frames);
        GameState.canvas.keyReleased(keyCode);
        // One more frame after the release lets assertions see state after the key is let go.
        GameMidlet.step();
    }

    @Test
    public void walkingStopsAtWallsAndStandingPeople()
    {
        final Player player = GameCanvas.stage;
        hold(-4, 4);
        // Holding key -4 for four frames moves x from 168 to 184, four pixels per frame.
        assertEquals(168 + 4 * 4, player.x);
        assertEquals(3, player.direction);
        hold(-1, 40);
        // The top wall row ends at y 16; the foot stops in the first free cell row.
        assertEquals(1, player.tileY());
        player.moveTo(7, 8, 0);
        hold(-1, 20);
        // The old man stands on tile 7,5.
        assertEquals(6, player.tileY());
    }

    @Test
    public void theCameraStaysInsideTheMap()
    {
        final Player player = GameCanvas.stage;
        player.moveTo(18, 14, 1);
        player.follow();
        // At the far corner the view is clamped to 320 − 176 = 144 across and 256 − 208 = 48 down.
        assertEquals(320 - 176, GameCanvas.world.viewX);
        assertEquals(256 - 208, GameCanvas.world.viewY);
        player.moveTo(1, 1, 1);
        player.follow();
        assertEquals(0, GameCanvas.world.viewX);
        assertEquals(0, GameCanvas.world.viewY);
    }

    @Test
    public void markTilesBlocksAndFreesAnNpcsCells()
    {
        final Npc npc = Npc.create(70, 12, 12, 0, "", 0);
        GameCanvas.markTiles(true, npc);
        // An NPC on tile 12,12 fills collision cells 24 and 25 on each axis.
        assertEquals(1, GameCanvas.world.collision[24][24]);
        assertEquals(1, GameCanvas.world.collision[25][25]);
        assertEquals(0, npc.coveredTiles[3]);
        GameCanvas.markTiles(false, npc);
        assertEquals(0, GameCanvas.world.collision[25][25]);
    }
}
