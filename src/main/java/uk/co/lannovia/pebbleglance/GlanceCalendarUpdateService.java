/*
 * Runs GlanceMain.wgetCalEvent on the IntentService worker thread whenever it is started.
 * setServiceAlarm schedules a one-off wall-clock alarm that starts it at time at, or cancels that
 * alarm when at is 0.
 */
package uk.co.lannovia.pebbleglance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GlanceCalendarUpdateService extends IntentService {
	public static final String tag = "GlanceCalendarUpdateService";

	public GlanceCalendarUpdateService() {
		super("GlanceCalendarUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GlanceMain.wgetCalEvent(this, 0);
	}

	public static void setServiceAlarm(Context context, long at) {	// at=0 to cancel
        Intent i = new Intent(context, GlanceCalendarUpdateService.class);
        i.putExtra("action", "alarm");
        // Rebuilding the same intent with request code 4 yields the same PendingIntent, so a new
        // set replaces any pending alarm and cancel finds it.
        PendingIntent pi = PendingIntent.getService(context, 4, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // RTC does not wake the device; an alarm due while asleep is delivered when it next wakes.
        if (at!=0)
        	alarmManager.set(AlarmManager.RTC, at, pi); 		// One off alarm
        else {
        	alarmManager.cancel(pi);
        	pi.cancel();	
        }
    }	// setServiceAlarm
}
