/*
 * Robolectric tests for the message presets and SMS favourites screens, the watch-app selector and
 * its install fallbacks, the installer list with its cached store data, the instructions pages,
 * the log viewer with the support report, and the media-button receiver list. Tests set up state
 * by committing preference strings, overriding version names reported by the package manager and
 * registering fakes, then build the activity under test so it reads that state during setup.
 * Dialog clicks are followed by draining the main looper so their listeners have run before
 * anything is asserted.
 */
package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannovia.pebbleglance.TestSupport.*;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.IActivityClientController;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class MessagesAppsLogsTest {

    /**
     * Runs after every test, failed ones included, so premium switched on by one test does not
     * carry into the next.
     */
    @After
    public void unpaid() throws Exception {
        setPremium(false);
    }

    /**
     * commit writes synchronously, so an activity built on the next line already reads the value.
     */
    static void put(String k, String v) {
        GlanceMain.getSharedPreferences(app()).edit().putString(k, v).commit();
    }

    /**
     * Runs every task queued on the main looper, such as the listener work posted by a dialog
     * button click.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overrides the version name the package manager reports for pkg; the tests below give the app
     * beta versions ("2.1beta", "2.1 Beta") and the Pebble app an old one ("1.3").
     */
    static void setVersion(String pkg, String v) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = v;
    }

    /**
     * Without premium, slot 8 is disabled and shows the unlock text while slots 1 and 2 stay
     * editable; each text change sends the lists at once.
     */
    @Test
    public void presetsShowLockAndSendOnChange() throws Exception {
        put("pref_msg1", "On my way");
        put("pref_msg8", "Late");
        put("smsfav_contact1", "Ann|0123");
        put("setting_smsfav_enabled", "On");
        PreferenceActivity a = Robolectric.buildActivity(MsgPresetsActivity.class).setup().get();
        assertEquals("On my way", a.findPreference("pref_msg1").getSummary());
        Preference p8 = a.findPreference("pref_msg8");
        assertFalse(p8.isEnabled());
        assertEquals("Purchase Premium to unlock", p8.getSummary());
        ((EditTextPreference) a.findPreference("pref_msg2")).setText("Yes");
        assertEquals("Yes", a.findPreference("pref_msg2").getSummary());
        // Each change sends the set presets with a '|' after every entry: msg1 and msg2 give "On
        // my way|Yes|", and the unset slots 3 to 7 add nothing.
        assertEquals("On my way|Yes|", lastSent("r"));
        // A preset change also sends the favourites under "v", built the same way from the stored
        // "Ann|0123".
        assertEquals("Ann|0123|", lastSent("v"));

        // Lock state is decided when the screen is built, so a fresh activity is needed after
        // premium changes.
        setPremium(true);
        a = Robolectric.buildActivity(MsgPresetsActivity.class).setup().get();
        assertTrue(a.findPreference("pref_msg8").isEnabled());
        assertEquals("Late", a.findPreference("pref_msg8").getSummary());
        ((EditTextPreference) a.findPreference("pref_msg20")).setText("Bye");
        // With premium, slots 8 and 20 join the list after 1 and 2, still skipping the unset slots
        // between them.
        assertEquals("On my way|Yes|Late|Bye|", lastSent("r"));
    }

    /**
     * Fake contacts provider: every query, whatever its URI or selection, returns one row whose
     * name contains the '|' separator.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            c.addRow(new Object[]{"Bo|b", "+44 7700"});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void favouritePickedFromContacts() {
        put("smsfav_contact2", "Ann|0123");
        put("setting_smsfav_enabled", "On");
        // Registering under the contacts authority makes the picked phone URI resolve to the fake
        // above.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        PreferenceActivity a = Robolectric.buildActivity(SMSFavouritesActivity.class).setup().get();
        Preference p4 = a.findPreference("smsfav_contact4");
        assertEquals("Not set", p4.getSummary());
        assertEquals("Ann|0123", a.findPreference("smsfav_contact2").getSummary());
        assertEquals("On", a.findPreference("setting_smsfav_enabled").getSummary());
        // Nothing is stored for the count, so its summary shows 5; slot 4 shows Not set for the
        // same reason.
        assertEquals("5", a.findPreference("setting_smsfav_number").getSummary());
        // Clicking an empty slot starts a pick for result on the phone-number table; the result
        // below carries a phone row URI.
        p4.performClick(a.getPreferenceScreen());
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_URI, pick.getData());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        // The '|' is dropped from the picked name, "Bo|b" becoming "Bob", so the stored
        // name|number value still splits into exactly two fields.
        assertEquals("Bob|+44 7700", GlanceMain.getSharedPreferences(app()).getString("smsfav_contact4", null));
        assertEquals("Bob|+44 7700", p4.getSummary());
    }

    /**
     * Download base that every install URL in the selector tests starts with.
     */
    static final String STUB = "https://downloads.example/wp-content/uploads/";

    /**
     * Calls the install button handler with a null view and returns the confirmation dialog it
     * showed.
     */
    AlertDialog install(GlanceAppSelector a) {
        a.installClicked(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A dialog button click posts its listener to the main looper, so idle() must run before any
     * started activity can be checked.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * With the Pebble Time (basalt) app present, choosing thumb 2 selects face index 1, and the
     * neutral button sends a view intent to that app for glancetw2.pbw under the 2.0 path.
     */
    @Test
    public void selectorShowsFacesAndInstallsThroughPebbleTime() {
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.getpebble.android.basalt", "com.getpebble.android.main.activity.MainActivity"));
        GlanceAppSelector a = Robolectric.buildActivity(GlanceAppSelector.class).setup().get();
        // Every face thumb must have loaded its image.
        for (int id : GlanceAppSelector.GlanceThumbIDs)
            assertNotNull(((ImageView) a.findViewById(id)).getDrawable());
        a.findViewById(R.id.glanceapplist_thumb2).performClick();
        assertEquals("Glance TextWatch", ((TextView) a.findViewById(R.id.glanceapplist_title)).getText().toString());
        assertEquals(GlanceAppSelector.GlanceAppDescr[1], ((TextView) a.findViewById(R.id.glanceapplist_descr)).getText().toString());
        AlertDialog d = install(a);
        assertEquals("Install latest Glance TextWatch to Pebble?", shadowOf(d).getMessage().toString());
        press(d, AlertDialog.BUTTON_NEUTRAL);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.getpebble.android.basalt", i.getComponent().getPackageName());
        assertEquals(STUB + "getapp.php/2.0/glancetw2.pbw", i.getDataString());
    }

    @Test
    public void selectorFallsBackToPebbleMainScreenThenToast() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws; that is what
        // drives the toast fallback at the end of this test.
        shadowOf(app()).checkActivities(true);
        // A beta app version puts beta/ and the version name into the download path, as asserted
        // below.
        setVersion(app().getPackageName(), "2.1beta");
        ComponentName main = new ComponentName("com.getpebble.android", "com.getpebble.android.main.activity.MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        // Lets the old Pebble app's main activity accept https views of octet-stream data, so the
        // fallback intent resolves while that package exists.
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addDataScheme("https");
        f.addDataType("application/octet-stream");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, f);
        // Pebble app version 1.3 produces the deprecation warning, but the negative button still
        // installs through that app's main screen.
        setVersion("com.getpebble.android", "1.3");
        GlanceAppSelector a = Robolectric.buildActivity(GlanceAppSelector.class).setup().get();
        AlertDialog d = install(a);
        assertEquals("Install for Pebble OS 1.x is deprecated. Please update to Pebble 2.x(BETA)", shadowOf(d).getMessage().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(main, i.getComponent());
        assertEquals(STUB + "beta/getapp.php/2.1beta/glance1.pbw", i.getDataString());

        // Once the Pebble app is gone the fallback resolves to nothing: no activity is recorded
        // and a toast reports the failure.
        shadowOf(app().getPackageManager()).removePackage("com.getpebble.android");
        press(install(a), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Unable to install Watchapp - please check your Pebble", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds one store entry in the shape the installer parses: description "d"+id, 42 hearts,
     * aplite and basalt supported, and chalk set by the flag.
     */
    static String item(String id, String title, boolean chalk) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"description\":\"d" + id + "\",\"hearts\":42,"
                + "\"compatibility\":{\"aplite\":{\"supported\":true},\"basalt\":{\"supported\":true},\"chalk\":{\"supported\":" + chalk + "}},"
                + "\"screenshot_images\":[{\"144x168\":\"http://images.example/s.png\"}]}";
    }

    /** The installer screen once its store download (on the AsyncTask's background thread) has failed. */
    static ListView installer() throws Exception {
        // Recording starts before the activity opens, so its store request is in the https list
        // checked below.
        recordHttps();
        Activity a = Robolectric.buildActivity(InstallerWebViewActivity.class).setup().get();
        // AsyncTask's serial executor runs tasks one at a time in order, so this empty task
        // completes only after the download task queued during setup; get waits at most 10
        // seconds, then throws TimeoutException.
        FutureTask<Object> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        // The download's completion work is posted to the main looper, so the list is only updated
        // once the looper is drained.
        idle();
        assertEquals("api2.getpebble.com", https.get(0).getURL().getHost());
        return (ListView) a.findViewById(R.id.installerList);
    }

    /**
     * Builds row n afresh, with no recycled view, and reads its title.
     */
    static String title(ListView lv, int n) {
        return ((TextView) lv.getAdapter().getView(n, null, lv).findViewById(R.id.installer_li_title)).getText().toString();
    }

    @Test
    public void installerListsBundledThenCachedKeepingThemWhenStoreFails() throws Exception {
        // With no cache and the store failing, the list holds only the 3 bundled entries, with
        // Glance first.
        ListView lv = installer();
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Glance", title(lv, 0));
        Activity a = (Activity) lv.getContext();
        // Up asks the system to navigate up to the parent: the system's side records that intent.
        Intent[] up = {null};
        // A proxy replaces the system-side activity controller; every call through it returns a
        // boolean, and a navigateUpTo call also stores its intent argument (v[1]) in up[0].
        IActivityClientController was = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                app().getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (p, m, v) -> m.getName().equals("navigateUpTo") && (up[0] = (Intent) v[1]) != null));
        try {
            assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        } finally {
            // The real controller is restored even if the click fails, so later calls reach the
            // system again.
            ActivityClient.setActivityClientController(was);
        }
        // Up targets GlanceMain as the parent screen.
        assertEquals(new ComponentName(app(), GlanceMain.class), up[0].getComponent());

        String cached = "{\"data\":[" + item("1", "Glance Weather", true) + "," + item("2", "Other", true) + ","
                + item("3", "Glance", false) + "]}";
        // Of the three cached items, only "Glance Weather" and "Glance" are listed, "Other" is
        // not, and "Glance" comes first.
        put("cache_installer_json", cached);
        lv = installer();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Glance Weather", title(lv, 1));
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Glance", ((TextView) row.findViewById(R.id.installer_li_title)).getText().toString());
        assertEquals("d3", ((TextView) row.findViewById(R.id.installer_li_descr)).getText().toString());
        // Hearts render as the count followed by a heart sign: 42 gives "42 ♥".
        assertEquals("42 \u2665", ((TextView) row.findViewById(R.id.installer_li_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.installer_li_basalt).getVisibility());
        // Chalk is unsupported on item 3, so its badge is INVISIBLE and the row keeps its layout
        // space.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.installer_li_chalk).getVisibility());
        row.findViewById(R.id.installer_li_getbtn).performClick();
        // The get button opens the Pebble app store link built from the item id, here 3.
        assertEquals("pebble://appstore/3", shadowOf(app()).getNextStartedActivity().getDataString());
        // A failed store download leaves the cached JSON exactly as it was written.
        assertEquals(cached, GlanceMain.getSharedPreferences(app()).getString("cache_installer_json", null));
    }

    /**
     * Builds the instructions screen from the given intent and returns the URL its WebView last
     * loaded.
     */
    static String loaded(Intent i) {
        Activity a = Robolectric.buildActivity(GlanceInstructionsActivity.class, i).setup().get();
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void instructionsLoadPageWithEditorAnchorsAndBetaPage() {
        // With no extras the screen loads the base documentation page.
        assertEquals("http://www.glance-docs.example/?page_id=9", loaded(new Intent(app(), GlanceInstructionsActivity.class)));
        GlanceScreenMakerActivity ed = Robolectric.buildActivity(GlanceScreenMakerActivity.class).setup().get();
        ed.helpbuttonClicked(null);
        // The editor's help button adds the #wfe anchor to the same page.
        assertEquals("http://www.glance-docs.example/?page_id=9#wfe", loaded(shadowOf(ed).getNextStartedActivity()));
        // With a beta app version, layer help switches to the beta instructions page and keeps its
        // own #wfele anchor.
        setVersion(app().getPackageName(), "2.1 Beta");
        ed.editlayerhelpbuttonClicked(null);
        assertEquals("http://www.glance-docs.example/wp-content/uploads/beta/beta-instructions.html#wfele",
                loaded(shadowOf(ed).getNextStartedActivity()));
    }

    /**
     * The LOGNAME extra selects which log file the viewer reads.
     */
    static String shown(int log) {
        Intent i = new Intent(app(), LogActivity.class).putExtra(LogActivity.LOGNAME, log);
        Activity a = Robolectric.buildActivity(LogActivity.class, i).setup().get();
        return ((TextView) a.findViewById(R.id.logTextView)).getText().toString();
    }

    @Test
    public void logViewerShowsEditorLogOnceWrittenAndReportHasLog() throws Exception {
        // Logback is reset and auto-configured again through reflection after the old log files
        // are deleted, so its appenders reopen on fresh files and the viewer first finds nothing.
        Object ctx = LoggerFactory.getILoggerFactory();
        ctx.getClass().getMethod("reset").invoke(ctx);
        File logs = new File(app().getFilesDir(), "logs");
        for (String f : new String[]{"glance.log", "glance-sm.log"})
            new File(logs, f).delete();
        Class<?> ci = Class.forName("ch.qos.logback.classic.util.ContextInitializer");
        ci.getMethod("autoConfig").invoke(ci.getConstructor(ctx.getClass()).newInstance(ctx));
        // A missing or empty file shows a fixed message with a trailing newline.
        assertEquals("Log File Not Found / Empty\n", shown(LogActivity.SCREENMAKERLOG));
        GlanceScreenMakerActivity.smlog("SM", "layout sent");
        // The new entry is the last line of the file, with the message at its end.
        assertTrue(shown(LogActivity.SCREENMAKERLOG).endsWith(" layout sent\n"));

        // These preferences and the custom face index feed the report header asserted below.
        put("setting_watchMainScreen", "Custom");
        put("cache_platform", "basalt");
        GlanceMain.getSharedPreferences(app()).edit().putInt("cache_currentcustomface", 0).commit();
        String r = Log.getLogContents(app());
        // Report layout: the app version line, the main screen, the layout name, then the layout
        // JSON, the Pebble platform, and the log after a == LOG == marker.
        String[] lines = r.split("\n");
        assertTrue(lines[0].endsWith("/2.0"));
        assertEquals("MainScreen: Custom", lines[1]);
        assertEquals("Layout: " + GlanceScreenMakerActivity.getCurrentLayout(app()).name, lines[2]);
        assertEquals("Layout JSON:", lines[3]);
        assertTrue(r.contains("Pebble platform: basalt\n== LOG ==\n"));
        // The screen-maker entry written above appears in the report as its tag followed by its
        // message.
        assertTrue(r.contains("SM layout sent\n"));
    }

    /**
     * Builds a fake resolve entry with only the label, class name and process name set.
     */
    static ResolveInfo receiver(String label, String cls, String process) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.name = cls;
        ri.activityInfo.processName = process;
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        return ri;
    }

    /**
     * The receiver from the app's own package is dropped, None is put first, and the rest are
     * listed by label in the order given.
     */
    @Test
    public void mediaReceiversListedByLabelWithoutOwn() {
        Intent mb = new Intent(Intent.ACTION_MEDIA_BUTTON);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(mb, Arrays.asList(
                receiver("Player", "com.p.Rcv", "com.p:remote"),
                receiver("Glance", "uk.co.lannovia.pebbleglance.X", app().getPackageName()),
                receiver("Tunes", "org.t.Media", "org.t")));
        RemoteReceiverList rl = new RemoteReceiverList(app());
        assertEquals(Arrays.asList("None", "Player", "Tunes"), Arrays.asList(rl.getListNames()));
        assertEquals("com.p.Rcv", rl.getClassName("Player"));
        // Lookups go by the displayed label and return that receiver's class and package.
        assertEquals("com.p", rl.getPackageName("Player"));
        assertEquals("org.t", rl.getPackageName("Tunes"));
    }
}
