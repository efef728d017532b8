/*
 * Shows a map centred on one airport with a marker, and a nav button that starts driving
 * directions to it. The airport name and a "lat,long" string come from the local database by code;
 * the string is parsed into a GeoPoint for the map and passed unparsed to the navigation intents.
 * The MapView sits in a static field and is reused while the same activity hosts it; before being
 * added to this layout it is detached from its old parent. While the fragment is resumed, network
 * and GPS updates go through isBetterLocation to keep the best fix in mLocation, which
 * getDirections uses as the start point in its web-map fallback.
 */
package com.belnovia.fragments.airports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.fragments.listeners.StatusBarEventListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class AirportDirectionsFragment extends SherlockFragment
{
    public static final String TAG = "airport_directions";
    
    private View mView = null;

    // google map stuff
    private static MapView mMap = null;
    /**
     * Raw "lat,long" text from the database, used both for parsing the GeoPoint and in the
     * navigation URIs.
     */
    private String mLatLong = null;
    private GeoPoint mAirportPoint = null;
    private GeoPoint mCurrentPoint = null;
    private int mZoom = 13;
    /**
     * Best location fix seen so far; null until a provider reports one.
     */
    private Location mLocation = null;
    private Drawable mOverlayDrawable = null;
    
    private String mAirportCode = null;

    private Context mCtx = null;
    
    private LocationManager mLocationManager;
    
    protected StatusBarEventListener mListener = null;
    
    @Override
    public void onAttach(Activity activity)
    {		
		try
		{
			mListener = (StatusBarEventListener)activity;
		}
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement StatusBarEventListener");
		}

		super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	mView = inflater.inflate(R.layout.fragment_airport_directions, container, false);
        
    	setHasOptionsMenu(true);
    	mCtx = getActivity();
    	
    	// Both branches end in loadView, because updateArguments calls it unconditionally.
    	if (mAirportCode == null)
    	{
	        Bundle arguments = getArguments();
	        updateArguments(arguments);
    	}
    	else
    	{
    		// ready to load the content, arguments have been set
    		loadView();
    	}
    	
        return mView;    	
    }
    
    /**
     * Expects mView to be inflated, its root to be a LinearLayout, and the title, subtitle and nav
     * views to exist, since none of them is checked for null.
     */
    private void loadView()
    {
    	TextView titleText = (TextView)mView.findViewById(R.id.title);
    	titleText.setText(R.string.directionstoairport);
    	
    	TextView subTitleText = (TextView)mView.findViewById(R.id.subtitle);
    	
    	FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    	dbHelper.open();
    	
    	String airportCity = dbHelper.fetchAirportName(mAirportCode);
    	mLatLong = dbHelper.fetchAirportLatLong(mAirportCode);
    	
    	dbHelper.close();

    	try
    	{
	    	// Degrees are multiplied by 1E6 and truncated to int, so "42.5,-71.25" gives
	    	// GeoPoint(42500000, -71250000); a null string or a bad number is printed and leaves
	    	// mAirportPoint unchanged.
	    	String[] latLongString = mLatLong.split(",");
	    	if (latLongString.length >= 2)
	    	{
	    		mAirportPoint = new GeoPoint((int)(Float.parseFloat(latLongString[0]) * 1E6F),
	    									(int)(Float.parseFloat(latLongString[1]) * 1E6F));
	    	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}

		mCurrentPoint = mAirportPoint;
    	
    	if (airportCity != null && !airportCity.equals(""))
    	{
            subTitleText.setText(airportCity);
    	}
    	else
    	{
    		subTitleText.setText(mAirportCode);
    	}
    	
    	ImageView navView = (ImageView)mView.findViewById(R.id.nav);
    	navView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// create intent and go navigating
				getDirections();
			}
		});

    	// A new MapView is built only when none exists or the stored one belongs to a different
    	// activity; otherwise the old one is reused.
    	if (mMap == null || mMap.getContext() != getActivity())
    	{
	    	mMap = new MapView(getActivity(), getString(R.string.googlemaps_key));
	    	mMap.setId(R.id.map);
	    	mMap.setEnabled(true);
	    	mMap.setClickable(true);
    	}
    	else
    	{
    		// A view can have only one parent, so the reused map is removed from its old layout
    		// before addView.
    		ViewGroup parent = (ViewGroup) mMap.getParent();
    		if (parent != null)
    		{
    			parent.removeView(mMap);
    		}
    	}
    	
    	LinearLayout ll = (LinearLayout)mView;
    	// The map is added after the layout's existing children.
    	ll.addView(mMap);
    	
    	MapController mc = mMap.getController();
		if (mCurrentPoint != null)
			mc.setCenter(mCurrentPoint);
        mc.setZoom(mZoom);
        mMap.setBuiltInZoomControls(true);

        if (mOverlayDrawable == null)
        {
        	mOverlayDrawable = this.getResources().getDrawable(R.drawable.marker);
        }
        List<Overlay> overlays = mMap.getOverlays();
        // The loop runs backwards so that removing by index does not skip entries; this clears
        // markers left on a reused map, so only the current airport's marker remains.
        for (int i = overlays.size() - 1; i >= 0; i--)
        {
        	if (overlays.get(i) instanceof AirportOverlay)
        	{
        		overlays.remove(i);
        	}
        }
        // The marker is added only when the coordinates parsed; its title is the code plus "
        // airport", and its snippet is the city name, which may be null.
        if (mAirportPoint != null)
        	overlays.add(new AirportOverlay(mOverlayDrawable, mAirportPoint.getLatitudeE6(), mAirportPoint.getLongitudeE6(), 
        			mAirportCode + " airport", airportCity));
    }
    
    /**
     * Reloads the whole view on each call, so it must only be called after onCreateView has set
     * mView.
     */
    public void updateArguments(Bundle arguments)
    {
        if (arguments != null)
        {
	        if (arguments.containsKey("code"))
	        {
	        	mAirportCode = arguments.getString("code");	        	
	        }
        }
        
        loadView();
    }
    
    public void handleRefreshAction()
    {
    	// Refresh only logs here; the directions screen has nothing to download.
    	Log.d(TAG, "handleRefreshAction()");
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        //Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Each provider reports at most once per 1000 ms and only after a move of 100 metres, and
        // both feed updateLocation.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, mNetworkLocationListener);
    	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, mGPSLocationListener);
    }
    
    @Override
    public void onPause()
    {
    	if (mLocationManager != null)
    	{
    		// Removing both listeners stops updates after the fragment pauses.
    		mLocationManager.removeUpdates(mNetworkLocationListener);
    		mLocationManager.removeUpdates(mGPSLocationListener);
    	}
    	super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
    	Activity activity = getActivity();
    	// The static map is released only when its own activity is finishing; otherwise it is kept
    	// for reuse.
    	if (activity != null && activity.isFinishing() && mMap != null && mMap.getContext() == activity)
    	{
    		mMap = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * The incoming fix is first compared with the last known fix from each provider, keeping the
     * best of the three, and only then is it compared with mLocation.
     */
    private void updateLocation(Location location)
    {
    	Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if (isBetterLocation(networkLocation, location))
    	{
    		location = networkLocation;
    	}
    	
    	networkLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	if (isBetterLocation(networkLocation, location))
    	{
    		location = networkLocation;
    	}
    	
    	if (location != null)
    	{
        	// see if this is a better location found
        	if (isBetterLocation(location, mLocation))
        	{
        		mLocation = location;

        		if (mLocation != null)
        		{
        			// TODO: draw the navigation overlay
        		}
        	}
    	}
    	
    }
    
	LocationListener mNetworkLocationListener = new LocationListener()
	{
	    public void onLocationChanged(Location location)
	    {
	    	updateLocation(location);
		  }
	
		  public void onStatusChanged(String provider, int status, Bundle extras)
		  {
			  
		  }
		  public void onProviderEnabled(String provider) {}
		  public void onProviderDisabled(String provider) {}
	  };
	
	  LocationListener mGPSLocationListener = new LocationListener()
	  {
	    public void onLocationChanged(Location location)
	    {
	    	updateLocation(location);  
	    }
	
		  public void onStatusChanged(String provider, int status, Bundle extras)
		  {
			  
		  }
		  public void onProviderEnabled(String provider) {}
		  public void onProviderDisabled(String provider) {}
	  };

      
	  /**
	   * 1000 * 60 * 2 = 120000 ms.
	   */
	  private static final int TWO_MINUTES = 1000 * 60 * 2;
	  /** Determines whether one Location reading is better than the current Location fix
	    * @param location  The new Location that you want to evaluate
	    * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	    */
	  protected boolean isBetterLocation(Location location, Location currentBestLocation)
	  {
	      boolean result = false;
	      
	      if (location == null)
	      {
	    	  // existing location is better
	    	  result = false;
	      }
	      else if (currentBestLocation == null)
	      {
	    	  // whatever is better, not null
	    	  result = true;
	      }
	      else
	      {
		      // Check whether the new location fix is newer or older
		      long timeDelta = location.getTime() - currentBestLocation.getTime();
		      boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		      boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		      boolean isNewer = timeDelta > 0;
		      
		      // If it's been more than two minutes since the current location, use the new location
		      // because the user has likely moved
		      if (isSignificantlyNewer)
		      {
		          result = true;
		      }
		      // If the new location is more than two minutes older, it must be worse
		      else if (isSignificantlyOlder) 
		      {
		          result = false;
		      }
		      else
		      {
				  // Check whether the new location fix is more or less accurate
				  int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				  boolean isLessAccurate = accuracyDelta > 0;
				  boolean isMoreAccurate = accuracyDelta < 0;
				  boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				  
				  // Check if the old and new location are from the same provider
				  boolean isFromSameProvider = isSameProvider(location.getProvider(),
				          currentBestLocation.getProvider());
				
				  // Determine location quality using a combination of timeliness and accuracy
				  if (isMoreAccurate)
				  {
				      result = true;
				  }
				  else if (isNewer && !isLessAccurate)
				  {
				      result = true;
				  } 
				  else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				  {
				      result = true;
				  }
		      }
	      }
		  
	      return result;
	  }
	  
	  /** Checks whether two providers are the same */
	  private boolean isSameProvider(String provider1, String provider2)
	  {
		  // Compares the two names with null allowed; two nulls count as the same provider.
		  return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
	  }
	  
	  /*
	   * Get driving directions to an airport, with or without
	   * a current location
	   */
	private void getDirections()
	{
		// Navigation intent whose destination is the unparsed "lat,long" text from the database.
		String directions = "google.navigation:q=" + mLatLong;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(directions));
		
		try
		{
			// startActivity throws when no app handles the google.navigation scheme, and the catch
			// then opens the web directions URL.
			startActivity(i);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// The comma becomes an encoded space, so "42.5,-71.25" turns into "42.5%20-71.25".
			String latLong = mLatLong.replace(",", "%20");
			
			Uri uri = null;
			// A start address is added only when a location fix is known; otherwise the web map
			// gets just the destination.
			if (mLocation != null)
			{
				uri =  Uri.parse("http://maps.google.com/maps?f=d&saddr="
					    + mLocation.getLatitude() + "%20" + mLocation.getLongitude()
					    + "&daddr=" + latLong + "&hl=en");				
			}
			else
			{
				uri =  Uri.parse("http://maps.google.com/maps?f=d"
					    + "&daddr=" + latLong + "&hl=en");
			}
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	/*
	 * Overlay for airports
	 */
	class AirportOverlay extends ItemizedOverlay<OverlayItem>
	{
		  private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		  private Drawable mAirportDrawable;
		
		  public AirportOverlay(Drawable airportDrawable, int latE6, int longE6, String title, String description)
		  {
			  super(airportDrawable);
			  this.mAirportDrawable = airportDrawable;
			  
			  // single marker item for the airport
			  GeoPoint p = new GeoPoint(latE6, longE6);
			  mOverlays.add(new OverlayItem(p, title, description));
			  // populate has to run after the item list is filled, so that the overlay reads its
			  // items through size and createItem.
			  this.populate();
		  }
		  
		  @Override
		  protected OverlayItem createItem(int i)
		  {
		    return mOverlays.get(i);
		  }
		
		  @Override
		  public int size()
		  {
		    return mOverlays.size();
		  }
		  
		  @Override
		  public void draw(Canvas canvas, MapView mapView, boolean shadow)
		  {
			  super.draw(canvas, mapView, shadow);
			  // Sets the marker's bounds so that its bottom centre sits on the airport point.
			  boundCenterBottom(mAirportDrawable);
		  }
		  
		  @Override
		  protected boolean onTap(int index)
		  {
			  // launch google maps with an intent to drive to the airport
			  getDirections();
			  // Returning true marks the tap as handled after starting directions.
			  return(true);
		  }
	}

}
