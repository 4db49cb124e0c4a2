/*
 * Receives one reading per accepted block; it is not called for quiet blocks or blocks without a
 * clear period.
 */
package tech.welridex.tuner.tuner.pitch;

public interface PitchListener {
    /** Called on the tuner's thread with the pitch in Hz and the level in dB SPL. */
    void onPitchDetected(double frequency, double dbspl);
}
