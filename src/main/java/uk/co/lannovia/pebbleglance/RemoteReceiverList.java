/*
 * At construction, builds a map sorted by label of the apps other than this one that receive
 * media-button broadcasts, plus a "None" entry. Each label maps to a receiver class name and a
 * package name. Callers list the labels with getListNames and turn a chosen label into class and
 * package with the two getters. The map is not refreshed after construction.
 */
package uk.co.lannovia.pebbleglance;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RemoteReceiverList {
    static String tag = "RemoteReceiverList";
    Context c = null;
    /**
     * Keys are app labels in sorted order. Receivers whose apps share a label overwrite each
     * other, and the last one found is kept.
     */
    TreeMap<String,Map<String,String>> mpMap = new TreeMap<String,Map<String,String>>();

    public RemoteReceiverList( Context c ) {
        try {
            Map<String,String> none_details = new TreeMap<String,String>();
            none_details.put("name","none");
            none_details.put("package","none");
            // The placeholder is added before the query, so it is present even when the query
            // fails, because the catch only logs.
            mpMap.put("None",none_details);
            PackageManager pm = c.getPackageManager();
            if( pm != null ) {
                Intent ri = new Intent(Intent.ACTION_MEDIA_BUTTON);
                List<ResolveInfo> brList = pm.queryBroadcastReceivers(ri, PackageManager.GET_ACTIVITIES);
                if (brList != null) {
                    Iterator<ResolveInfo> itr = brList.iterator();
                    while (itr.hasNext()) {
                        ResolveInfo br = itr.next();
                        String className = br.activityInfo.name;
                        // The process name is used as the package name. Any named-process suffix
                        // after ':' is cut off below, e.g. "com.x.player:remote" becomes
                        // "com.x.player". The check against this app compares the uncut name.
                        String packageName = br.activityInfo.processName;
                        if( !packageName.equals(c.getPackageName()) ) {     // not this package
                            String label = br.activityInfo.applicationInfo.
                                    loadLabel(pm).toString();
                            Map<String,String> details = new TreeMap<String,String>();
                            details.put("name",className);
                            int colon = packageName.indexOf(':');
                            if( colon != -1 )
                                packageName = packageName.substring(0,colon);
                            details.put("package",packageName);
                            mpMap.put(label,details);
                        }
                    }
                } else {
                    Log.d(tag, "No Receivers in BroadcastRL");
                }
            } else {
                Log.d(tag, "Unable to get Package Manager");
            }
        } catch(Exception ex) {
            Log.d(tag, "Failed to refresh rrl "+ex);
        }
    }

    public String [] getListNames() {
        return mpMap.keySet().toArray(new String [0]);
    }

    /**
     * k is expected to be a label from getListNames; the None entry gives "none" for both class
     * and package.
     */
    public String getClassName(String k) {
        Map<String,String> mp = mpMap.get(k);
        return mp.get("name");
    }

    public String getPackageName(String k) {
        Map<String,String> mp = mpMap.get(k);
        return mp.get("package");
    }

}
