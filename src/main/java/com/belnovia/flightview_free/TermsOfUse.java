/*
 * Displays the bundled terms page in a WebView under an action bar titled "Terms of Use". Action
 * bar item selections go first to ActionBarHelper with the phone home activity as its target, and
 * fall back to the default handling.
 */
package com.belnovia.flightview_free;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.phone.FlightViewPhoneActivity;

public class TermsOfUse extends BaseSherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
	    WebView terms = (WebView)findViewById(R.id.terms);	
	    terms.getSettings().setJavaScriptEnabled(true);
	    
	    Util.clearWebViewCache(this, terms);
	    terms.loadUrl("file:///android_asset/terms.html");	// Load file from text file stored in the assets directory
	    // Color 0 is fully transparent, so the layout's background shows behind the page text.
	    terms.setBackgroundColor(0);
	    terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
	    Util.displayControlMessages(this);

	    ActionBar ab = getSupportActionBar();
	    if (ab != null){
	    	setupActionBar(ab, "Terms of Use", true, true);
	    }		
	}
    /** 
     * Called when an options item has been selected by the user. 
     *  
     * @param      item     the selected item. 
     */  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A false result means the helper did not consume the item, so the superclass gets a
    	// chance to handle it.
    	boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
    	if (!result){
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
}
