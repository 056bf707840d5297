package uk.co.lannovia.pebbleglance;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

public class GlanceInstructionsActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glance_instructions);
		
		String URL  = "http://www.glance-docs.example/?page_id=9";
		if(GlanceMain.isBeta(this)){
			URL = "http://www.glance-docs.example/wp-content/uploads/beta/beta-instructions.html";
		}
        
        // appends jump link to URL if set
        Bundle b = getIntent().getExtras();
        if(b != null){
        	String anchor = b.getString("ANCHOR");
        	URL = URL + "#"+anchor;
        }
        
        WebView wv = (WebView) findViewById(R.id.webView1);
        
        wv.getSettings().setJavaScriptEnabled(true);
	    wv.loadUrl(URL);
	}

	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.glance_instructions, menu);
		return true;
	}

}
