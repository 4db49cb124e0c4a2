/*
 * Builds the two 0.03 s clicks, 1323 frames each, that MetronomePlayer copies into every beat, so
 * init must run before a metronome writes one. The accent is higher and adds a second harmonic at
 * 30%.
 */
package tech.welridex.tuner.tuner.metronome;

import android.content.Context;

import common.sound.instrument.SoundPlayer;

public final class AudioInitializer {
    static byte[] click;
    static byte[] accentClick;

    /** Synthesizes the metronome's clicks. */
    public static void init(Context context) {
        click = SoundPlayer.tone(1000, 0.03, 1);
        accentClick = SoundPlayer.tone(1500, 0.03, 1, 0.3);
    }
}
