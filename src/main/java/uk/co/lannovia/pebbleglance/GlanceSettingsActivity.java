/*
 * Builds the settings screen from the preferences XML, fills its list preferences from cached
 * Gmail label, Gmail account, k9 account and calendar data, and shows each stored string setting
 * as its summary. onCreate registers the activity as the shared-preference listener and onDestroy
 * unregisters it. While registered, onSharedPreferenceChanged keeps summaries current and starts,
 * stops or reschedules the update, message, weather and foreground services as settings change.
 * checkWFreq holds the weather frequency at 2 hours for the listed providers when no API key is
 * set. convertWFreq, which the weather service also calls, turns a frequency string into hours.
 * For non-premium users, several premium settings are disabled and the email source list is cut
 * down.
 */
package uk.co.lannovia.pebbleglance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlanceSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    static String tag = "MainSettingsActivity";
    RemoteReceiverList rrl=null;

    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so change callbacks stop once the activity is
        // destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // The lists below are filled from the cache_ preferences, not from the results of these
        // calls.
        GlanceMain.refreshGMailLabels(getApplicationContext());
        GlanceMain.refreshGMailAccounts(getApplicationContext());

        SharedPreferences sharedPref = getPreferenceScreen()
                .getSharedPreferences();

        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // Fill the gmail label and account lists from the cached values

        ListPreference lp_mL = (ListPreference) findPreference(getString(R.string.setting_gmailLabels));
        // Display names and canonical values are parallel comma-separated lists, so entry i pairs
        // with value i; with no cache there is one choice, Inbox, whose value is ^i.
        String labels = sharedPref.getString(getString(R.string.cache_inboxLabels), "Inbox");
        String clabels = sharedPref.getString(getString(R.string.cache_inboxCanonicalLabels), "^i");
        lp_mL.setEntries(labels.split(","));
        lp_mL.setEntryValues(clabels.split(","));

        ListPreference lp_mA = (ListPreference) findPreference(getString(R.string.setting_gmailacct));
        // The account list uses the same strings for its entries and its values.
        String accts = sharedPref.getString(getString(R.string.cache_gmailAcctList), "");
        lp_mA.setEntries(accts.split(","));
        lp_mA.setEntryValues(accts.split(","));


        if (GlanceMain.isPremium(getApplicationContext()) == true) {
            ListPreference lp_k9A = (ListPreference) findPreference(getString(R.string.setting_k9acct));

            Log.d(tag, "Refreshing k9 accounts from prefs");
            GlanceMain.refreshK9Accounts(getApplicationContext());

            // The k9 cache is a JSON object keyed by account name, and onSharedPreferenceChanged
            // looks up the account id under that key; only the keys are used here.
            String k9accts = sharedPref.getString(getString(R.string.cache_k9accounts), "");
            ArrayList<String> k9a = new ArrayList<String>();
            // An empty or unparsable cache, or an object with no keys, ends up in the catch and
            // leaves k9a empty, so the screen still opens with an empty account list.
            try {
                JSONObject jso = new JSONObject(k9accts);
                if (jso != null) {
                    JSONArray names = jso.names();
                    for (int i = 0; i < names.length(); i++) {
                        k9a.add(names.getString(i));
                    }
                } else {
                    Log.d(tag, "Refreshing k9 accounts from prefs - k9accts jso was null");
                }
            } catch (Exception e) {
                Log.d(tag, "Ex Getting k9 accounts from prefs" + Log.getStackTraceString(e));
            }

            lp_k9A.setEntries(k9a.toArray(new String[k9a.size()]));
            lp_k9A.setEntryValues(k9a.toArray(new String[k9a.size()]));
        }

        // Calendar names become the entries and their mapped values the entry values, both in
        // TreeMap key order; when getCalendars returns null, a single placeholder entry and value
        // are shown.
        MultiSelectListPreference whichcals = (MultiSelectListPreference) findPreference(getString(R.string.setting_calwhichcals));
        TreeMap<String, String> cals = GlanceMain.getCalendars(getApplicationContext());
        String[] entries = {"Not supported"};
        String [] vals={"Not supported"};
        if (cals != null) {
            entries = cals.keySet().toArray(new String[0]);
            vals = cals.values().toArray(new String[0]);
        }

        whichcals.setEntries(entries);
        whichcals.setEntryValues(vals);

        // Seeds summaries for each stored String preference whose key starts with setting_; values
        // of other types, such as booleans, are skipped.
        Map<String, ?> spm = sharedPref.getAll();

        Iterator<String> i = spm.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next();
            if (k != null) {
                if (k.startsWith("setting_")) {
                    Object o = spm.get(k);
                    if (o.getClass().equals(String.class)) {
                        String v = (String) spm.get(k);
                        Preference p = findPreference(k);
                        if (p != null) {
                            // The temperature summary shows Celsius for the value C and Fahrenheit
                            // for any other value.
                            if (k.equals(getString(R.string.setting_temp))) {
                                p.setSummary(getTempUnitName(v));
                            }
                            else if (k.equals(getString(R.string.setting_calwhichcals))) {
                                MultiSelectListPreference mslp = (MultiSelectListPreference) p;
                                mslp.setSummary(mslp.getCheckedEntriesString());
                            }
                            else if (k.equals(getString(R.string.setting_gmailLabels))) {
                                ListPreference lp = (ListPreference) p;
                                // The summary shows the label's display name rather than its
                                // canonical value; a value not in the list leaves the summary
                                // unchanged.
                                int indx = lp.findIndexOfValue(v);
                                if (indx != -1 && indx < lp.getEntries().length) {
                                    lp.setSummary(lp.getEntries()[indx]);
                                }
                            }
                            else {
                                p.setSummary(v);
                            }
                        }
                    }
                }
                }else {
                    Log.d("GlanceSettingsActivity", "preferenc ekey was null");
                }

            }

        // Locks premium features; the email source list is not disabled but swapped to the
        // non-premium array.
        if (GlanceMain.isPremium(getApplicationContext()) == false) {
            Preference nb = findPreference(getString(R.string.setting_nextbuslinesstops));
            if (nb != null) {
                nb.setEnabled(false);
                nb.setSummary("Purchase Premium to unlock");
            }
            Preference nbo = findPreference(getString(R.string.setting_nextbusoperator));
            if (nbo != null) {
                nbo.setEnabled(false);
                nbo.setSummary("Purchase Premium to unlock");
            }
            Preference p = findPreference(getString(R.string.setting_smsrcptsrc));
            if (p != null) {
                p.setEnabled(false);
                p.setSummary("Purchase Premium to unlock");
            }
            p = findPreference(getString(R.string.setsmsfavs));
            if (p != null) {
                p.setEnabled(false);
                p.setSummary("Purchase Premium to unlock");
            }
            p = findPreference(getString(R.string.setting_emailSrc));
            if (p != null) {
                ListPreference lp = (ListPreference) p;
                lp.setEntries(R.array.email_srcs_noprem);
                lp.setEntryValues(R.array.email_srcs_noprem);
            }
            p = findPreference(getString(R.string.setting_k9acct));
            if (p != null) {
                p.setEnabled(false);
                p.setSummary("Purchase Premium to unlock");
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only keys with the setting_ prefix are handled; each branch refreshes a summary, and
        // some branches also reschedule or start a service.
        if (key.startsWith("setting_")) {
            String u = sharedPreferences.getString(key, "");
            if (key.equals(getString(R.string.setting_PEBBLEBROADCASTNEW))) {
                Preference p = findPreference(key);
                p.setSummary(u);
            } else if (key.equals(getString(R.string.setting_gmailLabels))) {
                ListPreference lp = (ListPreference) findPreference(key);
                int indx = lp.findIndexOfValue(u);
                if (indx != -1 && indx < lp.getEntries().length) {
                    lp.setSummary(lp.getEntries()[indx]);
                }
            } else if (key.equals(getString(R.string.setting_temp))) {
                Preference p = findPreference(key);
                p.setSummary(getTempUnitName(u));
            } else if (key.equals(getString(R.string.setting_watchupdatesvc))) {
                // Only the exact value On enables the alarm; any other value cancels it.
                if (u.equals("On")) {
                    GlanceCheckForUpdatesService.setServiceAlarm(this, true);
                } else {
                    GlanceCheckForUpdatesService.setServiceAlarm(this, false);
                }
            } else if (key.equals(getString(R.string.setting_unreadmsgcnt))) {
                if (u.equals("On")) {
                    GlanceMsgUpdateService.setServiceAlarm(this, true);
                } else {
                    GlanceMsgUpdateService.setServiceAlarm(this, false);
                }
                Preference p = findPreference(key);
                p.setSummary(u);
            } else if (key.equals(getString(R.string.setting_wfreq))) {
                // checkWFreq runs first so the alarm is scheduled with the possibly clamped
                // frequency. If it commits 2, this listener runs again for the same key, and on
                // that pass 2 is not below 2.0, so nothing more is written.
                checkWFreq(this);
                GlanceWeatherService.setServiceAlarm(this, true);
            } else if (key.equals(getString(R.string.setting_wprovider))) {
                String apikey = sharedPreferences.getString(getString(R.string.setting_w_api_key), "");
                String wp = sharedPreferences.getString(getString(R.string.setting_wprovider), "");

                // This only warns; the provider stays selected even without a key.
                if (wp.equals(getString(R.string.wprov_forecastio))) {
                    if (apikey.isEmpty()) {
                        Toast.makeText(getBaseContext(), "Forecast.IO requires an API key", Toast.LENGTH_SHORT).show();
                    }
                }
                Preference p = findPreference(key);
                p.setSummary(u);
                checkWFreq(this);
            } else if (key.equals(getString(R.string.setting_w_api_key))) {
                Preference p = findPreference(key);
                p.setSummary(u);
                checkWFreq(this);

            } else if (key.equals(getString(R.string.setting_overrideloc))) {
                // Starts the weather service at once without the REQUEST extra, which the service
                // reads as false.
                Intent i = new Intent(this, GlanceWeatherService.class);
                startService(i);
                Preference p = findPreference(key);
                p.setSummary(u);
            } else if (key.equals(getString(R.string.setting_foregroundsvc))) {
                if (u.equals("On")) {
                    // GlanceService is told to start or stop through the action extra; both cases
                    // go through startService.
                    Intent i = new Intent(this, GlanceService.class);
                    i.putExtra("action", "start");
                    startService(i);
                } else {
                    Intent i = new Intent(this, GlanceService.class);
                    i.putExtra("action", "stop");
                    startService(i);
                }
                Preference p = findPreference(key);
                p.setSummary(u);

            } else if (key.equals(getString(R.string.setting_calwhichcals))) {
                Preference p = findPreference(key);
                MultiSelectListPreference mslp = (MultiSelectListPreference) p;
                mslp.setSummary(mslp.getCheckedEntriesString());
            }

            else if (key.equals(getString(R.string.setting_k9acct))) {
                // Maps the chosen account name to its id through the k9 JSON cache and stores the
                // id. A missing name or a bad cache logs the exception and leaves the stored id
                // unchanged. The apply re-enters this listener under setting_k9accountid, which
                // falls through to the final branch.
                String k9accts = sharedPreferences.getString(
                        getString(R.string.cache_k9accounts), "");
                try {
                    JSONObject jso = new JSONObject(k9accts);
                    String id = jso.getString(u);
                    sharedPreferences.edit()
                            .putString(getString(R.string.setting_k9accountid), id).apply();
                    Log.d(tag, "k9accountid set to " + id + " : " + u);
                } catch (JSONException e) {
                    Log.d(tag, "k9accountid prefchanged ex "
                            + Log.getStackTraceString(e));
                }
                Preference p = findPreference(key);
                if (p != null) {
                    p.setSummary(u);
                }
            }

            else {
                // Any other setting_ key just shows its value; the null check covers keys that
                // have no preference on this screen.
                Preference p = findPreference(key);
                if (p != null) {
                    p.setSummary(u);
                }
            }

        }
    }

    /**
     * Returns hours: 15 mins gives 0.25, 30 mins gives 0.5, a numeric string such as 3 gives 3.0,
     * and any unparsable string, such as Off, falls back to 2.0.
     */
    public static double convertWFreq(String f) {
        double d = 2.0;
        if (f.equalsIgnoreCase("15 mins")) {
            d = 0.25;
        } else if (f.equalsIgnoreCase("30 mins")) {
            d = 0.5;
        } else {
            try {
                d = Double.parseDouble(f);
            } catch (Exception e) {
            }
        }
        return d;
    }

    /**
     * Returns the effective frequency and shows it as the summary and selected value of
     * setting_wfreq. Example: freq 1 with one of the four listed providers and no API key gives
     * 1.0, which is below 2.0, so a toast is shown and 2 is committed and returned. With an API
     * key set, 1 is kept.
     */
    public String checkWFreq(Context c) {
        SharedPreferences sharedPreferences = GlanceMain
                .getSharedPreferences(c);
        String freq = sharedPreferences.getString(
                c.getString(R.string.setting_wfreq), "");
        String apikey = sharedPreferences.getString(
                c.getString(R.string.setting_w_api_key), "");
        String wp = sharedPreferences.getString(
                c.getString(R.string.setting_wprovider), "");
        // OpenWeather providers without an API key are limited to a 2 hour minimum
        if (convertWFreq(freq) < 2.0) {
            if (wp.equals(c.getString(R.string.wprov_owm)) || wp.equals(c.getString(R.string.wprov_owmw)) ||
                    wp.equals(c.getString(R.string.wprov_yw_fow)) || wp.equals(c.getString(R.string.wprov_owmwo))
                    ) {
                if (apikey.isEmpty()) {
                    Toast.makeText(
                            c,
                            "OpenWeather update frequencies less than 2 hours require an API key",
                            Toast.LENGTH_SHORT).show();
                    freq = "2";
                    sharedPreferences.edit()
                            .putString(c.getString(R.string.setting_wfreq), freq)
                            .commit();
                }
            }
        }
        // findPreference searches this activity's screen, not c, so the summary update only
        // reaches the preference shown by this activity.
        Preference p = findPreference(getString(R.string.setting_wfreq));
        if (p != null) {
            p.setSummary(freq);
            if (p instanceof ListPreference) {
                ((ListPreference) p).setValue(freq);
            }
        }
        return freq;

    }

    public String getTempUnitName(String u) {
        return u.equals("C") ? "Celsius" : "Fahrenheit";
    }

}
