/*
 * Runs each download on its own new thread and posts every listener callback through a main-looper
 * Handler, so listeners run on the UI thread. Downloads are kept in a concurrent map keyed by URL
 * so callers can look one up or drop it. A run posts onStart and resumes from the existing file's
 * length when ranges are supported. It then posts onDownloading after each chunk and ends with
 * onDownloadSuccess or, on any exception in the request or copy, onDownloadFailed. remove only
 * forgets the map entry and posts onRemoved.
 */
package com.sollarix.utils.downloader;

import android.os.Handler;
import android.os.Looper;

import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.downloader.callback.DownloadListener;
import com.sollarix.utils.downloader.domain.DownloadInfo;
import com.sollarix.utils.downloader.exception.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads on a background thread and reports to the info's listener on the main thread.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Keyed by URL, so starting a second download of the same URL replaces the earlier entry in
     * the map.
     */
    private final Map<String, DownloadInfo> downloads = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadInfo getDownloadById(String url) {
        return downloads.get(url);
    }

    public void download(final DownloadInfo info) {
        downloads.put(info.getUrl(), info);
        new Thread(() -> run(info)).start();
    }

    public void remove(DownloadInfo info) {
        if (info == null) {
            return;
        }
        downloads.remove(info.getUrl());
        DownloadListener listener = info.getDownloadListener();
        if (listener != null) {
            // Posted rather than called directly, so onRemoved reaches the listener on the main
            // thread like every other callback.
            handler.post(listener::onRemoved);
        }
    }

    private void run(DownloadInfo info) {
        final DownloadListener listener = info.getDownloadListener();
        File file = new File(info.getPath());
        // A partial file is resumed from its end when the download supports ranges.
        long done = info.isSupportRanges() && file.exists() ? file.length() : 0;
        handler.post(listener::onStart);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // A 200 means the server sent the whole body rather than the requested range, so the
            // count restarts at zero and the file is overwritten instead of appended.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException("http code " + code);
            }
            // The total is the bytes already on disk plus this response's length; e.g. 400 bytes
            // kept and a 206 carrying 600 bytes gives max 1000.
            final long max = done + conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Copied to a final local because the posted lambda runs later on the main
                    // thread, after done has moved on.
                    final long progress = done;
                    handler.post(() -> listener.onDownloading(progress, max));
                }
            }
            handler.post(listener::onDownloadSuccess);
        } catch (Exception e) {
            SDKLogger.e(TAG, "download failed: " + e);
            // A DownloadException thrown for a bad status is kept as is, and any other failure is
            // wrapped, so listeners always receive one exception type.
            final DownloadException error = e instanceof DownloadException ? (DownloadException) e : new DownloadException(e);
            handler.post(() -> listener.onDownloadFailed(error));
        }
    }
}
