package unnamed;

// Game settings read by the world screen: guideOn keeps the guide hint coming.
public final class Config
{
    /**
     * Starts false, so there is no guide hint until it is set.
     */
    public boolean guideOn;
}
