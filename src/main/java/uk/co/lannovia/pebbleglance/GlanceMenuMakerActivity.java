package uk.co.lannovia.pebbleglance;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The watch menu: one checked row per item. A change is saved and sent to the watch.
 */
public class GlanceMenuMakerActivity extends ListActivity {
    public static final String tag = "GlanceMenuMakerActivity";
    static final String PREF_KEY = "watchmenu_list";
    ArrayList<WatchMenuItem> list;

    public static class WatchMenuItem {
        public String title;
        public int id;              // index in GlanceMain.menuTitles
        public boolean enabled;

        public WatchMenuItem(String title, int id, boolean enabled) {
            this.title = title;
            this.id = id;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = loadFullList(this);
        setListAdapter(new ArrayAdapter<WatchMenuItem>(this,
                android.R.layout.simple_list_item_multiple_choice, list));
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < list.size(); i++)
            lv.setItemChecked(i, list.get(i).enabled);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        list.get(position).enabled = l.isItemChecked(position);
        saveFullList(this, list);
        GlanceMain.sendMenuConfig(this);
    }

    /** The default menu: every entry of GlanceMain.menuTitles, enabled. */
    public static ArrayList<WatchMenuItem> initList(Context c) {
        ArrayList<WatchMenuItem> l = new ArrayList<WatchMenuItem>();
        for (int i = 0; i < GlanceMain.menuTitles.length; i++)
            l.add(new WatchMenuItem(GlanceMain.menuTitles[i], i, true));
        return l;
    }

    public static void saveFullList(Context c, ArrayList<WatchMenuItem> l) {
        JSONArray jsa = new JSONArray();
        try {
            for (WatchMenuItem m : l)
                jsa.put(new JSONObject().put("title", m.title).put("id", m.id)
                        .put("enabled", m.enabled));
        } catch (JSONException e) {
            Log.d(tag, "saveFullList " + e);
            return;
        }
        GlanceMain.getSharedPreferences(c).edit().putString(PREF_KEY, jsa.toString()).apply();
    }

    /** The saved menu, or the default when none is saved or it can't be read. */
    public static ArrayList<WatchMenuItem> loadFullList(Context c) {
        String s = GlanceMain.getSharedPreferences(c).getString(PREF_KEY, null);
        if (s == null)
            return initList(c);
        try {
            JSONArray jsa = new JSONArray(s);
            ArrayList<WatchMenuItem> l = new ArrayList<WatchMenuItem>();
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject o = jsa.getJSONObject(i);
                l.add(new WatchMenuItem(GlanceMain.menuTitles[o.getInt("id")], o.getInt("id"),
                        o.getBoolean("enabled")));
            }
            return l;
        } catch (JSONException e) {
            Log.d(tag, "loadFullList bad list, using default " + e);
            return initList(c);
        }
    }
}
