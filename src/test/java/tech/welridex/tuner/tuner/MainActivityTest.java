package tech.welridex.tuner.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;

import io.flutter.plugin.common.BinaryMessenger;

public class MainActivityTest extends DartSide {
    @Test
    public void startsWithChannelsAndAnswersDart() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putString("custom_tuning", "G3,D4,A4,E5").commit();
        start("{}");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        JSONObject json = new JSONObject((String) call("getLastVersionConfig"));
        assertEquals("G3,D4,A4,E5", json.getString("custom_tuning"));
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, call("noSuchMethod"));
    }
}
