/*
 * Loads MIDI resources into media players held in one static table and plays one of them at a
 * time, so every method shares the table and the two current-track fields. loadTrack must run
 * before playback, because playDefault always plays id 0, the first track loaded. Playing a track
 * stops the previous one first. releaseAll closes every player and resets all state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    private static final Hashtable players = new Hashtable();
    private static final Object lock = new Object();
    public static Integer currentId = null;
    public static Player currentPlayer = null;

    public static Integer loadTrack(String path) throws IOException, MediaException {
        InputStream stream = lock.getClass().getResourceAsStream(path);
        Player player = Manager.createPlayer(stream, "audio/midi");
        try {
            player.realize();
            player.prefetch();
        } catch (MediaException e) {
            // A player that cannot be made ready is closed, so it keeps no media resources.
            player.close();
            throw e;
        }
        // The id is the table size before insertion, so tracks get 0, 1, 2 in load order, and
        // numbering restarts at 0 after releaseAll clears the table.
        Integer id = new Integer(players.size());
        players.put(id, player);
        return id;
    }

    public static void playDefault() {
        playForever(new Integer(0));
    }

    private static void playForever(Integer id) {
        // A loop count of -1 makes the player repeat without end.
        playTrack(id, -1);
    }

    private static void playTrack(Integer id, int loops) {
        try {
            if (currentId != null)
                currentPlayer.stop();

            currentPlayer = (Player) players.get(id);
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();

            // currentId is set only after start succeeds, so on failure it keeps the old id.
            currentId = id;
        } catch (Exception e) {
            stopMusic();
        }
    }

    public static int getState() {
        // Reports 1 once any track has been selected, even after it stops, because stopMusic
        // leaves currentPlayer set.
        return (currentPlayer != null) ? 1 : 0;
    }

    public static void stopMusic() {
        try {
            if (currentId == null)
                return;

            currentPlayer.stop();
            currentId = null;
        } catch (Exception e) {
            throw new RuntimeException("playMusic Exception: " + e.getMessage());
        }
    }

    private static VolumeControl getVolumeControl() {
        if (currentPlayer == null)
            return null;

        VolumeControl vc = (VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl");
        if (vc == null)
            throw new RuntimeException("VolumeControl not supported.");

        return vc;
    }

    public static void setVolume(int volume) {
        if (currentPlayer == null)
            return;

        VolumeControl vc = getVolumeControl();
        if (vc != null)
            vc.setLevel(volume);
    }

    public static Integer getPlayingId() {
        // Returns the id only while the player is in the STARTED state.
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
            return currentId;
        return null;
    }

    public static void releaseAll() {
        if (!players.isEmpty()) {
            for (Enumeration e = players.elements(); e.hasMoreElements();) {
                Player p = (Player)e.nextElement();
                if (p.getState() != Player.CLOSED) {
                    p.close();
                }
            }
        }
        players.clear();
        currentId = null;
        currentPlayer = null;
    }
}
