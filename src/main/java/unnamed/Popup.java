/*
 * Shows a hint line from /data/hint.txt once, over the world, on screen 30. open first clears the
 * GameState flag that requested the hint, then, unless it has already been shown, marks it shown,
 * wraps its text to 150 pixels and remembers which screen to return to. update goes back to that
 * screen on one of three keys. The shown flags live only in this object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A hint, /data/hint.txt line N, shown once over the world (screen 30).
public final class Popup
{
    private final boolean[] shown = new boolean[13];
    private String[] lines;
    private int returnScreen;

    // Clears the flag that asked for hint n and shows it unless it has been shown.
    public void open(final int hint, final int returnScreen)
    {
        // Hints 1 and 6 have no case, so opening them clears no flag.
        switch (hint)
        {
            case 0: GameState.hint0 = false; GameState.config.guideOn = false; break;
            case 2: GameState.hint2 = false; GameState.config.guideOn = false; break;
            case 3: GameState.hint3 = false; break;
            case 4: GameState.hint4 = false; GameState.hintInSkillScreen = false; break;
            case 5: GameState.hint5 = false; break;
            case 7: GameState.hint7 = false; break;
            case 8: GameState.hint8 = false; break;
            case 9: GameState.hint9 = false; break;
            case 10: GameState.hint10 = false; break;
            case 11: GameState.hint11 = false; break;
            case 12: GameState.hint12 = false; break;
        }
        // The requesting flag is cleared even when the hint was already shown, so the request is
        // used up either way.
        if (this.shown[hint])
        {
            return;
        }
        this.shown[hint] = true;
        // The hint file is read on every open; 150 pixels of width at x 13 keeps the text inside
        // the 176-pixel frame.
        this.lines = GfxUtil.wrap(TextConfig.font, Engine.lines("/data/hint.txt")[hint], 150);
        this.returnScreen = returnScreen;
        KeyInput.clearKeys();
        GameState.setScreen(30);
    }

    // A key closes it.
    public void update()
    {
        if (KeyInput.isPressed(32768) || KeyInput.isPressed(262144) || KeyInput.isPressed(524288))
        {
            // The wrapped lines are dropped when the popup closes.
            this.lines = null;
            GameState.setScreen(this.returnScreen);
        }
    }

    public void paint(final Graphics g)
    {
        GameState.gameScreen.paintWorld(g);
        // Centres the box on y 104, half of 208: for 3 lines of height 16 the box is 68 tall and
        // starts at 104 - 24 - 10 = 70.
        this.paintBox(g, 104 - this.lines.length * TextConfig.lineHeight / 2 - 10, this.lines.length * TextConfig.lineHeight + 20);
    }

    public void paintFullScreen(final Graphics g)
    {
        this.paintBox(g, 0, 208);
    }

    private void paintBox(final Graphics g, final int y, final int h)
    {
        GfxUtil.drawFrame(g, 0, y, 176, h, 0);
        g.setColor(16777215);
        for (int i = 0; i < this.lines.length; ++i)
        {
            // Text starts 10 pixels below the box top, one line height apart; anchor 20 is
            // top-left.
            g.drawString(this.lines[i], 13, y + 10 + i * TextConfig.lineHeight, 20);
        }
    }
}
