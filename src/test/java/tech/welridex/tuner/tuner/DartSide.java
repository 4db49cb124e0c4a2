/*
 * Base class for the tests. A static block starts a local config server once. start() writes the
 * config, fakes the microphone, reruns the Application start and waits for its config load. It
 * then builds MainActivity and records what arrives on its message channels. call() drives the
 * method channel, while await() and pass() run the main looper in real time so posted and delayed
 * work happens during waits. stopAll() ends every activity a test started.
 */
package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import common.task.ResultCallback;
import common.task.TaskRunner;
import configserver.ConfigServer;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Plays the Dart side and the machine around MainActivity: the config server, the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DartSide {
    static final Path CONFIG = Path.of("target/test-config");
    /** The microphone's tone in Hz; 0 is silence. */
    static volatile double tone;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Messages keyed by channel short name (pd, em, metronome), replaced with fresh lists by each
     * start().
     */
    final Map<String, List<Object>> received = new HashMap<>();
    /**
     * Every activity this test started, so stopAll can stop each one and not just the last.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<>();
    MainActivity activity;

    static {
        try {
            Files.createDirectories(CONFIG);
            // Serves the CONFIG folder on port 8765; start() writes config.json into it.
            ConfigServer.start(8765, CONFIG);
        } catch (Exception alreadyServing) {
            // an earlier sandbox serves the same folder
        }
    }

    /**
     * Serves config (null: nothing, so the server can't be reached), starts the app as it starts
     * on a device and listens on the three message channels as Dart does.
     */
    MainActivity start(String config) throws Exception {
        tone = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long frame;

            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++, frame++) {
                    // A sine of amplitude 8000 at the current tone. frame keeps counting across
                    // reads, so the phase is continuous from block to block.
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * tone * frame / 44100));
                }
                // 22675 ns is about one sample period at 44.1 kHz, so a 2048-sample read takes
                // about 46 ms, as from a real microphone.
                LockSupport.parkNanos(length * 22675L);
                return length;
            }
        });
        Path file = CONFIG.resolve("config.json");
        // With the file deleted, the server can't supply config, so this start's load ends in
        // onError.
        if (config == null) Files.deleteIfExists(file);
        else Files.writeString(file, config);
        // Reruns the Application's onCreate so preferences, installed packages and the new config
        // are read again.
        app.onCreate();
        boolean[] loaded = {false};
        // Tasks keep their order: once this one answers, the config loads before it have too.
        TaskRunner.run(app, () -> true, new ResultCallback<>() {
            public void onSuccess(Context context, Boolean value) {
                loaded[0] = true;
            }

            public void onError(Context context, Exception e) {
            }
        });
        await(() -> loaded[0]);
        // setup() takes the activity through create, start, post-create, resume and visible.
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        activity = started.get(started.size() - 1).get();
        for (String channel : new String[]{"pd", "em", "metronome"}) {
            received.put(channel, new CopyOnWriteArrayList<>());
            dart().listen("tech.welridex.tuner/" + channel + "_message_channel", received.get(channel)::add);
        }
        return activity;
    }

    BinaryMessenger dart() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method on the method channel with arguments given as key, value, ... */
    Object call(String method, Object... arguments) throws InterruptedException {
        Map<String, Object> map = new HashMap<>();
        // Arguments come as key, value pairs; an odd count leaves the last key without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        CompletableFuture<Object> reply = dart().invoke("tech.welridex.tuner/method_channel", method, map);
        await(reply::isDone);
        return reply.join();
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds (5 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus 10 ms of looper time, so delayed posts fire about
        // when they would on a device.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Checks once more after the loop, so a condition still false after about 5 s fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time while still running the main looper, so the app's timers and posts
        // keep going.
        await(() -> System.currentTimeMillis() >= end);
    }

    @After
    public void stopAll() throws InterruptedException {
        for (ActivityController<MainActivity> controller : started) {
            // Pointing activity at each controller's activity makes call() reach that activity's
            // engine.
            activity = controller.get();
            call("stopTuner");
            call("stopMetronome");
            // Stopping the tuner and metronome first ends their threads before the activity is
            // destroyed.
            controller.pause().stop().destroy();
        }
    }
}
