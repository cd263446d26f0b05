/*
 * Loads the game's tables from text resources and keeps save data in the device record store.
 * lines turns a UTF-8 resource into trimmed lines, split cuts a line into a fixed number of
 * fields, and table uses both to build rows whose field 0 is a numeric id. row finds a row by that
 * id, and the name lookups go through it. reset has to run before any lookup, because the tables
 * stay null until then. writeRecord and readRecord keep exactly one record for each store name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's tables (items, equipment, skills, members) read from /data, and the one-slot save
 * records.
 */
public final class Engine
{
    /**
     * The id column of items, in file order; it is filled from the table by reset.
     */
    public static short[] itemIds;
    public static short[] equipmentIds;
    public static final String[] equipmentSlots = {"武器", "护甲"};
    // Acupoints on the acupoint screen (/channel.data).
    public static final int channelCount = 40;
    /**
     * Each row is the split line of its file, with field 0 the id and field 1 the name (the name
     * lookups read [1]).
     */
    static String[][] items;
    static String[][] equipment;
    static String[][] skills;
    static String[][] heroes;

    // Loads the tables and clears what a new start must not keep.
    public static void reset()
    {
        Engine.items = table("/data/item.txt");
        Engine.equipment = table("/data/equip.txt");
        Engine.skills = table("/data/skill.txt");
        Engine.heroes = table("/data/hero.txt");
        // These come after the table loads because ids reads the tables just built.
        Engine.itemIds = ids(Engine.items);
        Engine.equipmentIds = ids(Engine.equipment);
        GameCanvas.chapterId = 0;
        GameState.warped = false;
        // Hint flags are cleared by swapping in a new 32-byte array; GameMap.load fills this array
        // with readFully, so its length sets how many bytes a saved record must hold.
        GameState.mapHintShown = new byte[32];
    }

    public static String itemName(final short id)
    {
        return row(Engine.items, id)[1];
    }

    // An empty slot (-1) reads as "无".
    public static String equipmentName(final short id)
    {
        return id < 0 ? "无" : row(Engine.equipment, id)[1];
    }

    public static String skillName(final short id)
    {
        return row(Engine.skills, id)[1];
    }

    /**
     * A linear scan that parses field 0 of each row and compares it to id, so with duplicate ids
     * the first row wins. An id with no row throws IllegalArgumentException rather than returning
     * null, and a non-numeric field 0 throws NumberFormatException.
     */
    static String[] row(final String[][] table, final int id)
    {
        for (int i = 0; i < table.length; ++i)
        {
            if (Integer.parseInt(table[i][0]) == id)
            {
                return table[i];
            }
        }
        throw new IllegalArgumentException("no entry " + id);
    }

    private static short[] ids(final String[][] table)
    {
        final short[] result = new short[table.length];
        for (int i = 0; i < table.length; ++i)
        {
            // parseShort throws for an id outside the short range, so table ids must fit in a
            // short.
            result[i] = Short.parseShort(table[i][0]);
        }
        return result;
    }

    // The lines of a UTF-8 text resource, without empty lines and lines starting with #.
    public static String[] lines(final String name)
    {
        final Vector lines = new Vector();
        try
        {
            final InputStream in = Engine.class.getResourceAsStream(name);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole resource is gathered before decoding, so a multi-byte UTF-8 character is
            // never split across reads.
            for (int b = in.read(); b >= 0; b = in.read())
            {
                bytes.write(b);
            }
            in.close();
            final String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // The <= also takes the text after the last newline. For "a\nb": start 0 gives "a",
            // start 2 finds no newline and gives "b", start 4 ends the loop. A trailing newline
            // yields one empty pass, which the length check drops.
            while (start <= text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                {
                    end = text.length();
                }
                // trim also removes the '\r' left by CRLF line ends.
                final String line = text.substring(start, end).trim();
                if (line.length() > 0 && line.charAt(0) != '#')
                {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        }
        catch (IOException e)
        {
            // On a read error nothing has been added yet, so the result is empty, and table then
            // fails at lines[0].
            e.printStackTrace();
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Closes a resource stream after reading; a failed close changes nothing for the reader.
    static void close(final InputStream in)
    {
        try
        {
            in.close();
        }
        catch (IOException e)
        {
        }
    }

    // Splits a line at its spaces; the last field takes the rest of the line.
    public static String[] split(final String line, final int fields)
    {
        // Example: split("3  Sword  big blade", 3) gives "3", then skips the two spaces and gives
        // "Sword", and the last field is "big blade". If the line has fewer fields, start stays
        // clamped at the line length and the remaining fields are empty strings.
        final String[] result = new String[fields];
        int start = 0;
        for (int i = 0; i < fields - 1; ++i)
        {
            int end = line.indexOf(' ', start);
            if (end < 0)
            {
                end = line.length();
            }
            result[i] = line.substring(start, end);
            start = Math.min(end + 1, line.length());
            while (start < line.length() && line.charAt(start) == ' ')
            {
                ++start;
            }
        }
        result[fields - 1] = line.substring(start);
        return result;
    }

    // Rows of a table file: the first line gives the number of fields a row.
    static String[][] table(final String name)
    {
        final String[] lines = lines(name);
        // The first kept line holds the field count and is not a row, so there is one row fewer
        // than there are lines.
        final int fields = Integer.parseInt(lines[0]);
        final String[][] rows = new String[lines.length - 1][];
        for (int i = 1; i < lines.length; ++i)
        {
            rows[i - 1] = split(lines[i], fields);
        }
        return rows;
    }

    static void writeRecord(final String store, final byte[] data) throws IOException
    {
        try
        {
            final RecordStore rs = RecordStore.openRecordStore(store, true);
            // A store holds one record. The first write adds it, and later writes overwrite record
            // id 1, the first id the record store hands out.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // Record store errors are rethrown as IOException, so callers handle one exception
            // type.
            throw new IOException(e.toString());
        }
    }

    static byte[] readRecord(final String store) throws IOException
    {
        try
        {
            // false means a store that was never written throws a RecordStoreException, which
            // reaches the caller as IOException.
            final RecordStore rs = RecordStore.openRecordStore(store, false);
            final byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.toString());
        }
    }
}
