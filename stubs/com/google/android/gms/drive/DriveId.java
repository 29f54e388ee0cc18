// Stand-in for Google Play services' Drive API (DriveId), kept in a local folder, for this
// project's runs. Names one item of the local Drive.
package com.google.android.gms.drive;

public final class DriveId {
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
