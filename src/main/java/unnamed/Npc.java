package unnamed;

/**
 * A person or chest on the map. mode 0 stands and blocks its cells, 1 is a chest, 2 walks in and
 * lets the script go on when its walk ends, 3 follows the player. command is a walk, one letter a
 * tile: U, D, L or R.
 */
public final class Npc extends Actor
{
    public int id;
    public int mode;
    public String command = "";
    public byte[] coveredTiles;
    public boolean triggerable;
    private int walked;
    private boolean arriving;

    public static Npc create(final int id, final int x, final int y, final int kind, final String text)
    {
        // Argument order differs from the overload below: here kind comes before text and the look
        // is always sprite 200.
        return create(id, x, y, 0, text, kind);
    }

    // kind is the mode, flag the look (sprite 200 + flag); kind 2 with flag 4 holds the script
    // until the walk in ends.
    public static Npc create(final int id, final int x, final int y, final int flag, final String text, final int kind)
    {
        final Npc npc = new Npc();
        npc.id = id;
        npc.mode = kind;
        npc.setTile(x, y);
        npc.look = new Sprite(200 + flag);
        // One byte a collision cell of a tile, blockSize by blockSize.
        npc.coveredTiles = new byte[GameCanvas.world.blockSize * GameCanvas.world.blockSize];
        npc.command = text;
        // State 1 only when there is a walk to make; otherwise it stands from the start.
        npc.state = text.length() > 0 ? 1 : 0;
        // Followers (mode 3) can never be talked to.
        npc.triggerable = kind != 3;
        npc.arriving = kind == 2 && flag == 4;
        return npc;
    }

    public void activate()
    {
        this.playShared(7);
    }

    // Jumps to tile x, y and faces step.
    public void moveTo(final int x, final int y, final int step)
    {
        this.setTile(x, y);
        this.face(step);
    }

    public void remove()
    {
        GameCanvas.sprites.removeElement(this);
    }

    // Talking to it runs its script.
    public void trigger()
    {
        GameState.script.run("npc" + this.id);
    }

    // Walks the command two pixels a frame, a tile a letter.
    public void update()
    {
        // The sprite animates even while standing.
        this.look.animate(-1);
        if (this.state != 1)
        {
            return;
        }
        if (this.command.length() == 0)
        {
            // At the walk's end a mode 0 NPC marks its final tiles solid, and an arriving NPC lets
            // the script go on, once only.
            this.state = 0;
            if (this.mode == 0)
            {
                GameCanvas.markTiles(true, this);
            }
            if (this.arriving)
            {
                this.arriving = false;
                GameState.script.blocking = false;
            }
            return;
        }
        final int dir = "UDLR".indexOf(this.command.charAt(0));
        this.face(dir);
        // Two pixels a frame, so a tileSize of 16 takes 8 frames a letter.
        this.x += dir == 2 ? -2 : dir == 3 ? 2 : 0;
        this.y += dir == 0 ? -2 : dir == 1 ? 2 : 0;
        this.walked += 2;
        if (this.focused)
        {
            this.follow();
        }
        // The letter is dropped only after a full tile has been walked.
        if (this.walked >= GameCanvas.world.tileSize)
        {
            this.walked = 0;
            this.command = this.command.substring(1);
        }
    }
}
