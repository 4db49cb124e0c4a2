/*
 * Receives each click's beat once it has been written, posted to the main looper by Metronome.
 */
package tech.welridex.tuner.tuner.metronome;

public interface BeatListener {
    /** Called on the main thread with the beat's place in the bar. */
    void onBeat(int beat);
}
