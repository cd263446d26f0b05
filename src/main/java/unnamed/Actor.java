package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entity that stands on tiles and is drawn with a look sprite. State 0 stands, 1 walks, 4 and
 * 7 play the shared animation at canvas.animationIndex. The focused actor has the camera.
 */
public class Actor extends Entity
{
    public int state;
    public int baseState;
    public boolean focused;
    public boolean depthSorted = true;
    public int direction;
    protected Sprite look;

    public final int tileX()
    {
        // Integer division, so every pixel of a tile maps to that tile: with tileSize 16, x 0 to
        // 15 is tile 0 and x 16 is tile 1.
        return this.x / GameCanvas.world.tileSize;
    }

    public final int tileY()
    {
        return this.y / GameCanvas.world.tileSize;
    }

    // Puts the actor in the middle of tile x, y.
    public final void setTile(final int x, final int y)
    {
        // Adding half a tile centres the actor in the tile: with tileSize 16, tile 3 gives x 56.
        this.x = x * GameCanvas.world.tileSize + GameCanvas.world.tileSize / 2;
        this.y = y * GameCanvas.world.tileSize + GameCanvas.world.tileSize / 2;
    }

    public final void face(final int dir)
    {
        this.direction = dir;
    }

    // Plays the shared animation once; the world screen waits for it (updateTransitionIn).
    protected final void playShared(final int playState)
    {
        final KeyInput canvas = GameState.canvas;
        if (canvas.animations[canvas.animationIndex] == null)
        {
            canvas.animations[canvas.animationIndex] = new Sprite(canvas.animationIndex);
        }
        this.state = playState;
        GameState.gameScreen.transitionIn = true;
        GameState.script.blocking = true;
    }

    public void paint(final Graphics g)
    {
        final int sx = this.x - GameCanvas.world.viewX;
        final int sy = this.y - GameCanvas.world.viewY;
        g.setClip(0, 0, 176, 208);
        // States 4 and 7 show the shared animation only while transitionIn is set. Once it clears,
        // the look sprite is drawn again.
        if ((this.state == 4 || this.state == 7) && GameState.gameScreen.transitionIn)
        {
            GameState.canvas.animations[GameState.canvas.animationIndex].paint(g, sx, sy);
            return;
        }
        this.look.paint(g, sx, sy);
    }

    // Keeps the camera on this actor, inside the map.
    public final void follow()
    {
        final GameMap map = GameCanvas.world;
        // 88 and 104 are half of the 176 by 208 screen. The min keeps the view from passing the
        // right edge, and the max keeps it at 0 or more, so a map narrower than 176 gets viewX 0.
        map.viewX = Math.max(0, Math.min(this.x - 88, map.pixelWidth - 176));
        // The bottom limit uses bottomInset, not 208, so the view can stop short of a full screen
        // height.
        map.viewY = Math.max(0, Math.min(this.y - 104, map.pixelHeight - map.bottomInset));
    }
}
