/*
 * Runs named test scripts through GameState.script from a fresh world. It checks blocking,
 * branching on an option answer, tolerance of bad command arguments, and failure on a missing jump
 * label. Effects are read back from script vars and from the world's NPC sprites and collision
 * grid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest
{
    @Before
    public void inTheWorld() throws Exception
    {
        WorldTest.enterWorld();
    }

    private static int npcCount()
    {
        int n = 0;
        for (int i = 0; i < GameCanvas.sprites.size(); ++i)
        {
            // Counts only Npc instances, so other sprites in the list do not change the result.
            n += GameCanvas.sprites.elementAt(i) instanceof Npc ? 1 : 0;
        }
        return n;
    }

    private static void answer(final int downs)
    {
        // Waits, confirms the dialog, and requires vars[5] to be 2 before answering; downs moves
        // the option cursor away from the first choice.
        Device.steps(8);
        Device.press(-5);
        Device.steps(2);
        assertEquals(2, GameState.script.vars[5]);
        for (int i = 0; i < downs; ++i)
        {
            Device.press(-2);
        }
        Device.press(-5);
        Device.steps(2);
    }

    @Test
    public void aDialogHoldsTheScriptUntilItCloses()
    {
        GameState.script.run("testblock");
        Device.steps(3);
        // vars[5] is 1 while the dialog is open, and blocking holds the script until then.
        assertEquals(1, GameState.script.vars[5]);
        assertTrue(GameState.script.blocking);
        answer(0);
        // The first choice sets both vars[9] and vars[6] to 1, and the script then ends.
        assertEquals(1, GameState.script.vars[9]);
        assertEquals(1, GameState.script.vars[6]);
        assertFalse(GameState.script.isRunning());
    }

    @Test
    public void theOptionAnswerPicksTheBranch()
    {
        GameState.script.run("testblock");
        Device.steps(3);
        answer(1);
        // One down picks the second choice, which sets both to 2.
        assertEquals(2, GameState.script.vars[9]);
        assertEquals(2, GameState.script.vars[6]);
    }

    @Test
    public void commandsIgnorePlacesOutsideTheMapAndUnknownIds()
    {
        final int before = npcCount();
        GameState.script.run("testguard");
        // A single step runs the guard script. vars[7] at 1 shows it got past its bad commands,
        // and exactly one NPC was added.
        GameMidlet.step();
        assertEquals(1, GameState.script.vars[7]);
        assertEquals(before + 1, npcCount());
        // NPC 62 moved from tile 6,6 to 7,6: its old cells are free, its new ones solid.
        assertEquals(0, GameCanvas.world.collision[12][12]);
        assertEquals(0, GameCanvas.world.collision[13][13]);
        assertEquals(1, GameCanvas.world.collision[12][14]);
        assertEquals(1, GameCanvas.world.collision[13][15]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aJumpToAMissingLabelFails()
    {
        GameState.script.run("testbad");
        // The failure comes from update, not from run.
        GameState.script.update();
    }

    @Test
    public void aMessageKeptOpenClosesOnTheNextConfirm()
    {
        GameState.gameScreen.openTextPage("一页", 0, 0, false);
        // Two confirms must close the page, because -7 then has to open the menu on screen 27.
        Device.press(-5);
        Device.press(-5);
        Device.press(-7);
        assertEquals(27, GameState.screen);
    }
}
