/*
 * Tests MainActivity only through its method and message channels. The groups are start and simple
 * calls, permissions, tuner, metronome, sounds, and config and ads. Each test calls start() with a
 * config body, drives the app with call() and clicks on the latest dialog, then waits on what
 * arrives on pd, em and metronome. The ad stubs' loaded and shown lists and fill flags are static
 * and outlive a test, so the tests that use them clear or reset them.
 */
package tech.welridex.tuner.tuner;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.welridex.violintuner.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import tech.welridex.tuner.tuner.config.Prefs;

public class MainActivityTest extends DartSide {
    // Start, and the simple calls

    @Test
    public void startsWithChannelsAndAnswersDart() throws Exception {
        // Written before start(), under the key Prefs.getCustomTuning reads, so
        // getLastVersionConfig has a value to return.
        app.getSharedPreferences("prefs", 0).edit().putString("custom_tuning", "G3,D4,A4,E5").commit();
        start("{}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // getLastVersionConfig answers a JSON string whose custom_tuning field carries the stored
        // preference.
        assertEquals("G3,D4,A4,E5", new JSONObject((String) call("getLastVersionConfig")).getString("custom_tuning"));
        // An unknown method answers NOT_IMPLEMENTED rather than failing.
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call("noSuchMethod"));
        assertEquals(true, call("moveTaskToBack"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        for (String method : new String[]{"adClickEvent", "reportCrash", "reportError"}) {
            // One map holding every method's keys serves all three calls, and each answers true.
            assertEquals(true, call(method, "aid", "a1", "eventId", "click", "crashInfo", "trace", "errorInfo", "oops"));
        }
    }

    @Test
    public void findsTheShoppingAppsAtStart() throws Exception {
        // Only the first of the two packages AdStatus checks is installed before start() reruns
        // AdStatus.init, so one flag answers true and the other false.
        install("com.taobao.taobao");
        start("{}");
        assertEquals(true, call("isTbInst"));
        assertEquals(false, call("isJdInst"));
    }

    @Test
    public void openAppStoreLaunchesAnInstalledAppElseTheStore() throws Exception {
        install("com.example.app");
        start("{}");
        // For an installed package, openAppStore answers false and launches the app. For any other
        // package it answers true and opens the market details URI for that package.
        assertEquals(false, call("openAppStore", "appStoreUrl", "com.example.app"));
        assertEquals("com.example.app", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(true, call("openAppStore", "appStoreUrl", "com.other.app"));
        assertEquals("market://details?id=com.other.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openAppViewsTheUrl() throws Exception {
        start("{}");
        assertEquals(true, call("openApp", "url", "https://example.com/a"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
    }

    @Test
    public void registersWithWeChatAndOpensTheMiniProgram() throws Exception {
        // With wai in the config, a receiver for the refresh intent is registered, and openMp
        // answers true.
        start("{\"wai\":\"wx1234\"}");
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        assertEquals(true, call("openMp", "appId", "gh_1234"));
    }

    // Microphone and camera permissions

    @Test
    public void microphoneIsExplainedThenRequestedAndStartsTheTunerOnceGranted() throws Exception {
        start("{}");
        // Without the permission, the first start explains why the microphone is needed.
        assertEquals(activity.getString(R.string.needMicrophonePermission), message());
        click(BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request time is stored at the moment of asking.
        assertTrue(System.currentTimeMillis() - Prefs.getInstance().getRecordPermissionRequestTime() < 1000);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tone = 440;
        // Answering the request after the grant starts the tuner, as readings on pd show.
        activity.onRequestPermissionsResult(0x102, new String[0], new int[0]);
        await(() -> !received.get("pd").isEmpty());
    }

    @Test
    public void microphoneRefusedWithinTenMinutesWarnsOrStartsTheTuner() throws Exception {
        // 700000 ms is about 11.7 minutes ago, outside the ten-minute window, so the explanation
        // shows again. 60000 ms, one minute, is inside it, so the next start asks whether the user
        // is sure.
        Prefs.getInstance().setRecordPermissionRequestTime(System.currentTimeMillis() - 700000);
        start("{}");
        assertEquals(activity.getString(R.string.needMicrophonePermission), message());
        Prefs.getInstance().setRecordPermissionRequestTime(System.currentTimeMillis() - 60000);
        start("{}");
        assertEquals(activity.getString(R.string.areYouSureDontGrantPermission), message());
        click(BUTTON_POSITIVE);
        // That warning's positive button opens this app's settings page.
        assertSettingsOpened();
        start("{}");
        tone = 440;
        // On a third start with the same recent refusal, the negative button starts the tuner,
        // which still reads the fake microphone.
        click(BUTTON_NEGATIVE);
        await(() -> !received.get("pd").isEmpty());
    }

    @Test
    public void microphoneRefusedWithBtSetStartsTheTunerWithNoDialog() throws Exception {
        Prefs.getInstance().setRecordPermissionRequestTime(System.currentTimeMillis() - 60000);
        // With this config and a refusal one minute ago, no dialog appears and readings still
        // arrive.
        start("{\"bt\":\"1\"}");
        tone = 440;
        assertNull(ShadowDialog.getLatestDialog());
        await(() -> !received.get("pd").isEmpty());
    }

    @Test
    public void cameraIsExplainedThenRequestedThenPointsToSettings() throws Exception {
        start("{}");
        // checkCameraPermission answers true while it shows the explanation dialog.
        assertEquals(true, call("checkCameraPermission"));
        assertEquals(activity.getString(R.string.needCameraPermission), message());
        click(BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer to the camera request leads to the second warning, whose positive button
        // opens settings.
        activity.onRequestPermissionsResult(0x101, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.areYouSureDontGrantCameraPermission), message());
        click(BUTTON_POSITIVE);
        assertSettingsOpened();
    }

    // Tuner

    @Test
    public void tunerReportsThePitchOfTheMicrophoneAndNothingForSilence() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start("{}");
        // 196 Hz and 1318.5 Hz, about G3 and E6, test the detector well below and above A4.
        for (double frequency : new double[]{440, 196, 1318.5}) {
            List<Object> readings = readingsOf(frequency);
            for (Object reading : readings) {
                // cents = 1200·log2(measured/expected); ±3 cents allows about 0.76 Hz at 440 Hz.
                double cents = 1200 * Math.log(((Double) ((Map<?, ?>) reading).get("frequency")) / frequency) / Math.log(2);
                assertEquals(0, cents, 3);
                // The fake microphone's amplitude of 8000 gives about 75 dB by the tuner's level
                // formula.
                assertEquals(75, (Double) ((Map<?, ?>) reading).get("dbspl"), 3);
            }
        }
        tone = 0;
        // The first 300 ms lets readings of the last tone that are already in flight arrive before
        // clearing; after that, silence must bring none.
        pass(300);
        received.get("pd").clear();
        pass(300);
        assertTrue(received.get("pd").isEmpty());
    }

    @Test
    public void tunerPausesResumesStopsAndStartsAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start("{}");
        tone = 440;
        for (String[] calls : new String[][]{{"pauseTuner", "resumeTuner"}, {"stopTuner", "startTuner"}}) {
            call(calls[0]);
            // 200 ms for any reading already in flight, then 300 ms, several 46 ms blocks, in
            // which none may arrive.
            pass(200);
            received.get("pd").clear();
            pass(300);
            assertTrue(received.get("pd").isEmpty());
            call(calls[1]);
            await(() -> !received.get("pd").isEmpty());
        }
    }

    // Metronome

    @Test
    public void metronomeClicksAtTheTempoAndPulsesOnTheAccent() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A camera with a flash makes the metronome's torch pulse observable.
        shadowOf(cameras).addCamera("0", flash);
        List<Integer> writes = new CopyOnWriteArrayList<>();
        // Records the byte length of every AudioTrack write, the metronome's beats among them.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> writes.add(pcm.length));
        start("{}");
        // 120 BPM in a four-beat bar accented on beat 0.
        call("setMetronomeTempoBPM", "tempoBPM", 120.0, "mbp", "{\"types\":[1,0,0,0]}", "v", 1, "f", 1);
        call("startMetronome");
        List<Object> states = received.get("metronome");
        await(() -> !states.isEmpty());
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // After the first beat the torch is on and a 100 ms vibration pattern has started; 150 ms
        // later the torch is off again.
        assertEquals("[0, 100]", Arrays.toString(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));
        pass(150);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        await(() -> states.size() >= 5);
        for (int i = 0; i < 5; i++) {
            // Each state has cycle i, beat i mod 4 and type 1 only on beat 0, and em carries the
            // same beat number.
            assertEquals(Map.of("beat", i % 4, "cycle", i, "type", i % 4 == 0 ? 1 : 0), states.get(i));
            assertEquals(i % 4, received.get("em").get(i));
        }
        // At 120 BPM a beat is 22050 frames, so 44100 bytes of 16-bit PCM, click and silence
        // together.
        assertEquals(List.of(44100, 44100, 44100, 44100, 44100), writes.subList(0, 5));
        call("setMetronomeTempoBPM", "tempoBPM", 90.0);
        call("stopMetronome");
        // 300 ms lets the playing thread see the stop and finish; after that the count must not
        // change for 600 ms.
        pass(300);
        int count = states.size();
        pass(600);
        assertEquals(count, states.size());
        writes.clear();
        call("startMetronome");
        await(() -> states.size() > count);
        // The restarted run uses the tempo set before the stop: 44100·60/90 = 29400 frames, 58800
        // bytes.
        assertEquals(58800, (int) writes.get(0));
        // The restarted run's first state is accented, so the bar starts over from beat 0.
        assertEquals(1, ((Map<?, ?>) states.get(count)).get("type"));
    }

    @Test
    public void destroyStopsTheTunerTheMetronomeAndItsReports() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start("{}");
        tone = 440;
        call("startMetronome");
        await(() -> !received.get("metronome").isEmpty() && !received.get("pd").isEmpty());
        // Removed from started so stopAll doesn't drive a destroyed activity; destroying it must
        // end both the tuner and the metronome.
        started.remove(0).pause().stop().destroy();
        pass(300);
        received.values().forEach(List::clear);
        // After 300 ms for messages in flight, a further second must bring nothing on any channel.
        pass(1000);
        assertEquals(Map.of("pd", List.of(), "em", List.of(), "metronome", List.of()), received);
    }

    // Sounds

    @Test
    public void instrumentSoundsPlayTheirKeysAndTheCorrectSoundPlays() throws Exception {
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        List<byte[]> sounds = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            tracks.add(track);
            sounds.add(pcm);
        });
        start("{}");
        // Key 49 on instrument 0 is 440 Hz; key 40 on instrument 1 is 261.63 Hz, nine semitones
        // lower.
        call("playInstrumentSound", "instrumentType", 0, "keyNumber", 49);
        call("playInstrumentSound", "instrumentType", 1, "keyNumber", 40);
        // Playing the second sound stopped the first track.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(1).getPlayState());
        assertPitch(sounds.get(0), 440);
        assertPitch(sounds.get(1), 261.63);
        call("stopInstrumentSound");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(1).getPlayState());
        call("playCorrectSound");
        // The correct sound is the third write, at 1568 Hz.
        assertEquals(3, sounds.size());
        assertPitch(sounds.get(2), 1568);
    }

