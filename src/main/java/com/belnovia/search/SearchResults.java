package com.belnovia.search;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.flightview.R;

/**
 * Lists the airlines, home regions or airports whose search name contains the typed query, as
 * chosen by SearchType.getValue(): 0 looks up airlines, 4 home regions, every other value airports.
 * Picking a row returns RESULT_OK with the code in the "lookup_selection" extra; the result intent
 * also carries the code as its data with the com.belnovia.search.SELECTED action, the form a
 * search suggestion delivers. Back returns RESULT_CANCELED.
 */
public class SearchResults extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {
	private AirlineDbHelper mAirlineDb = null;
	private AirportDbHelper mAirportDb = null;
	private Cursor mCursor = null;

	public SearchResults() {
		skipAdActions = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results_list);

		String query = getIntent().getStringExtra(SearchManager.QUERY);
		if (query == null) {
			query = "";
		}
		query = query.trim();

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupToolbar(ab, getString(R.string.search_results_title), true, true);
		}

		// The query is matched anywhere in the search name, so "bos" finds "BOS - Boston, MA"
		// and "boston" finds every Boston airport. The value is passed as an argument.
		String like = "%" + query + "%";
		if (SearchType.getValue() == 0) {
			mAirlineDb = new AirlineDbHelper(this);
			mAirlineDb.open();
			// Same rows as the airline lists elsewhere: regional-only airlines are left out.
			mCursor = mAirlineDb.queryAirlines(
					new String[] { AirlineDbHelper.KEY_ROWID, AirlineDbHelper.KEY_CODE, AirlineDbHelper.KEY_SEARCHNAME },
					"(" + AirlineDbHelper.KEY_SEARCHNAME + " LIKE ? OR " + AirlineDbHelper.KEY_TYPEAHEADHELPER + " LIKE ?) AND "
							+ AirlineDbHelper.KEY_ISREGIONALONLY + " = ?",
					new String[] { like, like, "" },
					AirlineDbHelper.KEY_LABEL + " asc");
		} else if (SearchType.getValue() == 4) {
			// The regions Util.createHomeBundle knows: a US state gives its code, the rest their name.
			MatrixCursor regions = new MatrixCursor(new String[] { AirportDbHelper.KEY_ROWID, AirportDbHelper.KEY_CODE,
					AirportDbHelper.KEY_SEARCHNAME });
			String[] names = getResources().getStringArray(R.array.home_regions);
			for (int i = 0; i < names.length; i++) {
				if (names[i].toLowerCase().contains(query.toLowerCase())) {
					regions.addRow(new Object[] { i, names[i].split(" - ")[0], names[i] });
				}
			}
			mCursor = regions;
		} else {
			mAirportDb = new AirportDbHelper(this);
			mAirportDb.open();
			mCursor = mAirportDb.queryAirports(
					new String[] { AirportDbHelper.KEY_ROWID, AirportDbHelper.KEY_CODE, AirportDbHelper.KEY_SEARCHNAME },
					AirportDbHelper.KEY_SEARCHNAME + " LIKE ?",
					new String[] { like },
					AirportDbHelper.KEY_CITY + " asc");
		}

		ListView list = (ListView) findViewById(R.id.search_results_list);
		TextView empty = (TextView) findViewById(R.id.search_results_empty);
		empty.setText(getString(R.string.search_results_none, query));
		list.setEmptyView(empty);

		// Both tables name these columns "code" and "searchname".
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
				new String[] { AirportDbHelper.KEY_SEARCHNAME }, new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		String code = c.getString(c.getColumnIndexOrThrow(AirportDbHelper.KEY_CODE));

		Intent result = new Intent(FVConstants.ACTION_SEARCH_SELECTED, Uri.parse(code));
		result.putExtra(FVConstants.LOOKUP_SELECTION, code);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves the list like Back, with nothing selected.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		if (mAirlineDb != null) {
			mAirlineDb.close();
			mAirlineDb = null;
		}
		if (mAirportDb != null) {
			mAirportDb.close();
			mAirportDb = null;
		}
		super.onDestroy();
	}
}
