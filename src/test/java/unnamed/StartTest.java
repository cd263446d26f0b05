/*
 * Tests start-up from Device.setUp: the screen 40 path, the sound question on screen 1, the title
 * menu on screen 3, and pausing on hideNotify. Most tests call GameState.setScreen to skip the
 * earlier screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StartTest
{
    @Before
    public void start()
    {
        Device.setUp();
    }

    @Test
    public void desktopHeapShowsSceneFortyThenAnyKeyExits()
    {
        // Steps up to 200 frames until screen 40 shows, and then any key leads to screen 9.
        Device.stepUntil(40, 200);
        Device.press(-5);
        assertEquals(9, GameState.screen);
    }

    @Test
    public void soundQuestionThenTitleThenMenu()
    {
        // Tests begin behind the splash's phone check, at the sound question.
        GameState.setScreen(1);
        // -6 answers with sound setting 1 and moves to screen 2, and after 60 frames a confirm
        // reaches the title.
        Device.press(-6);
        assertEquals(1, KeyInput.soundSetting);
        assertEquals(2, GameState.screen);
        Device.steps(60);
        Device.press(-5);
        assertEquals(3, GameState.screen);
        Device.paint();
    }

    @Test
    public void hidingPausesUntilFiveThenTheMusicRestarts()
    {
        KeyInput.soundSetting = 1;
        GameState.setScreen(3);
        assertNotNull(KeyInput.music);
        // Hiding pauses the game and drops the music, and -2 then leaves the menu cursor at 0.
        GameState.canvas.hideNotify();
        assertTrue(KeyInput.paused);
        assertNull(KeyInput.music);
        Device.press(-2);
        assertEquals(0, GameState.menuIndex);
        Device.paint();
        // Key 53 is not recorded while paused; after one frame, its release resumes the game and
        // restarts the music.
        GameState.canvas.keyPressed(53);
        assertEquals(0, KeyInput.keyState);
        GameMidlet.step();
        GameState.canvas.keyReleased(53);
        assertFalse(KeyInput.paused);
        assertNotNull(KeyInput.music);
        Device.press(-2);
        assertEquals(1, GameState.menuIndex);
    }

    @Test
    public void mainMenuWrapsAndItsLastEntryExits()
    {
        GameState.setScreen(3);
        // Up from 0 wraps to entry 6, the last one, and confirming it gives screen 9.
        Device.press(-1);
        assertEquals(6, GameState.menuIndex);
        Device.press(-2);
        assertEquals(0, GameState.menuIndex);
        Device.press(-1);
        Device.press(-5);
        assertEquals(9, GameState.screen);
    }
}
