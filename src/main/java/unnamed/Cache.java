package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The shared image cache that sprites load through, so one image serves every sprite using it.
public final class Cache
{
    private static final Hashtable images = new Hashtable();

    public static Image get(final String name)
    {
        // A miss loads and stores the image. Later gets with the same name return that same Image
        // until clear.
        Image image = (Image) Cache.images.get(name);
        if (image == null)
        {
            image = GfxUtil.loadImage(name);
            Cache.images.put(name, image);
        }
        return image;
    }

    public static void clear()
    {
        // Sprites that already hold an image keep it. Only later gets load it again.
        Cache.images.clear();
    }
}
