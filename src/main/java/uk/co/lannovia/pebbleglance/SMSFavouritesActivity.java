/*
 * Preference screen where the user picks up to five favourite SMS contacts and sets the favourites
 * options. Clicking a contact slot opens the phone-contact picker with the slot number as its
 * request code. onActivityResult stores the picked name and number as "name|number" under that
 * slot's key. The change listener then copies the new value into the slot's summary.
 */
package uk.co.lannovia.pebbleglance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;

public class SMSFavouritesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

    /**
     * Number of contact slots, with keys smsfav_contact1 to smsfav_contact5; each must exist in
     * the XML, because the result of findPreference is used directly.
     */
    private int MAXFAV = 5;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource( R.xml.sms_favourites );
        SharedPreferences sp = GlanceMain.getSharedPreferences(getApplicationContext());
        // Registered on the same preferences that onActivityResult writes to, so saved picks
        // update the summaries here.
        sp.registerOnSharedPreferenceChangeListener(this);
        for( int i = 1 ; i <= MAXFAV ; i++ ) {
            Preference p = findPreference("smsfav_contact"+i);
            p.setOnPreferenceClickListener(this);
            String c = sp.getString("smsfav_contact"+i,"Not set");
            p.setSummary(c);
        }
        Preference p = findPreference(getString(R.string.setting_smsfav_enabled));
        p.setSummary(sp.getString(getString(R.string.setting_smsfav_enabled),"Off"));
        p = findPreference(getString(R.string.setting_smsfav_number));
        p.setSummary(sp.getString(getString(R.string.setting_smsfav_number), "5"));
    }

    public boolean onPreferenceClick(Preference p) {
        String name = p.getKey();
        // The slot is the key's last character, e.g. smsfav_contact3 gives 3, and a non-digit
        // falls back to slot 1. This works only for single-digit slots, which a MAXFAV of 5 keeps.
        String id = name.substring(name.length()-1);
        int id_i = 1;
        try {
            id_i = Integer.parseInt(id);
        } catch( Exception e ) {}
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // The request code carries the slot number back to onActivityResult.
        startActivityForResult(intent, id_i);
        return true;
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        SharedPreferences sp = GlanceMain.getSharedPreferences(getApplicationContext());
        // A cancelled pick changes nothing.
        if( resultCode == android.app.Activity.RESULT_OK ) {
            Cursor c = null;
            try {
                Uri contactData = data.getData();
                c =  getContentResolver().query(contactData, null, null, null, null);
                if(c.moveToFirst()) {
                    String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Log.d("SMSFav", "You picked " + reqCode + "::" + name + " " + number);
                    // '|' separates name from number in the stored value, so it is removed from
                    // the name only; e.g. name "A|B" and number 0123 are stored as "AB|0123".
                    name = name.replace("|","");
                    // commit writes synchronously and fires the change listener, which refreshes
                    // the slot's summary.
                    sp.edit().putString("smsfav_contact"+reqCode,name+"|"+number).commit();
                }
            } catch( Exception ex ) {
                Log.d("SMSFav","SMSFav unable to get picked number "+Log.getStackTraceString(ex));
            } finally {
                if( c != null )
                    c.close();
            }
        }
    }

    /**
     * Copies the changed value into the matching preference's summary, with an empty string when
     * the key has no value.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if( pref != null ) {
            String value = sharedPreferences.getString(key,"");
            pref.setSummary(value);
        }
    }
}
