package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation. Its frames come from the image /sprite/ID.png: square frames, as tall as the
 * image, laid side by side.
 */
public final class Sprite
{
    public int frame;
    private Image image;
    private int size;
    private int frames;
    private int plays;
    private boolean finished;

    public Sprite(final int id)
    {
        this.image = Cache.get("/sprite/" + id + ".png");
        this.size = this.image.getHeight();
        // Frame count is width over height: a 96 by 24 image gives 4 frames, and leftover width is
        // ignored.
        this.frames = this.image.getWidth() / this.size;
    }

    // Advances one frame: -1 loops, n > 0 plays the animation n times, then isFinished is true.
    public void animate(final int n)
    {
        // finished is never cleared, so a Sprite plays a counted run only once and then holds.
        if (this.finished && n > 0)
        {
            return;
        }
        ++this.frame;
        if (this.frame >= this.frames)
        {
            ++this.plays;
            // n of 0 never ends, and loops just as -1 does.
            if (n > 0 && this.plays >= n)
            {
                // Holds the last frame instead of wrapping.
                this.frame = this.frames - 1;
                this.finished = true;
                this.plays = 0;
                return;
            }
            this.frame = 0;
        }
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    // Draws the current frame centred on x, y.
    public void paint(final Graphics g, final int x, final int y)
    {
        // Anchor 3 centres the frame horizontally and vertically; transform 0 leaves it unflipped.
        g.drawRegion(this.image, this.frame * this.size, 0, this.size, this.size, 0, x, y, 3);
    }

    public void release()
    {
        this.image = null;
    }
}
