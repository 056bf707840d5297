/*
 * Routes every message to an SLF4J logger named by the tag, and also to Android logcat when the
 * app is debuggable. d, e and m all log at debug level on both paths. isDebug stays false, and
 * only the SLF4J path runs, until init is called with a context. getLogContents builds a text
 * report from the device and app version, the chosen main screen and custom layout, the cached
 * watch platform and the main log file.
 */
package uk.co.lannovia.pebbleglance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log  {
    public static void init( Context c ) {
        ApplicationInfo ai = c.getApplicationInfo();
        if( ai != null ) {
            // FLAG_DEBUGGABLE reflects the manifest's debuggable setting; a null ApplicationInfo
            // leaves isDebug unchanged.
            isDebug = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
    }

    /**
     * The logger is looked up on each call, and both outputs receive the same message.
     */
    public static void d(String tag, String msg) {
        Logger myLog = LoggerFactory.getLogger(tag);
        myLog.debug(msg);
        if( isDebug ) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Logger myLog = LoggerFactory.getLogger(tag);
        myLog.debug(msg);
        if( isDebug ) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void m(String tag, String msg) {
        Logger myLog = LoggerFactory.getLogger(tag);
        myLog.debug(msg);
        if( isDebug ) {
            android.util.Log.d(tag, msg);
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static String getLogContents(Context c) {
        StringBuffer out = new StringBuffer();
        out.append(Build.BRAND).append("/").append(Build.PRODUCT).append("/")
                .append(Build.VERSION.RELEASE);
        try {
            // If the package is not found, the version and its newline are left out, so
            // "MainScreen:" follows the release on the same line.
            out.append("/").append(c.getPackageManager().getPackageInfo(c.getPackageName(), 0)
                    .versionName).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            d("ViewLog","Failed to get PackageName " + e.toString());
        }
        SharedPreferences sp = GlanceMain.getSharedPreferences(c );
        String wms = sp.getString(c.getString(R.string.setting_watchMainScreen),"n/a");
        out.append("MainScreen: "+wms+"\n");
        // The layout name and JSON are added only when the stored main-screen value equals the
        // custom-screen string.
        if( wms.equals(c.getString(R.string.mainscreen_custom)) ) {
            GlanceLayout l = GlanceScreenMakerActivity.getCurrentLayout(c);
            out.append("Layout: " + l.name + "\n");
            try {
                out.append("Layout JSON:\n" + l.toJSON() + "\n");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        out.append("Pebble platform: "+sp.getString(c.getString(R.string.cache_platform),"n/a")+"\n");
        out.append("== LOG ==\n");
        try {
            // Reads logs/glance.log under the app's files directory line by line. A missing or
            // unreadable file is logged, and the report then ends at the "== LOG ==" header.
            String fileLoc = c.getFilesDir().toString() + "/logs/glance.log";
            BufferedReader inFile = new BufferedReader(new FileReader(fileLoc));
            String line = inFile.readLine();
            while (line != null) {
                out.append(line).append("\n");
                line = inFile.readLine();
            }
            inFile.close();
        } catch (Exception ex) {
            d("LOG","Reading log didn't work : " + ex);
        }
        return out.toString();
    }

    static Vector<String> messageLog = new Vector<String>();
    static int max = 50;
    static SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    /**
     * True only after init has seen a debuggable app.
     */
    static boolean isDebug = false;
}
