// Stand-in for Google Play services' Drive API (query.Query), kept in a local folder, for this
// project's runs. A query of the local Drive: every filter must match; results in the sort order.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(Builder b) {
        filters = new ArrayList<Filter>(b.filters);
        sortOrder = b.sortOrder;
    }

    /** For the stand-in's DriveFolder.queryChildren: the items that pass, sorted. */
    public List<Metadata> select(List<Metadata> items) {
        final List<Metadata> found = new ArrayList<Metadata>();
        for (Metadata m : items) {
            boolean ok = true;
            for (Filter f : filters) {
                ok &= f.matches(m);
            }
            if (ok) {
                found.add(m);
            }
        }
        if (sortOrder != null && sortOrder.comparator != null) {
            found.sort(sortOrder.comparator);
        }
        return found;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<Filter>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
