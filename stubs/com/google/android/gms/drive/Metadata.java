// Stand-in for Google Play services' Drive API (Metadata), kept in a local folder, for this
// project's runs. What the local Drive (see Drive) knows of one item. getMimeType and
// getCreatedDate serve the query's filters and sort order.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public final class Metadata {
    private final DriveId driveId;
    private final Properties p;
    private final long size;
    private final boolean editable;

    Metadata(DriveId driveId, Properties p, long size, boolean editable) {
        this.driveId = driveId;
        this.p = p;
        this.size = size;
        this.editable = editable;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return p.getProperty("title");
    }

    public String getMimeType() {
        return p.getProperty("mimeType");
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(p.getProperty("created", "0")));
    }

    public boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(getMimeType());
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(p.getProperty("trashed"));
    }

    /** Editable while the item's metadata file on disk can be written. */
    public boolean isEditable() {
        return editable;
    }

    /** The bytes the body takes on disk (0 for a folder). */
    public long getQuotaBytesUsed() {
        return size;
    }
}
