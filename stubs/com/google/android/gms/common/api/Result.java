// Stand-in for Google Play services' common API (Result), kept in a local folder, for this
// project's runs. What every pending call of the local Drive hands back.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
