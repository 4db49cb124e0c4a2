/*
 * Hosts the Flutter UI and bridges it to native pitch detection, a metronome, the torch and
 * vibrator, ad loading, analytics and a mini program launcher. configureFlutterEngine builds the
 * metronome and tuner, opens three message channels that push pitch readings, beat numbers and
 * metronome states to Dart, and installs one method channel through which Dart starts, stops and
 * sets up these parts; it ends with the microphone permission check, whose outcome calls
 * startTuner. A timer task polls the audio playback head every 8 ms and, once a scheduled beat has
 * been played, advances the metronome and reports the beat, pulsing the torch or vibrating on type
 * 1 beats when enabled. Which ad SDK and slot load is chosen from remote config values, and
 * failure callbacks retry, sharing adRetryCount and interstitialMode across calls.
 */
package tech.welridex.tuner.tuner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welridex.violintuner.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.umcrash.UMCrash;

import app.config.ad.settings.AppConfigLoader;

import common.json.encode.JsonEncoder;
import common.sound.instrument.SoundPlayer;
import common.task.ResultCallback;
import common.task.TaskRunner;
import common.task.ValueGetter;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tech.welridex.tuner.tuner.config.AdStatus;
import tech.welridex.tuner.tuner.config.Prefs;
import tech.welridex.tuner.tuner.metronome.AudioInitializer;
import tech.welridex.tuner.tuner.metronome.BeatEvent;
import tech.welridex.tuner.tuner.metronome.BeatListener;
import tech.welridex.tuner.tuner.metronome.Metronome;
import tech.welridex.tuner.tuner.model.BeatPattern;
import tech.welridex.tuner.tuner.model.TuningConfig;
import tech.welridex.tuner.tuner.pitch.PitchListener;
import tech.welridex.tuner.tuner.pitch.Tuner;
import tech.welridex.tuner.tuner.sound.ModuleInitializer;
import tech.welridex.tuner.tuner.util.AppUtils;
import tech.welridex.tuner.tuner.util.DeviceInfo;
import tech.welridex.tuner.tuner.util.JsonParser;

public class MainActivity extends FlutterActivity implements PitchListener, BeatListener, UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {

    /**
     * Assigned in configureFlutterEngine; pitchDataChannel carries PitchReading objects from
     * onPitchDetected and emChannel the bare beat numbers from onBeat, so neither callback can
     * send before then.
     */
    BasicMessageChannel<Object> pitchDataChannel;
    BasicMessageChannel<Object> emChannel;

    private Tuner tuner;

    /**
     * Distinct request codes let onRequestPermissionsResult route each result back to the check
     * that asked for it.
     */
    private final int CAMERA_PERMISSION_REQUEST_CODE = 0x101;
    private final int RECORD_PERMISSION_REQUEST_CODE = 0x102;
    /**
     * Set by the stopTuner call from Dart; the startTuner call from Dart only restarts the tuner
     * once this is true, because the first start comes from the permission path.
     */
    private boolean tunerStopped = false;

    BasicMessageChannel<Object> metronomeChannel;
    /**
     * metronomeBuilder holds the settings and each build() yields the instance kept in metronome;
     * resetMetronome replaces metronome with a fresh build, so lasting settings are written to the
     * builder as well.
     */
    Metronome metronomeBuilder;
    Metronome metronome;
    private Timer metronomeTimer;

    UnifiedInterstitialAD interstitialAd;
    private TTAdNative adNative;
    private TTNativeExpressAd expressAd;
    private TTFullScreenVideoAd fullScreenVideoAd;
    private boolean fullScreenVideoCached;
    private IWXAPI wxApi;
    private BroadcastReceiver weChatReceiver;
    /**
     * Set from Dart through setMetronomeTempoBPM; 1 turns on vibration, or for flash a torch
     * pulse, on beats of type 1.
     */
    private Integer vibration = 0;
    private Integer flash = 0;
    /**
     * Counts ad load failures across both SDKs; loadNextAd and loadVideoAd read it to swap slots
     * after the second failure, and once it reaches 4 no failure callback tries another load.
     */
    private int adRetryCount = 0;

