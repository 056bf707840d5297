package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannovia.pebbleglance.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomiseTest {
    static final String UUID = "0f4e3a62-8d1b-4c2e-9a47-3b6c0d2e1f91";
    SharedPreferences sp = GlanceMain.getSharedPreferences(app());

    @After
    public void unpaid() throws Exception {
        setPremium(false);
        GlanceMain.menuTitles[GlanceMain.CUSTOMLAUNCHINDX] = "CustomLaunch (None)";
    }


    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GlanceCustomiseActivity customise() {
        return Robolectric.buildActivity(GlanceCustomiseActivity.class).setup().get();
    }

    static AlertDialog click(GlanceCustomiseActivity a, String key) {
        a.findPreference(key).performClick(a.getPreferenceScreen());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void buttonListsOfferMenuTitlesAndCustomLaunchOpensMapping() {
        GlanceCustomiseActivity a = customise();
        assertEquals("CustomLaunch (None)", ((ListPreference) a.findPreference("setting_topbtn")).getEntries()[GlanceMain.CUSTOMLAUNCHINDX]);
        sp.edit().putString("setting_customlauncher", "Mail:" + UUID).commit();
        a = customise();
        String[] keys = {"setting_topbtn", "setting_longtopbtn", "setting_btmbtn", "setting_longbtmbtn"};
        String[] btns = {"top", "ltop", "btm", "lbtm"};
        for (int i = 0; i < 4; i++) {
            ListPreference p = (ListPreference) a.findPreference(keys[i]);
            assertEquals("Weather", p.getEntries()[1]);
            assertEquals("CustomLaunch (Mail)", p.getEntries()[GlanceMain.CUSTOMLAUNCHINDX]);
            shadowOf(click(a, keys[i])).clickOnItem(GlanceMain.CUSTOMLAUNCHINDX);
            idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(GlanceCustomButtonMappingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(btns[i], next.getStringExtra("BUTTON"));
            assertEquals(keys[i], next.getStringExtra("PREFKEY"));
        }
    }

    static ActivityController<GlanceCustomButtonMappingActivity> mapping() {
        Intent i = new Intent(app(), GlanceCustomButtonMappingActivity.class).putExtra("BUTTON", "top").putExtra("PREFKEY", "setting_topbtn");
        return Robolectric.buildActivity(GlanceCustomButtonMappingActivity.class, i).setup();
    }

    static void ok(Activity a, String title, String uuid) {
        ((EditText) a.findViewById(R.id.customlauncher_titlefield)).setText(title);
        ((EditText) a.findViewById(R.id.customlauncher_uuidfield)).setText(uuid);
        ((GlanceCustomButtonMappingActivity) a).onOK(a.findViewById(R.id.customlauncher_titlefield));
    }

    @Test
    public void mappingShowsStoredAndOkStoresIt() {
        Activity a = mapping().get();
        assertEquals("0", text(a, R.id.customlauncher_resettoglance));
        sp.edit().putString("setting_customlaunchertop", "Music:" + UUID).putString("setting_customlauncherresettop", "5").commit();
        a = mapping().get();
        assertEquals("Music", text(a, R.id.customlauncher_titlefield));
        assertEquals(UUID, text(a, R.id.customlauncher_uuidfield));
        assertEquals("5", text(a, R.id.customlauncher_resettoglance));
        ((EditText) a.findViewById(R.id.customlauncher_resettoglance)).setText("3");
        ok(a, "Maps", UUID);
        assertTrue(a.isFinishing());
        assertEquals("Maps:" + UUID, sp.getString("setting_customlaunchertop", null));
        assertEquals("3", sp.getString("setting_customlauncherresettop", null));
        assertEquals("CustomLaunch:Maps", sp.getString("setting_topbtn", null));
    }

    @Test
    public void mappingRejectsEmptyOrBadUuidAndCancelCloses() {
        Activity a = mapping().get();
        String[][] bad = {{"", UUID}, {"Maps", ""}, {"Maps", "not-a-uuid"}};
        for (String[] b : bad) {
            ok(a, b[0], b[1]);
            assertEquals(b[1].startsWith("n") ? "Invalid UUID. Cancel to quit without saving." : "Title and UUID cannot be empty. Cancel to quit without saving.",
                    ShadowToast.getTextOfLatestToast());
        }
        assertFalse(a.isFinishing());
        assertFalse(sp.contains("setting_customlaunchertop") || sp.contains("setting_customlauncherresettop") || sp.contains("setting_topbtn"));
        ((GlanceCustomButtonMappingActivity) a).onCancel(null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void chooseOpensPickerOrStoreDialog() {
        sp.edit().putString("setting_customlaunchertop", "Music:" + UUID).commit();
        ActivityController<GlanceCustomButtonMappingActivity> c = mapping();
        GlanceCustomButtonMappingActivity a = c.get();
        a.onLaunchCatapult(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Catapult Not Installed", shadowOf(d).getTitle());
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.matthewtole.android.catapult",
                shadowOf(a).getNextStartedActivity().getDataString());

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.matthewtole.android.catapult";
        shadowOf(a.getPackageManager()).installPackage(pi);
        a.onLaunchCatapult(null);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("com.matthewtole.android.catapult.tasker.ActivityConfigMenu", pick.getComponent().getClassName());
        assertEquals("pebble-app", pick.getBundleExtra(GlanceCustomButtonMappingActivity.TASKER_BUNDLE).getString("type"));
        c.pause().stop();
        Bundle b = new Bundle();
        b.putString("name", "Golf");
        b.putString("uuid", UUID);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(GlanceCustomButtonMappingActivity.TASKER_BUNDLE, b));
        c.restart().start().resume().pause().stop().restart().start().resume();
        assertEquals("Golf", text(a, R.id.customlauncher_titlefield));
        assertEquals(UUID, text(a, R.id.customlauncher_uuidfield));
    }

    static AlertDialog touchCell(AlertDialog d, int cell) {
        ImageView iv = d.findViewById(R.id.colourpicker_gridiv);
        float[] p = {cell % 8 * 16 + 8, cell / 8 * 16 + 8};
        iv.getImageMatrix().mapPoints(p);
        iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        return d;
    }

    @Test
    public void colourPickersStoreNameAndCode() {
        GlanceCustomiseActivity a = customise();
        AlertDialog d = touchCell(click(a, "customise_watchbgcol"), 5);
        assertEquals("GColorMidnightGreen", ((TextView) d.findViewById(R.id.colourpicker_colname)).getText().toString());
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("GColorMidnightGreen", sp.getString("customise_watchbgcol", null));
        assertEquals(5 + 192, sp.getInt("customise_watchbgcol_pebcol", -1));

        button(touchCell(click(a, "customise_watchfgcol"), 12), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sp.contains("customise_watchfgcol") || sp.contains("customise_watchfgcol_pebcol"));
    }

    @Test
    public void transparentStoresZero() {
        AlertDialog d = touchCell(click(customise(), "customise_watchcol3"), 12);
        d.findViewById(R.id.colourpicker_transparent).performClick();
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("GColorClear", sp.getString("customise_watchcol3", null));
        assertEquals(0, sp.getInt("customise_watchcol3_pebcol", -1));
    }

    @Test
    public void appGlanceEditorFormatsAndTestSends() throws Exception {
        GlanceMain.livecache.put(app(), "MAIL_GMAIL", "4");
        GlanceCustomiseActivity a = customise();
        AlertDialog d = click(a, "setting_appglanceconfig");
        EditText et = (EditText) shadowOf(d).getView();
        et.setText("Mail:");
        et.setSelection(5);
        button(d, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(d.isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mail:#MAIL_GMAIL ", sp.getString("setting_appglanceconfig", null));

        click(a, "setting_appglancetest");
        assertEquals("Failed - no timeline token found", ShadowToast.getTextOfLatestToast());
        app().sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", GlanceMain.myUUID)
                .putExtra("msg_data", "[{\"key\":3,\"type\":\"string\",\"value\":\"tok\"}]"));
        idle();
        recordHttps();
        click(a, "setting_appglancetest");
        assertEquals("AppGlance Sent", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100 && https.isEmpty(); i++)
            Thread.sleep(100);
        HttpURLConnection c = https.get(0);
        assertEquals("PUT https://timeline-api.getpebble.com/v1/user/glance tok",
                c.getRequestMethod() + " " + c.getURL() + " " + c.getRequestProperty("X-User-Token"));
        assertEquals("Mail:4 ", new JSONObject(c.getOutputStream().toString()).getJSONArray("slices").getJSONObject(0)
                .getJSONObject("layout").getString("subtitleTemplateString"));
    }

    @Test
    public void resetAndWatchMenuScreenSaveAndSend() throws Exception {
        AlertDialog d = click(customise(), "customise_resetwatchmenu");
        assertEquals("Reset Menu to default?", shadowOf(d).getMessage());
        button(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Watch Menu Reset", ShadowToast.getTextOfLatestToast());
        assertEquals("0,1,2,3,4,5,6,7,8,", lastSent("m"));
        ListView lv = Robolectric.buildActivity(GlanceMenuMakerActivity.class).setup().get().getListView();
        assertEquals("Weather", lv.getItemAtPosition(1).toString());
        assertTrue(lv.isItemChecked(1) && lv.isItemChecked(8));
        shadowOf(lv).performItemClick(1);
        assertEquals("0,2,3,4,5,6,7,8,", lastSent("m"));
        sp.edit().putString("setting_customlauncher", "Maps:" + UUID).commit();
        customise();
        lv = Robolectric.buildActivity(GlanceMenuMakerActivity.class).setup().get().getListView();
        assertEquals("CustomLaunch (Maps)", lv.getItemAtPosition(GlanceMain.CUSTOMLAUNCHINDX).toString());
        assertFalse(lv.isItemChecked(1));
        assertTrue(lv.isItemChecked(2));
    }

    @Test
    public void premiumUnlocksEditorAndMenu() throws Exception {
        String[] keys = {"customise_watchfaceeditor", "customise_watchmenu"};
        GlanceCustomiseActivity a = customise();
        for (String k : keys) {
            Preference p = a.findPreference(k);
            assertFalse(p.isEnabled());
            assertEquals("Purchase Premium to unlock", p.getSummary());
            click(a, k);
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        setPremium(true);
        a = customise();
        Class<?>[] screens = {GlanceScreenMakerActivity.class, GlanceMenuMakerActivity.class};
        for (int i = 0; i < 2; i++) {
            click(a, keys[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingChangeShowsValueAndSendsShortWeather() throws Exception {
        GlanceMain.livecache.put(app(), "WEATHER_SHORT", "12 Rain");
        sp.edit().putString("setting_btmbtn", "Stocks").commit();
        GlanceCustomiseActivity a = customise();
        assertEquals("Stocks", a.findPreference("setting_btmbtn").getSummary());
        shadowOf(click(a, "setting_topbtn")).clickOnItem(1);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Weather", a.findPreference("setting_topbtn").getSummary());
        assertEquals("12 Rain", lastSent("w"));
    }
}
