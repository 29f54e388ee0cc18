// Stand-in for Google Play services' Drive API (query.Filter), kept in a local folder, for this
// project's runs. One condition of a query of the local Drive.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filter {
    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata m) {
        return value.equals(field.valueOf(m));
    }
}
