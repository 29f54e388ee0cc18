// Stand-in for Google Play services' Drive API (query.SortableField), kept in a local folder,
// for this project's runs. The metadata fields a query of the local Drive can sort by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public enum SortableField {
    CREATED_DATE {
        @Override
        Comparator<Metadata> ascending() {
            return Comparator.comparing(Metadata::getCreatedDate);
        }
    };

    abstract Comparator<Metadata> ascending();
}
