/*
 * Describes one download: the source URL, the target file path, whether resuming with a Range
 * request is allowed, and the listener that receives its events.
 */
package com.sollarix.utils.downloader.domain;

import com.sollarix.utils.downloader.callback.DownloadListener;

public class DownloadInfo {

    private String url;
    private String path;
    private boolean supportRanges;
    private DownloadListener downloadListener;

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public boolean isSupportRanges() {
        return supportRanges;
    }

    public void setSupportRanges(boolean supportRanges) {
        this.supportRanges = supportRanges;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Fills a single instance as setters are called, and build returns that same object every
     * time, so later builder calls still change an info that was already built.
     */
    public static class Builder {
        private final DownloadInfo info = new DownloadInfo();

        public Builder setUrl(String url) {
            info.url = url;
            return this;
        }

        public Builder setPath(String path) {
            info.path = path;
            return this;
        }

        public DownloadInfo build() {
            return info;
        }
    }
}
