// Stand-in for Google Play services' common API (PendingResult), kept in a local folder, for
// this project's runs. The work runs on the main looper after the call returns; its result then
// goes, again posted on the main looper, to the callback. Disconnecting the client cancels what is
// still pending, work and delivery alike.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R extends Result> {
    private final GoogleApiClient client;
    private final int session;
    private R result;
    private ResultCallback<R> callback;
    private boolean delivered;

    /** For the stand-in's own classes: queues the work of one call on a connected client. */
    public PendingResult(GoogleApiClient client, final Supplier<R> work) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        this.client = client;
        this.session = client.session();
        post(new Runnable() {
            @Override
            public void run() {
                if (!PendingResult.this.client.inSession(session)) {
                    return;
                }
                result = work.get();
                // Posted, so anything the work posted (progress) reaches its listener first.
                post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });
            }
        });
    }

    public void setResultCallback(ResultCallback<R> callback) {
        this.callback = callback;
        if (result != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    deliver();
                }
            });
        }
    }

    private void deliver() {
        if (delivered || callback == null || result == null || !client.inSession(session)) {
            return;
        }
        delivered = true;
        callback.onResult(result);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
