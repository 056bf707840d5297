/*
 * Lets the user build watch-face layouts out of layers, edit each layer's position, colours, type,
 * topic and format, and push the result to a Pebble through GlanceMain. All layouts live in
 * layoutslist and are stored as one JSON string in the default shared preferences; when nothing is
 * stored, the watchfaces.json asset is read instead. One ListView swaps between a layout adapter
 * and a layer adapter over current_layout.al, and a ViewSwitcher flips to the layer editor;
 * currentViewState and LayoutMode record which of the three screens is showing, and the back, save
 * and edit paths save as they move between them. Static helpers reload the stored layouts on their
 * own to send the current face, refresh its live field values, send its custom image, or add a
 * layout from elsewhere in the app. A custom-image dialog picks a picture, scales and quantises it
 * with the jhlabs filters, and stores it in the layout as base64 PNG.
 */
package uk.co.lannovia.pebbleglance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jabistudio.androidjhlabs.filter.DiffusionFilter;
import com.jabistudio.androidjhlabs.filter.GrayscaleFilter;
import com.jabistudio.androidjhlabs.filter.QuantizeFilter;
import com.jabistudio.androidjhlabs.filter.ScaleFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlanceScreenMakerActivity extends Activity {

	/**
	 * Log tag shared by every Log call here; it is static so the static helpers can use it too.
	 */
	static String tag = "GlanceScreenMakerActivity";
	
	/**
	 * Row adapter for the layers of one layout. myList is the same list object as
	 * current_layout.al (see switchDataInListViewToLayers), so the up and down buttons reorder the
	 * layout's layers in place and deleting through the shared listener changes the layout
	 * directly.
	 */
	class GlanceLayerListAdapter extends ArrayAdapter<GlanceLayer> {
		
		/**
		 * Kept alongside the copy held by ArrayAdapter so the up/down handlers can remove and
		 * insert items in this same list.
		 */
		ArrayList<GlanceLayer> myList = null;
		/**
		 * Delete listener shared by all rows; getView reads it on every call, so it must be set
		 * before rows are drawn for the buttons to respond.
		 */
		View.OnClickListener mydl = null;

		public GlanceLayerListAdapter(Context c,
				ArrayList<GlanceLayer> list) {
			super(c, R.layout.glancelistitem, list);
			myList = list;
		}
		
		public void setDelClickListener(View.OnClickListener dl)
		{
			mydl = dl;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ListView recycles rows, so convertView is reused when given and inflated only
			// otherwise; every tag and listener below is reset on each call so a recycled row acts
			// on its new position, not its old one.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.glancelistitem, null);
			}
			GlanceLayer item = myList.get(position);
			if (item != null) {
				TextView title = (TextView) v.findViewById(R.id.glancelistitem_tv);
				if (title != null)
					title.setText(item.toString());	
				ImageButton btnDelete = (ImageButton) v.findViewById(R.id.glancelistitem_del);
				if (btnDelete != null) {
					// The row position is carried in the tag so the one shared delete listener can
					// tell which layer was tapped.
					btnDelete.setTag( Integer.valueOf(position) );
					if (mydl != null)
						btnDelete.setOnClickListener( mydl );
				}
				else Log.d(tag,"GlanceLayerListAdapter btnDelete was null!");
			}
			ImageButton btnUp = (ImageButton) v.findViewById(R.id.glancelistitem_up);
			if (btnUp != null) {
				btnUp.setTag( Integer.valueOf(position) );
				btnUp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Moves the tapped layer one place up: with where=2 the layer is removed
						// and reinserted at 1, pushing the old item 1 down to 2. The top row (0)
						// is left as is.
						int where = (Integer) v.getTag();
						if (where!= 0) {
							int newpos = where - 1;
							GlanceLayer wm = myList.get(where);
							myList.remove(where);
							myList.add( newpos, wm);
							notifyDataSetChanged();
						}
					}
				});
			}
			ImageButton btnDn = (ImageButton) v.findViewById(R.id.glancelistitem_down);
			if (btnDn != null) {
				btnDn.setTag( Integer.valueOf(position) );
				btnDn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int where = (Integer) v.getTag();
						// Moving down works by lifting the next item up instead: with where=2 in a
						// list of 5, the item at 3 is removed and inserted at 2, so the tapped
						// layer ends at 3. The last row does nothing.
						if (where< myList.size()-1) {
							int newpos = where;
							where++;
							GlanceLayer wm = myList.get(where);
							myList.remove(where);
							myList.add( newpos, wm);
							notifyDataSetChanged();
						}
					}
				});
			}
			return v;
		}

	}
	
	/**
	 * Row adapter for the layout list. Each row has delete, share, send and clone buttons; each
	 * button gets the row position as its tag and the listener onCreate registered, and those
	 * listeners read the layout back out of layoutslist by that tag.
	 */
	class GlanceLayoutListAdapter extends ArrayAdapter<GlanceLayout> {
		
		/**
		 * Clone listener, set through setCloneClickListener; like the others it is read anew on
		 * every getView call.
		 */
		View.OnClickListener myCloneListener;
		ArrayList<GlanceLayout> myList = null;
		View.OnClickListener myDelListener = null;
		View.OnClickListener myShareListener = null;
		View.OnClickListener mySendListener = null;

		public GlanceLayoutListAdapter(Context c,
				ArrayList<GlanceLayout> list) {
			super(c, R.layout.glancelistitem, list);
			myList = list;
		}
		
		public void setDelClickListener(View.OnClickListener dl)
		{
			myDelListener = dl;
		}
		
		public void setShareClickListener(View.OnClickListener dl)
		{
			myShareListener = dl;
		}
		
		public void setSendClickListener(View.OnClickListener dl)
		{
			mySendListener = dl;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same recycling rule as the layer adapter: tags and listeners are rewritten on each
			// call so reused rows point at their current position.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.glancelayoutlistitem, null);
			}
			GlanceLayout item = myList.get(position);
			if (item != null) {
				TextView title = (TextView) v.findViewById(R.id.glancelayoutlistitem_tv);
				if (title != null)
					title.setText(item.toString());
				ImageButton btnDelete = (ImageButton) v.findViewById(R.id.glancelayoutlistitem_del);
				if (btnDelete != null) {
					btnDelete.setTag( Integer.valueOf(position) );
					if (myDelListener != null)
						btnDelete.setOnClickListener( myDelListener );
				}
				ImageButton btnShare = (ImageButton) v.findViewById(R.id.glancelayoutlistitem_share);
				if (btnShare != null) {
					btnShare.setTag( Integer.valueOf(position) );
					if (myShareListener != null)
						btnShare.setOnClickListener( myShareListener );
				}
				ImageButton btnSend = (ImageButton) v.findViewById(R.id.glancelayoutlistitem_send);
				if (btnSend != null) {
					btnSend.setTag( Integer.valueOf(position) );
					if (mySendListener != null)
						btnSend.setOnClickListener( mySendListener );
				}
				ImageButton btnClone = (ImageButton) v.findViewById(R.id.glancelayoutlistitem_clone);
				if (btnClone != null) {
					btnClone.setTag( Integer.valueOf(position) );
					if (myCloneListener != null)
						btnClone.setOnClickListener( myCloneListener );
				}
			}
			return v;
		}
		
		public void setCloneClickListener(View.OnClickListener cl)
		{
			myCloneListener = cl;
		}

	}
	
	/**
	 * Built once in onCreate; the layer-type spinner swaps them into the topic and alignment
	 * spinners depending on the type chosen.
	 */
	ArrayAdapter<String> imageTopicsAA;
	ArrayAdapter<String> textTopicsAA;
	ArrayAdapter<String> textAlignAA;
	ArrayAdapter<String> imageAlignAA;
	
	/**
	 * The ordinals of these constants are the topic numbers compared in getTextTopicID,
	 * checkAndSendFieldFromLayout and getFormatsFromCustomFace, so the order of the constants
	 * fixes those numbers.
	 */
	enum LayerFieldTypes { T_LABEL, T_WTXTTEMP, T_WTEMP, T_WTXT, T_MAILC, 
						   T_SMSC, T_CALLC, T_BATTC, T_CSTART, T_CEVT, T_BMPW, T_BT, T_PBATT,  
						   T_TASKER1, T_TASKER2, T_TASKER3, T_CSTART2, T_CEVT2, T_VM, T_MAX }
	/**
	 * Maps a TextTopics spinner position to a LayerFieldTypes ordinal. From position 10 on,
	 * ordinal 10 (T_BMPW) is skipped: "Bluetooth Status" at position 10 gives 11 = T_BT and
	 * "Voicemail" at 17 gives 18 = T_VM. Its 18 entries line up one to one with TextTopics.
	 */
	static int[] TextTopicIDs = new int[] {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18
	};
	
	/**
	 * Labels for the field topic spinner; a label's position is what is stored as the layer's
	 * topic and looked up in TextTopicIDs, so these two arrays must change together.
	 */
	String[] TextTopics = new String[] {"Label", "Weather Text and Temp", "Weather Temp", "Weather Text",
			"Unread GMail", "Unread SMS", "Missed Calls", "Phone Battery", 
			"Calendar Next Start", "Calendar Next Title", "Bluetooth Status", "Pebble Battery", "Tasker 1",
			"Tasker 2", "Tasker 3", "Calendar N2 Start", "Calendar N2 Title", "Voicemail"};
	/**
	 * Labels for the image topic spinner. setGlanceLayerFromViewData reads ImageTopicIDs at the
	 * selected position, so any label added here needs an id at the same place there.
	 */
	String[] ImagesTopics = new String[]{"Phone", "Chat", "Mail", "Line",
			"SmartTime", "Battery", "Watch", "Bluetooth", "Dynamic Watch Battery", "Dynamic Weather",
			"Small Dynamic Weather", "Dynamic Voicemail","Dynamic Phone Signal","Custom","Tiny Dynamic Weather"};
	// Image ids in the same order as ImagesTopics
	int[] ImageTopicIDs = new int [] {
			102, // Phone
			103, // Chat
			104, // Mail
			105, // Line
			106, // SmartTime
			107, // Battery
			108, // Watch
			109, // Bluetooth
			110, // Dynamic watch battery
			999, // Dynamic weather [bfl]
			998, // Small dynamic weather
			111, // Dynamic voicemail
			113, // Dynamic phone signal
			997, // Custom image [c]
			996  // Tiny dynamic weather [t]
	};	
	
	/**
	 * The selected position in these arrays, not the text, is what is stored as the layer's align
	 * value.
	 */
	String[] TextAlign = new String[] {"Left", "Right", "Center"};
	String[] ImageAlign = new String[] {"AlignCenter", "AlignTopLeft", "AlignTopRight",
			"AlignTop", "AlignLeft", "AlignBottom", "AlignRight", "AlignBottomRight", "AlignBottomLeft"};
	/**
	 * current_layout is set when a layout row is tapped; importLayout holds a layout parsed from
	 * the clipboard while its confirm dialog is open.
	 */
	GlanceLayout current_layout, importLayout;
	/**
	 * Layer currently open in the editor; onItemClick compares the newly tapped layer with it to
	 * decide whether to refill the editor.
	 */
	GlanceLayer current_layer;
	/**
	 * Public because the static helpers fill it on bare instances of this class to reuse
	 * loadLayouts and saveLayouts.
	 */
	public ArrayList<GlanceLayout> layoutslist = new ArrayList<GlanceLayout>();
	public GlanceLayoutListAdapter layouts_adapter;
	public GlanceLayerListAdapter layer_adapter;
	/**
	 * Index of current_layout in layoutslist; the Send button in layer mode passes it to
	 * sendLayout so it is stored as the watch's current custom face.
	 */
	int current_position = 0;	// this is the current loaded position
	
	// true while the list shows layouts, false while it shows layers
	boolean LayoutMode = true;
	
	/**
	 * The three screens; onBackPressed steps back one screen at a time from EDITLAYER to LAYERVIEW
	 * to LAYOUTVIEW.
	 */
	enum currentViewStatesEnum { LAYOUTVIEW, LAYERVIEW, EDITLAYER };
	currentViewStatesEnum currentViewState = currentViewStatesEnum.LAYOUTVIEW;
	
	/**
	 * Parses {"layouts_len": n, "layouts": [...]} and appends exactly n GlanceLayouts to
	 * layoutslist without clearing it first, so callers clear it when they want a replacement. If
	 * the array holds fewer than n entries a JSONException is thrown after the earlier entries
	 * have already been appended.
	 */
	void loadLayouts(String s) throws JSONException {
		JSONObject all_layouts = new JSONObject(s);
		int layouts_len = all_layouts.getInt("layouts_len");
		JSONArray jsa = all_layouts.getJSONArray("layouts");
		Log.d(tag,"loadLayouts ("+layouts_len+"):"+s);
		for(int i=0;i<layouts_len;i++) {
			layoutslist.add( new GlanceLayout(jsa.getJSONObject(i)) );
		}
	}
	
	/**
	 * Runs on every resume. The list is replaced only when the stored JSON differs from the
	 * serialisation of the list in memory; in the common case where they match, current_layout,
	 * current_layer and layer_adapter keep pointing at objects that are still in layoutslist. On a
	 * parse error the cleared list keeps only the entries read before the failure.
	 */
	void reloadLayouts() {
		String saved_layouts = loadLayoutsFromPrefsOrDefaults(this);
		if (saved_layouts == null) return;
		try {
			String current_layouts = saveLayoutsToString();
			if (!saved_layouts.equals(current_layouts)) {
				layoutslist.clear();
				loadLayouts(saved_layouts);
				layouts_adapter.notifyDataSetChanged();
			}
			else {
				Log.d(tag,"reloadLayouts - ignoring");
			}
		}catch (JSONException ex) {
			Log.d(tag,"Unable to load layouts - "+ex+"\n"+saved_layouts);				
			Log.d(tag,Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Serialises every layout whose isFake is false. layouts_len is the count actually written, so
	 * loadLayouts reads back all of them: with three layouts of which one is fake, layouts_len is
	 * 2 and the array has 2 entries.
	 */
	String saveLayoutsToString() throws JSONException {
		JSONObject out = new JSONObject();
		JSONArray all_layouts = new JSONArray();
		for(int i=0;i<layoutslist.size();i++) 
		if (!layoutslist.get(i).isFake)
			all_layouts.put(layoutslist.get(i).toJSON() );
		out.put("layouts_len",all_layouts.length());
		out.put("layouts", all_layouts);
		Log.d(tag,"saveLayoutsToString:"+out);
		return out.toString();
	}
	
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	
    @Override
    public void onStop() {
      super.onStop();  // Always call the superclass method first
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /**
     * Opens the instructions screen, passing the anchor "wfe" in the "ANCHOR" extra.
     */
    public void helpbuttonClicked(View v) {
    	Intent i = new Intent(this, GlanceInstructionsActivity.class);
    	Bundle b = new Bundle();
    	b.putString("ANCHOR", "wfe");
    	i.putExtras(b);
    	startActivity(i);
    }
    
    /**
     * Saves and sends the layout being edited without leaving the editor. Topic and type come from
     * the spinners' labels in lower case; if reading them throws, both stay empty and the layer is
     * treated as not being a custom image.
     */
    public void editlayersendbuttonClicked(View v) {
    	// Convert back to GlanceLayer 
    	
    	String topicname = "";
    	String layer_type = "";
		try {
			Spinner topic = (Spinner) findViewById(R.id.sm_layoutTopic);
			if (topic != null)
				topicname = topic.getSelectedItem().toString().toLowerCase();
			Spinner type = (Spinner) findViewById(R.id.sm_layoutType);
			if (type != null)
				layer_type = type.getSelectedItem().toString().toLowerCase();
		} catch (Exception ex) { }
		
	   	boolean currentLayerIsCustomImage = 
	    				(layer_type.equalsIgnoreCase("image") && topicname.equalsIgnoreCase("custom"));

    	Log.d(tag,"editlayersendbuttonClicked type="+current_layer.type+"customimage="+currentLayerIsCustomImage);
    	
    	// The flag is saved so it can be restored after the send. Clearing it while the edited
    	// layer is not the custom image makes sendLayout skip the image upload, and also skip the
    	// refusal it gives on Aplite for layouts with a custom image.
    	boolean ci = current_layout.hasCustomImage;
    	if (!currentLayerIsCustomImage) {
        	Log.d(tag,"Sending current layout minus image");
	    	current_layout.hasCustomImage = false;
    	}
    	else {
    		Log.d(tag,"Sending current layout with custom image");
    	}

    	// The editor's values are copied into the layer before saving and sending, so unsaved
    	// edits go to the watch; passing -1 leaves the stored current face unchanged.
    	setGlanceLayerFromViewData(current_layer);
    	saveLayouts();
    	sendLayout( this.getApplicationContext(), current_layout, -1 );
    	if (!currentLayerIsCustomImage) current_layout.hasCustomImage = ci;
    }
    
    /**
     * Opens the instructions at the layer-editor anchor "wfele".
     */
    public void editlayerhelpbuttonClicked(View v) {
    	Intent i = new Intent(this, GlanceInstructionsActivity.class);
    	Bundle b = new Bundle();
    	b.putString("ANCHOR", "wfele");
    	i.putExtras(b);
    	startActivity(i);
    }
    
    /**
     * Opens the project web page in whatever app handles ACTION_VIEW for the link.
     */
    public void glancescreenmakerlinkClicked(View v) {
    	Intent newintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.watchface-maker.example/?page_id=303"));
    	startActivity(newintent);
    }
  
	/**
	 * Back walks the screen states: from the editor to the layer list (switchFromEditorToLayer
	 * saves on the way), from the layer list to the layout list after saving, and from the layout
	 * list out of the activity.
	 */
	@Override
	public void onBackPressed() {
		// Check and return to previous layers
		switch ( currentViewState ) {
		case EDITLAYER: 
			switchFromEditorToLayer();
			break;
		case LAYERVIEW:
			saveLayouts();
			switchFromLayerToLayout();
			break;
		default: 
			super.onBackPressed();
		}
	}
	
	/**
	 * Saves whenever the activity is paused, so edits survive leaving the screen; saveLayouts also
	 * shows its "Layouts Saved" toast here.
	 */
	@Override
	public void onPause() { 
		saveLayouts();
		super.onPause();
	}
	
	/**
	 * Adds a single "Editor Log" item that opens LogActivity on the screen-maker log.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mi = menu.add("Editor Log");
		mi.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(getApplicationContext(), LogActivity.class);
				i.putExtra(LogActivity.LOGNAME, LogActivity.SCREENMAKERLOG);
	            startActivity(i);				
				return true;
			}
		});
		return true;
	}
	
	/**
	 * Loads the stored or default layouts, builds the layout adapter, and wires every list, button
	 * and spinner listener; all the row listeners are registered on the adapter before the list is
	 * first drawn.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glance_screen_maker);

		// A failed parse replaces the list with an empty one, throwing away any layouts appended
		// before the error.
		String saved_layouts = loadLayoutsFromPrefsOrDefaults(this);

		if (saved_layouts != null)
			try {
				loadLayouts(saved_layouts);
			} catch (JSONException ex) {
				Log.d(tag,"Unable to load layouts - "+ex+"\n"+saved_layouts);				
				Log.d(tag,Log.getStackTraceString(ex));
				layoutslist = new ArrayList<GlanceLayout>();
			} 		
		else
			layoutslist = new ArrayList<GlanceLayout>();
				
		layouts_adapter = new GlanceLayoutListAdapter(this, layoutslist);
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(layouts_adapter);

		// Confirms and deletes the layout at the row position held in the tapped button's tag.
		View.OnClickListener delListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag,"Layout Del got clicked with id "+v.getTag());
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
				ab.setMessage("Delete "+layoutslist.get( (Integer) v.getTag()) );
				ab.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								int item = (Integer)v.getTag();
								layoutslist.remove( item );
								// The stored custom face index follows its layout; deleting the face itself clears it.
								SharedPreferences sp = GlanceMain.getSharedPreferences(v.getContext());
								int face = sp.getInt(getString(R.string.cache_currentcustomface), -1);
								// Worked example with the stored face at 3: deleting row 1 stores
								// 2, deleting row 3 stores -1, and deleting row 5 leaves 3
								// unchanged.
								if (item <= face)
									sp.edit().putInt(getString(R.string.cache_currentcustomface), item == face ? -1 : face - 1).commit();
								layouts_adapter.notifyDataSetChanged();
							}
						});
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				ab.show();
			}
		};
		layouts_adapter.setDelClickListener(delListener);
		
		// Confirms, then sends the layout at the tagged row; passing the row index makes
		// sendLayout store it as the current custom face.
		View.OnClickListener sendListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag,"Layout Send got clicked with id "+v.getTag());
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
				ab.setMessage("Send "+layoutslist.get( (Integer) v.getTag()) );
				ab.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
									int itemid = (Integer)v.getTag();
									GlanceLayout listitem = layoutslist.get(itemid);
									// We send current pos so we can update watch
									sendLayout(v.getContext(), listitem, itemid);
							}
						});
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				ab.show();
			}};
		layouts_adapter.setSendClickListener(sendListener);
		
		// Shares one layout's JSON through ACTION_SEND, attaching a .gwf copy written to Downloads
		// when that is possible.
		View.OnClickListener shareListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				Log.d(tag,"Share got clicked with view "+v.getTag());
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
				ab.setMessage("Share "+layoutslist.get( (Integer) v.getTag()) );
				ab.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								try{
									Uri u = null;
									GlanceLayout listitem = layoutslist.get(
												(Integer) v.getTag());
									JSONObject listitem_json = listitem.toJSON();									
									
									String listitem_json_str = listitem_json.toString();
									Log.d(tag,"shareLayout : "+listitem.name+"\n"+listitem_json_str);
									
									// The file is written only when external storage is mounted;
									// otherwise only the JSON text is shared.
									String state = Environment.getExternalStorageState();
									if ( Environment.MEDIA_MOUNTED.equals(state) ) {
										try {
											// A layout named "My Face" becomes "My_Face.gwf" in
											// the public Downloads folder; FileWriter replaces any
											// file already there with that name.
											String fn = listitem.name.replace(" ", "_").concat(".gwf");
											File path = Environment.getExternalStoragePublicDirectory(
										            Environment.DIRECTORY_DOWNLOADS);
												File file = new File(path, fn);
												try (FileWriter out = new FileWriter(file)) {
													out.write( listitem_json.toString() );
												}
												u = Uri.fromFile(file);
												Log.d(tag, "share saved  "+file);
											} catch ( Exception ex ) {
												Log.d(tag, "share unable to save file "+Log.getStackTraceString(ex));
											}
									}
									
									// The JSON text is always put in EXTRA_TEXT; the file URI is
									// added as EXTRA_STREAM only when the write above succeeded.
									Intent sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.putExtra(Intent.EXTRA_TEXT, listitem_json_str);
									if (u!=null)
										sendIntent.putExtra(Intent.EXTRA_STREAM,u);
									sendIntent.setType("text/plain");
									startActivity(sendIntent);
									
									Toast.makeText(v.getContext(), 
											  "Shared layout "+listitem.name,
											  Toast.LENGTH_SHORT).show();
									
									
								} catch (JSONException e) {
									Log.d(tag,"share layout json Failed :"+e);
									Log.d(tag,Log.getStackTraceString(e));										
									Toast.makeText(v.getContext(), 
											  "Share Failed! Please send logs.",
											  Toast.LENGTH_SHORT).show();
								}
							}
						});
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				ab.show();
			
			
			}

		};
		layouts_adapter.setShareClickListener(shareListener);
		
		// Layer delete listener. It is created once here and attached to each new layer adapter in
		// switchDataInListViewToLayers, and it removes from current_layout.al at the tagged
		// position.
		layer_del_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
				ab.setMessage("Delete "+current_layout.al.get( (Integer) v.getTag()) );
				ab.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								int item = (Integer)v.getTag();
								current_layout.al.remove( item );
								layer_adapter.notifyDataSetChanged();
								Log.d(tag,"Layer Del got clicked with view "+v.getTag());
							}
						});
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				ab.show();
			}
		};
		
		// Clones by a JSON round trip, so the copy shares no layer objects with the source; the
		// copy is appended at the end with "_copy" added to its name and is stored at the next
		// save.
		View.OnClickListener cloneListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(tag,"Clone got clicked with view "+v.getTag());
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
				ab.setMessage("Clone "+layoutslist.get( (Integer) v.getTag()) );
				ab.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								try {
									GlanceLayout listitem = layoutslist.get(
												(Integer) v.getTag());
									JSONObject listitem_json = listitem.toJSON();
									
									GlanceLayout newitem = new GlanceLayout( listitem_json );
									newitem.name = listitem.name + "_copy";
									layoutslist.add( newitem );
									layouts_adapter.notifyDataSetChanged();
									
									Toast.makeText(v.getContext(), 
											  "Cloned layout "+listitem.name,
											  Toast.LENGTH_SHORT).show();
									
									
								} catch (JSONException e) {
									Log.d(tag,"share layout json Failed :"+e);
									Log.d(tag,Log.getStackTraceString(e));										
									Toast.makeText(v.getContext(), 
											  "Clone Failed! Please send logs.",
											  Toast.LENGTH_SHORT).show();
								}
							}
						});
				ab.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				ab.show();
			
			}
			
		};
		
		layouts_adapter.setCloneClickListener(cloneListener);
		
		
        // The same handler serves both modes: the class of the tapped item tells whether the list
        // currently holds layouts or layers.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getAdapter().getItem(position) instanceof GlanceLayout) {
					LayoutMode = true;
					GlanceLayout layout = (GlanceLayout) parent.getAdapter().getItem(position);
					switchDataInListViewToLayers(layout, position);
					currentViewState = currentViewStatesEnum.LAYERVIEW;
				}
				else {
					LayoutMode = false;
					// The editor is refilled only for a different layer; reopening the same layer
					// keeps the editor as it was, which matches the layer since leaving the editor
					// copies the editor back into it.
					GlanceLayer old = current_layer;
					current_layer = (GlanceLayer) parent.getItemAtPosition(position);
					if (old==null || !old.equals(current_layer))
						setViewdataFromGlanceLayer(current_layer, true);
					// showNext flips the ViewSwitcher from the list to the editor panel.
					ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.viewSwitcher1);
					currentViewState = currentViewStatesEnum.EDITLAYER;
					vs.showNext();
				}
			}
        });
        
        Button b = (Button)findViewById(R.id.button2);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFromEditorToLayer();
			}
		});

        // Saves; in layer mode it also returns to the layout list.
        Button b1 = (Button)findViewById(R.id.button_save);
        b1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveLayouts();
				if (!LayoutMode)
					switchFromLayerToLayout();
			}
		});
        
        // In layout mode adds "New Layout" with one default layer; in layer mode adds a layer
        // within the platform's limit.
        Button b2 = (Button)findViewById(R.id.button_add);
        b2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (LayoutMode) {
					GlanceLayout newone = new GlanceLayout("New Layout");
					newone.al.add( new GlanceLayer());
					layoutslist.add( newone );
					layouts_adapter.notifyDataSetChanged();
				}
				else {
					// Aplite stops at 15 layers. Other platforms show a warning from 15 to 29
					// layers and stop at 30; for example, at 20 layers on a newer watch the
					// warning toast shows and the layer is still added.
					if (current_layout.al.size() >= 15) {
						SharedPreferences sp = GlanceMain.getSharedPreferences(getBaseContext());
						String platform = sp.getString("cache_platform", GlanceMain.APLITE);
						if (platform.equals(GlanceMain.APLITE))
							Toast.makeText(v.getContext(), "Maximum number of layers = 15", Toast.LENGTH_SHORT).show();
						else {
						  if (current_layout.al.size() >=30)
							Toast.makeText(v.getContext(), "Maximum number of layers = 30", Toast.LENGTH_SHORT).show();
						  else {
							Toast.makeText(v.getContext(), "Layout may become unstable over 15 layers", Toast.LENGTH_SHORT).show();
							GlanceLayer newone = new GlanceLayer();							  
							current_layout.al.add(newone);
							layer_adapter.notifyDataSetChanged();	
						  }
						}
					}		
					else {
						GlanceLayer newone = new GlanceLayer();							  
						current_layout.al.add(newone);
						layer_adapter.notifyDataSetChanged();	
					}
				}
			}
		});
        
        // One button with two roles, relabelled by the switchDataInListView methods: "Import"
        // pastes a layout from the clipboard in layout mode, and "Send" sends current_layout in
        // layer mode.
        Button b3 = (Button)findViewById(R.id.button_import);
        b3.setOnClickListener(new View.OnClickListener() {
        	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				if (LayoutMode) {
					// ClipboardManager with ClipData needs API 11 (Honeycomb), so older versions
					// only get a toast.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						Toast.makeText(v.getContext(), "Not available on this version of Android", Toast.LENGTH_SHORT).show();
					} else {
						ClipboardManager clipboard = 
							(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// Only a plain-text primary clip is accepted, and the text of its first
						// item is parsed as a single layout object.
						if (clipboard.hasPrimaryClip() && 
								clipboard.getPrimaryClipDescription().hasMimeType(
									ClipDescription.MIMETYPE_TEXT_PLAIN) ) {
							
						    	ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
								CharSequence pasteData = item.getText();
								// Cleared first so a failed parse cannot leave the previous import
								// in place to be confirmed.
								importLayout = null;
								if (pasteData != null) {
									try {
										JSONObject jso = new JSONObject( pasteData.toString().trim() );
										importLayout = new GlanceLayout( jso );
									} catch (JSONException ex) {
										Log.d(tag,"Import Layout failed "+ex);	
									}
								}

								if (importLayout == null) {
									Toast.makeText(v.getContext(), "Failed import - please check JSON", Toast.LENGTH_SHORT).show();
								}
								else {
									AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
									ab.setMessage("Import Layout " + importLayout.name);
									ab.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
		
					
												public void onClick(DialogInterface dialog, int id) {
													layoutslist.add( importLayout );
													layouts_adapter.notifyDataSetChanged();
												}
											});
									ab.setNegativeButton("Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											});
									ab.show();
								}

						} else {
							Toast.makeText(v.getContext(), "No/invalid clipboard data", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
				else {
					// Send layout
					sendLayout( getApplicationContext(), current_layout, current_position );
				}
			}
		});
        
        // Layout settings are offered only in layer mode, when current_layout is set; the one item
        // opens the colour picker with field 2, the layout background.
        ImageButton ib = (ImageButton)findViewById(R.id.button_layout_star);
        ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (!LayoutMode) {
						AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
						ab.setTitle("Layout Settings");						
						final String[] items  = new String[]{"Background Color : "+current_layout.bg_name};
						ab.setItems(items,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {	
								Log.d(tag,"layout settings clicked item "+items[which]);
								createColourPickerDialog( 2 );
							}
						});
						ab.setNegativeButton("Dismiss",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
											try { dialog.dismiss();	} catch (Exception e) {}			
									}
								});
						ab.create().show();	
			        } 
			}
		});
        
        // The chosen type decides which topic and alignment lists are shown and which controls can
        // be edited. The row id is used as the type number, in the same numbering that the layer's
        // type field uses.
        Spinner type = (Spinner)findViewById(R.id.sm_layoutType);
        textTopicsAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, TextTopics);
        imageTopicsAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ImagesTopics);
        textAlignAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, TextAlign);
        imageAlignAA = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ImageAlign);
        
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override	// type
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long row) {
				
				TextView bg = (TextView)findViewById(R.id.layoutBG);
				TextView fg = (TextView)findViewById(R.id.layoutFG);
				Spinner align = (Spinner)findViewById(R.id.layoutAlign);
				Spinner font = (Spinner)findViewById(R.id.layoutFont);
				Spinner content = (Spinner)findViewById(R.id.sm_layoutTopic);
				EditText format = (EditText)findViewById(R.id.layoutFormat);
				
				// The colour swatches open the picker with 0 for the layer background and 1 for
				// the foreground; the listeners are re-attached on every type change.
				bg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createColourPickerDialog( 0 );
					}
				});
				fg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						createColourPickerDialog( 1 );
					}
				});
				
				// Type 0 (field) gets text topics and text alignments; type 1 (label) changes only
				// the alignment list and keeps the topic adapter; type 2 (image) gets image topics
				// and image alignments.
				switch((int)row) {
				case 0:
					content.setAdapter(textTopicsAA);
					align.setAdapter(textAlignAA);
					break;
				case 1:
					align.setAdapter(textAlignAA);
					break;
				case 2:	
					content.setAdapter(imageTopicsAA);
					align.setAdapter(imageAlignAA);
					break;										
				default:
					break;
				}
				
				switch ((int)row) {
				case 0:
					content.setEnabled(true);
					bg.setEnabled(true);
					fg.setEnabled(true);
					font.setEnabled(true);
					align.setEnabled(true);
					format.setEnabled(true);
					break;
				case 1:
					content.setEnabled(false); // text = label
					bg.setEnabled(true);
					fg.setEnabled(true);
					font.setEnabled(true);
					align.setEnabled(true);
					format.setEnabled(true);
					break;
				case 2:
					content.setEnabled(true);
					bg.setEnabled(true);
					fg.setEnabled(true);
					font.setEnabled(false);
					align.setEnabled(true);
					format.setEnabled(false);
					break;
				case 3:	
					// Analog clock
					content.setEnabled(false);
					bg.setEnabled(false);
					fg.setEnabled(false);
					font.setEnabled(false);
					align.setEnabled(false);
					format.setEnabled(false);
					break;
				case 4:	
					// Text Clock
					content.setEnabled(false);
					bg.setEnabled(true);	
					fg.setEnabled(true);
					font.setEnabled(false);
					align.setEnabled(false);
					format.setEnabled(true);
					// A text clock with no format is given "c" so it has something to show.
					if (format.getText().toString().isEmpty())
						format.setText("c");
					break;
				case 5:
					// Rectangle
					content.setEnabled(false);
					bg.setEnabled(false);
					fg.setEnabled(false);
					font.setEnabled(false);
					align.setEnabled(false);
					format.setEnabled(false);
					break;
				default:
					break;
				}
		
				// With false, the editor is refilled only if the spinner now shows the layer's own
				// type. This completes the two-step load that onItemClick starts when the type had
				// to change first.
				setViewdataFromGlanceLayer(current_layer, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	}
		});
        
        // Tapping the title in layer mode or in the editor replaces it with an inline text box and
        // an OK button for renaming.
        TextView tv2 = (TextView) findViewById(R.id.glancescreenmakertitle);
        tv2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Editor 
				if (!LayoutMode) {
					final TextView me = (TextView)v;
					// The title view is removed and later put back at index 0. Meanwhile the back,
					// save, add and import buttons and the list are disabled, so the screen cannot
					// change under the rename.
					final LinearLayout ll = (LinearLayout) findViewById(R.id.glancescreenmakerlayout);
					ll.removeView(me);
					LinearLayout editpanel = new LinearLayout(v.getContext());
					editpanel.setOrientation(LinearLayout.HORIZONTAL);
					final EditText et = new EditText(v.getContext());
					et.setLayoutParams(
							new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, 
								0.75f
							));
					editpanel.addView(et);
					final Button b = new Button(v.getContext());
					b.setText("OK");
					b.setLayoutParams(
							new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));
					editpanel.addView(b);
					et.requestFocus();
					et.setText(me.getText());
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
					ll.addView(editpanel,0);
					((Button)findViewById(R.id.button2)).setEnabled(false);
					((Button)findViewById(R.id.button_save)).setEnabled(false);
					((Button)findViewById(R.id.button_add)).setEnabled(false);	
					((Button)findViewById(R.id.button_import)).setEnabled(false);
					((ListView)findViewById(R.id.listView1)).setEnabled(false);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.d(tag,"editpanel ok :"+et.getText());
							
							ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.viewSwitcher1);
							// If the editor's scroll view is showing, the layer is renamed;
							// otherwise the layout is.
							if (vs.getCurrentView().getId()==R.id.scrollView1)
								current_layer.name = et.getText().toString(); 
							else
								current_layout.name = et.getText().toString(); 
							me.setText(et.getText().toString());
							InputMethodManager imm = (InputMethodManager)getSystemService(
								      Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
							ll.removeView(editpanel);
							ll.addView(me,0);
							Button back = (Button)findViewById(R.id.button2);									
							back.setEnabled(true);
							Button save = (Button)findViewById(R.id.button_save);
							save.setEnabled(true);
							Button add = (Button)findViewById(R.id.button_add);	
							add.setEnabled(true);
							Button imp = (Button)findViewById(R.id.button_import);	
							imp.setEnabled(true);
							ListView lv = (ListView)findViewById(R.id.listView1);
							lv.setEnabled(true);
						}
						
					});
				
				}
			}
		});
	}
	
	/**
	 * Opens a format helper that fits the editor's current layer type, and for images the selected
	 * topic.
	 */
	public void layoutFormatBtnClicked(View v) {
		// Create dialog
		String topicname = "";
		String layer_type = "";
		
		try {
			Spinner topic = (Spinner) findViewById(R.id.sm_layoutTopic);
			if (topic != null)
				topicname = topic.getSelectedItem().toString().toLowerCase();
		} catch (Exception ex) { Log.d(tag,"layoutFormatBtnClicked ex="+ex); }
		
		try {
			Spinner type = (Spinner) findViewById(R.id.sm_layoutType);
			if (type != null)
				layer_type = type.getSelectedItem().toString().toLowerCase();
			else
				Log.d(tag,"layoutFormatBtnClicked layer Spinner was null type="+layer_type);
		} catch (Exception ex) { Log.d(tag,"layoutFormatBtnClicked ex="+ex); }
		
		Log.d(tag,"layoutFormatBtnClicked type="+layer_type);
		
		if (layer_type.equalsIgnoreCase("image")) {
			if (topicname.equalsIgnoreCase("dynamic weather")) {
				
				// Picking an item replaces the whole format with b, f or l;
				// setGlanceLayerFromViewData blanks any other format for dynamic weather.
				String[] items = new String[] {"Black and White", "Color", "Color w/Border"};
				final String[] keysA = new String[] {"b", "f", "l"};
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("Icon Formats - Tap to insert");
				ab.setItems(items,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Log.d(tag,"layoutFormatBtn clicked item "+keysA[which]);
						EditText layoutFormat = (EditText)findViewById(R.id.layoutFormat);
						layoutFormat.setText(keysA[which]);
					}
				});
				ab.setNegativeButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									try { dialog.dismiss();	} catch (Exception e) {}			
							}
						});
				ab.create().show();
			}
			if (topicname.equalsIgnoreCase("custom")) {
				
				// Preview area of 144 by 168 dp, converted to pixels for this screen's density.
				int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, getResources().getDisplayMetrics());
				int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 144, getResources().getDisplayMetrics());

				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("Custom Image");
				ImageView iv = new ImageView(this);
				iv.setMinimumHeight(h);
				iv.setMinimumWidth(w);
				iv.setLayoutParams(new LinearLayout.LayoutParams( w, h ));
				Bitmap b = null;
				// Decodes the layout's stored base64 PNG for the preview; if there is none or
				// decoding fails, a toast asks for a picture and the dialog opens without a
				// preview.
				if (current_layout.customimageb64 != null) {
					try {
					      byte[] buf = Base64.decode(current_layout.customimageb64);
					      b = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					      iv.setImageBitmap(b);
					      ab.setView(iv);
					} catch (Exception e1) {
					      Log.d(tag, "CustomImage - unable to decode from settings");
					      b = null;
					}
				}
				if (b == null)
				    Toast.makeText(this, "No Image - please select one", Toast.LENGTH_SHORT).show();
				ab.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									try { dialog.dismiss();	} catch (Exception e) {}			
							}
						});
				// "Change" closes this preview and opens the customise dialog, which starts the
				// picture picker.
				ab.setPositiveButton("Change",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try { 
									dialog.dismiss();	
									createCustomiseImageDialog();									
								} catch (Exception e) {}		
							}
						});
				
				ab.create().show();
			}
		}
		else if (layer_type.equalsIgnoreCase("analogclock")) {
			// Analog clock formats replace the whole format text with one letter.
			String[] items = new String[]{"c : Time of Day", "m : #GMail (max 12+)", "s : #SMS (max 12+)", "b : #Battery (max 12+)"};
			final String[] keysA = new String[]{"c","m","s","b" };
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("AnalogClock Formats - Tap to insert");
			ab.setItems(items,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					Log.d(tag,"layoutFormatBtn clicked item "+keysA[which]);
					EditText layoutFormat = (EditText)findViewById(R.id.layoutFormat);
					layoutFormat.setText(keysA[which]);
				}
			});
			ab.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								try { dialog.dismiss();	} catch (Exception e) {}			
						}
					});
			ab.create().show();
		}
		else if (layer_type.equalsIgnoreCase("field")) {
			EditText layoutFormat = (EditText)findViewById(R.id.layoutFormat);			
			createFieldFormatDialog(this, layoutFormat, true);
		}
		else if (layer_type.equalsIgnoreCase("clock")) {
			// Clock codes are inserted at the cursor followed by a space: with the cursor after
			// "%H:", tapping "%M" gives "%H:%M ". The last entry inserts "+1" as an offset to
			// follow a code.
			String[] items = new String[]{"%2 : 12/24h Clock", "%3 : Timer value", "%a : Abbreviated weekday", "%A : Full Weekday", "%b : Abbrevated month name", "%B : Full month name",
					"%c : Date & Time", "%C : Century, e.g. 20", "%d : day of month (2 digit)", "%D : month/day/year", "%e : day of month (leading space)",
					"%F : ISO 8601 date", "%H : Hour (24)", "%I : Hour (12)", "%j : day of year", "%k : hour (24)", "%l : hour (12)",
					"%m : month number","%M : minute","%p : AM/PM","%P : am/pm","%r : H:M:S am","%R : HH:MM","%S : seconds",
					"%U : week of year (Sun)","%V : week of year (Mon)","%y : Year (2)","%Y : Year (4)","Add +/-n directly after format for offset"
			};
			final String[] keysA = new String[]{"%2", "%3", "%a", "%A", "%b", "%B",
					"%c", "%C", "%d", "%D", "%e",
					"%F", "%H", "%I", "%j", "%k", "%l",
					"%m", "%M", "%p", "%P", "%r", "%R",
					"%S", "%U", "%V", "%y", "%Y", "+1"};
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Time Formats - Tap to insert");
			ab.setItems(items,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					Log.d(tag,"layoutFormatBtn clicked item "+keysA[which]);
					EditText layoutFormat = (EditText)findViewById(R.id.layoutFormat);
					int pos = layoutFormat.getSelectionStart();
					String m = keysA[which]+" ";
					layoutFormat.getText().insert(pos, m);
				}
			});
			ab.setNegativeButton("Dismiss",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								try { dialog.dismiss();	} catch (Exception e) {}			
						}
					});
			ab.create().show();	
		}

	}

	/**
	 * @param et EditText to receive the field format
	 */
	public static void createFieldFormatDialog(Context c, EditText et, boolean includeHealth) {
		// Lists the live cache keys with their current values, then optional health metrics, then
		// unit conversions; a tap inserts the key at the text box's cursor. It is static so other
		// screens can reuse it with their own EditText.
		Set<String> keys = GlanceMain.livecache.keySet(c);
		int i = 0;
		ArrayList<String> items_al = new ArrayList<String>();
		ArrayList<String> keys_al = new ArrayList<String>();
		for (String s: keys) {
			// Keys starting with FIELD or T_ are skipped, so they are not offered for insertion.
			if (!s.startsWith("FIELD") && !s.startsWith("T_")) {
				keys_al.add(s);
				items_al.add(s+" : "+GlanceMain.livecache.get(c, s));
				i++;
			}
		}
		if (includeHealth) {
			items_al.add("HealthMetricStepCount");
			keys_al.add("%h0");
			items_al.add("HealthMetricActiveSeconds");
			keys_al.add("%h1");
			items_al.add("HealthMetricWalkedDistanceMeters");
			keys_al.add("%h2");
			items_al.add("HealthMetricSleepSeconds");
			keys_al.add("%h3");
			items_al.add("HealthMetricSleepRestfulSeconds");
			keys_al.add("%h4");
			items_al.add("HealthMetricRestingKCalories");
			keys_al.add("%h5");
			items_al.add("HealthMetricActiveKCalories");
			keys_al.add("%h6");
			items_al.add("HealthMetricHeartRateBPM");
			keys_al.add("%h7");
		}
		items_al.add("Convert F to C");
		keys_al.add("F_TO_C");
		items_al.add("Convert C to F");
		keys_al.add("C_TO_F");
		items_al.add("Convert K to C");
		keys_al.add("K_TO_C");
		items_al.add("Convert K to F");
		keys_al.add("K_TO_F");
		// i only sizes the starting array; toArray allocates a larger one when the lists hold
		// more.
		String[] items = items_al.toArray(new String[i]);
		final String[] keysA = keys_al.toArray(new String[i]);
		AlertDialog.Builder ab = new AlertDialog.Builder(c);
		ab.setTitle("Data Cache - Tap to insert");
		ab.setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				Log.d(tag,"layoutFormatBtn clicked item "+keysA[which]);
				// Inserts "#", the key and a space at the cursor; a health item thus inserts "#%h0
				// " and a conversion inserts "#F_TO_C ".
				int pos = et.getSelectionStart();
				String m = "#"+keysA[which]+" ";
				et.getText().insert(pos, m);
			}
		});
		ab.setNegativeButton("Dismiss",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try { dialog.dismiss();	} catch (Exception e) {}			
					}
				});
		ab.create().show();	
	}
	
	/**
	 * Views of the open customise dialog, filled in createCustomiseImageDialog; processBitmap and
	 * pngencodeBitmap read them, so they need that dialog to have been opened.
	 */
	ImageView customimage_iv = null;
	Uri myImageUri = null;
	/**
	 * OriginalBitmap is the sampled decode of the picked picture and every reprocess starts from
	 * it; currentBitmap is the latest processed result, which OK and Send encode.
	 */
	Bitmap OriginalBitmap = null, currentBitmap = null;
			
	EditText custom_h = null;
	EditText custom_w = null;
	CheckBox custom_dither = null;
	CheckBox custom_aspect = null;
	RadioGroup custom_cols = null;
	Button custom_wbtn = null;
	Button custom_hbtn = null;
	Button custom_send = null;
	ProgressBar custom_progress = null;
	
	/**
	 * Shows the customise dialog and starts the picture picker. The picked picture comes back
	 * through onActivityResult to loadImageFromOriginal, and each control change reprocesses it.
	 */
	public void createCustomiseImageDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Customise Image");
		ab.setView(getLayoutInflater().inflate(R.layout.custom_image_dialog, null));
		ab.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
								try {
								 Log.d(tag,"CustomImage dialog OK");	
								 // OK encodes the processed bitmap as PNG, stores it in the
								 // current layout as base64 and saves; if anything throws, the
								 // dialog stays open and nothing is stored.
								 byte[] o = pngencodeBitmap(currentBitmap);
								 Log.d(tag,"CustomImage dialog OK done");	
								 
								 // save conf
								 String encodedImage = Base64.encode(o);
								 current_layout.customimageb64 = encodedImage;
								 saveLayouts();
								 dialog.dismiss();
								} catch (Exception ex) {
									Log.d(tag,"CustomImage dialog OK exception "+Log.getStackTraceString(ex));	
								}
						}
					});
		final AlertDialog ad = ab.create();
		ad.show();	
		// The views are looked up after show(), once the dialog has built its content view.
		customimage_iv = (ImageView) ad.findViewById(R.id.customimage_image);
		custom_w = (EditText) ad.findViewById(R.id.customimage_width);
		custom_h = (EditText) ad.findViewById(R.id.customimage_height);
		custom_dither = (CheckBox) ad.findViewById(R.id.customimage_dither);
		custom_cols = (RadioGroup) ad.findViewById(R.id.customimage_color_rg);
		custom_wbtn = (Button) ad.findViewById(R.id.customimage_wbtn);
		custom_hbtn = (Button) ad.findViewById(R.id.customimage_hbtn);
		custom_progress = (ProgressBar) ad.findViewById(R.id.customimage_progress);
		custom_aspect = (CheckBox) ad.findViewById(R.id.customimage_aspect);
		custom_send = (Button) ad.findViewById(R.id.customimage_send);
		
		// Changing the colour count or dither reprocesses with 0, which keeps the typed width and
		// height without recomputing either from the aspect ratio.
		custom_cols.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.customimage_16cols)
                	Log.d(tag,"CustomImage set to 16 cols");
                else
                	Log.d(tag,"CustomImage set to 64 cols");
                processBitmap(0);
            }
		});
		
		custom_dither.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                	Log.d(tag,"CustomImage dither is on");
                else
                	Log.d(tag,"CustomImage dither is off");
                processBitmap(0);
            }
		});
		
		// Width button passes 1, so with aspect locked the height is derived from the typed width.
		custom_wbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Scale based on width
				Log.d(tag,"CustomImage width ok");
				processBitmap(1);
			}
		});
		
		// Height button passes 2, so with aspect locked the width is derived from the typed
		// height.
		custom_hbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Scale based on height
				Log.d(tag,"CustomImage height ok");
				processBitmap(2);
			}
		});
		
		// Sends the processed PNG straight to the watch under key "s" as a preview, without
		// storing it in the layout.
		custom_send.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.d(tag,"CustomImage send");
				if (currentBitmap == null)
					return;
				byte[] o = pngencodeBitmap(currentBitmap);
				GlanceMain.sendPebbleByteArray(getApplicationContext(),o, "s");
				Log.d(tag,"CustomImage send done");
			}
		});
		
		// Request code 1 is what onActivityResult checks to route the result to
		// loadImageFromOriginal.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

		
	}
	
	/**
	 * Sends the layout's stored image only when hasCustomImage is set, as the decoded PNG bytes
	 * under the same key "s" the preview button uses; a bad base64 string is logged and nothing is
	 * sent.
	 */
	public static void sendCustomImage(Context c, GlanceLayout l) {
		if (l.hasCustomImage)
			try {
				byte[] customimage = Base64.decode(l.customimageb64);
				GlanceMain.sendPebbleByteArray(c, customimage, "s");
				smlog("IMAGE","Send Custom Image"); 					
			} catch (Base64DecoderException e) {
				Log.d(tag, "CustomImage unable to decode image "+e.toString());
			    smlog("IMAGE","Unable to decode custom image");
			}	
	}
	
	/**
	 * Same as sendCustomImage, but for the layout stored as the current custom face, read back
	 * through getCurrentLayout.
	 */
	public static void sendCurrentCustomImage(Context c) {
		Log.d(tag,"sendCurrentCustomImage!");
		
    	GlanceLayout l = getCurrentLayout(c);
		if (l != null && l.hasCustomImage)
			try {
				byte[] customimage = Base64.decode(l.customimageb64);
				GlanceMain.sendPebbleByteArray(c, customimage, "s");
				smlog("IMAGE","Send Custom Image"); 					
			} catch (Base64DecoderException e) {
				Log.d(tag, "CustomImage unable to decode image "+e.toString());
			    smlog("IMAGE","Unable to decode custom image");
			}	
	}
	
	/**
	 * Encodes a bitmap as PNG with a bit depth set by the palette radio: 16 colours give 4 bits, 4
	 * colours 2 bits, 2 colours 1 bit, and 64 colours stay at 8.
	 */
	public byte[] pngencodeBitmap(Bitmap b){
		
		Log.d(tag,"Encoding");
		PngEncoder p = new PngEncoder(
				b, 
				false, 
				0, 
				9);
		
		int depth = 8;
		
		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_16cols)
			  depth = 4;

		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_4cols)
			  depth = 2;

		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_2cols)
			  depth = 1;

		p.setDepth( depth ); 
		
		byte[] o = p.pngEncode();
		Log.d(tag,"Encoding done");
		return o;
	}

	/**
	 * Decodes the picked picture in two passes: the first reads only its size, and the second
	 * decodes a power-of-two subsample near 144 by 168; then it sets width 144 and processes.
	 */
	public void loadImageFromOriginal() {	
		try {
		    ContentResolver cr = getContentResolver();
		    InputStream is = cr.openInputStream(myImageUri);
		
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;		    
		    Bitmap fullImageBitmap = BitmapFactory.decodeStream(is, null, options);
		    // For a 1000 by 800 picture calculateInSampleSize returns 4, so the second pass yields
		    // 250 by 200.
		    options.inSampleSize = calculateInSampleSize(options, 144, 168);
		    options.inJustDecodeBounds = false;
		    is.close();
		    
		    // Reopen the stream for the actual decode
		    is = cr.openInputStream(myImageUri);
		    fullImageBitmap = BitmapFactory.decodeStream(is, null, options);
		    is.close();
	
		    OriginalBitmap = fullImageBitmap;
		    currentBitmap = OriginalBitmap;
		    
		    // Width is set to 144 before processing with 1, so with aspect locked the height
		    // follows from it: 144 / 1.25 = 115 for a 250 by 200 picture.
		    custom_w.setText("144");
			customimage_iv.setImageBitmap(fullImageBitmap);
			processBitmap(1);

		} catch (Exception ex) {
			Log.d(tag, ex.toString());
		}
	}
	
	/**
	 * Does nothing until a picture is loaded; otherwise it shows the progress bar, processes, and
	 * hides the bar.
	 */
	public void processBitmap(int what) {
		// Nothing to process until an image has been picked.
		if (OriginalBitmap == null)
			return;
		custom_progress.setVisibility(ProgressBar.VISIBLE);
		doProcess(what);
		custom_progress.setVisibility(ProgressBar.INVISIBLE);
	}
	
	/**
	 * Always works from OriginalBitmap, so repeated scaling or palette changes do not stack their
	 * losses. Steps: read the size, apply the aspect rule, scale, reduce the palette, show the
	 * result.
	 */
	public void doProcess(int what) {		
		int oldw = currentBitmap.getWidth();
		int oldh = currentBitmap.getHeight();		
		
		Bitmap b = OriginalBitmap;
		int[] ba = AndroidUtils.bitmapToIntArray(b);

		oldw = b.getWidth();
		oldh = b.getHeight();
		double ratio = ((double)oldw) / (double)oldh;
		
		int new_width=oldw,new_height=oldh;
		try {
			// If the width parses but the height does not, the parsed width is kept and the height
			// stays the original height.
			new_width = Integer.parseInt(custom_w.getText().toString());
			new_height = Integer.parseInt(custom_h.getText().toString());
		} catch (Exception e) {
			Log.d(tag,"CustomImage - failed to parse h or w");
		}

		// With aspect locked and what=1, a 250 by 200 original (ratio 1.25) at width 144 gives
		// height (int)(144 / 1.25) = 115; what=2 with height 100 gives width 125. The derived
		// value is written back into its box.
		if (custom_aspect.isChecked()) {
			if (what==1) {
				new_height = (int) (((double)new_width) / ratio);
				custom_h.setText(""+new_height);
			}
			else if (what==2) {
				new_width = (int) (((double)new_height) * ratio);
				custom_w.setText(""+new_width);
			}
		}
		
		Log.d(tag,"CustomImage oldw="+oldw+" oldh="+oldh+" ratio="+ratio+" neww="+new_width+" newh="+new_height);

		// Scales the original's pixels to the target size before the palette is reduced.
		ScaleFilter sf = new ScaleFilter(new_width,new_height);
		int[] sa = sf.filter(ba, b.getWidth(), b.getHeight());
		
		int num_cols = 64;
		
		int[] baf = null;
		// The checked radio picks the chain: 64 or 16 colours quantise with optional dither; 4
		// colours convert to grey, then diffuse to 3 levels; 2 colours diffuse the colour image to
		// 2 levels.
		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_64cols)
		{
			QuantizeFilter qf = new QuantizeFilter();
			qf.setNumColors( num_cols );
			qf.setDither( custom_dither.isChecked() );
			baf = qf.filter(sa, new_width, new_height);	
		}
		
		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_16cols)
		{
			num_cols = 16;
			QuantizeFilter qf = new QuantizeFilter();
			qf.setNumColors( num_cols );
			qf.setDither( custom_dither.isChecked() );
			baf = qf.filter(sa, new_width, new_height);	
		}
		
		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_4cols)
		{
			num_cols = 4;
			GrayscaleFilter gf = new GrayscaleFilter();
			int[] gsf = gf.filter(sa, new_width, new_height);	
			
			DiffusionFilter df = new DiffusionFilter();
			df.setColorDither(true);
			df.setLevels(3);
			baf = df.filter(gsf, new_width, new_height);
		}
		
		if ( custom_cols.getCheckedRadioButtonId() == R.id.customimage_2cols)
		{
			DiffusionFilter df = new DiffusionFilter();
			df.setColorDither(false);
			df.setLevels(2);
			baf = df.filter(sa, new_width, new_height);
			num_cols = 2;
		}
		
		Log.d(tag,"CustomImage Pallete num_cols="+num_cols);
		// Builds the displayed bitmap from the filtered pixels at the new size; it is also what OK
		// and Send encode.
		currentBitmap  = Bitmap.createBitmap(baf, new_width, new_height, Bitmap.Config.ARGB_8888);

		customimage_iv.setImageBitmap(currentBitmap);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only a successful pick with request code 1 loads the picture; other results are ignored.
	    if (resultCode == RESULT_OK) {
	        if (requestCode == 1) {
	            Uri selectedImageUri = data.getData();
	            Log.d(tag,"Selected "+selectedImageUri.toString());
	            myImageUri = selectedImageUri;
	            loadImageFromOriginal();
	        }
	    }
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column; it falls back to
	 * the URI's own path when the query returns no cursor, and returns null for a null URI.
	 */
	public String getPath(Uri uri) {	
		String p = null;
		
	    // just some safety built in 
	    if( uri == null ) {
	        Log.d(tag,"Image getPath uri was null");
	    }
	    else {
		    // try to retrieve the path from the media store first
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		    if( cursor != null ){
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        cursor.moveToFirst();
		        p = cursor.getString(column_index);
		        if (p == null)
		        	Log.d(tag,"Image getPath query returns null");
		    }
		    else
		    	// this is our fallback here
		    	p = uri.getPath();
	    }
	    return p;
	}
	
	/**
	 * Doubles the sample size while both halves, divided by it, still exceed the request. Example
	 * with 1000 by 800 and 144 by 168: halves 500 and 400; 400 > 168 gives 2, 200 > 168 gives 4,
	 * 100 stops, so 4 is returned.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // half height and half width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}
	
	/**
	 * Created in onCreate and attached to each new layer adapter, since those are rebuilt every
	 * time a layout is opened.
	 */
	private View.OnClickListener layer_del_listener;
	
	/**
	 * Packs two bits per channel as 00RRGGBB: red 255, green 128, blue 0 give (3<<4) | (2<<2) | 0
	 * = 56. The result runs from 0 to 63.
	 */
	public static byte convertTo6Bit(int col) {
		byte pix = 0x00;
		pix |= ((Color.red(col)/64)<<4);
		pix |= ((Color.green(col)/64)<<2);
		pix |= ((Color.blue(col)/64));
		return pix;
	}
	
	/**
	 * 64 names indexed by the 6-bit value from convertTo6Bit, so index 0 is black and 63 is white.
	 */
	public static String[] GColorsNames = new String[] {"GColorBlack", "GColorOxfordBlue", "GColorDukeBlue",
		"GColorBlue", "GColorDarkGreen", "GColorMidnightGreen", "GColorCobaltBlue", "GColorBlueMoon",	
		"GColorIslamicGreen", "GColorJaegerGreen", "GColorTiffanyBlue", "GColorVividCerulean",
		"GColorGreen", "GColorMalachite", "GColorMediumSpringGreen", "GColorCyan",
		"GColorBulgarianRose", "GColorImperialPurple", "GColorIndigo", "GColorElectricUltramarine",
		"GColorArmyGreen", "GColorDarkGray", "GColorLiberty", "GColorVeryLightBlue",
		"GColorKellyGreen", "GColorMayGreen", "GColorCadetBlue", "GColorPictonBlue",
		"GColorBrightGreen", "GColorScreaminGreen", "GColorMediumAquamarine", "GColorElectricBlue",
		"GColorDarkCandyAppleRed", "GColorJazzberryJam", "GColorPurple", "GColorVividViolet",
		"GColorWindsorTan", "GColorRoseVale", "GColorPurpureus", "GColorLavenderIndigo",
		"GColorLimerick", "GColorBrass", "GColorLightGray", "GColorBabyBlueEyes",
		"GColorSpringBud", "GColorInchworm", "GColorMintGreen", "GColorCeleste",
		"GColorRed", 
		"GColorFolly", "GColorFashionMagenta", "GColorMagenta", "GColorOrange",
		"GColorSunsetOrange", "GColorBrilliantRose", "GColorShockingPink", 
		"GColorChromeYellow", "GColorRajah", "GColorMelon", "GColorRichBrilliantLavender",
		"GColorYellow", "GColorIcterine", "GColorPastelYellow", "GColorWhite" };
	
	/**
	 * Shows a colour grid. Touching it picks a colour and OK writes it to the layer background
	 * (0), the layer foreground (1) or the layout background (2), where 2 also sends the new
	 * background to the watch at once.
	 */
	public void createColourPickerDialog(final int field_id) /* 0 = bg, 1=fg, 2=layout bg*/
	{
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("Pick Colour");
		ab.setView(getLayoutInflater().inflate(R.layout.colour_picker, null));		
		// One handler object serves the grid touches, the transparent label and both dialog
		// buttons, so the picked colour is carried from touch to OK in its fields.
		class ColourPickerDialogHandler implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener { 
			public TextView colpicker_colname;
			public TextView colpicker_transparent;
			/**
			 * 6-bit value of the last touch, or -0xc0 after "transparent" so that adding 0xc0 on
			 * OK gives 0.
			 */
			int pebcol;
			/**
			 * ARGB of the last touch; stays -1 if OK is pressed before any touch.
			 */
			int colorTouched = -1;
			
			 public void onClick(DialogInterface dialog, int id) { 
				 if (id == DialogInterface.BUTTON_POSITIVE)
				 {
					try {	
						Log.d(tag,"ColourPicker dialog OK");
						TextView swatch = null;
				
						String col = colpicker_colname.getText().toString();
						
						if (field_id == 0) {
							swatch = (TextView)findViewById(R.id.layoutBG);
							// The stored colour is the 6-bit value plus 0xc0: a pick of 56 stores
							// 56 + 192 = 248.
							current_layer.bg = pebcol+0xc0;
							current_layer.bg_argb = colorTouched;
							current_layer.bg_name = col;
						}
						else 
						if (field_id == 1) {
							swatch = (TextView)findViewById(R.id.layoutFG);						
							current_layer.fg = pebcol+0xc0;
							current_layer.fg_argb = colorTouched;
							current_layer.fg_name = col;
						}
						else
						if (field_id == 2) {
							current_layout.bg = pebcol+0xc0;
							current_layout.bg_argb = colorTouched;
							current_layout.bg_name = col;
						
							// The layout background goes out right away as "~" plus a three-digit
							// value and "|" under key "n" (248 gives "~248|", transparent gives
							// "~000|"), the same suffix checkAndSendFieldFromLayout appends.
							StringBuffer msg = new StringBuffer();		
							String c_bg_col_s = String.format("%03d",current_layout.bg);
							msg.append( '~' );
							msg.append( c_bg_col_s );
							msg.append( "|" );
							
							GlanceMain.sendPebbleData(getBaseContext(), "n", msg.toString());							
						}
						
						if (swatch != null && colpicker_colname != null) {
							setTVColorWithContrast(swatch,colorTouched);
							swatch.setText(col);
							Log.d(tag,"ColourPicker - set et to "+col);
						}
						else {
							Log.d(tag,"ColourPicker - et was null "+swatch+" "+colpicker_colname);
						}
					
					}catch (Exception ex) {
						Log.d(tag,"ColourPicker -  "+ex+"\n"+Log.getStackTraceString(ex));
					}

				 }
				// Both OK and Cancel reach here, and either one closes the dialog.
				try { 
					dialog.dismiss();
				} catch (Exception ex) { 
					Log.d(tag,"ColourPicker -  "+ex+"\n"+Log.getStackTraceString(ex));	
				}
			 }
			 
			 /**
			  * Transparent: the label shows GColorClear on black, and on OK the stored colour
			  * becomes -0xc0 + 0xc0 = 0 with ARGB 0.
			  */
			 public void onClick(View v) {	// transparent
				 colpicker_colname.setText("GColorClear");
				 setTVColorWithContrast(colpicker_colname, 0xff000000);
				 pebcol = 0x000000 - 0xc0;
				 colorTouched = 0x00000000;
			 }
			 
			 public boolean onTouch(View v, MotionEvent ev) {
				 // The inverse of the image matrix maps the touch from view coordinates to pixel
				 // coordinates in the grid bitmap.
				 Matrix inverse = new Matrix();
				 ImageView iv = (ImageView) v;
				 iv.getImageMatrix().invert(inverse);

				 //use the inverse matrix
				 float [] touchPoint = new float [] {ev.getX(),ev.getY()};
				 inverse.mapPoints(touchPoint);
				 
				 int xCoord = (int) touchPoint[0];
				 int yCoord = (int) touchPoint[1];	
				 
				 Bitmap b = BitmapFactory.decodeResource (getResources(), R.drawable.colourgrid);
				 
				 // A touch outside the bitmap gives -1, whose channels are all 255, so it converts
				 // to 63 and shows GColorWhite.
				 try {
					 colorTouched = b.getPixel(xCoord, yCoord); 
				 } catch (IllegalArgumentException e){ 
					 colorTouched = -1;
				 }

				 setTVColorWithContrast(colpicker_colname, colorTouched);
				 colpicker_colname.setGravity(Gravity.CENTER);
				 
				 pebcol = convertTo6Bit( colorTouched );
				 
				 String colString = Color.red(colorTouched) + "," +
						 Color.green(colorTouched) + "," +
						 Color.blue(colorTouched);
				 
				 if (pebcol < GlanceScreenMakerActivity.GColorsNames.length)
					 colpicker_colname.setText( GColorsNames[pebcol] );
				 else
					 colpicker_colname.setText(colString);
				return true;
			} 
		} 
		ColourPickerDialogHandler h = new ColourPickerDialogHandler();
		ab.setPositiveButton("OK",h);
		ab.setNegativeButton("Cancel", h);
		
		final AlertDialog ad = ab.create();
		ad.show();
		ImageView colpicker_iv = (ImageView) ad.findViewById(R.id.colourpicker_gridiv);
				
		colpicker_iv.setOnTouchListener(h);
		h.colpicker_colname = (TextView) ad.findViewById(R.id.colourpicker_colname);
		h.colpicker_transparent = (TextView) ad.findViewById(R.id.colourpicker_transparent);
		h.colpicker_transparent.setOnClickListener(h);
	}

	/**
	 * Turns a topic spinner position into its LayerFieldTypes ordinal, with -1 and the four
	 * calendar topics giving 0. For example position 10 gives 11, and position 8 (T_CSTART) gives
	 * 0.
	 */
	public static int getTextTopicID(int topic) {
		if (topic==-1) return 0;
		else {
			int local_topic = TextTopicIDs[topic];
			if (local_topic==LayerFieldTypes.T_CEVT.ordinal() ||
				local_topic==LayerFieldTypes.T_CEVT2.ordinal() ||
				local_topic==LayerFieldTypes.T_CSTART.ordinal() ||
				local_topic==LayerFieldTypes.T_CSTART2.ordinal())
				return 0;
			else 
				return TextTopicIDs[topic];
		}
	}
	
	/**
	 * Sends one layout to the watch. On newer platforms its custom image is sent first; Aplite
	 * refuses layouts with a custom image or more than 15 layers. A position other than -1 is then
	 * stored as the current custom face, and the serialised bytes and format string are sent.
	 */
	public static void sendLayout(Context c, GlanceLayout listitem, int current_position) {
		Log.d(tag,"sendLayout - "+listitem.name+" cp="+current_position);
		try {
			SharedPreferences sp = GlanceMain.getSharedPreferences(c);
			String platform = sp.getString(c.getString(R.string.cache_platform), GlanceMain.APLITE);
			// The platform is read from the cached setting and defaults to Aplite when none is
			// stored.
			if (!platform.equals(GlanceMain.APLITE)) {
				if (listitem.hasCustomImage) {
					Log.d(tag,"sendLayout - Custom Image");
					GlanceScreenMakerActivity.sendCustomImage(c, listitem);
				}
			}
			else {
				if (listitem.hasCustomImage) {
					Log.d(tag,"sendLayout - Custom Image NOT sending to "+platform);
					smlog("SEND","Not sending layout "+listitem.name+" custom image not compatible with Aplite");
					Toast.makeText(c, "Send Failed! Layouts with custom images not supported on old Pebbles", Toast.LENGTH_SHORT).show();
					return;
				}
				if (listitem.al.size()>15) {
					Log.d(tag,"sendLayout - BigLayout not sending to "+platform);
					smlog("SEND","Not sending layout "+listitem.name+" too many layers");	
					Toast.makeText(c, "Send Failed! Layouts with >15 layers not supported on old Pebbles", Toast.LENGTH_SHORT).show();
					return;
				}					
			}
			// Both the byte layout and its format string depend on the watch version GlanceMain
			// reports.
			byte[] layout = listitem.saveToArray(GlanceMain.getWatchVersionI(c));
			String format = listitem.getFormatString(GlanceMain.getWatchVersionI(c));
			
			// Setting the position here
			if (current_position != -1) {
				sp.edit().putInt(c.getString(R.string.cache_currentcustomface), current_position).commit();
				sp.edit().putString(c.getString(R.string.setting_watchMainScreen), c.getString(R.string.mainscreen_custom)).commit();
				Toast toast = Toast.makeText(c, "Sent layout "+listitem.name+" and set to Default Watchface", 
						  Toast.LENGTH_SHORT);
				// Centres the toast text when the toast's view is a LinearLayout whose first child
				// is a TextView; otherwise the toast is shown as it is.
				if (toast.getView() instanceof LinearLayout) {
					LinearLayout layout1 = (LinearLayout) toast.getView();
					if ( layout1.getChildCount() > 0) {
					  View v = layout1.getChildAt(0);
					  if (v instanceof TextView) {
					    final TextView tv = (TextView) v;
					    tv.setGravity(Gravity.CENTER);
					  }
					  else {Log.d(tag,"sendLayout - View wasn't TextView, was "+String.valueOf( v.getClass() ));}
					}
				}
				toast.show();
			}
			
			// Logs the bytes twice, once as unsigned values and once as signed ones.
			StringBuffer dump = new StringBuffer();
			for(int i=0;i<layout.length;i++) {
				dump.append( unsignedByteToInt(layout[i]));
				dump.append(",");
			}
			Log.d(tag,"sendLayout : "+dump.toString()+" ["+format+"]");
			Log.d(tag,"sendLayout : "+Arrays.toString(layout)+" ["+format+"]");
			GlanceMain.sendGlanceScreenLayout(c, layout, format );	
			GlanceScreenMakerActivity.smlog("SEND", "Sent layout "+listitem.name);
			GlanceMain.sendTrackerEvent(c, "CUSTOMLAYOUT", listitem.name, "", 0l);
		} catch (IOException e) {
			Log.d(tag,"saveToArray Failed :"+e);
			Log.d(tag,Log.getStackTraceString(e));										
			Toast.makeText(c, 
					  "Send Failed! Please send logs.",
					  Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a byte as 0 to 255: byte -1 gives 255 and byte -56 gives 200.
	 */
	public static int unsignedByteToInt(byte b) {
	  return (int) b & 0xFF;
	}
	
	/**
	 * Saves with this activity as the context.
	 */
	public boolean saveLayouts() {
		return saveLayouts(null);
	}
	
	/**
	 * Writes the serialised list to the default preferences under the layoutstore key. The context
	 * argument lets static helpers save through bare instances, which have no context of their
	 * own. apply() writes in the background; the return value only reports whether serialising and
	 * queuing succeeded.
	 */
	public boolean saveLayouts(Context c) {
		boolean success = false;
		Context me = this;
		if (c != null) me = c;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(me);
			String the_layouts = saveLayoutsToString();
			sp.edit().putString(me.getString(R.string.layoutstore),the_layouts).apply();
			Toast.makeText(me, "Layouts Saved", Toast.LENGTH_SHORT).show();
			success = true;
		} catch (Exception ex) {
			Toast.makeText(me, "Layouts Saved Failed, Sorry! Please Submit logs", Toast.LENGTH_SHORT).show();
			Log.d(tag, "Layout Saved failed "+ex);
			Log.d(tag,Log.getStackTraceString(ex));
		}
		return success;
	}
	
	/**
	 * Leaves the editor: the title goes back to the layout name, the editor's values are copied
	 * into current_layer, the list is refreshed, the switcher is flipped back, and everything is
	 * saved.
	 */
	public void switchFromEditorToLayer() {	
		TextView tv2 = (TextView) findViewById(R.id.glancescreenmakertitle);
		if (tv2!=null)
			tv2.setText(current_layout.name);
		setGlanceLayerFromViewData(current_layer);
		layer_adapter.notifyDataSetChanged();
		
		ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.viewSwitcher1);
		if (vs != null) {
			vs.showNext();
		}
		currentViewState = currentViewStatesEnum.LAYERVIEW;
		saveLayouts();		
	}

	/**
	 * Returns to the layout list; the caller is responsible for saving.
	 */
	public void switchFromLayerToLayout() {	
		LayoutMode = true;
		switchDataInListViewToLayouts();
		currentViewState = currentViewStatesEnum.LAYOUTVIEW;
	}

	/**
	 * Opens a layout's layers: a new adapter wraps layout.al itself, so adds, deletes and moves
	 * change the layout directly; the delete listener is attached, and the import button is
	 * relabelled "Send".
	 */
	void switchDataInListViewToLayers(GlanceLayout layout, int position) {
		LayoutMode = false;
		current_layout = layout;
		current_position = position;
		layer_adapter = new GlanceLayerListAdapter(this, layout.al);
		ListView lv = (ListView) findViewById(R.id.listView1);
		if (lv != null)
			lv.setAdapter(layer_adapter);
		
		layer_adapter.setDelClickListener(layer_del_listener);
		
		TextView tv = (TextView) findViewById(R.id.glancescreenmakertitle);
		if (tv != null) {
			tv.setText(layout.name);
		}
		Button b4 = (Button) findViewById(R.id.button_import);
		b4.setText("Send");
	}
	
	/**
	 * Puts the layout adapter back and restores the title and the "Import" label.
	 */
	void switchDataInListViewToLayouts() {
		LayoutMode = true;
		
		ListView lv = (ListView) findViewById(R.id.listView1);
		if (lv != null)
			lv.setAdapter(layouts_adapter);
		
		TextView tv = (TextView) findViewById(R.id.glancescreenmakertitle);
		if (tv != null)
			tv.setText("My Layouts");
		Button b4 = (Button) findViewById(R.id.button_import);
		b4.setText("Import");
	}

	/**
	 * Relative luminance: each sRGB channel is linearised, then weighted 0.2126/0.7152/0.0722. Mid
	 * grey 128 gives 0.502, which linearises to about 0.216, so the luminance is 0.216.
	 */
	private static double calculateLuminance(int color) 
	{                                
	    double red = Color.red(color) / 255.;                                   
	    red = red < 0.03928 ? red/12.92 : Math.pow((red+0.055)/1.055, 2.4);
	                                             
	    double green = Color.green(color) / 255.;
	    green = green < 0.03928 ? green/12.92 : Math.pow((green+0.055)/1.055, 2.4);

	    double blue = Color.blue(color) / 255.;
	    blue = blue < 0.03928 ? blue/12.92 : Math.pow((blue+0.055)/1.055, 2.4);

	                                     
	    double luminance = (0.2126 * red + 0.7152 * green + 0.0722 * blue);
	    return luminance;
	} 
	
	/**
	 * Dark text above 0.179 luminance, light text below: mid grey (0.216) gets black text and pure
	 * blue (0.0722) gets white.
	 */
	public static void setTVColorWithContrast(TextView tv, int col) {
		tv.setBackgroundColor(col);
		if (calculateLuminance(col) > 0.179)
			tv.setTextColor(Color.BLACK);
		else
			tv.setTextColor(Color.WHITE);		
	}
	
	/**
	 * Fills the editor from a layer in up to two steps. If the type spinner already shows the
	 * layer's type, every field is filled now. Otherwise, with layerChanged, only the type is
	 * selected, and the spinner's selection handler calls back with false once the matching topic
	 * and align adapters are in place.
	 */
	protected void setViewdataFromGlanceLayer(GlanceLayer l, boolean layerChanged) {
		// Assigns view data from a GlanceLayer
		if (l==null) { Log.d(tag,"setViewdatafromGlanceLayer - layer was null"); return; }
		Spinner type = (Spinner)findViewById(R.id.sm_layoutType);
		if (type!= null) {
			int oldType = type.getSelectedItemPosition();
			if (oldType == l.type) {
				type.setSelection(l.type);	
				Log.d(tag,"layoutFormatBtnClicked setting type="+l.type);
				TextView tv = (TextView) findViewById(R.id.glancescreenmakertitle);
				tv.setText(l.name);
				EditText x_t = (EditText) findViewById(R.id.layoutX);
				EditText y_t = (EditText) findViewById(R.id.layoutY);
				EditText h_t = (EditText) findViewById(R.id.layoutH);
				EditText w_t = (EditText) findViewById(R.id.layoutW);
				
			    x_t.setText(""+l.x);
			    y_t.setText(""+l.y);
			    h_t.setText(""+l.h);
			    w_t.setText(""+l.w);
			    
			    try {
					Log.d(tag,"setVfromGL "+l.toJSON().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
				TextView bg = (TextView)findViewById(R.id.layoutBG);
				bg.setText(l.bg_name);
				setTVColorWithContrast(bg,l.bg_argb);
				
				TextView fg = (TextView)findViewById(R.id.layoutFG);
				fg.setText(l.fg_name);
				setTVColorWithContrast(fg,l.fg_argb);

				Spinner font = (Spinner)findViewById(R.id.layoutFont);
				font.setSelection(l.font);
				
				EditText format = (EditText)findViewById(R.id.layoutFormat);
				format.setText(l.format);
				
				Spinner align = (Spinner)findViewById(R.id.layoutAlign);
				Spinner content = (Spinner)findViewById(R.id.sm_layoutTopic);
				// Images keep their spinner position in image, other types in topic. Each
				// selection is applied only if the adapter set by the type change holds that many
				// items.
				if (l.type==2) {
					if (content.getAdapter() != null && current_layer.image < content.getAdapter().getCount())
						content.setSelection(current_layer.image);
				}
				else {
					if (content.getAdapter() != null && current_layer.topic < content.getAdapter().getCount())
						content.setSelection(current_layer.topic);
				}
				if (align.getAdapter() != null && current_layer.align < align.getAdapter().getCount())
					align.setSelection(current_layer.align);
			}
			else if (layerChanged) {
				type.setSelection(l.type);
			}
		}
		else Log.d(tag,"setViewdataFromGlanceLayer type spinner was null");
	}
	
	/**
	 * Blank gives 0; text that is not a number shows a toast and also gives 0.
	 */
	public int getIntOrZero(EditText et) {
		String str = et.getText().toString().trim();
		if (str.equals("")) return 0;
		else
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException nfe) {
				Toast.makeText(this,"Bad Number \""+str+"\"" , Toast.LENGTH_SHORT).show();
				return 0;
			}
	}
	
	/**
	 * Copies the editor into a layer. For images, the image spinner position is turned into the
	 * topic and format values the watch side reads; labels get topic 0.
	 */
	protected void setGlanceLayerFromViewData(GlanceLayer l) {
		// Assigns a GlanceLayer from the view data
		
	    EditText x_t = (EditText) findViewById(R.id.layoutX);
	    EditText y_t = (EditText) findViewById(R.id.layoutY);
	    EditText h_t = (EditText) findViewById(R.id.layoutH);
	    EditText w_t = (EditText) findViewById(R.id.layoutW);
	    
		l.x = getIntOrZero(x_t);
		l.y = getIntOrZero(y_t);
		l.h = getIntOrZero(h_t);
		l.w = getIntOrZero(w_t);
		
		Spinner align = (Spinner)findViewById(R.id.layoutAlign);
		l.align = align.getSelectedItemPosition();
		Spinner font = (Spinner)findViewById(R.id.layoutFont);
		l.font = font.getSelectedItemPosition();
		Spinner topic = (Spinner)findViewById(R.id.sm_layoutTopic);
		l.topic = topic.getSelectedItemPosition();
		Spinner type = (Spinner)findViewById(R.id.sm_layoutType);
		l.type = type.getSelectedItemPosition();
		
		EditText format = (EditText)findViewById(R.id.layoutFormat);
		l.format = format.getText().toString();
		if (l.format ==null) l.format = "";
		
		Log.d(tag,"setGL name="+l.name+" type="+l.type);
		// Example: "Battery" at position 5 maps to 107, giving format "107" and topic 0. "Dynamic
		// Weather" at position 9 maps to 999, giving topic 10 and keeping the format only if it is
		// exactly b, f or l.
		if (l.type == 2) {
			l.image = l.topic;
			// A position past the end of ImageTopicIDs falls back to the first id.
			int image_id = ImageTopicIDs[0];
			if (l.topic < ImageTopicIDs.length)
				image_id = ImageTopicIDs[l.topic];
			else {
				Log.d(tag,"setGL l.topic outside of valid range");
			}

			Log.d(tag,"setGL name="+l.name+" type="+
					l.type+" topic="+l.topic+" image_id="+image_id);
			if (image_id == 999) {
				// Dynamic weather
				l.topic = 10;
				if (!l.format.matches("[bfl]"))
					l.format = "";
			}
			else if (image_id == 998) {
				// Small Dynamic weather
				l.topic = 10;
				l.format = "s";
			}
			else if (image_id == 996) {
				// Tiny Dynamic weather
				l.topic = 10;
				l.format = "t";
			}
			else 
				if (image_id == 997) {
				// Custom image
				l.topic = 10;
				l.format = "c";
				// Choosing the custom image marks the whole layout, which is what makes sendLayout
				// upload the image.
				current_layout.hasCustomImage = true;
			}
			else {
				l.format = ""+image_id;
				l.topic = 0;
			}
		}
		else {
			l.image = 0;
		}
		// Labels carry their text in the format, so their topic is forced to 0 (T_LABEL).
		if (l.type == 1) {
			// Labels
			l.topic = 0;
		}
	     
	}
	
	/**
	 * Context menu with Clone, Delete and Send, in item ids 1 to 3.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	  menu.setHeaderTitle("Options");
	  menu.add(1, 1, 1, "Clone");
	  menu.add(1, 2, 2, "Delete");
	  menu.add(1, 3, 3, "Send");
	}

	/**
	 * Loads the stored or default layouts, sends the first whose name matches ignoring case, and
	 * stores its index as the current face. Returns that layout, or null if none matched or
	 * loading failed.
	 */
	public static GlanceLayout sendLayoutByName(Context c, String name) {
		// A bare instance is used only to hold the list and reuse loadLayouts; none of its views
		// are touched.
		GlanceScreenMakerActivity me = new GlanceScreenMakerActivity();
		String saved_layouts = GlanceScreenMakerActivity.loadLayoutsFromPrefsOrDefaults(c);
		GlanceLayout theLayout = null;
		if (saved_layouts != null) {
			try {
				me.loadLayouts(saved_layouts);
				for(int i=0; i<me.layoutslist.size();i++) {
					if (me.layoutslist.get(i).name.equalsIgnoreCase( name )) {
						theLayout = me.layoutslist.get(i);
						GlanceScreenMakerActivity.sendLayout(c, theLayout, i);
						break;
					}
				} 
			} catch (JSONException ex) {
				Log.d(tag,"sendLayoutByName unable to load layouts "+ex.toString());
			} catch (IndexOutOfBoundsException ex) {
				Log.d(tag,"sendLayoutByName index out of bounds - "+ex+"\n"+saved_layouts);				
				Log.d(tag,Log.getStackTraceString(ex));
			}
		}
		else 
			Log.d(tag,"sendLayoutByName unable to load either save layout or defaults. Doing nothing!");
		if (theLayout==null)
			Log.d(tag,"sendLayoutByName didn't find "+name+". Doing nothing");
		return theLayout;
	}
	
	/**
	 * Returns the stored layouts JSON, treating a blank value as absent, or else the text of the
	 * watchfaces.json asset with its lines joined without separators. Returns null when the asset
	 * cannot be read.
	 */
	public static String loadLayoutsFromPrefsOrDefaults(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		String saved_layouts = sp.getString(c.getString(R.string.layoutstore), null);
		if (saved_layouts == null || saved_layouts.trim().equals("")) {
			// Load the default watchfaces if we don't have any saved
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(
						new InputStreamReader(c.getAssets().open("watchfaces.json"), "UTF-8")); 
	
				    // read until end of file
				    String mLine = reader.readLine();
				    StringBuffer buf = new StringBuffer();
				    while (mLine != null) {
				       buf.append(mLine);
				       mLine = reader.readLine();
				    }
				    saved_layouts = buf.toString();
			} catch (Exception ex) {
				Log.d(tag,"GlanceScreenMaker unable to read in watchfaces.json\n"+Log.getStackTraceString(ex) );				
			    saved_layouts = null;
			} finally {
				if (reader != null) {
					try { reader.close(); } catch (IOException e) { }
			    }
			}
		}
		return saved_layouts;
	}

	/**
	 * Appends a layout to the stored list and saves it through the given context; nothing is saved
	 * if the stored data cannot be loaded.
	 */
	public static void addLayout(Context c, GlanceLayout n) {
		GlanceScreenMakerActivity me = new GlanceScreenMakerActivity();
		String saved_layouts = GlanceScreenMakerActivity.loadLayoutsFromPrefsOrDefaults(c);
		if (saved_layouts != null) {
			try {
				me.loadLayouts(saved_layouts);
				me.layoutslist.add( n );
				me.saveLayouts(c);
			} catch (JSONException ex) {
				Log.d(tag,"addLayout unable to load layouts "+ex.toString());
			} catch (IndexOutOfBoundsException ex) {
				Log.d(tag,"addLayout index out of bounds - "+ex+"\n"+saved_layouts);				
				Log.d(tag,Log.getStackTraceString(ex));
			}
		}
		else Log.d(tag,"addLayout unable to load either save layout or defaults. Doing nothing!");
	}
	
	/**
	 * Loads the stored list and returns the layout at the stored current-face index. Returns null
	 * when no face is chosen (-1), the data fails to parse, or the index is past the end.
	 */
	public static GlanceLayout getCurrentLayout(Context c) {
		GlanceScreenMakerActivity me = new GlanceScreenMakerActivity();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		String saved_layouts = GlanceScreenMakerActivity.loadLayoutsFromPrefsOrDefaults(c);
		GlanceLayout theLayout = null;
		if (saved_layouts != null) {
			try {
				me.loadLayouts(saved_layouts);
				int current_custom = sp.getInt(c.getString(R.string.cache_currentcustomface), -1);
				if (current_custom != -1) {
					theLayout = me.layoutslist.get( current_custom );
					Log.d(tag,"getCurrentLayout : getting custom #"+current_custom);
				}
				else {
					Log.d(tag,"getCurrentLayout : no currently selected custom face");						
				}
			} catch (JSONException ex) {
				Log.d(tag,"getCurrentLayout unable to load layouts "+ex.toString());
			} catch (IndexOutOfBoundsException ex) {
				Log.d(tag,"getCurrentLayout index out of bounds - "+ex+"\n"+saved_layouts);				
				Log.d(tag,Log.getStackTraceString(ex));
			}
		}
		else Log.d(tag,"getCurrentLayout unable to load either save layout or defaults. Doing nothing!");
		return theLayout;
	}
		
	/**
	 * Builds one message from the current face's layers: one "|"-terminated value per layer that
	 * yields a field, then the layout background. Older watches (version below 103) get it in "n"
	 * chunks under 100 characters; newer ones get one "2" byte array. The layer changes below
	 * apply to a freshly loaded copy and are not saved.
	 */
	public static void checkAndSendFieldFromLayout(Context c, boolean force) {
		int buffer_limit = 100;
		GlanceLayout theLayout = getCurrentLayout(c);
		if (theLayout != null) {
			StringBuffer msg = new StringBuffer();
			for(int i=0; i< theLayout.al.size(); i++) {
				GlanceLayer l = theLayout.al.get(i);
				
				Log.d(tag,"checkAndSendFieldFromLayout "+i+" topic="+l.topic+" type="+l.type);
				// A topic outside TextTopicIDs is treated as 0 (label).
				if (l.topic<0 || l.topic>=TextTopicIDs.length) 
					l.topic = 0;
				int myTopic = TextTopicIDs[l.topic];				
				String parsedField = null;
				if (l.type == 2) {
					// image			
					Log.d(tag,"checkAndSendFieldFromLayout "+i+" is image "+l.format);
					if (l.format != null) {
						// Voicemail image 111 becomes 112 when the cached PHONE_VMAIL is not "1";
						// with no cached value it stays 111.
						if ( l.format.trim().equals("111")  ) {
							// voicemail
							String vmailstate = GlanceMain.livecache.get(c, "PHONE_VMAIL");
							if (vmailstate!= null) {
								if (vmailstate.equals("1")) {
									Log.d(tag,"checkAndSendFieldFromLayout "+i+" voicemail on");
									l.format = "111";								
								}
								else {
									Log.d(tag,"checkAndSendFieldFromLayout "+i+" voicemail off");
									l.format = "112";
								}
							}
						}
						int l_format_i = 0;
						try { l_format_i = Integer.parseInt(l.format.trim()); } catch (NumberFormatException e) { }
						// Image formats 113 to 117 are replaced by 113 plus the signal level: with
						// no live reading and a cached PHONE_SIGNAL of "3", the level is 2 and the
						// format becomes "115".
						if ( l_format_i >= 113 && l_format_i <= 113+4) {
							// dynamic phone signal
							int level = GlanceMain.getCurrentSignalLevel(c);
							// -99 from getCurrentSignalLevel means no reading. The cached
							// PHONE_SIGNAL value is then used, less one, and level 0 without it.
							if (level == -99) {
								String signal = GlanceMain.livecache.get(c, "PHONE_SIGNAL");
								level = 0;
								if (signal != null) {
									try { level = Integer.parseInt(signal)-1; } catch (NumberFormatException e) { }
								}
							}
							l_format_i = 113+level;
							l.format = l_format_i+"";
							Log.d(tag,"checkAndSendFieldFromLayout Phone Signal level="+level+" im="+l.format);
						}
						// For watch version 99 and up, numeric ids below 900 are mapped to
						// resource ids; 900 and above pass through unchanged, and non-numeric
						// formats such as "c" or "s" are logged and left as they are.
						if (GlanceMain.getWatchVersionI(c)>=99) {
							// map image ids to resources
							String f = l.format;
							try {
								int im = Integer.parseInt(f.trim());
								if (im < 900 )
									im = GlanceMain.OWtoResource(im);
								Log.d(tag,"checkAndSendFieldFromLayout v99+ Mapping image id to resource "+f+" -> "+im);
								l.format = ""+im;
							} catch (Exception e) { Log.d(tag,"checkAndSendFieldFromLayout passing through non numeric format "+f); }
						}
					}
				}
				
				// Labels are expanded by GlanceMain.parseField; other topics take their text from
				// cached calendar data or from the format itself.
				if (myTopic == LayerFieldTypes.T_LABEL.ordinal()) {
					parsedField = GlanceMain.parseField(c, l.format);	
				}
				else
					if (myTopic == LayerFieldTypes.T_CSTART.ordinal() ||
						myTopic == LayerFieldTypes.T_CSTART2.ordinal()) {
						String evt_long_s = null;
						if (myTopic == LayerFieldTypes.T_CSTART.ordinal()) {
							evt_long_s = GlanceMain.livecache.get(c, "T_CAL_E1START");
						}
						if (myTopic == LayerFieldTypes.T_CSTART2.ordinal()) {
							evt_long_s = GlanceMain.livecache.get(c, "T_CAL_E2START");
						}
						if (evt_long_s != null) {
                        try{
		     				long evt_long = Long.parseLong(evt_long_s);
		     				String tsf = l.format;
		         	    	// With no format, calendar start times use "%a %b %d %R".
		         	    	if (tsf==null || tsf.trim().isEmpty()) tsf = "%a %b %d %R";
		         	    	Strftime ts1 = new Strftime( tsf );
		     				parsedField = ts1.format(new Date(evt_long));
		     			} catch (NumberFormatException e) {
		     				Log.d(tag,"checkAndSendFieldFromLayout - Cached cal long bad "+evt_long_s+" - skipping field="+i+" topic="+l.topic+" ");
		     			}
						}
						else
							Log.d(tag,"checkAndSendFieldFromLayout - No cached cal data found - skipping field="+i+" topic="+l.topic+" ");
					}
					else 
						if (myTopic == LayerFieldTypes.T_CEVT.ordinal()) {
							String evt_title = GlanceMain.livecache.get(c, "T_CAL_E1TITLE");
							parsedField = evt_title == null ? "" : evt_title;
						}
						else 
							if (myTopic == LayerFieldTypes.T_CEVT2.ordinal()) {
								String evt_title = GlanceMain.livecache.get(c, "T_CAL_E2TITLE");
								parsedField = evt_title == null ? "" : evt_title;
							}
							else {
								// Other topics pass the format text through as it is; an empty
								// format yields no field, and that layer adds nothing to the
								// message.
								if (l.format != null && !l.format.trim().isEmpty())
									parsedField = l.format;
							}
					
					Log.d(tag,"checkAndSendFieldFromLayout topic="+l.topic+" format="+l.format+" parsedField="+parsedField+" "+(i+1));
				
				if (parsedField != null) {
					// Fields are numbered from 1 in layer order; a null result from processField
					// leaves the layer out.
					String newField = GlanceMain.processField(c,(i+1), parsedField, force);					
					if (newField!=null) {
						// For older watches the buffer stays under 100 characters: a field of 100
						// or more is truncated, and when 90 buffered characters plus a
						// 15-character field would reach 100, the 90 are sent first and a new
						// buffer started.
						if (GlanceMain.getWatchVersionI(c)<103) {
							if (newField.length() >= buffer_limit) {
								Log.d(tag,"checkAndSendFieldFromLayout - parsed Field too long, truncating ::"+newField);
								newField = GlanceMain.truncate(newField, buffer_limit);
							}
				
							if (msg.length()+newField.length()>= buffer_limit) {
								GlanceMain.sendPebbleData(c, "n", msg.toString());
								msg = new StringBuffer();
							}
						}
						msg.append(newField);
						msg.append("|");
					}
				}
			}
			// Add the layout background to the message
			String c_bg_col_s = String.format("%03d",theLayout.bg);
			msg.append( '~' );
			msg.append( c_bg_col_s );
			msg.append( "|" );
			
			if (msg.length()!=0) {
				if (GlanceMain.getWatchVersionI(c)<103)
					GlanceMain.sendPebbleData(c, "n", msg.toString());
				else {
					/*
					 * Only update fields if they are new 
					 */					
					String old = GlanceMain.livecache.get(c, "CACHE_FIELDS");
					// Newer watches are sent the message only when forced or when it differs from
					// the cached copy; with no cached copy and force false nothing is sent and
					// nothing is cached.
					if (force || (old != null && old.compareTo(msg.toString()) != 0)) {
						GlanceMain.livecache.put(c, "CACHE_FIELDS",msg.toString());
						Log.d(tag,"checkAndSendFieldFromLayout sending "+msg.length()+" >>"+msg+"<<");
						GlanceMain.sendPebbleByteArray(c,msg.toString().getBytes(),"2");
					} else {
						Log.d(tag,"checkAndSendFieldFromLayout no updates to send");
					}
				}
			}
		}
		else {
			Log.d(tag,"checkAndSendFieldFromLayout : no currently selected custom face");						
		}
	}

	/**
	 * Copies the start-time formats of the current face's calendar layers into the live cache
	 * under T_CSTART and T_CSTART2.
	 */
	public static void getFormatsFromCustomFace(Context c) {
		GlanceLayout theLayout = getCurrentLayout(c);
		if (theLayout != null) {
			for( GlanceLayer l : theLayout.al ) {
				int myTopic = TextTopicIDs[l.topic];
				if (myTopic == LayerFieldTypes.T_CSTART.ordinal()) {
					Log.d(tag,"getFormatsFromCustomFace : T_CSTART="+l.format);
					GlanceMain.livecache.put(c, "T_CSTART", l.format);
				}
				if (myTopic == LayerFieldTypes.T_CSTART2.ordinal()) {
					Log.d(tag,"getFormatsFromCustomFace : T_CSTART2="+l.format);
					GlanceMain.livecache.put(c, "T_CSTART2", l.format);
				}
			}
		}
		else 
			Log.d(tag,"getFormatsFromCustomFace : no currently selected custom face");					
	}
	
	/**
	 * Sends the current face only when the cached watch version starts with "Glance v" or "Glance
	 * WF v" (a missing value counts as "Glance v"), then asks the watch to load it by name.
	 */
	public static void sendCurrentCustomFace(Context c) {
		String GlanceClassic = "Glance v";
		String GlanceWF = "Glance WF v";
		SharedPreferences sp = GlanceMain.getSharedPreferences(c);
	
		String wv = sp.getString(c.getString(R.string.cache_watchvsn), GlanceClassic);
		if (!(wv.startsWith(GlanceClassic) || wv.startsWith(GlanceWF))) {
			Log.d(tag,"sendCurrentCustomLayout : Not Classic, not sending custom");
		}
		else {
			GlanceLayout theLayout = getCurrentLayout(c);
			if (theLayout != null) {
				Log.d(tag,"sendCurrentCustomLayout : sending "+theLayout.name);
				GlanceScreenMakerActivity.sendLayout( c, theLayout, -1 );
				GlanceMain.wsendLoadLayoutIntent(c, theLayout.name);
			}
			else 
				Log.d(tag,"sendCurrentCustomLayout : no currently selected custom face");
		}
	}
	
	/**
	 * Parses one layout from text and, after confirmation, appends and saves it. Null or invalid
	 * JSON gives a failure toast.
	 */
	public void importLayout(String pasteData) {
		GlanceLayout importLayout = null;
		if (pasteData != null) {
			try {
				JSONObject jso = new JSONObject(  pasteData.trim() );
				importLayout = new GlanceLayout( jso );
			} catch (JSONException ex) {
				Log.d(tag,"Import Layout failed "+ex);	
			}
		}

		if (importLayout == null) {
			Toast.makeText(this, 
					  "Failed import - please check JSON",
					  Toast.LENGTH_SHORT).show();
		}
		else {
			final GlanceLayout theLayout = importLayout;
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage("Import Layout " + importLayout.name);
			ab.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {


						public void onClick(DialogInterface dialog, int id) {
							layoutslist.add( theLayout );
							layouts_adapter.notifyDataSetChanged();
							saveLayouts();
						}
					});
			ab.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			ab.show();
		}

	
	}
	
	/**
	 * On every resume, reloads the stored layouts and then handles a file or link this activity
	 * was opened to view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		reloadLayouts();
		
		// Check if we have been launched with a file to load....
		Intent launchIntent = getIntent();
        if (launchIntent != null) {
            String action = launchIntent.getAction();
            if (action!=null) Log.d(tag,"launch action ="+action);
            if (action!=null && action.equals(Intent.ACTION_VIEW)) {
            	// The file is handled once; later resumes see no launch action.
            	setIntent(new Intent());
            	// Importing from a file or link needs premium; without it a toast explains and the
            	// activity closes.
            	if (GlanceMain.isPremium(getApplicationContext())) {

            		Uri u = launchIntent.getData();
            	
            		Log.d(tag, "launch screenmaker with uri="+u+" "+launchIntent.getAction());
            	
            		if (u != null) {
            			StringBuffer in_buf = new StringBuffer();
            		
            			try {
            				// Any URI containing "http" is downloaded in the background and
            				// imported in onPostExecute; other URIs are read at once through the
            				// content resolver.
            				if (u.toString().contains("http")) {
            					Toast.makeText(this, "Downloading...",Toast.LENGTH_LONG).show();
            					new DownloadFilesTask().execute(u.toString());
            				}
            				else {
            					BufferedReader in = new BufferedReader(
            							   new InputStreamReader(
            					                   getContentResolver().openInputStream(u)));
            					String line = in.readLine();
            					while (line != null) {
            					   in_buf.append(line);
            					   line = in.readLine();
            				   
            					}
            					in.close();
            			   
            					Log.d(tag,"launch screenmaker read "+in_buf.toString());
            					importLayout(in_buf.toString());
            				}
            			} catch (Exception ex) { 
            				Log.d(tag,"launch screenmaker exception "+Log.getStackTraceString(ex));
            				Toast.makeText(this, "Failed to read gwf file",Toast.LENGTH_LONG).show();
            			}
            		}
            	}
            	else {
        			Toast.makeText(this, "Glance for Pebble : Purchase Premium to import and use custom watchfaces",Toast.LENGTH_LONG).show();
            		finish();
            	}
            }
        }
	}
	    
	/**
	 * Downloads a layout file off the main thread and imports it on the main thread. A failed
	 * download returns null, which importLayout reports as a failed import.
	 */
	class DownloadFilesTask extends AsyncTask<String, Void, String> {

	 @Override
	  protected String doInBackground(String... urls) {
		 String theData = null;
	    try {
	     theData = GlanceMain.downloadUrl(urls[0]);

	   				    
	   } catch (IOException e) {
	     e.printStackTrace();
	   }

	   return theData;
	  }

	 

	 @Override
	  protected void onPostExecute(String result) {		 
		Log.d(tag,"launch screenmaker read "+result);
		importLayout(result);
	  }
	} 
	
	/**
	 * Writes a message both to the Android log under the given tag and to the slf4j logger named
	 * "smlog".
	 */
	public static void smlog(String tag, String msg) {
		Log.d(tag,msg);
		Logger myLog = LoggerFactory.getLogger( "smlog" );
		myLog.debug(msg);
	}


}
