package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing and text helpers shared by every screen.
public final class GfxUtil
{
    /**
     * One generator shared by every call to random().
     */
    private static final Random random = new Random();

    // Loads an image resource; the names are resource paths, some without an extension.
    public static Image loadImage(final String name)
    {
        try
        {
            // Image.createImage throws IOException when the resource cannot be read; callers get
            // null then and must check for it.
            return Image.createImage(name);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // Breaks text into lines no wider than width. Chinese text breaks between any two characters;
    // a newline always starts a new line.
    public static String[] wrap(final Font font, final String text, final int width)
    {
        final Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i)
        {
            final char c = text.charAt(i);
            if (c == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            final int w = font.charWidth(c);
            // i > start keeps at least one character on every line, so a character wider than
            // width gets a line of its own instead of an empty line.
            if (lineWidth + w > width && i > start)
            {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // Text ending in '\n' adds no empty last line, and empty text gives an empty array.
        if (start < text.length())
        {
            lines.addElement(text.substring(start));
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Draws text in color1 with a one-pixel outline in color2.
    public static void drawOutlined(final Graphics g, final String text, final int x, final int y, final int anchor, final int color1, final int color2)
    {
        // The outline goes down first at four one-pixel offsets so the text drawn last in color1
        // sits on top; the colour is left set to color1.
        g.setColor(color2);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color1);
        g.drawString(text, x, y, anchor);
    }

    // Fills the 176x208 play area.
    public static void clear(final int color, final Graphics g)
    {
        // Resets any smaller clip left by earlier drawing, so the whole 176x208 area is filled.
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    // A filled box with a border; style 0 is the game's dark blue box.
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int style)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(style == 0 ? 1848636 : 0);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        // drawRect covers w+1 by h+1 pixels, so w-1 keeps the border inside the box; the inner
        // line starts 2 px in and ends at x+w-3.
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(4330753);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    // Draws part of an image at x, y with a MIDP 2.0 transform.
    public static void drawRegion(final Graphics g, final Image img, final int x, final int y, final int srcX, final int srcY, final int w, final int h, final int transform)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left corner of the drawn
        // part.
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, 20);
    }

    // Soft key labels in the bottom corners; null draws none.
    public static void drawSoftKeys(final Graphics g, final String left, final String right, final int style)
    {
        g.setClip(0, 0, 176, 208);
        if (left != null)
        {
            // Anchor 36 is BOTTOM | LEFT and 40 below is BOTTOM | RIGHT; a baseline of 206 keeps
            // the outline's lower pixel, 207, on screen.
            drawOutlined(g, left, 2, 206, 36, 16777215, 4330753);
        }
        if (right != null)
        {
            drawOutlined(g, right, 174, 206, 40, 16777215, 4330753);
        }
    }

    // A random number from lo to hi inclusive.
    public static int random(final int lo, final int hi)
    {
        // hi must not be below lo; hi == lo - 1 divides by zero. Example: random(3, 5) takes a
        // value mod 3, giving 3, 4 or 5.
        return lo + Math.abs(GfxUtil.random.nextInt()) % (hi - lo + 1);
    }

    // Start of every paint: full clip and the background colour.
    public static void beginFrame(final int color, final Graphics g)
    {
        clear(color, g);
    }
}
