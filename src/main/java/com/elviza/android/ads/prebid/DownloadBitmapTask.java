/*
 * Loads a bitmap for one URL through the program's AsyncTask. It reads the bitmap from a file in
 * the app cache directory when one exists; otherwise it downloads the bytes, saves them to that
 * file and decodes the saved copy. loadImage is the entry point, and its task hands the result,
 * possibly null, to an ImageView. Each background run may also start a thread that deletes
 * prefixed cache files older than four days, and a static timestamp limits those sweeps to one a
 * day per process.
 */
package com.elviza.android.ads.prebid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadBitmapTask extends AsyncTask<URL, Bitmap> {
    private static final String logTag = "PrebidMediatorDBT";
    private static final String cachePrefix = "fs-prebidCache-";
    /**
     * Time the last sweep finished. It starts at zero, so the first task in a process starts a
     * sweep, and it is set by the sweep thread rather than the caller.
     */
    private static long lastCleanupTime;
    private static final Long cleanupIntervalMs = DateUtils.DAY_IN_MILLIS;
    /**
     * Four days, 345,600,000 ms; a sweep removes files not modified for longer than this.
     */
    private static final Long maxFileAgeMs = cleanupIntervalMs * 4L;

    private final Context context;

    DownloadBitmapTask(Context context) {
        this.context = context;
    }

    private File getCacheFile(URL url) {
        return new File(context.getCacheDir().getPath() + "/" + getCacheFileName(url));
    }

    /**
     * Copies the whole stream into the cache file in 1 KB chunks and reopens the file, so the
     * caller decodes from disk. On any error it closes the output, deletes the partial file so a
     * later run won't treat a truncated image as a cache hit, and returns null.
     */
    private FileInputStream writeToCache(URL url, InputStream is) {
        final File cacheFile = getCacheFile(url);

        byte[] bytesRead = new byte[1024];
        int nbytesRead;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            while ((nbytesRead = is.read(bytesRead)) > 0) {
                fos.write(bytesRead, 0, nbytesRead);
            }
            fos.flush();
            fos.close();
            ChocolateLogger.i(logTag, "saved url to disk: url: " + url + " file: " + cacheFile.getName() + " size: " + cacheFile.length());
            return new FileInputStream(cacheFile);
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "saveFile failed", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            cacheFile.delete();
            return null;
        }
    }

    /**
     * The URL is built before the task starts, so a malformed imageUrl is logged here and the view
     * is left untouched.
     */
    static void loadImage(Context context, String imageUrl, ImageView imageView) {
        try {
            new DownloadBitmapTask(context) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    ChocolateLogger.i(logTag, "imageView.setImageBitmap(result) " + bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }.execute(new URL(imageUrl));
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "", e);
        }
    }

    /**
     * The name is the prefix plus the hash of URL.getFile(), the path and query, and that hash may
     * be negative. A given path and query always reuses the same file.
     */
    private String getCacheFileName(URL url) {
        return cachePrefix + url.getFile().hashCode();
    }

    private void deleteOldCacheFiles() {
        // Skips the sweep while less than a day has passed since the last one finished.
        if (System.currentTimeMillis() - lastCleanupTime < cleanupIntervalMs) {
            ChocolateLogger.i(logTag, "deleteCacheFiles. check for old cache files later.");
            return;
        }

        // The sweep runs on its own thread so that listing and deleting files doesn't hold up this
        // download. The timestamp is set even after a failure, so a failing sweep is not retried
        // before the interval has passed.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    final File[] files = context.getCacheDir().listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // Only files with this class's prefix are considered; other cache
                            // entries are kept.
                            return name != null && name.startsWith(cachePrefix);
                        }
                    });
                    // listFiles returns null when the directory can't be read.
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        if (System.currentTimeMillis() - file.lastModified() > maxFileAgeMs) {
                            file.delete();
                            ChocolateLogger.i(logTag, "deleteCacheFiles. removed: " + file.getName());
                        }
                    }
                } catch (Exception e) {
                    ChocolateLogger.e(logTag, "deleteCacheFiles failed", e);
                }
                lastCleanupTime = System.currentTimeMillis();
            }
        };
        t.start();
    }

    @Override
    protected Bitmap doInBackground(URL... urls) {
        deleteOldCacheFiles();
        final URL url = urls[0];
        final File cacheFile = getCacheFile(url);

        // check disk cache first
        if (cacheFile.exists()) {
            // Only an exception falls through to the network path, which then rewrites the file; a
            // null decode result is returned as is.
            try {
                FileInputStream fis = new FileInputStream(cacheFile);
                Bitmap bm = BitmapFactory.decodeStream(fis);
                ChocolateLogger.i(logTag, "file: " + cacheFile.getName() + " size: " + cacheFile.length() + " bitmap: " + bm);
                fis.close();
                return bm;
            }
            catch (Exception e) {
                ChocolateLogger.e(logTag, "", e);
            }
        }

        // retrieve from network
        try {
            HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
            httpurlconnection.connect();
            InputStream urlis = httpurlconnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(urlis);
            // The network stream is fully drained into the cache before decoding, and the bitmap
            // comes from the file stream that writeToCache returns.
            InputStream diskInStream = writeToCache(url, bis);
            urlis.close();
            bis.close();
            Bitmap bm = BitmapFactory.decodeStream(diskInStream);
            if (diskInStream != null) {
                diskInStream.close();
            }
            return bm;
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "doInBackground failed", e);
        }
        return null;
    }
}
