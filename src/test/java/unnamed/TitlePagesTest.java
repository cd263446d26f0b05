/*
 * Tests the pages that the title menu opens on MainScreen, namely sound options, help, about and
 * the encyclopedia, as well as text paging and wrapping. open sets menuIndex directly, confirms
 * and paints, while field reads private paging fields through reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class TitlePagesTest
{
    @Before
    public void start()
    {
        Device.setUp();
        GameState.setScreen(3);
    }

    private static void open(final int entry, final int screen)
    {
        GameState.menuIndex = entry;
        Device.press(-5);
        assertEquals(screen, GameState.screen);
        Device.paint();
    }

    private static int field(final String name) throws Exception
    {
        final Field f = MainScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads the named int field from GameState.menuScreen.
        return f.getInt(GameState.menuScreen);
    }

    private static int lastPage(final int lines) throws Exception
    {
        // Builds the given number of lines, each holding just a, so pageCount depends only on the
        // line count.
        final StringBuffer text = new StringBuffer("a");
        for (int i = 1; i < lines; ++i)
        {
            text.append("\na");
        }
        GameState.menuScreen.setTextPage(text.toString(), 3, null);
        return field("pageCount");
    }

    @Test
    public void soundOptionsToggleAndReturn()
    {
        final int before = KeyInput.soundSetting;
        open(2, 5);
        // -4 changes the setting, -3 sets it back, and confirm returns to screen 3.
        Device.press(-4);
        assertNotEquals(before, KeyInput.soundSetting);
        Device.press(-3);
        assertEquals(before, KeyInput.soundSetting);
        Device.press(-5);
        assertEquals(3, GameState.screen);
    }

    @Test
    public void helpPagesDownUpAndReturn() throws Exception
    {
        open(3, 6);
        final int last = field("pageCount");
        assertEquals(true, last >= 1);
        // Up on the first page stays at 0.
        Device.press(-1);
        assertEquals(0, field("pageIndex"));
        Device.press(-2);
        assertEquals(1, field("pageIndex"));
        // More downs than pages stop at pageCount, which shows that pageCount is the index of the
        // last page.
        for (int i = 0; i <= last; ++i)
        {
            Device.press(-2);
        }
        assertEquals(last, field("pageIndex"));
        Device.paint();
        Device.press(-1);
        assertEquals(last - 1, field("pageIndex"));
        // -6 leaves the help pages for the title.
        Device.press(-6);
        assertEquals(3, GameState.screen);
    }

    @Test
    public void aboutReturns()
    {
        open(5, 4);
        Device.press(-5);
        assertEquals(3, GameState.screen);
        Device.paint();
    }

    @Test
    public void encyclopediaBrowsesAllEntriesWrappingBothWays()
    {
        open(4, 36);
        assertEquals(0, GameState.npcIndex);
        // Left from entry 0 wraps to 15 and right wraps back, so there are 16 entries.
        Device.press(-3);
        assertEquals(15, GameState.npcIndex);
        Device.press(-4);
        assertEquals(0, GameState.npcIndex);
        // Sixteen steps right, each with 100 frames and a paint, visit every entry and end on 0.
        for (int i = 1; i <= 16; ++i)
        {
            Device.press(-4);
            Device.steps(100);
            Device.paint();
            assertEquals(i % 16, GameState.npcIndex);
        }
        Device.press(-7);
        assertEquals(3, GameState.screen);
    }

    @Test
    public void lastPageIndexFollowsSevenLinePages() throws Exception
    {
        // With seven lines a page, 7 lines give last index 0, 14 give 1, and 15 give 2.
        assertEquals(0, lastPage(7));
        assertEquals(1, lastPage(14));
        assertEquals(2, lastPage(15));
    }

    @Test
    public void wrapBreaksChineseWithinWidthAndHonoursNewlines()
    {
        final int w = TextConfig.charWidth;
        // Width 3 * w + 1 fits three characters, so seven characters break into lines of 3, 3 and
        // 1. The newline forces a break even where 3 * w would hold all three.
        assertArrayEquals(new String[] {"一二三", "四五六", "七"}, GfxUtil.wrap(TextConfig.font, "一二三四五六七", 3 * w + 1));
        assertArrayEquals(new String[] {"一", "二三"}, GfxUtil.wrap(TextConfig.font, "一\n二三", 3 * w));
    }
}
