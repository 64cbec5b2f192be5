/*
 * Checked exception for download failures, made either from a message such as a bad HTTP status or
 * by wrapping a cause.
 */
package com.sollarix.utils.downloader.exception;

public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
