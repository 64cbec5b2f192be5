/*
 * Runs Task objects on a shared cached thread pool, which reuses idle threads and creates new ones
 * as needed, and posts each outcome to the main looper through one Handler.
 */
package com.sollarix.utils.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskScheduler {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs doInBackground on a background thread and hands its outcome to the main thread:
     * the result to onSuccess, an interrupt to onCancel, any other throwable to onFail.
     */
    public static <T> void execute(final Task<T> task) {
        EXECUTOR.execute(() -> {
            try {
                final T result = task.doInBackground();
                // Reached only when doInBackground returns normally; a null result is passed on as
                // it is.
                MAIN.post(() -> task.onSuccess(result));
            } catch (InterruptedException e) {
                // The flag is set before onCancel is posted, so isCanceled is already true when
                // onCancel runs.
                task.cancel();
                MAIN.post(task::onCancel);
            } catch (Throwable t) {
                MAIN.post(() -> task.onFail(t));
            }
        });
    }
}
