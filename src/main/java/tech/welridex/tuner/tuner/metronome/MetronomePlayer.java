/*
 * One streaming track with a 44100-byte buffer, half a second of 16-bit mono, fed one whole beat
 * per write.
 */
package tech.welridex.tuner.tuner.metronome;

import android.media.AudioTrack;

import common.sound.instrument.SoundPlayer;

/**
 * The metronome's stream: each beat is its click followed by silence.
 */
public class MetronomePlayer {
    private final AudioTrack audioTrack = SoundPlayer.newTrack(SoundPlayer.RATE, AudioTrack.MODE_STREAM);

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    void writeBeat(int type, int frames) {
        // The new array is zero-filled, so everything after the click is silence. min cuts the
        // 1323-frame click short when a beat has fewer frames.
        byte[] pcm = new byte[2 * frames];
        byte[] sound = type == 1 ? AudioInitializer.accentClick : AudioInitializer.click;
        System.arraycopy(sound, 0, pcm, 0, Math.min(sound.length, pcm.length));
        audioTrack.write(pcm, 0, pcm.length);
    }
}
