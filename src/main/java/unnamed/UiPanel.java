package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One UI panel, /ui/ID.txt: "x y width height", then "img N" lines naming the shared images
 * /ui/imgN.png it needs, "text LABEL X Y" lines and "item LABEL X Y" lines, the entries; the entry
 * at GameState.gameScreen.menuCursor is marked. X and Y are inside the panel.
 */
public final class UiPanel
{
    // Shared panel images by number; 3 is the shop icon sheet.
    public static Hashtable images = new Hashtable();
    public int x;
    public int y;
    public int width;
    public int height;
    private String[][] texts;
    private int ticks;

    public UiPanel(final byte id)
    {
        final String[] lines = Engine.lines("/ui/" + id + ".txt");
        final String[] box = Engine.split(lines[0], 4);
        this.x = Integer.parseInt(box[0]);
        this.y = Integer.parseInt(box[1]);
        this.width = Integer.parseInt(box[2]);
        this.height = Integer.parseInt(box[3]);
        // One row per line after the box, img lines included; paint skips those.
        this.texts = new String[lines.length - 1][];
        for (int i = 1; i < lines.length; ++i)
        {
            // Split into four: a label must have no spaces, or X and Y are read wrongly.
            this.texts[i - 1] = Engine.split(lines[i], 4);
            if (this.texts[i - 1][0].equals("img"))
            {
                final Integer number = Integer.valueOf(this.texts[i - 1][1]);
                // Images are shared by number across panels and loaded only once; release does not
                // drop them.
                if (UiPanel.images.get(number) == null)
                {
                    UiPanel.images.put(number, GfxUtil.loadImage("/ui/img" + number + ".png"));
                }
            }
        }
    }

    public void update()
    {
        ++this.ticks;
    }

    public void paint(final Graphics g)
    {
        this.paintPage(g, this.x, this.y, -1, 0);
    }

    // Draws the panel at x, y; page is the member whose name heads a party page (-1 none).
    public void paintPage(final Graphics g, final int x, final int y, final int page, final int n)
    {
        GfxUtil.drawFrame(g, x, y, this.width, this.height, 0);
        // Counts item lines only, so menuCursor 0 is the first item however many text or img lines
        // come before it.
        int entry = 0;
        for (int i = 0; i < this.texts.length; ++i)
        {
            final String[] t = this.texts[i];
            if (t[0].equals("img"))
            {
                continue;
            }
            final int tx = x + Integer.parseInt(t[2]);
            final int ty = y + Integer.parseInt(t[3]);
            // entry advances only on item lines, as && stops at a non-item.
            if (t[0].equals("item") && entry++ == GameState.gameScreen.menuCursor)
            {
                // Yellow for the marked entry, white for the rest.
                g.setColor(16776960);
                // Alternates 0 and 1 every 3 ticks: ticks 0 to 2 give 0, 3 to 5 give 1.
                final int bob = (this.ticks / 3) % 2;
                // A right-pointing marker ending 3 pixels left of the entry, shifting by the bob.
                g.fillTriangle(tx - 8 + bob, ty + 2, tx - 8 + bob, ty + 10, tx - 3 + bob, ty + 6);
            }
            else
            {
                g.setColor(16777215);
            }
            g.drawString(t[1], tx, ty, 20);
        }
        if (page >= 0)
        {
            g.setColor(16777215);
            g.drawString(GameCanvas.stage.party[page].name, x + 70, y + 6, 20);
        }
    }

    public void release()
    {
        this.texts = null;
    }
}
