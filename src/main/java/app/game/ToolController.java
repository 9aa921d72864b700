package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the background music for ToolState: track n is the MIDI file /r1/m&lt;n&gt;.mid, and a
 * negative track plays nothing.
 */
public class ToolController
{
    private Player player;
    /**
     * Starts at full volume. The level is kept across tracks and applied to each new player.
     */
    private int level = 100;

    /**
     * Stops the current track and starts the track, played loops times (-1 repeats it forever).
     * The flag is true at the one call site; it has no use here.
     */
    public void play(final int track, final int loops, final boolean flag)
    {
        // The previous track is stopped first, so there is never more than one player, and a
        // negative track leaves silence.
        this.reset();
        if (track < 0)
        {
            return;
        }
        try
        {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/r1/m" + track + ".mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops);
            // Applied after realize(), because getControl on an unrealized player throws
            // IllegalStateException.
            this.setLevel(this.level);
            this.player.start();
        }
        catch (Exception ex)
        {
            Utils.logException(ex);
            // A failed start leaves no player, so isActive() returns false.
            this.reset();
        }
    }

    public void reset()
    {
        if (this.player != null)
        {
            this.player.close();
            this.player = null;
        }
    }

    public boolean isActive()
    {
        // Returns false once a non-looping track has ended.
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    /** Volume from 0 to 100. */
    public void setLevel(final int level)
    {
        // Stored even when no player exists, so the next track uses it.
        this.level = level;
        if (this.player != null)
        {
            final VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
            // Some devices have no VolumeControl; then only the stored level changes.
            if (volume != null)
            {
                volume.setLevel(level);
            }
        }
    }

    public int getLevel()
    {
        return this.level;
    }
}
