package uk.co.lannovia.pebbleglance;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Counts unread SMS, missed calls and unread mail (Gmail label or K-9 account, from
 * setting_emailSrc) into livecache, sends them to the watch and refreshes the custom face.
 */
public class GlanceMsgUpdateService extends IntentService {
    public static final String tag = "GlanceMsgUpdateService";

    public GlanceMsgUpdateService() {
        super("GlanceMsgUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = GlanceMain.getSharedPreferences(this);
        int sms = count(Uri.parse("content://sms/inbox"), "read=0", null, null);
        int calls = count(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + "="
                + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + "=1", null, null);
        int mail = -1;
        String mailKey = null;
        String src = sp.getString("setting_emailSrc", "Gmail");
        if (src.startsWith("Gmail")) {
            mailKey = "MAIL_GMAIL";
            String acct = GlanceMain.getGmailAccount(this);
            if (!acct.isEmpty())
                mail = count(Uri.parse("content://com.google.android.gm/" + acct + "/labels"),
                        null, "numUnreadConversations", sp.getString("setting_gmailLabels", "^i"));
        } else if (src.startsWith("K9")) {
            mailKey = "MAIL_K9";
            mail = count(Uri.parse("content://com.fsck.k9.messageprovider/account_unread/"
                    + sp.getString("setting_k9accountid", "")), null, "unread", null);
        }

        // Only counts that could be read go into the cache; the watch gets "0" for the others.
        if (sms >= 0)
            GlanceMain.livecache.put(this, "SMS_PHONE", "" + sms);
        if (calls >= 0)
            GlanceMain.livecache.put(this, "CALL_PHONE", "" + calls);
        if (mail >= 0)
            GlanceMain.livecache.put(this, mailKey, "" + mail);
        Log.d(tag, "mail=" + mail + " sms=" + sms + " calls=" + calls);
        GlanceMain.sendPebbleData(this, "u",
                Math.max(mail, 0) + "|" + Math.max(sms, 0) + "|" + Math.max(calls, 0) + "|");
        if (GlanceMain.isCustomMainScreen(this))
            GlanceScreenMakerActivity.checkAndSendFieldFromLayout(this, false);
    }

    /**
     * column null: the number of rows. Otherwise the int in column of the first row, or of the
     * first row whose canonicalName equals label when label is given. -1 when it can't be read.
     */
    private int count(Uri uri, String selection, String column, String label) {
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, null, selection, null, null);
            if (c == null)
                return -1;
            if (column == null)
                return c.getCount();
            while (c.moveToNext()) {
                if (label == null || label.equals(c.getString(c.getColumnIndexOrThrow("canonicalName"))))
                    return c.getInt(c.getColumnIndexOrThrow(column));
            }
            Log.d(tag, "count: nothing found in " + uri);
        } catch (Exception e) {
            // SecurityException without the permission, missing provider or column
            Log.d(tag, "count failed for " + uri + " : " + e);
        } finally {
            if (c != null)
                c.close();
        }
        return -1;
    }

    public static void setServiceAlarm(Context context, boolean on) {
        Intent i = new Intent(context, GlanceMsgUpdateService.class);
        i.putExtra("action", "alarm");
        // Request code 5: 0, 3 and 4 belong to the pin, update-check and calendar alarms.
        PendingIntent pi = PendingIntent.getService(context, 5, i, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (on) {
            // First count 5 seconds after enabling, then every 15 minutes.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 5000,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        } else {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }
}
