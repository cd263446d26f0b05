/*
 * Holds the index of the active quest line in one static field. currentText looks that index up in
 * the quest file, and save and load move it to and from a one-byte record per slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// The current quest, one line of /data/quest.txt each.
public final class Quest
{
    public static int current;

    public static String currentText()
    {
        return Engine.lines("/data/quest.txt")[Quest.current];
    }

    public static void save(final int slot) throws IOException
    {
        // The index is cast to one byte and read back with readByte, which is signed, so it
        // round-trips only for 0 to 127; 200, for example, loads as -56.
        Engine.writeRecord("quest" + slot, new byte[] {(byte) Quest.current});
    }

    public static void load(final int slot) throws IOException
    {
        Quest.current = new DataInputStream(new ByteArrayInputStream(Engine.readRecord("quest" + slot))).readByte();
    }
}
