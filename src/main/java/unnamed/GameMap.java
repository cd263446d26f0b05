/*
 * Builds one map from its text resource: a tile grid of sheet indexes, a finer collision grid
 * where each tile covers blockSize by blockSize cells, and decorations added to
 * GameCanvas.effects. paint draws the tiles around viewX and viewY, and Actor.follow keeps those
 * inside pixelWidth and pixelHeight. save and load move the player's place and the hint flags
 * through a record store named "map" plus the slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One map, read from /map/ID.txt: its name; then width, height, tile size and collision cells a
 * tile side; then one line a row of tiles, each a letter of the tile sheet /map/tiles.png
 * (a = 0). Upper-case tiles are solid. Lines "deco SPRITE X Y" add decorations.
 */
public final class GameMap
{
    public int id;
    public String name;
    public int width;
    public int height;
    public int tileSize;
    public int pixelWidth;
    public int pixelHeight;
    public int blockSize;
    public int gridWidth;
    public int gridHeight;
    public byte[][] collision;
    public int viewX;
    public int viewY;
    // Height of the view below its top edge.
    public int bottomInset = 208;
    private byte[][] tiles;
    private Image sheet;

    public GameMap(final int id)
    {
        this.id = id;
        final String[] lines = Engine.lines("/map/" + id + ".txt");
        this.name = lines[0];
        final String[] size = Engine.split(lines[1], 4);
        this.width = Integer.parseInt(size[0]);
        this.height = Integer.parseInt(size[1]);
        this.tileSize = Integer.parseInt(size[2]);
        this.blockSize = Integer.parseInt(size[3]);
        // Pixel sizes come from tile counts. For example, 10 tiles of 16 px give 160.
        this.pixelWidth = this.width * this.tileSize;
        this.pixelHeight = this.height * this.tileSize;
        // Example: 10 tiles wide with blockSize 2 gives 20 collision columns.
        this.gridWidth = this.width * this.blockSize;
        this.gridHeight = this.height * this.blockSize;
        this.tiles = new byte[this.height][this.width];
        this.collision = new byte[this.gridHeight][this.gridWidth];
        for (int row = 0; row < this.height; ++row)
        {
            for (int col = 0; col < this.width; ++col)
            {
                // Row text starts on the third kept line, and a row shorter than width throws.
                final char c = lines[2 + row].charAt(col);
                // Lower-casing makes 'C' and 'c' both tile 2. The index picks the sheet column
                // that paint draws.
                this.tiles[row][col] = (byte) (Character.toLowerCase(c) - 'a');
                if (Character.isUpperCase(c))
                {
                    for (int cell = 0; cell < this.blockSize * this.blockSize; ++cell)
                    {
                        // cell walks the blockSize² cells of the tile. With blockSize 2, the tile
                        // at row 1, column 3 marks cells (2,6), (2,7), (3,6) and (3,7).
                        this.collision[row * this.blockSize + cell / this.blockSize][col * this.blockSize + cell % this.blockSize] = 1;
                    }
                }
            }
        }
        // Every line after the tile rows is read as a decoration; field 0 is not checked.
        for (int i = 2 + this.height; i < lines.length; ++i)
        {
            final String[] deco = Engine.split(lines[i], 4);
            GameCanvas.effects.addElement(new Decoration(Integer.parseInt(deco[1]), Integer.parseInt(deco[2]), Integer.parseInt(deco[3])));
        }
        // Going through Cache means every map shares one loaded tile sheet.
        this.sheet = Cache.get("/map/tiles.png");
    }

    // Draws the tiles in view.
    public void paint(final Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        final int first = this.viewX / this.tileSize;
        final int top = this.viewY / this.tileSize;
        // The -1 lets one extra row in to cover a partly scrolled tile. With 16 px tiles and top
        // 0, rows 0 to 13 are drawn, 14 rows for 208 px.
        for (int row = top; row < this.height && (row - top - 1) * this.tileSize < 208; ++row)
        {
            for (int col = first; col < this.width && (col - first - 1) * this.tileSize < 176; ++col)
            {
                // The sheet is a single row of tiles, so the source x is the index times tileSize
                // and the source y is 0.
                g.drawRegion(this.sheet, this.tiles[row][col] * this.tileSize, 0, this.tileSize, this.tileSize, 0, col * this.tileSize - this.viewX, row * this.tileSize - this.viewY, 20);
            }
        }
    }

    // Writes where the player is (GameCanvas.saveProgress's layout).
    public void save(final int slot) throws IOException
    {
        // saveProgress runs before warpTarget is read.
        GameCanvas.saveProgress();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Every int of warpTarget is written, while load reads back exactly six, followed by the
        // hint bytes.
        for (int i = 0; i < GameCanvas.warpTarget.length; ++i)
        {
            out.writeInt(GameCanvas.warpTarget[i]);
        }
        out.write(GameState.mapHintShown);
        Engine.writeRecord("map" + slot, bytes.toByteArray());
    }

    // Reads the saved place back into GameCanvas.warpTarget.
    public static void load(final int slot) throws IOException
    {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("map" + slot)));
        final int[] place = new int[6];
        for (int i = 0; i < place.length; ++i)
        {
            place[i] = in.readInt();
        }
        // readFully fills the existing array, so its length (32 after reset) must match the bytes
        // that were saved.
        in.readFully(GameState.mapHintShown);
        // warpTarget is replaced only after every read succeeds, so a short record throws and
        // leaves the old place unchanged.
        GameCanvas.warpTarget = place;
    }
}
