package unnamed;

/**
 * Stat numbers and the attributes slot each is kept in: 0 life, 1 inner force, 2 max life, 3 max
 * inner force, 4 attack, 6 defence, 7 agility, 10 hit, 11 dodge.
 */
public final class Stats
{
    private static final int[] SLOTS = {0, 1, 2, 3, 4, -1, 5, 6, -1, -1, 7, 8};

    public static int index(final int stat)
    {
        // Stats 5, 8 and 9 give -1, having no slot; 12 and above throw.
        return Stats.SLOTS[stat];
    }
}
