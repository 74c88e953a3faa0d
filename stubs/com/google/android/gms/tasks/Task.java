// Stand-in for Google Play services' Task (play-services-tasks, a Google Maven AAR): a task that is
// already complete, with a result, an exception or cancelled. Listeners run on the main thread, as
// with the library's default executor.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;

public class Task<T> {

    private final T result;
    private final Exception exception;
    private final boolean canceled;

    private Task(T result, Exception exception, boolean canceled) {
        this.result = result;
        this.exception = exception;
        this.canceled = canceled;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null, false);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception, false);
    }

    public static <T> Task<T> forCanceled() {
        return new Task<>(null, null, true);
    }

    public boolean isSuccessful() {
        return exception == null && !canceled;
    }

    /**
     * Throws when the task failed or was cancelled, as the library does.
     */
    public T getResult() {
        if (canceled) {
            throw new CancellationException("Task is cancelled");
        }
        if (exception != null) {
            // The library throws RuntimeExecutionException for a failed task; this stub wraps the
            // cause in IllegalStateException.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        if (canceled) {
            new Handler(Looper.getMainLooper()).post(listener::onCanceled);
        }
        return this;
    }
}
