/*
 * Combines the walking map actor with the party's whole carried state. Each frame, update reads
 * the keys unless a script is running, opens the menu or talks to the NPC ahead, or moves the
 * player by speed pixels after a collision check. Items and equipment live in two vectors of
 * short[] {id, count} entries that share the count, add and remove helpers. save writes money,
 * stage, both lists, acupoints, each member's data, script variables and chapter in a fixed order,
 * and load must read them back in exactly that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The player on the map and everything the party carries: members, money and story stage,
 * items, equipment, acupoints and learned skills.
 */
public final class Player extends Actor
{
    public Hero[] party = new Hero[3];
    // [0] money, [1] story stage.
    public int[] stats = new int[2];
    // short[] {id, count} each.
    public Vector items = new Vector();
    public Vector equipment = new Vector();
    /**
     * One state byte per acupoint; save writes the raw array and load fills it with readFully, so
     * its length must match between the two.
     */
    public byte[] channelStates = new byte[Engine.channelCount];
    // [0] points earned by experience, [1] points from items, [2] points spent on acupoints.
    public int[] trainingValues = new int[3];
    // Learned skills, one list a member.
    public SkillList[] skillLists = new SkillList[3];
    /**
     * Pixels moved per frame while a direction key is held.
     */
    public int speed = 4;

    public Player()
    {
        for (int i = 0; i < 3; ++i)
        {
            // Each Hero is built from its own row index, and skillLists[i] belongs to party[i].
            this.party[i] = new Hero(i);
            this.skillLists[i] = new SkillList();
        }
        // Only member 0 starts in the party; the others join later by setting joined.
        this.party[0].joined = true;
        this.focused = true;
        // The first acupoint is open from the start.
        this.channelStates[0] = 1;
        this.look = new Sprite(275);
        // Starting money, followed by the starting items (kind 0) and equipment (kind 1).
        this.stats[0] = 300;
        this.addItem(0, 3, 3);
        this.addItem(0, 4, 2);
        this.addItem(0, 2, 1);
        this.addItem(1, 2, 1);
        this.addItem(1, 4, 1);
        this.addItem(1, 11, 1);
    }

    public int countItem(final String name)
    {
        for (int i = 0; i < this.items.size(); ++i)
        {
            final short[] entry = (short[]) this.items.elementAt(i);
            // Matches by display name rather than id and searches only the items list, not
            // equipment; the first match wins and 0 means none.
            if (Engine.itemName(entry[0]).equals(name))
            {
                return entry[1];
            }
        }
        return 0;
    }

    // kind 0 items, 1 equipment.
    public int countOf(final int kind, final int id)
    {
        // Any kind other than 0 selects the equipment list.
        final Vector list = kind == 0 ? this.items : this.equipment;
        for (int i = 0; i < list.size(); ++i)
        {
            final short[] entry = (short[]) list.elementAt(i);
            if (entry[0] == id)
            {
                return entry[1];
            }
        }
        return 0;
    }

    public void addItem(final int kind, final int id, final int count)
    {
        final Vector list = kind == 0 ? this.items : this.equipment;
        for (int i = 0; i < list.size(); ++i)
        {
            final short[] entry = (short[]) list.elementAt(i);
            if (entry[0] == id)
            {
                // Counts of the same id merge into one entry, so each id appears once in a list.
                entry[1] += count;
                return;
            }
        }
        // New ids go at the end, so a list keeps the order in which ids were first gained; id and
        // count are cast to short.
        list.addElement(new short[] {(short) id, (short) count});
    }

    // Takes count away; an entry that reaches 0 leaves the list.
    public void removeItem(final int kind, final int id, final int count)
    {
        final Vector list = kind == 0 ? this.items : this.equipment;
        for (int i = 0; i < list.size(); ++i)
        {
            final short[] entry = (short[]) list.elementAt(i);
            if (entry[0] == id)
            {
                entry[1] -= count;
                // Taking more than is held removes the entry rather than leaving a negative count;
                // an id that is not found changes nothing.
                if (entry[1] <= 0)
                {
                    // Returning right after removeElementAt means the shifted indices are never
                    // used.
                    list.removeElementAt(i);
                }
                return;
            }
        }
    }

