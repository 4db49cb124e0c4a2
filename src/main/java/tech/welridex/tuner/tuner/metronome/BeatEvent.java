/*
 * Immutable record of one written click. framePosition counts the frames written before it, and
 * type 1 marks the accented sound. At 120 BPM the third click, cycle 2, has framePosition 2 ×
 * 22050 = 44100.
 */
package tech.welridex.tuner.tuner.metronome;

/**
 * A click written to the stream: cycle counts the clicks from 0, beat is its place in the bar.
 */
public class BeatEvent {
    public final int cycle;
    public final int beat;
    public final long framePosition;
    public final int type;

    BeatEvent(int cycle, int beat, long framePosition, int type) {
        this.cycle = cycle;
        this.beat = beat;
        this.framePosition = framePosition;
        this.type = type;
    }
}
