/*
 * Keeps one prefetched MMAPI Player for each sound index, built by loadSound from WAV bytes in the
 * pack that GameUtil currently has open. A single shared volume is applied to each Player when it
 * is created and again whenever setVolume runs. play restarts a sound from the beginning and does
 * nothing at volume 0. pauseAll marks in resumeAfterPause which Players were running before
 * stopping every one, and resumeAll restarts only the marked ones. Any Player that throws while
 * starting, stopping or rewinding is dropped by nulling its slot, so every later call skips it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sounds: Players made from entries of the open pack. A Player that cannot be made (no audio
 * device) is skipped.
 */
public final class EffectPlayer {
    private static Player[] players = new Player[0];
    private static boolean[] resumeAfterPause = new boolean[0];
    private static int volume = 100;

    public static void loadSound(int index, int loops) {
        if (index >= players.length) {
            // Grows the array to index + 1 slots, copying the old Players to the front and leaving
            // the new slots null; for example, length 2 and index 4 gives 5 slots, of which slots
            // 2 to 4 are null.
            players = (Player[]) GameUtil.moveSlots(players, players.length, new Player[index + 1], players.length, index + 1 - players.length);
            resumeAfterPause = new boolean[index + 1];
        }
        try {
            // Reads the entry through the open pack, so GameUtil.openPack must have been called
            // first.
            Player player = Manager.createPlayer(new ByteArrayInputStream(GameUtil.getPackEntry(index)), "audio/x-wav");
            player.setLoopCount(loops);
            // Realizing and prefetching now acquires the resources, so a later start has less to
            // do.
            player.realize();
            player.prefetch();
            players[index] = player;
            setPlayerVolume(player);
        } catch (Exception e) {
            // A failure at any step leaves the sound silent rather than stopping the load.
            players[index] = null;
        }
    }

    private static void setPlayerVolume(Player player) {
        // MMAPI returns null when the Player has no volume control, so such sounds play at their
        // own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    /** 0..100 for every sound. */
    public static void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                setPlayerVolume(players[i]);
            }
        }
    }

    public static void play(int index) {
        if (index < players.length && players[index] != null && volume > 0) {
            try {
                // Stopping and rewinding first means a sound that is already playing starts over
                // instead of being ignored.
                players[index].stop();
                players[index].setMediaTime(0);
                players[index].start();
            } catch (Exception e) {
                players[index] = null;
            }
        }
    }

    /** Stops what plays and remembers it for resumeAll. */
    public static void pauseAll() {
        for (int i = 0; i < players.length; ++i) {
            // The state is read before stop, because stop takes a started Player out of STARTED.
            resumeAfterPause[i] = players[i] != null && players[i].getState() == Player.STARTED;
            stop(i);
        }
    }

    public static void resumeAll() {
        for (int i = 0; i < players.length; ++i) {
            if (resumeAfterPause[i]) {
                resumeAfterPause[i] = false;
                try {
                    // No rewind happens here, so the sound continues from where pauseAll stopped
                    // it.
                    players[i].start();
                } catch (Exception e) {
                    players[i] = null;
                }
            }
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            stop(i);
        }
    }

    /** Stops every sound and rewinds it, forgetting what was paused. */
    public static void reset() {
        for (int i = 0; i < players.length; ++i) {
            resumeAfterPause[i] = false;
            stop(i);
            try {
                if (players[i] != null) {
                    players[i].setMediaTime(0);
                }
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    /**
     * Callers pass only indices below players.length; a null slot is skipped.
     */
    private static void stop(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        } catch (Exception e) {
            players[index] = null;
        }
    }
}
