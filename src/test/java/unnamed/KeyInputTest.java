/*
 * Checks how canvas key events become bits in KeyInput.keyState, and how latchKeys turns them into
 * one-frame presses and held keys. Events change only the raw state; isPressed and isDown report
 * them only after a latch, so each test latches between an event and a query.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest
{
    @Before
    public void start()
    {
        Device.setUp();
        KeyInput.clearKeys();
    }

    private static int maskOf(final int keyCode)
    {
        // Clearing first leaves only the bit for this code, so an unmapped code such as 99 gives
        // 0.
        KeyInput.clearKeys();
        GameState.canvas.keyPressed(keyCode);
        return KeyInput.keyState;
    }

    @Test
    public void keyCodesMapToTheirBits()
    {
        // Two codes share one bit: -5 and 53 both set 32768.
        assertEquals(32768, maskOf(-5));
        assertEquals(32768, maskOf(53));
        assertEquals(2, maskOf(48));
        assertEquals(1024, maskOf(57));
        assertEquals(2048, maskOf(-1));
        assertEquals(16384, maskOf(-4));
        assertEquals(262144, maskOf(-6));
        assertEquals(524288, maskOf(-7));
        assertEquals(65536, maskOf(42));
        assertEquals(131072, maskOf(35));
        assertEquals(0, maskOf(99));
    }

    @Test
    public void pressesShowOnlyAfterTheLatchAndForOneFrame()
    {
        GameState.canvas.keyPressed(-2);
        // Before the latch the key is seen as down in the raw state, but not yet as pressed.
        assertFalse(KeyInput.isPressed(4096));
        assertTrue(KeyInput.hasKeysDown());
        KeyInput.latchKeys();
        assertTrue(KeyInput.isPressed(4096));
        assertTrue(KeyInput.isDown(4096));
        // A second latch ends the press, while the held state lasts until keyReleased.
        KeyInput.latchKeys();
        assertFalse(KeyInput.isPressed(4096));
        assertTrue(KeyInput.isDown(4096));
        GameState.canvas.keyReleased(-2);
        KeyInput.latchKeys();
        assertFalse(KeyInput.isDown(4096));
    }

    @Test
    public void aTapBetweenTwoLatchesIsStillSeenPressedButNotHeld()
    {
        // Pressed and released before a single latch, the key still shows as pressed once but is
        // never held.
        GameState.canvas.keyPressed(-3);
        GameState.canvas.keyReleased(-3);
        KeyInput.latchKeys();
        assertTrue(KeyInput.isPressed(8192));
        assertFalse(KeyInput.isDown(8192));
        assertFalse(KeyInput.hasKeysDown());
    }
}
