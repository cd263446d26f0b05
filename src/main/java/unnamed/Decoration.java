package unnamed;

import javax.microedition.lcdui.Graphics;

// A sprite fixed to the map, drawn between the actors by its baseY (GameCanvas.effects).
public final class Decoration
{
    public int x;
    public int baseY;
    public int layer;
    private final Sprite sprite;

    public Decoration(final int spriteId, final int x, final int baseY)
    {
        this.sprite = new Sprite(spriteId);
        this.x = x;
        this.baseY = baseY;
    }

    public void paint(final Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // The position is taken from the map less the view origin, as for actors, so a decoration
        // scrolls with the tiles.
        this.sprite.paint(g, this.x - GameCanvas.world.viewX, this.baseY - GameCanvas.world.viewY);
    }
}
