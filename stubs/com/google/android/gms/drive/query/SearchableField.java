// Stand-in for Google Play services' Drive API (query.SearchableField), kept in a local folder,
// for this project's runs. The metadata fields a query of the local Drive can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public enum SearchableField {
    TITLE {
        @Override
        String valueOf(Metadata m) {
            return m.getTitle();
        }
    },
    MIME_TYPE {
        @Override
        String valueOf(Metadata m) {
            return m.getMimeType();
        }
    };

    abstract String valueOf(Metadata m);
}
