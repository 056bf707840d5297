package uk.co.lannovia.pebbleglance;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows a button per top screen and sets the background work going from the stored
 * settings. Also holds the helpers the rest of the app shares, among them the link to the watch.
 *
 * The watch is reached through the Pebble app with a SEND broadcast whose msg_data is the
 * dictionary as JSON. A one-character key is sent as the number of its character. Keys: "n" and
 * "2" fields, "s" custom image, "l" layout bytes, "f" layout format, "o" load layout by name, "w"
 * short weather, "x" forecast high|low, "c" calendar event, "m" menu config, "r" SMS replies, "v"
 * SMS favourites, "u" unread counts. The watch sends (GlanceWatchReceiver): 1 its version, 2 its
 * platform, 3 its timeline token, 4 asks for the weather, 5 asks for calendar event n (the value).
 */
public class GlanceMain extends Activity {
	static String tag = "GlanceMain";

	public static final UUID myUUID = UUID.fromString("5f4e3a62-8d1b-4c2e-9a47-3b6c0d2e1f90");
	public static final String APLITE = "aplite";
	public static final String PREMIUM_SKU = "premium";

	/** The watch menu's item titles, offered to the four buttons; the custom-launch entry is renamed in place. */
	public static String[] menuTitles = {"Glance", "Weather", "Calendar", "SMS Replies", "Media", "Next Bus", "Stocks", "Find Phone", "CustomLaunch (None)"};
	public static final int CUSTOMLAUNCHINDX = 8;