    private void createTuner() {
        tuner = new Tuner(this, this);
    }

    private void launchMiniProgram(String userName) {
        // An empty configured app id makes this a no-op; userName is the value Dart passes as
        // appId in the openMp call.
        final String wxaId = AppConfigLoader.config.wai;
        if (TextUtils.isEmpty(wxaId)) return;

        IWXAPI api = WXAPIFactory.createWXAPI(this, wxaId);
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.userName = userName;  // 填小程序原始id
        launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版
        api.sendReq(launchMiniProgramReq);
    }

    @Override
    public void onPitchDetected(double frequency, double dbspl) {
        // Flutter platform channels are used on the main thread, so the reading is posted there
        // rather than sent from whatever thread reports the pitch.
        runOnUiThread(() -> pitchDataChannel.send(new PitchReading(MainActivity.this, frequency, dbspl)));
    }

    @Override
    public void onBeat(int beat) {
        emChannel.send(beat);
    }

    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 switches the torch off after a flash pulse; message 2 reloads ads through
            // the config switch.
            switch (msg.what) {
                case 1:
                    torchOff();
                    break;
                case 2:
                    loadAdByConfig();
                    break;
            }
        }
    };

    private boolean firstCameraRequest = true;
    String[] cameraPermissions = {Manifest.permission.CAMERA};

    private void flashPulse() {
        turnTorchOn();
        // Dropping the pending off message before posting a new one extends the light for close
        // beats: a second pulse 60 ms after the first moves the off time to 100 ms after that
        // second pulse.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 100L);
    }

    /**
     * On failure this goes to loadNextAd, the interstitial path, so a failed video falls back to
     * the other SDK.
     */
    private void loadFullScreenVideo(String adPosId) {
        AdSlot adSlot = new AdSlot.Builder()
                .setAdLoadType(TTAdLoadType.LOAD)
                .setSupportDeepLink(true)
                .setCodeId(adPosId)
                .build();
        adNative = TTAdSdk.getAdManager().createAdNative(this);
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // The counter is shared with the interstitial callbacks; failures 1 to 3 retry and
                // the fourth stops.
                adRetryCount++;
                if (adRetryCount < 4) loadNextAd();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // The ad is held on load but shown only from the cached callback, when its media
                // is ready.
                fullScreenVideoAd = ad;
                fullScreenVideoCached = false;
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                fullScreenVideoCached = true;
                if (fullScreenVideoAd != null) {
                    fullScreenVideoAd.showFullScreenVideoAd(MainActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    // Clearing the reference after showing keeps a repeated cached callback from
                    // showing the same ad twice.
                    fullScreenVideoAd = null;
                }
            }
        });
    }

    private void loadInterstitialFullScreen() {
        // showAdAfterLoad reads interstitialMode from the ready callbacks, so it is set before the
        // load starts.
        interstitialMode = false;
        interstitialAd = createInterstitial(AppConfigLoader.config.gfi);
        setVideoOption();
        interstitialAd.loadFullScreenAD();   // 加载全屏广告
    }

    private void loadInterstitial() {
        interstitialMode = true;
        interstitialAd = createInterstitial(AppConfigLoader.config.gii);
        setVideoOption();
        // 加载广告
        interstitialAd.loadAD();
    }

    private void resetMetronome() {
        // The discarded instance is zeroed, events included, and then replaced by
        // metronomeBuilder.build(), so the 20 BPM and zeroed counters set here apply only to the
        // old instance.
        metronome.setPlayedTime(0.0);
        metronome.setBeats(0);
        metronome.setScheduledTime(0.0);
        metronome.setTempoBPM(20.0);
        metronome.beatEvents.clear();
        metronome = metronomeBuilder.build();
    }

    /**
     * Stopping first means a repeated start never leaves two instances running. Dart gets the start
     * result, or false on an error.
     */
    private void startMetronome(MethodChannel.Result result) {
        stopMetronome();
        ValueGetter<Boolean> valueTask = new ValueGetter<Boolean>() {
            @Override
            public Boolean get() {
                // The boolean from start() reaches Dart in onSuccess; an exception is logged and
                // answered as false, so the Dart call gets a reply either way.
                return metronome.start();
            }
        };
        ResultCallback<Boolean> resultCallback = new ResultCallback<Boolean>() {
            @Override
            public void onError(Context activity, Exception e) {
                AppUtils.logException(e);
                result.success(Boolean.FALSE);
            }

            @Override
            public void onSuccess(Context activity, Boolean isStarted) {
                result.success(isStarted);
            }
        };

        TaskRunner.run(this, valueTask, resultCallback);
    }

    private void stopMetronome() {

        // stop comes before resetMetronome, which swaps in a new instance; the other order would
        // stop only the new, unstarted one.
        metronome.stop();
        resetMetronome();

    }

    private void checkNetwork() {
        // Runs on the UI thread because this branch may show a dialog.
        runOnUiThread(() -> {
            if (AdStatus.isServerUnreachable()) {
                // The count is kept in Prefs and each configureFlutterEngine makes one check, so
                // reaching 3 takes three unreachable checks with no reachable one between them.
                Prefs.getInstance().setServerFailCount(Prefs.getInstance().getServerFailCount() + 1);
                if (Prefs.getInstance().getServerFailCount() >= 3) {
                    if (tuner != null) {
                        try {
                            // The tuner is released before the dialog appears, since the app will
                            // not go on past it.
                            tuner.release();
                        } catch (Exception ex) {
                            AppUtils.logException(ex);
                        }
                    }
                    // Not cancelable: the only button is OK, and it kills the process.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.canNotConnectToServer))
                            .setMessage(getString(R.string.pleaseCheckYourNetWork))
                            .setPositiveButton(getResources().getString(android.R.string.ok),
                                    (dialog, which) -> killApp())
                            .setCancelable(false)
                            .create().show();
                }
            } else {
                // Any reachable check resets the run of failures to zero.
                Prefs.getInstance().setServerFailCount(0);
            }
        });
    }

    private void startTuner() {
        try {
            if (tuner != null) tuner.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Every path that starts the tuner also starts an ad load, including the deny anyway path
        // where the microphone was refused.
        loadAdByConfig();
    }

    private void openApp(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();//得到包管理器
            // Any failure to find or launch the app is only logged; the openAppStore channel case
            // has already checked with DeviceInfo.isAppInstalled that the package exists.
            Intent openIntent = packageManager.getLaunchIntentForPackage(packageName);//根据包名获取此包名APP的主窗体的intent对象
            startActivity(openIntent);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void openAppStore(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void turnTorchOn() {
        try {
            // Torch control needs API 23; the first id in the camera list is used, and a device
            // with no camera ends in the catch through the empty array access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = manager.getCameraIdList()[0];
                manager.setTorchMode(cameraId, true);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void scheduleNetworkCheck() {
        // The 2 s sleep runs on an io scheduler thread, so the wait blocks nothing on screen; the
        // observable never emits, and the empty subscriber exists only to start it.
        Observable.create(emitter -> {
            try {
                Thread.sleep(2000L);
                checkNetwork();
            } catch (Exception ex) {
                // ignore
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                });
    }

    private void killApp() {
        // Ends the process at once, without finishing the activity or running onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void registerWeChat() {
        // The app id is registered at start and again whenever the refresh broadcast arrives,
        // always with the same configured id.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfigLoader.config.wai, true);
        wxApi.registerApp(AppConfigLoader.config.wai);
        weChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(AppConfigLoader.config.wai);
            }
        };
        registerReceiver(weChatReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, cameraPermissions, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Clearing the flag before re-checking makes a still-denied camera show the
                // warning with a settings link rather than the explanation again.
                firstCameraRequest = false;
                checkCameraPermission();
                break;
            case RECORD_PERMISSION_REQUEST_CODE:
                // Re-checking either starts the tuner or, if still denied, goes back to
                // showMicPermissionDialog.
                checkRecordPermission();
                break;
        }
    }

    private void requestRecordPermission() {
        // The time is stored before asking; showMicPermissionDialog uses it to tell a fresh denial
        // from one older than ten minutes.
        Prefs.getInstance().setRecordPermissionRequestTime(System.currentTimeMillis());
        ActivityCompat.requestPermissions(this, recordPermissions, RECORD_PERMISSION_REQUEST_CODE);
    }

    private void initAudio() {
        AudioInitializer.init(this);

        metronomeBuilder = new Metronome();
        metronomeBuilder.setListener(this);

        metronome = metronomeBuilder.build();
        // The polling timer starts as soon as the first instance exists; its task returns early
        // while nothing is playing.
        startMetronomeTimer();

        metronomeBuilder.setBeats(4);
    }

    private void setVideoOption() {
        VideoOption videoOption = new VideoOption.Builder().setAutoPlayMuted(true) //设置启动是否静音
                .setAutoPlayPolicy(1) //设置什么网络环境下可以自动播放视频。
                .setDetailPageMuted(true) //设置视频详情页是否静音，如果不设置该值，则使用 setAutoPlayMuted 的设置；设置了，则以该值为准。
                .build();
        interstitialAd.setVideoOption(videoOption);
    }

    private void showFullScreenAd() {
        if (interstitialAd != null && interstitialAd.isValid()) {
            interstitialAd.showFullScreenAD(this); // 展示全屏广告
        }
    }

    private void loadAdByConfig() {
        // ic picks the ad route: "2" goes through the interstitial chain, "1" through the
        // full-screen video loader, and any other value, null included, loads nothing.
        if ("2".equals(AppConfigLoader.config.ic)) {
            loadNextAd();
        } else if ("1".equals(AppConfigLoader.config.ic)) {
            loadVideoAd();
        }
    }

    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isValid()) {
            interstitialAd.show(); // 弹出插屏广告
        }
    }

    private void showCameraPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder;
        // The first time an explanation leads to the system request; after a result has come back,
        // the warning offers the app settings instead.
        if (firstCameraRequest) {
            builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissionExplanation))
                    .setMessage(getString(R.string.needCameraPermission))
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                            (dialogInterface, i) -> requestCameraPermission());
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.areYouSureDontGrantCameraPermission))
                    .setNegativeButton(getResources().getString(R.string.denialAnyway),
                            (dialogInterface, i) -> {

                            })
                    .setPositiveButton(getResources().getString(R.string.grant),
                            (dialogInterface, i) -> AppUtils.openAppSettings(this));
        }
        builder.setCancelable(false).create().show();
    }

    private void showAdAfterLoad() {
        // Called from both onVideoCached and onRenderSuccess, and shows the ad with the mode set
        // by the most recent load.
        if (interstitialMode) {
            showInterstitial();
        } else {
            showFullScreenAd();
        }
    }

    String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};

    private void checkRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = true;
            // One missing grant is enough to go to the dialog; below API 23 the permission comes
            // with install, so the tuner starts directly.
            for (String permission : recordPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
            if (!hasPermission) {
                showMicPermissionDialog();
            } else {
                startTuner();
            }
        } else {
            startTuner();
        }
    }

    private void showMicPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = null;
        // Example: a stored time of 0, never asked, or one more than 600000 ms (ten minutes) old
        // shows the explanation and asks again; a denial arriving seconds after a request falls to
        // the later branches.
        if (Prefs.getInstance().getRecordPermissionRequestTime() == 0
                || System.currentTimeMillis() - Prefs.getInstance().getRecordPermissionRequestTime() > 600000) {
            builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissionExplanation))
                    .setMessage(getString(R.string.needMicrophonePermission))
                    .setPositiveButton(getResources().getString(android.R.string.ok),
                            (dialogInterface, i) -> requestRecordPermission());
        } else if ("1".equals(AppConfigLoader.config.bt)) {
            startTuner();
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.areYouSureDontGrantPermission))
                    .setNegativeButton(getResources().getString(R.string.denialAnyway),
                            (dialogInterface, i) -> startTuner())
                    .setPositiveButton(getResources().getString(R.string.grant),
                            (dialogInterface, i) -> AppUtils.openAppSettings(this));
        }
        if (builder != null)
            builder.setCancelable(false)
                .create().show();
    }

    private void startMetronomeTimer() {
        cancelMetronomeTimer();
        metronomeTimer = new Timer();
        // First run after 1000 ms, then every 8 ms, so a beat is reported within about one period
        // of the playback head passing it; cancelling first keeps repeated calls from leaving two
        // timers polling.
        metronomeTimer.schedule(new MetronomeTask(), 1000L, 8L);
    }

    /**
     * Runs on the Timer thread, so channel sends, vibration and torch work are posted with
     * runOnUiThread.
     */
    public class MetronomeTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (!metronome.isPlaying()) return;
                // The AudioTrack playback head counts frames played and is compared directly with
                // each event's framePosition.
                int playbackPosition = metronome.getPlayer().getAudioTrack().getPlaybackHeadPosition();
                // Only the oldest event is dropped per tick, which at 125 ticks a second quickly
                // brings the list back to 100.
                if (metronome.beatEvents.size() > 100) {
                    metronome.beatEvents.remove(0);
                }
                // Scanning from newest to oldest, current-cycle events whose frame has been played
                // are reported; events of later cycles are skipped and the scan stops at the first
                // one from an earlier cycle.
                for (int i = metronome.beatEvents.size() - 1; i >= 0; i--) {
                    BeatEvent e = metronome.beatEvents.get(i);
                    if (e.cycle == metronome.getCycle()) {
                        if (playbackPosition > e.framePosition) {
                            // Moving on here, not on the main thread, keeps the next tick from
                            // reporting this beat again.
                            metronome.nextBeat();
                            runOnUiThread(() -> {
                                metronomeChannel.send(new MetronomeState(this, e));
                                if (e.type == 1) {
                                    // vibration and flash are Integer; comparing with the int
                                    // literal unboxes them, so this compares values.
                                    if (vibration == 1) {
                                        vibrate();
                                    }
                                    if (flash == 1) {
                                        flashPulse();
                                    }
                                }
                            });
                        }
                    } else if (e.cycle < metronome.getCycle()) {
                        break;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The pattern waits 0 ms then vibrates 100 ms, and -1 means it does not repeat.
                vibrator.vibrate(new long[]{0, 100}, -1);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void reportEvent(final String event, final String id) {
        Map<String, Object> map = new HashMap<>();
        map.put("aid", id);
        // Example: eventId "click" with aid "42" logs the event "click_42" with aid 42 in its
        // attribute map.
        MobclickAgent.onEventObject(this, event + "_" + id, map);
    }

    private void cancelMetronomeTimer() {
        try {
            if (metronomeTimer != null) {
                // Cancelling an already cancelled Timer has no effect, so startMetronomeTimer and
                // onDestroy can both call this.
                metronomeTimer.cancel();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = true;
            for (String permission : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
            // Only a missing grant leads anywhere; with the camera granted, torch pulses simply
            // work on later beats.
            if (!hasPermission) {
                showCameraPermissionDialog();
            }
        }
    }

    private void torchOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = manager.getCameraIdList()[0];
                // Same camera choice as turnTorchOn, so the torch it lit is the one switched off.
                manager.setTorchMode(cameraId, false);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void destroyAds() {
        try {
            if (interstitialAd != null)
                interstitialAd.destroy();
            if (expressAd != null)
                expressAd.destroy();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private UnifiedInterstitialAD createInterstitial(String codeId) {
        // An earlier interstitial is closed and destroyed before the field is replaced, so the
        // field never holds more than one live ad object.
        if (interstitialAd != null) {
            interstitialAd.close();
            interstitialAd.destroy();
        }
        interstitialAd = new UnifiedInterstitialAD(this, codeId, this);
        // This activity is both ad and media listener, which is how onNoAD, onRenderSuccess and
        // onVideoCached get called here.
        interstitialAd.setMediaListener(this);
        return interstitialAd;
    }

    private void loadNextAd() {
        // Example with it "0": counts 0 and 1 load the popup interstitial, counts 2 and 3 the
        // full-screen one; any other it value swaps the two.
        if (adRetryCount <= 1 ? "0".equals(AppConfigLoader.config.it)
                : !"0".equals(AppConfigLoader.config.it))
            loadInterstitial();
        else
            loadInterstitialFullScreen();
    }

    private boolean interstitialMode = false;

    public String buildTuningJson() {
        TuningConfig tuningConfig = new TuningConfig();
        // The stored custom tuning and sort order are packed into a TuningConfig and encoded as
        // JSON for Dart's getLastVersionConfig call.
        tuningConfig.custom_tuning = Prefs.getInstance().getCustomTuning();
        tuningConfig.sort_list = Prefs.getInstance().getSortList();
        return JsonEncoder.toJson(tuningConfig);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        Window window = getWindow();
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window shows, so the tuner and
        // metronome stay visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initAudio runs before the method channel exists, so metronome and metronomeBuilder are
        // set when Dart first calls setMetronomeTempoBPM or startMetronome.
        initAudio();
        scheduleNetworkCheck();
        // The tuner is only created here. It is started from startTuner() at the end of the
        // permission check, after the channels are assigned.
        createTuner();
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        pitchDataChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/pd_message_channel", StandardMessageCodec.INSTANCE);
        emChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/em_message_channel", StandardMessageCodec.INSTANCE);
        metronomeChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/metronome_message_channel", StandardMessageCodec.INSTANCE);
        MethodChannel methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/method_channel");
        methodChannel.setMethodCallHandler((call, result) -> {
            // Cases that break fall to the reply of true at the end; cases that answer on their
            // own return so no call is answered twice.
            switch (call.method) {
                case "initTuner":
                    break;
                case "startTuner":
                    if (tunerStopped && tuner != null) {
                        tuner.start();
                    }
                    break;
                case "stopTuner":
                    if (tuner != null) {
                        // resume comes before stop, and tunerStopped then lets a later startTuner
                        // call restart the tuner.
                        tuner.resume();
                        tuner.stop();
                        tunerStopped = true;
                    }
                    break;
                case "resumeTuner":
                    if (tuner != null) tuner.resume();
                    break;
                case "pauseTuner":
                    if (tuner != null) tuner.pause();
                    break;
                case "playInstrumentSound":
                    try {
                        // Playback errors are swallowed and Dart still gets true.
                        SoundPlayer.getInstance().play(call.argument("instrumentType"), call.argument("keyNumber"));
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case "stopInstrumentSound":
                    try {
                        SoundPlayer.getInstance().stop();
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case "playCorrectSound":
                    try {
                        ModuleInitializer.getInstance().playCorrectSound();
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case "setMetronomeTempoBPM":
                    try {
                        // Each value is set on the playing instance and on the builder that
                        // resetMetronome rebuilds from.
                        metronomeBuilder.setTempoBPM(call.argument("tempoBPM"));
                        metronome.setTempoBPM(call.argument("tempoBPM"));
                        String mbpJson = call.argument("mbp");
                        if (mbpJson != null) {
                            BeatPattern beatPattern = JsonParser.parse(mbpJson, BeatPattern.class);
                            metronomeBuilder.setBeatPattern(beatPattern);
                            metronome.setBeatPattern(beatPattern);
                        }
                        // v and f are optional: a missing key leaves the current setting as it is.
                        Integer nullableVibration = call.argument("v");
                        if (nullableVibration != null) {
                            vibration = nullableVibration;
                        }
                        Integer nullableFlash = call.argument("f");
                        if (nullableFlash != null) {
                            flash = nullableFlash;
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                    break;
                case "checkCameraPermission":
                    checkCameraPermission();
                    break;
                case "startMetronome":
                    startMetronome(result);
                    // startMetronome replies later through its callback, so this returns instead
                    // of sending true now.
                    return;
                case "stopMetronome":
                    stopMetronome();
                    break;
                case "openAppStore":
                    try {
                        String packageName = call.argument("appStoreUrl");
                        // The argument is used as a package name; Dart gets true when the store
                        // page was opened, false when the installed app was launched or the call
                        // failed.
                        boolean hasApp = DeviceInfo.isAppInstalled(packageName, getContext());
                        if (hasApp) {
                            openApp(packageName);
                        } else {
                            openAppStore(packageName);
                        }
                        result.success(!hasApp);
                    } catch (Exception ex) {
                        result.success(Boolean.FALSE);
                        AppUtils.logException(ex);
                    }
                    return;
                case "openMp":
                    try {
                        launchMiniProgram(call.argument("appId"));
                        result.success(Boolean.TRUE);
                    } catch (Exception ex) {
                        result.success(Boolean.FALSE);
                        AppUtils.logException(ex);
                    }
                    return;
                case "moveTaskToBack":
                    moveTaskToBack(true);
                    break;
                case "getLastVersionConfig":
                    result.success(buildTuningJson());
                    return;
                case "adClickEvent":
                    try {
                        String aid = call.argument("aid");
                        String eventId = call.argument("eventId");
                        // The Dart eventId becomes the event name prefix and aid its suffix, as
                        // built in reportEvent.
                        reportEvent(eventId, aid);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                    break;
                case "reportCrash":
                    try {
                        String crashInfo = call.argument("crashInfo");
                        UMCrash.generateCustomLog(crashInfo, "FlutterCrash");
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case "reportError":
                    try {
                        String info = call.argument("errorInfo");
                        Log.w("reportError", info);
                        UMCrash.generateCustomLog(info, "FlutterError");
                    } catch (Exception e) {
                        // ignored
                    }
                    break;
                case "isTbInst":
                    // Both flags are read from AdStatus as they stand; nothing here computes them.
                    result.success(AdStatus.taobaoInstalled);
                    return;
                case "isJdInst":
                    result.success(AdStatus.jdInstalled);
                    return;
                case "openApp":
                    try {
                        DeviceInfo.openUrl(this, call.argument("url"));
                        result.success(Boolean.TRUE);
                    } catch (Exception ex) {
                        result.success(Boolean.FALSE);
                        AppUtils.logException(ex);
                    }
                    return;
                default:
                    // Unknown method names get notImplemented, which Dart sees as a
                    // MissingPluginException.
                    result.notImplemented();
                    return;
            }
            result.success(Boolean.TRUE);
        });
        // Registration is skipped without a configured app id, the same guard launchMiniProgram
        // uses.
        if (!TextUtils.isEmpty(AppConfigLoader.config.wai))
            registerWeChat();
        checkRecordPermission();
    }

    @Override
    public void onADReceive() {
    }

    @Override
    public void onVideoCached() {
        // The media is cached, so the loaded ad can be shown without waiting for playback to
        // buffer.
        showAdAfterLoad();
    }

    @Override
    public void onNoAD(AdError adError) {
        // An interstitial failure retries through loadVideoAd, the other SDK, not through
        // loadNextAd.
        adRetryCount++;
        if (adRetryCount < 4) loadVideoAd();
    }

    @Override
    public void onADOpened() {
    }

    @Override
    public void onADExposure() {
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADLeftApplication() {
    }

    @Override
    public void onADClosed() {
    }

    @Override
    public void onVideoInit() {
    }

    @Override
    public void onVideoLoading() {
    }

    @Override
    public void onVideoReady(long l) {
    }

    @Override
    public void onVideoStart() {
    }

    @Override
    public void onVideoPause() {
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError(AdError adError) {
    }

    @Override
    public void onVideoPageOpen() {
    }

    @Override
    public void onVideoPageClose() {
    }

    @Override
    public void onRenderSuccess() {
        showAdAfterLoad();
    }

    @Override
    public void onRenderFail() {
        // Same retry rule as onNoAD: the fourth failure stops further loads.
        adRetryCount++;
        if (adRetryCount < 4) loadVideoAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session is paused and resumed alongside the activity.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void loadVideoAd() {
        // Example with it "0": counts 0 and 1 load the cii slot and counts 2 and 3 the cfi slot;
        // any other it value swaps them.
        loadFullScreenVideo((adRetryCount <= 1 ? !"0".equals(AppConfigLoader.config.it)
                : "0".equals(AppConfigLoader.config.it)) ? AppConfigLoader.config.cfi : AppConfigLoader.config.cii);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the task from touching the metronome after the activity is
        // gone; the microphone, the audio output and the receiver are let go too.
        cancelMetronomeTimer();
        if (tuner != null) tuner.release();
        metronome.stop();
        if (weChatReceiver != null) unregisterReceiver(weChatReceiver);
        destroyAds();
    }
}
