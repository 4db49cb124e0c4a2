/*
 * Synthesizes 16-bit mono PCM at 44.1 kHz and plays it on static AudioTrack instances. play()
 * turns a key into a frequency and builds two seconds of that instrument's harmonics. It keeps the
 * one playing track, so stop() or the next play can end it. tone, newTrack and playOnce are static
 * and are also used for the metronome clicks and the correct-sound bell.
 */
package common.sound.instrument;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays reference notes, synthesized: keyNumber counts piano keys, 49 being A4 (440 Hz).
 */
public class SoundPlayer {
    public static final int RATE = 44100;
    /** The harmonics' mix of each instrumentType: 0 bowed string, 1 plucked string, 2 pure tone. */
    private static final double[][] INSTRUMENTS = {{1, 0.6, 0.4, 0.3, 0.2}, {1, 0.4, 0.15}, {1}};
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private AudioTrack track;

    public static SoundPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays the key's note for two seconds, or until stop() or the next play. */
    public synchronized void play(int instrumentType, int keyNumber) {
        stop();
        // Equal temperament from A4: key 40 gives 440·2^(−9/12) ≈ 261.63 Hz.
        double frequency = 440 * Math.pow(2, (keyNumber - 49) / 12.0);
        // floorMod wraps any instrumentType into 0..2, so −1 plays the pure tone and 3 the bowed
        // string.
        track = playOnce(tone(frequency, 2, INSTRUMENTS[Math.floorMod(instrumentType, INSTRUMENTS.length)]));
    }

    public synchronized void stop() {
        if (track == null) return;
        track.stop();
        track.release();
        track = null;
    }

    /** 16-bit mono PCM: the harmonics of frequency at the given levels, fading out. */
    public static byte[] tone(double frequency, double seconds, double... harmonics) {
        int frames = (int) (RATE * seconds);
        byte[] pcm = new byte[2 * frames];
        for (int i = 0; i < frames; i++) {
            double t = (double) i / RATE, value = 0;
            for (int h = 0; h < harmonics.length; h++) {
                value += harmonics[h] * Math.sin(2 * Math.PI * frequency * (h + 1) * t);
            }
            // Scaled by 8000, the bowed mix, whose levels add to 2.5, peaks below 20000 and stays
            // within 16 bits. The decay falls to e^−3, about 5%, by the end. The first 100 frames,
            // about 2 ms, ramp in so the sound doesn't start with a click.
            int sample = (int) (value * 8000 * Math.exp(-3 * t / seconds) * Math.min(1, i / 100.0));
            // Little-endian: the low byte first, then the high byte with its sign.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public static AudioTrack newTrack(int bufferBytes, int mode) {
        return new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, mode);
    }

    /** Starts a track that plays the PCM once. */
    public static AudioTrack playOnce(byte[] pcm) {
        // A static track's buffer must hold the whole sound, so it is sized to the PCM and filled
        // before play().
        AudioTrack track = newTrack(pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        track.play();
        return track;
    }
}
