/*
 * Robolectric tests that run the weather and calendar services synchronously, then check what they
 * cache in GlanceMain.livecache, what they send to the watch and which alarms they leave in the
 * shadow AlarmManager. Web calls go to a local WebServer, used as a proxy, that answers with
 * canned OpenWeatherMap JSON. Calendar queries go to the in-memory Calendars provider, which is
 * registered under the calendar authority. Each test writes its settings through prefs() before
 * running a service, and some tests pick a custom face layer format with useFace. clearWatch is
 * called before any run whose output is checked on its own.
 */
package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannovia.pebbleglance.TestSupport.*;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeatherCalendarTest {
    /**
     * Current-weather reply: 20.2 °C, Clouds, icon 04d. With setting_temp F this becomes 68 (20.2
     * × 9/5 + 32 = 68.36).
     */
    static final String OWM_NOW = "{\"main\":{\"temp\":20.2},\"weather\":[{\"main\":\"Clouds\",\"icon\":\"04d\"}]}";
    /**
     * Daily forecast reply with a max of 25 and a min of -1. In Fahrenheit these are 77 and 30 (-1
     * × 9/5 + 32 = 30.2), hence the "77|30" expectation.
     */
    static final String OWM_DAY = "{\"list\":[{\"temp\":{\"max\":25,\"min\":-1}}]}";
    /**
     * h is one hour in milliseconds. JUnit creates a new instance for each test, so now is that
     * test's start time and event times are relative to it.
     */
    final long now = System.currentTimeMillis(), h = 3600000;

    static SharedPreferences.Editor prefs() {
        return GlanceMain.getSharedPreferences(app()).edit();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Copies the bundled watchfaces.json, sets the format of one layer of one layout, stores the
     * whole JSON as the saved layouts and makes that layout the current custom face. face and
     * layer must be valid indices in the asset, or getJSONObject throws.
     */
    static void useFace(int face, int layer, String format) throws Exception {
        JSONObject all = new JSONObject(GlanceMain.readAssetToString(app(), "watchfaces.json"));
        all.getJSONArray("layouts").getJSONObject(face).getJSONArray("layers").getJSONObject(layer).put("format", format);
        prefs().putString("layoutstore", all.toString()).putInt("cache_currentcustomface", face).commit();
    }

    /**
     * Creates the service through Robolectric and calls onHandleIntent directly, so the run
     * finishes on the test thread before any assertion. The REQUEST extra is what makes a later
     * run resend unchanged weather.
     */
    static void runWeather(boolean request) {
        GlanceWeatherService s = Robolectric.buildService(GlanceWeatherService.class).create().get();
        s.onHandleIntent(request ? new Intent().putExtra("REQUEST", true) : new Intent());
    }

    /** The calendar provider: rows of column -> value, each cursor in the asked projection. */
    static class Calendars extends ContentProvider {
        /**
         * Rows of each table. query reads cals for a URI whose first path segment is "calendars"
         * and instances for any other URI.
         */
        final List<Map<String, Object>> cals = new ArrayList<>(), instances = new ArrayList<>();

        Calendars cal(long id, String name) {
            // Map.of rejects null values and gives an immutable map, so the row is copied into a
            // HashMap. A null name would throw here.
            cals.add(new HashMap<>(Map.of("_id", id, "calendar_displayName", name)));
            return this;
        }

        /**
         * begin and end are Objects so that a test can store a non-numeric value, such as a
         * string, to check how badly typed times are handled. event_id is the row's index at
         * insertion, 0 for the first row.
         */
        Calendars event(long cal, String title, Object begin, Object end, int allDay) {
            instances.add(new HashMap<>(Map.of("calendar_id", cal, "title", title, "begin", begin, "end", end,
                    "event_id", (long) instances.size(), "allDay", allDay)));
            return this;
        }

        Calendars register() {
            // Binds this provider to the com.android.calendar authority in the shadow resolver, so
            // the services' calendar queries reach these rows.
            ShadowContentResolver.registerProviderInternal("com.android.calendar", this);
            return this;
        }

        /**
         * Selection, arguments and sort order are ignored: every row of the chosen list comes back
         * in insertion order, and any projection column that the row lacks comes back as null.
         */
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Map<String, Object> row : uri.getPathSegments().get(0).equals("calendars") ? cals : instances) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The test expects one alarm after two calls, so each call replaces the last. "2" gives 2 ×
     * 3600000 = 7200000 ms and "15 mins" gives 900000 ms. Both false and the Off setting leave no
     * alarm.
     */
    @Test
    public void weatherAlarmRepeatsAtTheChosenPeriodAndOffCancels() {
        prefs().putString("setting_wfreq", "15 mins").commit();
        GlanceWeatherService.setServiceAlarm(app(), true);
        prefs().putString("setting_wfreq", "2").commit();
        GlanceWeatherService.setServiceAlarm(app(), true);
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertEquals(7200000, a.getIntervalMs());
        // The alarm's PendingIntent must target GlanceWeatherService.
        assertEquals(GlanceWeatherService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        prefs().putString("setting_wfreq", "15 mins").commit();
        GlanceWeatherService.setServiceAlarm(app(), true);
        assertEquals(900000, alarms().peekNextScheduledAlarm().getIntervalMs());
        GlanceWeatherService.setServiceAlarm(app(), false);
        assertNull(alarms().peekNextScheduledAlarm());
        GlanceWeatherService.setServiceAlarm(app(), true);
        prefs().putString("setting_wfreq", "Off").commit();
        GlanceWeatherService.setServiceAlarm(app(), true);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void weatherRunCachesSendsAndRefreshesTheCustomFace() throws Exception {
        prefs().putString("setting_overrideloc", "London").putString("setting_w_api_key", "K1").putString("setting_temp", "F")
                .putString("setting_watchMainScreen", "Custom").commit();
        useFace(2, 0, "#WEATHER_TEMP F");
        try (WebServer web = new WebServer().route("/weather?", 200, OWM_NOW).route("/forecast/daily?", 200, OWM_DAY).asProxy()) {
            runWeather(false);
            // Metric units are requested even with setting_temp F, so the conversion happens in
            // the app: 20.2 becomes 68, 25 becomes 77 and -1 becomes 30.
            assertTrue(web.requests().get(0), web.requests().get(0).startsWith("GET http://api.openweathermap.org/data/2.5/weather?q=London&units=metric&appid=K1"));
            assertEquals("68\u00b0 Clouds", lastSent("w"));
            assertEquals("77|30", lastSent("x"));
            assertEquals(Arrays.asList("68", "Clouds", "04d", "77", "30"), Arrays.asList(GlanceMain.livecache.get(app(), "WEATHER_TEMP"),
                    GlanceMain.livecache.get(app(), "WEATHER_TEXT"), GlanceMain.livecache.get(app(), "WEATHER_ICON"),
                    GlanceMain.livecache.get(app(), "WEATHER_HIGH"), GlanceMain.livecache.get(app(), "WEATHER_LOW")));
            // With the Custom main screen, the layer format "#WEATHER_TEMP F" is filled in. The
            // refreshed face text is expected in the second watch message, beginning "168 F".
            assertTrue(watchMessages().get(1).get("n").startsWith("168 F|"));
            clearWatch();
            // A second ordinary run with the same weather sends no "w". Only a REQUEST run resends
            // it.
            runWeather(false);
            assertNull(lastSent("w"));
            runWeather(true);
            assertEquals("68\u00b0 Clouds", lastSent("w"));
            assertEquals("77|30", lastSent("x"));
            // A 500 on current weather plus an empty forecast sends nothing and leaves the earlier
            // cached values in place.
            web.route("/weather?", 500, "down").route("/forecast/daily?", 200, "{}");
            clearWatch();
            runWeather(true);
            assertNull(lastSent("w"));
            assertNull(lastSent("x"));
            assertEquals("68", GlanceMain.livecache.get(app(), "WEATHER_TEMP"));
            assertEquals("30", GlanceMain.livecache.get(app(), "WEATHER_LOW"));
        }
    }

    /**
     * With no override location, the GPS last known fix supplies lat and lon. With the forecast
     * provider, the second request is the daily forecast with cnt=1. With no temperature setting,
     * the test expects 20, 25 and -1 unconverted.
     */
    @Test
    public void providerChoiceLocationAndUnits() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(51.5);
        l.setLongitude(-0.12);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        prefs().putString("setting_wprovider", "OpenWeatherMap (forecast)").commit();
        try (WebServer web = new WebServer().route("/weather?", 200, OWM_NOW).route("/forecast/daily?", 200, OWM_DAY).asProxy()) {
            runWeather(false);
            assertTrue(web.requests().get(1), web.requests().get(1).startsWith(
                    "GET http://api.openweathermap.org/data/2.5/forecast/daily?lat=51.5&lon=-0.12&units=metric&cnt=1"));
            assertEquals("20\u00b0 Clouds", lastSent("w"));
            assertEquals("25|-1", lastSent("x"));
            // For Forecast.IO with key K2, the test expects no new request to reach the local
            // server (still two in total). It also expects an UnknownHostException for
            // api.forecast.io logged under GlanceMain, no watch message, and the cached
            // temperature kept.
            prefs().putString("setting_wprovider", "Forecast.IO").putString("setting_w_api_key", "K2").commit();
            clearWatch();
            // Log.isDebug is static, so it is reset in finally; a failing run then cannot leave
            // debug logging on for other tests.
            Log.isDebug = true;
            try {
                runWeather(true);
            } finally {
                Log.isDebug = false;
            }
            assertEquals(2, web.requests().size());
            assertTrue(ShadowLog.getLogsForTag("GlanceMain").stream().anyMatch(i -> i.msg.contains("UnknownHostException: api.forecast.io")));
            assertTrue(watchMessages().isEmpty());
            assertEquals("20", GlanceMain.livecache.get(app(), "WEATHER_TEMP"));
        }
    }

    static void runCalendar() {
        Robolectric.buildService(GlanceCalendarUpdateService.class).create().get().onHandleIntent(new Intent());
    }

    static String cached(String key) {
        return GlanceMain.livecache.get(app(), key);
    }

    /**
     * Calendar 3 is not in setting_calwhichcals "1,2", so Gym is skipped even though it starts
     * first, at now + h/2. The cached pair is Lunch and Dinner. The sent "c" holds Lunch's title
     * and its start formatted from "%H:%M on %d", which the test matches with "HH:mm 'on' dd". The
     * alarm fires at Lunch's start.
     */
    @Test
    public void calendarRunCachesTheNextEventsSendsTheFirstAndSetsTheAlarm() throws Exception {
        Calendars cal = new Calendars().event(1, "Lunch", now + h, now + 2 * h, 0).event(3, "Gym", now + h / 2, now + 3 * h, 0)
                .event(2, "Dinner", now + 3 * h, now + 4 * h, 0).event(1, "Film", now + 5 * h, now + 6 * h, 0).register();
        prefs().putString("setting_calwhichcals", "1,2").commit();
        useFace(1, 2, "%H:%M on %d");
        runCalendar();
        assertEquals(Arrays.asList("" + (now + h), "Lunch", "" + (now + 3 * h), "Dinner"),
                Arrays.asList(cached("T_CAL_E1START"), cached("T_CAL_E1TITLE"), cached("T_CAL_E2START"), cached("T_CAL_E2TITLE")));
        assertEquals("Lunch|" + new java.text.SimpleDateFormat("HH:mm 'on' dd").format(new Date(now + h)), lastSent("c"));
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertEquals(now + h, a.getTriggerAtMs());
        assertEquals(GlanceCalendarUpdateService.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        // With no instances left, the run is expected to cancel the alarm, store an empty title
        // and send no "c".
        cal.instances.clear();
        clearWatch();
        runCalendar();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("", cached("T_CAL_E1TITLE"));
        assertNull(lastSent("c"));
    }

    @Test
    public void pastAllDayAndBadlyTimedEvents() throws Exception {
        // now counts from the UTC epoch, so midnight is the start of the current UTC day. For
        // example, at 15:00 UTC midnight equals now - 15h, and the all-day event lasts until the
        // next UTC midnight.
        long midnight = now - now % (24 * h);
        // No calendar filter is set here, so calendar 3 counts. Gone has already ended and Bad
        // begin has a string start, so both are dropped. Bad end keeps its numeric start.
        new Calendars().event(1, "Gone", now - 3 * h, now - 2 * h, 0).event(2, "All day", midnight, midnight + 24 * h, 1)
                .event(2, "Bad begin", "soon", now + h / 3, 0).event(3, "Bad end", now + h / 2, "later", 0).register();
        runCalendar();
        // The all-day event began at midnight but has not ended, so it comes first.
        assertEquals(Arrays.asList("" + midnight, "All day", "" + (now + h / 2), "Bad end"),
                Arrays.asList(cached("T_CAL_E1START"), cached("T_CAL_E1TITLE"), cached("T_CAL_E2START"), cached("T_CAL_E2TITLE")));
        assertTrue(lastSent("c").startsWith("All day|"));
        // The alarm is the earlier of Bad end's start and the all-day event's end. now + h/2 is
        // earlier unless the test runs within half an hour of UTC midnight.
        assertEquals(Math.min(now + h / 2, midnight + 24 * h), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void watchAsksForTheUnchangedWeatherAndCalendarEventN() throws Exception {
        new Calendars().event(1, "Lunch", now + h, now + 2 * h, 0).event(1, "Film", now + 5 * h, now + 6 * h, 0).register();
        prefs().putString("setting_overrideloc", "London").commit();
        try (WebServer web = new WebServer().route("/weather?", 200, OWM_NOW).route("/forecast/daily?", 200, OWM_DAY).asProxy()) {
            runWeather(false);
            clearWatch();
            // A Pebble app message with keys 4 and 5 each set to 1. The main looper must be idled
            // so that the broadcast is delivered and a service is started; the test then runs that
            // service's intent.
            app().sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", GlanceMain.myUUID)
                    .putExtra("msg_data", "[{key:4,type:uint,value:1},{key:5,type:uint,value:1}]"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent asked = shadowOf(app()).getNextStartedService();
            // The started intent is run directly, as in runWeather. The test expects the unchanged
            // weather to be resent and "c" to hold Film, the second event, even though the
            // calendar service is never run in this test.
            Robolectric.buildService(GlanceWeatherService.class, asked).create().get().onHandleIntent(asked);
            assertEquals("20\u00b0 Clouds", lastSent("w"));
            assertEquals("25|-1", lastSent("x"));
            assertTrue(lastSent("c").startsWith("Film|"));
        }
    }
}
