package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game menu's skill lists (entries 5 and 6): mode 1 lists what each member who joined has
 * learned, mode 0 the skills the acupoints opened. A soft key or 5 closes it.
 */
public final class SkillPanel
{
    private String[] rows;

    public SkillPanel(final byte mode)
    {
        final java.util.Vector list = new java.util.Vector();
        final Player stage = GameCanvas.stage;
        for (int m = 0; m < 3; ++m)
        {
            // Members who have not joined are left out; mode 0 takes only member 0, mode 1 every
            // joined member.
            if (stage.party[m].joined && (mode == 1 || m == 0))
            {
                list.addElement(stage.party[m].name);
                for (int i = 0; i < stage.skillLists[m].size(); ++i)
                {
                    // Skill rows are indented two spaces under their member's name.
                    list.addElement("  " + Engine.skillName(stage.skillLists[m].idAt(i)));
                }
            }
        }
        this.rows = new String[list.size()];
        list.copyInto(this.rows);
    }

    public void update()
    {
        if (KeyInput.isPressed(32768) || KeyInput.isPressed(262144) || KeyInput.isPressed(524288))
        {
            GameState.gameScreen.closeSkillPanel();
        }
    }

    public void paint(final Graphics g)
    {
        GfxUtil.drawFrame(g, 20, 20, 136, 168, 0);
        g.setColor(16777215);
        // Only the first 10 rows are drawn; there is no scrolling.
        for (int i = 0; i < this.rows.length && i < 10; ++i)
        {
            // One lineHeight per row, starting at y 28.
            g.drawString(this.rows[i], 30, 28 + i * TextConfig.lineHeight, 20);
        }
    }

    public void release()
    {
        this.rows = null;
    }
}
