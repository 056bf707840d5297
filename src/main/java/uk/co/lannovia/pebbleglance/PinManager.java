/*
 * Stores, schedules and runs user-defined timeline pins, and provides the settings screen for
 * editing them. The pin list is kept as one JSON string in shared preferences. savePinList writes
 * that string and arms a single alarm for the enabled pin with the smallest next time, and
 * loadPinList reads it back. executePin takes a pin id from an intent and starts a background task
 * that fetches train, stock, RSS or JSON content and sends it through addPinNow and addPin. It
 * then advances that pin's next time and saves, which arms the following alarm. The activity
 * builds one nested preference screen per pin, and after every change its listeners edit the
 * shared in-memory list, recompute next and save.
 */
package uk.co.lannovia.pebbleglance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The static members need only a Context, so they can run outside the activity; the instance
 * members build and serve the settings screen.
 */
public class PinManager extends PreferenceActivity {
    static String tag = "PinManager";
    /**
     * Intent action and extra key for pin alarms; setAlarm sets both and executePin reads the
     * extra.
     */
    public static String PIN_SCHEDULE = "PIN_SCHEDULE";
    public static String PIN_ID = "PIN_ID";
    /**
     * Loaded in onCreate and shared by every listener, which mutate its items and then save the
     * whole list.
     */
    ArrayList<PinItem> pinlist = null;
    /**
     * Used as both the entries and the stored values of the add-pin list; the chosen string
     * becomes the new pin's type, which executePin compares case-insensitively to choose the
     * sender.
     */
    private String[] pinTypes = {"UKTRAIN", "STOCKS", "RSS", "JSON"};
    /**
     * Shown and compared when no timeline token is cached; the test button refuses to run while
     * the cached token equals it.
     */
    String NoToken = "No Token";
    /**
     * Returns the hint for a pin's Configuration field; the first three types match by substring
     * and STOCKS by case-insensitive equality, and any other type gets an empty hint.
     */
    private String getPinHelpText(String type) {
        String help=""; // default is no help
        if(type.contains("RSS"))
            help = "Provide RSS URL. Pin will contain first item.";
        else if(type.contains("JSON"))
            help = "Provide JSON URL. Pin will contain title & contents";
        else if(type.contains("UKTRAIN"))
            help = "Provide FROM,TO in 3 letter train codes, e.g. WAT,RDG";
        else if(type.equalsIgnoreCase("STOCKS"))
            help = "Provide comma separated company codes, e.g. GOOG,IBM";
            return help;
    }
    /**
     * Gson turns each item into its own JSON string, which is stored as a string element, giving
     * {"items":["{...}",...]} under the pinstore key; loadPinList depends on this shape and reads
     * elements with getString. Scheduling runs even when building the JSON fails, so the alarm
     * always follows the in-memory list.
     */
    static void savePinList(Context c, ArrayList<PinItem> pinlist) {
        try {
            JSONObject jso = new JSONObject();
            JSONArray items = new JSONArray();
            Gson gson = new Gson();
            for (int i = 0; i < pinlist.size(); i++) {
                items.put(gson.toJson(pinlist.get(i)));
            }
            jso.put("items", items);
            SharedPreferences sp = GlanceMain.getSharedPreferences(c);
            sp.edit()
                    .putString(c.getString(R.string.pinstore), jso.toString())
                    .apply();
            pinlog(tag, "savePinList - " + jso.toString());
        } catch (JSONException ex) {
            pinlog(tag, "savePinList - unable to save " + ex);
        }
        pinlog(tag, "savePinList - scheduling next pin alarm");
        scheduleNextPin(c,pinlist);
    }

    /**
     * Returns an empty list when nothing is stored or the stored text is blank, but null when the
     * stored text can't be parsed, so callers can tell "no pins" apart from an unreadable store.
     */
    static ArrayList<PinItem> loadPinList(Context c) {
        ArrayList<PinItem> list = null;
        SharedPreferences sp = GlanceMain.getSharedPreferences(c);
        String pinlist_str = sp.getString(c.getString(R.string.pinstore), null);
        pinlog(tag, "Loading pin list " + pinlist_str);
        if (pinlist_str == null || pinlist_str.trim().equals("")) {
            pinlog(tag, "No Pinlist - Using BLANK PinList");
            list = new ArrayList<>();
        } else {
            // Each loaded item gets the currently cached timeline token, replacing any token
            // stored with it, so a refreshed token reaches every pin on the next load; the default
            // is an empty string.
            String token = GlanceMain.getSharedPreferences(c).getString(c.getString(R.string.cache_timelinetoken), "");
            if (pinlist_str != null) {
                try {
                    JSONObject jso = new JSONObject(pinlist_str);
                    JSONArray pinlist_jsa = jso.getJSONArray("items");
                    list = new ArrayList<>();
                    for (int i = 0; i < pinlist_jsa.length(); i++) {
                        PinItem p = PinItem.fromJson(pinlist_jsa.getString(i));
                        p.token = token; // set the timeline token from preferences
                        list.add(p);
                    }
                } catch (Exception ex) {
                    pinlog(tag, "PinManager unable to convert from string to pinitem list" + ex);
                    list = null;
                }
            }
        }
        return list;
    }