    public int partySize()
    {
        // Counts only members with joined set.
        int n = 0;
        for (int i = 0; i < this.party.length; ++i)
        {
            if (this.party[i].joined)
            {
                ++n;
            }
        }
        return n;
    }

    public int getTrainingPoints()
    {
        // Earned plus item points minus spent points; for example 5 earned, 3 from items and 6
        // spent leave 2.
        return this.trainingValues[0] + this.trainingValues[1] - this.trainingValues[2];
    }

    // Places the player on tile x, y facing direction.
    public void moveTo(final int x, final int y, final int direction)
    {
        this.setTile(x, y);
        this.face(direction);
    }

    public void halt()
    {
        // Besides going idle, it drops pending key presses so a held key does not start a walk on
        // the next frame.
        this.state = 0;
        KeyInput.clearKeys();
    }

    public void activate()
    {
        this.playShared(4);
    }

    // Game menu entry 0: the town warp, item (0, 2) used from the bag.
    public boolean useTownCharm()
    {
        // The town warp needs at least one item 2 in the bag; otherwise a shortage dialog opens
        // and the menu stays.
        if (this.countOf(0, 2) < 1)
        {
            GameState.gameScreen.openDialog(Engine.itemName((short) 2) + "不足", 1);
            return false;
        }
        // The screen is switched before the item is used, because useOn may itself open a dialog
        // or change the chapter.
        GameState.setScreen(16);
        new Item((short) 2).useOn(this.party[0]);
        return false;
    }

    // True when a corner of the 11x11 box around px, py stands on a solid cell or off the map.
    private boolean blocked(final int px, final int py)
    {
        final GameMap map = GameCanvas.world;
        for (int corner = 0; corner < 4; ++corner)
        {
            final int cx = px + (corner % 2 == 0 ? -5 : 5);
            final int cy = py + (corner < 2 ? -5 : 5);
            // Converts a pixel position to a collision cell: with tileSize 16 and blockSize 2 a
            // cell is 8 pixels, so cx 21 gives column 21*2/16 = 2.
            final int col = cx * map.blockSize / map.tileSize;
            final int row = cy * map.blockSize / map.tileSize;
            // The negative checks come first because integer division rounds toward zero: cx -5
            // would give column 0 and pass as inside the map.
            if (cx < 0 || cy < 0 || col >= map.gridWidth || row >= map.gridHeight || map.collision[row][col] != 0)
            {
                return true;
            }
        }
        return false;
    }

    // The NPC standing about a tile in front of the player.
    private Npc facing()
    {
        final int size = GameCanvas.world.tileSize;
        // Directions are 0 up, 1 down, 2 left and 3 right; the probe point lies one tile ahead in
        // that direction.
        final int fx = this.x + (this.direction == 2 ? -size : this.direction == 3 ? size : 0);
        final int fy = this.y + (this.direction == 0 ? -size : this.direction == 1 ? size : 0);
        for (int i = 0; i < GameCanvas.sprites.size(); ++i)
        {
            if (GameCanvas.sprites.elementAt(i) instanceof Npc)
            {
                final Npc npc = (Npc) GameCanvas.sprites.elementAt(i);
                // An NPC counts when it is less than a tile from the probe point on both axes; the
                // first such NPC in sprite order is chosen, and followers are skipped because they
                // are not triggerable.
                if (npc.triggerable && Math.abs(npc.x - fx) < size && Math.abs(npc.y - fy) < size)
                {
                    return npc;
                }
            }
        }
        return null;
    }

