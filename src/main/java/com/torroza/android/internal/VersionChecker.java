/*
 * Reads the first line of a remote version file and logs an info message when it differs from the
 * SDK version string built from Constants. Any failure, including timeouts and bad responses, ends
 * silently in the outer catch.
 */
package com.torroza.android.internal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class for SDK version checks.
 */
public class VersionChecker {

    public static void check() {
      try {
        final URL url = new URL("http://files.torroza.com/SDK/android/latest");

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
        // A stalled connect or read fails after 2000 ms and lands in the outer catch.
        urlConnection.setConnectTimeout(2000);
        urlConnection.setReadTimeout(2000);
        int responseCode = urlConnection.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
        {
				InputStream inputStream = urlConnection.getInputStream();
        	BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream), 4096);
			String currentVersion;
			try {
				// Only the first line is read; an empty body gives null, which skips the
				// comparison.
				currentVersion = bufferedreader.readLine();
			} finally {
				bufferedreader.close();
			}
			// With version 5.6.1 and build 202 this gives "5.6.1(202)", compared ignoring case.
			String v = Constants.ADMAX_SDK_VERSION + "(" + Constants.ADMAX_SDK_BUILDNUMBER + ")";
			if(currentVersion != null && v != null){
				if(!currentVersion.equalsIgnoreCase(v)){
					Log.i("Torroza",
							"Torroza SDK Version is not current. Please email our Publisher services publisher-services@mail.example for latest SDK." +
							" Latest version:" + currentVersion + ". Your SDK version: " + v);
				}
			}
        }
        } finally {
          // Runs even when reading throws, so the connection is always released.
          urlConnection.disconnect();
        }
      } catch (Exception e) {
        // Do not log or throw exceptions, just do nothing.
      }
  
    }
  
}
