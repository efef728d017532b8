/*
 * Shows a static about screen from a layout and sets up the action bar with a fixed title. Text in
 * the content view becomes clickable links only when Util returns email info for this context.
 * Menu selections route through ActionBarHelper before the base activity, as in the 3Beam about
 * screen.
 */
package com.belnovia.flightview_free;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.phone.FlightViewPhoneActivity;

public class AboutFlightView extends BaseSherlockActivity {
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        Util.displayControlMessages(this);
       
        TextView aboutContent = (TextView)this.findViewById(R.id.aboutcontent);
        
        if (aboutContent != null) {
        	// Clearing the auto-link mask means no links appear unless addLinks below runs.
        	// Linkify.ALL covers web addresses, emails, phone numbers and map addresses.
        	aboutContent.setAutoLinkMask(0);
        	if (Util.getEmailInfo(this) != null)
        		Linkify.addLinks(aboutContent, Linkify.ALL);
        }
        
        ActionBar ab = this.getSupportActionBar();
        if (ab != null)
        	setupActionBar(ab, "About FlightView", true, true);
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
