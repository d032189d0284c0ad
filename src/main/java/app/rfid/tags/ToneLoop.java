/*
 * A background thread plays tones on a ToneGenerator in one of two modes, chosen by the mode
 * field. In COUNTER mode each signal() call queues one tone and wakes the thread through lock. In
 * FINDER mode the thread repeats a tone at the rate held in rate until paused or stopped.
 * shutdown() sets stopped and wakes the thread, which then leaves run() and releases the
 * generator.
 */
package app.rfid.tags;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ToneLoop extends Thread {

    /**
     * Counts tones still to play in COUNTER mode; shutdown sets it to -1 as a wake marker.
     */
    public final AtomicBoolean stopped;
    public final AtomicInteger pendingCount;
    /**
     * Tones per second in FINDER mode; -1, the level of Volume.EMPTY, means silence.
     */
    public final AtomicInteger rate;
    public final AtomicBoolean paused;
    public int toneType;
    public int toneDuration;
    public int toneVolume;
    /**
     * Monitor that signal, shutdown and run share for wait and notify.
     */
    public final Object lock;
    public ToneGenerator generator;
    public Mode mode;

    /**
     * Levels are -1, 1, 2, 4 and 8, and run compares rate against EMPTY's -1.
     */
    public enum Volume {
        EMPTY(-1),
        LOW(1),
        MID(2),
        HIGH(4),
        FULL(8),
        ;

        public int level;

        Volume(int level) {
            this.level = level;
        }

        public static Volume[] all() {
            return new Volume[]{
                    EMPTY,
                    LOW,
                    MID,
                    HIGH,
                    FULL,
            };
        }

        public int getLevel() {
            return level;
        }
    }

    public enum Mode {
        COUNTER,
        FINDER,
        ;

        Mode() {
        }

        public static Mode[] all() {
            return new Mode[]{
                    COUNTER,
                    FINDER,
            };
        }
    }

    public ToneLoop(int toneType, int duration, int volume) {
        this.stopped = new AtomicBoolean(false);
        this.pendingCount = new AtomicInteger(0);
        this.rate = new AtomicInteger(-1);
        this.paused = new AtomicBoolean(false);
        this.lock = new Object();
        this.toneType = toneType;
        this.toneDuration = duration;
        this.toneVolume = volume;
        // The generator is built once, here, on the music stream at toneVolume.
        this.generator = new ToneGenerator(AudioManager.STREAM_MUSIC, toneVolume);
        this.mode = Mode.COUNTER;
    }

    /**
     * Does nothing outside COUNTER mode. The count is raised before notify, and run rechecks it
     * under lock before waiting, so a signal arriving just before the wait is not lost.
     */
    public void signal() {
        if (mode.equals(Mode.COUNTER)) {
            pendingCount.incrementAndGet();
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Setting -1 lets the COUNTER wait in run tell a shutdown wake-up apart from a signal.
     */
    public void shutdown() {
        stopped.set(true);
        pendingCount.getAndSet(-1);
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        Date now = new Date();
        while (!stopped.get()) {
            if (mode.equals(Mode.COUNTER)) {
                if (pendingCount.get() < 1) {
                    synchronized (lock) {
                        try {
                            if (pendingCount.get() < 1 && !stopped.get()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // After a shutdown wake the count goes from -1 back to 0, and the loop then
                    // exits on stopped.
                    if (pendingCount.compareAndSet(-1, 0)) {
                        continue;
                    }
                }
                // Stopping first cuts off any tone still sounding, so each signal starts a fresh
                // one.
                generator.stopTone();
                generator.startTone(toneType, toneDuration);
                pendingCount.getAndDecrement();
                continue;
            }
            // Leaves when stopped is set or when mode changes away from FINDER.
            while (!stopped.get() && mode.equals(Mode.FINDER)) {
                // While paused, the tone is stopped and the thread waits on lock. signal() does
                // not notify here because it only acts in COUNTER mode, so shutdown or some other
                // notify on lock resumes the thread.
                if (paused.get()) {
                    synchronized (lock) {
                        try {
                            generator.stopTone();
                            if (!stopped.get()) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (stopped.get()) {
                        break;
                    }
                }
                int currentRate = rate.get();
                if (currentRate == Volume.EMPTY.getLevel()) {
                    generator.stopTone();
                    try {
                        sleep(100L);
                    } catch (InterruptedException e) {
                        continue;
                    }
                    continue;
                }
                generator.startTone(toneType, toneDuration);
                try {
                    // Sleeps 1000 / rate ms between tones, so rate 4 gives 250 ms. rate must be -1
                    // or positive, since 0 would throw ArithmeticException.
                    sleep(1000 / currentRate);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs once the outer loop ends on stopped.
        generator.release();
    }

}
