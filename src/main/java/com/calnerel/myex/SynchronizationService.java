/*
 * Runs a data import or export on a worker thread and reports progress to in-process listeners
 * through local broadcasts. An export asks Sync for the data, writes it as a text file under
 * person/export in the package folder, then packs the whole person folder into one
 * password-protected archive. An import extracts that archive back into the package folder and
 * passes the file's text to Sync.importData. After a successful, empty or skipped import it runs
 * an export. The single thread field keeps a second start command from launching a run while one
 * is still alive.
 */
package com.calnerel.myex;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calnerel.myex.sync.Sync;
import com.calnerel.myex.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class SynchronizationService extends Service {
    public static final String TAG = "SynchronizationService";

    /**
     * Name of the text data file under packageFolder/person/export; export writes it there and
     * import reads it from the same relative path after extraction, so both sides must agree.
     */
    public static final String EXPORT_FILE = "export_v1_1.data";
    /**
     * Archive created in the package folder root, outside the person folder it contains, so
     * zipping never includes the archive itself.
     */
    public static final String EXPORT_ARCHIVE_FILE = "sync_v1_1.pack";
    public static String getExportArchiveFileName() {
        return EXPORT_ARCHIVE_FILE;
    }
    /**
     * The same value encrypts the archive in addFolderToZip and decrypts it in extract, so
     * changing it makes archives written earlier unreadable.
     */
    public static String getPassword() {
        return "ZIP_PASSWORD_PLACEHOLDER";
    }

    /**
     * Every broadcast uses this one action; receivers tell messages apart by which extra is
     * present.
     */
    public static final String BROADCAST_NAME = "SYC_SERV_PERSON_BROADCAST_NAME";
    /**
     * Only the presence of these extras is checked; their values are ignored.
     */
    public static final String EXTRA_START_EXPORT = "EXTRA_START_EXPORT";
    public static final String EXTRA_START_IMPORT = "EXTRA_START_IMPORT";

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_SEND_COMPLETE = "EXTRA_SEND_COMPLETE";
    public static final String EXTRA_SEND_TO_GOOGLE_DRIVE = "EXTRA_SEND_SYNC_DATA_TO_GOOGLE_DRIVE";

    private final IBinder mBinder = new LocalBinder();
    /**
     * Lets in-process clients bound via onBind reach the running service instance; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
        SynchronizationService getService() {
            return SynchronizationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The currently running import or export worker, or null before the first start.
     */
    private Thread thread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command that arrives while a worker is alive is dropped, not queued. After a
        // START_STICKY restart the intent can be null, and then nothing starts.
        if (intent != null && (thread == null || !thread.isAlive())) {
            // Export is checked first, so an intent carrying both extras only exports.
            if (intent.hasExtra(EXTRA_START_EXPORT)) {
                sendMessage(getString(R.string.sycnhronization));
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onExport();
                    }
                });
                thread.start();
            } else if (intent.hasExtra(EXTRA_START_IMPORT)) {
                sendMessage(getString(R.string.sycnhronization));
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport();
                    }
                });
                thread.start();
            }
        }
        return START_STICKY;
    }

    private void sendMessage(String msg) {
        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtra(EXTRA_MESSAGE, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(String err) {
        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtra(EXTRA_ERROR, err);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the string "true", not a boolean, under EXTRA_SEND_TO_GOOGLE_DRIVE; receivers must
     * compare strings.
     */
    private void setExtraSendToGoogleDrive(String value) {
        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtra(EXTRA_SEND_TO_GOOGLE_DRIVE, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setSendComplete() {
        Intent intent = new Intent(BROADCAST_NAME);
        intent.putExtra(EXTRA_SEND_COMPLETE, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Import path. A missing archive or a Sync error ends with an error broadcast and no export.
     * Every other outcome, including a failed extraction or an empty data file, ends in onExport.
     */
    private void onImport() {
        Log.i(TAG, "onImport");
        sendMessage(getString(R.string.syncImportDataDBPack));

        try {
            String packageFolder = FileUtils.getPackageFolder(getBaseContext());

            File packageFile = new File(packageFolder, getExportArchiveFileName());
            if (packageFile != null && packageFile.exists()) {

                if (this.extract(packageFolder + "/" + getExportArchiveFileName(), packageFolder)) {
                    final String exportDbFilePath = packageFolder + "/person/export/" + EXPORT_FILE;

                    // Create a new StringBuffer object
                    StringBuffer sb = new StringBuffer();

                    // Create a new BufferedReader object
                    BufferedReader br = new BufferedReader(new FileReader(exportDbFilePath));

                    // Create a line object, temp variable
                    String line;

                    // readLine drops line terminators and the lines are joined with no separator,
                    // so a file "a\nb" reaches Sync as "ab".
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    // Closing the BufferedReader object
                    br.close();

                    // An empty data file skips the import and only re-exports.
                    if (sb.length() > 0) {
                        sendMessage(getString(R.string.syncImportDataDBPack));

                        Sync sync = new Sync();
                        // On success the photo directory is cleaned and a fresh export runs, so
                        // the new archive reflects the data after the import.
                        sync.importData(this, sb.toString(), new Sync.OnSyncListener() {
                            @Override
                            public void complete(String data) {
                                Sync sync = new Sync();
                                sync.cleanPhotoDir(SynchronizationService.this);

                                sendMessage(getString(R.string.syncImportDataDBPackComplete));

                                onExport();
                            }

                            @Override
                            public void error(int err) {
                                sendError(getString(R.string.errorImport));
                            }

                            @Override
                            public void empty() {
                                onExport();
                            }
                        });
                    } else {
                        onExport();
                    }
                } else {
                    onExport();
                }
            } else {
                sendError(getString(R.string.errorImport));
            }
        } catch (OutOfMemoryError e) {
            try {
                sendError(getString(R.string.errorOutOfMemory) + ". code: 6");
            } catch (Exception r) {}
            Log.e(TAG, "onImport", e);
        } catch (Exception e) {
            Log.e(TAG, "onImport", e);
            sendError(getString(R.string.errorImport));
        }
    }

    /**
     * Export path. Sync supplies the data through a callback: complete writes and zips it, error
     * forwards a string resource, and empty only signals completion without creating an archive.
     */
    private void onExport() {
        Log.i(TAG, "onExport");
        final String packageFolder = FileUtils.getPackageFolder(this);

        sendMessage(getString(R.string.syncExportDataDBPack));

        // ----- delete old archive file
        File oldExportArchiveFile = new File(packageFolder, getExportArchiveFileName());
        // Deleting first means a failed export leaves no archive from an earlier run.
        if (oldExportArchiveFile.exists()) {
            oldExportArchiveFile.delete();
            Log.i(TAG, "onExport -> delete");
        }

        Sync sync = new Sync();
        sync.export(this, new Sync.OnSyncListener() {
            @Override
            public void complete(String data) {
                try {
                    // mkdirs creates person/export when absent. FileWriter then truncates any
                    // previous data file, so the file holds only this export.
                    File dbPath = new File(packageFolder + "/person/export");
                    dbPath.mkdirs();

                    File file = new File(dbPath, SynchronizationService.EXPORT_FILE);

                    // write the file
                    FileWriter wrt = new FileWriter(file);
                    wrt.append(data);

                    wrt.flush();
                    wrt.close();

                    // ----- create import package
                    if (addFolderToZip(packageFolder + "/person", packageFolder + "/" + getExportArchiveFileName())) {
                        setExtraSendToGoogleDrive("true");
                    }
                } catch (OutOfMemoryError e) {
                    try {
                        sendError(getString(R.string.errorOutOfMemory) + ". code: 1");
                    } catch (Exception r) {}
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "Create export file", e);
                    sendError(getString(R.string.errorExport));
                }
            }

            @Override
            public void error(int errRes) {
                sendError(getString(errRes));
            }

            @Override
            public void empty() {
                setSendComplete();
            }
        });
    }

    /**
     * Zip folder
     * @param folderToAdd - folder to pack
     * @param archiveName - path to the archive to create
     * @return true if the archive was created
     */
    private boolean addFolderToZip(String folderToAdd, String archiveName) {
        try {
            Log.i(TAG, "addFolderToZip");
            // Reports 0 % before the zip work starts so listeners see progress from the beginning.
            sendMessage(getString(R.string.syncExportDataFiles_x, 0) + " %");

            final File oldZipFile = new File(archiveName);
            if (oldZipFile.exists()) {
                oldZipFile.delete();
                Log.i(TAG, "addFolderToZip -> delete");
            }

            ZipFile zipFile = new ZipFile(archiveName);
            // In thread mode addFolder returns at once and the work runs in the background, which
            // is why the progress monitor is polled below.
            zipFile.setRunInThread(true);
            ZipParameters parameters = new ZipParameters();
            // Standard zip encryption with the shared password, and normal-level deflate
            // compression.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(getPassword());
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

            // This command starts zipping the files
            // It will immediately come back to the next statement
            zipFile.addFolder(folderToAdd, parameters);

            // Busy-polls the monitor while it is busy and broadcasts only when the percentage
            // changes, so a run from 0 to 100 sends at most 101 messages. The loop stops when the
            // state leaves busy or the percentage reaches 100.
            int lastPercentage = -1;
            while(lastPercentage < 100
                    && progressMonitor != null
                    && progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                int currentPercentage = progressMonitor.getPercentDone();
                if (lastPercentage != currentPercentage) {
                    lastPercentage = currentPercentage;
                    sendMessage(getString(R.string.syncExportDataFiles_x, lastPercentage) + " %");
                }
            }

            // The result is read only after polling ends. Both error branches broadcast and return
            // false, and the caller then sends nothing more.
            if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                try {
                    sendError(getString(R.string.errorExport) + ". code: 3");
                } catch (Exception e) {}

                if (progressMonitor.getException() != null) {
                    progressMonitor.getException().printStackTrace();
                } else {
                    Log.e(TAG, "An error occurred without any exception");
                    sendError(getString(R.string.errorExport) + ". code: 7");
                }
                return false;
            }

            // The finished archive is marked readable, not writable and not executable.
            File file = new File(archiveName);
            file.setReadable(true);
            file.setExecutable(false);
            file.setWritable(false);
            Log.i(TAG, "Complete create archive: " + file.exists() + " | " + file.getPath() + " | " + file.length());
            return true;
        } catch (ZipException e) {
            try {
                sendError(getString(R.string.errorExport) + ". code: 3");
            } catch (Exception r) {}
            Log.e(TAG, "zip ", e);
        }
        return false;
    }

    /**
     * Extract file
     * @param zipPath - path to zip archive
     * @param extractPath - path to extract folder
     * @return true if the archive was extracted
     */
    private boolean extract(String zipPath, String extractPath) {

        // Extracts zipPath into extractPath in background mode and polls progress the same way
        // addFolderToZip does, using the import progress string.
        try {
            ZipFile zipFile= new ZipFile(zipPath);
            zipFile.setRunInThread(true);

            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

            // The password is set only when the archive reports itself encrypted, so unencrypted
            // archives still extract.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(getPassword());
            }
            zipFile.extractAll(extractPath);

            int lastPercentage = -1;
            while(lastPercentage < 100
                    && progressMonitor != null
                    && progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                int currentPercentage = progressMonitor.getPercentDone();
                if (lastPercentage != currentPercentage) {
                    lastPercentage = currentPercentage;
                    sendMessage(getString(R.string.syncImportDataFiles_x, lastPercentage) + " %");
                }
            }

            // On a failed extraction the method returns false, and onImport then skips the import
            // and runs an export.
            if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                try {
                    sendError(getString(R.string.errorExport) + ". code: 4");
                } catch (Exception e) {}
                if (progressMonitor.getException() != null) {
                    progressMonitor.getException().printStackTrace();
                } else {
                    System.err.println("An error occurred without any exception");
                }
                return false;
            }
            return true;
        } catch (ZipException e) {
            Log.e(TAG, "EXTRACT", e);
        }
        return false;
    }
}
