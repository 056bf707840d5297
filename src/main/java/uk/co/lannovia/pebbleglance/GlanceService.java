package uk.co.lannovia.pebbleglance;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

/**
 * The foreground service: extra "action" = "start" runs it in the foreground with GlanceHTTPD,
 * "stop" ends both. Pin alarms arrive here with action PinManager.PIN_SCHEDULE.
 */
public class GlanceService extends Service {
    public static final String tag = "GlanceService";
    GlanceHTTPD httpd = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system brings no intent; only a running HTTPD makes it sticky.
        String action = intent == null ? "start" : intent.getStringExtra("action");
        if (intent != null && PinManager.PIN_SCHEDULE.equals(intent.getAction())) {
            PinManager.executePin(this, intent);
        } else if ("start".equals(action)) {
            startForeground(1, makeNotification());
            if (httpd == null) {
                httpd = new GlanceHTTPD(this);
                try {
                    httpd.start();
                } catch (IOException e) {
                    Log.d(tag, "HTTPD start failed " + e);
                    httpd = null;
                }
            }
        } else if ("stop".equals(action)) {
            stopHttpd();
            stopForeground(true);
            stopSelf();
        }
        return httpd != null ? START_STICKY : START_NOT_STICKY;
    }

    private Notification makeNotification() {
        return new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Glance")
                .setContentText("Glance running")
                .build();
    }

    private void stopHttpd() {
        if (httpd != null) {
            httpd.stop();
            httpd = null;
        }
    }

    @Override
    public void onDestroy() {
        stopHttpd();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
