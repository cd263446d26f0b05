/*
 * Loads one WAV track from /sound when constructed and then starts, stops or closes it on request.
 * A null player stands for a silent track: loading failures, start failures and dispose all leave
 * it null, and every later call then does nothing. Stop errors are ignored and keep the player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One looping background track, /sound/NAME.wav, played through MMAPI. Where the machine cannot
 * play it, the track stays silent and the game goes on.
 */
public final class Music
{
    private Player player;

    public Music(final String name)
    {
        try
        {
            final InputStream in = this.getClass().getResourceAsStream("/sound/" + name + ".wav");
            this.player = Manager.createPlayer(in, "audio/x-wav");
            // A loop count of -1 makes MMAPI repeat the track until it is stopped.
            this.player.setLoopCount(-1);
        }
        catch (Exception e)
        {
            this.player = null;
        }
    }

    public void activate()
    {
        try
        {
            if (this.player != null)
            {
                this.player.start();
            }
        }
        catch (Exception e)
        {
            // A failed start drops the player, so later activate and deactivate calls skip it.
            this.player = null;
        }
    }

    public void deactivate()
    {
        try
        {
            if (this.player != null)
            {
                this.player.stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void dispose()
    {
        if (this.player != null)
        {
            this.player.close();
            // Clearing the field makes a second dispose, or an activate after dispose, do nothing.
            this.player = null;
        }
    }
}
