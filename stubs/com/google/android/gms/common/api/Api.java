// Stand-in for Google Play services' common API (Api), kept in a local folder, for this
// project's runs. An API a client is built with; it readies itself when the client connects.
package com.google.android.gms.common.api;

public abstract class Api {
    /** Called on the main looper while a client connects: null when ready, else why not. */
    protected abstract String connect();
}
