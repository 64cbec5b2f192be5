/*
 * Background work with result hooks for TaskScheduler. cancel is package-private, so only the
 * scheduler's interrupt path sets the flag.
 */
package com.sollarix.utils.async;

/**
 * A unit of background work for {@link TaskScheduler}; the callbacks run on the main thread.
 */
public abstract class Task<T> {

    /**
     * volatile so that a flag written on the worker thread is seen on other threads.
     */
    private volatile boolean canceled;

    public abstract T doInBackground() throws InterruptedException;

    public void onSuccess(T result) {
    }

    public void onFail(Throwable t) {
    }

    public void onCancel() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    void cancel() {
        canceled = true;
    }
}
