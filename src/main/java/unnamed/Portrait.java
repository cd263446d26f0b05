package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A speaker's picture, /face/ID.png, drawn over the message box.
public final class Portrait
{
    public int height;
    private final Image image;

    public Portrait(final byte id)
    {
        this.image = GfxUtil.loadImage("/face/" + id + ".png");
        this.height = this.image.getHeight();
    }

    // side 0 stands at the left edge, 1 at the right edge, mirrored.
    public void paint(final Graphics g, final int x, final int y, final int side)
    {
        if (side == 0)
        {
            // Anchor 20 is top-left.
            g.drawImage(this.image, x, y, 20);
        }
        else
        {
            // Transform 2 mirrors the image and anchor 24 is top-right, so 176 - x puts its right
            // edge x pixels in from the right of the 176-pixel-wide screen.
            g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.height, 2, 176 - x, y, 24);
        }
    }
}
