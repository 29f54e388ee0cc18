// Stand-in for Google Play services' Drive API (MetadataBuffer), kept in a local folder, for
// this project's runs. The items a query of the local Drive found, in the query's order.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = Collections.unmodifiableList(new ArrayList<Metadata>(items));
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }
}
