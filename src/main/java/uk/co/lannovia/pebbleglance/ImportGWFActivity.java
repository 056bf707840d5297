/*
 * Imports a watchface layout from a viewed file or URL. onResume handles a VIEW intent once: it
 * reads the content locally or downloads it on a background task, then passes the text to
 * importLayout. importLayout parses the text as JSON into a GlanceLayout and, once the user
 * confirms in a dialog, adds it through GlanceScreenMakerActivity.addLayout. A parse failure, OK
 * and Cancel each finish the activity, while a read exception only shows a toast. Non-premium
 * users get a toast, and the activity closes.
 */
package uk.co.lannovia.pebbleglance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportGWFActivity extends Activity {
    public static String tag = "ImportGWFActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_gwf);
    }

    /**
     * A null or unparsable string, or a GlanceLayout constructor that throws JSONException, leaves
     * importLayout null, which shows a failure toast and finishes the activity.
     */
    public void importLayout(String pasteData) {
        GlanceLayout importLayout = null;

        // Validate json
        if (pasteData != null) {
            try {

                // Trimming lets text with surrounding whitespace or blank lines still parse.
                JSONObject jso = new JSONObject(pasteData.trim());
                importLayout = new GlanceLayout(jso);

            } catch (JSONException ex) {
                Log.d(tag, "Import Layout failed " + ex);
            }
        }

        if (importLayout == null) {
            Toast.makeText(ImportGWFActivity.this, "Failed import - please check JSON", Toast.LENGTH_SHORT).show();
            ImportGWFActivity.this.finish();
        } else {
            // The final copy lets the OK listener use the parsed layout.
            final GlanceLayout theLayout = importLayout;
            // Ask the user to confirm the import
            AlertDialog.Builder ab = new AlertDialog.Builder(ImportGWFActivity.this);
            ab.setMessage(
                    "Import Layout " + importLayout.name)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    GlanceScreenMakerActivity.addLayout(getApplicationContext(), theLayout);
                                    ImportGWFActivity.this.finish();
                                }
                            }
                    )
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ImportGWFActivity.this.finish();
                        }
                    });
            ab.show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            final String action = launchIntent.getAction();

            if (action != null) {
                Log.d(tag, "launch action =" + action);
            }

            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                // The file is handled once; later resumes see no launch action.
                setIntent(new Intent());
                if (GlanceMain.isPremium(getApplicationContext()) == true) {
                    Uri u = launchIntent.getData();
                    Log.d(tag, "launch screenmaker with uri=" + u + " " + launchIntent.getAction());
                    if (u != null) {
                        StringBuffer in_buf = new StringBuffer();
                        try {
                            // If the uri looks like an http one - download it, otherwise read it locally
                            if (u.toString().contains("http")) {
                                Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show();
                                DownloadFilesTask myt = new DownloadFilesTask();
                                myt.execute(u.toString());
                            } else {
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(getContentResolver().openInputStream(u)));
                                // Lines are joined without their line breaks, which does not
                                // affect JSON parsing.
                                String line = in.readLine();
                                while (line != null) {
                                    in_buf.append(line);
                                    line = in.readLine();
                                }
                                in.close();
                                Log.d(tag, "launch screenmaker read " + in_buf.toString());
                                importLayout(in_buf.toString());
                            }
                        } catch (Exception ex) {
                            Log.d(tag, "launch screenmaker exception " + Log.getStackTraceString(ex));
                            Toast.makeText(this, "Failed to read gwf file", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, "Glance for Pebble : Purchase Premium to import and use custom watchfaces", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Downloads on a background thread and passes the text to importLayout on the UI thread; an
     * IOException yields null, which importLayout reports as a failed import.
     */
    class DownloadFilesTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            String theData=null;
            try {
                // Only the first URL passed to execute is used.
                theData=GlanceMain.downloadUrl(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return theData;
        }

        protected void onPostExecute(String result) {
            Log.d(tag, "launch screenmaker read " + result);
            importLayout(result);
        }
    }
}
