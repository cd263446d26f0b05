package unnamed;

import javax.microedition.lcdui.Graphics;

// Anything placed on the map, at pixel x, y (the foot point).
public class Entity
{
    public int x;
    public int y;

    public void update()
    {
    }

    public void paint(final Graphics g)
    {
    }
}
