/*
 * Downloads files on a new worker thread for each start call, one item after another, with a
 * blocking GET. Each body is written to "<name>.part" beside the destination, which is then
 * replaced by renaming, and each item's completed flag records whether that worked. After the
 * loop, the listener receives the same items on the main thread through a Handler. Items are
 * written by the worker and read on the main thread, which is why the flag is volatile.
 */
package org.welnofen.lib.propeller;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpGet;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads files to the device off the UI thread, one after the other, and tells the listener
 * on the main thread once all are done. A file is written under a temporary name first, so a
 * failed download never leaves a partial file under the destination name.
 */
final class PropellerSDKDownloader {

    interface PropellerSDKDownloaderListener {

        void onCompleted(PropellerSDKDownloaderItem... items);
    }

    static final class PropellerSDKDownloaderItem {

        private final String mUrl;

        private final File mDestinationFile;

        /**
         * Written by the worker thread and read on the main thread after onCompleted; volatile
         * makes the write visible there. It stays false unless download returned true.
         */
        private volatile boolean mCompleted;

        PropellerSDKDownloaderItem(final String url, final File destinationFile) {
            super();
            mUrl = url;
            mDestinationFile = destinationFile;
        }

        boolean completed() {
            return mCompleted;
        }

        File destinationFile() {
            return mDestinationFile;
        }
    }

    private final PropellerSDKDownloaderListener mListener;

    PropellerSDKDownloader(final PropellerSDKDownloaderListener listener) {
        super();
        mListener = listener;
    }

    void start(final PropellerSDKDownloaderItem... items) {
        // Bound to the main looper, so onCompleted runs on the main thread whichever thread called
        // start.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null array downloads nothing, but the listener is still called, with null.
                if (items != null) {
                    for (final PropellerSDKDownloaderItem item : items) {
                        item.mCompleted = download(item);
                    }
                }
                if (mListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onCompleted(items);
                        }
                    });
                }
            }
        }, "PropellerSDKDownloader").start();
    }

    private static boolean download(final PropellerSDKDownloaderItem item) {
        // A null item, URL or destination counts as a failed item instead of throwing.
        if ((item == null) || (item.mUrl == null) || (item.mDestinationFile == null)) {
            return false;
        }
        final Uri uri = Uri.parse(item.mUrl);
        // A URL without a scheme and host, such as "images/logo.png", is refused before any
        // request.
        if ((uri.getScheme() == null) || (uri.getEncodedAuthority() == null)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                "Invalid download URL " + item.mUrl);
            return false;
        }
        // Query parameters are moved into a ParameterMap and the path is requested without them;
        // Uri.getQueryParameter keeps only the first value of a repeated name. params stays null
        // for a URL with no query.
        ParameterMap params = null;
        for (final String name : uri.getQueryParameterNames()) {
            if (params == null) {
                params = new ParameterMap();
            }
            params.add(name, uri.getQueryParameter(name));
        }
        final AsyncHttpClient client = PropellerSDKUtil.getHttpClient(PropellerSDKUtil
            .getBaseUrl(uri));
        // execute returns the response directly and blocks, which is why this runs on the worker
        // thread.
        final HttpResponse response = client.execute(new HttpGet(PropellerSDKUtil
            .getUrlPath(uri), params));
        // Any status outside 200 to 299 or a missing body fails the item; the logged status is 0
        // when there was no response at all.
        if ((response == null) || (response.getStatus() < 200) || (response.getStatus() >= 300)
            || (response.getBody() == null)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem downloading "
                + item.mUrl + " (status " + (response != null ? response.getStatus() : 0) + ")");
            return false;
        }
        final File destination = item.mDestinationFile;
        final File folder = destination.getAbsoluteFile().getParentFile();
        // Missing parent folders are created; if that fails the item fails before anything is
        // written.
        if ((folder != null) && !folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        // The partial file sits in the destination's folder, e.g. "logo.png.part", so the final
        // rename stays within one directory.
        final File partial = new File(folder, destination.getName() + ".part");
        try {
            final OutputStream out = new FileOutputStream(partial);
            try {
                out.write(response.getBody());
            } finally {
                out.close();
            }
        } catch (final IOException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem writing " + destination);
            partial.delete();
            return false;
        }
        // The old file is removed first because File.renameTo onto an existing file is
        // platform-dependent; if it cannot be removed, the old file stays and the new data is
        // discarded.
        if (destination.exists() && !destination.delete()) {
            partial.delete();
            return false;
        }
        return partial.renameTo(destination);
    }
}
