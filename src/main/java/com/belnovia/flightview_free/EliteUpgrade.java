/*
 * Shows the Elite upgrade page from a bundled HTML asset in a WebView with JavaScript enabled and
 * its cache cleared. It picks the asset by market and the text size by device type, and sets up an
 * action bar whose items ActionBarHelper handles with FlightViewPhoneActivity as the target.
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

public class EliteUpgrade extends BaseSherlockActivity
{		
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.eliteupgrade);
		
		loadAdLayout();
		
		WebView terms = (WebView) findViewById(R.id.eliteupgrade_view);
	    WebSettings webSettings = terms.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    // clear any cached content
		Util.clearWebViewCache(this, terms);
		
	    // Market value 2 selects the alternate asset; every other value gets the default page.
	    if (Util.getMarket(this) == 2)
	    {
	    	terms.loadUrl("file:///android_asset/eliteupgrade_amzn.html");
	    }
	    else
	    {
	    	terms.loadUrl("file:///android_asset/eliteupgrade.html");
	    }

    	// A color value of 0 makes the WebView background transparent, so the layout behind it
    	// shows through.
    	terms.setBackgroundColor(0);

	    // Tablets get normal text; other devices get smaller text.
	    if (Util.isTablet(this))
	    {
		    terms.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
	    }
	    else
	    {
		    terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
	    }
	    
	    Util.displayControlMessages(this);
	    
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			setupActionBar(ab, "Upgrade to Elite", true, true);
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
	
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
