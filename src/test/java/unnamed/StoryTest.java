/*
 * Plays story scripts from start to end in a fresh world: the opening scene answered both ways,
 * warps between maps, and a hint shown once. talkTo, playThrough and takeWarp are shared with
 * other tests. They place the hero next to an NPC, confirm, and step frames until the script ends
 * and screen 10 is back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StoryTest
{
    @Before
    public void newGame() throws Exception
    {
        WorldTest.enterWorld();
    }

    // Faces the NPC standing at tile x, y from the tile below it and presses 5.
    static void talkTo(final int x, final int y)
    {
        GameCanvas.stage.moveTo(x, y + 1, 0);
        Device.press(-5);
    }

    // Presses 5 (or the given key when a menu asks) until the script is done.
    static void playThrough(final int answerKey) throws InterruptedException
    {
        // The loop stops after 3000 passes. Every fourth pass presses a key: answerKey on
        // multiples of 8 (0, 8, 16) and 5 on the others (4, 12). All other passes step one frame.
        for (int i = 0; i < 3000 && (GameState.script.isRunning() || GameState.screen != 10); ++i)
        {
            if (GameState.screen == 15)
            {
                // The chapter title stays three seconds.
                Thread.sleep(20);
            }
            if (i % 4 == 0)
            {
                Device.press(i % 8 == 0 ? answerKey : -5);
            }
            else
            {
                GameMidlet.step();
            }
        }
        // If the script is still running, it prints the private pc and its current line to show
        // where it stopped; errors while reading them are ignored.
        if (GameState.script.isRunning()) { try { java.lang.reflect.Field f = Script.class.getDeclaredField("pc"); f.setAccessible(true); java.lang.reflect.Field l = Script.class.getDeclaredField("lines"); l.setAccessible(true); System.err.println("STUCK pc=" + f.get(GameState.script) + " line=" + ((String[]) l.get(GameState.script))[((Integer) f.get(GameState.script)) - 1] + " screen=" + GameState.screen + " blocking=" + GameState.script.blocking); } catch (Exception e) { } }
        assertFalse(GameState.script.isRunning());
    }

    @Test
    public void openingSceneAnsweredYesGivesHairpinAndCompanion() throws Exception
    {
        talkTo(7, 5);
        assertTrue(GameState.script.isRunning());
        playThrough(-5);
        // Yes gives one 金钗, member 1 joins, stats[1] becomes 7, and letterbox returns to 0.
        assertEquals(1, GameCanvas.stage.countItem("金钗"));
        assertTrue(GameCanvas.stage.party[1].joined);
        assertEquals(7, GameCanvas.stage.stats[1]);
        assertEquals(0, KeyInput.letterbox);
    }

    @Test
    public void openingSceneAnsweredNoGivesNothing() throws Exception
    {
        talkTo(7, 5);
        // -2 moves the option to no before it is confirmed.
        playThrough(-2);
        assertEquals(0, GameCanvas.stage.countItem("金钗"));
        assertFalse(GameCanvas.stage.party[1].joined);
    }

    // Answers the option menu with the first choice and waits for the new map.
    static void takeWarp(final int x, final int y) throws Exception
    {
        talkTo(x, y);
        Device.steps(2);
        // Confirms the first option, then steps up to 60 frames until the screen leaves 10, before
        // waiting for the new world.
        Device.press(-5);
        for (int i = 0; i < 60 && GameState.screen == 10; ++i)
        {
            GameMidlet.step();
        }
        SaveTest.awaitWorld();
    }

    @Test
    public void driverWarpsToTheTownAndBack() throws Exception
    {
        takeWarp(10, 14);
        // The town is world 1, with the hero at 6,33 and chapterId 1; going back leaves the hero
        // on world 26 at y 12.
        assertEquals(1, GameCanvas.world.id);
        assertEquals(6, GameCanvas.stage.tileX());
        assertEquals(33, GameCanvas.stage.tileY());
        assertEquals(1, GameCanvas.chapterId);
        takeWarp(6, 35);
        assertEquals(26, GameCanvas.world.id);
        assertEquals(12, GameCanvas.stage.tileY());
    }

    @Test
    public void caveShowsHintSevenOnce() throws Exception
    {
        // The first cave entry shows the hint on screen 30. After leaving at 3,12 and coming back,
        // the screen stays 10.
        takeWarp(2, 6);
        assertEquals(7, GameCanvas.world.id);
        assertEquals(30, GameState.screen);
        Device.paint();
        Device.press(-5);
        assertEquals(10, GameState.screen);
        takeWarp(3, 12);
        takeWarp(2, 6);
        assertEquals(10, GameState.screen);
    }
}
