// Stand-in for Google Play services' Drive API (Contents), kept in a local folder, for this
// project's runs. A file body being read or written, backed by a file in the local Drive's
// contents/ folder (see Drive); the file is made when the output stream is first asked for.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Contents {
    /** The file these contents were opened from; null for new contents. */
    final DriveId driveId;
    final int mode;
    private final File file;
    private InputStream in;
    private OutputStream out;
    private boolean closed;

    Contents(DriveId driveId, int mode, File file) {
        this.driveId = driveId;
        this.mode = mode;
        this.file = file;
    }

    public InputStream getInputStream() {
        open(DriveFile.MODE_READ_ONLY);
        if (in == null) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return in;
    }

    public OutputStream getOutputStream() {
        open(DriveFile.MODE_WRITE_ONLY);
        if (out == null) {
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private void open(int wanted) {
        if (closed) {
            throw new IllegalStateException("the contents are closed");
        }
        if (mode != wanted) {
            throw new IllegalStateException("the contents were not opened for that");
        }
    }

    boolean isClosed() {
        return closed;
    }

    /** Closes the contents and makes what was written (nothing, if nothing was) the body. */
    void saveTo(File body) throws IOException {
        closeStreams();
        closed = true;
        if (file.exists()) {
            Files.move(file.toPath(), body.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            new FileOutputStream(body).close();
        }
    }

    /** Closes the contents and drops their file. */
    void close() {
        closeStreams();
        closed = true;
        file.delete();
    }

    private void closeStreams() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
            // the file is saved or dropped next; a failed close loses nothing more
        }
    }
}
