/*
 * Shows the app-store entries whose titles contain "glance", each with a button that opens that
 * app in the watch app store. onCreate first fills the list from the JSON cached in shared
 * preferences, or from a bundled asset when nothing is cached. It then starts a background
 * download of fresh store data. A successful download replaces both the cache and the adapter,
 * while a failed one leaves the cached list on screen. createAL turns either source into the
 * filtered, ordered list, and the inner adapter renders rows and fetches screenshots into its own
 * per-adapter image cache.
 */
package uk.co.lannovia.pebbleglance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallerWebViewActivity extends Activity {
    /**
     * Assigned by the adapter constructor, so it holds the application context passed there, not
     * this activity.
     */
    Context context;
    /**
     * The list bound to the list view; a successful download replaces it wholesale rather than
     * editing it in place.
     */
    ArrayList<JSONObject> installerItems;
    InstallerListItemAA myA;
    static final String tag = "InstallerWebViewActivity";
    /**
     * Shared-preferences key for the raw JSON of the last download that createAL could parse, so
     * it has the same shape createAL expects.
     */
    private static String cache_key ="cache_installer_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_web_view);
        // getActionBar is an API 11 method, so the up button and title are set only on newer
        // levels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("Install Glance Pebble Apps");
        }
        SharedPreferences sp = GlanceMain.getSharedPreferences(this);
        String cached_items = sp.getString(cache_key,null);
        // With no cached download yet, the bundled asset gives the list something to show before
        // the network answers.
        if( cached_items == null ) {
            cached_items = GlanceMain.readAssetToString(this,"default_installer_items.json" );
        }
        // If neither source gave text, or the text fails to parse, the list starts empty rather
        // than null, because the adapter needs a list.
        if( cached_items != null ) {
            try {
                installerItems = createAL(cached_items);
            } catch (JSONException e) {
                installerItems = new ArrayList<JSONObject>();
                e.printStackTrace();
            }
        } else {
            installerItems = new ArrayList<JSONObject>();
        }
        // Bind the list to the listview
        ListView lv = (ListView) findViewById(R.id.installerList);

        myA = new InstallerListItemAA(getApplicationContext(), installerItems);
        lv.setAdapter(myA);

        // The task's msg field carries a status from the background thread to onPostExecute, which
        // runs on the UI thread and shows it as a toast.
        AsyncTask<Void, Void, ArrayList<JSONObject>> t = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
            String msg = null;

            @Override
            protected ArrayList<JSONObject> doInBackground(Void... params) {
                String url = "https://api2.getpebble.com/v2/apps/dev/528b2ad3e717391712000018?image_ratio=1&platform=all&limit=50&offset=0";
                ArrayList<JSONObject> res = null;
                try {
                    String json = GlanceMain.downloadUrl(url);
                    // Parsing comes before caching, so a response that createAL rejects throws
                    // first and never overwrites the cached JSON; apply writes the preference
                    // asynchronously.
                    res = createAL(json);
                    sp.edit().putString(cache_key,json).apply();
                    msg = "Refresh Pebble App Store Data";
                } catch (IOException e) {
                    msg = "Unable to download App details (IO)";
                    Log.d(tag, msg + " " + e);
                    e.printStackTrace();
                } catch (JSONException e) {
                    msg = "Unable to download App details (JSON)";
                    Log.d(tag, msg + " " + e);
                    e.printStackTrace();
                }
                // res stays null on any IO or JSON failure, and onPostExecute reads null as "keep
                // what is shown".
                return res;
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> res) {
                // Any exception from showing the toast is swallowed so that it does not stop the
                // list update below.
                try {
                    if (msg != null) {
                        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                }
                // Keep the cached list when the download failed
                if (res == null) {
                    return;
                }
                installerItems = res;
                // Call an update. This requires knowing what version of activity we have
                // as the background task may have awoken after config changed.

                try {
                    // A fresh adapter is built, which also starts with an empty image cache. A
                    // missing list view is logged and skipped, and any other exception is only
                    // logged rather than thrown.
                    ListView lv = (ListView) findViewById(R.id.installerList);
                    if (lv != null) {
                        myA = new InstallerListItemAA(getApplicationContext(), installerItems);
                        lv.setAdapter(myA);
                        Log.d(tag, "onPostExecute filling view with downloaded list " + res.size());
                    } else {
                        Log.d(tag, "onPostExecute - no ListView found, skipping");
                    }
                } catch (Exception ex) {
                    Log.d(tag, "onPostExecute - " + ex);
                }
                return;
            }
        };
        t.execute();
    }

    /**
     * Parses a response shaped {"data":[...]} and keeps only items whose title contains "glance"
     * in any case. An exact case-insensitive "Glance" title goes to index 0, and other matches are
     * appended in response order. Example: titles [Glance Lite, Weather, Glance] give [Glance,
     * Glance Lite]. A second exact match would be placed in front of the first. A missing data
     * array or item title throws JSONException to the caller.
     */
    public ArrayList<JSONObject> createAL(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray jsa = root.getJSONArray("data");
        ArrayList<JSONObject> res = new ArrayList<JSONObject>();
        for( int i = 0 ; i < jsa.length() ; i++ ) {
            JSONObject o = jsa.getJSONObject(i);
            String title = o.getString("title");
            if( title.equalsIgnoreCase("Glance") ) {
                res.add(0, o);
            } else if( title.toLowerCase().contains("glance") ) {
                res.add(o);
            }
        }
        return res;
    }

    /**
     * Has the View-parameter signature used by layout click handlers, and opens a fixed app-store
     * URI for the main app.
     */
    public void onGlanceInstallClicked(View v) {
        Uri uri = Uri.parse("pebble://appstore/52bf3d3af31c3282200000af");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /************** Local classes ***********/

    public class InstallerListItemAA extends ArrayAdapter<JSONObject> {
        /**
         * itemList is the same list given to super, so the adapter count and getView read the same
         * items. imageCache caches screenshots by title for the lifetime of this adapter only, so a
         * new adapter starts with no images.
         */
        ArrayList<JSONObject> itemList;
        HashMap<String,Bitmap> imageCache;

        public InstallerListItemAA(Context c, ArrayList<JSONObject> l) {
            super(c, R.layout.installer_list_item, l);
            itemList = l;
            // Overwrites the outer activity's context field with c.
            context = c;
            imageCache = new HashMap<String, Bitmap>();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView = view;
            // A recycled row keeps its old contents, so everything below is set again for the new
            // item, including the image, its tag and the button tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.installer_list_item, null);
            }
            TextView txtTitle = (TextView) rowView.findViewById(R.id.installer_li_title);
            TextView descr = (TextView) rowView.findViewById(R.id.installer_li_descr);
            ImageView img = (ImageView) rowView.findViewById(R.id.installer_li_image);
            TextView subTitle = (TextView) rowView.findViewById(R.id.installer_li_subtitle);

            int size = itemList.size();
            try {
                // A position past the list end leaves the row as inflated or recycled, with no new
                // data bound.
                if (position < size) {
                    JSONObject jso = itemList.get(position);
                    String title = jso.getString("title");
                    txtTitle.setText(title);
                    descr.setText(jso.getString("description"));
                    // hearts is read with get, so any JSON type is shown through its string form,
                    // followed by a heart symbol.
                    subTitle.setText(jso.get("hearts") + " \u2665");
                    // Each platform icon is set to VISIBLE or INVISIBLE rather than GONE, so the
                    // row keeps space for all three. A missing platform entry throws
                    // JSONException, which leaves the image and button of this row unbound.
                    JSONObject compat = jso.getJSONObject("compatibility");
                    if (compat.getJSONObject("aplite").getBoolean("supported"))
                        rowView.findViewById(R.id.installer_li_aplite).setVisibility(View.VISIBLE);
                    else
                        rowView.findViewById(R.id.installer_li_aplite).setVisibility(View.INVISIBLE);
                    if (compat.getJSONObject("basalt").getBoolean("supported"))
                        rowView.findViewById(R.id.installer_li_basalt).setVisibility(View.VISIBLE);
                    else
                        rowView.findViewById(R.id.installer_li_basalt).setVisibility(View.INVISIBLE);
                    if (compat.getJSONObject("chalk").getBoolean("supported"))
                        rowView.findViewById(R.id.installer_li_chalk).setVisibility(View.VISIBLE);
                    else
                        rowView.findViewById(R.id.installer_li_chalk).setVisibility(View.INVISIBLE);
                    Bitmap im = imageCache.get(title);
                    // The title is tagged on the image view before any download starts, so
                    // DownloadImageTask can later check whether the view still belongs to this
                    // item.
                    img.setTag(title);
                    if( im != null ) {       // We have downloaded the image already
                        img.setImageBitmap(im);
                    } else {
                        // Clearing the image first stops a recycled row from showing the previous
                        // item's screenshot while the new one loads. Only the first screenshot at
                        // its 144x168 key is fetched. While a download is pending, each further
                        // bind of this title starts another download, because the cache is filled
                        // only when a download completes.
                        img.setImageBitmap(null);
                        JSONObject ss = jso.getJSONArray("screenshot_images").getJSONObject(0);
                        new DownloadImageTask(imageCache, title, img)
                                .execute(ss.getString("144x168"));
                    }
                    Button getBtn = (Button) rowView.findViewById(R.id.installer_li_getbtn);
                    // The click listener reads the item from the button's tag, which is reset each
                    // time the row is rebound.
                    getBtn.setTag(jso);
                    getBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                JSONObject jso = (JSONObject)v.getTag();
                                // The store URI is built from the item's id. If no app handles it,
                                // ActivityNotFoundException is reported as a toast.
                                Uri uri = Uri.parse("pebble://appstore/"+jso.getString("id"));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getBaseContext(),
                                        "Unable to install - is Pebble Android app installed?", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getBaseContext(),
                        "Unable to install - is Pebble Android app installed?", Toast.LENGTH_SHORT).show();
            }
            return rowView;
        }

        /**
         * Fetches one bitmap off the UI thread and stores it under key k in the adapter's image
         * cache.
         */
        private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
            ImageView img;
            String k;
            HashMap<String,Bitmap> imageCache;

            public DownloadImageTask(HashMap<String,Bitmap> l, String k, ImageView i) {
                super();
                imageCache = l;
                this.k = k;
                this.img = i;
            }

            protected Bitmap doInBackground(String... urls) {
                String url = urls[0];
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream gives null for data it cannot decode, and any exception also
                    // leaves bitmap null.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return bitmap;
            }

            protected void onPostExecute(Bitmap result) {
                // A null result is stored too. getView treats a null entry as absent, so it tries
                // the download again on the next bind.
                imageCache.put(k,result);
                // A recycled row now showing another item keeps that item's image.
                if (k.equals(img.getTag()))
                    img.setImageBitmap(result);
            }
        }
    }
}
