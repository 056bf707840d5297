/*
 * Runs a local NanoHTTPD web server for sending text messages to the watch app from a browser and
 * for installing uploaded app packages. serve handles every request in the same way. A path
 * containing "msg" broadcasts the c parameter and adds it to an in-memory log. An uploaded
 * "content" file is copied to the Downloads folder and opened in an external activity. Every
 * response is the same HTML form followed by the log.
 */
package uk.co.lannovia.pebbleglance;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GlanceHTTPD extends NanoHTTPD
{


	private String tag = "GlanceHTTPD";
  Context context = null;
  /**
   * Shared by all requests for the life of this server object; entries are inserted at index 0, so
   * the newest message appears first.
   */
  StringBuffer myLog = new StringBuffer();
	
	public GlanceHTTPD(Context c)
	{
		// Bound to the phone's loopback: only apps and adb forwarding on the phone itself reach it.
		super("127.0.0.1", 15432);
		this.context=c;
		// Upload bodies pass through temp files from ExampleManager, which NanoHTTPD obtains
		// through this factory.
		setTempFileManagerFactory(new ExampleManagerFactory());
		
		
	}

	
    

	@Override
	public Response serve(String uri, Method method,Map<String, String> headers, Map<String, String> parms, Map<String, String> files)
	{
		Log.d("glancehttpd",files.toString());
		// Matches any path containing "msg", including the form's /msg action; a missing c
		// parameter gives a null msg_data.
		if(uri.contains("msg")){
			String msgdata = parms.get("c");
			Intent i = new Intent("com.getpebble.action.app.SEND");
			i.putExtra("uuid", GlanceMain.myUUID);
			
			i.putExtra("msg_data", msgdata);
			i.putExtra("transaction_id", 99);								
			context.sendBroadcast(i);
			Log.d("glancehttpd","Sending "+msgdata);
			myLog.insert(0,""+new Date()+"::"+msgdata+"\n");
		}
		// NanoHTTPD fills files with paths of temp files it wrote for the request body, and only a
		// "content" entry is copied out.
		String filename = files.get("content");
		if(filename != null){
			File f = new File(filename);
			String download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			File to = new File(download+"/tempapp.pbw");
			// The loop keeps copying while each read fills the whole 8192-byte buffer. The first
			// shorter read is treated as the last chunk and written only if it is non-empty, so a
			// -1 end-of-stream result writes nothing.
			int num;
			try (FileInputStream in  = new FileInputStream(f);
					FileOutputStream out = new FileOutputStream(to)) {
				byte[] buf = new byte[8192];
				num = in.read(buf);
				while (num == 8192){
					out.write(buf);
					num = in.read(buf);
				}
				if (num > 0)
					out.write(buf,0,num);
				Uri to_uri = Uri.fromFile(to);
				Uri.parse("file://"+to.getAbsolutePath()+"/"+to.toURI());
				// FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
				// Activity.
				Intent startupIntent = new Intent();
				startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startupIntent.setAction(Intent.ACTION_VIEW);
				startupIntent.setDataAndType(to_uri, "application/octet-stream");
				ComponentName distantActivity = new ComponentName("com.getpebble.android", "com.getpebble.android.ui.UpdateActivity");
				startupIntent.setComponent(distantActivity);
				context.startActivity(startupIntent);		
			} catch (Exception e) {
				Log.d(tag,e.toString());
			}
		}
		
		
		return new Response(
				"<html> <head><title>Glance Test Message</title></head>"+
				"<body><form name='input' action='/msg' method='get'>" +
				"c:<input type='text' size='150' name='c'>" +
				"<input type='submit' value='Submit'></form>" +
				"<hr><pre>"+TextUtils.htmlEncode(myLog.toString())+"</pre><hr>"+new Date()+"</body> </html>");
	}
	


	private static class ExampleManager implements TempFileManager {
		private final String tmpdir;
		private final List<TempFile> tempFiles;

		ExampleManager() {
			this.tmpdir = System.getProperty("java.io.tmpdir");
			this.tempFiles = new ArrayList<TempFile>();
		}

		public TempFile createTempFile() throws Exception {
			DefaultTempFile tempFile = new DefaultTempFile(this.tmpdir);
			this.tempFiles.add(tempFile);
			System.out.println("Created tempFile: " + tempFile.getName());
			return tempFile;
		}

		/**
		 * Each tracked file's name and size are printed before it is deleted. A failure on one
		 * file is ignored so the rest are still deleted, and the list is emptied at the end.
		 */
		public void clear() {
			if (!this.tempFiles.isEmpty()) {
				System.out.println("Cleaning up:");
			}
			for (TempFile file : this.tempFiles) {
				try {
					System.out.println("   " + file.getName() +" "+new File(file.getName()).length());
					file.delete();
				} catch (Exception ignored) {
				}
			}
			this.tempFiles.clear();
		}
	}

	private static class ExampleManagerFactory implements TempFileManagerFactory {
		public TempFileManager create() {
			return new ExampleManager();
		}
	}
}
