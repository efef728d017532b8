package com.belnovia.common;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

/**
 * This is a helper class to implement the 'Up' navigation paradigm:
 * http://developer.android.com/design/patterns/navigation.html
 */
public class ActionBarHelper
{
	/**
	 * Returns true only for the Home/Up item, after starting navigation to homeClass. Any other
	 * item returns false so the caller can handle it.
	 */
	public static boolean onOptionsItemSelected(Activity ctx, MenuItem item, Class<?> homeClass)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// This ID represents the Home or Up button. Use NavUtils to allow
			// users to navigate up one level in the application structure.
			Intent upIntent = new Intent(ctx, homeClass);

			if (NavUtils.shouldUpRecreateTask(ctx, upIntent))
			{
				// This activity is not part of the application's task, so
				// create a new task with a synthesized back stack.
				TaskStackBuilder.create(ctx).addNextIntent(upIntent).startActivities();
				ctx.finish();
			}
			else
			{
				// This activity is part of the application's task, so simply
				// navigate up to the hierarchical parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(ctx, upIntent);
			}
			return true;
		}
		else
			return false;
	}

	public static void showActionBarTitle(Fragment fragment, boolean show)
	{
	}
}
