package unnamed;

import javax.microedition.lcdui.Graphics;

// The fight (state 21).
public final class FightScreen
{
    public boolean bossFight;

    public static void start(final int enemy, final boolean boss)
    {
        final FightScreen fight = new FightScreen();
        fight.bossFight = boss;
        GameState.fightScreen = fight;
        KeyInput.releaseMapLayer();
        GameState.setScreen(21);
    }

    public void update()
    {
    }

    public void render(final Graphics g)
    {
    }
}
