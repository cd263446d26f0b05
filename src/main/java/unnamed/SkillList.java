/*
 * Keeps two Vectors, one of skill ids and one of levels, that grow together, so position i in both
 * belongs to one skill. The two are written to a stream and read back in the same layout: a short
 * count, then a short id and an int level for each skill.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// The skills one member has learned, each with its level.
public final class SkillList
{
    private final Vector ids = new Vector();
    private final Vector levels = new Vector();

    public void clear()
    {
        // Both vectors are emptied together so their positions stay paired.
        this.ids.removeAllElements();
        this.levels.removeAllElements();
    }

    public void add(final short id, final int level)
    {
        // Nothing checks for an existing id, so adding the same skill twice stores it twice;
        // contains still finds it.
        this.ids.addElement(new Short(id));
        this.levels.addElement(new Integer(level));
    }

    public boolean contains(final short id)
    {
        // Vector.contains uses equals, so a new Short with the same value matches the stored one.
        return this.ids.contains(new Short(id));
    }

    public int size()
    {
        return this.ids.size();
    }

    public short idAt(final int i)
    {
        return ((Short) this.ids.elementAt(i)).shortValue();
    }

    void save(final DataOutputStream out) throws IOException
    {
        out.writeShort(this.ids.size());
        for (int i = 0; i < this.ids.size(); ++i)
        {
            out.writeShort(this.idAt(i));
            out.writeInt(((Integer) this.levels.elementAt(i)).intValue());
        }
    }

    void load(final DataInputStream in) throws IOException
    {
        // Clearing first makes a load replace the list instead of appending to it.
        this.clear();
        // The count is read as a signed short; zero or a negative count loads no skills.
        for (int n = in.readShort(); n > 0; --n)
        {
            this.add(in.readShort(), in.readInt());
        }
    }
}
