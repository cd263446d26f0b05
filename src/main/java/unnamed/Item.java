package unnamed;

/**
 * An item by its row in /data/item.txt: id, name, price, sell price, effect, value, description.
 * Effect 0 restores life, 1 inner force, 2 adds training points, 3 has no use, 4 warps to the
 * recorded town (GameCanvas.startChapter takes the item and closes the bag and the menu).
 */
public final class Item
{
    public String name;
    public String description;
    public int price;
    public int sellPrice;
    public int effect;
    public int value;
    private final short id;

    public Item(final short id)
    {
        this.id = id;
        // Columns by index: 1 name, 2 price, 3 sell price, 4 effect, 5 value, 6 description.
        final String[] row = Engine.row(Engine.items, id);
        this.name = row[1];
        this.price = Integer.parseInt(row[2]);
        this.sellPrice = Integer.parseInt(row[3]);
        this.effect = Integer.parseInt(row[4]);
        this.value = Integer.parseInt(row[5]);
        this.description = row[6];
    }

    // Restores the member's life (effect 0) or inner force (1) by value, up to its maximum, and
    // returns the new value.
    public int restore(final Hero member)
    {
        // Only for effect 0 or 1: the current value at Stats.index(effect), capped by the maximum
        // at Stats.index(effect + 2).
        final int slot = Stats.index(this.effect);
        final int max = member.attributes[Stats.index(this.effect + 2)];
        // Example: life 80 of 100 with value 50 gives 100, not 130.
        member.attributes[slot] = Math.min(max, member.attributes[slot] + this.value);
        return member.attributes[slot];
    }

    // Uses one on the member and says what it did; an item with no use is kept.
    public void useOn(final Hero member)
    {
        final StringBuffer text = new StringBuffer(member.name);
        switch (this.effect)
        {
            case 0:
            case 1:
                text.append(this.effect == 0 ? "生命" : "内力").append("恢复到").append(this.restore(member));
                break;
            case 2:
                GameCanvas.stage.trainingValues[1] += this.value;
                text.append("修炼值增加").append(this.value);
                break;
            case 4:
                // Returns before removeItem; startChapter takes the item itself.
                GameState.gameScreen.startChapter();
                return;
            default:
                // Effect 3 and any unknown effect fall here and keep the item.
                GameState.gameScreen.openDialog("无法使用" + this.name, 1);
                return;
        }
        // The item leaves the bag only after its effect has been applied.
        GameCanvas.stage.removeItem(0, this.id, 1);
        GameState.gameScreen.openDialog(text.toString(), 1);
    }
}
