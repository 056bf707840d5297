/*
 * Preference screen for preset message texts, where each summary shows the stored value. On
 * creation it copies every stored pref_msg* value into the summary of that preference. For users
 * without premium it then disables presets 7 to 20 and shows an unlock notice on them. While open
 * it listens for changes, updates the summary of the changed preference and calls
 * GlanceMain.wgetSMSReplies.
 */
package uk.co.lannovia.pebbleglance;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MsgPresetsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        addPreferencesFromResource(R.xml.msg_presets);
        SharedPreferences sharedPref = getPreferenceScreen().getSharedPreferences();
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        Map<String,?> spm = sharedPref.getAll();
        Set<String> keys = spm.keySet();
        Iterator<String> i = keys.iterator();
        while( i.hasNext() ) {
            String k = i.next();
            // Keys come from what is stored, so only presets that have been saved get a summary
            // here; the others keep the summary from the XML.
            if( k != null && k.startsWith("pref_msg")) {
                String v = (String)spm.get(k);
                Preference p = findPreference(k);
                p.setSummary(v);
            }
        }

    // This runs after the summary loop, so the unlock text replaces any stored value for presets 7
    // to 20 inclusive. Presets missing from the XML are skipped by the null check.
    if( ! GlanceMain.isPremium(getApplicationContext() ) ) {
        // Don't allow Premium msgs to be changed.
        for( int j = 7 ; j <= 20 ; j++ ) {
            Preference p = findPreference("pref_msg"+j);
            if( p != null ) {
                p.setEnabled(false);
                p.setSummary("Purchase Premium to unlock");
            }
        }
    }

    }

    @Override
    protected void onDestroy() {
        // Unregistering before teardown stops preference callbacks from reaching this activity
        // after it is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if( pref != null ) {
            String value = sharedPreferences.getString(key,"");
            pref.setSummary(value);
        }
        // Runs for every changed key in these preferences, not only message keys.
        GlanceMain.wgetSMSReplies(this);
    }
}
