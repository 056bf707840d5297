/*
 * Downloads weather in the background for each intent it receives and manages the repeating alarm
 * that sends those intents. onHandleIntent passes the optional REQUEST flag to updateWeather and
 * then to updateFullWeatherForecast. setServiceAlarm reads setting_wfreq, converts it to hours
 * through GlanceSettingsActivity.convertWFreq, and either schedules or cancels the alarm.
 */
package uk.co.lannovia.pebbleglance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;

public class GlanceWeatherService extends IntentService {
    public final static String tag = "GlanceWeatherService";

    public GlanceWeatherService() {
        super("GlanceWeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Send any queued analytics hits
        GoogleAnalytics.getInstance(this).dispatchLocalHits();

        boolean request = false;
        Bundle b = intent.getExtras();
        // A missing extras bundle and a missing REQUEST key both leave request false.
        if (b != null)
            request = intent.getExtras().getBoolean("REQUEST");
        Log.d(tag, "Got Alarm starting weather download.REQUEST=" + request);
        GlanceMain.updateWeather(this, request);
        Log.d(tag, "Done weather download...");
        GlanceMain.updateFullWeatherForecast(this, request);
    }

    public static void setServiceAlarm(Context context, boolean isOn) {
        Intent i = new Intent(context, GlanceWeatherService.class);
        i.putExtra("action", "alarm");
        // The same component and request code 0 resolve to the same PendingIntent, so the cancel
        // branches remove an alarm set earlier.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        if (isOn) {
            SharedPreferences sp = GlanceMain.getSharedPreferences(context);
            // The default of 3 applies when the frequency has never been saved; the value Off
            // cancels the alarm instead of scheduling it.
            String period = sp.getString(context.getString(R.string.setting_wfreq), "3");
            Log.d(tag, "GlanceWeatherService setting alarm with period " + period);
            if (period.equals("Off")) {
                alarmManager.cancel(pi);
                pi.cancel();
            } else {
                // period is in hours
                double periodHours = GlanceSettingsActivity.convertWFreq(period);
                // Example: 0.25 hours gives 900000 ms and 3 hours gives 10800000 ms; the first run
                // is 20 seconds from now, and the RTC type does not wake the device.
                int repeat_period = (int) (periodHours * 3600000);
                Log.d(tag, "GlanceWeatherService setting alarm period to "
                        + repeat_period + " ms");
                alarmManager.setRepeating(AlarmManager.RTC,
                        System.currentTimeMillis() + 20000, repeat_period, pi);
            }
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }
}
