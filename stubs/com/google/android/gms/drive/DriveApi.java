// Stand-in for Google Play services' Drive API (DriveApi), kept in a local folder, for this
// project's runs. Entry point of the local Drive kept in a folder (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public final class DriveApi {
    public interface ContentsResult extends Result {
        Contents getContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    DriveApi() {
    }

    /** Empty contents for a new file, to be written and handed to DriveFolder.createFile. */
    public PendingResult<ContentsResult> newContents(GoogleApiClient client) {
        return new PendingResult<ContentsResult>(client, () -> {
            final Drive.Outcome o = Drive.Outcome.success();
            o.contents = new Contents(null, DriveFile.MODE_WRITE_ONLY, Drive.newContentsFile());
            return o;
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(Drive.ROOT));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }
}
