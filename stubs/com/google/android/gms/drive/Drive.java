// Stand-in for Google Play services' Drive API (Drive), kept in a local folder, for this
// project's runs. The Drive is a folder of this machine, named by the system property
// "myex.drive.dir" (default <java.io.tmpdir>/myex-drive): items/<id>.properties holds an item's
// title, MIME type, parent, created date and trashed flag, items/<id>.body a file's bytes, and
// contents/ the bodies of open contents. The root folder is the implicit item "root".
// Deleting the folder empties the Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class Drive {
    public static final Api API = new Api() {
        @Override
        protected String connect() {
            final File items = items();
            final File contents = contentsDir();
            items.mkdirs();
            contents.mkdirs();
            if (!items.isDirectory() || !items.canWrite()
                    || !contents.isDirectory() || !contents.canWrite()) {
                return "cannot write the Drive folder " + folder();
            }
            return null;
        }
    };

    public static final Scope SCOPE_FILE = new Scope("drive.file");

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    static final String ROOT = "root";
    private static final int FAILED = 8;

    static File folder() {
        final String def = new File(System.getProperty("java.io.tmpdir"), "myex-drive").getPath();
        return new File(System.getProperty("myex.drive.dir", def));
    }

    private static File items() {
        return new File(folder(), "items");
    }

    private static File contentsDir() {
        return new File(folder(), "contents");
    }

    private static File metaFile(String id) {
        return new File(items(), id + ".properties");
    }

    static File body(String id) {
        return new File(items(), id + ".body");
    }

    /** A not yet existing file in contents/ to back a new Contents. */
    static File newContentsFile() {
        return new File(contentsDir(), UUID.randomUUID() + ".tmp");
    }

    /** The item's metadata, or null when there is no such item. The root always exists. */
    static Properties read(String id) throws IOException {
        final Properties p = new Properties();
        if (ROOT.equals(id)) {
            p.setProperty("title", ROOT);
            p.setProperty("mimeType", DriveFolder.MIME_TYPE);
            return p;
        }
        final File f = metaFile(id);
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static void write(String id, Properties p) throws IOException {
        final File tmp = new File(items(), id + ".properties.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        }
        Files.move(tmp.toPath(), metaFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static boolean isFolder(Properties p) {
        return p != null && DriveFolder.MIME_TYPE.equals(p.getProperty("mimeType"));
    }

    /** Adds an item under parent; a file's body is taken from (and closes) the contents. */
    static String create(String parent, MetadataChangeSet changes, String mimeType, Contents body)
            throws IOException {
        final String id = UUID.randomUUID().toString();
        final Properties p = new Properties();
        p.setProperty("parent", parent);
        p.setProperty("created", Long.toString(System.currentTimeMillis()));
        p.setProperty("trashed", "false");
        changes.applyTo(p);
        p.setProperty("mimeType", mimeType);
        if (body != null) {
            body.saveTo(body(id));
        }
        write(id, p);
        return id;
    }

    static List<Metadata> children(String parent) throws IOException {
        final List<Metadata> list = new ArrayList<Metadata>();
        final File[] files = items().listFiles();
        if (files == null) {
            return list;
        }
        for (File f : files) {
            final String name = f.getName();
            if (!name.endsWith(".properties")) {
                continue;
            }
            final String id = name.substring(0, name.length() - ".properties".length());
            final Properties p = read(id);
            if (p != null && parent.equals(p.getProperty("parent"))) {
                list.add(new Metadata(new DriveId(id), p, body(id).length(), f.canWrite()));
            }
        }
        return list;
    }

    static Status ok() {
        return new Status(0, null);
    }

    static Status failed(String why) {
        return new Status(FAILED, why);
    }

    /** One result type for every Drive call; each caller reads only its own part. */
    static final class Outcome implements DriveApi.ContentsResult, DriveApi.MetadataBufferResult,
            DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult {
        private final Status status;
        Contents contents;
        MetadataBuffer buffer = new MetadataBuffer(Collections.<Metadata>emptyList());
        DriveFile file;
        DriveFolder folder;

        private Outcome(Status status) {
            this.status = status;
        }

        static Outcome success() {
            return new Outcome(ok());
        }

        static Outcome failure(String why) {
            return new Outcome(failed(why));
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Contents getContents() {
            return contents;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public DriveFile getDriveFile() {
            return file;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
