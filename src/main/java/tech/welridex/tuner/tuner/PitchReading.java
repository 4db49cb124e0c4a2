/*
 * Puts a frequency in Hz and a level in dB SPL into a two-key map of boxed doubles.
 */
package tech.welridex.tuner.tuner;

import android.content.Context;

import java.util.HashMap;

/**
 * A tuner reading as Dart receives it on pd_message_channel.
 */
public class PitchReading extends HashMap<String, Object> {
    public PitchReading(Context context, double frequency, double dbspl) {
        put("frequency", frequency);
        put("dbspl", dbspl);
    }
}
