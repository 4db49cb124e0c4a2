/*
 * Copies a BeatEvent's beat, cycle and type into a map under those keys, as boxed integers;
 * framePosition is not sent.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

import tech.welridex.tuner.tuner.metronome.BeatEvent;

/**
 * A played beat as Dart receives it on metronome_message_channel.
 */
public class MetronomeState extends HashMap<String, Object> {
    public MetronomeState(Object source, BeatEvent event) {
        put("beat", event.beat);
        put("cycle", event.cycle);
        put("type", event.type);
    }
}
