package com.belnovia.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a flight map bitmap off the UI thread and shows it in the activity's mapimage view, or
 * in the nomap text.
 */
public abstract class DownloadFlightMapTask extends AsyncTask<String, Void, Bitmap> {
    private final String LOG_TAG = "DownloadFlightMapTask";
    /**
     * This is an area in pixels, not bytes. For example, 1000 x 1100 is exactly 1100000.
     */
    private final static int MAX_BYTES = 1100000;   //max map area (width x height) requested at full scale.
    //If we need to make a bigger map, ask for a scaled map instead, then blow it up via ImageView
    private static final int MAX_BYTES_7 = 800000; //smaller limit for 7in tablets
    protected int mHeight=0;
    protected int mWidth=0;
    private Activity mActivity = null;
    private UtilFlight mFlight = null;

    public DownloadFlightMapTask(Activity activity, UtilFlight flight) {
        super();
        mActivity = activity;
        mFlight = flight;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p/>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected Bitmap doInBackground(String... strings) {
        Log.d(LOG_TAG, "doInBackground() - begin");
        Bitmap bmp = null;

            // calculateMapSize runs on the background thread and must set mWidth and mHeight
            // before getMap reads them.
            calculateMapSize();
            bmp = getMap();

            // Only requests within MAX_BYTES are checked, and they are refetched at most once. A
            // width mismatch always triggers a refetch. A height mismatch does not when the
            // returned height is 1000.
            if (bmp != null && mWidth * mHeight <= MAX_BYTES) {
                //refetch if the map doesn't have the expected size
                if (mHeight != bmp.getHeight() && bmp.getHeight() != 1000 || mWidth != bmp.getWidth()) {
                    Log.d(LOG_TAG, "bitmap size mismatch, refetching");
                    bmp = getMap();
                } else {
                    Log.d(LOG_TAG, "bitmap size match");
                }
            }

        Log.d(LOG_TAG, "doInBackground() - end");
        return bmp;
    }

    /**
     * Must set mWidth and mHeight. It runs on the background thread.
     */
    protected abstract void calculateMapSize();

    private Bitmap getMap() {
        Activity activity = mActivity;
        Log.d(LOG_TAG, "getMap() - begin");
        Bitmap bmp = null;

        try {
            String urlStr = null;
            int width = 0;
            int height = 0;

            //full-size map unless the area exceeds MAX_BYTES, or MAX_BYTES_7 on a 7in tablet
            if ((mWidth * mHeight <= MAX_BYTES) &&
                    (!Util.isSevenInchTablet(activity) || (mWidth * mHeight <= MAX_BYTES_7))) {
                urlStr = HybridMapHelper.getMapURL(mActivity, mFlight, mWidth, mHeight, 1.0f);
            } else {
                // Each side is halved first, which quarters the area. For example, 1600 x 1200
                // (1920000) becomes 800 x 600 (480000), requested at scale 0.5.
                width = (mHeight / 2) * (mWidth / 2);
                if (width <= MAX_BYTES) {
                    width = mWidth / 2;
                    height = mHeight / 2;
                } else {
                    // If the halved area is still too big, the height is chosen so the area is
                    // about MAX_BYTES at the same aspect ratio. For example, 3200 x 1800 gives
                    // height 786 and width 1397, an area of 1098042.
                    height = (int) Math.sqrt(((long) mHeight * MAX_BYTES)/mWidth);
                    width = (mWidth * height)/mHeight;
                }

                urlStr = HybridMapHelper.getMapURL(mActivity, mFlight, width, height, 0.5f);
            }

            if (urlStr != null) {
                Log.d(LOG_TAG, "retrieving map");
                URL url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                InputStream iStream = null;
                try {
                    iStream = new BufferedInputStream(urlConn.getInputStream());
                    Log.d(LOG_TAG, "before decode");
                    // Any failure here or while connecting leaves bmp null, which onPostExecute
                    // shows as "no map".
                    bmp = BitmapFactory.decodeStream(iStream);
                    Log.d(LOG_TAG, "after decode");
                    Log.d(LOG_TAG, "new bitmap is " + bmp);
                    if (bmp != null) {
                        int w = bmp.getWidth();
                        int h = bmp.getHeight();
                        Log.d(LOG_TAG, "mMapBmp dimension are " + w + " x " + h);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (iStream != null) {
                        try {
                            iStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    urlConn.disconnect();
                }
            } else {
                Log.d(LOG_TAG, "map url not returned - no map to retrieve");
            }

        } catch (Exception ex) {
            Log.d(LOG_TAG, "Exception acessing internet for flight info");
            ex.printStackTrace();
        }

        Log.d(LOG_TAG, "getMap() - end");
        return bmp;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p/>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param bmp The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    protected void onPostExecute(Bitmap bmp) {
        super.onPostExecute(bmp);
        Log.d(LOG_TAG, "Entering onPostExecute()");
        ImageView mapHolder = (ImageView) mActivity.findViewById(R.id.mapimage);
        TextView nomapholder = (TextView) mActivity.findViewById(R.id.nomap);
        TextView nomapconnholder = (TextView) mActivity.findViewById(R.id.nomapconnectivity);
        ProgressBar pbar = (ProgressBar) mActivity.findViewById(R.id.progress);

        if (pbar != null) {
            pbar.setVisibility(View.GONE);
        }

        // canDisplayMap is checked after the download. When it is false, the nomap text is shown
        // whatever was fetched.
        if (!HybridMapHelper.canDisplayMap(mFlight)) {
            Log.d(LOG_TAG, "cannot display map for current flight status");
            mapHolder.setVisibility(View.GONE);
            nomapholder.setVisibility(View.VISIBLE);
            nomapconnholder.setVisibility(View.GONE);
            return;
        }

        if (mapHolder != null) {
            if (bmp != null) {
                Log.d(LOG_TAG, "displaying map for flight");
                mapHolder.setVisibility(View.VISIBLE);
                nomapholder.setVisibility(View.GONE);
                nomapconnholder.setVisibility(View.GONE);
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                Log.d(LOG_TAG, "mMapBmp is valid, dimensions are " + width + " x " + height);
                int w = mWidth;
                int h = mHeight;
                Log.d(LOG_TAG, "expected dimensions are (mWidth x mHeight) " + w + " x " + h);

                if (bmp != null && !bmp.isRecycled()) {

                    mapHolder.setVisibility(View.VISIBLE);
                    nomapholder.setVisibility(View.GONE);
                    nomapconnholder.setVisibility(View.GONE);

                    // a scaled-down map was fetched, so blow it back up
                    if (bmp.getHeight() < mHeight && (mWidth * mHeight > MAX_BYTES
                            || (Util.isSevenInchTablet(mActivity) && mWidth * mHeight > MAX_BYTES_7))) {
                        Bitmap newBitmap = Bitmap.createScaledBitmap(bmp,
                                width * 2, height * 2, false);
                        if (newBitmap != null) {
                            bmp.recycle();
                            bmp = newBitmap;
                        }
                    }

                    mapHolder.setImageBitmap(bmp);
                    // A 1000-tall bitmap is pinned to the top. All others are stretched to fill
                    // the view.
                    if (bmp.getHeight() == 1000) {
                        mapHolder.setScaleType(ImageView.ScaleType.FIT_START);
                    } else {
                        mapHolder.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                } else {
                    Log.d(LOG_TAG, "bitmap is recycled");
                    mapHolder.setVisibility(View.GONE);
                    nomapconnholder.setVisibility(View.GONE);
                    nomapholder.setVisibility(View.VISIBLE);

                }
            } else {
                Log.d(LOG_TAG, "no map to display for flight");
                mapHolder.setVisibility(View.GONE);
                nomapholder.setVisibility(View.VISIBLE);
                nomapconnholder.setVisibility(View.GONE);
            }
        }
    }
}
