/*
 * Downloads a set of files over HTTP into one destination folder on a background thread, and
 * reports per-file percentage progress and a final result to a DownloadListener. doInBackground
 * takes a map from source URL to file name, creates the folder and calls downloadFile for each
 * entry in turn. The first failure or a cancellation deletes the whole folder and ends the run
 * with false. downloadFile publishes progress pairs that onProgressUpdate unpacks on the main
 * thread, and onPostExecute hands the Boolean result to the listener, which may be null.
 */
package com.solreto.services;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.core.MagazineStorage;

public class DownloadTask extends AsyncTask<HashMap, Pair, Boolean> {

    private final DownloadListener listener;
    private final String destinationDir;

    public DownloadTask(DownloadListener listener, String destinationDir) {
        this.listener = listener;
        this.destinationDir = destinationDir;
    }

    /**
     * Returns true only when the whole body was copied to destinationDir/fileName. A status that
     * is neither OK nor a redirect, a cancellation or an exception gives false, and the outer
     * finally disconnects whichever connection is current.
     */
    private boolean downloadFile(String sURL, String fileName) {

        URL url;
        HttpURLConnection urlConnection = null;
        int response_code;
        boolean success = false;

        try {
            Log.d("DOWNLOAD", "Download started: " + sURL);
            url = new URL(sURL);

            // Open connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            // Asking for the identity encoding keeps the body uncompressed, so getContentLength
            // matches the bytes actually read and the progress percentages stay meaningful.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();

            // If we have a redirect, fix it manually
            response_code = urlConnection.getResponseCode();
            // HttpURLConnection does not follow redirects that switch protocol, so 301, 302 and
            // 303 can still arrive here despite setInstanceFollowRedirects. They are followed by
            // hand for a single Location hop.
            boolean redirect = false;
            if (response_code == HttpURLConnection.HTTP_OK) {
                redirect = false;
            } else if (response_code == HttpURLConnection.HTTP_MOVED_TEMP
                    || response_code == HttpURLConnection.HTTP_MOVED_PERM
                    || response_code == HttpURLConnection.HTTP_SEE_OTHER) {
                redirect = true;
            } else {
                // Any other response code is a failure
                return false;
            }
            if (redirect) {
                String newUrl = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();
                url = new URL(newUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                urlConnection.connect();
            }

            // This is -1 when the server sends no length, and then every progress report below is
            // 0.
            int fileLength = urlConnection.getContentLength();
            InputStream in = urlConnection.getInputStream();

            OutputStream output = null;
            try {
                output = new FileOutputStream(destinationDir + "/" + fileName);

                byte data[] = new byte[4096];
                int count;
                long total = 0;

                try {
                    while ((count = in.read(data)) != -1) {

                        // Check for cancellation
                        if (isCancelled()) {
                            // Returning here still runs both finally blocks, so the streams are
                            // closed and the connection is disconnected a second time.
                            in.close();
                            output.close();
                            urlConnection.disconnect();
                            return false;
                        }

                        total += count;

                        // Report progress
                        int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                        publishProgress(new Pair(fileName, progress));

                        output.write(data, 0, count);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // A read on a stream closed underneath it surfaces as IllegalStateException
                    // with the message "closed". That case ends the loop and still counts as
                    // success. Any other message is recorded and rethrown to the outer catch,
                    // which makes the method return false.
                    if (!Objects.equals(e.getMessage(), "closed")) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        throw (e);
                    }
                }

                // If we have managed to read everything, then consider the download successfull
                success = true;

            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (in != null)
                        in.close();
                } catch (IOException ignored) {
                }
            }

        } catch (SocketException e) {
            Log.d("DOWNLOAD", "SocketException raised: " + e);
            e.printStackTrace();
            success = false;
        } catch (Exception e) {
            Log.d("DOWNLOAD", "Exception raised: " + e);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            success = false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return success;
    }

    @Override
    protected Boolean doInBackground(HashMap... files) {
        File destinationFolder = new File(destinationDir);
        destinationFolder.mkdirs();
        // Only the first map of the varargs is read. Its entries are downloaded one after another
        // in the map's iteration order, which HashMap does not fix.
        for (Map.Entry<String, String> entry : ((HashMap<String, String>) files[0]).entrySet()) {
            if (isCancelled()
                    || !downloadFile(entry.getKey(), entry.getValue())) {
                // No partial result is kept: the folder is removed, including files already
                // fetched earlier in this run.
                MagazineStorage.deleteRecursively(destinationFolder);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onFinished(success);
    }

    @Override
    protected void onProgressUpdate(Pair... values) {
        super.onProgressUpdate(values);
        // Only the first Pair of each batch is forwarded. Its first element is the file name and
        // its second the Integer percentage built in downloadFile.
        if (listener != null)
            listener.onProgress((String) values[0].first, (Integer) values[0].second);
    }

    public interface DownloadListener {

        void onProgress(String name, Integer progress);

        void onFinished(Boolean success);
    }
}
