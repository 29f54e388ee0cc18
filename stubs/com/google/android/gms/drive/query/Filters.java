// Stand-in for Google Play services' Drive API (query.Filters), kept in a local folder, for this
// project's runs.
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    /** Items whose field equals the value. */
    public static Filter eq(SearchableField field, String value) {
        return new Filter(field, value);
    }
}
