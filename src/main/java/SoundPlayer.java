/*
 * Plays game sounds on two MMAPI player units from a worker thread. Commands wait per unit in a
 * ring of seven five-int slots inside one flat array. Each processQueue pass, run every 50 ms
 * while worker is set, drains every unit's pending commands in order. Each unit keeps its own
 * Player, state, sound id, priority, volume and loop count, and reuses its Player when the same
 * sound is asked for again. Nothing runs while spbLoad is false, and sound data and types are read
 * from sndBuf and sndType by id.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
    /**
     * Per-unit states: DEFAULT has no prepared player, REALIZED is ready or stopped, PLAYING is
     * started, PAUSED was stopped by pauseSound.
     */
    private static final int DEFAULT = 0;
    private static final int REALIZED = 1;
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;

    /**
     * A command is opcode, sound id, priority, volume and loop count. popCommand also writes a
     * sixth int, so com needs at least six.
     */
    private static final int COMMAND_SIZE = 5;
    private static final int QUEUE = 7;
    /**
     * Ints per unit in queue: 7 * 5 = 35.
     */
    private static final int unitSize = QUEUE * COMMAND_SIZE;


    private static final int playersCount = 2;

    /**
     * Master volume factor: the level is vol * spMod / 100, so vol 80 at spMod 50 gives 40.
     */
    static int spMod;
    private static boolean spbLoad;

    private static byte[][] sndBuf;
    private static int[] sndType;
    private static boolean threadRunning = false;
    private static Player[] player;
    private static int[] soundIndex;
    private static int[] soundPrior;
    private static int[] plStates;
    private static int[] soundVolume;
    private static int[] soundLoopCount;
    private static Thread worker;

    private static int[] queue;
    /**
     * Per unit, the next slot to read and how many commands wait.
     */
    private static int[] commandPointer;
    private static int[] queueCount;
    /**
     * Keeps processQueue from running while a pass is already in progress.
     */
    private static boolean inThread;
    private static int[] com;

    /**
     * Wraps a slot index into 0..6. For example, 7 becomes 0 and -1 becomes 6.
     */
    private static int wrapIndex(int index) {
        while (index >= QUEUE) {
            index -= QUEUE;
        }

        while (index < 0) {
            index += QUEUE;
        }

        return index;
    }

    private static int queueOffset(int unit, int pos) {
        // The flat queue holds QUEUE slots of COMMAND_SIZE ints per unit. For example, unit 1,
        // slot 2 starts at 35 + 10 = 45.
        return unit * unitSize + pos * COMMAND_SIZE;
    }

    private static void popCommand(int unit, int[] item) {
        // Slot COMMAND_SIZE of item holds the count that was pending before the pop. A value above
        // 0 means item now holds a command.
        item[COMMAND_SIZE] = queueCount[unit];

        if (queueCount[unit] > 0) {
            int offset = queueOffset(unit, commandPointer[unit]);

            System.arraycopy(queue, offset, item, 0, COMMAND_SIZE);
            commandPointer[unit] = wrapIndex(commandPointer[unit] + 1);
            queueCount[unit]--;
        }
    }

    private static void readCommand(int unit, int[] item) {
        popCommand(unit, item);
    }

    /**
     * Skips loading while a sound with a lower priority value is playing, so lower values win. It
     * also skips when the same id is already prepared, reusing that player. Otherwise the old
     * player is released and a new one is created, realized and prefetched.
     */
    private static void loadPlayer(int unit, int id, int prior) throws
            Exception {
        if ((plStates[unit] == PLAYING) && (soundPrior[unit] < prior)) {
            return;
        }
        if ((soundIndex[unit] == id) && (plStates[unit] != DEFAULT)) {
            return;
        }

        releasePlayer(unit);

        if (player[unit] == null) {
            if (sndBuf[id] == null) {
                return;
            }

            player[unit] = Manager.createPlayer(new ByteArrayInputStream(sndBuf[id]),
                                                GameBase.mimeType(sndType[id]));
        }

        if (player[unit] == null) {
            return;
        }

        player[unit].realize();
        player[unit].prefetch();

        plStates[unit] = REALIZED;
        soundIndex[unit] = id;
    }

    private static void playSound(int unit, int id, int priority, int loopCount,
                                  int vol) throws Exception {
        if (GameBase.quitting) return;

        loadPlayer(unit, id, priority);

        if (GameBase.quitting) return;

        if ((plStates[unit] == REALIZED) && (player[unit] != null)) {
            // A loop count of 0 means loop forever, passed to the player as -1.
            if (loopCount == 0) {
                player[unit].setLoopCount(-1);
            } else {
                player[unit].setLoopCount(loopCount);
            }

            VolumeControl vc = (VolumeControl) ((Controllable) player[unit]).
                               getControl("VolumeControl");

            vc.setLevel(vol * spMod * 100 / 10000);

            // Rewinds so a reused player starts from the beginning.
            player[unit].setMediaTime(0L);
            player[unit].start();
            plStates[unit] = PLAYING;
            soundVolume[unit] = vol;
            soundLoopCount[unit] = loopCount;
            soundPrior[unit] = priority;
            soundIndex[unit] = id;
        }
    }

    private static void stopSound(int unit) throws Exception {
        if (player[unit] == null) {
            return;
        }
        player[unit].stop();

        // Stopped but still prepared, so a later play can restart it without loading again.
        plStates[unit] = REALIZED;
    }

    private static void pauseSound(int unit) throws Exception {
        if (plStates[unit] != PLAYING) {
            return;
        }
        if (player[unit] == null) {
            return;
        }
        player[unit].stop();

        plStates[unit] = PAUSED;
    }

    private static void resumeSound(int unit) throws Exception {
        if (plStates[unit] != PAUSED) {
            return;
        }
        if (player[unit] == null) {
            return;
        }

        player[unit].start();

        plStates[unit] = PLAYING;
    }

    private static void processQueue() {
        if (inThread) {
            return;
        }

        inThread = true;

        // The flag is cleared when this returns early too, so the next pass runs.
        if (!spbLoad) {
            inThread = false;
            return;
        }

        for (int unit = 0; unit < playersCount; unit++) {
            // Before running commands, a unit marked PLAYING whose player has finished is set back
            // to REALIZED. A sound that already ended then no longer blocks loadPlayer's priority
            // check or playSound's start.
            readCommand(unit, com);

            if (com[COMMAND_SIZE] > 0) {

                if (plStates[unit] == PLAYING) {
                    boolean playing;

                    try {
                        playing = isPlaying(unit);
                    } catch (Exception e) {
                        playing = false;
                    }

                    if (!playing) {
                        plStates[unit] = REALIZED;
                    }
                }

                // Drains the whole queue for the unit. A failing command is dropped, and the next
                // one still runs.
                while (com[COMMAND_SIZE] > 0) {
                    try {
                        switch (com[0]) {
                            case 1:
                                loadPlayer(unit, com[1], com[2]);
                                break;

                            case 2:
                                releasePlayer(unit);
                                break;

                            case 3:
                                // The argument order differs from the slot order: com[4] is the
                                // loop count and com[3] the volume.
                                playSound(unit, com[1], com[2], com[4],
                                          com[3]);
                                break;

                            case 4:
                                stopSound(unit);
                                break;

                            case 5:
                                pauseSound(unit);
                                break;

                            case 6:
                                resumeSound(unit);
                                break;
                        }
                    } catch (Exception ex) {
                    }

                    readCommand(unit, com);
                }
            }
        }

        inThread = false;
    }

    /**
     * Polls every 50 ms until worker is set to null.
     */
    public void run() {
        while (worker != null) {
            processQueue();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    private static boolean isPlaying(int unit) throws Exception {
        if (!spbLoad) {
            return false;
        }
        if ((unit >= playersCount) || (player[unit] == null)) {
            return false;
        }
        if (player[unit].getState() != Player.STARTED) {
            return false;
        }

        return true;
    }

    /**
     * Resets state and id to "no sound", so the next load builds a fresh player. GameBase is told
     * each time a player is closed.
     */
    private static void releasePlayer(int unit) throws Exception {
        if (!spbLoad) {
            return;
        }
        if (player[unit] != null) {
            player[unit].stop();
            player[unit].deallocate();
            player[unit].close();
            player[unit] = null;

            GameBase.onPlayerReleased();
        }

        plStates[unit] = DEFAULT;
        soundIndex[unit] = -1;
    }


    static void initialize() {

    }
}
