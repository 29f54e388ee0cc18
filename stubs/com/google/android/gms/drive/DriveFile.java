// Stand-in for Google Play services' Drive API (DriveFile), kept in a local folder, for this
// project's runs. A file of the local Drive (see Drive): its body is opened as Contents, read-only
// (a copy, reporting progress as it is copied) or write-only (a new body, saved on commit).
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Each call runs as a PendingResult on the main looper and works on the item files that Drive
 * keeps in its folder. openContents first checks that the id names a file rather than a folder,
 * then hands back Contents over a fresh contents/ file, filled by copying the body for a read.
 * commitAndCloseContents either moves that file over the body (write) or deletes it (read), then
 * stores any metadata changes, while discardContents only deletes it. A Contents opened from
 * another item, or one already closed, makes both calls fail.
 */
public final class DriveFile {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /** Progress, posted on the main looper, is reported for a read; a write downloads nothing. */
    public PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client,
            final int mode, final DownloadProgressListener listener) {
        return new PendingResult<DriveApi.ContentsResult>(client, () -> {
            try {
                if (!exists()) {
                    return Drive.Outcome.failure("no such file: " + driveId);
                }
                final File file = Drive.newContentsFile();
                if (mode == MODE_READ_ONLY) {
                    download(Drive.body(driveId.id), file, listener);
                } else if (mode != MODE_WRITE_ONLY) {
                    return Drive.Outcome.failure("unsupported mode " + mode);
                }
                final Drive.Outcome o = Drive.Outcome.success();
                o.contents = new Contents(driveId, mode, file);
                return o;
            } catch (IOException e) {
                return Drive.Outcome.failure(e.toString());
            }
        });
    }

    public PendingResult<Status> commitAndCloseContents(GoogleApiClient client, Contents contents) {
        return commitAndCloseContents(client, contents, null);
    }

    /** Saves what was written to write-only contents as the body and applies the changes. */
    public PendingResult<Status> commitAndCloseContents(GoogleApiClient client,
            final Contents contents, final MetadataChangeSet changes) {
        return new PendingResult<Status>(client, () -> {
            try {
                if (contents == null || contents.isClosed()) {
                    return Drive.failed("the contents are already closed");
                }
                if (contents.driveId == null || !contents.driveId.id.equals(driveId.id)) {
                    return Drive.failed("the contents were not opened from " + driveId);
                }
                final Properties p = Drive.read(driveId.id);
                if (p == null || Drive.isFolder(p)) {
                    contents.close();
                    return Drive.failed("no such file: " + driveId);
                }
                if (contents.mode == MODE_WRITE_ONLY) {
                    contents.saveTo(Drive.body(driveId.id));
                } else {
                    contents.close();
                }
                if (changes != null) {
                    changes.applyTo(p);
                    Drive.write(driveId.id, p);
                }
                return Drive.ok();
            } catch (IOException e) {
                return Drive.failed(e.toString());
            }
        });
    }

    public PendingResult<Status> discardContents(GoogleApiClient client, final Contents contents) {
        return new PendingResult<Status>(client, () -> {
            if (contents == null || contents.isClosed()) {
                return Drive.failed("the contents are already closed");
            }
            contents.close();
            return Drive.ok();
        });
    }

    private boolean exists() throws IOException {
        final Properties p = Drive.read(driveId.id);
        return p != null && !Drive.isFolder(p);
    }

    /** Copies the body, posting the bytes copied so far after each block (once for no bytes). */
    private static void download(File body, File copy, final DownloadProgressListener listener)
            throws IOException {
        final long total = body.length();
        final byte[] buffer = new byte[64 * 1024];
        long done = 0;
        try (OutputStream out = new FileOutputStream(copy)) {
            if (body.isFile()) {
                try (InputStream in = new FileInputStream(body)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress(listener, done, total);
                    }
                }
            }
        }
        if (done == 0) {
            progress(listener, 0, total);
        }
    }

    private static void progress(final DownloadProgressListener listener, final long done,
            final long total) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(done, total);
            }
        });
    }
}
