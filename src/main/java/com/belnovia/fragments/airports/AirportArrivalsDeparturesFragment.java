/*
 * Shows an airport's arrivals or departures board as a list, loaded from a remote
 * flight-information feed. refreshFIDS starts a FlightQuery that reports back through mHandler.
 * That handler turns the FlightResults into row maps in populateFIDSList and starts SortRunnable
 * on a worker thread, which filters and sorts mList and then posts to mDisplayHandler to bind the
 * rows to the ListView. The shared state is mList, mFlightResults and the filter fields. Each row
 * keeps its index into mFlightResults under "position", so a tap after filtering and sorting still
 * opens the right flight. The filter and sort dialogs call back into this fragment to rerun the
 * filter-and-sort step, and sort order comes from the saved preference value mSortFIDS.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.dialog.FIDSFilterDialogFragment;
import com.belnovia.dialog.FIDSSortDialogFragment;
import com.belnovia.flightview_free.FlightQuery;
import com.belnovia.flightview_free.FlightQueryInfo;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.belnovia.fragments.listeners.TrackFlightEventListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement both TrackFlightEventListener and StatusBarEventListener,
 * because onAttach casts it to each. The sort and filter dialogs report their positive clicks back
 * through the two dialog listener interfaces declared here.
 */
public class AirportArrivalsDeparturesFragment extends SherlockFragment implements FIDSSortDialogFragment.FIDSSortDialogListener, FIDSFilterDialogFragment.FIDSFilterDialogListener {
	
	// CONSTANTS
	public static final String TAG = "airport_arrivalsdepartures";
	/**
	 * Values of mDirection; they pick the "dir=" value in the query URL, the empty-list message
	 * and the header labels.
	 */
	public static final int FIDS_ARRIVALS = 0;
	public static final int FIDS_DEPARTURES = 1;
	public static final int ACTIVITY_SORT = 2;
	public static final int ACTIVITY_FILTER = 3;
	public static final int RESULT_OK_CLEAR = -2;
	/**
	 * Message code meaning "results ready", used both by the query when it sends to mHandler and
	 * by SortRunnable when it sends to mDisplayHandler.
	 */
	private static final int DISPLAY_RESULTS = 0;

	// VIEW
	private View mView;

	// CLASS VARIABLES
	private Context mCtx = null;
	private String mAirportCode = null;
	/**
	 * URL template for the feed. It is read from the fidsxml_url string resource on the first
	 * refresh and kept, so later refreshes reuse it.
	 */
	private String mFidsXml = null;
	// 1 shows arrivals, anything else shows departures
	private int mViewInt = 1;
	private FlightViewDbHelper mDbHelper = null;
	/**
	 * Kept in step with mViewInt by updateArguments: a View value of 1 gives FIDS_ARRIVALS and any
	 * other value gives FIDS_DEPARTURES.
	 */
	private int mDirection = FIDS_ARRIVALS;
	/**
	 * Exact, case-sensitive codes applied by filterFIDS; null or empty means no filter on that
	 * field.
	 */
	private String mAirportFilter = null;
	private String mAirlineFilter = null;
	/**
	 * When false, populateFIDSList drops flights that carry a non-empty codeshare airline. It is
	 * seeded from preferences in onCreateView and written back when the filter dialog is
	 * confirmed.
	 */
	private boolean mShowCodeshares = true;

	// PROGRESS DIALOG
	private ProgressDialog mProgress = null;

	// FLIGHT QUERY OBJECT
	private FlightQuery mQuery = null;
	/**
	 * Raw query results that rows in mList refer to by index, so mList has to be rebuilt whenever
	 * this is replaced, as mHandler does.
	 */
	private FlightResults mFlightResults = null;

	// FILTERED TEXTVIEW
	private TextView mFilteredText = null;
	/**
	 * Drives the blinking filter label through mTimerHandler; it is null when no timer runs.
	 */
	private Timer mTimer = null;

	// ****** List information
	private ArrayList<HashMap<String, String>> mList = null;

