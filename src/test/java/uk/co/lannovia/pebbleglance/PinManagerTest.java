/*
 * Robolectric tests for timeline pins: the PinManager settings screen, scheduling when the
 * launcher starts, the next-run calculation, each pin type run by GlanceService against a local
 * web server, the texts sent for bad configs, and the pin log viewer. Pins are stored as
 * {"items":[...]} JSON under the pinstore preference. run() writes them, starts one PIN_SCHEDULE
 * command per pin, and reads the sent pins back out of the pins log file. setUp reconfigures
 * logging so that file is written, and makes AsyncTask work run inline so each command or click
 * has finished its downloads before the next line runs.
 */
package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class PinManagerTest {
    Context app = TestSupport.app();
    SharedPreferences sp = GlanceMain.getSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Reflection reaches logback's context and its ContextInitializer, whose first public
        // constructor takes that context; autoConfig then loads the logging configuration again.
        Object ctx = LoggerFactory.getILoggerFactory();
        ctx.getClass().getMethod("reset").invoke(ctx);
        Object init = Class.forName("ch.qos.logback.classic.util.ContextInitializer").getConstructors()[0].newInstance(ctx);
        init.getClass().getMethod("autoConfig").invoke(init);
        // Paused AsyncTasks hand their background work to this executor, which runs it at once on
        // the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * New pin of the given type and config string; its other fields keep PinItem's defaults.
     */
    static PinItem pin(String type, String config) {
        PinItem p = new PinItem(type);
        p.config = config;
        return p;
    }

    /**
     * Replaces the whole stored pin list with these pins, committed synchronously.
     */
    void store(PinItem... ps) {
        JSONArray a = new JSONArray();
        for (PinItem p : ps)
            a.put(p.toJson());
        sp.edit().putString(app.getString(R.string.pinstore), "{\"items\":" + a + "}").commit();
    }

    /**
     * Reads the whole pins log under the app's files dir.
     */
    String log() throws Exception {
        return new String(Files.readAllBytes(Paths.get(app.getFilesDir() + "/logs/glance-pins.log")), "UTF-8");
    }

    List<JSONObject> run(PinItem... ps) throws Exception {
        store(ps);
        // Each pin gets its own service start carrying its id, in the order given, so the sent
        // list lines up with ps only while every pin logs exactly one send.
        for (PinItem p : ps)
            Robolectric.buildService(GlanceService.class, new Intent(app, GlanceService.class)
                    .setAction(PinManager.PIN_SCHEDULE).putExtra(PinManager.PIN_ID, p.id)).create().startCommand(0, 1);
        List<JSONObject> sent = new ArrayList<>();
        // Each send line holds the pin JSON from its first '{' on, which is parsed back into an
        // object.
        for (String l : log().split("\n"))
            if (l.contains("addPin, send "))
                sent.add(new JSONObject(l.substring(l.indexOf('{'))));
        return sent;
    }

    static String body(JSONObject pin) throws Exception {
        return pin.getJSONObject("layout").getString("body");
    }

    /**
     * Returns the one alarm whose intent action is PIN_SCHEDULE, fails if there are two, and
     * returns null if there is none.
     */
    ShadowAlarmManager.ScheduledAlarm pinAlarm() {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (PinManager.PIN_SCHEDULE.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                assertNull(found);
                found = a;
            }
        return found;
    }

    /**
     * Preference.performClick(PreferenceScreen) is not public, hence reflection; idle lets the
     * dialog or screen it opens appear.
     */
    static void click(Preference p, PreferenceScreen in) {
        ReflectionHelpers.callInstanceMethod(p, "performClick", ClassParameter.from(PreferenceScreen.class, in));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses OK on the newest dialog and runs what its listener posts.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Preference p, PreferenceScreen in, String text) {
        click(p, in);
        ((EditTextPreference) p).getEditText().setText(text);
        ok();
    }

    @Test
    public void screenAddsEditsTestsAndDeletesPins() throws Exception {
        PinManager a = Robolectric.buildActivity(PinManager.class).setup().get();
        PreferenceScreen top = a.getPreferenceScreen();
        // Row 0 is the timeline token, shown as No Token with a warning icon until one is cached;
        // row 1 is the time offset in minutes.
        assertEquals("No Token", top.getPreference(0).getSummary());
        assertNotNull(top.getPreference(0).getIcon());
        assertEquals("0", top.getPreference(1).getSummary());
        // Typing into the offset dialog stores the string in setting_pinoffset and updates the
        // summary.
        type(top.getPreference(1), top, "15");
        assertEquals("15", top.getPreference(1).getSummary());
        assertEquals("15", sp.getString("setting_pinoffset", null));
        String[] hints = {"train codes", "company codes", "RSS URL", "JSON URL"};
        // Row 2 adds a pin: choosing item i of its list appends a pin screen at row 3+i, whose
        // field at index 4 hints at the config for that type.
        for (int i = 0; i < 4; i++) {
            click(top.getPreference(2), top);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            PreferenceScreen e = (PreferenceScreen) top.getPreference(3 + i);
            assertTrue(((EditTextPreference) e.getPreference(4)).getEditText().getHint().toString().contains(hints[i]));
        }
        // The third type added (item 2) is RSS, so its screen sits at row 5.
        PreferenceScreen rss = (PreferenceScreen) top.getPreference(5);
        assertEquals("RSS", rss.getTitle());
        click(rss, top);
        click(rss.getPreference(0), rss);
        // Fields 1 and 2 are times: hours 8 and 9 with minute 5 give 08:05 and 09:05, as checked
        // after the rebuild.
        for (int i = 1; i <= 2; i++) {
            click(rss.getPreference(i), rss);
            ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7 + i, 5);
            ok();
        }
        // "12x" is not a number, so the field shows Bad Number and keeps 0.
        type(rss.getPreference(3), rss, "12x");
        try (TestSupport.WebServer w = new TestSupport.WebServer()) {
            w.route("/feed", 200, "<rss><channel><item><title>Hi</title><description>d</description></item></channel></rss>");
            // The config URL points at the local server's feed.
            type(rss.getPreference(4), rss, w.url("/feed"));
            assertEquals("Bad Number", rss.getPreference(3).getSummary());
            assertEquals("Disabled " + w.url("/feed"), rss.getSummary());

            // Testing a pin without a cached timeline token only shows a toast.
            click(rss.getPreference(5), rss);
            assertEquals("No Timeline Token. Please restart Glance on Pebble to capture", ShadowToast.getTextOfLatestToast());
            sp.edit().putString(app.getString(R.string.cache_timelinetoken), "tok").commit();
            // A rebuilt screen reads the cached token: its text becomes the summary and the
            // warning icon goes away.
            a = Robolectric.buildActivity(PinManager.class).setup().get();
            top = a.getPreferenceScreen();
            assertEquals("tok", top.getPreference(0).getSummary());
            assertNull(top.getPreference(0).getIcon());
            rss = (PreferenceScreen) top.getPreference(5);
            assertEquals("Disabled " + w.url("/feed"), rss.getSummary());
            // Everything entered before the rebuild is read back from the store.
            String[] kept = {"08:05", "09:05", "0", w.url("/feed")};
            for (int i = 0; i < 4; i++)
                assertEquals(kept[i], rss.getPreference(i + 1).getSummary());
            click(rss, top);
            // With a token, testing fetches the feed and logs a pin with the first item's title
            // and description.
            click(rss.getPreference(5), rss);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Executing Pin"));
            assertTrue(log().contains("\"title\":\"Hi\",\"body\":\"d\""));
        }
        // The last field deletes the pin: the 3 fixed rows plus the 3 other pins remain, and RSS
        // is gone from the store.
        click(rss.getPreference(6), rss);
        assertEquals(6, top.getPreferenceCount());
        assertEquals(3, PinManager.loadPinList(app).size());
        assertFalse(sp.getString(app.getString(R.string.pinstore), "").contains("RSS"));
    }

    @Test
    public void launcherMovesPastPinsForwardAndArmsSoonestEnabled() throws Exception {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        PinItem a = pin("RSS", ""), b = pin("JSON", ""), c = pin("STOCKS", ""), off = pin("RSS", "");
        // Start hours are offsets from the current hour, wrapped at 24: with h=23, a starts at
        // (23+2)%24 = 1, that is 01:00 the next day.
        a.start_h = (h + 2) % 24;
        b.start_h = (h + 1) % 24;
        c.start_h = (h + 1) % 24;
        c.enabled = false;
        off.next = System.currentTimeMillis() + 60000;
        off.enabled = false;
        store(a, b, c, off);
        // Building the launcher screen moves the stored pins' next runs forward and arms the pin
        // alarm.
        Robolectric.buildActivity(GlanceMain.class).setup();
        List<PinItem> l = PinManager.loadPinList(app);
        long now = System.currentTimeMillis();
        // a runs after b, and b's run falls within the coming hour.
        assertTrue(l.get(0).next > l.get(1).next && l.get(1).next > now && l.get(1).next < now + 3600000);
        // The disabled pin c still gets the same run as b, to the second.
        assertEquals(l.get(1).next / 1000, l.get(2).next / 1000);
        // A disabled pin whose next run is already in the future keeps it.
        assertEquals(off.next, l.get(3).next);
        ShadowAlarmManager.ScheduledAlarm alarm = pinAlarm();
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GlanceService.class.getName(), i.getComponent().getClassName());
        // The alarm targets GlanceService for b, the soonest enabled pin; c ties with it but is
        // disabled.
        assertEquals(b.id, i.getStringExtra(PinManager.PIN_ID));
        assertEquals(l.get(1).next, alarm.getTriggerAtMs());
        // With no enabled pin left, saving the list leaves no pin alarm set.
        l.get(0).enabled = l.get(1).enabled = false;
        PinManager.savePinList(app, (ArrayList<PinItem>) l);
        assertNull(pinAlarm());
    }

    /**
     * Calls setNext as if now were today at h:m, with seconds and milliseconds left as they are,
     * and returns the result in whole minutes since the epoch.
     */
    long next(PinItem p, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        PinManager.setNext(p, c);
        return p.next / 60000;
    }

    /**
     * Minutes since the epoch of h:m on the day that lies the given number of days from today, for
     * comparing with next().
     */
    static long at(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTimeInMillis() / 60000;
    }

    @Test
    public void setNextBranches() {
        PinItem p = pin("RSS", "");
        p.start_h = 10;
        p.start_m = 30;
        // With freq 0 the pin runs once a day at its start: 10:29 gives 10:30 today, and exactly
        // 10:30 already counts as past, giving tomorrow.
        assertEquals(at(0, 10, 30), next(p, 10, 29));
        assertEquals(at(1, 10, 30), next(p, 10, 30));
        p.freq = 10;
        p.start_h = 12;
        p.start_m = 0;
        p.end_h = 15;
        // With freq 10 inside the 12:00 to 15:00 window, the next run is now plus 10 minutes:
        // 13:05 gives 13:15.
        assertEquals(at(0, 13, 15), next(p, 13, 5));
        // 11:49 plus 10 is 11:59, still before the window, so the run waits for 12:00; from 11:51
        // it is 12:01, which is inside.
        assertEquals(at(0, 12, 0), next(p, 11, 49));
        assertEquals(at(0, 12, 1), next(p, 11, 51));
        // 14:49 gives 14:59, still inside; from 14:51, 15:01 passes the end hour, so the run moves
        // to 12:00 tomorrow.
        assertEquals(at(0, 14, 59), next(p, 14, 49));
        assertEquals(at(1, 12, 0), next(p, 14, 51));
        p.end_h = 0;
        // With an end hour of 0, 13:05 goes to 12:00 tomorrow even though freq is 10.
        assertEquals(at(1, 12, 0), next(p, 13, 5));
        p.freq = 45;
        p.start_h = 8;
        p.end_h = 18;
        // Past the window, 23:30 moves to the next day's start at 08:00.
        assertEquals(at(1, 8, 0), next(p, 23, 30));
    }

    @Test
    public void alarmRunsEachTypeAtOffsetAndRearms() throws Exception {
        // Pins are timed 15 minutes after the run, and a cached token is needed for a pin to be
        // sent.
        sp.edit().putString("setting_pinoffset", "15").putString(app.getString(R.string.cache_timelinetoken), "tok").commit();
        // As a proxy, the server answers the requests the pins make to outside hosts, matched by
        // the routes below.
        try (TestSupport.WebServer w = new TestSupport.WebServer().asProxy()) {
            w.route("/departures/WAT/to/RDG/5", 200, "{\"trainServices\":[{\"std\":\"10:00\",\"etd\":\"On time\",\"platform\":\"4\","
                    + "\"destination\":[{\"locationName\":\"Reading\"}]},{\"std\":\"10:30\",\"etd\":\"10:35\",\"platform\":null}]}")
                    .route("quotes.csv", 200, "\"GOOG\",101.5,+1.2\n\"IBM\",150.0,-0.5\n")
                    .route("/feed", 200, "<rss><channel><item><title>T1</title><description>" + "x".repeat(250)
                            + "</description></item><item><title>T2</title></item></channel></rss>")
                    .route("/j", 200, "{\"title\":\"JT\",\"content\":\"JC\"}");
            PinItem[] ps = {pin("UKTRAIN", "WAT,RDG"), pin("STOCKS", "goog, ibm"), pin("RSS", w.url("/feed")), pin("JSON", w.url("/j"))};
            long before = System.currentTimeMillis();
            List<JSONObject> sent = run(ps);
            long after = System.currentTimeMillis();
            // Each train service becomes time, expected time, P plus platform and destination,
            // joined by <br>; a null platform and a missing destination leave those parts out.
            assertEquals("10:00 On time P4 Reading<br>10:30 10:35", body(sent.get(0)));
            // Each CSV line becomes symbol, price and change separated by spaces, with the quotes
            // dropped.
            assertEquals("GOOG 101.5 +1.2\nIBM 150.0 -0.5", body(sent.get(1)));
            // "goog, ibm" is upper-cased and trimmed into GOOG,IBM, with its comma URL-encoded as
            // %2C.
            assertTrue(w.requests().toString().contains("s=GOOG%2CIBM"));
            assertEquals("T1", sent.get(2).getJSONObject("layout").getString("title"));
            // Only the first RSS item is sent, and its 250-character description is cut to 200.
            assertEquals("x".repeat(200), body(sent.get(2)));
            assertEquals("JT", sent.get(3).getJSONObject("layout").getString("title"));
            assertEquals("JC", body(sent.get(3)));
            assertEquals(ps[0].id, sent.get(0).getString("id"));
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The pin time is a UTC minute; once the 15-minute offset is taken off, it must fall
            // within the run, with 60 s allowed for the dropped seconds.
            long t = df.parse(sent.get(0).getString("time")).getTime() - 15 * 60000;
            assertTrue(t > before - 60000 && t <= after);
            // The log also records a java.net exception on an addPin line.
            assertTrue(log().contains("addPin java.net."));
        }
        PinItem soonest = null;
        // After the run, every pin's next run lies ahead and the one pin alarm points at the
        // soonest.
        for (PinItem p : PinManager.loadPinList(app)) {
            assertTrue(p.next > System.currentTimeMillis());
            soonest = soonest == null || p.next < soonest.next ? p : soonest;
        }
        assertEquals(soonest.id, shadowOf(pinAlarm().operation).getSavedIntent().getStringExtra(PinManager.PIN_ID));
        assertEquals(soonest.next, pinAlarm().getTriggerAtMs());
    }

    @Test
    public void badConfigsGiveTheirTexts() throws Exception {
        // Each bad config runs once, and the body of its sent pin must start with the matching
        // text.
        try (TestSupport.WebServer w = new TestSupport.WebServer().asProxy()) {
            w.route("/bad", 200, "not xml").route("/empty", 200, "<rss><channel></channel></rss>")
                    .route("/nojson", 200, "nope").route("/nocontent", 200, "{\"title\":\"t\"}").route("quotes.csv", 200, "");
            List<JSONObject> sent = run(pin("UKTRAIN", "WAT"), pin("UKTRAIN", "WATX,RDG"), pin("UKTRAIN", "WAT,XYZ"),
                    pin("STOCKS", ""), pin("RSS", ""), pin("RSS", "nota url"), pin("RSS", w.url("/bad")), pin("RSS", w.url("/gone")),
                    pin("RSS", w.url("/empty")), pin("JSON", ""), pin("JSON", w.url("/gone")), pin("JSON", w.url("/nojson")),
                    pin("JSON", w.url("/nocontent")));
            // Trace: a single station gives a config error, a four-letter code a format error, and
            // an unknown station no data; empty or bad URLs, bad XML or JSON, a missing feed and
            // missing content each give their own text.
            String[] texts = {"Incorrect config (WAT). Please set", "Incorrect station format", "Unable to get train data for WAT to XYZ", "",
                    "Empty URL", "Bad URL", "Bad XML", "Couldn't get RSS Feed", "No Items",
                    "Empty URL", "Unable to download URL", "Bad JSON in response", "Empty / missing content"};
            for (int i = 0; i < texts.length; i++)
                assertTrue(i + " " + body(sent.get(i)), body(sent.get(i)).startsWith(texts[i]));
            // An empty stocks config queries a default symbol list, with the = in GBPUSD=X encoded
            // as %3D.
            assertTrue(w.requests().toString().contains("s=GOOG%2CAAPL%2CGBPUSD%3DX%2CJPM%2CCS"));
        }
    }

    @Test
    public void pinLogShowsRefreshesAndSends() throws Exception {
        PinManager pm = Robolectric.buildActivity(PinManager.class).setup().get();
        RoboMenu menu = new RoboMenu(pm);
        // The options menu is built on a RoboMenu so the Pin Log item can be clicked, which starts
        // the log viewer.
        pm.onCreateOptionsMenu(menu);
        menu.findMenuItem("Pin Log").click();
        LogActivity la = Robolectric.buildActivity(LogActivity.class, shadowOf(pm).getNextStartedActivity()).setup().get();
        TextView tv = la.findViewById(R.id.logTextView);
        assertTrue(tv.getText().toString().contains("Loading PinManager Activity"));
        PinManager.pinlog("t", "fresh line");
        // The viewer shows the log as it was when opened, so a line logged afterwards stays
        // hidden.
        assertFalse(tv.getText().toString().contains("fresh line"));
        // The viewer's button bar is the first child of its content root: button 0 reloads the
        // file and button 1 shares it.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) la.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(0).performClick();
        assertTrue(tv.getText().toString().contains("fresh line"));
        bar.getChildAt(1).performClick();
        Intent chooser = shadowOf(la).getNextStartedActivity();
        // Sharing wraps a send intent in a chooser, and its text holds the reloaded log.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("fresh line"));
    }
}