    /**
     * Every pin uses request code 0 and the same action, so at most one pin alarm exists at a
     * time: a new call replaces the pending one, and FLAG_UPDATE_CURRENT swaps in the new PIN_ID
     * extra.
     */
    public static void setAlarm(Context context,String id,long when) {
        Intent i = new Intent(context,GlanceService.class);
        i.setAction(PIN_SCHEDULE);
        i.putExtra(PIN_ID, id);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // set the alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pinlog(tag,"Setting pin alarm for id "+id+" @ "+new java.util.Date(when));
        // Before KitKat, set() fires at the exact time; from KitKat on it may be batched, so
        // setExact keeps pins on schedule.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }
    /**
     * Boundary check for a daily pin at 10:30: at 10:29 the result is today at 10:30, while at
     * 10:30 setNext forces the seconds to 30, which is after start, so the result is tomorrow at
     * 10:30.
     */
    public static void test_setNext_all() {
        test_setNext(10,29,10,30,0,0,0);
        test_setNext(10,30,10,30,0,0,0);
    }
    /**
     * Builds a throwaway pin, sets today's clock to the given hour and minute, and logs the next
     * time that setNext computes; nothing is saved or scheduled.
     */
    public static void test_setNext(int now_h, int now_m ,int start_h,int start_m,int end_h,int end_m,int freq) {
        PinItem p = new PinItem("TEST");
        Calendar time = Calendar.getInstance();
        Calendar result = Calendar.getInstance();
        p.start_h = start_h;
        p.start_m = start_m;
        p.end_h = end_h;
        p.end_m = end_m;
        p.freq = freq;
        time.set(Calendar.HOUR_OF_DAY, now_h);
        time.set(Calendar.MINUTE, now_m);
        setNext(p,time);
        result.setTimeInMillis(p.next);
        pinlog(tag, "test "+ now_h + ":" + now_m + " " + p + " " + result);

    }
    public static void setNext(PinItem item) {
        setNext(item,null);
    }

    /**
     * Computes the pin's next run in epoch millis from the clock (or the supplied calendar) and
     * the pin's start, end and freq, and stores it in item.next. Start and end are always set on
     * the current day, not on the supplied calendar's day, and a supplied calendar is modified in
     * place.
     */
    public static void setNext(PinItem item, Calendar time) {
        long old = item.next;
        Calendar now = Calendar.getInstance();
        if(time!=null)
            now = time;
        // Forcing the seconds to 30 makes a run at exactly the start minute count as after start,
        // so a daily pin executed at its own time moves to the next day rather than to the same
        // minute again.
        now.set(Calendar.SECOND, 30);

        // next begins at now's minute with zero seconds and is then moved; now itself is kept
        // unchanged for the comparisons.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.SECOND, 0);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, item.start_h);
        start.set(Calendar.MINUTE, item.start_m);
        start.set(Calendar.SECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, item.end_h);
        end.set(Calendar.MINUTE, item.end_m);
        end.set(Calendar.SECOND, 0);
        // Daily mode: one run at the start time, today if it is still ahead, otherwise tomorrow.
        if(item.freq==0) {
            if(now.after(start)) {
                next.set(Calendar.HOUR_OF_DAY, item.start_h);
                next.set(Calendar.MINUTE, item.start_m);
                next.add(Calendar.DAY_OF_MONTH, 1);
                item.next = next.getTimeInMillis();
            }
            else {
                next.set(Calendar.HOUR_OF_DAY, item.start_h);
                next.set(Calendar.MINUTE, item.start_m);
                item.next = next.getTimeInMillis();
            }
        }
        else { // repeat
            // Example with start 12:00, end 15:00 and freq 10: 13:05 gives 13:15, 11:00 gives 12:00
            // today, and 14:55 gives 15:05, which is not before end, so the result is tomorrow 12:00.
            next.add(Calendar.MINUTE, item.freq);
            if(next.after(start) && next.before(end)) {
                item.next = next.getTimeInMillis();
            }
            else {
                // Still before end but not after start means next falls before today's window, so
                // the first run is today's start; for example, 11:00 with freq 10 and start 12:00
                // gives 12:00.
                if(next.before(end)) {
                    next.set(Calendar.HOUR_OF_DAY, item.start_h);
                    next.set(Calendar.MINUTE, item.start_m);
                    item.next = next.getTimeInMillis();
                }
                else { // tomorrow's start; next may already be past midnight
                    next.set(Calendar.HOUR_OF_DAY, item.start_h);
                    next.set(Calendar.MINUTE, item.start_m);
                    // When now is 23:55 and freq is 10, next is already 00:05 tomorrow, and
                    // setting the start hour gives tomorrow at 12:00, so no day is added; a day is
                    // added only when next is still on today's date.
                    if(next.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                        next.add(Calendar.DAY_OF_MONTH,1);
                    item.next = next.getTimeInMillis();
                }
            }
        }
        pinlog(tag,"setNext "+item.id+" old="+old+" new="+item.next);
    }
    /**
     * Picks the enabled pin with the smallest next. On a tie the earlier pin in list order wins.
     * If no pin is enabled, the armed pin alarm is cancelled.
     */
    public static void scheduleNextPin(Context c, ArrayList<PinItem> pinlist) {
        long now = Calendar.getInstance().getTimeInMillis();
        PinItem soonest = null;
        for(PinItem p: pinlist) {
            if(p.enabled) {
                if(soonest == null)
                    soonest = p;
                else {
                    if( p.next<soonest.next)
                        soonest = p;
                }
            }
        }
        // The cancel call rebuilds the same PendingIntent without the extra; PendingIntent
        // matching ignores extras, so it finds the one that setAlarm registered and disarms it.
        if(soonest!=null)
            setAlarm(c,soonest.id,soonest.next);
        else
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(c, 0,
                    new Intent(c, GlanceService.class).setAction(PIN_SCHEDULE), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void executePin(final Context c, Intent intent) {
        // Loads its own copy of the list from preferences rather than using the activity's list,
        // and matches pins by id; if no pin matches, nothing is sent, saved or rescheduled.
        String id = intent.getStringExtra(PinManager.PIN_ID);
        pinlog(tag,"execute Pin " + id);
        ArrayList<PinItem> list = loadPinList(c);
        for(final PinItem p: list) {
            if(p.id.equals(id)) {

                // The fetch and send run on a background thread because Android forbids network
                // access on the main thread; the type decides which sender runs, and an unknown
                // type sends nothing.
                AsyncTask<PinItem, Void, Void> t = new AsyncTask<PinItem, Void, Void>() {
                    @Override
                    protected Void doInBackground(PinItem... params) {
                        PinItem p = params[0];
                        if(p.type.equalsIgnoreCase("UKTRAIN"))
                            PinManager.sendTrainPin(c,p);
                        if(p.type.equalsIgnoreCase("STOCKS"))
                            PinManager.sendStocksPin(c,p);
                        if(p.type.equalsIgnoreCase("RSS"))
                            PinManager.sendRSSPin(c,p);
                        if(p.type.equalsIgnoreCase("JSON"))
                            PinManager.sendJSONPin(c,p);

                        return null;
                    }

                };
                t.execute(p);
                // These steps run as soon as the task is started, without waiting for the send to
                // finish: next is advanced from the current clock, and the save re-arms the alarm
                // for the soonest enabled pin.
                GlanceMain.sendTrackerEvent(c, "PIN", "EXECUTE", p.type,0L);
                Log.d(tag,p.id + " next=" + p.next);
                setNext(p);
                Log.d(tag,p.id+" updated next="+p.next);
                savePinList(c,list);
            }
        }
    }

    /**
     * Every pin whose next time has passed gets a fresh one, whether enabled or not, and pins with
     * a future next keep it; the final save arms the alarm for the soonest enabled pin.
     */
    static void startPinManager(Context c) {
        pinlog(tag, "Starting PinManager");
        ArrayList<PinItem> list = loadPinList(c);
        long now = Calendar.getInstance().getTimeInMillis();
        // move any next time that is already in the past into the future
        for(PinItem p: list) {
            if(p.next<now)
                setNext(p);
        }
        savePinList(c,list);
    }

    /**
     * Builds three sample pins in memory without touching preferences: two daily train pins at
     * 13:40 and 13:45, and a stock pin every 10 minutes from 12:00 to 15:00.
     */
    static ArrayList<PinItem> loadPinList_Test() {
        ArrayList<PinItem> list = new ArrayList<>();

        PinItem a = new PinItem("UKTRAIN");
        a.config = "WAL,WAT";
        a.enabled=true;
        a.freq = 0;
        a.start_h = 13;
        a.start_m = 40;
        setNext(a);
        list.add(a);

        PinItem b = new PinItem("UKTRAIN");
        b.config = "WAT,WAL";
        b.enabled=true;
        b.freq = 0;
        b.start_h = 13;
        b.start_m = 45;
        setNext(b);
        list.add(b);

        PinItem c = new PinItem("STOCKS");
        c.config = "GOOG,EURUSD=X";
        c.enabled = true;
        c.freq = 10;
        c.start_h = 12;
        c.start_m = 0;
        c.end_h = 15;
        c.end_m = 0;
        setNext(c);
        list.add(c);

        return list;
    }

    /**
     * Pads a single digit for time summaries: 7 gives "07" and 12 gives "12".
     */
    public String zeroPadded(int i) {
        return i>=10 ? ""+i : "0"+i;
    }
    /**
     * Builds the whole settings screen in code: a read-only token entry, the pin offset, the
     * add-pin list and one nested screen per stored pin, all working on the pinlist field.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pinlog(tag, "Loading PinManager Activity");
        pinlist = loadPinList(getApplicationContext());

        // this is the preferences screen - createPreferenceScreen means we can add to it dynamically
        PreferenceManager pm = getPreferenceManager();
        PreferenceScreen ps = pm.createPreferenceScreen(this);

        // ps can be null, so nullcheck for it
        if (ps == null)
            Log.d(tag, "PreferenceScreen was null");
        else {
            // Timeline Token
            Preference token = new Preference(this);
            String t = GlanceMain.getSharedPreferences(this).getString(getString(R.string.cache_timelinetoken), NoToken);
            token.setTitle("Timeline Token");
            // setIcon exists only from Honeycomb on, so older devices show the summary text alone.
            if(t.equals(NoToken) && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                token.setIcon(android.R.drawable.ic_dialog_alert);
            token.setSummary(t);
            ps.addPreference(token);

            // Offset is stored in prefs, and used by addPinNow() to shift the pin time into the future
            EditTextPreference offset = new EditTextPreference(this);
            offset.setTitle("Pin Insert Offset (mins)");
            offset.setDialogTitle("Add pin n minutes into the future");
            offset.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            String o = GlanceMain.getSharedPreferences(this).getString("setting_pinoffset", "0");
            offset.setSummary("" + o);
            // Because a key is set and the listener returns true, the preference framework stores
            // the typed value itself; the listener only refreshes the summary.
            offset.setKey("setting_pinoffset");
            offset.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary("" + newValue);
                    return true;
                }
            });
            ps.addPreference(offset);

            // List allowing the user to add a new pin
            // Choosing a new pin type will add it to the array and fire the change listener which will create a new pref screen entry

            ListPreference add = new ListPreference(this);
            add.setTitle("Add a new Pin");
            add.setEntries(pinTypes);
            add.setEntryValues(pinTypes);
            add.setOnPreferenceChangeListener(new PinListAddPreferenceChangeListener(this, ps));
            ps.addPreference(add);

            // List all the existing Pins
            // Need to track parents titled for summary roll up

            for (PinItem p : pinlist) {
                // Each pin's screen gets the shared list and the root screen, so its listeners can
                // save the whole list and its delete entry can remove the screen from the root.
                PreferenceScreen p_ps = createPrefScreenFromPinItem(this, p, pinlist, ps);
                ps.addPreference(p_ps);
            }
        }
        setPreferenceScreen(ps);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add("Pin Log");
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getApplicationContext(),LogActivity.class);
                i.putExtra(LogActivity.LOGNAME, LogActivity.PINLOG); // specify which log Activity
                startActivity(i);
                return true;
            }

        };
        mi.setOnMenuItemClickListener(listener);
        return true;
    }
    /**
     * Builds the nested screen for one pin. The listeners route edits by preference title
     * (Enabled, Configuration and Frequency in PinItemPrefChangeListener; Start in timePrefClick),
     * so renaming a title changes which field an edit updates.
     */
    private PreferenceScreen createPrefScreenFromPinItem(PinManager pinManager, PinItem p,ArrayList<PinItem> list, PreferenceScreen parent) {
        // create new screen for this preference
        PreferenceManager pm = getPreferenceManager();
        PreferenceScreen p_ps = pm.createPreferenceScreen(this);
        p_ps.setTitle(p.type);


        // Enabled / Disabled
        CheckBoxPreference enabled = new CheckBoxPreference(this);
        enabled.setTitle("Enabled");
        enabled.setChecked(p.enabled);
        enabled.setOnPreferenceChangeListener(new PinItemPrefChangeListener(p,list));
        p_ps.addPreference(enabled);

        // Start Time
        {
            // Start and end share one listener class, which picks the pair of fields to edit from
            // whether the clicked title contains Start.
            Preference starttime = new Preference(this);
            starttime.setOnPreferenceClickListener(new timePrefClick(this,list,p));
            starttime.setTitle("Start Time");
            starttime.setSummary(zeroPadded(p.start_h)+":"+zeroPadded(p.start_m));
            p_ps.addPreference(starttime);
        }

        // End Time
        {
            Preference endtime = new Preference(this);
            endtime.setOnPreferenceClickListener(new timePrefClick(this,list,p));
            endtime.setTitle("End Time");
            endtime.setSummary(zeroPadded(p.end_h)+":"+zeroPadded(p.end_m));
            p_ps.addPreference(endtime);
        }
        // frequency
        EditTextPreference freq = new EditTextPreference(this);
        freq.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        freq.setTitle("Frequency (0 for no repeat)");
        // setText fills the edit dialog with the current value, while setSummary shows it in the
        // list.
        freq.setText(""+p.freq);
        freq.setSummary(""+p.freq);
        freq.setOnPreferenceChangeListener(new PinItemPrefChangeListener(p, list));
        p_ps.addPreference(freq);

        // Configuration - "From,To" or "SYM1,SYM2,SYM3"
        EditTextPreference config = new EditTextPreference(this);
        config.setTitle("Configuration");
        config.getEditText().setHint(getPinHelpText(p.type));
        config.setSummary(p.config);
        config.setText(p.config);
        config.setOnPreferenceChangeListener(new PinItemPrefChangeListener(p, list));
        p_ps.addPreference(config);

        // test now button
        Preference test = new Preference(this);
        test.setTitle("Test");
        test.setSummary("Test execute this pin");
        // The pin's own screen goes third and the root screen fourth, and the listeners store them
        // as ps and p_ps in that order.
        test.setOnPreferenceClickListener(new testPrefClickListener(p, list, p_ps, parent));
        p_ps.addPreference(test);

        // delete button
        Preference del = new Preference(this);
        del.setTitle("Delete");
        del.setSummary("Delete this pin");
        del.setOnPreferenceClickListener(new delPrefClickListener(p, list, p_ps, parent));
        p_ps.addPreference(del);

        // constructed a new screen - now update the summary for the screen
        p_ps.setSummary(p.getSummary());
        return p_ps;
    }
    /**
     * Searches depth-first, by identity, for the group that directly contains the preference, and
     * returns null when it isn't under root. Listeners use it to find the pin's own screen and
     * refresh that screen's summary.
     */
    private PreferenceGroup getParent(PreferenceGroup root, Preference preference) {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            final Preference p = root.getPreference(i);
            if (p == preference)
                return root;
            if (PreferenceGroup.class.isInstance(p)) {
                final PreferenceGroup parent = getParent((PreferenceGroup)p, preference);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop reports are paired in onStart and onStop so that analytics covers the
        // period the activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    // Code for processing user defined pins
    // Accesses the Pebble Timeline API

    public static int ex_count=0;


    /**
     * Sends a pin timed at the current clock plus the stored offset in minutes, formatted in UTC
     * to the minute. A non-numeric offset falls back to 0; an offset of 15 moves the time 900000
     * ms ahead.
     */
    public static void addPinNow(Context c, String token,String id, String title,String body) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);

        String o = GlanceMain.getSharedPreferences(c).getString("setting_pinoffset", "0");
        int offset = 0;
        try {
            Log.d(tag,"addPinNow offset "+o);
            offset = Integer.parseInt(o);
        } catch (NumberFormatException e) {
            Log.d(tag, "Unable to parse pin offset "+o);
        }

        long now = new java.util.Date().getTime();

        now+=offset*60*1000; // shift by the offset in minutes
        String nowAsISO = df.format(new java.util.Date(now));
        addPin(token, nowAsISO, id, title, body);
    }
    /**
     * Sends one PUT whose URL path and JSON body both carry the id, so repeated sends with the
     * same id go to the same resource path. Every exception is only logged, and the connection
     * manager is shut down in every case.
     */
    public static void addPin(String token, String time, String id, String title,String body) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPut httpPut = new HttpPut("https://timeline-api.getpebble.com/v1/user/pins/"+id);
        JSONObject jso = new JSONObject();
        try {
            jso.put("id",id);
            jso.put("time",time);
            JSONObject layout = new JSONObject();
            layout.put("type", "genericPin");
            layout.put("title", title);
            layout.put("body", body);
            jso.put("layout", layout);
            httpPut.setHeader("Content-Type", "application/json");
            httpPut.setHeader("X-User-Token", token);
            httpPut.setEntity(new StringEntity(jso.toString()));
            pinlog(tag,"addPin, send "+jso.toString());
            HttpResponse response = httpclient.execute(httpPut);
            // The rate-limit header is optional; "--" is logged when the response lacks it.
            org.apache.http.Header[] headers = response.getHeaders("x-ratelimit-percent");
            String ratelimit="--";
            if(headers!=null && headers.length!=0) {
                ratelimit = headers[0].getValue();
            }
            String content = GlanceMain.readIt(response.getEntity().getContent(), 500);
            pinlog(tag, "addPin, response:" + response.getStatusLine().getStatusCode() + " ratelimit%:" + ratelimit+" "+content);
            response.getStatusLine().getStatusCode();

        } catch(Exception ex) {
            pinlog(tag, "addPin "+ex.toString());
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
    /**
     * Expects config as exactly two comma-separated codes; "WAT,RDG" gives WAT as the from station
     * and RDG as the to station. Any other count, or a from code not three characters long,
     * becomes an error message that is still sent as the pin body, so it shows on the watch.
     */
    public static void sendTrainPin(Context c,PinItem p) {
        String token = p.token;
        String config = p.config;
        StringBuffer out_sb = new StringBuffer();
        String s[] = config.split(",");
        if(s.length!=2) {
            out_sb.append("Incorrect config ("+config+"). Please set in Pin Manager to Station,Station using three letter station codes. e.g. WAT,RDG");

        }
        else {
            String fromStation = s[0].trim();
            String toStation = s[1].trim();
            if(fromStation.length()!=3) {
                out_sb.append("Incorrect station format\nPlease set in Pin Manager in Glance on phone\n");
            } else {
                String out = GlanceMain.getTrainData(fromStation, toStation,true); // true  = HTML output
                out_sb.append(out);
            }
        }
        addPinNow(c,token,p.id,"Trains",out_sb.toString());
    }
    /**
     * Removes all spaces and uppercases the symbols, so " goog, ibm " becomes "GOOG,IBM"; a blank
     * config falls back to a fixed default list.
     */
    public static void sendStocksPin(Context c,PinItem p) {
        Log.d(tag,"sendStocksPin - " + p.id);
        String instruments = p.config;
        instruments = instruments.trim().replace(" ", "").toUpperCase();
        if(instruments.trim().equals(""))
            instruments = "GOOG,AAPL,GBPUSD=X,JPM,CS"; // default if empty config

        String data = GlanceMain.getStockData(null, instruments);
        addPinNow(c, p.token, p.id, "Stocks", data);
    }
    /**
     * Sends only the first feed item, with its title as the pin title and its description cut to
     * 200 characters. Each caught failure kind becomes its own short body text, so a pin is still
     * sent.
     */
    public static void sendRSSPin(Context c,PinItem p) {
        String my_url = p.config;
        String title = "RSS";
        String content = "";
        if (my_url != null && !my_url.isEmpty()) {
            try {
                URL url = new URL(my_url);
                RssFeed feed = RssReader.read(url);
                ArrayList<RssItem> rssItems = feed.getRssItems();
                if (rssItems.isEmpty())
                    content = "No Items";
                else {
                    RssItem r = rssItems.get(0); // first item
                    title = r.getTitle();
                    content = r.getDescription();
                    if (content == null)
                        content = "No content";
                    else if (content.length() > 200)
                        content = content.substring(0, 200);
                }
            } catch (MalformedURLException e) {
                pinlog(tag, "RSS Bad URL " + Log.getStackTraceString(e));
                content = "Bad URL";
            } catch (SAXException e) {
                pinlog(tag, "RSS Bad XML " + Log.getStackTraceString(e));
                content = "Bad XML";
            } catch (IOException e) {
                pinlog(tag, "RSS Exception " + Log.getStackTraceString(e));
                content = "Couldn't get RSS Feed";
            }
        } else content = "Empty URL";
        addPinNow(c, p.token, p.id, title, content);
    }
    private static void sendTidePin(Context c,PinItem p) {
        String my_tide_place = p.config;
        String url = "http://www.tide-forecast.com/locations/"+my_tide_place+"/tides/latest";
        try {
            Document doc = Jsoup.connect(url).get();
            Elements data = doc.select("");
        } catch (IOException ex) {
            pinlog(tag, "Tide - unable to download url " + Log.getStackTraceString(ex));
        }

    }
    /**
     * Downloads config as a URL and expects a JSON object with title and content strings;
     * {"title":"A","content":"B"} gives title A and body B. A missing title keeps "JSON", while
     * missing content, an empty body, a failed download or a failed parse each become a short body
     * text.
     */
    private static void sendJSONPin(Context c, PinItem p) {
        String my_url = p.config;
        String title = "JSON";
        String content = "";
        if (my_url != null && !my_url.isEmpty()) {
            try {
                String body = GlanceMain.downloadUrl(my_url); // will throw IOException is network issue
                if (body != null && !body.isEmpty()) {
                    JSONObject jso = new JSONObject(body);  // will throw JSONException if not JSON
                    String jso_title = jso.optString("title");
                    if (jso_title==null || jso_title.isEmpty())
                        pinlog(tag, "JSON - title was empty / missing "+jso);
                    else
                        title = jso_title;
                    String jso_content = jso.optString("content");
                    if (jso_content==null || jso_content.isEmpty()) {
                        content = "Empty / missing content";
                        pinlog(tag,"JSON - content was empty / missing "+jso);
                    }
                    else
                        content = jso_content;
                } else {
                    pinlog(tag, "JSON - body was empty " + body);
                    content = "Empty HTTP response";
                }
            } catch (IOException e) {
                content = "Unable to download URL";
                pinlog(tag, "JSON - unable to download url " + Log.getStackTraceString(e));
            } catch (JSONException e) {
                content = "Bad JSON in response";
                pinlog(tag, "JSON - bad JSON " + Log.getStackTraceString(e));
            }
        } else {
            content = "Empty URL";
            pinlog(tag,"JSON - empty URL");
        }
        addPinNow(c, p.token, p.id, title, content);
    }
    /**
     * Writes each message both to logcat and to an SLF4J logger named pinlog.
     */
    public static void pinlog(String tag,String msg) {
        Log.d(tag,msg);
        Logger myLog = LoggerFactory.getLogger("pinlog");
        myLog.debug(msg);
    }
    /**
     * Runs the pin at once through executePin, but only when a timeline token is cached;
     * executePin loads the pin from preferences by id, so the run uses the last saved settings.
     */
    private class testPrefClickListener implements Preference.OnPreferenceClickListener {
        PinItem item;
        ArrayList<PinItem> list;
        PreferenceScreen ps, p_ps;
        public testPrefClickListener(PinItem p, ArrayList<PinItem> l, PreferenceScreen ps,PreferenceScreen p_ps) {
            this.item = p;
            this.list = l;
            this.ps = ps;
            this.p_ps = p_ps;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String t = GlanceMain.getSharedPreferences(getApplicationContext()).getString(getString(R.string.cache_timelinetoken), NoToken);
            if (t.equals(NoToken))
                Toast.makeText(getBaseContext(), "No Timeline Token. Please restart Glance on Pebble to capture", Toast.LENGTH_SHORT).show();
            else {
                // Only PIN_ID is set, since executePin reads nothing else from the intent.
                Intent i = new Intent();
                i.putExtra(PinManager.PIN_ID, item.id);
                PinManager.executePin(getApplicationContext(), i);
                Toast.makeText(getBaseContext(), "Executing Pin. Check your watch timeline or the Pinlog for details", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Here ps holds the pin's own screen and p_ps the root screen, in the order
     * createPrefScreenFromPinItem passes them.
     */
    private class delPrefClickListener implements Preference.OnPreferenceClickListener {
        PinItem item;
        ArrayList<PinItem> list;
        PreferenceScreen ps, p_ps;
        public delPrefClickListener(PinItem p, ArrayList<PinItem> l, PreferenceScreen ps,PreferenceScreen p_ps) {
            this.item = p;
            this.list = l;
            this.ps = ps;
            this.p_ps = p_ps;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The sub-screen is removed from the root and its open dialog closed first; then the
            // item leaves the shared list, and the save re-arms the alarm without it.
            p_ps.removePreference(ps); // remove the sub-screen
            ps.getDialog().dismiss(); // try to force dismiss the dialog
            list.remove(item);
            savePinList(getApplicationContext(),list);
            return false;
        }
    }

    /**
     * Handles a pick from the add-pin list: the picked type string creates a new pin, which is
     * appended to the shared list, given its own screen and saved.
     */
    private class PinListAddPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        private final PreferenceScreen ps;
        PinManager pm;

        public PinListAddPreferenceChangeListener(PinManager pinmanager, PreferenceScreen preferenceScreen) {
            ps = preferenceScreen;
            pm = pinmanager;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            PinItem newpin = new PinItem((String) newValue);
            pinlist.add(newpin);
            PreferenceScreen p_ps = createPrefScreenFromPinItem(pm, newpin, pinlist, ps);
            ps.addPreference(p_ps);
            savePinList(getApplicationContext(), pinlist);
            GlanceMain.sendTrackerEvent(getApplicationContext(), "PIN", "ADD", (String) newValue, 0L);
            // Returning false stops the list from storing the picked value, so the list itself
            // keeps no selection.
            return false;
        }
    }

    /**
     * Applies an edit from a pin's Enabled, Configuration or Frequency entry, chosen by substring
     * of the title; any other title only recomputes next and saves.
     */
    public class PinItemPrefChangeListener implements Preference.OnPreferenceChangeListener {
        ArrayList<PinItem> myList;
        PinItem myItem;
        public PinItemPrefChangeListener(PinItem item,ArrayList<PinItem> list) {
            myList = list;
            myItem = item;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String title = preference.getTitle().toString(); // the preference's title, e.g. "Enabled"
            if (title.contains("Enabled")) {
                // The change listener runs before the checkbox stores its new state, so negating
                // the current state gives the new one.
                myItem.enabled = !((CheckBoxPreference) preference).isChecked(); // note this is OLD value
            }
            if (title.contains("Configuration")) {
                myItem.config = (String) newValue;
                preference.setSummary(myItem.config);
            }

            if (title.contains("Frequency")) {
                String freq = (String) newValue;
                try {
                    int f = Integer.parseInt(freq);
                    myItem.freq = f;
                } catch (NumberFormatException e) {
                    freq = "Bad Number";
                    myItem.freq = 0;
                }
                preference.setSummary(freq);
            }
            // next is recomputed after every edit so that the save below schedules from the new
            // settings.
            setNext(myItem);
            Log.d(tag, "onPChange " + title+" "+preference.getSummary());
            savePinList(getApplicationContext(),myList);
            PreferenceGroup ps = getParent(getPreferenceScreen(), preference);
            if (ps != null) {
                ps.setSummary(myItem.getSummary());
            }
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged(); // force refresh
            return true;
        }
    }

    /**
     * Opens a 24-hour time picker preset to the pin's current start or end and writes the picked
     * time back. Whether the title contains Start decides the pair of fields, both when the picker
     * opens and when the time is set.
     */
    class timePrefClick implements Preference.OnPreferenceClickListener, TimePickerDialog.OnTimeSetListener {
        Preference p; // save a reference to pref we're working on for the onTimeSet() callback
        Activity a;
        ArrayList<PinItem> myList;
        PinItem myItem;
        public timePrefClick(Activity act,ArrayList<PinItem> list, PinItem item) {
            a = act;
            myList = list;
            myItem = item;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            p = preference;
            int hour,min;
            // pick the start or end time from the pin
            if( p.getTitle().toString().contains("Start") ) {
                hour = myItem.start_h;
                min = myItem.start_m;
            }
            else {
                hour = myItem.end_h;
                min = myItem.end_m;
            }

            TimePickerDialog tpd = new TimePickerDialog(a, this, hour, min, true);
            tpd.show();
            return false;
        }
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // copy changes to pinitem and update the preferences summary string
            if( p.getTitle().toString().contains("Start") ) {
                myItem.start_h = hourOfDay;
                myItem.start_m = minute;
            }
            else {
                myItem.end_h = hourOfDay;
                myItem.end_m = minute;
            }
            p.setSummary(zeroPadded(hourOfDay) + ":" + zeroPadded(minute));
            // setNext runs before the save, so the stored next time and the armed alarm follow the
            // new window.
            setNext(myItem);

            PreferenceGroup ps = getParent(getPreferenceScreen(),p);
            if(ps!=null) {
                ps.setSummary(myItem.getSummary());
            }
            ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged(); // force refresh
            Log.d(tag,"onTimeSet id="+myItem.id+" "+hourOfDay+" "+minute+" "+myItem.next);
            savePinList(getApplicationContext(),myList);
        }
    }
}