    public void update()
    {
        // Animation runs before the script check, so the sprite keeps animating while a script
        // holds control.
        this.look.animate(-1);
        if (GameState.script.isRunning())
        {
            return;
        }
        final Npc ahead = this.facing();
        if (ahead != null && ahead.mode == 1)
        {
            // A chest (mode 1) ahead turns on the world hint.
            GameState.gameScreen.hintShown = true;
        }
        if (KeyInput.isPressed(524288))
        {
            KeyInput.clearKeys();
            GameState.gameScreen.openMenuPanel();
            GameState.setScreen(27);
            return;
        }
        if (KeyInput.isPressed(32768) && ahead != null)
        {
            KeyInput.clearKeys();
            // Turns the NPC toward the player: 1 - d swaps up and down, and 5 - d swaps left and
            // right, so a player facing left (2) makes the NPC face right (3).
            ahead.face(this.direction < 2 ? 1 - this.direction : 5 - this.direction);
            ahead.trigger();
            return;
        }
        int dir = -1;
        // Each direction accepts two key codes, and up is checked first, so it wins when several
        // directions are held.
        if (KeyInput.isDown(2048) || KeyInput.isDown(8))
        {
            dir = 0;
        }
        else if (KeyInput.isDown(4096) || KeyInput.isDown(512))
        {
            dir = 1;
        }
        else if (KeyInput.isDown(8192) || KeyInput.isDown(32))
        {
            dir = 2;
        }
        else if (KeyInput.isDown(16384) || KeyInput.isDown(128))
        {
            dir = 3;
        }
        if (dir < 0)
        {
            this.state = 0;
            return;
        }
        this.direction = dir;
        this.state = 1;
        // The step is tried on a candidate position, and the whole step is dropped when any corner
        // would be blocked; there is no sliding along walls.
        final int nx = this.x + (dir == 2 ? -this.speed : dir == 3 ? this.speed : 0);
        final int ny = this.y + (dir == 0 ? -this.speed : dir == 1 ? this.speed : 0);
        if (!this.blocked(nx, ny))
        {
            this.x = nx;
            this.y = ny;
            // The map fields shift only after the position has really changed.
            GameCanvas.moveFieldsByStep(dir);
            if (this.focused)
            {
                this.follow();
            }
        }
    }

    public void save(final int slot) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(this.stats[0]);
        out.writeInt(this.stats[1]);
        writeList(out, this.items);
        writeList(out, this.equipment);
        out.write(this.channelStates);
        // Training values, member data and skill list are interleaved per member index, not
        // grouped by kind.
        for (int i = 0; i < 3; ++i)
        {
            out.writeInt(this.trainingValues[i]);
            this.party[i].save(out);
            this.skillLists[i].save(out);
        }
        // The number of script variables comes from the live array, so save and load need it to be
        // the same length.
        for (int i = 0; i < GameState.script.vars.length; ++i)
        {
            out.writeInt(GameState.script.vars[i]);
        }
        // The chapter is written as one byte, so only values that fit a byte come back unchanged.
        out.writeByte(GameCanvas.chapterId);
        Engine.writeRecord("player" + slot, bytes.toByteArray());
    }

    // Reads what save wrote back into this player.
    public void load(final int slot) throws IOException
    {
        // Reads the record that save wrote under the same "player" + slot name; every field is
        // read in save's order.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("player" + slot)));
        this.stats[0] = in.readInt();
        this.stats[1] = in.readInt();
        readList(in, this.items);
        readList(in, this.equipment);
        in.readFully(this.channelStates);
        for (int i = 0; i < 3; ++i)
        {
            this.trainingValues[i] = in.readInt();
            this.party[i].load(in);
            this.skillLists[i].load(in);
        }
        for (int i = 0; i < GameState.script.vars.length; ++i)
        {
            GameState.script.vars[i] = in.readInt();
        }
        GameCanvas.chapterId = in.readByte();
    }

    private static void writeList(final DataOutputStream out, final Vector list) throws IOException
    {
        // Entry count first as a short, then an id and count pair for each entry.
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); ++i)
        {
            final short[] entry = (short[]) list.elementAt(i);
            out.writeShort(entry[0]);
            out.writeShort(entry[1]);
        }
    }

    private static void readList(final DataInputStream in, final Vector list) throws IOException
    {
        // The list is emptied first, so loading replaces the contents instead of adding to them; a
        // count of zero or less reads no entries.
        list.removeAllElements();
        for (int n = in.readShort(); n > 0; --n)
        {
            list.addElement(new short[] {in.readShort(), in.readShort()});
        }
    }
}
