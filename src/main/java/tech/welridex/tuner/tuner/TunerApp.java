/*
 * Runs once per process before any activity. Prefs and AdStatus are set up synchronously, while
 * the config load only begins here and completes later on the main thread.
 */
package tech.welridex.tuner.tuner;

import android.app.Application;

import app.config.ad.settings.AppConfigLoader;
import tech.welridex.tuner.tuner.config.AdStatus;
import tech.welridex.tuner.tuner.config.Prefs;

/**
 * Makes Prefs ready, finds the shopping apps and starts the config load before MainActivity runs.
 */
public class TunerApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        AdStatus.init(this);
        AppConfigLoader.load(this);
    }
}