	static final String[] screenNames = {"Settings", "Customise", "Watchapp selector", "Glance apps installer", "Pin manager", "Instructions"};
	static final Class<?>[] screens = {GlanceSettingsActivity.class, GlanceCustomiseActivity.class, GlanceAppSelector.class,
			InstallerWebViewActivity.class, PinManager.class, GlanceInstructionsActivity.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.init(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < screens.length; i++) {
			final Class<?> screen = screens[i];
			Button b = new Button(this);
			b.setText(screenNames[i]);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(GlanceMain.this, screen));
				}
			});
			ll.addView(b);
		}
		setContentView(ll);

		SharedPreferences sp = getSharedPreferences(this);
		GlanceWeatherService.setServiceAlarm(this, true);
		GlanceCheckForUpdatesService.setServiceAlarm(this, sp.getString(getString(R.string.setting_watchupdatesvc), "On").equals("On"));
		GlanceMsgUpdateService.setServiceAlarm(this, sp.getString(getString(R.string.setting_unreadmsgcnt), "Off").equals("On"));
		if (sp.getString(getString(R.string.setting_foregroundsvc), "Off").equals("On")) {
			Intent i = new Intent(this, GlanceService.class);
			i.putExtra("action", "start");
			startService(i);
		}
		PinManager.startPinManager(this);
		startService(new Intent(this, GlanceCalendarUpdateService.class));
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public static SharedPreferences getSharedPreferences(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static boolean isPremium(Context c) {
		return PlayStoreBilling.isPurchased(c, PREMIUM_SKU);
	}

	public static String getPhoneV(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isBeta(Context c) {
		return getPhoneV(c).toLowerCase().contains("beta");
	}

	/** The status the watch last reported under that name, "" when none. */
	public static String getStatus(Context c, String name) {
		return name.equals("Glance Pebble Vsn") ? getSharedPreferences(c).getString(c.getString(R.string.cache_watchvsn), "") : "";
	}

	/** "Glance v1.08" gives 108; 0 when unknown. */
	public static int getWatchVersionI(Context c) {
		return versionNumber(getStatus(c, "Glance Pebble Vsn"));
	}

	static int versionNumber(String wv) {
		String digits = wv.substring(wv.lastIndexOf('v') + 1).replaceAll("[^0-9]", "");
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** False only where the installed Pebble app is 1.x. */
	public static boolean isPebbleSDK2(Context c) {
		try {
			String v = c.getPackageManager().getPackageInfo("com.getpebble.android", 0).versionName;
			return v == null || !v.startsWith("1.");
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public static boolean appInstalledOrNot(Context c, String pkg) {
		try {
			c.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The asset as text; null when unreadable. */
	public static String readAssetToString(Context c, String name) {
		try {
			InputStream is = c.getAssets().open(name);
			try {
				return readIt(is, Integer.MAX_VALUE);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Log.d(tag, "readAssetToString " + name + " " + e);
			return null;
		}
	}

	/** The whole body of a GET; throws IOException when it can't be had. */
	public static String downloadUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return readIt(conn.getInputStream(), Integer.MAX_VALUE);
		} finally {
			conn.disconnect();
		}
	}

	/** At most len characters of the stream, as UTF-8. */
	public static String readIt(InputStream stream, int len) throws IOException {
		Reader reader = new InputStreamReader(stream, "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while (sb.length() < len && (n = reader.read(buf, 0, Math.min(buf.length, len - sb.length()))) != -1)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/** Short enough that the field and its '|' stay under limit. */
	public static String truncate(String s, int limit) {
		return s.length() + 1 < limit ? s : s.substring(0, limit - 2);
	}

	public static void sendTrackerEvent(Context c, String category, String action, String label, Long value) {
		GoogleAnalytics.getInstance(c).sendEvent(category, action, label, value);
	}

	/** Values that outlive a restart, in their own preferences file. Keys starting FIELD or T_ are internal. */
	public static class LiveCache {
		SharedPreferences prefs(Context c) {
			return c.getSharedPreferences("livecache", Context.MODE_PRIVATE);
		}

		public Set<String> keySet(Context c) {
			return new TreeSet<String>(prefs(c).getAll().keySet());
		}

		public String get(Context c, String key) {
			return prefs(c).getString(key, null);
		}

		public void put(Context c, String key, String value) {
			prefs(c).edit().putString(key, value).commit();
		}
	}

	public static LiveCache livecache = new LiveCache();

	// ---- the link to the watch ----

	static JSONObject tuple(String key, String type, int length, Object value) throws JSONException {
		JSONObject t = new JSONObject();
		t.put("key", (int) key.charAt(0));
		t.put("type", type);
		t.put("length", length);
		t.put("value", value);
		return t;
	}

	static JSONObject stringTuple(String key, String value) throws JSONException {
		return tuple(key, "string", value.getBytes().length + 1, value);
	}

	static JSONObject bytesTuple(String key, byte[] data) throws JSONException {
		return tuple(key, "bytes", data.length, Base64.encode(data));
	}

	static void sendToWatch(Context c, JSONObject... tuples) {
		Intent i = new Intent("com.getpebble.action.app.SEND");
		i.putExtra("uuid", myUUID);
		i.putExtra("transaction_id", -1);
		JSONArray dict = new JSONArray();
		for (JSONObject t : tuples)
			dict.put(t);
		i.putExtra("msg_data", dict.toString());
		Log.d(tag, "sendToWatch " + dict);
		c.sendBroadcast(i);
	}

	public static void sendPebbleData(Context c, String key, String value) {
		try {
			sendToWatch(c, stringTuple(key, value));
		} catch (JSONException e) {
			Log.d(tag, "sendPebbleData " + e);
		}
	}

	public static void sendPebbleByteArray(Context c, byte[] data, String key) {
		try {
			sendToWatch(c, bytesTuple(key, data));
		} catch (JSONException e) {
			Log.d(tag, "sendPebbleByteArray " + e);
		}
	}

	public static void sendGlanceScreenLayout(Context c, byte[] layout, String format) {
		try {
			sendToWatch(c, bytesTuple("l", layout), stringTuple("f", format));
		} catch (JSONException e) {
			Log.d(tag, "sendGlanceScreenLayout " + e);
		}
	}

	/** Asks the watch to show the layout of that name. */
	public static void wsendLoadLayoutIntent(Context c, String name) {
		sendPebbleData(c, "o", name);
	}

	static final Pattern FIELD_KEY = Pattern.compile("#([A-Za-z0-9_]+)");
	static final Pattern NUMBER_BEFORE = Pattern.compile("(-?[0-9]+(\\.[0-9]+)?)\\s*$");

	/** Each #KEY becomes the live cache's value; #F_TO_C, #C_TO_F, #K_TO_C and #K_TO_F convert the number before them. */
	public static String parseField(Context c, String format) {
		if (format == null)
			return null;
		StringBuffer out = new StringBuffer();
		Matcher m = FIELD_KEY.matcher(format);
		while (m.find()) {
			String key = m.group(1);
			m.appendReplacement(out, "");
			if (key.matches("[FCK]_TO_[CF]")) {
				Matcher n = NUMBER_BEFORE.matcher(out);
				if (n.find()) {
					double v = Double.parseDouble(n.group(1));
					if (key.startsWith("K")) v -= 273.15;
					if (key.startsWith("F")) v = (v - 32) * 5 / 9;
					if (key.endsWith("F") && !key.startsWith("F")) v = v * 9 / 5 + 32;
					out.replace(n.start(), out.length(), "" + Math.round(v));
				}
				continue;
			}
			String v = livecache.get(c, key);
			out.append(v == null ? m.group() : v);
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The field as the watch takes it, or null when it is what was last sent for field n and not forced. */
	public static String processField(Context c, int n, String parsed, boolean force) {
		String field = (char) ('0' + n) + parsed;
		if (!force && field.equals(livecache.get(c, "FIELD" + n)))
			return null;
		livecache.put(c, "FIELD" + n, field);
		return field;
	}

	/** Image ids below 900 (102 Phone ... 117 the strongest signal) become the watchapp's resource ids, from 1. */
	public static int OWtoResource(int id) {
		return id - 101;
	}

	/** The phone's signal level 0-4, -99 when there is no reading. */
	public static int getCurrentSignalLevel(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			SignalStrength ss = tm == null ? null : tm.getSignalStrength();
			return ss == null ? -99 : ss.getLevel();
		} catch (Exception e) {
			Log.d(tag, "getCurrentSignalLevel " + e);
			return -99;
		}
	}

	// ---- customise ----

	/** PUTs the app glance slice to the timeline API, off the UI thread. */
	public static void addAppGlance(final String token, final String text) {
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject layout = new JSONObject().put("icon", "system://images/NOTIFICATION_FLAG").put("subtitleTemplateString", text);
					JSONObject body = new JSONObject().put("slices", new JSONArray().put(new JSONObject().put("layout", layout)));
					HttpURLConnection conn = (HttpURLConnection) new URL("https://timeline-api.getpebble.com/v1/user/glance").openConnection();
					conn.setRequestMethod("PUT");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("X-User-Token", token);
					OutputStream os = conn.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					Log.d(tag, "addAppGlance " + conn.getResponseCode() + " " + body);
					conn.disconnect();
				} catch (Exception e) {
					Log.d(tag, "addAppGlance failed " + e);
				}
			}
		}).start();
	}

	/** Sends the enabled watch menu items' ids, in order. */
	public static void sendMenuConfig(Context c) {
		StringBuilder sb = new StringBuilder();
		for (GlanceMenuMakerActivity.WatchMenuItem item : GlanceMenuMakerActivity.loadFullList(c))
			if (item.enabled)
				sb.append(item.id).append(',');
		sendPebbleData(c, "m", sb.toString());
	}

	/** Sends the cached short weather. */
	public static void wgetShortWeather(Context c) {
		String w = livecache.get(c, "WEATHER_SHORT");
		if (w != null)
			sendPebbleData(c, "w", w);
	}

	// ---- settings: mail and calendars ----

	static final String GMAIL_PROVIDER = "content://com.google.android.gm/";

	public static void refreshGMailAccounts(Context c) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Account a : AccountManager.get(c).getAccountsByType("com.google"))
				sb.append(sb.length() == 0 ? "" : ",").append(a.name);
			getSharedPreferences(c).edit().putString(c.getString(R.string.cache_gmailAcctList), sb.toString()).apply();
		} catch (Exception e) {
			Log.d(tag, "refreshGMailAccounts " + e);
		}
	}

	/** The chosen Gmail account, else the first Google account; "" when there is none. */
	public static String getGmailAccount(Context c) {
		String acct = getSharedPreferences(c).getString(c.getString(R.string.setting_gmailacct), "");
		if (acct.isEmpty()) {
			Account[] accts = AccountManager.get(c).getAccountsByType("com.google");
			acct = accts.length == 0 ? "" : accts[0].name;
		}
		return acct;
	}

	/** The labels of the chosen (else first) Gmail account: display names and canonical names, in the same order. */
	public static void refreshGMailLabels(Context c) {
		SharedPreferences sp = getSharedPreferences(c);
		String acct = getGmailAccount(c);
		if (acct.isEmpty())
			return;
		Cursor cur = null;
		try {
			cur = c.getContentResolver().query(Uri.parse(GMAIL_PROVIDER + acct + "/labels"), null, null, null, null);
			if (cur == null)
				return;
			StringBuilder names = new StringBuilder(), canonical = new StringBuilder();
			while (cur.moveToNext()) {
				String sep = names.length() == 0 ? "" : ",";
				names.append(sep).append(cur.getString(cur.getColumnIndexOrThrow("name")));
				canonical.append(sep).append(cur.getString(cur.getColumnIndexOrThrow("canonicalName")));
			}
			if (names.length() != 0)
				sp.edit().putString(c.getString(R.string.cache_inboxLabels), names.toString())
						.putString(c.getString(R.string.cache_inboxCanonicalLabels), canonical.toString()).apply();
		} catch (Exception e) {
			Log.d(tag, "refreshGMailLabels " + e);
		} finally {
			if (cur != null) cur.close();
		}
	}

	/** K-9's accounts as JSON {name: id}. */
	public static void refreshK9Accounts(Context c) {
		Cursor cur = null;
		try {
			cur = c.getContentResolver().query(Uri.parse("content://com.fsck.k9.messageprovider/accounts/"), null, null, null, null);
			if (cur == null)
				return;
			JSONObject jso = new JSONObject();
			while (cur.moveToNext())
				jso.put(cur.getString(cur.getColumnIndexOrThrow("accountName")), cur.getString(cur.getColumnIndexOrThrow("accountNumber")));
			getSharedPreferences(c).edit().putString(c.getString(R.string.cache_k9accounts), jso.toString()).apply();
		} catch (Exception e) {
			Log.d(tag, "refreshK9Accounts " + e);
		} finally {
			if (cur != null) cur.close();
		}
	}

	/** Display name to calendar id; null when there is no calendar provider. */
	public static TreeMap<String, String> getCalendars(Context c) {
		Cursor cur = null;
		try {
			cur = c.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
			if (cur == null)
				return null;
			TreeMap<String, String> cals = new TreeMap<String, String>();
			while (cur.moveToNext())
				cals.put(cur.getString(1), cur.getString(0));
			return cals;
		} catch (Exception e) {
			Log.d(tag, "getCalendars " + e);
			return null;
		} finally {
			if (cur != null) cur.close();
		}
	}

	/**
	 * The next events of the chosen calendars (all when none chosen) as CalInstance; the first two
	 * go into the live cache, event n to the watch, and the calendar alarm is set at the next start
	 * or end (cancelled when there is none).
	 */
	public static void wgetCalEvent(Context c, int n) {
		long now = System.currentTimeMillis();
		String chosen = getSharedPreferences(c).getString(c.getString(R.string.setting_calwhichcals), "");
		List<String> chosenIds = Arrays.asList(chosen.split(MultiSelectListPreference.SEPARATOR));
		ArrayList<CalInstance> events = new ArrayList<CalInstance>();
		Cursor cur = null;
		try {
			Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
			android.content.ContentUris.appendId(b, now - 86400000L);
			android.content.ContentUris.appendId(b, now + 7 * 86400000L);
			cur = c.getContentResolver().query(b.build(), new String[]{CalendarContract.Instances.CALENDAR_ID,
					CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.BEGIN,
					CalendarContract.Instances.END, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID,
					CalendarContract.Instances.ALL_DAY}, null, null, CalendarContract.Instances.BEGIN + " ASC");
			while (cur != null && cur.moveToNext()) {
				CalInstance ci = new CalInstance(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3),
						cur.getString(4), cur.getString(5), cur.getLong(6), cur.getInt(7) == 1);
				boolean wanted = chosen.isEmpty() || chosenIds.contains(ci.CALENDAR_ID);
				if (wanted && (ci.END_L > now || (ci.END_L == 0 && ci.BEGIN_L > now)))
					events.add(ci);
			}
		} catch (Exception e) {
			Log.d(tag, "wgetCalEvent " + e);
		} finally {
			if (cur != null) cur.close();
		}
		for (int i = 0; i < 2; i++) {
			String p = "T_CAL_E" + (i + 1);
			livecache.put(c, p + "START", i < events.size() ? "" + events.get(i).BEGIN_L : "");
			livecache.put(c, p + "TITLE", i < events.size() ? events.get(i).TITLE : "");
		}
		if (n < events.size()) {
			GlanceScreenMakerActivity.getFormatsFromCustomFace(c);
			String f = livecache.get(c, "T_CSTART");
			if (f == null || f.trim().isEmpty())
				f = "%a %b %d %R";
			CalInstance e = events.get(n);
			sendPebbleData(c, "c", e.TITLE + "|" + new Strftime(f).format(new Date(e.BEGIN_L)));
		}
		long next = 0;
		for (CalInstance e : events)
			for (long t : new long[]{e.BEGIN_L, e.END_L})
				if (t > now && (next == 0 || t < next))
					next = t;
		GlanceCalendarUpdateService.setServiceAlarm(c, next);
	}

	// ---- weather ----

	static boolean isForecastIO(Context c) {
		return getSharedPreferences(c).getString(c.getString(R.string.setting_wprovider), "").equals(c.getString(R.string.wprov_forecastio));
	}

	/** setting_overrideloc, else the last known location as "lat,lon"; null when neither. */
	static String getWeatherLocation(Context c) {
		String loc = getSharedPreferences(c).getString(c.getString(R.string.setting_overrideloc), "").trim();
		if (!loc.isEmpty())
			return loc;
		try {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			if (best != null)
				return best.getLatitude() + "," + best.getLongitude();
		} catch (SecurityException e) {
			Log.d(tag, "getWeatherLocation " + e);
		}
		return null;
	}

	/** The provider's answer as JSON, in Celsius; forecast asks for the day's high and low. */
	static JSONObject fetchWeather(Context c, boolean forecast) throws IOException, JSONException {
		String loc = getWeatherLocation(c);
		if (loc == null)
			throw new IOException("no location");
		String key = getSharedPreferences(c).getString(c.getString(R.string.setting_w_api_key), "");
		String url;
		if (isForecastIO(c)) {
			url = "https://api.forecast.io/forecast/" + key + "/" + loc + "?units=si";
		} else {
			String[] ll = loc.split(",");
			String where = ll.length == 2 && ll[0].trim().matches("-?[0-9.]+") && ll[1].trim().matches("-?[0-9.]+")
					? "lat=" + ll[0].trim() + "&lon=" + ll[1].trim() : "q=" + URLEncoder.encode(loc, "UTF-8");
			url = "http://api.openweathermap.org/data/2.5/" + (forecast ? "forecast/daily" : "weather") + "?" + where
					+ "&units=metric" + (forecast ? "&cnt=1" : "") + (key.isEmpty() ? "" : "&appid=" + key);
		}
		return new JSONObject(downloadUrl(url));
	}

	/** Celsius in the units of setting_temp, rounded. */
	static String inUnits(Context c, double celsius) {
		boolean f = getSharedPreferences(c).getString(c.getString(R.string.setting_temp), "C").equals("F");
		return "" + Math.round(f ? celsius * 9 / 5 + 32 : celsius);
	}

	/** Stores the value and tells whether it changed. */
	static boolean cacheChanged(Context c, String key, String value) {
		boolean changed = !value.equals(livecache.get(c, key));
		livecache.put(c, key, value);
		return changed;
	}

	/** Whether the watch's main screen is the custom face. */
	static boolean isCustomMainScreen(Context c) {
		return getSharedPreferences(c).getString(c.getString(R.string.setting_watchMainScreen), "").equals(c.getString(R.string.mainscreen_custom));
	}

	static void afterWeather(Context c, String key, String value, boolean changed, boolean request) {
		if (changed || request)
			sendPebbleData(c, key, value);
		if (isCustomMainScreen(c))
			GlanceScreenMakerActivity.checkAndSendFieldFromLayout(c, false);
	}

	/** The current temperature, condition and icon into the live cache and to the watch. */
	public static void updateWeather(Context c, boolean request) {
		try {
			JSONObject w = fetchWeather(c, false);
			double temp;
			String text, icon;
			if (isForecastIO(c)) {
				JSONObject cur = w.getJSONObject("currently");
				temp = cur.getDouble("temperature");
				text = cur.getString("summary");
				icon = cur.getString("icon");
			} else {
				temp = w.getJSONObject("main").getDouble("temp");
				JSONObject cond = w.getJSONArray("weather").getJSONObject(0);
				text = cond.getString("main");
				icon = cond.getString("icon");
			}
			String t = inUnits(c, temp);
			boolean changed = cacheChanged(c, "WEATHER_TEMP", t);
			changed |= cacheChanged(c, "WEATHER_TEXT", text);
			changed |= cacheChanged(c, "WEATHER_ICON", icon);
			String shortWeather = t + "\u00b0 " + text;
			livecache.put(c, "WEATHER_SHORT", shortWeather);
			afterWeather(c, "w", shortWeather, changed, request);
		} catch (Exception e) {
			Log.d(tag, "updateWeather failed, cache kept: " + e);
		}
	}

	/** The day's high and low into the live cache and to the watch. */
	public static void updateFullWeatherForecast(Context c, boolean request) {
		try {
			JSONObject w = fetchWeather(c, true);
			double hi, lo;
			if (isForecastIO(c)) {
				JSONObject day = w.getJSONObject("daily").getJSONArray("data").getJSONObject(0);
				hi = day.getDouble("temperatureMax");
				lo = day.getDouble("temperatureMin");
			} else {
				JSONObject temp = w.getJSONArray("list").getJSONObject(0).getJSONObject("temp");
				hi = temp.getDouble("max");
				lo = temp.getDouble("min");
			}
			boolean changed = cacheChanged(c, "WEATHER_HIGH", inUnits(c, hi));
			changed |= cacheChanged(c, "WEATHER_LOW", inUnits(c, lo));
			afterWeather(c, "x", inUnits(c, hi) + "|" + inUnits(c, lo), changed, request);
		} catch (Exception e) {
			Log.d(tag, "updateFullWeatherForecast failed, cache kept: " + e);
		}
	}

	// ---- update check and messages ----

	static final String DOWNLOADS = "http://downloads.example/wp-content/uploads/";

	/** Asks the download server for the newest watchapp version; newer than the watch's, or forced, posts a notification. */
	public static void checkServerUpdateNotification(Context c, boolean force) {
		try {
			String latest = downloadUrl(DOWNLOADS + "version.php?phone=" + URLEncoder.encode(getPhoneV(c), "UTF-8")).trim();
			int latestI = versionNumber(latest);
			Log.d(tag, "checkServerUpdateNotification server=" + latest + " watch=" + getWatchVersionI(c));
			if (latestI == 0 || (latestI <= getWatchVersionI(c) && !force))
				return;
			Intent i = new Intent(c, GlanceAppSelector.class);
			i.putExtra("uk.co.lannovia.pebbleglance.updatewatchapp", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification n = new Notification.Builder(c).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("Glance watchapp update").setContentText("Version " + latest + " available - tap to install")
					.setContentIntent(pi).setAutoCancel(true).build();
			((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, n);
		} catch (IOException e) {
			Log.d(tag, "checkServerUpdateNotification no answer " + e);
		}
	}

	/** The message presets (7-20 only with premium) and, when enabled, the SMS favourites. */
	public static void wgetSMSReplies(Context c) {
		SharedPreferences sp = getSharedPreferences(c);
		int max = isPremium(c) ? 20 : 6;
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= max; i++) {
			String m = sp.getString("pref_msg" + i, "");
			if (!m.isEmpty())
				sb.append(m).append('|');
		}
		sendPebbleData(c, "r", sb.toString());
		if (sp.getString(c.getString(R.string.setting_smsfav_enabled), "Off").equals("On")) {
			int n = 5;
			try {
				n = Integer.parseInt(sp.getString(c.getString(R.string.setting_smsfav_number), "5"));
			} catch (NumberFormatException e) {
			}
			StringBuilder fav = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				String f = sp.getString("smsfav_contact" + i, null);
				if (f != null)
					fav.append(f).append('|');
			}
			sendPebbleData(c, "v", fav.toString());
		}
	}

	// ---- pins ----

	/** Departures between two station codes, lines joined by "<br>" when html. */
	public static String getTrainData(String from, String to, boolean html) {
		try {
			JSONObject board = new JSONObject(downloadUrl("http://huxley.apphb.com/departures/" + from + "/to/" + to + "/5"));
			JSONArray services = board.optJSONArray("trainServices");
			if (services == null || services.length() == 0)
				return "No trains from " + from + " to " + to;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < services.length(); i++) {
				JSONObject s = services.getJSONObject(i);
				if (i > 0)
					sb.append(html ? "<br>" : "\n");
				sb.append(s.optString("std")).append(' ').append(s.optString("etd"));
				if (!s.optString("platform").isEmpty() && !s.isNull("platform"))
					sb.append(" P").append(s.optString("platform"));
				JSONArray dest = s.optJSONArray("destination");
				if (dest != null && dest.length() > 0)
					sb.append(' ').append(dest.getJSONObject(0).optString("locationName"));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.d(tag, "getTrainData " + e);
			return "Unable to get train data for " + from + " to " + to;
		}
	}

	/** One line per symbol: price and change. */
	public static String getStockData(Context c, String symbols) {
		try {
			String csv = downloadUrl("http://download.finance.yahoo.com/d/quotes.csv?f=sl1c1&s=" + URLEncoder.encode(symbols, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (String line : csv.split("\n")) {
				String[] f = line.trim().replace("\"", "").split(",");
				if (f.length == 3)
					sb.append(f[0]).append(' ').append(f[1]).append(' ').append(f[2]).append('\n');
			}
			return sb.toString().trim();
		} catch (IOException e) {
			Log.d(tag, "getStockData " + e);
			return "Unable to get stock data for " + symbols;
		}
	}
}
