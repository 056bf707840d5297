/*
 * Lets the user map one watch button to a custom launch target, stored as a title and a UUID. The
 * caller passes BUTTON, a suffix appended to the preference keys, and PREFKEY, the key of that
 * button's menu setting. onStart fills the three fields from the suffixed keys, and onOK checks
 * them and writes them back along with PREFKEY. onLaunchCatapult can instead fill the fields from
 * an external picker app through onActivityResult, and the picked values are also kept in new_name
 * and new_uuid so onResume can put them back into the fields.
 */
package uk.co.lannovia.pebbleglance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

public class GlanceCustomButtonMappingActivity extends Activity {
	
	static String tag = "GlanceCustomButtonMappingActivity";
	/**
	 * Key of the caller's button setting; on OK it is overwritten with "CustomLaunch:" plus the
	 * title. It is taken from the PREFKEY extra with no default, so it stays null when the extra
	 * is absent.
	 */
	String prefkey = "";
	/**
	 * Suffix appended to both stored keys, for example "top"; when the BUTTON extra is missing it
	 * is "", so the un-suffixed keys are used.
	 */
	String btn = "";
	private static final String CATAPULT_PACKAGE = "com.matthewtole.android.catapult"; 
	private static final String CATAPULT_FIRE = "com.matthewtole.android.catapult.tasker.FireReceiver";
	private static final String CATAPULT_EDIT = "com.matthewtole.android.catapult.tasker.ActivityConfigMenu";
	private static final String CATAPULT_TYPE_APP = "pebble-app";
	public static final String CATA_PEBBLE_APP = "pebble-app";
	public static final String CATA_TYPE = "type";
	public static final String CATA_UUID = "uuid";
	public static final int CATA_BACK_BUTTON = 11111;
	public static final int CATA_TRIPLE_SELECT = 22222;
	private static final String TASKER_FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String TASKER_EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	public static final String CATAPULT_URL = "https://play.google.com/store/apps/details?id="+CATAPULT_PACKAGE;
	/**
	 * Request code that onActivityResult checks so that only a result from the picker fills the
	 * fields.
	 */
	private static final int REQUEST_CATAPULT = 1;
	protected static String TASKER_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	protected static String TASKER_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static String TASKER_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    /**
     * Last title and UUID returned by the picker; null until a pick returns RESULT_OK, and
     * onResume treats null as nothing picked.
     */
    String new_name = null;
    String new_uuid = null;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glance_custom_button_mapping);
		setupActionBar();
		
	}

	@Override
	    protected void onStart(){
		super.onStart();
        Intent i = getIntent();
        // The extras are read again on every start, so btn and prefkey always match the intent
        // that launched the activity.
        btn = i.getStringExtra("BUTTON");
        if (btn == null)
        	btn = "";
        prefkey = i.getStringExtra("PREFKEY");

		EditText name = (EditText) findViewById(R.id.customlauncher_titlefield);
		EditText uuid = (EditText) findViewById(R.id.customlauncher_uuidfield);
        EditText reset = (EditText) findViewById(R.id.customlauncher_resettoglance);
		if (reset != null && name != null && uuid != null) {
			SharedPreferences sp = GlanceMain.getSharedPreferences(this);
			// Uses "0" as the reset value when nothing is stored for this button yet.
			String reset_val = sp.getString(getString(R.string.setting_customlauncherreset) + btn, "0");
			reset.setText(reset_val);
			// The stored form is "title:uuid". Only exactly two parts fill the fields, so an empty
			// value (one part) or a title containing ':' (three or more parts) leaves both fields
			// blank; "Weather:<uuid>" gives ["Weather", "<uuid>"].
			String lv[] = sp.getString(getString(R.string.setting_customlauncher) + btn, "").split(":");
			if (lv.length == 2) {
				name.setText(lv[0]);
				uuid.setText(lv[1]);
			}

		}
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	public void onOK(View v) {
		SharedPreferences sp = GlanceMain.getSharedPreferences(getApplicationContext());
		EditText name = (EditText) findViewById(R.id.customlauncher_titlefield);
		String name_val = name.getText().toString();
		EditText uuid = (EditText) findViewById(R.id.customlauncher_uuidfield);
		String uuid_val = uuid.getText().toString();
        EditText reset = (EditText) findViewById(R.id.customlauncher_resettoglance);
        String reset_val = reset.getText().toString();

		// Title and UUID must both be non-empty; the reset value is saved without any check.
		if (!name_val.isEmpty() && !uuid_val.isEmpty()) {
			try {
				// The parse is only a check: malformed text throws IllegalArgumentException,
				// caught below, so nothing is written and the activity stays open.
				UUID.fromString(uuid_val);
				// With btn "top" the key is the setting_customlauncher string followed by "top".
				// Each write is applied separately, and the title and UUID are joined with ':' so
				// onStart can split them again.
				sp.edit().putString(getString(R.string.setting_customlauncher) + btn, name_val + ":" + uuid_val).apply();
                sp.edit().putString(getString(R.string.setting_customlauncherreset) + btn, reset_val).apply();
				// Marks the caller's button setting as a custom launch by title, e.g.
				// "CustomLaunch:Weather".
				sp.edit().putString(prefkey, "CustomLaunch:" + name_val).apply();
				finish();
			} catch (Exception e) {
				
				Toast toast = Toast.makeText(v.getContext(), "Invalid UUID. Cancel to quit without saving.", Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(v.getContext(), "Title and UUID cannot be empty. Cancel to quit without saving.", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	public void onCancel(View v) {
		finish();
	}
	public void onLaunchCatapult(View v) {
		if (GlanceMain.appInstalledOrNot(this, CATAPULT_PACKAGE)) {
			// Opens the picker's edit screen directly by component, with a bundle asking for the
			// app type. Its answer returns to onActivityResult under REQUEST_CATAPULT.
			Intent intent = new Intent(TASKER_EDIT_SETTING);
			intent.setComponent(new ComponentName(CATAPULT_PACKAGE, CATAPULT_EDIT));
			Bundle bundle = new Bundle();
			bundle.putString(CATA_TYPE, CATA_PEBBLE_APP);
			intent.putExtra(TASKER_BUNDLE, bundle);
			startActivityForResult(intent, REQUEST_CATAPULT);
		} else {
			catapultDialog();
		}
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or other result leaves the fields and new_name unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CATAPULT) {
				// The picker returns name and uuid inside the plugin bundle extra. They go into
				// the fields and are also kept in new_name and new_uuid.
				Bundle mBundle = data.getBundleExtra(TASKER_BUNDLE);
                new_name = mBundle.getString("name");
                new_uuid = mBundle.getString("uuid");
				Log.d(tag, "GlanceCustom Catapult onActivityResult " + mBundle.getString("name") + " " + mBundle.getString("uuid"));
				EditText name = (EditText) findViewById(R.id.customlauncher_titlefield);
                name.setText(new_name);
				EditText uuid = (EditText) findViewById(R.id.customlauncher_uuidfield);
                uuid.setText(new_uuid);
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        // When the activity comes back to the foreground, onStart runs before this and reloads the
        // saved values. Applying the picked values again here keeps an unsaved pick visible.
        if (new_name != null) {
            EditText name = (EditText) findViewById(R.id.customlauncher_titlefield);
            name.setText(new_name);
            EditText uuid = (EditText) findViewById(R.id.customlauncher_uuidfield);
            uuid.setText(new_uuid);
        }
    }

    
	/**
	 * Shown when the picker package is not installed. The positive button opens its store page
	 * with ACTION_VIEW, and either button closes the dialog.
	 */
	private void catapultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Catapult Not Installed");
		builder.setMessage("Catapult for Pebble is a third party tool, created by Jordan Example, and is required to choose from the list of apps on the Pebble App Store.");
		builder.setPositiveButton("Get Catapult!", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
              		String url = CATAPULT_URL;   
               		Intent i = new Intent(Intent.ACTION_VIEW);    
              		i.setData(Uri.parse(url));    
               		startActivity(i);          
              		dialog.dismiss();		                      
               }})
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
               }
        });
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
   }
}
