package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.dialog.FIDSFilterDialogFragment;
import com.belnovia.dialog.FIDSSortDialogFragment;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Arrivals or departures board (FIDS) of the airport shown by SingleAirport. The "direction"
 * argument picks the board: 0 arrivals, 1 departures. The airport code is the "code" extra of the
 * host activity's intent. The flights come from the FIDS feed (R.string.fidsxml_url) and can be
 * filtered by airport and airline and sorted through the FIDS filter and sort dialogs; the sort
 * order is kept in the mSortFIDS preference.
 */
public class FIDS extends BaseAppCompatFragment implements FIDSSortDialogFragment.FIDSSortDialogListener,
		FIDSFilterDialogFragment.FIDSFilterDialogListener {

	public static final String TAG = "FIDS";
	public static final int FIDS_ARRIVALS = 0;
	public static final int FIDS_DEPARTURES = 1;
	private static final int DISPLAY_RESULTS = 0;
	private static final String TAG_FILTER = "fids_filter";
	private static final String TAG_SORT = "fids_sort";

	/**
	 * Keys are lowercase airline codes, mostly two characters and a few three, and each maps to a
	 * drawable id. Every drawable named airline_&lt;code&gt; is the logo of that airline, for example
	 * airline_dl for "dl", so the table holds exactly the logos the app carries.
	 */
	public static final Map<String, Integer> airlineIcons = new HashMap<String, Integer>();
	static {
		for (Field field : R.drawable.class.getFields()) {
			String name = field.getName();
			if (name.startsWith("airline_") && !name.equals("airline_none")) {
				try {
					airlineIcons.put(name.substring("airline_".length()), field.getInt(null));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// VIEW
	private View mView = null;

	// CLASS VARIABLES
	private AppCompatActivity mCtx = null;
	private String mAirportCode = null;
	private String mFidsXml = null;
	private int mDirection = FIDS_ARRIVALS;
	private String mAirportFilter = null;
	private String mAirlineFilter = null;
	private boolean mShowCodeshares = true;
	private Date mUpdated = null;

	// PROGRESS DIALOG
	private ProgressDialog mProgress = null;

	// FLIGHT QUERY OBJECT
	private FlightQuery mQuery = null;
	private FlightResults mFlightResults = null;
	private Date mStart = null;

	// FILTERED TEXTVIEW
	private TextView mFilteredText = null;
	private Timer mTimer = null;

	// ****** List information
	private volatile ArrayList<HashMap<String, String>> mList = null;

	///////////// TIMER HANDLER
	private Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
		// TimerTask runs off the UI thread and posts here. Each message flips the filter label
		// between shown and hidden, so it blinks every 3 seconds while the timer runs.
		@Override
		public void handleMessage(Message msg) {
			if (mFilteredText == null) {
				return;
			}
			boolean displayFiltered = (mFilteredText.getVisibility() == View.GONE);
			if (displayFiltered) {
				mFilteredText.setVisibility(View.VISIBLE);
				StringBuilder str_text = new StringBuilder();
				str_text.append("Filtered by ");

				boolean hasAirline = (mAirlineFilter != null && !mAirlineFilter.equals(""));
				boolean hasAirport = (mAirportFilter != null && !mAirportFilter.equals(""));
				if (hasAirline && hasAirport) {
					str_text.append(mAirlineFilter + " & " + mAirportFilter);
				} else if (hasAirline) {
					str_text.append(mAirlineFilter + " airline");
				} else if (hasAirport) {
					str_text.append(mAirportFilter + " airport");
				} else {
					// Only codeshares are hidden.
					str_text.append("codeshares hidden");
				}

				mFilteredText.setText(str_text.toString());
			} else {
				mFilteredText.setVisibility(View.GONE);
			}
		}
	};

	///////////// QUERY HANDLER
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// MSG_PROGRESS carries progress text in obj. Any other message means the query
			// finished.
			if (msg != null && msg.what == FlightQuery.MSG_PROGRESS) {
				String messageString = (String) msg.obj;
				if (mProgress != null) {
					mProgress.setMessage(messageString);
				}
				return;
			}
			if (mQuery == null) {
				return;
			}

			mFlightResults = mQuery.getResults();
			StringBuilder metaString = new StringBuilder();
			if (mFlightResults != null) {
				metaString.append(mFlightResults.getNumFlights()).append(" flight");
				if (mFlightResults.getNumFlights() != 1)
					metaString.append("s");
				metaString.append(" in FIDS data");

				if (mStart != null) {
					// Elapsed milliseconds are split into minutes and seconds. For example, 125500
					// ms gives "2 minutes, 5 seconds", and the leftover 500 ms is dropped.
					long difference = new Date().getTime() - mStart.getTime();
					long minutes = difference / (long) (1000 * 60);
					difference = difference - (minutes * 60 * 1000);
					long seconds = difference / 1000;
					metaString.append(", ").append(minutes).append(" minute");
					if (minutes != 1)
						metaString.append("s");
					metaString.append(", ");
					metaString.append(seconds).append(" second");
					if (seconds != 1)
						metaString.append("s");
				}
			} else {
				metaString.append("No flights found");
			}
			Log.i(TAG, metaString.toString());

			populateFIDSList();

			boolean offline = mQuery.getOffline();
			if (!offline) {
				mUpdated = new Date();
			}

			// The view can be gone by the time the query finishes. The dialog is still closed so
			// it does not outlive the fragment.
			if (getView() == null) {
				dismissProgressDialog();
				return;
			}

			showStatus(offline);
			showEmptyText(offline);

			// If we get here, the FIDS query has returned results... sort them if necessary
			dismissProgressDialog();

			// Filtering and sorting run on a worker thread. SortRunnable then posts
			// DISPLAY_RESULTS to mDisplayHandler, which binds the list.
			initProgressDialog(getString(R.string.fids_board_sorting));
			new Thread(mSortRunnable).start();
		}
	};

	///////////// COMPARATOR HANDLER
	private SortRunnable mSortRunnable = new SortRunnable();

	/**
	 * mRunning lets loadView skip posting a display while a sort is in flight, since the sort
	 * posts its own display when done.
	 */
	protected class SortRunnable implements Runnable {
		protected boolean mRunning = false;

		public boolean isRunning() {
			return mRunning;
		}

		public void run() {
			mRunning = true;

			synchronized (this) {
				ArrayList<HashMap<String, String>> list = mList;
				if (list.size() > 0) {
					// Filtering builds a new list, so mList is reassigned, and the sort runs only on a
					// non-empty result. A list replaced meanwhile is left to the thread started after it.
					ArrayList<HashMap<String, String>> result = filterFIDS(list, mAirportFilter, mAirlineFilter);
					if (result.size() != 0) {
						result = sortFIDS(result);
					}
					if (mList == list) {
						mList = result;
					}
				}
			}

			mRunning = false;
			// The display is posted through the handler so the adapter and views are touched on
			// the UI thread, not this worker.
			mDisplayHandler.sendEmptyMessage(DISPLAY_RESULTS);
		}
	}

	///////////// DISPLAY HANDLER
	private Handler mDisplayHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// If the view was torn down while sorting, the adapter is dropped and only the dialog
			// is closed.
			if (mView == null || mList == null) {
				dismissProgressDialog();
				return;
			}

			String[] from = new String[] { "airlinelogo", "flight", "fromto",
					"sched", "update", "status", "termgate_and_header", "baggage_and_header" };
			// ids of views in the row layout
			int[] to = new int[] { R.id.fids_board_row_logo, R.id.fids_board_row_flight, R.id.fids_board_row_fromto,
					R.id.fids_board_row_sched, R.id.fids_board_row_update, R.id.fids_board_row_status,
					R.id.fids_board_row_termgate, R.id.fids_board_row_baggage };

			final SimpleAdapter adapter = new SimpleAdapter(mCtx, mList, R.layout.fids_board_row, from, to);
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean handled = false;
					if (view instanceof ImageView) {
						// An airline without a logo leaves the logo space empty.
						ImageView iv = (ImageView) view;
						if (textRepresentation.equals("")) {
							iv.setVisibility(View.INVISIBLE);
						} else {
							iv.setVisibility(View.VISIBLE);
							iv.setImageResource(Integer.parseInt(textRepresentation));
						}
						handled = true;
					} else if (view instanceof TextView) {
						TextView tv = (TextView) view;
						if (textRepresentation.contains("No Recent Info")) {
							tv.setText("No Recent Info");
						} else if (textRepresentation.contains("No Takeoff Info")) {
							tv.setText("No Takeoff Info");
						} else {
							tv.setText(textRepresentation);
						}

						// Only the status column is coloured: red for a status that
						// Util.getColorFromStatus rates 1, the header colour otherwise.
						if (view.getId() == R.id.fids_board_row_status) {
							if (Util.getColorFromStatus(textRepresentation) == Util.COLOR_RED) {
								tv.setTextColor(ContextCompat.getColor(mCtx, R.color.fv_red));
							} else {
								tv.setTextColor(ContextCompat.getColor(mCtx, R.color.headerTextColor));
							}
						}
						handled = true;
					}
					return handled;
				}
			});

			displaySort();
			showEmptyText(mQuery != null && mQuery.getOffline());

			ListView listView = (ListView) mView.findViewById(R.id.fids_board_list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) parent.getAdapter().getItem(position);
					// The tap goes through the stored results index, not the row position, because
					// rows may have been filtered or reordered.
					int resultsPosition = Integer.parseInt(map.get("position"));
					viewSingleResult(resultsPosition);
				}
			});

			dismissProgressDialog();
		}
	};

	//////////// INITIALIZATION METHODS
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fids_board, container, false);
		setHasOptionsMenu(true);
		// Retained so the list, the filters and a running query survive rotation, and the filter
		// and sort dialogs, which are retained too, keep reporting to this instance.
		setRetainInstance(true);
		mCtx = (AppCompatActivity) getActivity();

		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		mShowCodeshares = fvpref.mShowCodeshares;

		// When the airport code is already set, the view is being recreated and the existing list
		// is reused. Otherwise the direction comes from the arguments and the code from the host.
		if (mAirportCode == null) {
			Bundle args = getArguments();
			if (args != null) {
				mDirection = args.getInt("direction", FIDS_ARRIVALS);
			}
			if (mCtx.getIntent() != null && mCtx.getIntent().getExtras() != null) {
				mAirportCode = mCtx.getIntent().getExtras().getString("code");
			}
		}

		loadView();

		return mView;
	}

	///////////// LOAD FUNCTION
	private void loadView() {
		Util.displayControlMessages(mCtx);

		TextView titleText = (TextView) mView.findViewById(R.id.fids_board_title);
		View baggageHeader = mView.findViewById(R.id.fids_board_col_baggage);
		if (mDirection == FIDS_ARRIVALS) {
			titleText.setText(R.string.fids_board_arrivals);
			baggageHeader.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(R.string.fids_board_departures);
			baggageHeader.setVisibility(View.GONE);
		}

		TextView subTitleText = (TextView) mView.findViewById(R.id.fids_board_subtitle);
		AirportDbHelper airportDb = new AirportDbHelper(mCtx);
		airportDb.open();
		String airport_city = airportDb.fetchAirportName(mAirportCode);
		airportDb.close();
		if (airport_city != null && !airport_city.equals("")) {
			subTitleText.setText(airport_city);
		} else {
			subTitleText.setText(mAirportCode);
		}

		mFilteredText = (TextView) mView.findViewById(R.id.fids_board_filtered);
		mFilteredText.setVisibility(View.GONE);

		// A null list means nothing has been fetched for this board yet. Otherwise the existing
		// list is shown again, unless a running sort will post its own display.
		if (mList == null) {
			refreshFIDS();
		} else {
			showStatus(mQuery != null && mQuery.getOffline());
			showEmptyText(mQuery != null && mQuery.getOffline());
			if (!mSortRunnable.isRunning()) {
				mDisplayHandler.sendEmptyMessage(DISPLAY_RESULTS);
			}
		}
	}

	/**
	 * The status line shows "Updating..." while the feed is read, "Offline" when there was no
	 * network, and the time of the last download otherwise.
	 */
	private void showStatus(boolean offline) {
		TextView status = (TextView) mView.findViewById(R.id.fids_board_status);
		if (mQuery != null && mQuery.isRunning()) {
			status.setText(R.string.updating);
		} else if (offline) {
			status.setText(R.string.offline);
		} else if (mUpdated != null) {
			status.setText(getString(R.string.updated_colon) + " " + Util.formatUpdatedBottomTime(mUpdated, mCtx));
		} else {
			status.setText("");
		}
	}

	private void showEmptyText(boolean offline) {
		TextView emptyText = (TextView) mView.findViewById(R.id.fids_board_empty);
		if (mList != null && mList.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
			if (offline) {
				emptyText.setText(R.string.fids_board_no_internet);
			} else if (mQuery != null && mQuery.isRunning()) {
				emptyText.setText("");
			} else if (mDirection == FIDS_ARRIVALS) {
				emptyText.setText(R.string.fids_board_none_arrivals);
			} else {
				emptyText.setText(R.string.fids_board_none_departures);
			}
		}
	}

	///////////// MENU
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filter, menu);
		inflater.inflate(R.menu.sort, menu);
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_filter) {
			handleFilter();
			return true;
		} else if (itemId == R.id.menu_sort) {
			handleSort();
			return true;
		} else if (itemId == R.id.menu_refresh) {
			handleRefreshAction();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	///////////// SORT AND FILTER DIALOGS
	/**
	 * Shows the filter dialog
	 */
	public void handleFilter() {
		FIDSFilterDialogFragment f = new FIDSFilterDialogFragment();
		f.setArguments(this, mAirportFilter, mAirlineFilter, mShowCodeshares);
		f.show(getParentFragmentManager(), TAG_FILTER);
	}

	/**
	 * Shows the sort dialog
	 */
	public void handleSort() {
		FIDSSortDialogFragment f = new FIDSSortDialogFragment();
		f.setArguments(mDirection, this);
		f.show(getParentFragmentManager(), TAG_SORT);
	}

	/**
	 * Called by SingleAirport with the result of a search that the open filter dialog started.
	 * id is the view that started the search (SearchType.getId()), and an empty query clears that
	 * field. Without an open filter dialog the result is dropped.
	 */
	public void applySearchResult(int id, String query) {
		if (!isAdded()) {
			return;
		}
		Fragment f = getParentFragmentManager().findFragmentByTag(TAG_FILTER);
		if (f instanceof FIDSFilterDialogFragment && f.isAdded()) {
			((FIDSFilterDialogFragment) f).applySearchResult(id, query);
		}
	}

	///////////// REFRESH FUNCTION
	private void refreshFIDS() {
		try {
			// Does nothing while a query is already running, so repeated refreshes do not start
			// parallel downloads.
			if (mQuery == null || !mQuery.isRunning()) {
				initProgressDialog(getString(R.string.fids_board_downloading));

				StringBuilder urlString = new StringBuilder();
				String fidsxml = mFidsXml;
				if (fidsxml == null) {
					fidsxml = getString(R.string.fidsxml_url);
					mFidsXml = fidsxml;
				}

				// replace returns a new string, so the cached template in mFidsXml keeps its
				// DEVICE placeholder for the next refresh.
				fidsxml = fidsxml.replace("DEVICE", Util.getDeviceString());
				urlString.append(fidsxml);
				urlString.append(Util.getAppVersion(mCtx));
				// The URL is the template, then the app version, then &apt=<code>&dir=Arrivals or
				// &dir=Departures.
				urlString.append("&apt=").append(mAirportCode);
				urlString.append("&dir=");
				if (mDirection == FIDS_ARRIVALS) {
					urlString.append("Arrivals");
				} else {
					urlString.append("Departures");
				}

				Log.i(TAG, urlString.toString());
				mStart = new Date();

				// The query reports back through mHandler, which handles both progress text and
				// the final results.
				mQuery = new FlightQuery(mCtx, urlString.toString(), mHandler, new FlightQueryInfo(true));
			}
			((TextView) mView.findViewById(R.id.fids_board_status)).setText(R.string.updating);
		} catch (Exception e) {
			Log.d(TAG, "Exception in refreshFIDS:" + e.getMessage());
		}
	}

	///////////// POPULATE
	private void populateFIDSList() {
		if (mFlightResults != null && mFlightResults.getNumFlights() > 0) {

			// grab cities for airport codes
			AirportDbHelper airportDb = new AirportDbHelper(mCtx);
			airportDb.open();
			HashMap<String, String> airportcity_map = airportDb.fetchAirportCities(Util.isTablet(mCtx));
			airportDb.close();

			// create data structure of type HashMap<String, String> with keys
			// to be displayed for each item
			mList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < mFlightResults.getNumFlights(); i++) {
				Flight f = mFlightResults.getFlight(i);

				// With codeshares hidden, any flight carrying a codeshare airline is left out here
				// rather than in filterFIDS.
				if (mShowCodeshares || f.getCodeShareAirline() == null || f.getCodeShareAirline().equals("")) {
					HashMap<String, String> map = new HashMap<String, String>();

					// position used to make sure filter then sort doesn't lose
					// information
					map.put("position", Integer.toString(i));

					// airline logo
					Integer logo_id = null;
					if (f.getAirlineCode() != null) {
						// Icon keys are lowercase, so the code is lowercased before lookup. An
						// unknown or missing code leaves the logo empty.
						logo_id = airlineIcons.get(f.getAirlineCode().toLowerCase());
					}
					// The drawable id is stored as text because SimpleAdapter maps hold strings.
					// The ViewBinder parses it back with Integer.parseInt.
					map.put("airlinelogo", logo_id == null ? "" : logo_id.toString());

					// flight number
					map.put("flight", f.getAirlineCode() + f.getFlightNumber());
					map.put("airline", f.getAirlineCode());
					map.put("status", f.getFlightStatus());

					// baggage and header for baggage
					if (mDirection == FIDS_ARRIVALS) {
						String bag_string = f.getArrival().getBaggage();
						if (bag_string != null && !bag_string.equals("")) {
							map.put("baggage_and_header", "Baggage: " + bag_string);
						}
					}

					String fromToCode = null;
					String updateString = null;
					String termgate = null;
					String fidsDate = null;
					// For arrivals the other airport is the origin, and for departures it is the
					// destination. The filter's airport match uses this code.
					if (mDirection == FIDS_ARRIVALS) {
						fromToCode = f.getDeparture().getAirportCode();

						termgate = f.getArrival().getTerminalGate();
						fidsDate = f.getSchedArrive();
						updateString = f.getArriveCompare();
					} else {
						fromToCode = f.getArrival().getAirportCode();

						termgate = f.getDeparture().getTerminalGate();
						fidsDate = f.getSchedDepart();
						updateString = f.getDepartCompare();
					}

					// from/to
					if (fromToCode != null) {
						map.put("fromtocode", fromToCode);
						// The city name falls back to the bare code when the table has no entry or
						// an empty one.
						String cityString = airportcity_map.get(fromToCode);
						if (cityString == null || cityString.equals(""))
							cityString = fromToCode;
						map.put("fromto", cityString);
					}

					// termgate
					map.put("termgate", termgate);
					if (termgate != null && !termgate.equals("")) {
						map.put("termgate_and_header", "Term-Gate: " + termgate);
					} else {
						map.put("termgate_and_header", termgate);
					}

					// schedule for arrival/departure
					if (fidsDate != null) {

						// The display pattern has no year, so the parsed date lands in 1970. The
						// year is replaced below so that schedcompare orders correctly across
						// rows.
						SimpleDateFormat dtf = new SimpleDateFormat("h:mm a, MMM dd", Locale.US);
						SimpleDateFormat dtf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date fids_date = dtf.parse(fidsDate);
							String sched = DateUtils.formatDateTime(mCtx, fids_date.getTime(),
									DateUtils.FORMAT_SHOW_TIME);
							map.put("sched", sched);
							Date now = new Date();
							// a January 1st flight seen on December 31st belongs to next year
							if (fids_date.getMonth() == 0
									&& fids_date.getDate() == 1
									&& now.getMonth() == 11
									&& now.getDate() == 31) {
								// Date.getYear and setYear both count from 1900, so adding 1 moves
								// the flight to next year.
								fids_date.setYear(now.getYear() + 1);
							} else {
								fids_date.setYear(now.getYear());
							}
							map.put("schedcompare", dtf2.format(fids_date));

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// last update string
					if (updateString != null) {
						map.put("updatecompare", updateString);
						try {
							Date parsedDate = Flight.DATECOMPAREFORMAT.parse(updateString);
							String update = DateUtils.formatDateTime(mCtx, parsedDate.getTime(),
									DateUtils.FORMAT_SHOW_TIME);
							map.put("update", update);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					mList.add(map);
				}
			}

		} else {
			// Leaves an empty list rather than null, so later size() calls work when there are no
			// flights.
			mList = new ArrayList<HashMap<String, String>>();
		}
	}

	///////////// PROGRESS DIALOG FUNCTIONS
	private void initProgressDialog(String message) {
		// The dialog can be cancelled by the user, and cancelling also stops a running query. Each
		// call replaces the mProgress reference.
		dismissProgressDialog();
		if (mCtx == null || mCtx.isFinishing()) {
			return;
		}
		mProgress = ProgressDialog.show(mCtx, "", message, true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dismissProgressDialog();

						if (mQuery != null && mQuery.isRunning()) {
							mQuery.stop();
						}
					}
				});
	}

	private void dismissProgressDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mProgress = null;
	}

	///////////// FILTER
	ArrayList<HashMap<String, String>> filterFIDS(ArrayList<HashMap<String, String>> aList,
			String strAirport, String strAirline) {

		ArrayList<HashMap<String, String>> resList = new ArrayList<HashMap<String, String>>();

		Iterator<HashMap<String, String>> it = aList.iterator();
		while (it.hasNext()) {

			boolean filtered = false;
			HashMap<String, String> flightHash = it.next();
			// An empty or null filter value is ignored. When both filters are set, a row must
			// match both, using exact, case-sensitive equality. The input list is not changed.
			if (strAirport != null && !strAirport.equals("")) {
				String airportString = flightHash.get("fromtocode");
				if (!strAirport.equals(airportString)) {
					filtered = true;
				}
			}
			if (strAirline != null && !strAirline.equals("")) {
				String airlineString = flightHash.get("airline");
				if (!strAirline.equals(airlineString)) {
					filtered = true;
				}
			}
			if (!filtered) {
				resList.add(flightHash);
			}
		}

		return resList;
	}

	///////////// SORT
	/**
	 * The column the board is sorted by gets an arrow in its header: up for ascending, down for
	 * descending.
	 */
	protected void displaySort() {
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);

		// low bits hold the column, the high bit set means descending
		int column_sort = (fvpref.mSortFIDS & 0x7fffffff);
		boolean sort_asc = (fvpref.mSortFIDS & 0x80000000) == 0;
		String arrow = sort_asc ? " \u25B2" : " \u25BC";

		setHeader(R.id.fids_board_col_flight, getString(R.string.fids_board_col_flight), column_sort == 0, arrow);
		setHeader(R.id.fids_board_col_fromto,
				getString(mDirection == FIDS_ARRIVALS ? R.string.from : R.string.to), column_sort == 1, arrow);
		setHeader(R.id.fids_board_col_sched, getString(R.string.fids_board_col_sched), column_sort == 2, arrow);
		setHeader(R.id.fids_board_col_update, getString(R.string.fids_board_col_update), column_sort == 3, arrow);
		setHeader(R.id.fids_board_col_status, getString(R.string.fids_board_col_status), column_sort == 4, arrow);
	}

	private void setHeader(int id, String label, boolean sorted, String arrow) {
		TextView view = (TextView) mView.findViewById(id);
		view.setText(sorted ? label + arrow : label);
	}

	ArrayList<HashMap<String, String>> sortFIDS(ArrayList<HashMap<String, String>> aList) {
		// The sort order is read from preferences on every sort. The list is sorted in place and
		// the same list is returned.
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		Comparator<HashMap<String, String>> comparator = new FIDSComparator(fvpref.mSortFIDS);

		Collections.sort(aList, comparator);

		return aList;
	}

	private class FIDSComparator implements Comparator<HashMap<String, String>> {
		private String mKey;
		private int mSortColumn;
		private int mSortOrder;

		public FIDSComparator(int sort) {
			// The low 31 bits of the sort preference pick the column and its map key. For example,
			// 0x80000002 is column 2 (schedcompare), descending. A column outside 0 to 4 sorts by
			// flight.
			mSortColumn = sort & 0x7fffffff;
			switch (mSortColumn) {
			case 1:
				mKey = "fromto";
				break;
			case 2:
				mKey = "schedcompare";
				break;
			case 3:
				mKey = "updatecompare";
				break;
			case 4:
				mKey = "status";
				break;
			default:
				mKey = "flight";
				mSortColumn = 0;
				break;
			}

			// Integer.MIN_VALUE means descending, 0 ascending
			mSortOrder = sort & 0x80000000;
		}

		@Override
		public int compare(HashMap<String, String> a, HashMap<String, String> b) {

			// -2 is a marker meaning "not decided by date yet". The date branch below replaces it
			// with -1, 0 or a compareTo result. If it survives, either the column is not a date
			// column or a parse threw, and the string comparison after it decides.
			int result = -2;

			String aStr = a.get(mKey);
			if (aStr != null) {
				aStr = aStr.toLowerCase();
			}
			String bStr = b.get(mKey);
			if (bStr != null) {
				bStr = bStr.toLowerCase();
			}

			if (mSortColumn == 2 || mSortColumn == 3) {
				Date aDate = null;
				Date bDate = null;
				try {
					if (aStr != null) {
						aDate = Flight.DATECOMPAREFORMAT.parse(aStr);
					}
					if (bStr != null) {
						bDate = Flight.DATECOMPAREFORMAT.parse(bStr);
					}

					// A row without a date sorts before one that has a date in both directions,
					// because only the compareTo result is negated for descending order.
					if (aDate == null && bDate == null) {
						result = 0;
					} else if (aDate == null) {
						result = -1;
					} else if (bDate == null) {
						result = 1;
					} else {
						result = aDate.compareTo(bDate);
						if (mSortOrder == Integer.MIN_VALUE) {
							result *= -1;
						}
					}
				} catch (ParseException e) {
				}
			}

			// This is reached for the flight, from/to and status columns, and for date columns
			// whose text failed to parse. A row without the value (a flight without an origin,
			// say) compares as empty text. Descending order swaps the operands instead of
			// negating the result.
			if (result < -1) {
				if (aStr == null) {
					aStr = "";
				}
				if (bStr == null) {
					bStr = "";
				}
				if (mSortOrder == Integer.MIN_VALUE) {
					result = bStr.compareTo(aStr);
				} else {
					result = aStr.compareTo(bStr);
				}
			}

			return result;
		}
	}

	///////////// VIEW FLIGHT
	protected void viewSingleResult(int position) {
		// position indexes mFlightResults, which is the full result set, not the filtered list.
		if (mFlightResults != null) {
			Flight f = mFlightResults.getFlight(position);
			UtilFlight flight = new UtilFlight(mCtx, f);
			Intent intent = new Intent(mCtx, SingleFlight.class);
			intent.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_FIDS);
			intent = flight.populateIntent(intent);
			startActivity(intent);
		}
	}

	///////////// UTILITIES
	protected void createTimer() {
		// Only one timer exists at a time. The first toggle comes after 2 seconds and then repeats
		// every 3 seconds.
		if (mTimer == null) {
			mTimer = new Timer();

			Log.i(TAG, "setting timer");
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mTimerHandler.sendEmptyMessage(0);
				}
			}, 2000, 3000);
		}
	}

	protected void destroyTimer() {
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			// cancel stops future runs, and purge drops the cancelled tasks from the timer's
			// queue.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (mFilteredText != null) {
			mFilteredText.setVisibility(View.GONE);
		}
	}

	protected boolean isFiltered() {
		// Hiding codeshares counts as filtering, because it removes rows just as the airline and
		// airport filters do.
		return (mAirlineFilter != null && !mAirlineFilter.equals(""))
				|| (mAirportFilter != null && !mAirportFilter.equals(""))
				|| !mShowCodeshares;
	}

	///////////// LIFECYCLE, CLEANUP AND REFRESH
	@Override
	public void onResume() {
		super.onResume();
		// The "Filtered by" label blinks while a filter is in force.
		if (isFiltered()) {
			createTimer();
		}
	}

	@Override
	public void onPause() {
		destroyTimer();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		dismissProgressDialog();
		mFilteredText = null;
		mView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The query is stopped so that mHandler does not deliver results into a destroyed
		// fragment.
		if (mQuery != null) {
			mQuery.stop();
			mQuery = null;
		}
		super.onDestroy();
	}

	public void handleRefreshAction() {
		Log.d(TAG, "handleRefreshAction()");
		refreshFIDS();
	}

	@Override
	public void onSortDialogPositiveClick(DialogFragment dialog) {
		// Only a re-sort is needed here. sortFIDS reads the sort order from preferences, and
		// filters run again on the current list.
		if (mList == null) {
			return;
		}
		initProgressDialog(getString(R.string.fids_board_sorting));
		new Thread(mSortRunnable).start();
	}

	@Override
	public void onFilterDialogPositiveClick(DialogFragment dialog, String airportCode, String airlineCode,
			boolean showCodeshares) {
		// The filter state is taken before and after the change. If neither is filtered, nothing
		// is redone.
		boolean isFilteredPrevious = isFiltered();

		mAirportFilter = airportCode;
		mAirlineFilter = airlineCode;
		mShowCodeshares = showCodeshares;
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		// The codeshare choice is written to preferences, so it is read back in onCreateView next
		// time.
		fvpref.mShowCodeshares = mShowCodeshares;
		Util.writePreferences(mCtx, fvpref);

		boolean isFilteredCurrent = isFiltered();

		if (isFilteredCurrent) {
			createTimer();
		} else {
			destroyTimer();
		}

		if ((isFilteredPrevious || isFilteredCurrent) && mList != null) {
			if (isFilteredCurrent) {
				initProgressDialog(getString(R.string.fids_board_filtering));
			} else {
				initProgressDialog(getString(R.string.fids_board_clearing));
			}
			// The list is rebuilt from the full results because filterFIDS removed rows from
			// mList. The sort thread then applies the new filters.
			populateFIDSList();
			new Thread(mSortRunnable).start();
		}
	}
}
