package unnamed;

/**
 * Equipment by its row in /data/equip.txt: id, name, price, sell price, slot, level, users (a bit
 * a member), the stat it needs and how much, the stat it adds and how much, description.
 */
public final class Equipment
{
    public String name;
    public String description;
    public int price;
    public int sellPrice;
    public int slot;
    public int level;
    public int users;
    public int needStat;
    public int needValue;
    public int bonusStat;
    public int bonusValue;

    public Equipment(final short id)
    {
        // Fields follow the column order in the class comment. An unknown id throws from
        // Engine.row, and a column that is not a number throws NumberFormatException.
        final String[] row = Engine.row(Engine.equipment, id);
        this.name = row[1];
        this.price = Integer.parseInt(row[2]);
        this.sellPrice = Integer.parseInt(row[3]);
        this.slot = Integer.parseInt(row[4]);
        this.level = Integer.parseInt(row[5]);
        this.users = Integer.parseInt(row[6]);
        this.needStat = Integer.parseInt(row[7]);
        this.needValue = Integer.parseInt(row[8]);
        this.bonusStat = Integer.parseInt(row[9]);
        this.bonusValue = Integer.parseInt(row[10]);
        // As the last field, the description keeps its spaces when the table gives 12 fields a
        // row.
        this.description = row[11];
    }
}
