import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static wrapper around a single MIDP player. currentTrack is -1 whenever no track is loaded.
 */
public final class MusicPlayer {

    public static byte SOUND_TITLE = 0;
    public static byte SOUND_BATTLE = 1;
    public static byte SOUND_VICTORY = 2;
    public static byte SOUND_DEFEAT = 3;
    public static byte SOUND_MENU = 4;
    public static byte SOUND_CLICK = 5;
    public static byte SOUND_STORY_BATTLE = 6;
    public static byte SOUND_FIELD_BATTLE = 7;
    public static byte SOUND_BATTLE_WON = 8;
    public static byte SOUND_BATTLE_LOST = 9;
    private static Player player;
    /**
     * pause, resume and setVolume touch the player only while this is not -1.
     */
    private static int currentTrack = -1;
    private static int loopCount = -1;
    static int volume = 50;

    /**
     * Track 3 is read from /mid/3.mid. loops goes straight to setLoopCount, where -1 means loop
     * forever.
     */
    private static void loadTrack(int track, int loops) {
        InputStream stream = "".getClass().getResourceAsStream("/mid/" + track + ".mid");

        try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
        } catch (Exception e) {
            e.printStackTrace();
            closePlayer();
            currentTrack = -1;    // not loaded: the next play tries again
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }

    }

    /**
     * Clamps to 0..100, so 130 becomes 100. With no track loaded, the level is only stored and is
     * applied by the next play.
     */
    public static void setVolume(int volume) {
        MusicPlayer.volume = volume;
        MusicPlayer.volume = Math.max(0, MusicPlayer.volume);
        MusicPlayer.volume = Math.min(100, MusicPlayer.volume);
        if (currentTrack != -1) {
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(MusicPlayer.volume);
        }

    }

    /**
     * Track -1 means no music. Asking for the track already playing leaves it running without
     * restarting.
     */
    public static void play(int track, int loops) {
        if (track == -1) {
            return;
        }

        if (track == currentTrack) {
            return;
        }

        if (currentTrack != -1) {
            closePlayer();
        }

        currentTrack = track;
        loopCount = loops;
        loadTrack(track, loops);

        // The stored volume is applied to each new player before it starts. Start failures are
        // ignored.
        try {
            setVolume(MusicPlayer.volume);
            player.start();
        } catch (Exception e) {
        }

    }

    private static void closePlayer() {
        try {
            player.close();
        } catch (Exception e) {
        }

    }

    /**
     * Unlike closePlayer, this also resets currentTrack, so the same track can be played again.
     */
    public static void release() {
        if (currentTrack != -1) {
            try {
                player.close();
                currentTrack = -1;
            } catch (Exception e) {
            }

        }
    }

    public static void pause() {
        if (currentTrack == -1) {
            return;
        }

        try {
            player.stop();
        } catch (Exception e) {
        }

    }

    public static void resume() {
        if (currentTrack == -1) {
            return;
        }

        try {
            player.start();
        } catch (Exception e) {
        }

    }
}
