/*
 * Displays one of two log files from the app's files directory, chosen by an int extra in the
 * launching intent. The user can reload the log or send it by email through a share chooser. Each
 * display, refresh or send reads the file from disk again. Activity start and stop are reported to
 * Google Analytics.
 */
package uk.co.lannovia.pebbleglance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class LogActivity extends Activity {
    public static String LOGNAME = "LOGNAME";
    /**
     * Values for the LOGNAME extra. Any other value, including 0 when the extra is missing, falls
     * back to the pin log.
     */
    public static int PINLOG = 1;
    public static int SCREENMAKERLOG = 2;

    private int mLOG = 0;

    String tag = "LogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_log );
        setTitle("Log Viewer");
        TextView msg = (TextView) findViewById(R.id.logTextView);
        Intent i = getIntent();
        if( i != null ) {
            mLOG = i.getIntExtra(LOGNAME,0);
        } else {
            Log.d(tag,"Launched with no intent");
        }
        msg.setText(getLogs());
    }

    private String getLogs( ) {
        StringBuffer out = new StringBuffer();
        try {
            String logfile = "/logs/glance-pins.log";
            if( mLOG == PINLOG )   logfile = "/logs/glance-pins.log";
            if( mLOG == SCREENMAKERLOG )   logfile = "/logs/glance-sm.log";
            String fileLoc = getFilesDir().toString()+logfile;
            BufferedReader inFile = new BufferedReader(new FileReader(fileLoc));
            String line = inFile.readLine();
            while(line != null) {
                out.append(line).append("\n");
                line = inFile.readLine();
            }
            inFile.close();
        } catch( FileNotFoundException e ) {
            out.append("Log File Not Found / Empty\n");
        } catch (Exception ex) {
            out.append(ex.toString());
        }
        return out.toString();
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

    public void refreshButtonClicked(View view) {
        TextView msg = (TextView) findViewById(R.id.logTextView);
        msg.setText(getLogs());
    }

    /**
     * EXTRA_EMAIL takes an array of recipients. The body is a fresh read of the selected log, not
     * the text currently on screen.
     */
    public void sendLogButtonClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String [] dest = {"support@app.example"};
        intent.putExtra(Intent.EXTRA_EMAIL, dest);
        intent.putExtra(intent.EXTRA_SUBJECT, "User Log Upload");
        intent.putExtra(intent.EXTRA_TEXT, getLogs());
        startActivity(Intent.createChooser(intent, "Send Log as Email"));
    }
}
