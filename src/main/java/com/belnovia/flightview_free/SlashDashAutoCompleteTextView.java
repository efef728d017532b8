/*
 * Auto-complete field whose suggestions come from its own filter rather than the adapter's. Each
 * typed text is turned into a pattern by Util.getPattern and matched against the "searchname"
 * value of every item in the originally set adapter, and the matching names are shown through a
 * new ArrayAdapter. Because publishResults replaces the adapter, the first adapter is kept in
 * mFullAdapter and searched on every later pass.
 */
package com.belnovia.flightview_free;

import android.content.Context;
import android.database.AbstractCursor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListAdapter;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public class SlashDashAutoCompleteTextView extends AutoCompleteTextView {

	public SlashDashAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Log.i("SlashDashAutoCompleteTextView", "constructor");
	}

	public SlashDashAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i("SlashDashAutoCompleteTextView", "constructor");
	}

	public SlashDashAutoCompleteTextView(Context context) {
		super(context);
		Log.i("SlashDashAutoCompleteTextView", "constructor");
	}

	/**
	 * The first adapter the filter sees; later searches use it rather than the replacement
	 * suggestion adapter.
	 */
	ListAdapter mFullAdapter = null;
	private Filter mSlashDashFilter = new Filter() {
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getContext(), R.layout.autocomplete_item);
			// An empty adapter is still set when there are no results, so old suggestions
			// disappear.
			if (results == null || results.count == 0 || results.values == null || ( results.values instanceof Vector<?> == false ) ) {
				setAdapter(adapter);
				return;
			}
			Vector<?> valuesVector = (Vector<?>) results.values;
			for (int i = 0; i < valuesVector.size(); i++) {
				adapter.add(valuesVector.elementAt(i).toString());
			}
			setAdapter(adapter);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = null;
			Vector<String> res = null;

			Pattern pattern;
			pattern = Util.getPattern(constraint.toString());

			if (mFullAdapter == null)
				mFullAdapter = getAdapter();

			if (mFullAdapter != null && mFullAdapter.getCount() > 0) {
				for (int j = 0; j < mFullAdapter.getCount(); j++) {
					Object o = mFullAdapter.getItem(j);
					String searchName = null;
					// Items may be cursor rows or HashMaps; any other item, or one without a name,
					// is skipped.
					if (o instanceof AbstractCursor) {
						AbstractCursor c = (AbstractCursor) o;
						searchName = c.getString(c
								.getColumnIndex("searchname"));
					} else if (o instanceof HashMap) {
						HashMap<?, ?> map = (HashMap<?, ?>) o;
						searchName = (String) map.get("searchname");
					}
					// matches() requires the whole name to fit the pattern, not just part of it.
					if (searchName != null && pattern.matcher(searchName).matches() ) {
						if (res == null)
							res = new Vector<String>();
						res.add(searchName);
					}
				}
			}

			// When nothing matches, null results are returned, and publishResults handles that
			// case.
			if (res != null) {
				results = new FilterResults();
				results.values = res;
				results.count = res.size();
			}
			return results;
		}
	};

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Sends each keystroke's text to the custom filter; keyCode is not used.
		mSlashDashFilter.filter(text, this);
	}
}
