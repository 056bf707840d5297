/*
 * Shows eight watchapp thumbnails, lets the user pick one, and offers to install the matching .pbw
 * file on a Pebble through the Pebble phone app. onCreate loads each thumbnail from assets and
 * wires its click to setCurrent, which updates the shared currentFace index and the title and
 * description views. installClicked, and onResume when launched from an update notification, both
 * go through installPBW, which builds a download URL and shows a dialog whose buttons pass that
 * URL to installWithActivity. The static arrays are parallel, so one index selects a face's name,
 * description, image, file name, version prefix and thumbnail view.
 */
package uk.co.lannovia.pebbleglance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GlanceAppSelector extends Activity {
	private static final String tag = "GlanceAppSelector";
	
	/**
	 * Row data for GlanceAppListAdapter; toString returns name, which is what an ArrayAdapter
	 * displays for an item when getView is not overridden.
	 */
	public class GlanceApp
	{
		public String name = "Blank";	
		public String description = "Blank";
		/**
		 * An empty or blank value makes the adapter show the smarttime drawable instead of an
		 * asset.
		 */
		public String imagelocation = "";
		public String pbw = null;
		
		@Override
		public String toString() {
			return this.name;
		}
	};	

    /**
     * Entry i in each of these arrays describes the same face, so a new face must be added at the
     * same position in all six; each currently has eight entries.
     */
    public static String[] GlanceAppNames = {"Glance Classic","Glance TextWatch","Glance Analog","Glance Simple Analog","Glance Calendar","Glance BigF","Glance QL","Glance BLOBS"};    
    public static String[] GlanceAppDescr = {
    	"Standard Glance Watchapp, includes BigWeather, SmartTime, SmartWatch, SmartCal, HalfWhite and custom faces with the editor.",
    	"Glance TextWatch with slide in data panel. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces",
    	"Glance Analog with slide in data panel. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces",
    	"Glance Simple Analog with slide in data panel. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces",
    	"Glance Calendar with slide in data panel. Double click the top and bottom buttons to move month. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces",
    	"Glance BigF with slide in data panel. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces",
    	"Glance for QuickLuanch. Includes no watchfaces, launches straight to menu for use with QuickLaunch",
    	"Glance Blobs. Circles And Squares indicate Gmail, SMS, Missed Calls, Voicemail. Requires Premium. Does NOT include other watchfaces. Cannot accept custom faces"
    	};    
    public static String[] GlanceAppImageLocations = {"smarttime.png","glancetextwatch.png","glanceanalog.png","glanceans.png","glancecal.png","glancebigf.png","quicklaunch.png","glanceblobs.png"};
    public static String[] GlanceAppURLNames = {"glance2.pbw", "glancetw2.pbw", "glancean2.pbw", "glanceans2.pbw", "glancecal2.pbw", "glancebigf2.pbw", "glanceql2.pbw", "glanceblobs2.pbw"};
    /**
     * Matched with startsWith against the watch's reported version string; the trailing space
     * keeps prefixes apart, so "GlanceANS v2" does not match "GlanceAN v".
     */
    public static String[] GlanceWVNames = {"Glance v", "GlanceTW v", "GlanceAN v", "GlanceANS v", "GlanceCAL v", "GlanceBIGF v", "GlanceQL v", "GlanceBL v"};
    /**
     * Thumbnail view IDs, in the same order as the names, so thumbnail i selects face i.
     */
    public static int[] GlanceThumbIDs = {R.id.glanceapplist_thumb1, R.id.glanceapplist_thumb2, R.id.glanceapplist_thumb3, R.id.glanceapplist_thumb4, R.id.glanceapplist_thumb5, R.id.glanceapplist_thumb6, R.id.glanceapplist_thumb7, R.id.glanceapplist_thumb8};
    /**
     * Static, so it survives new instances of this activity for the life of the process; the
     * automatic install from an update notification therefore runs at most once per process.
     */
    public static boolean firstCallFromNotification = true;
    
    GlanceAppListAdapter applist_adapter;
    ArrayList<GlanceApp> applist = new ArrayList<GlanceApp>();
    /**
     * Index into the parallel arrays; starts at 0, the classic face, and is reset to 0 whenever
     * the activity is recreated.
     */
    int currentFace = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glance_app_selector);
        //Load the thumbs into the imageViews
        InputStream is=null;
        // The loop has no braces, so its body is the whole try/catch/finally: a thumbnail that
        // fails to load is logged and the remaining ones are still loaded.
        for(int i=0; i<GlanceAppNames.length; i++)
        	try {
        		is = getAssets().open(GlanceAppImageLocations[i]);
        		Bitmap bitmap = BitmapFactory.decodeStream(is);
        		ImageView image = (ImageView) findViewById(GlanceThumbIDs[i]);
        		image.setImageBitmap(bitmap);
                // The index is stored as the view's tag because the anonymous listener cannot
                // capture the loop variable i, which is not effectively final.
                image.setTag(new Integer(i));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int t = ((Integer)v.getTag()).intValue();
                        Log.d(tag,"GlanceAppSelector Image clicked "+t);
                        setCurrent(t);
                    }
                });
        	} catch (Exception ex) {
        		Log.d(tag,"GlanceAppListAdapter unable to load image "+GlanceAppImageLocations[i]+"\n"+Log.getStackTraceString(ex));
        	} finally {
        		if (is!=null) try{is.close();}catch(IOException ex){}
        	}
        setCurrent(currentFace);
	}

    /**
     * c must be between 0 and 7; any other value throws ArrayIndexOutOfBoundsException when the
     * arrays are read.
     */
    public void setCurrent(int c) {
    	currentFace = c;
    	TextView title = (TextView) findViewById(R.id.glanceapplist_title);
    	title.setText(GlanceAppNames[c]);
    	TextView descr = (TextView) findViewById(R.id.glanceapplist_descr);
    	descr.setText(GlanceAppDescr[c]);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Intent launchIntent = getIntent();
        if (launchIntent!=null) {
        	boolean fromUpdateNotification = launchIntent.getBooleanExtra("uk.co.lannovia.pebbleglance.updatewatchapp",false);
        	// Both conditions must hold, so only the first resume after launch from the
        	// notification installs automatically; later resumes with the same intent skip it.
        	if (fromUpdateNotification && firstCallFromNotification) {
        		firstCallFromNotification = false;
	        	String currentwatch = GlanceMain.getStatus(getApplicationContext(), "Glance Pebble Vsn");
	        	// Defaults to 0, the classic face, when no prefix matches; the loop keeps
	        	// scanning, so the last matching prefix would win.
	        	int cw_i = 0;
	        	for(int i=0;i<GlanceWVNames.length;i++)
					if (currentwatch.startsWith(GlanceWVNames[i]))
						cw_i = i;
	        	Toast.makeText(getBaseContext(),
						"New Update available - installing "+GlanceAppNames[cw_i]+"("+GlanceAppURLNames[cw_i]+")",Toast.LENGTH_LONG).show();
	        	installPBW(GlanceAppURLNames[cw_i]);
        	}
        }
        // Clears every notification this app has posted, including the update notification, on
        // each resume.
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
 		if (notificationManager!=null) {
 			try {
 				notificationManager.cancelAll();
 			} catch (Exception ex) {
 				Log.d(tag,"NotificationManager.cancelAll issue : "+Log.getStackTraceString(ex));
 			}
 		}
    }
    
    @Override
    public void onStart() {
      super.onStart();
      // Paired with reportActivityStop in onStop so analytics records the visible span of this
      // activity.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Signature fits a layout onClick handler; installs whichever face setCurrent last selected.
     */
    public void installClicked(View v) {
        installPBW(GlanceAppURLNames[currentFace]);
     }
     
    /**
     * For example, "glancecal2.pbw" on SDK 2 without beta gives message "Install latest Glance
     * Calendar to Pebble?" and URL stub + "getapp.php/" + phone version + "/glancecal2.pbw". A
     * null name falls back to "glance2.pbw", and a name not in GlanceAppURLNames is used as given
     * with the generic message.
     */
    public void installPBW(String pbwfilename) {
       	String pbw_uri_stub = "https://downloads.example/wp-content/uploads/";
       	String pbw_uri = "glance2.pbw";
        String message = "Install latest watchapp to Pebble?";
        if (pbwfilename!=null) {
        	pbw_uri = pbwfilename;
        	int c_wf = -1;
        	for(int i=0; i<GlanceAppURLNames.length; i++)
        		if (pbwfilename.equals(GlanceAppURLNames[i]))
        			c_wf = i;
        	if (c_wf!=-1)
        		message = "Install latest "+GlanceAppNames[c_wf]+" to Pebble?";
        }

        // On a phone not using SDK 2 the file becomes glance1.pbw whatever face was chosen, and
        // the message is replaced.
        if (!GlanceMain.isPebbleSDK2(getApplicationContext())) {
       		Log.d(tag,"installPBW using v1 SDK");
       		message = "Install for Pebble OS 1.x is deprecated. Please update to Pebble 2.x";
  			pbw_uri = "glance1.pbw";
      	}
        // Runs after the SDK check, so beta adds "(BETA)" to whichever message is set and inserts
        // "beta/" into the path for either file.
        if (GlanceMain.isBeta(this)) {
      		message+="(BETA)";
      		Log.d(tag,"installPBW using BETA");
   			pbw_uri_stub+="beta/";
      	}
       	final String finaluri = pbw_uri_stub+"getapp.php/"+GlanceMain.getPhoneV(getApplicationContext())+"/"+pbw_uri;
       	Log.d(tag,"installPBW with url="+finaluri);
    	// Sent as soon as the dialog is built, so the event records the file offered, not a
    	// confirmed install.
    	GlanceMain.sendTrackerEvent(getApplicationContext(), "INSTALLPBW", pbw_uri,null,null);
    	final Uri uri = Uri.parse(finaluri);
    	Log.d(tag,"installPBW with uri="+uri);
    	
    	AlertDialog.Builder ab=new AlertDialog.Builder(this);
    	ab.setTitle("Install Watchapp");
    	// Three buttons: neutral targets the Pebble Time app, negative the original Pebble app,
    	// positive cancels; the slot names do not reflect what each button does.
    	ab.setMessage(message).setNeutralButton("Pebble Time", new DialogInterface.OnClickListener(){
    		@Override
    	    public void onClick(DialogInterface dialog, int id){
    			try {
    				dialog.dismiss();
    	        	// There is no second activity to try here, so an ActivityNotFoundException
    	        	// goes to the catch below and shows the toast.
    	        	installWithActivity(uri, "com.getpebble.android.basalt", "com.getpebble.android.main.activity.MainActivity");
    	        	Log.d(tag,"installPBW Using uri for PebbleTime");
    			} catch (Exception ex) {
    				Toast.makeText(getBaseContext(),
    						"Unable to install Watchapp - please check your Pebble",Toast.LENGTH_SHORT).show();
    				Log.d(tag,"installPBW Exception : "+Log.getStackTraceString(ex));
    			}
    		}    	    	
    	});
    	ab.setNegativeButton("Pebble", new DialogInterface.OnClickListener(){
    	    @Override
    	    public void onClick(DialogInterface dialog, int id){
            	try {
            		dialog.dismiss();
	    			Log.d(tag,"installPBW Using activity for Pebble");
	            	// Fall back to MainActivity when UpdateActivity is not available
	    			try {
	    				installWithActivity(uri, "com.getpebble.android", "com.getpebble.android.ui.UpdateActivity");   
	            	} catch (ActivityNotFoundException ex) {
	            		Log.d(tag,"installPBW unable to start com.getpebble.android.ui.UpdateActivity "+Log.getStackTraceString(ex));
	                	// If this second start also throws, the outer catch shows the same toast
	                	// as the Pebble Time path.
	                	installWithActivity(uri, "com.getpebble.android", "com.getpebble.android.main.activity.MainActivity");            		
	    			}            	
	            } catch (Exception ex) {
	            	Toast.makeText(getBaseContext(),
    						"Unable to install Watchapp - please check your Pebble",Toast.LENGTH_SHORT).show();
    				Log.d(tag,"installPBW Exception : "+Log.getStackTraceString(ex));
    			}
    	    }    	    	
    	});
    	ab.setPositiveButton("Cancel", new DialogInterface.OnClickListener(){
    		@Override
    	    public void onClick(DialogInterface dialog, int id){
    			dialog.dismiss();
    		}
    	});
    	ab.show();
    }		// installPBW
    
	/**
	 * Builds an explicit intent for the named component, so only that app's activity can receive
	 * it; startActivity throws ActivityNotFoundException when it is not installed. setDataAndType
	 * is needed because setData and setType each clear the other's value.
	 */
	private void installWithActivity(Uri uri, String packageName, String activityname) throws ActivityNotFoundException {
    	Intent startupIntent = new Intent();
        startupIntent.setAction(Intent.ACTION_VIEW);
        startupIntent.setDataAndType(uri, "application/octet-stream");

        ComponentName distantActivity = new ComponentName(
			packageName, 
			activityname
		);
        startupIntent.setComponent(distantActivity);
 
        startActivity(startupIntent);
    }

    /**
     * Binds GlanceApp rows to the glanceapplistitem layout, reusing convertView when the list
     * supplies one and inflating a new row otherwise.
     */
    class GlanceAppListAdapter extends ArrayAdapter<GlanceApp> {
    	ArrayList<GlanceApp> myList = null;
        
        public GlanceAppListAdapter(Context context, ArrayList<GlanceApp> list) {
            super(context, R.layout.glanceapplistitem, list);
            myList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.glanceapplistitem, null);
            }

            GlanceApp ga= myList.get(position);

            TextView title = (TextView) v.findViewById(R.id.glanceapplist_title);
            // Each view is null-checked, so a row layout without a title, description or image
            // still renders the remaining parts.
            if (title != null) 
            	title.setText(ga.name);
            TextView description = (TextView) v.findViewById(R.id.glanceapplist_descr);
            if (description != null) 
            	description.setText(ga.description);
            ImageView image = (ImageView) v.findViewById(R.id.glanceapplist_image);
            if (image != null) {
            	if (ga.imagelocation!=null && ! ga.imagelocation.trim().equals("")) {
	            	InputStream is=null;
	            	try {
	            		is = getAssets().open(ga.imagelocation);
	            		Bitmap bitmap = BitmapFactory.decodeStream(is);
	            		image.setImageBitmap(bitmap);
	            	} catch (Exception ex) {
	            		Log.d(tag,"GlanceAppListAdapter unable to load image "+ga.imagelocation+"\n"+Log.getStackTraceString(ex));
	            	} finally {
	            		if (is!=null) try{is.close();}catch(IOException ex){}
	            	}
            	} else
            		image.setImageResource(R.drawable.smarttime);
            } 
            return v;
        }        
    }	// GlanceAppListAdapter
    
}
