/*
 * Opens the acupoint screen on a new game with a chosen number of training points, then drives it
 * with Device key presses. Private state of the game screen and its acupoint menu is read by
 * reflection: the dialog line, the cursor, the layout and the description. The tests check which
 * points open, what opening costs, when a skill is learned and that the cursor never runs past
 * empty cells.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

// The acupoint screen (34) with the data in /channel.*: 气海 (0) at row 6 col 3 is open, 带脉 (3)
// to its left, 劳宫 (4) above that, 京门 (5) and 命门 (6) further left, 神阙 (1) and 中脘 (7) above
// 气海. Skill 1 needs 0 3 4, skill 2 needs 0 3 5 6.
public class AcupointTest
{
    private Player stage;

    @Before
    public void newGame() throws Exception
    {
        // Each test starts from a new game already in the world.
        WorldTest.enterWorld();
        this.stage = GameCanvas.stage;
        // stats[1] is the story stage the script's ifstage reads; every test here sets it to 7.
        this.stage.stats[1] = 7;
    }

    // The screen reads the points when it opens: game menu, entry 4.
    private void open(final int points)
    {
        this.stage.trainingValues[1] = points;
        // Opens the game menu (screen 27); four presses down move to entry 4 and 5 confirms it.
        Device.press(-7);
        assertEquals(27, GameState.screen);
        for (int i = 0; i < 4; ++i)
        {
            Device.press(-2);
        }
        Device.press(-5);
        assertEquals(34, GameState.screen);
    }

    private static Object field(final Object owner, final String name) throws Exception
    {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones.
        final Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String dialog() throws Exception
    {
        final String[] lines = (String[]) field(GameState.gameScreen, "dialogLines");
        // Returns null when no dialog is open, otherwise its first line.
        return lines == null ? null : lines[0];
    }

    private static int[] cursor() throws Exception
    {
        final Object menu = field(GameState.gameScreen, "acupointMenu");
        return new int[] {((Integer) field(menu, "cursorRow")).intValue(), ((Integer) field(menu, "cursorCol")).intValue()};
    }

    @Test
    public void openMoveAndLearnTheFirstSkill() throws Exception
    {
        // With 6 points, opening 带脉 and then 劳宫 spends 5, so trainingValues[2] becomes 5 and 1
        // point is left.
        this.open(6);
        assertEquals(6, cursor()[0]);
        assertEquals(3, cursor()[1]);
        Device.paint();
        Device.press(-3);
        Device.press(-5);
        assertEquals(1, this.stage.channelStates[3]);
        // Down from 带脉 skips the empty cell below it; up comes back.
        Device.press(-2);
        assertEquals(8, cursor()[0]);
        Device.press(-1);
        Device.press(-1);
        assertEquals(5, cursor()[0]);
        assertEquals(2, cursor()[1]);
        // Skill 1 needs points 0, 3 and 4; with only 0 and 3 open it is not yet learned.
        assertFalse(this.stage.party[0].hasLearned((short) 1));
        Device.press(-5);
        assertEquals(1, this.stage.channelStates[4]);
        assertEquals("已打通", ((String[]) field(field(GameState.gameScreen, "acupointMenu"), "descLines"))[0]);
        assertEquals(5, this.stage.trainingValues[2]);
        assertEquals(1, this.stage.getTrainingPoints());
        assertTrue(this.stage.party[0].hasLearned((short) 1));
        assertFalse(this.stage.party[0].hasLearned((short) 2));
        // Every cell reached by the arrows holds a point, and paints.
        for (int i = 0; i < 12; ++i)
        {
            Device.press(i % 3 == 0 ? -4 : -1);
            Device.paint();
        }
        // The same key that opened the menu leaves the acupoint screen.
        Device.press(-7);
        assertTrue(GameState.screen != 34);
    }

    @Test
    public void closedPrerequisiteRefuses() throws Exception
    {
        // 50 points is plenty, so the refusal comes only from the closed prerequisite: two presses
        // up from 气海 reach 中脘, which lies above the closed 神阙.
        this.open(50);
        Device.press(-1);
        Device.press(-1);
        Device.press(-5);
        // Nothing is opened or spent and no skill is added.
        assertEquals("尚未打通神阙", dialog());
        assertEquals(0, this.stage.channelStates[7]);
        assertEquals(0, this.stage.trainingValues[2]);
        assertEquals(0, this.stage.skillLists[0].size());
    }

    @Test
    public void tooFewPointsRefuses() throws Exception
    {
        // A single point is not enough to open 神阙 directly above 气海; the point stays unspent.
        this.open(1);
        Device.press(-1);
        Device.press(-5);
        assertEquals("修炼值不足", dialog());
        assertEquals(0, this.stage.channelStates[1]);
        assertEquals(1, this.stage.getTrainingPoints());
    }

    @Test
    public void skillLearnedOnlyWithAllItsPoints() throws Exception
    {
        // 11 points cover 带脉, 京门 and 命门, leaving 0 at the end.
        this.open(11);
        // Skill 6 is put straight into the list; it is never reported as learned, and after skill
        // 2 is learned the list holds one entry.
        this.stage.skillLists[0].add((short) 6, 0);
        Device.press(-3);
        Device.press(-5);
        Device.press(-3);
        Device.press(-5);
        assertEquals(1, this.stage.channelStates[5]);
        assertFalse(this.stage.party[0].hasLearned((short) 2));
        assertFalse(this.stage.party[0].hasLearned((short) 6));
        Device.press(-3);
        Device.press(-5);
        assertEquals(1, this.stage.channelStates[6]);
        assertTrue(this.stage.party[0].hasLearned((short) 2));
        assertEquals(1, this.stage.skillLists[0].size());
        assertEquals(0, this.stage.getTrainingPoints());
    }

    /**
     * The timeout turns a cursor search that never stops at the edge of the grid into a failure
     * instead of a hang.
     */
    @Test(timeout = 10000)
    public void theCursorStaysWhenOnlyEmptyCellsLieUpToTheEdge() throws Exception
    {
        this.open(0);
        Device.press(-3);
        // The layout is the menu's live array, so the edits below change what its cursor search
        // sees.
        final short[][] layout = (short[][]) field(field(GameState.gameScreen, "acupointMenu"), "layout");
        // 带脉 (row 6, col 2) is left alone in its row and column.
        for (int i = 0; i < layout.length; ++i)
        {
            // Empties column 2 except row 6, and the next loop empties row 6 except column 2.
            layout[i][2] = i == 6 ? layout[6][2] : -1;
        }
        for (int j = 0; j < layout[6].length; ++j)
        {
            layout[6][j] = j == 2 ? layout[6][2] : -1;
        }
        final int[] keys = {-1, -2, -3, -4};
        for (int i = 0; i < keys.length; ++i)
        {
            Device.press(keys[i]);
            assertEquals(6, cursor()[0]);
            assertEquals(2, cursor()[1]);
        }
    }
}
