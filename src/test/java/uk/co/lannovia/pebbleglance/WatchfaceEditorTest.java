package uk.co.lannovia.pebbleglance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.lannovia.pebbleglance.GlanceMain.livecache;
import static uk.co.lannovia.pebbleglance.R.id.*;
import static uk.co.lannovia.pebbleglance.GlanceScreenMakerActivity.*;
import static uk.co.lannovia.pebbleglance.TestSupport.*;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WatchfaceEditorTest {
	@Before public void realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
	@After public void reset() { System.clearProperty("robolectric.useRealSpinnerSelection"); }
	GlanceScreenMakerActivity a;

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static AlertDialog dlg() { return ShadowAlertDialog.getLatestAlertDialog(); }
	static void ok() { dlg().getButton(-1).performClick(); idle(); }
	static String toast() { return ShadowToast.getTextOfLatestToast(); }
	static SharedPreferences sp() { return GlanceMain.getSharedPreferences(app()); }
	static void pref(String k, String v) { sp().edit().putString(k, v).commit(); }
	static void face(int i) { sp().edit().putInt("cache_currentcustomface", i).commit(); }
	static String msgs() throws Exception { return watchMessages().toString(); }
	GlanceScreenMakerActivity start(Intent i) { a = Robolectric.buildActivity(GlanceScreenMakerActivity.class, i).setup().get(); idle(); return a; }
	ListView list() { idle(); return a.findViewById(listView1); }
	void open(int row) { shadowOf(list()).performItemClick(row); idle(); }
	void row(int row, int id) { list().getChildAt(row).findViewById(id).performClick(); idle(); }
	void click(int id) { a.findViewById(id).performClick(); idle(); }
	<T extends View> T v(int id) { return a.findViewById(id); }
	static void await(java.util.function.BooleanSupplier c) throws Exception { for (int i = 0; i < 100 && !c.getAsBoolean(); i++) { Thread.sleep(50); idle(); } }
	static void pickCell(int x, int y) {
		ImageView g = dlg().findViewById(colourpicker_gridiv);
		float[] p = {16 * x + 8, 16 * y + 8};
		g.getImageMatrix().mapPoints(p);
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, p[0], p[1], 0));
		ok();
	}

	@Test
	public void layoutsListAddCloneDeleteShareImportSave() throws Exception {
		start(null);
		assertEquals("[SmartTime, SmartCal, BigWeather]", a.layoutslist.toString());
		click(button_add);
		row(0, glancelayoutlistitem_clone); ok();
		face(2);
		row(1, glancelayoutlistitem_del); ok();
		assertEquals("[SmartTime, BigWeather, New Layout, SmartTime_copy]1", a.layoutslist + "" + a.layoutslist.get(2).al.size());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		row(1, glancelayoutlistitem_share); ok();
		Intent share = shadowOf(a).getNextStartedActivity();
		String json = share.getStringExtra(Intent.EXTRA_TEXT), gwf = ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertTrue(gwf.endsWith("Download/BigWeather.gwf"));
		assertEquals(json, new String(java.nio.file.Files.readAllBytes(new File(gwf).toPath())));
		click(button_import);
		assertEquals("No/invalid clipboard data", toast());
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", "{not json"));
		click(button_import);
		assertEquals("Failed import - please check JSON", toast());
		cm.setPrimaryClip(ClipData.newPlainText("", json.replace("BigWeather", "Pasted")));
		click(button_import); ok();
		click(button_save);
		assertEquals("[SmartTime, BigWeather, New Layout, SmartTime_copy, Pasted]", start(null).layoutslist.toString());
		assertEquals("BigWeather", getCurrentLayout(app()).name);
	}

	@Test
	public void layersAddUpToLimitsMoveDeleteRenameAndBackground() throws Exception {
		start(null);
		open(2);
		for (int i = 0; i < 11; i++) click(button_add);
		assertEquals("15 Maximum number of layers = 15", a.current_layout.al.size() + " " + toast());
		pref("cache_platform", "basalt");
		for (int i = 0; i < 16; i++) click(button_add);
		assertEquals("30 Maximum number of layers = 30", a.current_layout.al.size() + " " + toast());
		row(0, glancelistitem_down);
		row(2, glancelistitem_up);
		row(0, glancelistitem_del); ok();
		assertEquals("[Date : Clock, Background : Text, Weather : Text]", a.current_layout.al.subList(0, 3).toString());
		click(glancescreenmakertitle);
		ViewGroup panel = (ViewGroup) ((ViewGroup) v(glancescreenmakerlayout)).getChildAt(0);
		((EditText) panel.getChildAt(0)).setText("Mine");
		panel.getChildAt(1).performClick();
		click(button_layout_star);
		shadowOf(dlg()).clickOnItem(0); idle();
		pickCell(0, 6);
		assertEquals("~240| Mine GColorRed", lastSent("n") + " " + a.current_layout.name + " " + a.current_layout.bg_name);
	}

	@Test
	public void layerEditorFieldsFormatColoursSendAndBack() throws Exception {
		start(null);
		open(0);
		open(2);
		Spinner type = v(sm_layoutType);
		type.setSelection(1); idle();
		assertTrue(v(layoutFormat).isEnabled() && !v(sm_layoutTopic).isEnabled() && !v(button_save).isShown());
		((EditText) v(layoutFormat)).setText("");
		a.layoutFormatBtnClicked(null);
		shadowOf(dlg()).clickOnItem(2); idle();
		click(layoutBG);
		dlg().findViewById(colourpicker_transparent).performClick();
		ok();
		click(layoutFG);
		pickCell(3, 6);
		a.editlayersendbuttonClicked(null);
		assertEquals("1%2|2%a, %b %d|3%a |6105|7106|~192| -1", lastSent("f") + " " + sp().getInt("cache_currentcustomface", -1));
		((EditText) v(layoutX)).setText("abc");
		((EditText) v(layoutY)).setText("17");
		click(button2);
		assertTrue(ShadowToast.showedToast("Bad Number \"abc\""));
		face(0);
		GlanceLayer l = getCurrentLayout(app()).al.get(2);
		assertEquals("0 17 1 %a  GColorClear 0 GColorMagenta 243", l.x + " " + l.y + " " + l.type + " " + l.format + " " + l.bg_name + " " + l.bg + " " + l.fg_name + " " + l.fg);
	}

	@Test
	public void sendFromListMakesCurrentAndApliteRefuses() throws Exception {
		pref("cache_watchvsn", "Glance v1.08");
		pref("cache_platform", "basalt");
		start(null);
		row(2, glancelayoutlistitem_send); ok();
		GlanceLayout bw = a.layoutslist.get(2);
		assertEquals(new String(bw.saveToArray(108), "ISO-8859-1") + bw.getFormatString(108), lastSent("l") + lastSent("f"));
		assertEquals("Sent layout BigWeather and set to Default Watchface 2 Custom", toast() + " " + sp().getInt("cache_currentcustomface", -1) + " " + sp().getString("setting_watchMainScreen", ""));
		pref("cache_platform", "aplite");
		clearWatch();
		a.layoutslist.get(0).hasCustomImage = true;
		row(0, glancelayoutlistitem_send); ok();
		assertEquals("Send Failed! Layouts with custom images not supported on old Pebbles", toast());
		for (int i = 0; i < 6; i++) a.layoutslist.get(1).al.add(new GlanceLayer());
		row(1, glancelayoutlistitem_send); ok();
		assertEquals("Send Failed! Layouts with >15 layers not supported on old Pebbles[]", toast() + msgs());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customImagePickScalePaletteSendAndStore() throws Exception {
		pref("cache_platform", "basalt");
		start(null);
		open(2);
		open(4);
		((Spinner) v(sm_layoutTopic)).setSelection(13); idle();
		a.layoutFormatBtnClicked(null); ok();
		Bitmap src = Bitmap.createBitmap(250, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++) for (int x = 0; x < 250; x++) src.setPixel(x, y, Color.rgb(x, y * 255 / 300, 128));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, bo);
		Uri u = Uri.parse("content://media/pic/1");
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(bo.toByteArray()));
		a.custom_wbtn.performClick(); // no image picked yet
		a.custom_send.performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent().setData(u));
		assertEquals(172, a.currentBitmap.getHeight());
		a.custom_h.setText("60");
		a.custom_hbtn.performClick();
		assertEquals(50, a.currentBitmap.getWidth());
		int[] ids = {customimage_64cols, 64, 8, customimage_16cols, 16, 4, customimage_4cols, 4, 2, customimage_2cols, 2, 1};
		for (int m = 0; m < 12; m += 3) {
			((RadioButton) dlg().findViewById(ids[m])).performClick();
			a.custom_send.performClick();
			byte[] png = lastSent("s").getBytes("ISO-8859-1");
			int[] want = new int[3000], got = new int[3000];
			a.currentBitmap.getPixels(want, 0, 50, 0, 0, 50, 60);
			BitmapFactory.decodeByteArray(png, 0, png.length).getPixels(got, 0, 50, 0, 0, 50, 60);
			assertArrayEquals(want, got);
			assertEquals(ids[m + 2], png[24]);
			assertTrue(Arrays.stream(got).distinct().count() <= ids[m + 1]);
		}
		dlg().getButton(-2).performClick(); idle();
		assertEquals(lastSent("s"), new String(Base64.decode(a.current_layout.customimageb64), "ISO-8859-1"));
		click(button2);
		clearWatch();
		click(button_import);
		assertEquals("[[s], [l, f]]", "[" + watchMessages().get(0).keySet() + ", " + watchMessages().get(1).keySet() + "]");
	}

	@Test
	public void openGwfNeedsPremiumAsksAndAdds() throws Exception {
		String json = new GlanceLayout("Web Face").toJSON().toString();
		Uri file = Uri.parse("content://dl/f.gwf");
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(json.replace("Web", "File").getBytes()));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "*/*");
		assertEquals(ImportGWFActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertTrue(Robolectric.buildActivity(ImportGWFActivity.class, view).setup().get().isFinishing());
		assertEquals("Glance for Pebble : Purchase Premium to import and use custom watchfaces", toast());
		setPremium(true);
		try (WebServer w = new WebServer().route("/f.gwf", 200, json).route("/bad.gwf", 200, "{nope")) {
			Robolectric.buildActivity(ImportGWFActivity.class, view).setup().pause().resume();
			ok();
			Robolectric.buildActivity(GlanceScreenMakerActivity.class, view).setup().pause().resume();
			ok();
			assertEquals(2, ShadowDialog.getShownDialogs().size()); // each file offered once
			start(new Intent(Intent.ACTION_VIEW, Uri.parse(w.url("/f.gwf"))));
			await(() -> shadowOf(dlg()).getMessage().toString().contains("Web"));
			ok();
			assertEquals("[SmartTime, SmartCal, BigWeather, File Face, File Face, Web Face]", a.layoutslist.toString());
			start(new Intent(Intent.ACTION_VIEW, Uri.parse(w.url("/bad.gwf"))));
			await(() -> !toast().startsWith("Down"));
			assertEquals("Failed import - please check JSON", toast());
		} finally {
			setPremium(false);
		}
	}

	static GlanceLayer layer(int type, int topic, String f) { GlanceLayer l = new GlanceLayer(); l.type = type; l.topic = topic; l.format = f; return l; }
	static void add(GlanceLayer... ls) throws Exception {
		GlanceLayout f = new GlanceLayout("Face");
		f.al.addAll(Arrays.asList(ls));
		f.hasCustomImage = true;
		f.customimageb64 = Base64.encode("img".getBytes());
		addLayout(app(), f);
	}
	static void put(String k, String v) { livecache.put(app(), k, v); }
	static String fields(boolean force) throws Exception { clearWatch(); checkAndSendFieldFromLayout(app(), force); return msgs(); }

	@Test
	public void liveFieldsParsedChunkedAndSentWhenChanged() throws Exception {
		add(layer(0, 0, "#TEMP #F_TO_C "), layer(0, 8, ""), layer(0, 9, ""), layer(2, 0, "111"), layer(2, 0, "113"));
		face(3);
		put("TEMP", "50");
		put("T_CAL_E1START", "" + new GregorianCalendar(2024, 0, 5, 9, 30).getTimeInMillis());
		put("T_CAL_E1TITLE", "Dentist");
		put("PHONE_VMAIL", "1");
		put("PHONE_SIGNAL", "3");
		assertEquals("[{n=110 |2Fri Jan 05 09:30|3Dentist|4111|5115|~192|}]", fields(false));
		String title = new String(new char[120]).replace('\0', 'x');
		put("T_CAL_E1TITLE", title);
		put("PHONE_VMAIL", "0");
		assertEquals("[{n=3" + title.substring(0, 97) + "|}, {n=4112|~192|}]", fields(false));
		pref("cache_watchvsn", "Glance v1.03");
		assertEquals("[]", fields(false));
		assertEquals("[{2=110 |2Fri Jan 05 09:30|3" + title + "|411|514|~192|}]", fields(true));
		put("TEMP", "68");
		assertEquals("[{2=120 |~192|}]", fields(false));
	}

	@Test
	public void publicCallsSendAddAndReadTheCurrentFace() throws Exception {
		add(layer(0, 8, "%H"), layer(0, 15, "%d"));
		pref("cache_platform", "basalt");
		assertNull(getCurrentLayout(app()));
		assertEquals(5, sendLayoutByName(app(), "bigWEATHER").al.size());
		assertEquals("BigWeather", getCurrentLayout(app()).name);
		face(3);
		getFormatsFromCustomFace(app());
		assertEquals("%H %d", livecache.get(app(), "T_CSTART") + " " + livecache.get(app(), "T_CSTART2"));
		pref("cache_watchvsn", "Glance WF v1.10");
		clearWatch();
		sendCurrentCustomFace(app());
		assertEquals("1%H|2%d|~192| Face 3 img", lastSent("f") + " " + lastSent("o") + " " + sp().getInt("cache_currentcustomface", -1) + " " + lastSent("s"));
		pref("cache_watchvsn", "Other v1.10");
		clearWatch();
		sendCurrentCustomFace(app());
		assertEquals("[]", msgs());
		sendCurrentCustomImage(app());
		assertEquals("[{s=img}]", msgs());
	}

	@Test
	public void watchReportsInIsAckedStoredAndGetsTheFace() throws Exception {
		sendLayoutByName(app(), "SmartCal");
		clearWatch();
		app().sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", GlanceMain.myUUID).putExtra("transaction_id", 7)
				.putExtra("msg_data", "[{key:1,type:string,value:'Glance v1.08'},{key:2,type:string,value:basalt},{key:3,type:string,value:tok}]"));
		idle();
		assertEquals(7, shadowOf(app()).getBroadcastIntents().get(1).getIntExtra("transaction_id", 0));
		assertEquals("Glance v1.08 basalt tok", sp().getString("cache_watchvsn", "") + " " + sp().getString("cache_platform", "") + " " + sp().getString("cache_timelinetoken", ""));
		List<Map<String, String>> m = watchMessages();
		assertEquals("[l, f] SmartCal 1%2|2%a, %b %d|4|54|65|~192|", m.get(0).keySet() + " " + m.get(1).get("o") + " " + m.get(2).get("2"));
	}

	static String u(byte[] b) { String s = ""; for (byte x : b) s += (x & 255) + ","; return s; }

	@Test
	public void builtInLayoutsAreTheLayoutToolsAndSendItsColours() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try { GlanceLayout.main(null); } finally { System.setOut(out); }
		String[] printed = b.toString().split("\n");
		JSONArray asset = new JSONObject(loadLayoutsFromPrefsOrDefaults(app())).getJSONArray("layouts");
		int[] newCode = {192, 255, 0}; // the old codes black, white and clear
		for (int i = 0; i < 3; i++) {
			JSONObject tool = new JSONObject(printed[2 * i + 1]);
			JSONArray layers = tool.getJSONArray("layers");
			for (int l = 0; l < layers.length(); l++)
				for (String k : new String[]{"fg_argb", "fg_name", "bg_argb", "bg_name"}) layers.getJSONObject(l).remove(k);
			assertEquals(printed[2 * i] + tool, asset.getJSONObject(i).getString("name") + asset.getJSONObject(i));
			GlanceLayout g = new GlanceLayout(asset.getJSONObject(i));
			for (int l = 0; l < layers.length(); l++) {
				GlanceLayer layer = g.al.get(l);
				int bg = layers.getJSONObject(l).getInt("bg"), fg = layers.getJSONObject(l).getInt("fg");
				byte[] v90 = layer.toByteArray(90), v108 = layer.toByteArray(108);
				if (layer.type < 2) { // text and clock: the old codes to a 0.90 watch, the new colours to 1.08
					assertEquals(bg + "," + fg, v90[5] + "," + v90[6]);
					assertEquals(newCode[bg] + "," + newCode[fg], (v108[5] & 255) + "," + (v108[6] & 255));
				} else if (layer.type == 2) // images: white on black
					assertEquals("192,255", (v108[7] & 255) + "," + (v108[8] & 255));
			}
		}
	}

	@Test
	public void byteArrayAndFormatPerWatchVersionFromOldColourJson() throws Exception {
		GlanceLayout g = new GlanceLayout(new JSONObject("{name:o,layers_len:3,layers:["
				+ "{id:1,x:1,y:2,h:3,w:4,bg:2,fg:1,font:1,align:1,topic:1,name:t,format:'#A %h5',type:0,image:0},"
				+ "{id:2,x:1,y:2,h:3,w:4,bg:1,fg:0,font:0,align:3,topic:0,name:i,format:'105',type:2,image:0},"
				+ "{id:3,x:1,y:2,h:3,w:4,bg:1,fg:2,font:0,align:0,topic:0,name:a,format:c,type:4,image:0}]}"));
		assertEquals(g.toJSON().toString(), new GlanceLayout(g.toJSON()).toJSON().toString());
		GlanceLayer fake = new GlanceLayer("f");
		fake.isFake = true;
		g.al.add(1, fake);
		assertEquals("[t : Text, i : Image, a : Analog]", new GlanceLayout(g.toJSON()).al.toString());
		g.al.remove(1);
		assertEquals("4,1,1,1,2,4,3,2,1,2,1,1,2,3,1,2,4,3,3,0,3,5,1,2,4,3,", u(g.saveToArray(95)));
		assertEquals("4,1,1,1,2,4,3,0,255,2,1,1,2,100,1,2,4,3,3,0,192,255,3,5,1,2,4,3,0,255,", u(g.saveToArray(98)));
		assertEquals("1#A N/A|2105|3c|~192|", g.getFormatString(98));
		assertEquals("1#A %h5|24|3c|~192|", g.getFormatString(108));
	}

	@Test
	public void strftimeCodes() {
		assertEquals("Sun  3 07 003  7  7 AM 01 53 21 %2 +1", new Strftime("%a %e %I %j %k %l %p %U %V %y %2 +1").format(new GregorianCalendar(2021, 0, 3, 7, 5).getTime()));
	}
}
