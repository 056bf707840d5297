/*
 * Runs GlanceMain.checkServerUpdateNotification on the IntentService worker thread, passing the
 * optional "force" extra. setServiceAlarm turns on or off a daily repeating alarm that starts this
 * service.
 */
package uk.co.lannovia.pebbleglance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GlanceCheckForUpdatesService extends IntentService {
	public static final String tag = "GlanceCheckForUpdatesService";

	public GlanceCheckForUpdatesService() {
		super("GlanceCheckForUpdatesService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean force = false;
		// Starts from the alarm carry no "force" extra, so they run with force false; a null
		// intent is treated the same way.
		if (intent!=null)
			force = intent.getBooleanExtra("force", false);
		GlanceMain.checkServerUpdateNotification(this,force);		// Check for update
	}

	public static void setServiceAlarm(Context context, boolean on) {
        Intent i = new Intent(context, GlanceCheckForUpdatesService.class);
        i.putExtra("action", "alarm");
        // Rebuilding the same intent with request code 3 yields the same PendingIntent, so turning
        // the alarm off cancels the one set earlier.
        PendingIntent pi = PendingIntent.getService(context, 3, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (on) {
        	// The first check runs about five seconds after enabling, then once a day; RTC alarms
        	// do not wake the device and fire when it next wakes.
        	alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+5000, AlarmManager.INTERVAL_DAY, pi);
        } else {
        	alarmManager.cancel(pi);
        	pi.cancel();	
        }
    }
}
