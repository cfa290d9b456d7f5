import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MIDI players, one per file, played by index.
 */
public class MusicPlayer {
    public static boolean muted;
    public Player[] players;
    private String[] names;
    private boolean[] started;
    // A silent MIDI file (format 0, one track holding only end of track), for a file that fails.
    private static final byte[] SILENCE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

    public MusicPlayer(String[] midis) throws IOException, MediaException {
        names = midis;
        players = new Player[midis.length];
        started = new boolean[midis.length];
        for (int n = 0; n < midis.length; n++) {
            players[n] = create(midis[n]);
        }
    }

    // Never null: when the file cannot make a player, the player plays SILENCE instead (the
    // TONE_DEVICE_LOCATOR player is null in MicroEmulator 2.0.4). Without a sound device
    // MicroEmulator prints a stack trace but still returns a player.
    private Player create(String name) throws IOException, MediaException {
        Player p;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
            p = Manager.createPlayer(new ByteArrayInputStream(SILENCE), "audio/midi");
        }
        try {
            p.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    // loopCount -1 loops forever. Nothing plays while muted.
    public void play(int index, int loopCount) {
        if (muted) {
            return;
        }
        try {
            // MicroEmulator closes a player once its last loop ends; such a player is made again.
            if (started[index] && players[index].getState() == Player.CLOSED) {
                players[index] = create(names[index]);
            }
            Player p = players[index];
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setLoopCount(loopCount);
            p.start();
            started[index] = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops every player where it is; play resumes from there.
    public void pause() {
        for (int n = 0; n < players.length; n++) {
            try {
                players[n].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Stops the player and rewinds it.
    public void stop(int index) {
        try {
            players[index].stop();
            players[index].setMediaTime(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
