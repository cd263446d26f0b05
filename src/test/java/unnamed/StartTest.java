package unnamed;

import static org.junit.Assert.assertEquals;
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
        Device.stepUntil(40, 200);
        Device.press(-5);
        assertEquals(9, GameState.screen);
    }

    @Test
    public void soundQuestionThenTitleThenMenu()
    {
        // Tests begin behind the splash's phone check, at the sound question.
        GameState.setScreen(1);
        Device.press(-6);
        assertEquals(1, KeyInput.sceneId);
        assertEquals(2, GameState.screen);
        Device.steps(60);
        Device.press(-5);
        assertEquals(3, GameState.screen);
        Device.paint();
    }
}
