/*
 * Fetches the JSON config once per start on TaskRunner's background thread, then on the main
 * thread swaps it into the static config and records in AdStatus whether the server answered.
 * Until that callback runs, readers see the defaults, whose fields are all null. If any step
 * fails, they keep the defaults for the whole start. The connection, read and parse all happen
 * inside the getter, so any exception they throw reaches onError rather than the caller of load().
 */
package app.config.ad.settings;

import android.content.Context;

import com.welridex.violintuner.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import common.task.ResultCallback;
import common.task.TaskRunner;
import tech.welridex.tuner.tuner.config.AdStatus;
import tech.welridex.tuner.tuner.util.AppUtils;
import tech.welridex.tuner.tuner.util.JsonParser;

/**
 * The app's config, loaded from the config server (the config_url setting) at start.
 */
public class AppConfigLoader {
    /**
     * Gson fills these fields by name: keys the JSON lacks stay null, and extra keys are ignored.
     */
    public static class Config {
        public String wai, gfi, gii, it, ic, bt, cfi, cii;
    }

    /** Never null: the defaults stand until a load succeeds. */
    public static Config config = new Config();

    public static void load(Context context) {
        String url = context.getString(R.string.config_url);
        TaskRunner.run(context, () -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 1.5 s, so a silent server ends in onError
            // rather than holding the single task thread.
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Config.class);
            }
        }, new ResultCallback<Config>() {
            @Override
            public void onSuccess(Context context, Config loaded) {
                config = loaded;
                AdStatus.serverUnreachable = false;
            }

            @Override
            public void onError(Context context, Exception e) {
                // Timeouts, an HTTP error status (getInputStream throws for it) and JSON that Gson
                // can't parse all land here, and config keeps its previous value.
                AdStatus.serverUnreachable = true;
                AppUtils.logException(e);
            }
        });
    }
}
