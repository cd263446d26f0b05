package unnamed;

import javax.microedition.lcdui.Graphics;

// Anything placed on the map, centred on pixel x, y.
public class Entity
{
    public int x;
    public int y;

    /**
     * Does nothing here. Subclasses override update and paint.
     */
    public void update()
    {
    }

    public void paint(final Graphics g)
    {
    }
}
