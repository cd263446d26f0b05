package unnamed;

import javax.microedition.lcdui.Font;

// The one font the game draws with and the sizes taken from it.
public final class TextConfig
{
    /**
     * Every measure below derives from this font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Two pixels of spacing between lines: a 12-pixel font gives 14.
     */
    public static final int lineHeight = TextConfig.font.getHeight() + 2;
    // Width of one Chinese character.
    public static final int charWidth = TextConfig.font.charWidth('\u4e2d');
    // Per-frame offsets of a screen shake, indexed by the remaining shake ticks (7 to 0).
    public static final int[] shakeOffsets = {0, 2, -2, 3, -3, 2, -2, 3};
}
