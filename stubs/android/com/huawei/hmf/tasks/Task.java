// Stand-in for Huawei hmf tasks: Task, the result of an asynchronous call; listeners are told on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class completed through setResult or setException, where the library's Task is
 * abstract and is completed through TaskCompletionSource.
 */
public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            final TResult value = result;
            main.post(() -> listener.onSuccess(value));
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            final Exception e = exception;
            main.post(() -> listener.onFailure(e));
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    synchronized void setResult(TResult value) {
        complete = true;
        result = value;
        for (OnSuccessListener<TResult> l : successListeners) main.post(() -> l.onSuccess(value));
        successListeners.clear();
        failureListeners.clear();
    }

    synchronized void setException(Exception e) {
        complete = true;
        exception = e;
        for (OnFailureListener l : failureListeners) main.post(() -> l.onFailure(e));
        successListeners.clear();
        failureListeners.clear();
    }
}
