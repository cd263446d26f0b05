/*
 * Tests saving and loading through the system menu, reached as menu entry 7, along with direct
 * Player.save and load round trips in the emulator's record store. awaitWorld is the wait other
 * tests call after any map change: it steps frames until screen 10 has a stage, for up to 400
 * tries, then runs 12 more frames. One test deletes every record store to check continue with no
 * save. Another swaps in a manager that reports no space, to check that a failed save gives the
 * menu back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveTest
{
    @Before
    public void newGame() throws Exception
    {
        WorldTest.enterWorld();
    }

    // Runs frames until a load started from the game is over.
    static void awaitWorld() throws Exception
    {
        // Each try sleeps 2 ms before one frame, so the loop stops after 400 tries even if the
        // world never appears.
        for (int i = 0; i < 400 && !(GameState.screen == 10 && GameCanvas.stage != null); ++i)
        {
            Thread.sleep(2);
            GameMidlet.step();
        }
        Device.steps(12);
    }

    @Test
    public void saveWalkLoadReturnsToTheSavedPlace() throws Exception
    {
        // These values are saved: tile 12,9 and 123 in stats[0].
        GameCanvas.stage.moveTo(12, 9, 1);
        GameCanvas.stage.stats[0] = 123;
        MenuTest.menuEntry(7);
        assertEquals(35, GameState.screen);
        Device.press(-2);
        Device.press(-5);
        Device.steps(25);
        // Both are changed after saving, so the load has to restore them.
        GameCanvas.stage.moveTo(4, 4, 0);
        GameCanvas.stage.stats[0] = 5;
        // A second down and confirm, then one more confirm, start the load that awaitWorld waits
        // for.
        Device.press(-2);
        Device.press(-5);
        Device.steps(7);
        Device.press(-5);
        awaitWorld();
        assertEquals(12, GameCanvas.stage.tileX());
        assertEquals(9, GameCanvas.stage.tileY());
        assertEquals(123, GameCanvas.stage.stats[0]);
        // Return to the title, then continue.
        MenuTest.menuEntry(7);
        // Six downs reach the entry that leads to the title, and the confirms that follow pass its
        // prompts and land on screen 3.
        for (int i = 0; i < 6; ++i)
        {
            Device.press(-2);
        }
        Device.press(-5);
        Device.steps(10);
        Device.press(-5);
        Device.steps(10);
        Device.press(-5);
        assertEquals(3, GameState.screen);
        // menuIndex 1 is set directly to pick continue from the title.
        GameState.menuIndex = 1;
        Device.press(-5);
        awaitWorld();
        assertEquals(12, GameCanvas.stage.tileX());
        assertEquals(123, GameCanvas.stage.stats[0]);
    }

    @Test
    public void playerValuesSurviveTheRoundTrip() throws Exception
    {
        final Player saved = GameCanvas.stage;
        saved.stats[1] = 9;
        saved.addItem(0, 9, 4);
        saved.party[1].joined = true;
        saved.party[1].gainExperience(150);
        saved.channelStates[3] = 1;
        saved.trainingValues[2] = 7;
        saved.skillLists[0].add((short) 2, 0);
        // Slot 1 is written, then read into a new Player, so each value asserted below must come
        // from the record.
        saved.save(1);
        final Player loaded = new Player();
        loaded.load(1);
        assertEquals(9, loaded.stats[1]);
        assertEquals(4, loaded.countOf(0, 9));
        assertTrue(loaded.party[1].joined);
        assertEquals(saved.party[1].level, loaded.party[1].level);
        // gainExperience(150) sets level and attack, so the loaded member is compared with the
        // saved one rather than with fixed numbers.
        assertEquals(saved.party[1].attributes[Stats.index(4)], loaded.party[1].attributes[Stats.index(4)]);
        assertEquals(1, loaded.channelStates[3]);
        assertEquals(7, loaded.trainingValues[2]);
        assertTrue(loaded.skillLists[0].contains((short) 2));
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception
    {
        // listRecordStores returns null when no store exists, so the loop checks for null before
        // deleting.
        final String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // Resets load mode, keys and cached references so the title starts as it would on a fresh
        // launch.
        GameState.loadMode = 0;
        KeyInput.reset();
        GameCanvas.clearCachedRefs();
        GameState.setScreen(3);
        GameState.menuIndex = 1;
        Device.press(-5);
        awaitWorld();
        // With no save, continue starts a new game in world 26, with the hero at tile x 10.
        assertEquals(26, GameCanvas.world.id);
        assertEquals(10, GameCanvas.stage.tileX());
    }

    @Test
    public void aFailedSaveClosesTheBox()
    {
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager stores = emulator.getRecordStoreManager();
        // A full device: no room for a record.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public int getSizeAvailable(final RecordStoreImpl store)
            {
                return 0;
            }
        });
        // The finally puts the real manager back, so later tests can save even if this one fails.
        try
        {
            MenuTest.menuEntry(7);
            Device.press(-2);
            Device.press(-5);
            Device.steps(25);
        }
        finally
        {
            emulator.setRecordStoreManager(stores);
        }
        // The system menu answers again: entry 0 goes back to the game.
        Device.press(-1);
        Device.press(-5);
        assertEquals(10, GameState.screen);
    }
}
