/*
 * Shows the flights found by a search and opens one of them in SingleFlight. onCreate reads the
 * query type and criteria from saved state, or else from the launching intent, and looks up
 * airline and airport names through the database helper. Each resume rebuilds the layout; rows
 * come from live FlightQuery results or from parcels passed in, and a search runs only when
 * neither exists. getMultipleFlightResults turns each flight into a string map row, applying the
 * codeshare preference and airline filter, and sorts the rows by departure time. A single result
 * or a random query skips the list and opens SingleFlight at once, and any change to the offline
 * flag is passed back to the caller as the activity result.
 */
package com.belnovia.flightview_free;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.dialog.FlightResultsFilterDialogFragment;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.phone.FlightViewPhoneActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for taps on list rows and for the filter dialog's confirm button, both of which lead
 * back into the row-building code below.
 */
public class SearchFlights extends BaseSherlockActivity implements
    AdapterView.OnItemClickListener, FlightResultsFilterDialogFragment.FlightResultsFilterDialogListener
{
  /**
   * Values of the "querytype" extra. The type decides which criteria onCreate reads and saves,
   * which header loadView shows, and which row layout displayResults uses.
   */
  public static final int QUERYTYPE_BYFLIGHT = 0;
  public static final int QUERYTYPE_BYROUTE = 1;
  public static final int QUERYTYPE_RANDOM = 2;
  public static final int QUERYTYPE_BYROUTEANDFLIGHT = 3;

  /**
   * Request code for SingleFlight. onActivityResult checks it to decide whether this screen should
   * close when the user comes back.
   */
  private static final int ACTIVITY_SINGLEFLIGHT = 0;

  /**
   * Opened in onCreate and closed in onDestroy. It is used for the airline label lookup and for
   * airport names, both in the header and in each row.
   */
  private FlightViewDbHelper mDbHelper;

  private Context mCtx = null;
  private FlightQuery mQuery = null;
  private Integer mQueryType = null;
  /**
   * When non-empty, only rows whose airline equals this value are kept. It is set by the filter
   * dialog and survives recreation under "airlinefilter", but it is never read from the intent.
   */
  private String mAirlineFilter = null;
  /**
   * Flights handed over by the caller. They are the row source only while there are no live query
   * results.
   */
  private ArrayList<HashMapParcel> mFlightParcels = null;
  private String mAirlineCode = null;
  private String mAirline = null;
  private String mFlightNumber = null;
  /**
   * The three date parts go straight into GregorianCalendar, so the month is the zero-based
   * Calendar month.
   */
  private Integer mDepMonth = null;
  private Integer mDepDay = null;
  private Integer mDepYear = null;
  private String mDepTime = null;
  private String mFromCode = null;
  private String mFrom = null;
  private String mToCode = null;
  private String mTo = null;
  private String mTime = null;
  /**
   * Set only from saved state and in onSaveInstanceState. onActivityResult reads it to decide
   * whether to close.
   */
  private Integer mNumFlights = null;
  private TextView mFlightsFoundText;

  /**
   * Rows for the list adapter. Null means they still have to be built, or a search has to run; see
   * loadView.
   */
  ArrayList<HashMap<String, String>> mList = null;
  private SimpleAdapter mAdapter = null;
  private FlightResults mFlightResults = null;
  private ProgressDialog mProgress = null;
  private TextView mFooterView = null;
  private Boolean mOffline = null;
  /**
   * Set when the user cancels the progress dialog while a query is running, so the handler does
   * not build rows for a closing screen.
   */
  private boolean mCancelled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mCtx = this;

    // ActionBar
    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      setupActionBar(ab, getString(R.string.flights), true, true);
    }

    mDbHelper = new FlightViewDbHelper(this);
    mDbHelper.open();

    // get data passed in during creation
    Bundle extras = getIntent().getExtras();

    // Saved state is read after the extras, so it wins. getBoolean gives false for a missing key,
    // so the null fallback is reached only when there are neither extras nor saved state.
    if (mOffline == null)
    {
      if (extras != null)
      {
        mOffline = extras.getBoolean("offline");
      }
      if (savedInstanceState != null)
      {
        mOffline = savedInstanceState.getBoolean("offline");
      }
      if (mOffline == null)
      {
        mOffline = false; // force offline off
      }
    }
    // As with the offline flag, a list in saved state replaces the one from the intent.
    if (mFlightParcels == null)
    {
      if (extras != null)
      {
        mFlightParcels = extras.getParcelableArrayList("flightsparcel");
      }
      if (savedInstanceState != null)
      {
        mFlightParcels = savedInstanceState.getParcelableArrayList("flightsparcel");
      }
    }

    // getInt returns 0 for a missing key, so any saved state yields a query type.
    // onSaveInstanceState always stores one.
    mQueryType = (savedInstanceState != null) ? savedInstanceState.getInt("querytype") : null;

    if (mQueryType != null) // queryType bundled from previous state...don't have to reget
    {
      // Only restored state supplies the flight count. On a first start it stays null until
      // onSaveInstanceState runs.
      mNumFlights = (savedInstanceState != null) ? savedInstanceState.getInt("numflights") : null;

      if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
      {
        mAirlineCode = (savedInstanceState != null) ? savedInstanceState.getString("airline") : null;
        mFlightNumber = (savedInstanceState != null) ? savedInstanceState.getString("flightnumber") : null;
        mDepMonth = (savedInstanceState != null) ? savedInstanceState.getInt("depmonth") : null;
        mDepDay = (savedInstanceState != null) ? savedInstanceState.getInt("depday") : null;
        mDepYear = (savedInstanceState != null) ? savedInstanceState.getInt("depyear") : null;
      }
      else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
      {
        mFromCode = (savedInstanceState != null) ? savedInstanceState.getString("depart") : null;
        mToCode = (savedInstanceState != null) ? savedInstanceState.getString("arrive") : null;
        mAirlineCode = (savedInstanceState != null) ? savedInstanceState.getString("airline") : null;
        mDepMonth = (savedInstanceState != null) ? savedInstanceState.getInt("depmonth") : null;
        mDepDay = (savedInstanceState != null) ? savedInstanceState.getInt("depday") : null;
        mDepYear = (savedInstanceState != null) ? savedInstanceState.getInt("depyear") : null;
        mDepTime = (savedInstanceState != null) ? savedInstanceState.getString("deptime") : null;
        mTime = (savedInstanceState != null) ? savedInstanceState.getString("time") : null;
      }
      else if (mQueryType.intValue() == QUERYTYPE_RANDOM)
      {
        Log.i("SearchFlights", "Random");
      }
    }
    else
    {
      // The activity finishes only when there are no extras at all. A missing "querytype" key
      // reads as 0, which is QUERYTYPE_BYFLIGHT.
      mQueryType = (extras != null) ? extras.getInt("querytype") : null;
      if (mQueryType == null)
      {
        finish();
        return;
      }
      if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
      {
        mAirlineCode = (extras != null) ? extras.getString("airline") : null;
        mFlightNumber = (extras != null) ? extras.getString("flightnumber") : null;
        mDepMonth = (extras != null) ? extras.getInt("depmonth") : null;
        mDepDay = (extras != null) ? extras.getInt("depday") : null;
        mDepYear = (extras != null) ? extras.getInt("depyear") : null;
      }
      else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
      {
        mFromCode = (extras != null) ? extras.getString("depart") : null;
        mToCode = (extras != null) ? extras.getString("arrive") : null;
        mAirlineCode = (extras != null) ? extras.getString("airline") : null;
        mDepMonth = (extras != null) ? extras.getInt("depmonth") : null;
        mDepDay = (extras != null) ? extras.getInt("depday") : null;
        mDepYear = (extras != null) ? extras.getInt("depyear") : null;
        mDepTime = (extras != null) ? extras.getString("deptime") : null;
        mTime = (extras != null) ? extras.getString("time") : null;
      }
      else if (mQueryType.intValue() == QUERYTYPE_RANDOM)
      {
        Log.i("SearchFlights", "Random");
      }
    }
    // split a combined airline/flightnumber into airline and flightnumber
    if (((mAirlineCode == null) || (mAirlineCode.equals("")))
        && (mFlightNumber != null) && (mFlightNumber.length() >= 2))
    {
      // The first two characters become the airline code. For example, flight number "AX12" with
      // no airline becomes airline "AX" and number "12".
      mAirlineCode = mFlightNumber.substring(0, 2);
      mFlightNumber = mFlightNumber.substring(2);
    }
    // get airline from code
    if (mAirlineCode != null)
    {
      // The code is upper-cased before the lookup and is kept that way, so saved state, the header
      // and the ad parameters all get the upper-case form.
      mAirlineCode = mAirlineCode.toUpperCase();
      Cursor airline = mDbHelper.fetchAirline(mAirlineCode);
      if (airline != null)
      {
        if (airline.getCount() > 0)
        {
          // The "label" column becomes the display name. When no row matches, mAirline stays null
          // and is replaced with "" below, so the header falls back to the code.
          mAirline = airline.getString(airline.getColumnIndexOrThrow("label"));
        }
        airline.close();
      }
    }
    // Empty strings stand in for missing values, so later display, query building and saving never
    // receive null for these fields.
    if (mAirline == null)
    {
      mAirline = new String("");
    }
    if (mFlightNumber == null)
    {
      mFlightNumber = new String("");
    }

    // look up airport names by code
    if (mFromCode == null)
    {
      mFromCode = new String("");
    }
    else
    {
      mFrom = mDbHelper.fetchAirportName(mFromCode);
    }
    if (mToCode == null)
    {
      mToCode = new String("");
    }
    else
    {
      mTo = mDbHelper.fetchAirportName(mToCode);
    }
    // The filter comes back only from saved state, so a fresh launch starts without one.
    mAirlineFilter = (savedInstanceState != null) ? savedInstanceState.getString("airlinefilter") : null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Runs on every resume and on configuration changes (see onConfigurationChanged). An mList
    // that already exists is shown again without a new query.
    loadView();
  }

  private void loadView()
  {
    Util.displayControlMessages(this);
    // Inflating the layout again replaces every view, so the found-count text is looked up afresh
    // and displayResults later binds the new list.
    setContentView(R.layout.searchflights);

    mFlightsFoundText = ((TextView) findViewById(R.id.flightsfound));

    // displaying search criteria
    TextView label1Text = ((TextView) findViewById(R.id.label1));
    TextView label2Text = ((TextView) findViewById(R.id.label2));
    TextView label3Text = ((TextView) findViewById(R.id.label3));
    TextView label4Text = ((TextView) findViewById(R.id.label4));
    TextView data1Text = ((TextView) findViewById(R.id.data1));
    TextView data2Text = ((TextView) findViewById(R.id.data2));
    TextView data3Text = ((TextView) findViewById(R.id.data3));
    TextView data4Text = ((TextView) findViewById(R.id.data4));

    // The header fields are filled for each query type. A random query leaves them as the layout
    // defines them, and for BYFLIGHT displayResults later collapses the header into one line.
    if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
    {
      // airline
      label1Text.setText(R.string.airline_colon);
      label1Text.setVisibility(View.VISIBLE);
      if ((mAirline != null) && (!mAirline.equals("")))
        data1Text.setText(mAirline);
      else
        data1Text.setText(mAirlineCode);
      data1Text.setVisibility(View.VISIBLE);
      // flight number
      label2Text.setText(R.string.flightnumber_colon);
      label2Text.setVisibility(View.VISIBLE);
      data2Text.setText(mFlightNumber);
      data2Text.setVisibility(View.VISIBLE);
      // departing
      label3Text.setText(R.string.departs_colon);
      label3Text.setVisibility(View.VISIBLE);
      StringBuilder sb = new StringBuilder();
      Calendar depDate = new GregorianCalendar(mDepYear.intValue(), mDepMonth.intValue(),
          mDepDay.intValue());
      // Produces "<weekday abbrev>, <month abbrev> <day>" from the Util abbreviation helpers.
      sb.append(Util.getDayOfWeekAbbrev(depDate.get(Calendar.DAY_OF_WEEK))).append(", ");
      sb.append(Util.getMonthAbbrev(depDate.get(Calendar.MONTH))).append(" ");
      sb.append(mDepDay);
      data3Text.setText(sb.toString());
      data3Text.setVisibility(View.VISIBLE);
      // hide unused
      label4Text.setVisibility(View.GONE);
      data4Text.setVisibility(View.GONE);
    }
    else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
    {
      // departing
      label1Text.setText(R.string.depart_colon);
      label1Text.setVisibility(View.VISIBLE);
      data1Text.setText(mFrom);
      data1Text.setVisibility(View.VISIBLE);
      // arriving
      label2Text.setText(R.string.arrive_colon);
      label2Text.setVisibility(View.VISIBLE);
      data2Text.setText(mTo);
      data2Text.setVisibility(View.VISIBLE);
      // time
      label3Text.setText(R.string.time_colon);
      label3Text.setVisibility(View.VISIBLE);
      StringBuilder sb = new StringBuilder();
      // The optional departure time goes in front, separated by "; ", before the weekday and date.
      if (mDepTime != null)
      {
        sb.append(mDepTime).append("; ");
      }
      // date
      Calendar depDate = new GregorianCalendar(mDepYear.intValue(), mDepMonth.intValue(),
          mDepDay.intValue());
      sb.append(Util.getDayOfWeekAbbrev(depDate.get(Calendar.DAY_OF_WEEK))).append(", ");
      // These flags give the device-locale date with an abbreviated month and no year.
      sb.append(DateUtils
          .formatDateTime(mCtx, depDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
          | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
      data3Text.setText(sb.toString());
      data3Text.setVisibility(View.VISIBLE);
      // airline, shown only if known
      if ((mAirline != null) && (!mAirline.equals("")))
      {
        label4Text.setText(R.string.airline_colon);
        label4Text.setVisibility(View.VISIBLE);
        data4Text.setText(mAirline);
        data4Text.setVisibility(View.VISIBLE);
      }
      else
      {
        label4Text.setVisibility(View.GONE);
        data4Text.setVisibility(View.GONE);
      }
    }
    // Existing results or parcels are tried first. If neither source exists, mList is still null
    // and a search runs. If a single or random result was sent to SingleFlight, mList is an empty
    // list, so displayResults runs behind it and shows the no-flights text.
    if (mList == null)
    {
      getMultipleFlightResults();
    }
    if (mList == null)
    {
      performSearch();
    }
    else
    {
      displayResults();
    }
    // Advertisement banner
    loadAdLayout();
  }

  private void performSearch()
  {
    // No dialog is shown or query started for an activity that is already finishing.
    if (!isFinishing())
    {
      // show progress dialog on query
      mProgress = ProgressDialog.show(this, "", "Searching for flights...", true, true,
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              mFlightsFoundText.setText("");
              mFlightsFoundText.setTextColor(getResources().getColor(R.color.white));
              // Cancelling a running query also closes this screen. Cancelling after the query has
              // ended only clears the count text.
              if ((mQuery != null) && (mQuery.isRunning()))
              {
                mCancelled = true;
                mQuery.stop();
                finish();
              }
            }
          });

      // The date fields are unboxed here, so they must be non-null. The assembled string goes to
      // Util.getQuery together with the context.
      String query = Util.getQuery(mCtx, Util.getQueryString(mQueryType.intValue(), mAirlineCode,
          mFlightNumber, mDepYear.intValue(), mDepMonth.intValue(), mDepDay.intValue(), mFromCode,
          mToCode,
          mTime, mCtx));
      // The query is only constructed here; its progress and completion arrive as messages to
      // mHandler.
      mQuery = new FlightQuery(this, query, mHandler, new FlightQueryInfo(true));
    }
  }

  // This is the handler that receives events when query is done running
  // (what 0: query finished, what 1: progress message)
  private Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      // A null message is treated as completion, just like what 0.
      if ((msg == null) || (msg.what == 0))
      {
        // The results are stored even when the query was cancelled, but rows are built only if it
        // was not.
        mFlightResults = mQuery.getResults();
        // cancel progress
        if ((mProgress != null) && (mProgress.isShowing()))
        {
          try
          {
            mProgress.dismiss();
          }
          catch (final Exception e)
          {
            e.printStackTrace();
          }
          mProgress = null;
        }
        if (!mCancelled)
        {
          getMultipleFlightResults();
          // With exactly one flight, getMultipleFlightResults has already opened SingleFlight, so
          // the list is not drawn.
          if ((mFlightResults == null) || (mFlightResults.getNumFlights() != 1))
            displayResults();
        }
      }
      else if (msg.what == 1)
      {
        // Progress messages carry their text as a String in obj, and it replaces the dialog's
        // message.
        String messageString = (String) msg.obj;
        if (mProgress != null)
        {
          mProgress.setMessage(messageString);
        }
      }
    }
  };

  private void displayResults()
  {
    // Only a query that actually ran can change the offline flag. A change is returned to the
    // caller as RESULT_OK with an "offline" extra.
    if (mQuery != null)
    {
      // Check to see if anything has changed with regard to offline
      if (mOffline != mQuery.getOffline())
      {
        mOffline = mQuery.getOffline();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("offline", mOffline);
        setResult(RESULT_OK, returnIntent);
      }
    }

    // Check for null or empty list fetched
    if ((mList == null) || (mList.isEmpty()))
    {
      TextView empty = ((TextView) findViewById(android.R.id.empty));
      empty.setText(R.string.noflightsfound);
      // Rows shown from parcels alone (no query) also count as offline for this message.
      if ((mQuery == null) || (mQuery.getOffline())) // really offline...show offline
      {
        mFlightsFoundText.setText(R.string.offline);
        mFlightsFoundText.setTextColor(getResources().getColor(R.color.fv_red));
      }
      else // set nothing in flightsfound...will work itself out when flights found
      {
        mFlightsFoundText.setText("");
        mFlightsFoundText.setTextColor(getResources().getColor(R.color.white));
      }
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      sb.append(mList.size()).append(" ").append(getString(R.string.flightsfound));
      mFlightsFoundText.setText(sb.toString());
      mFlightsFoundText.setTextColor(getResources().getColor(R.color.white));
    }

    // A random query stops here, so no adapter is set on the list.
    if (mQueryType.intValue() == QUERYTYPE_RANDOM)
    {
      return;
    }

    // The four-row header becomes one large line, for example "Air X (AX) 12", or "AX 12" when no
    // airline name was found, or just the flight number when there is no code.
    if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
    {
      TextView label1Text = ((TextView) findViewById(R.id.label1));
      label1Text.setTextColor(getResources().getInteger(R.color.fv_orange));
      label1Text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      if (mAirlineCode != null && !mAirlineCode.equals(""))
      {
        if (mAirline != null && !mAirline.equals(""))
        {
          label1Text.setText(mAirline + " (" + mAirlineCode + ") " + mFlightNumber);
        }
        else
        {
          label1Text.setText(mAirlineCode + " " + mFlightNumber);
        }
      }
      else
      {
        label1Text.setText(mFlightNumber);
      }
      label1Text.setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.label2)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.label3)).setVisibility(View.GONE);
      TextView label4Text = ((TextView) findViewById(R.id.label4));
      label4Text.setVisibility(View.GONE);
      ((TextView) findViewById(R.id.data1)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.data2)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.data3)).setVisibility(View.GONE);
      ((TextView) findViewById(R.id.data4)).setVisibility(View.GONE);

      // set list
      mAdapter = new SimpleAdapter(getBaseContext(), mList,
          R.layout.multileg_row,
          new String[]{"icon", "airline", "flightnumber", "status", "depart",
          "departlabel", "departdata", "arrive", "arrivelabel", "arrivedata"},
          new int[]{R.id.icon, R.id.airline, R.id.flightnumber, R.id.status, R.id.departairport,
          R.id.departlabel, R.id.depart, R.id.arriveairport, R.id.arrivelabel, R.id.arrive});
    }
    else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
    {
      // set list
      mAdapter = new SimpleAdapter(getBaseContext(), mList,
          R.layout.flightresult_row,
          new String[]
          {"icon", "airline", "flightnumber", "status", "scheddepart", "departlabel",
          "departdata", "arrivelabel", "arrivedata"},
          new int[]
          {R.id.icon, R.id.airline, R.id.flightnumber, R.id.status, R.id.scheddepart,
          R.id.departlabel, R.id.depart, R.id.arrivelabel, R.id.arrive});
    }

    // format column info when binding view
    mAdapter.setViewBinder(new SimpleAdapter.ViewBinder()
    {
      // SimpleAdapter binds a row's views in the order of its to array, so "departlabel" is bound
      // just before "depart" in the same row. This field lets the depart binding show or hide its
      // label.
      private View departLabel = null; // keep track of label

      @Override
      public boolean setViewValue(View view, Object data, String textRepresentation)
      {
        // True tells SimpleAdapter the view is handled. False lets its default text binding run.
        Boolean result = true;

        if (view instanceof ImageView)
        {
          // "gray", or any other value, gets the gray image, so a reused row does not keep
          // another flight's image.
          if (textRepresentation.equals("green"))
          {
            ((ImageView) view).setImageResource(R.drawable.icon_green);
          }
          else if (textRepresentation.equals("red"))
          {
            ((ImageView) view).setImageResource(R.drawable.icon_red);
          }
          else
          {
            ((ImageView) view).setImageResource(R.drawable.icon_gray);
          }
        }
        else if (view.getId() == R.id.status)
        {
          TextView tv = ((TextView) view);
          // Four statuses must match exactly, while "Recovered" and "Diverted" may appear anywhere
          // in the text. All of them turn red; every other status is set back to black, so reused
          // rows lose the red.
          if (textRepresentation.equals("Delayed")
              || textRepresentation.equals("No Takeoff Info - Call Airline")
              || textRepresentation.equals("No Recent Info - Call Airline")
              || textRepresentation.contains("Recovered")
              || textRepresentation.contains("Diverted")
              || textRepresentation.equals("Cancelled"))
          {
            tv.setTextColor(getResources().getColor(R.color.red));
            tv.setText(textRepresentation);
          }
          else
          {
            tv.setTextColor(getResources().getColor(R.color.black));
            tv.setText(textRepresentation);
          }
        }
        else
        {
          if (view.getId() == R.id.departlabel)
          {
            // The label is only remembered here. It then falls through to result = false, so the
            // default binding still sets its text.
            departLabel = view;
          }
          if (view.getId() == R.id.depart)
          {
            TextView tv = (TextView) view;
            if ((textRepresentation == null) || (textRepresentation.equals("")))
            {
              // An empty departure hides both the value and its label. The other branch makes both
              // visible again, because rows are reused.
              tv.setVisibility(View.GONE);
              if (departLabel != null)
              {
                departLabel.setVisibility(View.GONE);
              }
            }
            else
            {
              Date date;
              try
              {
                // SCHEDFORMAT text is shown as "<time>, <abbreviated date>". If parsing fails the
                // previous text stays, but the view is still made visible.
                date = Flight.SCHEDFORMAT.parse(textRepresentation);
                StringBuilder sb = new StringBuilder();
                sb.append(DateUtils.formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_SHOW_TIME))
                    .append(", ");
                sb.append(DateUtils
                    .formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                tv.setText(sb.toString());
              }
              catch (ParseException e)
              {
                e.printStackTrace();
              }
              tv.setVisibility(View.VISIBLE);
              if (departLabel != null)
              {
                departLabel.setVisibility(View.VISIBLE);
              }
            }
          }
          else if (view.getId() == R.id.scheddepart
              || view.getId() == R.id.arrive)
          {
            TextView tv = (TextView) view;
            // Clearing the text first means a parse failure leaves the view empty rather than
            // showing a reused row's value.
            tv.setText("");
            // An empty scheduled-departure or arrival value leaves the text cleared. Because result
            // stays true, the default binding is skipped too.
            if ((textRepresentation != null) && (!textRepresentation.equals("")))
            {
              Date date;
              try
              {
                date = Flight.SCHEDFORMAT.parse(textRepresentation);
                StringBuilder sb = new StringBuilder();
                sb.append(DateUtils.formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_SHOW_TIME))
                    .append(", ");
                sb.append(DateUtils
                    .formatDateTime(mCtx, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                tv.setText(sb.toString());
              }
              catch (ParseException e)
              {
                e.printStackTrace();
              }
            }
          }
          else
          {
            // Every other field, such as airline, flight number, the labels and airport names,
            // uses SimpleAdapter's default text binding.
            result = false;
          }
        }
        return result;
      }
    });
    ListView lv = (ListView) findViewById(R.id.flights_list);
    if (lv != null)
    {
      lv.setAdapter(mAdapter);
      lv.setOnItemClickListener(this);
      // A freshly inflated list has no footer, so addFooter decides again on each rebuild whether
      // to add one.
      addFooter(lv);
    }
  }

  private void addFooter(ListView lv)
  {
    TextView localTimeText = (TextView) findViewById(R.id.localtime);
    // In orientation 0 a BYFLIGHT query shows the fixed local-time text and adds no footer. Other
    // cases put the same message at the end of the list.
    if ((this.getWindowManager().getDefaultDisplay().getOrientation() == 0)
      && (mQueryType.intValue() == QUERYTYPE_BYFLIGHT))
    {
      if (lv.getFooterViewsCount() == 0)
      {
        lv.removeFooterView(mFooterView);
        mFooterView = null;
      }
      localTimeText.setVisibility(View.VISIBLE);
    }
    else
    {
      // A footer is added only when the list has none, so calling this twice on the same list adds
      // just one footer.
      if (lv.getFooterViewsCount() == 0)
      {
        // set as footer in list
        mFooterView = new TextView(mCtx);
        ListView.LayoutParams params = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
          ListView.LayoutParams.WRAP_CONTENT);
        mFooterView.setText(R.string.localtime);
        mFooterView.setLayoutParams(params);
        mFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // 30 dp becomes pixels at the display density; for example, 60 px at a density of 2.0.
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
          getResources().getDisplayMetrics());
        mFooterView.setPadding(0, paddingTop, 0, 0);
        lv.addFooterView(mFooterView);
      }
      localTimeText.setVisibility(View.GONE);
    }
  }

  private void getMultipleFlightResults()
  {
    // With no source, mList is left as it was (null on first load), which makes loadView start a
    // search.
    if ((mFlightResults == null) && (mFlightParcels == null))
    {
      return;
    }
    // Live query results take priority over parcels, here and in viewSingleResult.
    boolean useResults = (mFlightResults != null);
    mList = new ArrayList<HashMap<String, String>>();
    // if there's only 1, or it's a random query, just display it right away
    if (((useResults) && (mFlightResults.getNumFlights() == 1))
        || ((!useResults) && (mFlightParcels.size() == 1))
        || (mQueryType.intValue() == QUERYTYPE_RANDOM))
    {
      // Position 0 opens in SingleFlight, and mList stays empty.
      viewSingleResult(0);
      return;
    }

    int numFlights = (useResults) ? mFlightResults.getNumFlights() : mFlightParcels.size();
    // populate list with relevant fields
    for (int i = 0; i < numFlights; i++)
    {
      UtilFlight f;
      if (useResults)
      {
        f = new UtilFlight(mCtx, mFlightResults.getFlight(i));
      }
      else
      {
        f = new UtilFlight(mFlightParcels.get(i));
      }
      // The preferences are read again for each flight, so a setting saved by the filter dialog
      // applies to the next rebuild.
      Util.FVPreferences prefs = Util.readPreferences(mCtx);
      // filter out codeshares if preference indicates
      if ((prefs.mShowCodeshares)
          || (f.mCodeShareAirline == null)
          || (f.mCodeShareAirline.equals("")))
      {

        // filter for airline if one specified
        if ((mAirlineFilter == null)
            || (mAirlineFilter.equals(""))
            || (mAirlineFilter.equals(f.mAirline)))
        {
          HashMap<String, String> h = new HashMap<String, String>();
          // Filtering and sorting shift positions, so "index" keeps the source position that
          // onItemClick passes to viewSingleResult.
          h.put("index", Integer.toString(i));
          h.put("flightnumber", f.mFlightNumber);
          h.put("airline", f.mAirline);
          String status = f.mFlightStatus;
          h.put("status", status);
          // Color codes 0, 1 and 2 map to icon names. Any other code leaves "icon" unset;
          // SimpleAdapter then passes empty text, and the binder shows the gray image.
          switch (Util.getColorFromStatus(status))
          {
            case 0:
              h.put("icon", "green");
              break;
            case 1:
              h.put("icon", "red");
              break;
            case 2:
              h.put("icon", "gray");
              break;
          }
          h.put("scheddepart", f.mSchedDepart);
          if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
          {
            String airportCodeString = f.mDepartAirport;
            if (airportCodeString != null)
              h.put("depart", mDbHelper.fetchAirportName(airportCodeString));
            // In flight searches, a flight without a departure label falls back to the
            // scheduled-departure label and time.
            String departLabel = f.mDepartLabel;
            if ((departLabel != null) && (!departLabel.equals("")))
            {
              h.put("departlabel", departLabel);
              h.put("departdata", f.mDepartData);
            }
            else
            {
              h.put("departlabel", getString(R.string.scheduleddeparture_colon));
              h.put("departdata", f.mSchedDepart);
            }
          }
          else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
          {
            h.put("departlabel", f.mDepartLabel);
            h.put("departdata", f.mDepartData);
          }
          // This is the value DateTimeComparator parses to order the rows.
          h.put("departcompare", f.mDepartCompare);
          h.put("arrivelabel", f.mArriveLabel);
          if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
          {
            String airportCodeString = f.mArriveAirport;
            if (airportCodeString != null)
            {
              h.put("toCode", airportCodeString);
              h.put("arrive", mDbHelper.fetchAirportName(airportCodeString));
            }
          }
          h.put("arrivedata", f.mArriveData);
          String mapUrl = f.mMapUrl;
          if (mapUrl != null)
          {
            h.put("mapurl", mapUrl);
          }
          mList.add(h);
        }
      }
    }
    // Sort by departure time
    Collections.sort(mList, new DateTimeComparator());
  }

  void viewSingleResult(int position)
  {
    // The position indexes whichever source built the rows. With neither source, nothing is
    // started.
    Intent i = new Intent(this, SingleFlight.class);
    i.putExtra("offline", mOffline);
    i.putExtra("calling_page", 2);

    UtilFlight f;
    if (mFlightResults != null)
    {
      Flight flight = mFlightResults.getFlight(position);
      f = new UtilFlight(mCtx, flight);
    }
    else if (mFlightParcels != null)
    {
      HashMapParcel p = mFlightParcels.get(position);
      f = new UtilFlight(p);
    }
    else
    {
      return;
    }
    // The intent that populateIntent returns, filled with the flight's fields, is the one that
    // gets started.
    i = f.populateIntent(i);
    startActivityForResult(i, ACTIVITY_SINGLEFLIGHT);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The footer added by addFooter was added without data, so tapping it yields null and is
    // ignored.
    @SuppressWarnings("unchecked")
    HashMap<String, String> h = (HashMap<String, String>) parent.getItemAtPosition(position);
    if (h != null)
    {
      viewSingleResult(Integer.parseInt(h.get("index")));
    }
  }

  // Need to do the following to get the right stuff back after changing orientation
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // mOffline and mQueryType are unboxed below, so both must be non-null. onCreate ensures this
    // unless it finished early.
    outState.putParcelableArrayList("flightsparcel", mFlightParcels);
    outState.putBoolean("offline", mOffline);
    outState.putInt("querytype", mQueryType);
    if (mFlightResults != null)
    {
      // Parcels alone record their count, or 0 when there are none. onActivityResult only closes
      // this screen for a count of exactly 1.
      mNumFlights = mFlightResults.getNumFlights();
    }
    else
    {
      mNumFlights = (mFlightParcels != null) ? mFlightParcels.size() : 0;
    }
    outState.putInt("numflights", mNumFlights);
    if (mQueryType.intValue() == QUERYTYPE_BYFLIGHT)
    {
      outState.putString("airline", mAirlineCode);
      outState.putString("flightnumber", mFlightNumber);
      // These unboxings need the date fields to be non-null, as they are after a BYFLIGHT or
      // BYROUTE launch.
      outState.putInt("depmonth", mDepMonth);
      outState.putInt("depday", mDepDay);
      outState.putInt("depyear", mDepYear);
    }
    else if (mQueryType.intValue() == QUERYTYPE_BYROUTE)
    {
      outState.putString("depart", mFromCode);
      outState.putString("arrive", mToCode);
      outState.putString("airline", mAirlineCode);
      outState.putInt("depmonth", mDepMonth);
      outState.putInt("depday", mDepDay);
      outState.putInt("depyear", mDepYear);
      if (mDepTime != null)
      {
        outState.putString("deptime", mDepTime);
      }
      if (mTime != null)
      {
        outState.putString("time", mTime);
      }
    }
    else if (mQueryType.intValue() == QUERYTYPE_RANDOM)
    {
      // nothing
    }
    outState.putString("airlinefilter", mAirlineFilter);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // finish this page when returning from a single result that was shown directly
    if (requestCode == ACTIVITY_SINGLEFLIGHT)
    {
      // mNumFlights comes only from onSaveInstanceState or restored state. While it is null, only
      // a random query closes the screen here.
      if (((mNumFlights != null) && (mNumFlights.intValue() == 1))
          || (mQueryType.intValue() == QUERYTYPE_RANDOM))
      {
        finish();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
    if ((data != null) && (data.hasExtra("offline")))
    {
      // An offline flag reported by SingleFlight replaces ours and is passed on to our caller.
      mOffline = data.getBooleanExtra("offline", mOffline);
      Intent returnIntent = new Intent();
      returnIntent.putExtra("offline", mOffline);
      setResult(RESULT_OK, returnIntent);
    }
  }

  @Override
  protected void onPause()
  {
    // cancel progress
    if ((mProgress != null) && (mProgress.isShowing()))
    {
      try
      {
        // dismiss can throw once the window is gone, so the error is logged and ignored. Clearing
        // mProgress keeps the handler from touching a dead dialog.
        mProgress.dismiss();
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
      mProgress = null;
    }
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    mDbHelper.close();
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Reset progress dialog to work right when rotating
    if ((mProgress != null) && (mProgress.isShowing()))
    {
      try
      {
        mProgress.dismiss();
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
      mProgress = null;
    }
    // onResume is called directly to rebuild the layout for the new orientation. If a query has
    // not finished, mList is still null, so loadView starts a new search with a new dialog.
    onResume();
    super.onConfigurationChanged(newConfig);
  }

  public Map<String, String> getDfpTargetingParameters()
  {
    // Ad targeting always has "pageid". Airline and airport codes are added only when non-empty,
    // so the "" defaults set in onCreate are left out.
    HashMap<String, String> res = new HashMap<String, String>();
    res.put("pageid", "MFR");
    if (mAirlineCode != null && !mAirlineCode.equals(""))
    {
      res.put("al", mAirlineCode);
    }
    if (mFromCode != null && !mFromCode.equals(""))
    {
      res.put("depapt", mFromCode);
    }
    if (mToCode != null && !mToCode.equals(""))
    {
      res.put("arrapt", mToCode);
    }
    return res;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getSupportMenuInflater();
    // The filter and refresh menus are inflated into one menu.
    inflater.inflate(R.menu.filter, menu);
    inflater.inflate(R.menu.refresh, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // ActionBarHelper handles the item first. Filter and refresh are handled next, and anything
    // else goes to the superclass.
    boolean result = ActionBarHelper.onOptionsItemSelected(this, item,
        FlightViewPhoneActivity.class);
    if (!result)
    {
      switch (item.getItemId())
      {
        case R.id.menu_filter:
          handleFilter();
          result = true;
          break;
        case R.id.menu_refresh:
          // clear the results view
          mFlightsFoundText.setText(getString(R.string.updating));
          mFlightsFoundText.setTextColor(getResources().getColor(R.color.white));
          // perform the search
          performSearch();
          result = true;
          break;
      }
    }
    if (!result)
    {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  protected void handleFilter()
  {
    FlightResultsFilterDialogFragment dialog = new FlightResultsFilterDialogFragment();
    Util.FVPreferences prefs = Util.readPreferences(mCtx);
    // The dialog starts from the current airline filter and codeshare preference and reports back
    // through onFilterDialogPositiveClick.
    dialog.setArguments(this, mAirlineFilter, prefs.mShowCodeshares);
    dialog.show(getSupportFragmentManager(), "flightresults_filter");
  }

  @Override
  public void onFilterDialogPositiveClick(DialogFragment dialog, String airlineCode,
    boolean showCodeshares)
  {
    mAirlineFilter = airlineCode;
    Util.FVPreferences prefs = Util.readPreferences(mCtx);
    prefs.mShowCodeshares = showCodeshares;
    // The codeshare choice is saved as a preference, so it applies outside this screen too.
    Util.writePreferences(mCtx, prefs);
    // loadView then rebuilds the rows from the existing results or parcels without a new query. A
    // single result opens SingleFlight again.
    mList = null; // force update
    loadView();
  }

  /**
   * Sorts rows by "departcompare". Rows with a missing or unparsable time sort after the dated
   * rows, and Collections.sort, being stable, keeps them in their original order.
   */
  public class DateTimeComparator implements Comparator<HashMap<String, String>>
  {
    @Override
    public int compare(HashMap<String, String> object1, HashMap<String, String> object2)
    {
      int result = 0;
      Date date1 = parseCompare(object1.get("departcompare"));
      Date date2 = parseCompare(object2.get("departcompare"));
      if ((date1 != null) && (date2 != null))
      {
        result = date1.compareTo(date2);
      }
      else if (date1 != null)
      {
        result = -1;
      }
      else if (date2 != null)
      {
        result = 1;
      }
      return result;
    }

    private Date parseCompare(String dateString)
    {
      Date date = null;
      if (dateString != null)
      {
        try
        {
          // A value that cannot be parsed is logged and returns null, so that row sorts with the
          // undated ones.
          date = Flight.DATECOMPAREFORMAT.parse(dateString);
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
      }
      return date;
    }
  }
}
