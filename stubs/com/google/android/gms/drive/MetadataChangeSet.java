// Stand-in for Google Play services' Drive API (MetadataChangeSet), kept in a local folder, for
// this project's runs. Changes applied to an item's metadata in the local Drive (see Drive).
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public final class MetadataChangeSet {
    final String title;
    final String mimeType;
    private final Boolean viewed;
    private final Date lastViewedByMeDate;

    private MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
        viewed = b.viewed;
        lastViewedByMeDate = b.lastViewedByMeDate;
    }

    /** Writes the changed fields into an item's metadata. */
    void applyTo(Properties p) {
        if (title != null) {
            p.setProperty("title", title);
        }
        if (mimeType != null) {
            p.setProperty("mimeType", mimeType);
        }
        if (viewed != null) {
            p.setProperty("viewed", viewed.toString());
        }
        if (lastViewedByMeDate != null) {
            p.setProperty("lastViewedByMe", Long.toString(lastViewedByMeDate.getTime()));
        }
    }

    public static final class Builder {
        private String title;
        private String mimeType;
        private Boolean viewed;
        private Date lastViewedByMeDate;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setViewed(boolean viewed) {
            this.viewed = viewed;
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            this.lastViewedByMeDate = date;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
