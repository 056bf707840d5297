/*
 * Builds the customisation preference screen from a resource and wires up the four button-mapping
 * lists, the premium-gated entries, the app glance test and config dialogs, a menu reset and three
 * colour pickers. The list entries come from the shared GlanceMain.menuTitles array, whose
 * custom-launch slot updateCustomLauncherTitle rewrites before the lists use it. Picking a
 * custom-launch entry opens GlanceCustomButtonMappingActivity for that button. The activity
 * registers for preference changes in onCreate and unregisters in onDestroy; each change to a key
 * starting with setting_ refreshes that preference's summary and calls
 * GlanceMain.wgetShortWeather.
 */
package uk.co.lannovia.pebbleglance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class GlanceCustomiseActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this); // Setup google anaytics
	}
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this); // Setup google anaytics
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so change callbacks stop once this activity is
		// destroyed.
		GlanceMain.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	

	private String tag = "GlanceCustomiseActivity";

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 addPreferencesFromResource(R.xml.customise);
	 // Must run before the lists take menuTitles, so the custom-launch entry shows the current
	 // title.
	 updateCustomLauncherTitle();

     ListPreference topbutton = (ListPreference) findPreference(getString(R.string.setting_topbtn));
     // Entries and values are the same array, so the stored value is the visible title, e.g.
     // "CustomLaunch (Weather)". The listener matches that title by an upper-cased substring.
     topbutton.setEntries(GlanceMain.menuTitles);
     topbutton.setEntryValues(GlanceMain.menuTitles);
     // Each of the four lists gets its own suffix ("top", "ltop", "btm", "lbtm"), which is passed
     // on as the BUTTON extra.
     topbutton.setOnPreferenceChangeListener(new customBtnPrefChangeListener("top"));

     ListPreference ltopbutton = (ListPreference) findPreference(getString(R.string.setting_longtopbtn));
     ltopbutton.setEntries(GlanceMain.menuTitles);
     ltopbutton.setEntryValues(GlanceMain.menuTitles);
     ltopbutton.setOnPreferenceChangeListener(new customBtnPrefChangeListener("ltop"));

     ListPreference btmbutton = (ListPreference) findPreference(getString(R.string.setting_btmbtn));
     btmbutton.setEntries(GlanceMain.menuTitles);
     btmbutton.setEntryValues(GlanceMain.menuTitles);
     btmbutton.setOnPreferenceChangeListener(new customBtnPrefChangeListener("btm"));

     ListPreference lbtmbutton = (ListPreference) findPreference(getString(R.string.setting_longbtmbtn));
     lbtmbutton.setEntries(GlanceMain.menuTitles);
     lbtmbutton.setEntryValues(GlanceMain.menuTitles);
     lbtmbutton.setOnPreferenceChangeListener(new customBtnPrefChangeListener("lbtm"));

     Preference wfe = findPreference(getString(R.string.customise_watchfaceeditor));
     Preference wm = findPreference(getString(R.string.customise_watchmenu));
     // Without premium, the watchface editor and watch menu entries are disabled and their
     // summaries explain why.
     if (!GlanceMain.isPremium(getBaseContext())) {
         wfe.setEnabled(false);
         wm.setEnabled(false);
         wfe.setSummary("Purchase Premium to unlock");
         wm.setSummary("Purchase Premium to unlock");
     }

	 Preference AppGlanceTest = findPreference(getString(R.string.setting_appglancetest));
	 AppGlanceTest.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		 @Override
		 public boolean onPreferenceClick(Preference preference) {
		 	SharedPreferences sp = preference.getSharedPreferences();
		 	// This default config is used when none has been saved yet.
		 	String appglanceconfig = sp.getString(getString(R.string.setting_appglanceconfig), "Mail:#MAIL_GMAIL SMS:#SMS_PHONE");
		 	String token = sp.getString(getString(R.string.cache_timelinetoken), null);
		 	// Sending needs a cached timeline token; without one nothing is parsed or sent.
		 	if (token != null) {
			    String parsed = GlanceMain.parseField(getApplicationContext(), appglanceconfig);
			 	GlanceMain.addAppGlance(token, parsed);
		 		Toast.makeText(getBaseContext(), "AppGlance Sent", Toast.LENGTH_SHORT).show();
		 	} else {
		 		Toast.makeText(getBaseContext(), "Failed - no timeline token found", Toast.LENGTH_SHORT).show();
		 	}
		 	// Returning false lets the preference's default click handling run as well.
		 	return false;
		 }
	 });

	 // This handler uses the literal key; the dialog below reads and writes that same literal,
	 // with the same default string as the test handler.
	 Preference AppGlancePref = findPreference("setting_appglanceconfig");
	 AppGlancePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		 @Override
		 public boolean onPreferenceClick(Preference preference) {

		 	final SharedPreferences sp = preference.getSharedPreferences();
		 	final String val = sp.getString("setting_appglanceconfig", "Mail:#MAIL_GMAIL SMS:#SMS_PHONE");
		 	AlertDialog.Builder ab = new AlertDialog.Builder(preference.getContext());
		 	ab.setMessage("Set Config String for App Glance");
		 	final EditText et = new EditText(preference.getContext());
		 	et.setText(val);
		 	final DialogInterface.OnClickListener nl = new DialogInterface.OnClickListener() {
		 		@Override
					public void onClick(DialogInterface dialog, int which) {
				 	// OK saves the edited text. Because this listener is set through the builder,
				 	// the dialog closes afterwards.
				 	sp.edit().putString("setting_appglanceconfig", et.getText().toString()).apply();
				 	Log.d("appglanceconfig", "et=" + et.getText());
			 	}
			 };
		 	ab.setView(et);
	 		// A null listener here only creates the button; its real handler is attached in
	 		// onShow.
	 		ab.setNeutralButton("Format", null);
		 	ab.setPositiveButton("OK",nl);
		 	ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 	public void onClick(DialogInterface dialog, int which) {
			 		dialog.dismiss();
		 		}
		 	});
		 	final AlertDialog ad = ab.create();
		 	ad.setOnShowListener(new DialogInterface.OnShowListener() {
		 		@Override
					public void onShow(DialogInterface dialog) {
		 			View.OnClickListener foc = new View.OnClickListener() {
		 				@Override
		 					public void onClick(View v) {
		 			 		GlanceScreenMakerActivity.createFieldFormatDialog(v.getContext(), et, false);
		 				}
		 			};
		 			// Setting a view listener on the neutral button after it is shown replaces the
		 			// dialog's own handler, so Format opens the format dialog for et without
		 			// closing this one.
		 			ad.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(foc);
		 		}
		 	});

		 	ad.show();
		 	// Returning true marks the click as handled.
		 	return true;
		 }
	 });

	Preference button = findPreference(getString(R.string.customise_resetwatchmenu));
	button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	 @Override
	 public boolean onPreferenceClick(Preference preference) {
		 Log.d(tag, "Reset Menu Items");
		 AlertDialog.Builder ab = new AlertDialog.Builder(preference.getContext());
		 ab.setMessage("Reset Menu to default?")
				 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {
				 // Rebuilds the default menu list, saves it over the current one, then calls
				 // GlanceMain.sendMenuConfig with it in place.
				 ArrayList<GlanceMenuMakerActivity.WatchMenuItem> fullList = GlanceMenuMakerActivity.initList(getApplicationContext());
				 GlanceMenuMakerActivity.saveFullList(getApplicationContext(), fullList);
				 Toast.makeText(getBaseContext(), "Watch Menu Reset", Toast.LENGTH_SHORT).show();
				 GlanceMain.sendMenuConfig(getApplicationContext());
			 }}
				 )

				 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 dialog.dismiss();
					 }
				 });
	ab.show();
		 return true;
	 }
	});

    Preference w_bg_button = findPreference(getString(R.string.customise_watchbgcol));
    w_bg_button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
	        // All three colour entries share one picker; the clicked preference's key decides
	        // where the result is stored.
	        createColourPickerDialog(preference);
            return true;
        }
    });

    Preference w_fg_button = findPreference(getString(R.string.customise_watchfgcol));
    w_fg_button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            createColourPickerDialog(preference);
            return true;
        }
    });
    Preference w_col3_button = findPreference(getString(R.string.customise_watchcol3));
    w_col3_button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            createColourPickerDialog(preference);
            return true;
        }
    });
	 SharedPreferences sharedPref = GlanceMain.getSharedPreferences(this);
	 sharedPref.registerOnSharedPreferenceChangeListener(this);

	 // Sets initial summaries. Only String values under setting_ keys that match a preference on
	 // this screen are shown; other value types are skipped.
	 Map<String,?> spm = sharedPref.getAll();
	 for (Iterator<String> i = spm.keySet().iterator(); i.hasNext(); ) {
		 String k = i.next();
		 if (k != null) {
			 if (k.startsWith("setting_")) {
				 if (spm.get(k).getClass().equals(String.class)) {
					 String v = (String) spm.get(k);
					 Preference p = findPreference(k);
					 if (p != null)
						 p.setSummary(v);
				 }
			 }
		 } else {
			 Log.d("GlanceCustomiseActivity", "null prefernece?");
		 }
	 }
    }
	/**
	 * Reads the key with no button suffix, the one GlanceCustomButtonMappingActivity writes when
	 * it gets no BUTTON extra. The title is the text before the first ':', so "Weather:<uuid>"
	 * gives "CustomLaunch (Weather)" and an empty value gives "CustomLaunch (None)". It writes
	 * into the static array, so every reader of GlanceMain.menuTitles sees the change.
	 */
	public void updateCustomLauncherTitle() {
        SharedPreferences sp = GlanceMain.getSharedPreferences(getApplicationContext());
        String customLaunchConfig = sp.getString(getString(R.string.setting_customlauncher), "");
        String launchappname = "None";
        if (!customLaunchConfig.isEmpty()) {
            launchappname = customLaunchConfig.split(":")[0];
        }
        GlanceMain.menuTitles[GlanceMain.CUSTOMLAUNCHINDX] = "CustomLaunch (" + launchappname + ")";
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	 // Only keys starting with setting_ are handled; a null key is skipped.
	 if (key != null && key.startsWith("setting_")) {
		try {
			 // getString throws ClassCastException for a non-string value such as an int. That is
			 // caught and logged, and wgetShortWeather still runs.
			 String u = sharedPreferences.getString(key, "");
			 Preference p = findPreference(key);
			if (p != null)
				 p.setSummary(u);
			 else
				 Log.d(tag, "Customise couldn't find preference " + key);
			 } catch (Exception e) {
				 Log.d(tag, "Unable to deal with pref " + key);
			 }
		 // Called for every setting_ change, including ones whose summary could not be set.
		 GlanceMain.wgetShortWeather(getApplicationContext());
		 }
	}

    public void createColourPickerDialog(final Preference p) {
        // Launch dialog for picking colour
        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Pick Colour");
        ab.setView(getLayoutInflater().inflate(R.layout.colour_picker,null));

	    // One handler serves OK and Cancel, the transparent label and touches on the colour grid.
	    // pebcol and the label text carry the choice from a touch through to OK.
	    class ColourPickerDialogHandler implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener {
            public TextView colpicker_colname;
            public TextView colpicker_transparent;
            /**
             * Starts at 0, so pressing OK before any touch stores 192 together with whatever label
             * text the layout shows.
             */
            int pebcol;
            int colorTouched = -1;
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel also arrives here; only the positive button saves, and both close the
                // dialog.
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    try {
                    String col = colpicker_colname.getText().toString();
                    String key = p.getKey();
                    SharedPreferences sp = GlanceMain.getSharedPreferences(getApplicationContext());
                    // The label text, either a colour name or "r,g,b", becomes the preference
                    // value, and the int goes under the same key with _pebcol appended.
                    sp.edit().putString(key, col).apply();
                    sp.edit().putInt(key + "_pebcol", pebcol + 192).apply();
                    Log.d(tag, "ColourPicker dialog " + key + " " + col + pebcol + "192");
                    } catch (Exception ex) {
                        Log.d(tag, "ColourPicker -  " + ex + "\n" + Log.getStackTraceString(ex));
                    }
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.d(tag, "ColourPicker -  " + ex + "\n" + Log.getStackTraceString(ex));
                }
            }


            @Override
            public void onClick(View v){
                // set Transparent / none
                colpicker_colname.setText("GColorClear");
                GlanceScreenMakerActivity.setTVColorWithContrast(colpicker_colname, 0xFF000000);
                pebcol = -192; // so pebcol + 192 = '0x00'
                colorTouched = 0x00;
            }
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Inverting the image matrix maps the touch from view space back into the
                // drawable's own pixel coordinates.
                final Matrix inverse = new Matrix();
                // get image view
                ImageView iv = (ImageView) v;
                iv.getImageMatrix().invert(inverse);
                float[] touchPoint = {ev.getX(), ev.getY()};
                // Transform touch coordinate into local space without scale
                inverse.mapPoints(touchPoint);
                int xCoord = (int) touchPoint[0];
                int yCoord = (int) touchPoint[1];
                // Get the colour touched
                Bitmap b = BitmapFactory.decodeResource(getResources(),
                        R.drawable.colourgrid);
                try{
                    // getPixel throws IllegalArgumentException for a point outside the bitmap, and
                    // colorTouched then becomes -1, whose bits are 0xFFFFFFFF.
                    colorTouched = b.getPixel(xCoord, yCoord);
                } catch (IllegalArgumentException e) {
                    colorTouched = -1;
                }
                GlanceScreenMakerActivity.setTVColorWithContrast(colpicker_colname, colorTouched );
                colpicker_colname.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                // lookup map to find GColour, else display RBG
                pebcol = GlanceScreenMakerActivity.convertTo6Bit(colorTouched);
                String colString = Color.red(colorTouched)+","+Color.green(colorTouched)+","+Color.blue(colorTouched);
                if (pebcol < GlanceScreenMakerActivity.GColorsNames.length)
                    colpicker_colname.setText(GlanceScreenMakerActivity.GColorsNames[pebcol]);
                else
                    colpicker_colname.setText(colString);
                return true;
            }
        }
        ColourPickerDialogHandler h = new ColourPickerDialogHandler();
        ab.setPositiveButton("OK",h);
        ab.setNegativeButton("Cancel", h);
        final AlertDialog ad = ab.create();

        // Views given through setView are installed while show runs, so the findViewById calls
        // below would return null before it.
        ad.show();
        // call after showing the dialog
        ImageView colpicker_iv = (ImageView) ad.findViewById(R.id.colourpicker_gridiv);
        colpicker_iv.setOnTouchListener(h);
        h.colpicker_colname = (TextView) ad.findViewById(R.id.colourpicker_colname);
        h.colpicker_transparent = (TextView) ad.findViewById(R.id.colourpicker_transparent);
        // A tap on the transparent label goes to the handler's view onClick, which marks the
        // colour as clear.
        h.colpicker_transparent.setOnClickListener(h);

    }

    /**
     * Opens the custom mapping screen when a button list is set to a custom-launch entry, passing
     * the button suffix and the list's own key.
     */
    private class customBtnPrefChangeListener implements Preference.OnPreferenceChangeListener {
        String btn = "";
        public customBtnPrefChangeListener(String btn) {
            this.btn = btn;
        }
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String v = (String) newValue;
            // The case-insensitive match opens the mapping screen for any title containing
            // CustomLaunch. PREFKEY lets that screen overwrite this list's value with
            // "CustomLaunch:" plus the title on OK.
            if (v.toUpperCase().contains("CUSTOMLAUNCH")) {
                Intent i = new Intent(getApplicationContext(), GlanceCustomButtonMappingActivity.class);
                i.putExtra("BUTTON", btn);
                i.putExtra("PREFKEY", preference.getKey());
                startActivity(i);
            }

            // Always accepting means the chosen title is saved even while the mapping screen
            // opens; cancelling there leaves that value in place.
            return true;
        }
    }
}
