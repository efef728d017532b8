/*
 * Shows an about screen by loading a bundled HTML page into a web view with JavaScript enabled and
 * a transparent background, choosing the page and the text size from device checks in Util, then
 * sets up the action bar with a title and two true flags. Menu selections go first to
 * ActionBarHelper, which is given FlightViewPhoneActivity, and fall back to the base activity only
 * when the helper reports them unhandled.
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

public class About3Beam extends BaseSherlockActivity {
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_3beam);
        
        WebView terms = (WebView)this.findViewById(R.id.about_3beam_view);
        
   	    // If the layout has no view with this id, every web view setting is skipped rather than
   	    // failing on a null reference.
   	    if (terms != null) {
   	    	terms.getSettings().setJavaScriptEnabled(true);
   	    	
   	    	// clear the web view cache
   	    	Util.clearWebViewCache(this, terms);
   	    	
   	    	// market 2 and Nook devices get the page without store links
   	    	if (Util.getMarket(this) == 2 || Util.isNook())
   	    		terms.loadUrl("file:///android_asset/about_3beam_nolinks.html");
   	    	else
   	    		terms.loadUrl("file:///android_asset/about_3beam_market.html");
   	    		
	    	// A colour of zero is fully transparent, so the activity's own background shows behind
	    	// the page.
	    	terms.setBackgroundColor(0);
	    	
	    	// use a smaller font on phones
	    	if (Util.isTablet(this)) {
				terms.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			} else {
				terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			}   	    
   	    }
   	    
   	    Util.displayControlMessages(this);
   	    
        ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			 setupActionBar(ab, "About 3Beam Technologies", true, true);
		}
    }

   	@Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
   		
   		if (!result) {
   			result = super.onOptionsItemSelected(item);
   		}
   		
   		return result;
   	}
}
