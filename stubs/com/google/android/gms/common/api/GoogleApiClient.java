// Stand-in for Google Play services' common API (GoogleApiClient), kept in a local folder, for
// this project's runs. The account is this machine's, so connecting needs no sign-in: each added
// API readies itself and the registered callbacks hear onConnected, posted on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** Error code handed to the failure listeners when an API cannot get ready. */
    private static final int ERROR_API_UNAVAILABLE = 8;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners =
                new ArrayList<OnConnectionFailedListener>();

        /** The context is not needed: the local Drive is a folder of this machine. */
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** The machine's account owns the whole local Drive, so every scope is granted. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private int state = DISCONNECTED;
    /** Grows on every connect and disconnect; work queued in an older session is cancelled. */
    private int session;

    private GoogleApiClient(Builder builder) {
        apis = new ArrayList<Api>(builder.apis);
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        final int connecting = ++session;
        PendingResult.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING || session != connecting) {
                    return;
                }
                for (Api api : apis) {
                    final String problem = api.connect();
                    if (problem != null) {
                        state = DISCONNECTED;
                        session++;
                        final ConnectionResult result =
                                new ConnectionResult(ERROR_API_UNAVAILABLE, problem);
                        for (OnConnectionFailedListener listener :
                                new ArrayList<OnConnectionFailedListener>(failedListeners)) {
                            listener.onConnectionFailed(result);
                        }
                        return;
                    }
                }
                state = CONNECTED;
                for (ConnectionCallbacks cb : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    // One callback may unregister another or disconnect the client.
                    if (inSession(connecting) && callbacks.contains(cb)) {
                        cb.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        state = DISCONNECTED;
        session++;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    /** On a connected client the new callback hears onConnected too (posted on the main looper). */
    public void registerConnectionCallbacks(final ConnectionCallbacks listener) {
        if (callbacks.contains(listener)) {
            return;
        }
        callbacks.add(listener);
        if (isConnected()) {
            final int connected = session;
            PendingResult.post(new Runnable() {
                @Override
                public void run() {
                    if (inSession(connected) && callbacks.contains(listener)) {
                        listener.onConnected(null);
                    }
                }
            });
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return callbacks.contains(listener);
    }

    int session() {
        return session;
    }

    boolean inSession(int s) {
        return state == CONNECTED && session == s;
    }
}
