package unnamed;

import javax.microedition.lcdui.Graphics;

// The story message box along the bottom of the screen, two lines tall.
public final class MessageBox
{
    /**
     * Two text lines plus 10 px padding above the bottom edge; with a lineHeight of 16 the box
     * starts at y 166.
     */
    public final int top = 208 - 2 * TextConfig.lineHeight - 10;

    public void paint(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, this.top, 176, 208 - this.top);
    }
}
