/*
 * Hands out one lazily created DownloadManager shared by all callers; synchronized so that
 * concurrent first calls cannot create two.
 */
package com.sollarix.utils.downloader;

import android.content.Context;

public class DownloadService {

    private static DownloadManager downloadManager;

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }
}
