package uk.co.lannovia.pebbleglance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages from the watchapp (com.getpebble.action.app.RECEIVE): acks them, stores the watch's
 * version, platform and timeline token, answers its requests for the weather and a calendar
 * event, and resends the custom face when it is the main screen.
 */
public class GlanceWatchReceiver extends BroadcastReceiver {
    public static final String tag = "GlanceWatchReceiver";
    // Dictionary keys the watch reports under
    static final int KEY_WATCHVSN = 1;         // "Glance v1.08"
    static final int KEY_PLATFORM = 2;         // "aplite", "basalt", "chalk", ...
    static final int KEY_TIMELINETOKEN = 3;
    static final int KEY_REQWEATHER = 4;       // the watch asks for the weather
    static final int KEY_REQCALEVENT = 5;      // the watch asks for calendar event n (the value)

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!GlanceMain.myUUID.equals(intent.getSerializableExtra("uuid")))
            return;
        Intent ack = new Intent("com.getpebble.action.app.ACK");
        ack.putExtra("transaction_id", intent.getIntExtra("transaction_id", -1));
        c.sendBroadcast(ack);

        SharedPreferences sp = GlanceMain.getSharedPreferences(c);
        String data = intent.getStringExtra("msg_data");
        Log.d(tag, "Received " + data);
        if (data == null)
            return;
        try {
            JSONArray jsa = new JSONArray(data);
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject o = jsa.getJSONObject(i);
                int key = o.getInt("key");
                String pref = key == KEY_WATCHVSN ? c.getString(R.string.cache_watchvsn)
                        : key == KEY_PLATFORM ? c.getString(R.string.cache_platform)
                        : key == KEY_TIMELINETOKEN ? c.getString(R.string.cache_timelinetoken)
                        : null;
                if (pref != null)
                    sp.edit().putString(pref, o.getString("value")).apply();
                else if (key == KEY_REQWEATHER)
                    c.startService(new Intent(c, GlanceWeatherService.class).putExtra("REQUEST", true));
                else if (key == KEY_REQCALEVENT)
                    GlanceMain.wgetCalEvent(c, o.getInt("value"));
            }
        } catch (JSONException e) {
            Log.d(tag, "Bad msg_data " + e);
            return;
        }

        if (GlanceMain.isCustomMainScreen(c)) {
            GlanceScreenMakerActivity.sendCurrentCustomFace(c);
            GlanceScreenMakerActivity.checkAndSendFieldFromLayout(c, true);
        }
    }
}
