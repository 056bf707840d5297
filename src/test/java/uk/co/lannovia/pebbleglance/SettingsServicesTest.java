package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannovia.pebbleglance.TestSupport.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.TextUtils;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsServicesTest {
    interface Q {
        Cursor q(Uri u);
    }

    static void provide(String auth, Q q) {
        ShadowContentResolver.registerProviderInternal(auth, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return where(q.q(u), s); }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** The rows that meet a selection of the form "col=val AND col=val", as a provider applies it. */
    static Cursor where(Cursor c, String sel) {
        if (sel == null)
            return c;
        MatrixCursor m = new MatrixCursor(c.getColumnNames());
        row:
        while (c.moveToNext()) {
            for (String t : sel.split(" AND ")) {
                String[] kv = t.split("=");
                if (!c.getString(c.getColumnIndexOrThrow(kv[0].trim())).equals(kv[1].trim()))
                    continue row;
            }
            Object[] r = new Object[c.getColumnCount()];
            for (int i = 0; i < r.length; i++)
                r[i] = c.getString(i);
            m.addRow(r);
        }
        return m;
    }

    static MatrixCursor rows(String cols, Object... v) {
        String[] c = cols.split(",");
        MatrixCursor m = new MatrixCursor(c);
        for (int i = 0; i < v.length; i += c.length)
            m.addRow(Arrays.copyOfRange(v, i, i + c.length));
        return m;
    }

    static SharedPreferences sp() { return GlanceMain.getSharedPreferences(app()); }

    static void gmail() {
        shadowOf(AccountManager.get(app())).addAccount(new Account("me@x.com", "com.google"));
        provide("com.google.android.gm", u -> rows("name,canonicalName,numUnreadConversations", "Inbox", "^i", 3, "Work", "Label_5", 2));
        provide("com.android.calendar", u -> rows("_id,calendar_displayName", "1", "Home", "2", "Trips"));
    }

    static GlanceSettingsActivity open() { return Robolectric.buildActivity(GlanceSettingsActivity.class).setup().get(); }

    static CharSequence summary(GlanceSettingsActivity a, String k) { return a.findPreference(k).getSummary(); }

    static ListPreference list(GlanceSettingsActivity a, String k) { return (ListPreference) a.findPreference(k); }

    static ScheduledAlarm alarm(Class<?> svc) {
        for (ScheduledAlarm s : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getComponent().getClassName().equals(svc.getName()))
                return s;
        return null;
    }

    static NotificationManager nm() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }

    @After
    public void tearDown() throws Exception {
        setPremium(false);
        GlanceAppSelector.firstCallFromNotification = true;
    }

    @Test
    public void settingsScreenShowsStoredValuesAndListsWithoutPremium() {
        gmail();
        sp().edit().putString("setting_temp", "C").putString("setting_gmailLabels", "Label_5")
                .putString("setting_calwhichcals", "1,2").putString("setting_overrideloc", "Paris").commit();
        GlanceSettingsActivity a = open();
        assertEquals("Celsius", summary(a, "setting_temp"));
        assertEquals("Work", summary(a, "setting_gmailLabels"));
        assertEquals("Home, Trips", summary(a, "setting_calwhichcals"));
        assertEquals("Paris", summary(a, "setting_overrideloc"));
        assertEquals("[Inbox, Work]", Arrays.toString(list(a, "setting_gmailLabels").getEntries()));
        assertEquals("[me@x.com]", Arrays.toString(list(a, "setting_gmailacct").getEntryValues()));
        for (String k : new String[]{"setting_nextbuslinesstops", "setting_nextbusoperator", "setting_smsrcptsrc", "setsmsfavs", "setting_k9acct"}) {
            assertFalse(k, a.findPreference(k).isEnabled());
            assertEquals("Purchase Premium to unlock", summary(a, k));
        }
        assertEquals("[Gmail]", Arrays.toString(list(a, "setting_emailSrc").getEntryValues()));
    }

    @Test
    public void premiumK9ListAndChoiceStoresItsId() throws Exception {
        setPremium(true);
        provide("com.fsck.k9.messageprovider", u -> rows("accountNumber,accountName", "7", "Home mail", "9", "Work mail"));
        GlanceSettingsActivity a = open();
        ListPreference k9 = list(a, "setting_k9acct");
        assertTrue(k9.isEnabled());
        assertEquals("[Home mail, Work mail]", new TreeSet<CharSequence>(Arrays.asList(k9.getEntries())).toString());
        assertEquals(2, list(a, "setting_emailSrc").getEntries().length);
        k9.setValue("Work mail");
        assertEquals("9", sp().getString("setting_k9accountid", null));
        assertEquals("Work mail", k9.getSummary());
    }

    @Test
    public void weatherFrequencyRules() {
        GlanceSettingsActivity a = open();
        ListPreference freq = list(a, "setting_wfreq");
        list(a, "setting_wprovider").setValue("OpenWeatherMap");
        freq.setValue("30 mins");
        assertEquals("OpenWeather update frequencies less than 2 hours require an API key", ShadowToast.getTextOfLatestToast());
        assertEquals("2", freq.getValue());
        assertEquals("2", sp().getString("setting_wfreq", null));
        assertEquals(7200000, alarm(GlanceWeatherService.class).getIntervalMs());
        list(a, "setting_wprovider").setValue("Forecast.IO");
        assertEquals("Forecast.IO requires an API key", ShadowToast.getTextOfLatestToast());
        freq.setValue("1");
        assertEquals(3600000, alarm(GlanceWeatherService.class).getIntervalMs());
        ((EditTextPreference) a.findPreference("setting_overrideloc")).setText("Paris");
        assertEquals(GlanceWeatherService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceSwitchesSetAlarmsAndForegroundService() throws Exception {
        GlanceSettingsActivity a = open();
        list(a, "setting_watchupdatesvc").setValue("On");
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(GlanceCheckForUpdatesService.class).getIntervalMs());
        list(a, "setting_watchupdatesvc").setValue("Off");
        assertNull(alarm(GlanceCheckForUpdatesService.class));
        list(a, "setting_unreadmsgcnt").setValue("On");
        assertNotNull(alarm(GlanceMsgUpdateService.class));
        list(a, "setting_unreadmsgcnt").setValue("Off");
        assertNull(alarm(GlanceMsgUpdateService.class));

        list(a, "setting_foregroundsvc").setValue("On");
        ServiceController<GlanceService> sc = Robolectric.buildService(GlanceService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        new Socket("127.0.0.1", 15432).close();
        list(a, "setting_foregroundsvc").setValue("Off");
        sc.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isForegroundStopped() && shadowOf(sc.get()).isStoppedBySelf());
        try {
            new Socket("127.0.0.1", 15432).close();
            fail("test server still up");
        } catch (IOException expected) {
        }
    }

    @Test
    public void listenerReactsToEachSettingAndIgnoresOtherKeys() {
        gmail();
        GlanceSettingsActivity a = open();
        sp().edit().putString("setting_temp", "F").putString("setting_gmailLabels", "Label_5").putString("setting_PEBBLEBROADCASTNEW", "On")
                .putString("setting_w_api_key", "k").putString("setting_emailSrc", "Gmail").putString("setsmsfavs", "x").commit();
        assertEquals("Fahrenheit", summary(a, "setting_temp"));
        assertEquals("Work", summary(a, "setting_gmailLabels"));
        assertEquals("On", summary(a, "setting_PEBBLEBROADCASTNEW"));
        assertEquals("k", summary(a, "setting_w_api_key"));
        assertEquals("Gmail", summary(a, "setting_emailSrc"));
        assertEquals("Purchase Premium to unlock", summary(a, "setsmsfavs"));

        a.findPreference("setting_calwhichcals").performClick(a.getPreferenceScreen());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getListView().performItemClick(null, 1, 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", sp().getString("setting_calwhichcals", null));
        assertEquals("Trips", summary(a, "setting_calwhichcals"));
    }

    static final String FACE = "{'layouts_len':1,'layouts':[{'name':'U','layers_len':1,'layers':[{'id':0,'x':0,'y':0,'h':9,'w':9,"
            + "'bg':0,'fg':1,'font':0,'align':0,'topic':0,'name':'m','format':'Mail #MAIL_GMAIL','type':0,'image':0}]}]}";

    @Test
    public void unreadCountsGoToCacheWatchAndCustomFace() throws Exception {
        gmail();
        provide("sms", u -> rows("_id,read", 1, 0, 2, 1, 3, 0));
        provide("call_log", u -> rows("_id,type,new", 1, 3, 1, 2, 3, 0, 3, 1, 1));
        provide("com.fsck.k9.messageprovider", u -> rows("accountName,unread", "Work", "7".equals(u.getLastPathSegment()) ? 4 : 0));
        sp().edit().putString("setting_watchMainScreen", app().getString(R.string.mainscreen_custom)).putString("setting_gmailLabels", "Label_5")
                .putString("layoutstore", FACE.replace('\'', '"')).putInt("cache_currentcustomface", 0).commit();
        GlanceMsgUpdateService.setServiceAlarm(app(), true);
        Intent run = shadowOf(alarm(GlanceMsgUpdateService.class).operation).getSavedIntent();
        Robolectric.buildService(GlanceMsgUpdateService.class, run).create().get().onHandleIntent(run);
        assertEquals("2", GlanceMain.livecache.get(app(), "SMS_PHONE"));
        assertEquals("1", GlanceMain.livecache.get(app(), "CALL_PHONE"));
        assertEquals("2", GlanceMain.livecache.get(app(), "MAIL_GMAIL"));
        assertEquals("2|2|1|", lastSent("u"));
        assertEquals("1Mail 2|~192|", lastSent("n"));

        sp().edit().putString("setting_emailSrc", "K9").putString("setting_k9accountid", "7").putString("setting_watchMainScreen", "SmartWatch").commit();
        clearWatch();
        Robolectric.buildService(GlanceMsgUpdateService.class, run).create().get().onHandleIntent(run);
        assertEquals("4", GlanceMain.livecache.get(app(), "MAIL_K9"));
        assertEquals("4|2|1|", lastSent("u"));
        assertNull(lastSent("n"));
    }

    @Test
    public void updateNotificationOpensSelectorThatOffersTheWatchsAppOnce() throws Exception {
        sp().edit().putString("cache_watchvsn", "GlanceTW v1.08").commit();
        GlanceCheckForUpdatesService.setServiceAlarm(app(), true);
        Intent run = shadowOf(alarm(GlanceCheckForUpdatesService.class).operation).getSavedIntent();
        ServiceController<GlanceService> sc = Robolectric.buildService(GlanceService.class, new Intent().putExtra("action", "start")).create().startCommand(0, 1);
        try (WebServer w = new WebServer().route("version.php", 200, "Glance v1.10\n").asProxy()) {
            Robolectric.buildService(GlanceCheckForUpdatesService.class, run).create().get().onHandleIntent(run);
            assertEquals("Glance running", shadowOf(nm()).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            sc.destroy();
        }
        shadowOf(nm()).getNotification(2).contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        Robolectric.buildActivity(GlanceAppSelector.class, tap).setup();
        assertEquals("New Update available - installing Glance TextWatch(glancetw2.pbw)", ShadowToast.getTextOfLatestToast());
        assertEquals("Install latest Glance TextWatch to Pebble?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, shadowOf(nm()).size());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(GlanceAppSelector.class, tap).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateCheckPostsNothingWhenNotNewerOrNoAnswerUnlessForced() throws Exception {
        sp().edit().putString("cache_watchvsn", "Glance v1.10").commit();
        Intent forced = new Intent().putExtra("force", true);
        try (WebServer w = new WebServer().asProxy()) {
            Robolectric.buildService(GlanceCheckForUpdatesService.class).create().get().onHandleIntent(forced);
            assertEquals(1, w.requests().size());
            w.route("version.php", 200, "Glance v1.10");
            Robolectric.buildService(GlanceCheckForUpdatesService.class).create().get().onHandleIntent(new Intent());
            assertEquals(0, shadowOf(nm()).size());
            Robolectric.buildService(GlanceCheckForUpdatesService.class).create().get().onHandleIntent(forced);
            assertEquals(1, shadowOf(nm()).size());
        }
    }

    @Test
    public void testServerSendsMessageAndInstallsPostedPbw() throws Exception {
        ServiceController<GlanceService> sc = Robolectric.buildService(GlanceService.class, new Intent().putExtra("action", "start")).create().startCommand(0, 1);
        try {
            String msg = "[{\"key\":110,\"type\":\"string\",\"length\":3,\"value\":\"hi\"}]";
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:15432/msg?c=" + URLEncoder.encode(msg, "UTF-8")).openConnection(Proxy.NO_PROXY);
            String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
            assertEquals("hi", lastSent("n"));
            assertTrue(page, page.matches("(?s).*<pre>\\w{3} \\w{3} [^<]*::" + java.util.regex.Pattern.quote(TextUtils.htmlEncode(msg)) + ".*"));

            try {
                new Socket("127.0.0.2", 15432).close(); // not the phone's loopback
                fail("test server reachable from other addresses");
            } catch (IOException expected) {
            }
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dl.mkdirs();
            c = (HttpURLConnection) new URL("http://127.0.0.1:15432/").openConnection(Proxy.NO_PROXY);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
            c.getOutputStream().write(("--XX\r\nContent-Disposition: form-data; name=\"content\"; filename=\"a.pbw\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\nPBW\r\n--XX--\r\n").getBytes("UTF-8"));
            c.getInputStream().readAllBytes();
            File to = new File(dl, "tempapp.pbw");
            assertEquals("PBW", new String(Files.readAllBytes(to.toPath()), "UTF-8"));
            Intent i = shadowOf(app()).getNextStartedActivity();
            assertEquals("com.getpebble.android.ui.UpdateActivity", i.getComponent().getClassName());
            assertEquals(Uri.fromFile(to), i.getData());
        } finally {
            sc.destroy();
        }
    }
}
