// Stand-in for Google Play Services' com.google.android.gms.common.api.PendingResult (play-services-base):
// the result of an API call; the stand-in's APIs make it with their result already known, and it is
// handed to the ResultCallback on the main thread unless cancelled first.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultCallback<? super R> callback;
    private boolean canceled;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The callback runs later on the main thread (never inside this call), as with Play Services.
     * A cancelled result never reaches it.
     */
    public synchronized void setResultCallback(final ResultCallback<? super R> callback) {
        if (this.callback != null) {
            throw new IllegalStateException("Result callback already set.");
        }
        this.callback = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCanceled()) {
                    callback.onResult(result);
                }
            }
        });
    }

    public synchronized void cancel() {
        canceled = true;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }
}
