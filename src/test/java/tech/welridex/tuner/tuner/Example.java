/*
 * Runs one walkthrough end to end. It grants the microphone, starts with the stub config and feeds
 * a 440 Hz tone. It then starts the tuner and a 120 BPM metronome with a three-beat bar accented
 * on the first beat. After 2.5 s it prints each call's answer and up to three messages per
 * channel.
 */
package tech.welridex.tuner.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The README's start: MainActivity under Robolectric, with this class as the Dart side.
 */
public class Example extends DartSide {
    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(Files.readString(Path.of("stubs/config/config.json")));
        tone = 440;
        System.out.println("startTuner -> " + call("startTuner"));
        System.out.println("setMetronomeTempoBPM -> " + call("setMetronomeTempoBPM",
                "tempoBPM", 120.0, "mbp", "{\"types\":[1,0,0]}", "v", 1, "f", 0));
        System.out.println("startMetronome -> " + call("startMetronome"));
        // In 2.5 s the metronome writes a click every 0.5 s, and the tuner reports about every 46
        // ms.
        pass(2500);
        System.out.println("getLastVersionConfig -> " + call("getLastVersionConfig"));
        received.forEach((channel, messages) -> System.out.println(channel + "_message_channel: "
                + messages.size() + " messages, the first: " + messages.subList(0, Math.min(3, messages.size()))));
    }
}
