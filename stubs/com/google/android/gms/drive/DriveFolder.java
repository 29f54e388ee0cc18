// Stand-in for Google Play services' Drive API (DriveFolder), kept in a local folder, for this
// project's runs. A folder of the local Drive (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

/**
 * queryChildren scans every metadata file under items/ for the ones whose parent is this folder
 * and lets the query filter and order them. createFolder and createFile both first check that this
 * folder exists and that the changes carry a title. Drive.create then stores the item under a
 * random UUID id. createFile also needs a non-folder MIME type and new, still-open contents, whose
 * written file is moved in as the body.
 */
public final class DriveFolder {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** The folder's children (trashed ones too) that pass the query's filters, in its order. */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client,
            final Query query) {
        return new PendingResult<DriveApi.MetadataBufferResult>(client, () -> {
            try {
                if (!Drive.isFolder(Drive.read(driveId.id))) {
                    return Drive.Outcome.failure("no such folder: " + driveId);
                }
                final Drive.Outcome o = Drive.Outcome.success();
                o.buffer = new MetadataBuffer(query.select(Drive.children(driveId.id)));
                return o;
            } catch (IOException e) {
                return Drive.Outcome.failure(e.toString());
            }
        });
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client,
            final MetadataChangeSet changes) {
        return new PendingResult<DriveFolderResult>(client, () -> {
            try {
                final String problem = check(changes);
                if (problem != null) {
                    return Drive.Outcome.failure(problem);
                }
                if (changes.mimeType != null && !MIME_TYPE.equals(changes.mimeType)) {
                    return Drive.Outcome.failure("a folder has the folder MIME type");
                }
                final Drive.Outcome o = Drive.Outcome.success();
                o.folder = new DriveFolder(new DriveId(Drive.create(driveId.id, changes, MIME_TYPE, null)));
                return o;
            } catch (IOException e) {
                return Drive.Outcome.failure(e.toString());
            }
        });
    }

    /** A new file whose body is what was written to the contents (from DriveApi.newContents). */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client,
            final MetadataChangeSet changes, final Contents contents) {
        return new PendingResult<DriveFileResult>(client, () -> {
            try {
                final String problem = check(changes);
                if (problem != null) {
                    return Drive.Outcome.failure(problem);
                }
                if (changes.mimeType == null || MIME_TYPE.equals(changes.mimeType)) {
                    return Drive.Outcome.failure("a file needs a MIME type other than a folder's");
                }
                if (contents == null || contents.isClosed() || contents.driveId != null) {
                    return Drive.Outcome.failure("the contents are closed or not new");
                }
                final Drive.Outcome o = Drive.Outcome.success();
                o.file = new DriveFile(new DriveId(
                        Drive.create(driveId.id, changes, changes.mimeType, contents)));
                return o;
            } catch (IOException e) {
                return Drive.Outcome.failure(e.toString());
            }
        });
    }

    /** Null when an item with these changes can be made in this folder, else why not. */
    private String check(MetadataChangeSet changes) throws IOException {
        if (!Drive.isFolder(Drive.read(driveId.id))) {
            return "no such folder: " + driveId;
        }
        if (changes == null || changes.title == null) {
            return "a new item needs a title";
        }
        return null;
    }
}
