package unnamed;

// Marks a title page (sound, help, encyclopedia) shown over the game.
public final class Overlay
{
    public boolean active;
}
