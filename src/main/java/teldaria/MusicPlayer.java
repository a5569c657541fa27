package teldaria;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks through MMAPI players. A device with no sound leaves the game silent but
 * running.
 */
public final class MusicPlayer
{

    private static MusicPlayer instance;
    public boolean looping;
    private Vector players;
    private Player current;

    private MusicPlayer()
    {
        players = new Vector();
    }

    public static MusicPlayer getInstance()
    {
        if(instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    /**
     * Returns the track's handle for play, or -1 when no player could be made.
     */
    public final int loadMusic(String name)
    {
        try
        {
            Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(name)), "audio/midi");
            // The player is realized at load, so play only has to position and start it.
            player.realize();
            players.addElement(player);
            // The handle is the player's index in players. Players are only ever added, so a
            // handle stays valid for the life of the instance.
            return players.size() - 1;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return -1;
        }
    }

    /**
     * Starts a track, from where it stopped when resume is set, else from its start. It repeats
     * while looping is set.
     */
    public final void play(int track, boolean resume)
    {
        try
        {
            current = (Player)players.elementAt(track);
            // A loop count of -1 repeats without end and 1 plays once. It is set on every play, so
            // a change to looping takes effect from the next play.
            current.setLoopCount(looping ? -1 : 1);
            if(!resume)
                current.setMediaTime(0L);
            current.start();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void stop()
    {
        if(current == null)
            return;
        try
        {
            current.stop();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Cleared even when stop fails, so a second stop does nothing.
        current = null;
    }
}
