package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member (GameCanvas.stage.party[i]). Its row in /data/hero.txt gives its name, starting
 * attributes, growth a level and the skills it can learn.
 */
public final class Hero
{
    public String name;
    public boolean joined;
    public int level = 1;
    public int experience;
    // By Stats.index: life, force, max life, max force, attack, defence, agility, hit, dodge.
    public int[] attributes = new int[9];
    public byte[] flags = new byte[4];
    // One equipment id a slot of Engine.equipmentSlots, -1 for none.
    public short[] equipped = {-1, -1};
    private final int index;
    private final String[] row;

    public Hero(final int index)
    {
        this.index = index;
        // Row columns: 1 name, 2 to 8 the starting attributes, 9 to 12 growth a level, 13 the
        // skill entries.
        this.row = Engine.row(Engine.heroes, index);
        this.name = this.row[1];
        // Columns 2 to 8 fill attributes 2 to 8; current life and force then start full.
        for (int i = 0; i < 7; ++i)
        {
            this.attributes[i + 2] = Integer.parseInt(this.row[2 + i]);
        }
        this.attributes[0] = this.attributes[2];
        this.attributes[1] = this.attributes[3];
    }

    // The row's "id:level" skill entries.
    private String[] skillEntries()
    {
        final String[] list = Engine.split(this.row[13], 12);
        int n = 0;
        // The list ends at the first empty entry.
        while (n < list.length && list[n].length() > 0)
        {
            ++n;
        }
        final String[] entries = new String[n];
        System.arraycopy(list, 0, entries, 0, n);
        return entries;
    }

    // The skills this member can learn, in the order of the party page.
    public short[] skills()
    {
        final String[] list = this.skillEntries();
        final short[] ids = new short[list.length];
        for (int i = 0; i < list.length; ++i)
        {
            // Every entry needs a ':'; without one, substring throws
            // StringIndexOutOfBoundsException.
            ids[i] = Short.parseShort(list[i].substring(0, list[i].indexOf(':')));
        }
        return ids;
    }

    public boolean hasLearned(final short skill)
    {
        return GameCanvas.stage.skillLists[this.index].contains(skill);
    }

    // Adds experience; every 100 times the level raises the level, the attributes and the
    // skills learned at that level (members 1 and 2; member 0 learns through acupoints).
    public void gainExperience(final int amount)
    {
        this.experience += amount;
        // One call can raise several levels. Example: level 1 with 250 gets 100 taken off (150
        // left, level 2); 150 is below 200, so it stops.
        while (this.experience >= this.level * 100)
        {
            this.experience -= this.level * 100;
            ++this.level;
            for (int i = 0; i < 4; ++i)
            {
                // Growth columns 9 to 12 add to the attributes Stats.index gives for 2, 3, 4 and
                // 6, in that order.
                this.attributes[Stats.index(i == 0 ? 2 : i == 1 ? 3 : i == 2 ? 4 : 6)] += Integer.parseInt(this.row[9 + i]);
            }
            // Every level up refills life and force to the new maximum.
            this.attributes[0] = this.attributes[2];
            this.attributes[1] = this.attributes[3];
            final String[] list = this.skillEntries();
            // this.index > 0 in the loop test means member 0 learns nothing here.
            for (int i = 0; i < list.length && this.index > 0; ++i)
            {
                final int colon = list[i].indexOf(':');
                // Only entries for exactly the new level match, so a jump of several levels still
                // visits each level once.
                if (Integer.parseInt(list[i].substring(colon + 1)) == this.level)
                {
                    GameCanvas.stage.skillLists[this.index].add(Short.parseShort(list[i].substring(0, colon)), this.level);
                }
            }
        }
    }

    /**
     * Puts on equipment from the party's bag. Returns 0 on success, 1 when this member cannot use
     * it, 2 when its level is too low, 3 when it is already worn, 4 when an attribute is too low
     * and 5 when it is not in the bag.
     */
    public byte equip(final short id)
    {
        final Equipment item = new Equipment(id);
        // users is a bit mask by party index: bit 0 for member 0, bit 1 for member 1, bit 2 for
        // member 2.
        if ((item.users & (1 << this.index)) == 0)
        {
            return 1;
        }
        if (this.level < item.level)
        {
            return 2;
        }
        if (this.equipped[item.slot] == id)
        {
            return 3;
        }
        if (this.attributes[Stats.index(item.needStat)] < item.needValue)
        {
            return 4;
        }
        // Every check comes before any change, so a nonzero result leaves the member and the bag
        // as they were.
        if (GameCanvas.stage.countOf(1, id) < 1)
        {
            return 5;
        }
        // The worn piece loses its bonus and goes back to the bag before the new one leaves it.
        final short old = this.equipped[item.slot];
        if (old >= 0)
        {
            final Equipment worn = new Equipment(old);
            this.attributes[Stats.index(worn.bonusStat)] -= worn.bonusValue;
            GameCanvas.stage.addItem(1, old, 1);
        }
        GameCanvas.stage.removeItem(1, id, 1);
        this.equipped[item.slot] = id;
        this.attributes[Stats.index(item.bonusStat)] += item.bonusValue;
        return 0;
    }

    /**
     * Field order must match load exactly; Player.save writes this between the member's training
     * value and its skill list.
     */
    void save(final DataOutputStream out) throws IOException
    {
        out.writeBoolean(this.joined);
        out.writeInt(this.level);
        out.writeInt(this.experience);
        for (int i = 0; i < this.attributes.length; ++i)
        {
            out.writeInt(this.attributes[i]);
        }
        out.write(this.flags);
        out.writeShort(this.equipped[0]);
        out.writeShort(this.equipped[1]);
    }

    void load(final DataInputStream in) throws IOException
    {
        this.joined = in.readBoolean();
        this.level = in.readInt();
        this.experience = in.readInt();
        for (int i = 0; i < this.attributes.length; ++i)
        {
            this.attributes[i] = in.readInt();
        }
        in.readFully(this.flags);
        this.equipped[0] = in.readShort();
        this.equipped[1] = in.readShort();
    }
}