	///////////// TIMER HANDLER
	private Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean displayFiltered = (mFilteredText.getVisibility() == View.GONE);
			if (displayFiltered) {
				mFilteredText.setVisibility(View.VISIBLE);
				StringBuilder str_text = new StringBuilder();
				str_text.append("Filtered by ");

				boolean hasAirline = (mAirlineFilter != null && !mAirlineFilter.equals(""));
				boolean hasAirport = (mAirportFilter != null && !mAirportFilter.equals(""));
				if ( (hasAirline && hasAirport) ) {
					str_text.append(mAirlineFilter + " & " + mAirportFilter);
				} else if ( (hasAirline && !hasAirport) ) {
					str_text.append(mAirlineFilter + " airline");
				} else if ( (!hasAirline && hasAirport) ) {
					str_text.append(mAirportFilter + " airport");
				}
				
				mFilteredText.setText(str_text.toString());
			} else {
				mFilteredText.setVisibility(View.GONE);
			}
		}
	};
	
	///////////// QUERY HANDLER
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mListener.onUpdatedNow();

			// A what of 1 carries progress text in obj for the dialog, and any other nonzero what
			// is ignored. DISPLAY_RESULTS, or a null message, means the query finished and mQuery
			// holds the results.
			if (msg != null && msg.what != DISPLAY_RESULTS) {
				if (msg.what == 1) { // update message
					String messageString = (String) msg.obj;
					if (mProgress != null) {
						mProgress.setMessage(messageString);
					}
				}
				return;
			}

			mFlightResults = mQuery.getResults();
			StringBuilder metaString = new StringBuilder();
			if (mFlightResults != null) {
				metaString.append(mFlightResults.getNumFlights()).append(
						" flight");
				if (mFlightResults.getNumFlights() != 1)
					metaString.append("s");
				metaString.append(" in FIDS data");

				// Elapsed time since refreshFIDS set mStart, split into minutes and seconds. For
				// example, 125,400 ms gives 2 minutes, leaves 5,400 ms and so 5 seconds, which
				// reads "2 minutes, 5 seconds".
				if (mStart != null) {
					Date end = new Date();
					long difference = end.getTime() - mStart.getTime();
					long minutes = difference / (long) (1000 * 60);
					difference = difference - (minutes * 60 * 1000);
					long seconds = difference / 1000;
					difference = difference - (seconds * 1000);
					metaString.append("\n").append(minutes).append(" minute");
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

			// Rebuilds mList from the new results even if the view is gone, so the data is ready
			// when loadView runs again.
			populateFIDSList();

			// The fragment's view can be destroyed while the query runs. In that case only the
			// dialog is closed and the filter-and-sort step is skipped.
			if (getView() == null) {
				dismissProgressDialog();
				return;
			}

			TextView emptyText = (TextView) getView().findViewById(
					R.id.emptyText);
			if (emptyText != null) {
				if (mList.size() > 0) {
					emptyText.setVisibility(View.GONE);
					mListener.onSetStatus("");
				} else {
					emptyText.setVisibility(View.VISIBLE);
					// An empty list from an offline query shows the no-internet message and
					// offline status instead of the direction-specific no-flights text.
					if ( mQuery.getOffline() ) {
						mListener.onSetStatus( getString(R.string.offline) );
						emptyText.setText(R.string.nointernet);
					} else {				
						if (mDirection == FIDS_ARRIVALS) {
							emptyText.setText(R.string.nofids_arrivals);
						} else {
							emptyText.setText(R.string.nofids_departures);
						}
					}
				}
			}
			
			// If we get here, the FIDS query has returned results... sort them if necessary
			dismissProgressDialog();
			
			// Filtering and sorting run on a worker thread under a new dialog. SortRunnable then
			// posts DISPLAY_RESULTS to mDisplayHandler, which binds the list and closes this
			// dialog.
			initProgressDialog( "Sorting flights..." );
			new Thread(mSortRunnable).start();
			mListener.onUpdatedNow();
		}
	};

	///////////// COMPARATOR HANDLER
	private SortRunnable mSortRunnable = new SortRunnable();

	/**
	 * A single shared instance; each caller starts it on a new Thread. It replaces mList with the
	 * filtered copy and sorts that copy in place. Because of this, populateFIDSList must run first
	 * whenever the filters loosen, or rows removed by an earlier filter stay gone.
	 */
	protected class SortRunnable implements Runnable {
		/**
		 * Checked by loadView so it does not bind mList while this runnable is still replacing it.
		 */
		protected boolean mRunning = false;

		public boolean isRunning() {
			return mRunning;
		}

		public void run() {
			mRunning = true;

			// An empty list skips both steps and an empty filter result skips the sort.
			// DISPLAY_RESULTS is sent in every case, so the dialog still closes.
			if (mList.size() > 0) {
				mList = filterFIDS(mList, mAirportFilter, mAirlineFilter);
				if (mList.size() != 0) {
					mList = sortFIDS(mList);
				}
			}

			mRunning = false;
			mDisplayHandler.sendEmptyMessage(DISPLAY_RESULTS);
		}
	}

	///////////// DISPLAY HANDLER
	private Handler mDisplayHandler = new Handler() {
		// Binds mList to the ListView on the handler's thread. The from and to arrays pair each
		// row-map key with a view id by position, so they must keep the same order and length.
		public void handleMessage(Message msg) {
			String[] from = new String[] { "airlinelogo", "flight", "fromto",
					"sched", "update", "status", "termgate", "baggage_and_header" };
			// ids of views in the row layout
			int[] to = new int[] { R.id.airlinelogo, R.id.flight, R.id.fromto,
					R.id.sched, R.id.update, R.id.flightstatus, R.id.termgate, R.id.baggage };

			int row_layout = R.layout.fids_row_tablet;
			// create adapter for simple array
			final SimpleAdapter adapter = new SimpleAdapter(mCtx, mList,
					row_layout, from, to);
			// Returning true stops SimpleAdapter's default binding. ImageViews get the drawable id
			// that populateFIDSList stored as text. TextViews get their text, plus a color from
			// Util.getColorFromStatus: orange for 1, white otherwise. Other view types return
			// false and fall back to the default binding.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
		        @Override
		        public boolean setViewValue(View view, Object data, String textRepresentation)
		        {
		        	boolean handled = false;
		            if (view instanceof ImageView) {
		                ImageView iv = (ImageView) view;
		                int resource = Integer.parseInt(textRepresentation);
		                iv.setImageResource(resource);
		                handled = true;
		            } else if (view instanceof TextView) {
		            	TextView tv = (TextView) view;
		                // Any text containing one of these phrases is cut down to just that
		                // phrase.
		                if (textRepresentation.contains("No Recent Info")) {
		                    tv.setText("No Recent Info");
		                }
		                else if (textRepresentation.contains("No Takeoff Info")) {
		                    tv.setText("No Takeoff Info");
		                }
		            	else if (mDirection == FIDS_DEPARTURES && textRepresentation.contains("Baggage")) {
		            		tv.setText("");
		            	}
		                else {
				            tv.setText(textRepresentation);
		                }

		            	switch (Util.getColorFromStatus(textRepresentation)) {
		            	case 1:
		            		tv.setTextColor(view.getResources().getColor(R.color.tablet_orange));
		            		break;
		                default:
		            		tv.setTextColor(Color.WHITE);
		            		break;
		            	}
		                
		                handled = true;
		            }
		            return handled;
		        }

		    });

			// If the view was destroyed before this message arrived there is nothing to bind, but
			// the dialog is still closed.
			if (mView == null) {
				dismissProgressDialog();
				return;
			}
			
			// Header labels are refreshed before binding, so the arrow marks the column used by
			// the sort that just ran.
			displaySort();

			ListView listView = (ListView) mView.findViewById(R.id.list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter item is the row map. Its "position" is the index into
					// mFlightResults, not the list row, and the two differ after filtering or
					// sorting; for example, list row 0 may hold position "7".
					HashMap<String, String> map = (HashMap<String, String>) parent
							.getAdapter().getItem(position);
					String resultsPositionString = map.get("position");
					int resultsPosition = Integer
							.parseInt(resultsPositionString);

					viewSingleResult(resultsPosition);
				}

			});

			dismissProgressDialog();
		}

	};

	/**
	 * Airline logos keyed by lowercase airline code, matching populateFIDSList, which lowercases
	 * getAirlineCode() before the lookup. Codes not listed here fall back to airline_none.
	 */
	public static final HashMap<String, Integer> airlineIcons = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 4524736836105333528L;

		{
			put("1i", R.drawable.airline_1i);
			put("3m", R.drawable.airline_3m);
			put("3o", R.drawable.airline_3o);
			put("3p", R.drawable.airline_3p);
			put("3u", R.drawable.airline_3u);
			put("4c", R.drawable.airline_4c);
			put("4m", R.drawable.airline_4m);
			put("4n", R.drawable.airline_4n);
			put("4o", R.drawable.airline_4o);
			put("4u", R.drawable.airline_4u);
			put("4y", R.drawable.airline_4y);
			put("5j", R.drawable.airline_5j);
			put("5t", R.drawable.airline_5t);
			put("5w", R.drawable.airline_5w);
			put("5x", R.drawable.airline_5x);
			put("5y", R.drawable.airline_5y);
			put("6e", R.drawable.airline_6e);
			put("7h", R.drawable.airline_7h);
			put("7i", R.drawable.airline_7i);
			put("8i", R.drawable.airline_8i);
			put("8l", R.drawable.airline_8l);
			put("8p", R.drawable.airline_8p);
			put("8q", R.drawable.airline_8q);
			put("9c", R.drawable.airline_9c);
			put("9k", R.drawable.airline_9k);
			put("9l", R.drawable.airline_9l);
			put("9m", R.drawable.airline_9m);
			put("9v", R.drawable.airline_9v);
			put("9w", R.drawable.airline_9w);
			put("a0", R.drawable.airline_a0);
			put("a3", R.drawable.airline_a3);
			put("aa", R.drawable.airline_aa);
			put("ab", R.drawable.airline_ab);
			put("ac", R.drawable.airline_ac);
			put("ad", R.drawable.airline_ad);
			put("af", R.drawable.airline_af);
			put("ai", R.drawable.airline_ai);

			put("ah", R.drawable.airline_ah);
			put("ak", R.drawable.airline_ak);
			put("am", R.drawable.airline_am);
			put("ar", R.drawable.airline_ar);
			put("as", R.drawable.airline_as);
			put("at", R.drawable.airline_at);
			put("av", R.drawable.airline_av);
			put("ay", R.drawable.airline_ay);
			put("az", R.drawable.airline_az);
			put("b2", R.drawable.airline_b2);

			put("b6", R.drawable.airline_b6);
			put("ba", R.drawable.airline_ba);
			put("bb", R.drawable.airline_bb);
			put("bd", R.drawable.airline_bd);
			put("be", R.drawable.airline_be);
			put("bi", R.drawable.airline_bi);
			put("bm", R.drawable.airline_bm);
			put("br", R.drawable.airline_br);
			put("bt", R.drawable.airline_bt);
			put("bw", R.drawable.airline_bw);
			put("by", R.drawable.airline_by);
			put("c6", R.drawable.airline_c6);
			put("ca", R.drawable.airline_ca);
			put("ci", R.drawable.airline_ci);
			put("cm", R.drawable.airline_cm);
			put("co", R.drawable.airline_co);
			put("cx", R.drawable.airline_cx);
			put("cy", R.drawable.airline_cy);
			put("cz", R.drawable.airline_cz);
			put("d1", R.drawable.airline_d1);
			put("de", R.drawable.airline_de);
			put("dl", R.drawable.airline_dl);
			put("dy", R.drawable.airline_dy);
			put("ec", R.drawable.airline_ec);
			put("ei", R.drawable.airline_ei);
			put("eja", R.drawable.airline_eja);
			put("ek", R.drawable.airline_ek);
			put("em", R.drawable.airline_em);
			put("ep", R.drawable.airline_ep);
			put("et", R.drawable.airline_et);
			put("ey", R.drawable.airline_ey);
			put("ez", R.drawable.airline_ez);
			put("f9", R.drawable.airline_f9);
			put("fb", R.drawable.airline_fb);
			put("fi", R.drawable.airline_fi);
			put("fj", R.drawable.airline_fj);
			put("fl", R.drawable.airline_fl);
			put("fm", R.drawable.airline_fm);
			put("fr", R.drawable.airline_fr);
			put("fv", R.drawable.airline_fv);
			put("fx", R.drawable.airline_fx);
			put("fz", R.drawable.airline_fz);
			put("g3", R.drawable.airline_g3);
			put("g4", R.drawable.airline_g4);
			put("g8", R.drawable.airline_g8);
			put("ga", R.drawable.airline_ga);
			put("ge", R.drawable.airline_ge);
			put("gf", R.drawable.airline_gf);
			put("gj", R.drawable.airline_gj);
			put("gr", R.drawable.airline_gr);
			put("gs", R.drawable.airline_gs);
			put("gv", R.drawable.airline_gv);
			put("h2", R.drawable.airline_h2);
			put("ha", R.drawable.airline_ha);
			put("hm", R.drawable.airline_hm);
			put("hu", R.drawable.airline_hu);
			put("hy", R.drawable.airline_hy);
			put("ib", R.drawable.airline_ib);
			put("ig", R.drawable.airline_ig);
			put("ir", R.drawable.airline_ir);
			put("iw", R.drawable.airline_iw);
			put("jd", R.drawable.airline_jd);
			put("jj", R.drawable.airline_jj);
			put("jk", R.drawable.airline_jk);
			put("jl", R.drawable.airline_jl);
			put("jm", R.drawable.airline_jm);
			put("jq", R.drawable.airline_jq);
			put("ju", R.drawable.airline_ju);
			put("jv", R.drawable.airline_jv);
			put("ke", R.drawable.airline_ke);
			put("kk", R.drawable.airline_kk);
			put("kl", R.drawable.airline_kl);
			put("km", R.drawable.airline_km);
			put("kn", R.drawable.airline_kn);
			put("kq", R.drawable.airline_kq);
			put("ku", R.drawable.airline_ku);
			put("kx", R.drawable.airline_kx);
			put("la", R.drawable.airline_la);
			put("lg", R.drawable.airline_lg);
			put("lh", R.drawable.airline_lh);
			put("lo", R.drawable.airline_lo);
			put("lr", R.drawable.airline_lr);
			put("ls", R.drawable.airline_ls);
			put("lt", R.drawable.airline_lt);
			put("lx", R.drawable.airline_lx);
			put("ly", R.drawable.airline_ly);
			put("lym", R.drawable.airline_lym);
			put("ma", R.drawable.airline_ma);
			put("me", R.drawable.airline_me);
			put("mf", R.drawable.airline_mf);
			put("mh", R.drawable.airline_mh);
			put("mk", R.drawable.airline_mk);
			put("ms", R.drawable.airline_ms);
			put("mt", R.drawable.airline_mt);
			put("mu", R.drawable.airline_mu);
			put("mw", R.drawable.airline_mw);
			put("mx", R.drawable.airline_mx);
			put("my", R.drawable.airline_my);
			put("na", R.drawable.airline_na);
			put("nh", R.drawable.airline_nh);
			put("nk", R.drawable.airline_nk);
			put("nw", R.drawable.airline_nw);
			put("nz", R.drawable.airline_nz);
			put("oa", R.drawable.airline_oa);
			put("oh", R.drawable.airline_oh);
			put("ok", R.drawable.airline_ok);
			put("or", R.drawable.airline_or);
			put("os", R.drawable.airline_os);
			put("ou", R.drawable.airline_ou);
			put("oz", R.drawable.airline_oz);
			put("pc", R.drawable.airline_pc);
			put("pd", R.drawable.airline_pd);
			put("pk", R.drawable.airline_pk);
			put("pr", R.drawable.airline_pr);
			put("ps", R.drawable.airline_ps);
			put("q7", R.drawable.airline_q7);
			put("qf", R.drawable.airline_qf);
			put("qr", R.drawable.airline_qr);
			put("rj", R.drawable.airline_rj);
			put("s3", R.drawable.airline_s3);
			put("s4", R.drawable.airline_s4);
			put("s7", R.drawable.airline_s7);
			put("sa", R.drawable.airline_sa);
			put("sc", R.drawable.airline_sc);
			put("se", R.drawable.airline_se);
			put("sg", R.drawable.airline_sg);
			put("si", R.drawable.airline_si);
			put("sj", R.drawable.airline_sj);
			put("sk", R.drawable.airline_sk);
			put("sn", R.drawable.airline_sn);
			put("sq", R.drawable.airline_sq);
			put("st", R.drawable.airline_st);
			put("su", R.drawable.airline_su);
			put("sv", R.drawable.airline_sv);
			put("sx", R.drawable.airline_sx);
			put("sy", R.drawable.airline_sy);
			put("t3", R.drawable.airline_t3);
			put("t5", R.drawable.airline_t5);
			put("ta", R.drawable.airline_ta);
			put("tcx", R.drawable.airline_tcx);
			put("tg", R.drawable.airline_tg);
			put("tk", R.drawable.airline_tk);
			put("tn", R.drawable.airline_tn);
			put("tp", R.drawable.airline_tp);
			put("ts", R.drawable.airline_ts);
			put("tu", R.drawable.airline_tu);
			put("u2", R.drawable.airline_u2);
			put("ua", R.drawable.airline_ua);
			put("uh", R.drawable.airline_uh);
			put("ul", R.drawable.airline_ul);
			put("un", R.drawable.airline_un);
			put("up", R.drawable.airline_up);
			put("us", R.drawable.airline_us);
			put("ut", R.drawable.airline_ut);
			put("ux", R.drawable.airline_ux);
			put("v2", R.drawable.airline_v2);
			put("v7", R.drawable.airline_v7);
			put("v9", R.drawable.airline_v9);
			put("va", R.drawable.airline_va);
			put("ve", R.drawable.airline_ve);
			put("vn", R.drawable.airline_vn);
			put("vs", R.drawable.airline_vs);
			put("vv", R.drawable.airline_vv);
			put("vx", R.drawable.airline_vx);
			put("vy", R.drawable.airline_vy);
			put("w3", R.drawable.airline_w3);
			put("w6", R.drawable.airline_w6);
			put("wf", R.drawable.airline_wf);
			put("wg", R.drawable.airline_wg);
			put("wn", R.drawable.airline_wn);
			put("wp", R.drawable.airline_wp);
			put("ws", R.drawable.airline_ws);
			put("ww", R.drawable.airline_ww);
			put("wx", R.drawable.airline_wx);
			put("wy", R.drawable.airline_wy);
			put("xe", R.drawable.airline_xe);
			put("xl", R.drawable.airline_xl);
			put("xm", R.drawable.airline_xm);
			put("xv", R.drawable.airline_xv);
			put("xy", R.drawable.airline_xy);
			put("y2", R.drawable.airline_y2);
			put("y4", R.drawable.airline_y4);
			put("yx", R.drawable.airline_yx);
			put("zb", R.drawable.airline_zb);
			put("zh", R.drawable.airline_zh);
			put("zk", R.drawable.airline_zk);
			put("zl", R.drawable.airline_zl);
		}
	};

	// ///////////// EVENT LISTENERS
	// ***** Status bar Events
	protected StatusBarEventListener mListener = null;

	// ***** Track Flight Events
	protected TrackFlightEventListener mFlightListener = null;

	//////////// INITIALIZATION METHODS
	@Override
	public void onAttach(Activity activity) {

		// Both casts must succeed or attaching fails with a ClassCastException, so the host
		// activity has to implement both listener interfaces.
		try {
			mFlightListener = (TrackFlightEventListener) activity;
			mListener = (StatusBarEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StatusBarEventListener");
		}

		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(
				R.layout.fragment_airport_arrivalsdepatures, container, false);
		setHasOptionsMenu(true);
		mCtx = this.getActivity();
		
		Util.FVPreferences vfpref = Util.readPreferences(mCtx);
		// Only the codeshare setting comes from preferences; the airport and airline filters are
		// kept in fields of this instance.
		mShowCodeshares = vfpref.mShowCodeshares;

		// initialize database
    	mDbHelper = new FlightViewDbHelper(mCtx);
		// Opened here and closed in onDestroyView; loadView and populateFIDSList open their own
		// short-lived helpers.
		mDbHelper.open();

		// On first creation, "View" and "code" are read from the arguments. A view recreated on
		// the same instance reuses the stored code and either rebinds the existing list or
		// refetches.
		if (mAirportCode == null) { /// No airport yet, read it from the fragment arguments
			Bundle extras = getArguments();
			updateArguments(extras);
		} else {
			loadView();
		}

		return mView;
	}

	///////////// LOAD FUNCTION  
	private void loadView() {
		
    	// Sets the title and subtitle, then decides what to show. With no list yet it starts a
    	// query; otherwise it rebinds the existing list, unless a sort thread is still running, in
    	// which case that thread's own DISPLAY_RESULTS message does the binding.
    	Util.displayControlMessages(this.getActivity());

		TextView titleText = (TextView)mView.findViewById(R.id.title);
		View baggageSort = mView.findViewById(R.id.baggagesort);
		// Only arrivals show the baggage sort header, matching the baggage column that
		// populateFIDSList fills only when mViewInt is 1.
		if (mViewInt == 1) {			
			titleText.setText(R.string.arrivals);
			baggageSort.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(R.string.departures);
			baggageSort.setVisibility(View.GONE);
		}
		
		TextView subTitleText = (TextView)mView.findViewById(R.id.subtitle);
		FlightViewDbHelper fvdbhelper = new FlightViewDbHelper(mCtx);
		fvdbhelper.open();
		// Falls back to the bare airport code when the database has no name for it.
		String airport_city = fvdbhelper.fetchAirportName(mAirportCode);
		fvdbhelper.close();
		if (airport_city != null && !airport_city.equals("")) {
			subTitleText.setText(airport_city);
		} else {
			subTitleText.setText(mAirportCode);
		}
		
		//////////////// FILTER AND SORT EVENT LISTENER
		View view = mView.findViewById(R.id.filter);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}
		view = mView.findViewById(R.id.sort);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}
		
	    if ( mList == null ) {
			refreshFIDS();
		} else if ( !mSortRunnable.isRunning() ) {
			mDisplayHandler.sendEmptyMessage(DISPLAY_RESULTS);
		}
			
	}
	
	///////////// SORT AND FILTER DIALOGS
	/**
	 * Shows the filter dialog
	 */
	public void handleFilter() {
		// The dialog gets this fragment as its listener along with the current filters, and
		// answers through onFilterDialogPositiveClick.
		FIDSFilterDialogFragment f = new FIDSFilterDialogFragment();
		f.setArguments(this, mAirportFilter, mAirlineFilter, mShowCodeshares );
		f.show( getFragmentManager(), "fids_filter" );
	}

	/**
	 * Shows the sort dialog
	 */
	public void handleSort() {
		// The dialog answers through onSortDialogPositiveClick, which re-sorts the current list
		// without refetching.
		FIDSSortDialogFragment f = new FIDSSortDialogFragment();
		f.setArguments( mDirection, this );
		f.show( getFragmentManager(), "fids_sort" );
	}

	///////////// REFRESH FUNCTION 
	private Date mStart = null;

	/**
	 * Starts a FlightQuery unless one is already running, in which case only the status text
	 * changes. The URL is built from the template with "DEVICE" replaced, the app version
	 * appended, then the apt and dir parameters, e.g. template + version +
	 * "&apt=ABC&dir=Departures". Results come back to mHandler. Any exception is logged and the
	 * refresh is dropped.
	 */
	private void refreshFIDS() {
		try {					
			mListener.onSetStatus( getString(R.string.updating) );
			if ( mQuery == null || !mQuery.isRunning() ) {				
				initProgressDialog("Downloading flight data...");
				
				StringBuilder urlString = new StringBuilder();
				String fidsxml = mFidsXml;
				if ( fidsxml == null ) {
					fidsxml = getString( R.string.fidsxml_url );
					mFidsXml = fidsxml;
				}
	
				fidsxml = fidsxml.replace("DEVICE", Util.getDeviceString());
				urlString.append(fidsxml);
				urlString.append( Util.getAppVersion(mCtx) );
				urlString.append("&apt=").append(mAirportCode);
				urlString.append("&dir=");
				if (mDirection == FIDS_ARRIVALS) {
					urlString.append("Arrivals");
				} else {
					urlString.append("Departures");
				}
	
				Log.i("FIDS", urlString.toString());
				// Start time for the elapsed-time text built in mHandler.
				mStart = new Date();
	
				mQuery = new FlightQuery(mCtx, urlString.toString(), mHandler, new FlightQueryInfo(true) );
			}
		} catch ( Exception e ) {
			Log.d( TAG, "Exception in refreshFIDS:" + e.getMessage() );
		}
	}

	///////////// UPDATE FUNCTION
	public void updateArguments(Bundle b) {

		// Called from onCreateView and open to the host for switching boards. A change of
		// direction or airport clears mList, so the loadView call at the end fetches new data
		// instead of showing old rows. A null bundle just reloads the view.
		if (b != null) {
			if (b.containsKey("View")) {
				mViewInt = b.getInt("View");

				int direction = FIDS_DEPARTURES;
				if (mViewInt == 1) {
					direction = FIDS_ARRIVALS;
				}
				if (direction != mDirection && mList != null) {
					mList.clear();
					mList = null;
				}
				mDirection = direction;
			}
			if (b.containsKey("code")) {
				String airport_code = b.getString("code");
				// Null-safe comparison of the new and old airport codes.
				if (!(airport_code == null ? mAirportCode == null : airport_code.equals(mAirportCode)) && mList != null) {
					mList.clear();
					mList = null;
				}
				mAirportCode = airport_code;
			}

		}
		loadView();
	}

	///////////// POPULATE
	private void populateFIDSList() {
		// Builds a fresh mList from mFlightResults, one map per flight that passes the codeshare
		// setting. With no results it creates an empty list rather than null, so the size checks
		// in mHandler and SortRunnable find an empty list.
		if (mFlightResults != null && mFlightResults.getNumFlights() > 0) {

			// grab cities for airport codes
			FlightViewDbHelper fvdbhelper = new FlightViewDbHelper(mCtx);
			fvdbhelper.open();
			// Code-to-city map for the from/to column; codes missing from it are shown as the code
			// itself.
			HashMap<String, String> airportcity_map = fvdbhelper.fetchAirportCities( Util.isTablet(mCtx) );
			fvdbhelper.close();

			// create data structure of type HashMap<String, String> with keys
			// to be displayed for each item
			mList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < mFlightResults.getNumFlights(); i++) {
				Flight f = mFlightResults.getFlight(i);

				// With codeshares hidden, only flights whose codeshare airline is null or empty
				// are kept.
				if (mShowCodeshares == true || f.getCodeShareAirline() == null || f.getCodeShareAirline().equals("")) {
					HashMap<String, String> map = new HashMap<String, String>();
	
					// position used to make sure filter then sort doesn't lose
					// information
					map.put("position", Integer.toString(i));
	
					// airline logo
					Integer logo_id = null;
					if (f.getAirlineCode() != null) {
						logo_id = airlineIcons.get(f.getAirlineCode()
								.toLowerCase());
					}
					if (logo_id == null)
						logo_id = R.drawable.airline_none;
					// Stored as text because SimpleAdapter hands the ViewBinder a text
					// representation, which the binder parses back to an int.
					map.put("airlinelogo", logo_id.toString());
	
					// flight number
					map.put("flight", f.getAirlineCode() + f.getFlightNumber());
					map.put("airline", f.getAirlineCode());
					map.put("status", f.getFlightStatus());
					
					// baggage and header for baggage
					if (mViewInt == 1) {
						String bag_string = f.getArrival().getBaggage();
						map.put("baggage_and_header", bag_string);
					}
					
					String fromToCode = null;
					String updateString = null;
					String termgate = null;
					String fidsDate = null;
					// Arrivals show the origin airport and the arrival terminal, schedule and
					// update time; departures show the destination and the departure fields.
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
						// The raw code is kept for filterFIDS, while "fromto" holds the display
						// city that the from/to sort compares.
						map.put("fromtocode", fromToCode);
						String cityString = airportcity_map.get(fromToCode);
						if (cityString == null || cityString.equals(""))
							cityString = fromToCode;
						map.put("fromto", cityString);
					}
					
					// termgate
					map.put("termgate", termgate);
					// The header form prefixes non-empty values, so "B-12" becomes "Term-Gate:
					// B-12"; null or empty values are stored as they are.
					if (termgate != null && !termgate.equals("")) {
						map.put("termgate_and_header", "Term-Gate: " + termgate);
					} else {
						map.put("termgate_and_header", termgate);
					}
					
					// schedule for arrival/departure
					if (fidsDate != null) {

						// The feed's date has no year, e.g. "3:05 PM, Jan 01". It is parsed with
						// SimpleDateFormat's default year, given a year from the clock, and then
						// stored as "schedcompare" in yyyy-MM-dd HH:mm:ss form. That zero-padded
						// form orders by time even when compared as text. "sched" holds only the
						// time, formatted for display.
						SimpleDateFormat dtf = new SimpleDateFormat(
								"h:mm a, MMM dd", Locale.US);
						SimpleDateFormat dtf2 = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String[] splitStrings = fidsDate.split(",");
						try {
							Date fids_date = dtf.parse(fidsDate);
							if (splitStrings != null && splitStrings.length > 0) {
								String sched = DateUtils.formatDateTime(getActivity(),
										fids_date.getTime(),
										DateUtils.FORMAT_SHOW_TIME);
								map.put("sched", sched);
							}
							Date now = new Date();
							// a January 1st flight seen on December 31st belongs to next year
							if (fids_date.getMonth() == 0
									&& fids_date.getDate() == 1
									&& now.getMonth() == 11
									&& now.getDate() == 31) {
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
						// The raw value is kept for the comparator, which parses it with
						// Flight.DATECOMPAREFORMAT; "update" is the time-only display text.
						map.put("updatecompare", updateString);
						try {
							Date parsedDate = Flight.DATECOMPAREFORMAT
									.parse(updateString);
							String update = DateUtils.formatDateTime(getActivity(),
									parsedDate.getTime(),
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
			mList = new ArrayList<HashMap<String, String>>();
		}

	}

	///////////// PROGRESS DIALOG FUNCTIONS
	private void initProgressDialog(String message) {
		// The dialog is indeterminate and cancelable; cancelling it closes it and stops a running
		// query. Each call replaces mProgress, so only the latest dialog is tracked.
		mProgress = ProgressDialog.show(mCtx, "", message, true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mProgress != null && mProgress.isShowing()) {
							try {
								mProgress.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							mProgress = null;
						}

						if (mQuery != null && mQuery.isRunning()) {
							mQuery.stop();
						}

					}
				});
	}

	private void dismissProgressDialog() {
		// dismiss can throw if the window is already gone. The error is logged, and the field is
		// cleared either way.
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
	}

	///////////// FILTER 
	ArrayList<HashMap<String, String>> filterFIDS(
			ArrayList<HashMap<String, String>> aList, String strAirport,
			String strAirline) {

		// Returns a new list of the rows that match every non-empty filter, leaving the input
		// unchanged. Airport is checked against "fromtocode" and airline against "airline", both
		// by exact case-sensitive equality. With airport "ABC", a row whose code is "abc" or
		// missing is dropped.
		ArrayList<HashMap<String, String>> resList = new ArrayList<HashMap<String, String>>();

		Iterator<HashMap<String, String>> it = aList.iterator();
		while (it.hasNext()) {

			boolean filtered = false;
			HashMap<String, String> flightHash = it.next();
			if (strAirport != null && strAirport.equals("") == false) {
				String airportString = flightHash.get("fromtocode");
				if (strAirport.equals(airportString) == false) {
					filtered = true;
				}
			}
			if (strAirline != null && strAirline.equals("") == false) {
				String airlineString = flightHash.get("airline");
				if (strAirline.equals(airlineString) == false) {
					filtered = true;
				}
			}
			if (filtered == false) {
				resList.add(flightHash);
			}

		}

		return resList;
	}

	///////////// SORT 
	protected void displaySort() {
		// Resets every header to its plain label, then puts the up or down variant on the column
		// chosen by mSortFIDS. For example, 0x80000002 is column 2 (scheduled) descending and
		// gives schedspacedown, while 3 is update ascending. Values above 4 leave all headers
		// plain.
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		
		TextView view = (TextView) mView.findViewById(R.id.flightsort);
		view.setText(R.string.flight);
		view = (TextView) mView.findViewById(R.id.fromtosort);
		if ( mDirection == FIDS_ARRIVALS ) {
			view.setText(R.string.from_);
		} else {
			view.setText(R.string.to_);
		}
		view = (TextView) mView.findViewById(R.id.schedsort);
		view.setText(R.string.sched);
		view = (TextView) mView.findViewById(R.id.updatesort);
		view.setText(R.string.update);
		view = (TextView) mView.findViewById(R.id.statussort);
		// The status header may be absent from the layout, so it is null-checked here and again
		// below.
		if (view!=null) view.setText(R.string.status);
				
		// low bits hold the column, the high bit set means descending
		int column_sort = (fvpref.mSortFIDS & 0x7fffffff);
		
		boolean sort_asc = true;
		if ( (fvpref.mSortFIDS & 0x80000000) != 0 ) {
			sort_asc = false;
		}
		
		switch ( column_sort ) {
		case 0: // flight
			TextView flight_view = (TextView) mView.findViewById(R.id.flightsort);
			if ( sort_asc == true ) {
				flight_view.setText(R.string.flightspaceup);
			} else {
				flight_view.setText(R.string.flightspacedown);
			}
			break;
		case 1: // from/to
			TextView fromTo_view = (TextView) mView.findViewById(R.id.fromtosort);
			if ( sort_asc == true ) {
				if ( mDirection == FIDS_ARRIVALS ) {
					fromTo_view.setText(R.string.from_spaceup);
				} else {
					fromTo_view.setText(R.string.to_spaceup);
				}
			} else {
				if ( mDirection == FIDS_ARRIVALS ) {
					fromTo_view.setText(R.string.from_spacedown);
				} else {
					fromTo_view.setText(R.string.to_spacedown);
				}
			}
			break;
		case 2: // scheduled time
			TextView sched_view = (TextView) mView.findViewById(R.id.schedsort);
			if ( sort_asc == true ) {
				sched_view.setText(R.string.schedspaceup);
			} else {
				sched_view.setText(R.string.schedspacedown);
			}
			break;
		case 3: // update time
			TextView update_view = (TextView) mView.findViewById(R.id.updatesort);
			if ( sort_asc == true ) {
				update_view.setText(R.string.updatespaceup_tab);
			} else {
				update_view.setText(R.string.updatespacedown_tab);
			}
			break;
		case 4: // status
			TextView status_view = (TextView) mView.findViewById(R.id.statussort);
			if (status_view!=null) {
				if ( sort_asc == true ) {
					status_view.setText(R.string.statusspaceup);
				} else {
					status_view.setText(R.string.statusspacedown);
				}
			}
			break;
		default:
			break;
		}	
	}
	
	/**
	 * Sorts the given list in place by the current preference and returns the same list.
	 * Collections.sort is stable, so rows that compare equal keep their filtered order.
	 */
	ArrayList<HashMap<String, String>> sortFIDS(
			ArrayList<HashMap<String, String>> aList) {
				
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		Comparator<HashMap<String, String>> comparator = new FIDSComparator(fvpref.mSortFIDS);
		
		Collections.sort(aList, comparator);	

		return aList;
	}

	/**
	 * Compares row maps by one key picked from the low bits of the sort value, with the high bit
	 * meaning descending. In compare, the value -2 marks "not yet decided". Date columns 2 and 3
	 * try Flight.DATECOMPAREFORMAT first, and the lowercase string comparison runs only if the
	 * result is still -2, which includes the case where a parse throws.
	 */
	private class FIDSComparator implements Comparator<HashMap<String, String>> {
		private int mSort;
		private String mKey;
		private int mSortColumn;
		private int mSortOrder;
		
		public FIDSComparator( int sort ) {
			mSort = sort;
			
			// A column outside 0–4 leaves mKey null. get(null) then returns null for both rows,
			// which compare as equal empty strings, so the list keeps its order.
			switch ( mSort & 0x7fffffff ) {
			case 0:
				mKey = "flight";
				mSortColumn = 0;
				break;
			case 1:
				mKey = "fromto";
				mSortColumn = 1;
				break;
			case 2:
				mKey = "schedcompare";
				mSortColumn = 2;
				break;
			case 3:
				mKey = "updatecompare";
				mSortColumn = 3;
				break;
			case 4:
				mKey = "status";
				mSortColumn = 4;
				break;
			}
			
			// Integer.MIN_VALUE means descending, 0 ascending
			switch ( mSort & 0x80000000 ) {
			case Integer.MIN_VALUE:
				mSortOrder = Integer.MIN_VALUE;
				break;
			case 0:
				mSortOrder = 0;
				break;
			}
		}
		
		@Override
		public int compare( HashMap<String, String> a, HashMap<String, String> b ) {
						
			int result = -2;
			
			String aStr = a.get(mKey);
			if ( aStr != null ) {
				aStr = aStr.toLowerCase();
			}
			String bStr = b.get(mKey);
			if ( bStr != null ) {
				bStr = bStr.toLowerCase();
			}
	
			// Missing dates sort before present ones in both directions, because the -1 and 1 set
			// below are not flipped. Only a comparison of two real dates is reversed for
			// descending.
			if ( mSortColumn == 2 || mSortColumn == 3 ) {
				Date aDate = null;
				Date bDate = null;
				try {
					if ( aStr != null ) {
						aDate = Flight.DATECOMPAREFORMAT.parse(aStr);
					}
					
					if ( bStr != null ) {
						bDate = Flight.DATECOMPAREFORMAT.parse(bStr);
					}
					
					if ( aDate == null && bDate == null ) {
						result = 0;
					} else if ( aDate == null ) {
						result = -1;
					} else if ( bDate == null ) {
						result = 1;
					} else {
						result = aDate.compareTo(bDate);
						if ( mSortOrder == Integer.MIN_VALUE ) {
							result *= -1;
						}
					}
					
					Log.i("COMPARE_DEBUG","aStr=" + aStr + ",bStr=" + bStr + ", result=" + result);
				} catch (ParseException e) {
				}
			}
				
			// Both values are compared as lowercase text, with null treated as the empty string.
			// For example, "fromto" values "Beta" and "alpha" put "alpha" first when ascending.
			if ( result < -1 ) {
				if ( aStr == null ) aStr = "";
				if ( bStr == null ) bStr = "";
				if ( mSortOrder == 0 ) {
					result = aStr.compareTo(bStr);
					Log.i("COMPARE_DEBUG","ASC, aStr=" + aStr + ",bStr=" + bStr + ", result=" + result);
				} else if ( mSortOrder == Integer.MIN_VALUE ) {
					result = bStr.compareTo(aStr);
					Log.i("COMPARE_DEBUG","DESC, bStr=" + bStr + ",aStr=" + aStr + ", result=" + result);
				}
			}
		
			return result;
		}
	}

	///////////// VIEW FLIGHT
	protected void viewSingleResult( int position ) {
		// position is the index stored in the row's "position" key, so it points into
		// mFlightResults. The flight is wrapped in a UtilFlight and passed to the host activity.
		if (mFlightResults != null) {
			Flight f = mFlightResults.getFlight(position);
			UtilFlight flight = new UtilFlight(mCtx, f);
			mFlightListener.onFlightSelected(flight);
		}
	}
	
	///////////// UTILITIES
	protected void createTimer() {
		// The timer is created only if none exists. Its task runs on the Timer's own thread, so it
		// only posts to mTimerHandler, which toggles the filter label first after 2 seconds and
		// then every 3 seconds.
		if ( mTimer == null ) {
			mTimer = new Timer();
			
			Log.i(this.getClass().getName(), "setting timer");
			mTimer.scheduleAtFixedRate(new TimerTask() {
	
				@Override
				public void run() {
					Log.i(this.getClass().getName(), "refreshing via timer");
					
					mTimerHandler.sendEmptyMessage(0);
				}
				
			}, 2000, 3000);
		}
	}
	
	protected void destroyTimer() {
		// cancel stops future ticks and purge drops the cancelled task. Clearing the field lets
		// createTimer start a new timer.
		if ( mTimer != null) {
			Log.i(this.getClass().getName(), "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	protected boolean isFiltered() {
		// True when any filter can drop rows: a non-empty airline, a non-empty airport, or hidden
		// codeshares.
		boolean filtered = false;
		
		if ( (mAirlineFilter != null && mAirlineFilter.equals("") == false) || 
			 (mAirportFilter != null && mAirportFilter.equals("") == false )  ||
			 (mShowCodeshares == false ) ) {
			filtered = true;
		}
		
		return filtered;
	}

	///////////// CLEANUP AND REFRESH
	@Override
	public void onDestroyView() {
		
		// Stops the query and its dialog along with the view. Clearing mQuery lets the next
		// refreshFIDS start a new query; the database helper opened in onCreateView is closed
		// after the superclass call.
		if ( mQuery != null ) {
			mQuery.stop();
			mQuery = null;
			dismissProgressDialog();
		}
		
		super.onDestroyView();

		if ( mDbHelper != null ) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	public void handleRefreshAction() {
		// Manual refresh; while a query is still running it only updates the status text.
		Log.d( TAG,  "handleRefreshAction()" );
		refreshFIDS();
	}


	@Override
	public void onSortDialogPositiveClick(DialogFragment dialog) {
		// Re-sorts the current mList without refetching. sortFIDS reads the sort preference again,
		// so any value stored since the last sort takes effect; the filters are reapplied
		// unchanged.
		initProgressDialog( "Sorting flights..." );
		new Thread(mSortRunnable).start();
	}

	@Override
	public void onFilterDialogPositiveClick(DialogFragment dialog,
			String airportCode, String airlineCode, boolean showCodeshares ) {
		// The codeshare choice is written to preferences, while the airport and airline filters
		// live only in this fragment. If filtering was on before or is on now, mList is rebuilt
		// from mFlightResults so rows dropped by an earlier filter come back, and SortRunnable
		// then applies the new filters and sort. Going from unfiltered to unfiltered leaves the
		// list as it is.
		boolean isFilteredPrevious = isFiltered();

		mAirportFilter = airportCode;
		mAirlineFilter = airlineCode;
		mShowCodeshares  = showCodeshares;
		Util.FVPreferences fvpref = Util.readPreferences(mCtx);
		fvpref.mShowCodeshares = mShowCodeshares;
		Util.writePreferences(mCtx, fvpref);

		boolean isFilteredCurrent = isFiltered();
		
		if ( isFilteredPrevious == true || isFilteredCurrent == true ) {
			if ( isFilteredCurrent == true ) {
				initProgressDialog( "Filtering flights..." );
				populateFIDSList();
			} else {
				initProgressDialog( "Clearing filter..." );
				populateFIDSList();
			}
			new Thread(mSortRunnable).start();
		}
	}
	
	
}
