// Stand-in for Google Play services' common API (ResultCallback), kept in a local folder, for
// this project's runs.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
