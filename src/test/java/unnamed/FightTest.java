/*
 * Drives the fight screen from a fresh world, checking the damage formula, turn order, enemy
 * targeting, item and skill use, and both ways a fight ends. Each test changes the party in
 * GameCanvas.stage directly, then feeds key presses and paint calls so the fight screen's phase
 * moves forward. The phase asserted after each press fixes the order in which a message must be
 * painted and then acknowledged. Fights start either from the npc30 script or from a direct
 * FightScreen.start call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FightTest
{
    @Before
    public void start() throws Exception
    {
        WorldTest.enterWorld();
        // Eight frames run after entering, so every test begins on screen 10, the screen the win
        // test expects to come back to.
        Device.steps(8);
        assertEquals(10, GameState.screen);
    }

    private static Hero member(final int i)
    {
        // These tests treat attributes[0] as life: setting it to 0 marks a member as down, and a
        // +50 item turns 10 into 60.
        return GameCanvas.stage.party[i];
    }

    @Test
    public void damageNeverBelowOneAndDefenceLowersIt()
    {
        // Fifty repeats make each check hold on every call rather than once, so damage stays at 1
        // when defence 1000 far exceeds attack 10, and defence 40 gives less than defence 0.
        for (int i = 0; i < 50; ++i)
        {
            assertEquals(1, FightScreen.damage(10, 1000));
            assertTrue(FightScreen.damage(50, 0) > FightScreen.damage(50, 40));
        }
    }

    @Test
    public void deadMembersAreSkippedInTurnOrder()
    {
        member(1).joined = true;
        member(2).joined = true;
        member(1).attributes[0] = 0;
        // With member 1 at zero life the turn passes from 0 to 2, from 2 to ENEMY, and from ENEMY
        // back to 0.
        assertEquals(2, FightScreen.nextActor(0));
        assertEquals(FightScreen.ENEMY, FightScreen.nextActor(2));
        assertEquals(0, FightScreen.nextActor(FightScreen.ENEMY));
        // Once member 2 leaves the party, 0 passes straight to ENEMY, so members who have not
        // joined are skipped just like dead ones.
        member(2).joined = false;
        assertEquals(FightScreen.ENEMY, FightScreen.nextActor(0));
    }

    @Test
    public void enemyOnlyTargetsLivingMembers()
    {
        member(1).joined = true;
        member(0).attributes[0] = 0;
        for (int i = 0; i < 50; ++i)
        {
            // With member 0 dead, all fifty picks must land on member 1, the only living member
            // who has joined.
            assertEquals(1, FightScreen.pickTarget());
        }
        member(1).attributes[0] = 0;
        // -1 is the result when no living member is left to target.
        assertEquals(-1, FightScreen.pickTarget());
    }

    @Test
    public void winPaysAndGoesBackToTheWorld()
    {
        final Hero hero = member(0);
        final int money = GameCanvas.stage.stats[0];
        GameState.script.run("npc30");
        // Confirms in bursts of three frames until screen 21 appears, giving up after 40 tries so
        // a stuck script fails the assertion instead of looping forever.
        for (int i = 0; i < 40 && GameState.screen != 21; ++i)
        {
            Device.press(-5);
            Device.steps(3);
        }
        assertEquals(21, GameState.screen);
        assertTrue(GameState.script.blocking);
        // Enemy life 1 makes the next attack end the fight.
        GameState.fightScreen.life = 1;
        Device.paint();
        // 攻击 ends it; the result message waits for a key.
        Device.press(-5);
        // Phase 4 waits for a key; paint runs before that key, as it would in the game loop.
        assertEquals(4, GameState.fightScreen.phase);
        Device.paint();
        Device.press(-5);
        assertEquals(10, GameState.screen);
        assertNull(GameState.fightScreen);
        assertFalse(GameState.script.blocking);
        // The fight pays 40 experience, 30 money into stats[0], and leaves trainingValues[0] at 4.
        assertEquals(40, hero.experience);
        assertEquals(money + 30, GameCanvas.stage.stats[0]);
        assertEquals(4, GameCanvas.stage.trainingValues[0]);
    }

    @Test
    public void itemHealsTheActingMember()
    {
        // Starts fight 2 directly, without a script.
        FightScreen.start(2, false);
        member(0).attributes[0] = 10;
        final int potions = GameCanvas.stage.countOf(0, 3);
        // 物品, then the first fight item: 金创药 (+50 life).
        Device.press(-2);
        Device.press(-2);
        Device.press(-5);
        // In phase 2 the item message shows, and the heal is applied only by the next confirm.
        assertEquals(2, GameState.fightScreen.phase);
        Device.paint();
        Device.press(-5);
        assertEquals(60, member(0).attributes[0]);
        assertEquals(potions - 1, GameCanvas.stage.countOf(0, 3));
        // The enemy answers after the message.
        Device.press(-5);
        assertTrue(member(0).attributes[0] < 60);
    }

    @Test
    public void skillCostsInnerForceAndAddsPower()
    {
        // Gives member 0 skill 1, so the skill list has an entry to pick.
        GameCanvas.stage.skillLists[0].add((short) 1, 1);
        FightScreen.start(1, false);
        // 武学, then 破空掌: power 20, cost 5, against defence 4.
        Device.press(-2);
        Device.press(-5);
        assertEquals(1, GameState.fightScreen.phase);
        Device.paint();
        Device.press(-5);
        // Inner force in attributes[1] ends at 35 after the cost of 5.
        assertEquals(35, member(0).attributes[1]);
        // Enemy life must be at most 47, that is 80 less 15 + 20 - 2 = 33.
        assertTrue(GameState.fightScreen.life <= 80 - (15 + 20 - 2));
    }

    @Test
    public void lossGoesBackToTheTitle()
    {
        // blocking is set by hand, as a script would set it, so the loss can be checked to end the
        // script.
        GameState.script.blocking = true;
        FightScreen.start(4, true);
        // Member 0 at 1 life falls to the first enemy hit.
        member(0).attributes[0] = 1;
        Device.press(-5);
        // Confirms through phase 3 until the fight moves on, which must be to phase 5.
        while (GameState.fightScreen.phase == 3)
        {
            Device.press(-5);
        }
        assertEquals(5, GameState.fightScreen.phase);
        Device.paint();
        Device.press(-5);
        // A loss returns to screen 3 and drops the stage to null.
        assertEquals(3, GameState.screen);
        assertNull(GameCanvas.stage);
        assertFalse(GameState.script.isRunning());
        // Five more frames run with no stage, so a failure on that screen would fail the test.
        Device.steps(5);
    }
}