    // Config, network check and ads

    @Test
    public void unreachableOnThreeLaunchesShowsTheDialogWhoseOkEndsTheApp() throws Exception {
        pass(2100); // earlier tests' checks have run
        // This start's load fails, since no config file is served. The count is then set to 1, so
        // this start's check raises it to 2 without a dialog.
        start(null);
        Prefs.getInstance().setServerFailCount(1);
        pass(2300);
        assertEquals(2, Prefs.getInstance().getServerFailCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The next unreachable start raises the count to 3, which brings a non-cancelable dialog
        // whose OK kills the process.
        start(null);
        pass(2300);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.canNotConnectToServer), shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        click(BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void reachableCheckResetsTheFailCount() throws Exception {
        pass(2100); // earlier tests' checks have run
        start("{}");
        // A reachable server on this start brings the stored count from 2 back to 0 within 2.3 s.
        Prefs.getInstance().setServerFailCount(2);
        pass(2300);
        assertEquals(0, Prefs.getInstance().getServerFailCount());
    }

    @Test
    public void adsAlternateWhenNothingFillsAndStopAfterThreeRetries() throws Exception {
        // With nothing filling, each string lists the code ids the two SDK stubs loaded, in order.
        // ("2","0") loads gii before gfi and cii before cfi, ("2","1") reverses both, and
        // ("0","0") loads none.
        assertEquals("[gii, gfi][cii, cfi]", adsLoaded("2", "0"));
        assertEquals("[gfi, gii][cfi, cii]", adsLoaded("2", "1"));
        assertEquals("[][]", adsLoaded("0", "0"));
    }

    @Test
    public void filledAdsAreShown() throws Exception {
        // The fill flags are static on the stubs, so finally clears them for the tests that
        // follow.
        UnifiedInterstitialAD.fill = TTAdNative.fill = true;
        try {
            // When an ad fills, only the first code id is loaded, and that ad is shown.
            assertEquals("[gii][]", adsLoaded("2", "0"));
            assertEquals("[gii]", UnifiedInterstitialAD.shown.toString());
            assertEquals("[][cii]", adsLoaded("1", "0"));
            assertEquals("[cii]", TTFullScreenVideoAd.shown.toString());
        } finally {
            UnifiedInterstitialAD.fill = TTAdNative.fill = false;
        }
    }

    /** Starts with the microphone granted and this ad config; returns the code ids each SDK loaded. */
    private String adsLoaded(String ic, String it) throws Exception {
        // These lists are static on the stubs and keep entries from earlier starts, so they are
        // cleared first.
        UnifiedInterstitialAD.loaded.clear();
        UnifiedInterstitialAD.shown.clear();
        TTAdNative.loaded.clear();
        TTFullScreenVideoAd.shown.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each code id equals its key, so the returned lists show which fields were used.
        start("{\"ic\":\"" + ic + "\",\"it\":\"" + it + "\",\"gii\":\"gii\",\"gfi\":\"gfi\",\"cii\":\"cii\",\"cfi\":\"cfi\"}");
        return UnifiedInterstitialAD.loaded.toString() + TTAdNative.loaded;
    }

    private List<Object> readingsOf(double frequency) throws Exception {
        tone = frequency;
        // 200 ms lets readings of the previous tone arrive before the list is cleared; three new
        // readings must follow.
        pass(200);
        received.get("pd").clear();
        await(() -> received.get("pd").size() >= 3);
        return received.get("pd");
    }

    /** The PCM's power at the frequency is well above its power a semitone either side. */
    private static void assertPitch(byte[] pcm, double frequency) {
        double[] power = new double[3];
        for (int k = 0; k < 3; k++) {
            // One DFT bin per frequency: a semitone below (k 0), the frequency itself (k 1) and a
            // semitone above (k 2). i steps over bytes, two per sample, so π·f/44100 per byte is
            // 2π·f/44100 per sample.
            double re = 0, im = 0, w = Math.PI * frequency * Math.pow(2, (k - 1) / 12.0) / 44100;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Little-endian: the low byte unsigned, the high byte with its sign.
                int sample = (pcm[i] & 0xff) | pcm[i + 1] << 8;
                re += sample * Math.cos(w * i);
                im += sample * Math.sin(w * i);
            }
            power[k] = re * re + im * im;
        }
        // The middle bin must hold more than ten times the power of either neighbour.
        assertTrue(power[1] > 10 * power[0] && power[1] > 10 * power[2]);
    }

    /** Installs an app with a launcher activity. */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter gives the package a launch activity, which the openAppStore test
        // expects to be started.
        packageManager.addIntentFilterForActivity(main, filter);
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button) {
        // button1 and button2 are the platform's ids for the positive and negative buttons; idling
        // the main looper then runs the work the click posted.
        ShadowDialog.getLatestDialog().findViewById(button == BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void assertSettingsOpened() {
        // The next started activity must be this app's details screen, as AppUtils.openAppSettings
        // builds it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
