/*
 * After the setters, start() spawns a thread that wakes every 10 ms. Each time it writes every
 * click due within the next 0.2 s into a MetronomePlayer stream, appends a BeatEvent and posts the
 * beat to the listener. stop() only clears a flag: the thread leaves both loops, then stops and
 * releases its track. build() returns a fresh instance carrying only the listener, tempo, pattern
 * and beats, with times, cycle and event list starting over.
 */
package tech.welridex.tuner.tuner.metronome;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.sound.instrument.SoundPlayer;
import tech.welridex.tuner.tuner.model.BeatPattern;

/**
 * Writes clicks to a stream at tempoBPM on its own thread, a little ahead of time, and lists each
 * click as a BeatEvent. Also serves as the builder of the next instance.
 */
public class Metronome {
    /** How far ahead of the clock clicks are written, in seconds. */
    private static final double LOOKAHEAD = 0.2;
    /** Read by MainActivity's timer thread while the playing thread appends. */
    public final List<BeatEvent> beatEvents = new CopyOnWriteArrayList<>();
    private BeatListener listener;
    private volatile double tempoBPM = 120;
    private volatile BeatPattern beatPattern;
    private volatile int beats;
    /** Seconds since the start, and the start of the next click to write. */
    private double playedTime;
    private double scheduledTime;
    /**
     * Only nextBeat() advances this, separately from the playing thread's own click count, so
     * reporting keeps its own position.
     */
    private volatile int cycle;
    private volatile boolean playing;
    private MetronomePlayer player;

    public Metronome build() {
        Metronome metronome = new Metronome();
        metronome.listener = listener;
        metronome.tempoBPM = tempoBPM;
        metronome.beatPattern = beatPattern;
        metronome.beats = beats;
        return metronome;
    }

    public void setListener(BeatListener listener) {
        this.listener = listener;
    }

    public void setTempoBPM(double tempoBPM) {
        this.tempoBPM = tempoBPM;
    }

    public void setBeatPattern(BeatPattern beatPattern) {
        this.beatPattern = beatPattern;
    }

    /** The bar's length when no pattern is set; its first beat is accented. */
    public void setBeats(int beats) {
        this.beats = beats;
    }

    public void setPlayedTime(double playedTime) {
        this.playedTime = playedTime;
    }

    public void setScheduledTime(double scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public boolean isPlaying() {
        return playing;
    }

    public MetronomePlayer getPlayer() {
        return player;
    }

    /** The cycle of the next beat to report. */
    public int getCycle() {
        return cycle;
    }

    public void nextBeat() {
        cycle++;
    }

    public synchronized boolean start() {
        // A second call while playing returns false and starts no second thread.
        if (playing) return false;
        player = new MetronomePlayer();
        playing = true;
        new Thread(this::play, "metronome").start();
        return true;
    }

    public void stop() {
        playing = false;
    }

    private void play() {
        Handler main = new Handler(Looper.getMainLooper());
        player.getAudioTrack().play();
        long start = System.nanoTime();
        long frame = 0;
        for (int count = 0; playing; ) {
            playedTime = (System.nanoTime() - start) / 1e9;
            // At start, scheduledTime 0 is below 0.2, so the first click goes out at once. At 120
            // BPM the next click starts at 0.5 s and is written once playedTime passes 0.3 s.
            for (; playing && scheduledTime < playedTime + LOOKAHEAD; count++) {
                BeatPattern pattern = beatPattern;
                // The pattern is read once per click, so a change takes effect at the next click.
                // With no pattern and beats 0, max(1, …) makes every click beat 0 and accented.
                int barLength = pattern != null ? pattern.types.length : beats;
                int beat = count % Math.max(1, barLength);
                int type = pattern != null ? pattern.types[beat] : beat == 0 ? 1 : 0;
                // Frames per beat: 44100·60/120 = 22050 at 120 BPM, and 29400 at 90. Adding to
                // scheduledTime from this same whole-frame count keeps the clock and the stream in
                // step.
                int frames = (int) (SoundPlayer.RATE * 60 / tempoBPM);
                beatEvents.add(new BeatEvent(count, beat, frame, type));
                // A streaming AudioTrack write blocks until the data fits, which also holds this
                // loop to playback speed.
                player.writeBeat(type, frames);
                if (listener != null) main.post(() -> listener.onBeat(beat));
                frame += frames;
                scheduledTime += (double) frames / SoundPlayer.RATE;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        player.getAudioTrack().stop();
        player.getAudioTrack().release();
    }
}
