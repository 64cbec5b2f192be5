/*
 * Callbacks a download reports through; DownloadManager delivers them on the main thread, with
 * progress and max counted in bytes.
 */
package com.sollarix.utils.downloader.callback;

import com.sollarix.utils.downloader.exception.DownloadException;

public interface DownloadListener {

    void onStart();

    void onWaited();

    void onPaused();

    void onDownloading(long progress, long max);

    void onRemoved();

    void onDownloadSuccess();

    void onDownloadFailed(DownloadException e);
}
