/*
 * Keeps the last bell's track so the next call can release it, cutting short a bell still
 * sounding. The bell lasts 0.3 s at 1568 Hz, with the second and third harmonics at half and
 * quarter level.
 */
package tech.welridex.tuner.tuner.sound;

import android.media.AudioTrack;

import common.sound.instrument.SoundPlayer;

public class ModuleInitializer {
    private static final ModuleInitializer INSTANCE = new ModuleInitializer();
    private AudioTrack correctSound;

    public static ModuleInitializer getInstance() {
        return INSTANCE;
    }

    /** Plays the short bell that tells the player the string is in tune. */
    public synchronized void playCorrectSound() {
        if (correctSound != null) correctSound.release();
        correctSound = SoundPlayer.playOnce(SoundPlayer.tone(1568, 0.3, 1, 0.5, 0.25));
    }
}
