/*
 * Runs a sync between a local export file and a Drive folder titled SYNC_GOOGLE_DRIVE_FOLDER in
 * the Drive root, and works with SynchronizationService through local broadcasts. A sync first
 * connects the shared GoogleApiClient with onReadCallback. If a remote file exists, it is
 * downloaded into the package folder and the service is started with EXTRA_START_IMPORT; if none
 * exists, the service is started with EXTRA_START_EXPORT. Broadcasts on
 * SYC_SERV_PERSON_BROADCAST_NAME, including this activity's own sendMessage and sendError, reach
 * mMessageReceiver, which updates the progress views and, on an upload request, reconnects with
 * onSaveCallback to write the local file to Drive. Which callback is registered when the client
 * connects decides whether a connection reads or saves, so each path that registers one first
 * removes the other.
 */
package com.calnerel.myex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.utils.FileUtils;
import com.calnerel.myex.view.kToast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

/**
 * Implements OnConnectionFailedListener so the one client reports failures here. Successful
 * connections are handled instead by the two ConnectionCallbacks fields, which are swapped on the
 * client to choose the step.
 */
public class SynchronizationActivity extends ActionBarActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "SynchronizationActivity";

    /**
     * Title of the folder in the Drive root that holds the sync file. createTextFile and readFile
     * search for it by this title and the folder MIME type, and createTextFile creates it when no
     * untrashed match exists.
     */
    public static final String SYNC_GOOGLE_DRIVE_FOLDER = "MYEX_SYNC";

    /**
     * Boolean launch extra. When it is true, onCreate starts the read step at once instead of
     * waiting for a button press.
     */
    public static final String EXTRA_AUTO_SYNC_START = "EXTRA_AUTO_SYNC_START";

    /**
     * Passed to startResolutionForResult in onConnectionFailed and matched in onActivityResult, so
     * the read step is armed again after the user resolves the connection problem.
     */
    private static final int REQUEST_CODE_RESOLUTION = 15124;
    /**
     * One client serves both steps and is never replaced once built, because createGoogleApiClient
     * assigns it only while it is null. The step a connection runs therefore depends only on which
     * of onReadCallback or onSaveCallback is registered when onConnected fires.
     */
    private GoogleApiClient mGoogleApiClient;
    private TextView tvError;
    private TextView tvInfo;
    /**
     * rlProgressBar stays visible for both messages and errors, while pbProgressBar, the spinner,
     * is hidden separately when an error arrives.
     */
    private View rlProgressBar;
    private View pbProgressBar;
    /**
     * Read by createGoogleApiClient only when it builds a client; false means the client is built
     * with onSaveCallback attached. saveFileToDrive sets it false, and startSynchronization,
     * syncComplete, a failed save result and a successful resolution set it back to true.
     */
    private boolean onReadStep = true;
    private Button btLoad;
    private Button btStartSync;

    /**
     * Handles every local broadcast on SYC_SERV_PERSON_BROADCAST_NAME while the activity is
     * resumed. One intent may carry several extras, and the blocks below act on them in a fixed
     * order: message, error, upload request, completion.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isFinishing stops view updates from broadcasts that arrive after syncComplete has
            // called finish.
            if (intent == null || isFinishing()) {
                return;
            }
            rlProgressBar.setVisibility(View.VISIBLE);
            // When the intent carries no EXTRA_MESSAGE, getStringExtra returns null and the info
            // text is cleared; the error block below then fills tvError.
            String message = intent.getStringExtra("EXTRA_MESSAGE");
            if (tvInfo != null) {
                tvInfo.setText(message);
                tvError.setText("");
                btLoad.setVisibility(View.GONE);
                rlProgressBar.setVisibility(View.VISIBLE);
                pbProgressBar.setVisibility(View.VISIBLE);
            }

            String error = intent.getStringExtra("EXTRA_ERROR");
            // Runs after the message block, so when both extras are present the error wins. The
            // spinner is hidden and btLoad is shown, letting the user retry through
            // startSynchronization.
            if (!TextUtils.isEmpty(error)) {
                tvInfo.setText(" ");
                tvError.setText(error);
                btLoad.setVisibility(View.VISIBLE);
                rlProgressBar.setVisibility(View.VISIBLE);
                pbProgressBar.setVisibility(View.GONE);
            }

            // Upload request. The read callback is removed and the connection is dropped, so the
            // next connect fires onConnected only on onSaveCallback, which runs saveFileToDrive.
            if (intent.hasExtra("EXTRA_SEND_SYNC_DATA_TO_GOOGLE_DRIVE")) {
                Log.i(TAG, "Receive: SEND_TO_GOOGLE_DRIVE");
                // Makes sure a client exists before its callbacks are touched. Once onCreate has
                // built one, this call changes nothing.
                createGoogleApiClient();
                // start upload to Google Drive
                if (onReadCallback != null &&
                        mGoogleApiClient.isConnectionCallbacksRegistered(onReadCallback)) {
                    mGoogleApiClient.unregisterConnectionCallbacks(onReadCallback);
                }
                // A connected client is disconnected first, so the connect below opens a fresh
                // connection that onSaveCallback hears.
                if (mGoogleApiClient.isConnected()) {
                    //re-connect
                    mGoogleApiClient.disconnect();
                }

                mGoogleApiClient.registerConnectionCallbacks(onSaveCallback);

                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }

            // end of Synchronization. after saving data go to main activity
            if (intent.hasExtra("EXTRA_SEND_COMPLETE") &&
                    intent.getBooleanExtra("EXTRA_SEND_COMPLETE", false)) {
                // Completion needs EXTRA_SEND_COMPLETE to be present and true; a false value is
                // ignored.
                Log.i(TAG, "Receive: COMPLETE");
                syncComplete();
            }
        }
    };

    /**
     * Cleared when onCreate starts the automatic sync.
     */
    private boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronization);

        updateActionBar();

        // Built before the auto-start check below, so startSynchronization always finds a client.
        // onReadStep is still true here, so the client is built without connection callbacks.
        createGoogleApiClient();

        rlProgressBar = findViewById(R.id.rl_progressBar);
        pbProgressBar = findViewById(R.id.pb_progressBar);
        tvInfo = (TextView) findViewById(R.id.tv_info);
        tvError = (TextView) findViewById(R.id.tv_error);

        Button btSave = (Button) findViewById(R.id.bt_save);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Save button skips the Drive read and starts SynchronizationService for
                // export directly. An upload then begins only when a broadcast with
                // EXTRA_SEND_SYNC_DATA_TO_GOOGLE_DRIVE reaches the receiver.
                final Intent syncServ = new Intent(SynchronizationActivity.this,
                        SynchronizationService.class);
                syncServ.putExtra("EXTRA_START_EXPORT", true);
                startService(syncServ);
            }
        });

        // btLoad and btStartSync both start the read step; btLoad is the retry button that the
        // receiver shows after an error.
        btLoad = (Button) findViewById(R.id.bt_load);
        btLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSynchronization();
            }
        });

        btStartSync = (Button) findViewById(R.id.bt_startSync);
        btStartSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSynchronization();
            }
        });

        // Auto-start when the activity is launched with EXTRA_AUTO_SYNC_START set to true. The
        // views are already bound at this point, so startSynchronization can show the progress
        // area.
        if (getIntent().getBooleanExtra(EXTRA_AUTO_SYNC_START, false)) {
            if (firstRun || mGoogleApiClient == null ||
                    !mGoogleApiClient.isConnected()) {
                Log.i(TAG, "AUTO_SYNC_START");
                firstRun=false;
                startSynchronization();
            }
        }

    }

    /**
     * Arms the read step by clearing both callbacks, registering only onReadCallback and
     * connecting, so onConnected leads to readFileFromDrive. If the client is already connected,
     * connect is skipped; GoogleApiClient calls onConnected right away for a callback registered
     * on a connected client, so the read still starts.
     */
    private void startSynchronization() {
        // Reset so that any client built later is built without onSaveCallback.
        onReadStep = true;

        if (onReadCallback != null && mGoogleApiClient.isConnectionCallbacksRegistered(onReadCallback)) {
            mGoogleApiClient.unregisterConnectionCallbacks(onReadCallback);
        }
        if (onSaveCallback != null && mGoogleApiClient.isConnectionCallbacksRegistered(onSaveCallback)) {
            mGoogleApiClient.unregisterConnectionCallbacks(onSaveCallback);
        }
        mGoogleApiClient.registerConnectionCallbacks(onReadCallback);

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        // Shows the spinner and hides both start buttons while the read runs; the receiver shows
        // btLoad again if an error arrives.
        if (rlProgressBar != null) {
            rlProgressBar.setVisibility(View.VISIBLE);
        }
        if (pbProgressBar != null) {
            pbProgressBar.setVisibility(View.VISIBLE);
        }
        if (btStartSync != null) {
            btStartSync.setVisibility(View.GONE);
        }
        if (btLoad != null) {
            btLoad.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the flow. The completion message is sent as a local broadcast, which is delivered
     * asynchronously. MainActivity is then started with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * activities stacked above an existing MainActivity, and this activity finishes.
     */
    private void syncComplete() {
        sendMessage(getString(R.string.sycnhronizationComplete));
        kToast.makeText(this, R.string.sycnhronizationComplete, Toast.LENGTH_SHORT).show();
        final Intent intent = new Intent(SynchronizationActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Restores the default read step for any later client build on this instance.
        onReadStep = true;
    }

    /**
     * Save-step callback: on connect it announces the upload and runs saveFileToDrive. The
     * receiver registers it on an upload request, and createGoogleApiClient attaches it at build
     * time when onReadStep is false.
     */
    private GoogleApiClient.ConnectionCallbacks onSaveCallback = new GoogleApiClient
            .ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {
            sendMessage(getString(R.string.syncUploadGoogleDrive));
            saveFileToDrive();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "GoogleApiClient connection suspended");
        }
    };

    /**
     * Read-step callback: on connect it announces the sync and runs readFileFromDrive. It is
     * registered by startSynchronization, and by onActivityResult after a successful resolution.
     */
    private GoogleApiClient.ConnectionCallbacks onReadCallback = new GoogleApiClient
            .ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle connectionHint) {
            sendMessage(getString(R.string.sycnhronization));
            readFileFromDrive();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "GoogleApiClient connection suspended");
        }
    };

    /**
     * Builds the client only once; later calls return without any change. Both variants request
     * the Drive API with SCOPE_FILE, which gives access to files the app created or opened. They
     * differ only in whether onSaveCallback is attached from the start.
     */
    private void createGoogleApiClient() {
        if (mGoogleApiClient == null) {
            Log.d(TAG, "createGoogleApiClient");
            if (onReadStep) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addOnConnectionFailedListener(this)
                        .build();
            } else {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks(onSaveCallback)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // The receiver is registered here and removed in onPause. Broadcasts, including the
        // activity's own sendMessage and sendError, therefore update the views only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("SYC_SERV_PERSON_BROADCAST_NAME"));
        createGoogleApiClient();
        // Connects on every resume. Because onPause removed both callbacks, this connection runs
        // no step unless a callback was registered in between. onActivityResult runs before
        // onResume, which is how a resolved sign-in goes on to the read.
        mGoogleApiClient.connect();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removing both callbacks before disconnecting means the connect in the next onResume runs
        // no step by itself; a step only starts again when a callback is registered once more.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mGoogleApiClient != null) {
            if (onReadCallback != null &&
                    mGoogleApiClient.isConnectionCallbacksRegistered(onReadCallback)) {
                mGoogleApiClient.unregisterConnectionCallbacks(onReadCallback);
            }
            if (onSaveCallback != null &&
                    mGoogleApiClient.isConnectionCallbacksRegistered(onSaveCallback)) {
                mGoogleApiClient.unregisterConnectionCallbacks(onSaveCallback);
            }
            mGoogleApiClient.disconnect();
        }
        super.onPause();
    }

    /**
     * Installs the back-arrow action bar layout and sends its ll_backBtn click to onBackPressed.
     */
    private void updateActionBar() {
        final View backBtnLayout = updateActionBar(R.layout.actionbar_back);
        final View llBackBtn = backBtnLayout.findViewById(R.id.ll_backBtn);
        llBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Replaces the action bar's title and home icon with the given layout, at full width and the
     * height of R.dimen.action_bar_height. It returns the inflated view so the caller can wire its
     * children. setDisplayOptions(DISPLAY_SHOW_CUSTOM) sets the whole option mask, so only the
     * custom view stays visible.
     */
    protected View updateActionBar(int actionBarLayout) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflated with a null parent because the action bar attaches the view itself, using the
        // LayoutParams below.
        final View actionBarView = LayoutInflater.from(this).inflate(actionBarLayout, null);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_height)));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
        return actionBarView;
    }

    /**
     * Posts a status line on the same action that mMessageReceiver listens to, so the activity
     * updates its own views through the receiver. LocalBroadcastManager delivers it later on the
     * main thread, and nothing is shown while the receiver is unregistered.
     */
    private void sendMessage(String message) {
        final Intent intent = new Intent("SYC_SERV_PERSON_BROADCAST_NAME");
        intent.putExtra("EXTRA_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Takes the same route as sendMessage but uses EXTRA_ERROR, which makes the receiver hide the
     * spinner and show btLoad.
     */
    private void sendError(String error) {
        final Intent intent = new Intent("SYC_SERV_PERSON_BROADCAST_NAME");
        intent.putExtra("EXTRA_ERROR", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Upload entry point, called from onSaveCallback. It asks Drive for a fresh contents object,
     * then hands it to createTextFile along with a callback that runs once the Drive file has been
     * created or rewritten.
     */
    private void saveFileToDrive() {
        // Marks the save step. It stays false until the result callback below or syncComplete
        // resets it.
        onReadStep = false;
        Log.i(TAG, "Creating new contents (SAVE).");
        Drive.DriveApi.newContents(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
                    @Override
                    public void onResult(DriveApi.ContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Log.i(TAG, "Failed to create new contents.");
                            sendError(getString(R.string.errorSaveGoogleDrive));
                        } else {
                            sendMessage(getString(R.string.syncUploadGoogleDrive));
                            // createTextFile returns before the Drive work finishes; its boolean
                            // only says whether the arguments were usable, and it is only logged.
                            final boolean status = createTextFile(result, SYNC_GOOGLE_DRIVE_FOLDER,
                                    SynchronizationService.getExportArchiveFileName(),
                                    new ResultCallback<DriveFolder.DriveFileResult>() {
                                        @Override
                                        public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                                            // delete tmp files
                                            String dir = FileUtils.getPackageFolder(getBaseContext());
                                            // The local export file is deleted whenever this
                                            // callback runs, whether the upload succeeded or
                                            // failed. A later upload without a new export then
                                            // finds no local file and writes empty contents.
                                            final String fullFilePath = dir + "/" + SynchronizationService.getExportArchiveFileName();
                                            try {
                                                if (!TextUtils.isEmpty(fullFilePath)) {
                                                    File file = new File(fullFilePath);
                                                    if (file.exists()) {
                                                        file.delete();
                                                        Log.i(TAG, "Sync complete. delete tmp files");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // driveFileResult is either the real result of
                                            // createFile or, on the update path, a wrapper that
                                            // saveFileToFolder builds around the commit status.
                                            // Only its status is read here, since the wrapper's
                                            // getDriveFile returns null.
                                            if (driveFileResult != null) {
                                                if (driveFileResult.getStatus().isSuccess()) {
                                                    sendMessage(getString(R.string.syncSavedOnGoogleDrive));
                                                    syncComplete();
                                                } else {
                                                    sendError(getString(R.string.errorSaveGoogleDrive) + driveFileResult.getStatus().toString());
                                                    // Restores the default read step after a failed
                                                    // save.
                                                    onReadStep = true;
                                                }
                                            } else {
                                                onReadStep = true;
                                                sendError(getString(R.string.errorSaveGoogleDrive) + "NULL");
                                            }
                                        }
                                    });


                            Log.i(TAG, "File create status " + status);
                        }
                    }
                });
    }


    /**
     * Read entry point, called from onReadCallback. The new contents object is only checked for
     * success; readFile then looks for the sync folder and file and reports back through
     * ReturnContentListener.
     */
    private void readFileFromDrive() {
        Log.i(TAG, "Creating new contents (READ).");
        Drive.DriveApi.newContents(mGoogleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
                    @Override
                    public void onResult(DriveApi.ContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            Log.i(TAG, "Failed to create new contents.");
                            sendError(getString(R.string.errorReadFromGoogleDrive));
                        } else {
                            boolean status = false;
                            sendMessage(getString(R.string.syncGoogleDrive));
                            readFile(SYNC_GOOGLE_DRIVE_FOLDER,
                                    SynchronizationService.getExportArchiveFileName(),
                                    new ReturnContentListener() {
                                        @Override
                                        public void success(String message) {
                                            sendMessage(message);
                                            // Removes onReadCallback and disconnects before the
                                            // import starts, so the later connection for the
                                            // upload does not run the read again.
                                            if (mGoogleApiClient.isConnected()) {
                                                //reconnect
                                                if (onReadCallback != null &&
                                                        mGoogleApiClient.isConnectionCallbacksRegistered(onReadCallback)) {
                                                    mGoogleApiClient.unregisterConnectionCallbacks(onReadCallback);
                                                }
                                                mGoogleApiClient.disconnect();
                                            }
                                            // start import
                                            final Intent syncServ = new Intent(SynchronizationActivity.this,
                                                    SynchronizationService.class);
                                            // The downloaded file is imported by
                                            // SynchronizationService; the activity learns of later
                                            // progress through broadcasts to mMessageReceiver.
                                            syncServ.putExtra("EXTRA_START_IMPORT", true);
                                            startService(syncServ);
                                        }

                                        @Override
                                        public void error(int errorResourceId) {
                                            // Reached when closing the downloaded contents fails;
                                            // the string resource is sent as a broadcast error.
                                            sendError(getString(errorResourceId));
                                        }

                                        @Override
                                        public void empty() {
                                            // start export
                                            final Intent syncServ = new Intent(SynchronizationActivity.this,
                                                    SynchronizationService.class);
                                            // No folder, or no matching file, on Drive: there is
                                            // nothing to import, so the service is started for
                                            // export, the same request the Save button sends.
                                            syncServ.putExtra("EXTRA_START_EXPORT", true);
                                            startService(syncServ);
                                        }
                                    });

                            Log.i(TAG, "File load status " + status);
                        }
                    }
                });
    }

    /**
     * Outcome of readFile. success comes after the file is saved locally and its Drive contents
     * are closed, error when closing fails, and empty when the folder or file is absent. Other
     * failures inside readFile broadcast an error directly and call none of these methods.
     */
    private interface ReturnContentListener {
        void success(String message);

        void error(int errorResourceId);

        void empty();
    }


    /**
     * The error dialog uses request code 0, which onActivityResult does not handle, so only the
     * resolution path can lead back into a sync.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Called whenever the API client fails to connect.
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            sendError(getString(R.string.errorGoogleDriveSync));
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization dialog is displayed to the user.
        try {
            // If the resolution cannot be started, only a log is written; no error reaches the
            // views.
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Only a successful resolution is handled. It arms onReadCallback without connecting, because
     * onResume runs after this method and its connect then triggers the read. A cancelled
     * resolution leaves no callback registered, so the next connect starts nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " | " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                if (resultCode == RESULT_OK) {
                    onReadStep = true;
                    if (onReadCallback != null &&
                            mGoogleApiClient.isConnectionCallbacksRegistered(onReadCallback)) {
                        mGoogleApiClient.unregisterConnectionCallbacks(onReadCallback);
                    }
                    if (onSaveCallback != null &&
                            mGoogleApiClient.isConnectionCallbacksRegistered(onSaveCallback)) {
                        mGoogleApiClient.unregisterConnectionCallbacks(onSaveCallback);
                    }
                    mGoogleApiClient.registerConnectionCallbacks(onReadCallback);
                }
                break;
        }
    }

    /**
     * Finds or creates the sync folder in the Drive root, then passes the same contents and
     * callback to saveFileToFolder. It returns false only when the client, folder name or contents
     * are null. Otherwise it returns true at once, and the outcome arrives through resultCallback
     * or as a broadcast error.
     */
    private boolean createTextFile(final DriveApi.ContentsResult result, String driveFolderName,
            final String fileName, final ResultCallback<DriveFolder.DriveFileResult> resultCallback) {
        Log.i(TAG, "createTextFile");
        if (mGoogleApiClient == null || driveFolderName == null || result == null) {
            return false;
        }
        final String folderName = driveFolderName;

        // Used only when no folder is found: the new folder gets the given title and is marked
        // viewed.
        final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .setViewed(true)
                .build();

        final SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.CREATED_DATE).build();

        // Asks for folders titled SYNC_GOOGLE_DRIVE_FOLDER, newest first. The loop below still
        // compares titles with folderName, which holds the same value for the only caller,
        // saveFileToDrive.
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, SYNC_GOOGLE_DRIVE_FOLDER))
                .setSortOrder(sortOrder)
                .build();

        Drive.DriveApi.getRootFolder(mGoogleApiClient).queryChildren(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi
                        .MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        DriveId folderId = null;

                        final MetadataBuffer buffer = metadataBufferResult.getMetadataBuffer();
                        Iterator<Metadata> iterator = buffer.iterator();

                        // Takes the first usable entry, which with the descending sort is the most
                        // recently created untrashed folder with that title. For example, two
                        // matching folders where the newer one is trashed resolve to the older
                        // one.
                        if (iterator != null) {
                            while (iterator.hasNext()) {
                                final Metadata metadata = iterator.next();
                                if (metadata == null) continue;
                                if (!metadata.isFolder()) continue;
                                if (metadata.isTrashed()) continue;
                                if (!folderName.equals(metadata.getTitle())) continue;
                                folderId = metadata.getDriveId();
                                Log.i(TAG, "Find folder (save module) " + folderId);
                                break;
                            }
                        }

                        // No match: a folder is created from changeSet. If creation fails, the
                        // save ends with a broadcast error and resultCallback is not called, so
                        // the local file is kept.
                        if (folderId == null) {
                            Drive.DriveApi.getRootFolder(mGoogleApiClient)
                                    .createFolder(mGoogleApiClient, changeSet)
                                    .setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                                        @Override
                                        public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
                                            Log.i(TAG, "Create new folder");
                                            if (!driveFolderResult.getStatus().isSuccess()) {
                                                sendError(getString(R.string.errorSaveGoogleDrive));
                                                return;
                                            }
                                            saveFileToFolder(result, driveFolderResult.getDriveFolder().getDriveId(),
                                                    fileName, resultCallback);

                                        }
                                    });
                        } else {
                            saveFileToFolder(result, folderId, fileName, resultCallback);
                        }

                    }
                });

        return true;
    }

    /**
     * Writes the local export file into the folder. If no editable, untrashed text/plain file with
     * that title exists, the file is written into the newContents contents and created from them.
     * Otherwise those contents are discarded and the existing file is opened, overwritten and
     * committed. The create path passes createFile's result to resultCallback; the update path
     * calls it only after a successful commit.
     */
    private boolean saveFileToFolder(final DriveApi.ContentsResult result, final DriveId folderDriveId,
            final String fileName, final ResultCallback<DriveFolder.DriveFileResult> resultCallback) {
        Log.i(TAG, "saveFileToFolder");
        if (mGoogleApiClient == null || folderDriveId == null || result == null) {
            return false;
        }
        final String mimeType = "text/plain";
        final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(fileName)
                .setMimeType(mimeType)
                .build();

        final SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.CREATED_DATE).build();

        // Only the MIME type is filtered in the query; titles are compared in the loop. Files that
        // cannot be edited are skipped, so a non-editable copy leads to a new file being created
        // beside it.
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, mimeType))
                .setSortOrder(sortOrder)
                .build();

        Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId).queryChildren(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        DriveId fileId = null;

                        final MetadataBuffer buffer = metadataBufferResult.getMetadataBuffer();
                        Iterator<Metadata> iterator = buffer.iterator();

                        if (iterator != null) {
                            while (iterator.hasNext()) {
                                final Metadata metadata = iterator.next();
                                if (metadata == null) continue;
                                if (!metadata.isEditable()) continue;
                                if (metadata.isTrashed()) continue;
                                if (!fileName.equals(metadata.getTitle())) continue;
                                fileId = metadata.getDriveId();
                                Log.i(TAG, "find File " + fileId);
                                break;
                            }
                        }
                        final DriveFolder folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);

                        if (fileId == null) {
                            try {
                                Log.i(TAG, "Create new file");
                                String dir = FileUtils.getPackageFolder(getBaseContext());
                                // The local path always uses the service's export file name, while
                                // the Drive title comes from fileName; saveFileToDrive passes the
                                // same name for both.
                                final String fullFilePath = dir + "/" + SynchronizationService.getExportArchiveFileName();

                                // On a write failure the helper has already broadcast an error, so
                                // the method returns without calling resultCallback and the local
                                // file is kept.
                                if (!writeFileToOutPutStream(getBaseContext(), fullFilePath, result.getContents().getOutputStream())) {
                                    return;
                                }
                                folder.createFile(mGoogleApiClient, changeSet,
                                        result.getContents())
                                        .setResultCallback(resultCallback);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "error read File");
                                sendError(getString(R.string.errorSaveGoogleDrive));
                            }
                        } else {
                            final DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, fileId);

                            Log.i(TAG, "file discard contents");
                            // The contents from newContents are not needed when the file already
                            // exists, so they are discarded before the existing file's contents
                            // are opened.
                            file.discardContents(mGoogleApiClient, result.getContents())
                                    .setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            // Reports the opening progress as a whole percentage
                                            // and sends a message only when that value changes;
                                            // for example, 512 of 2048 bytes gives 100*512/2048 =
                                            // 25. Reports with no known total are skipped, since
                                            // the division would otherwise be by zero.
                                            file.openContents(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, new DriveFile.DownloadProgressListener() {
                                                int lastPercent = -1;

                                                @Override
                                                public void onProgress(long bytesDownloaded, long bytesExpected) {
                                                    if (bytesExpected <= 0) {
                                                        return;
                                                    }
                                                    final int percentage = (int) (100 * bytesDownloaded / bytesExpected);

                                                    if (percentage != lastPercent) {
                                                        lastPercent = percentage;
                                                        if (getBaseContext() != null)
                                                            sendMessage(getBaseContext()
                                                                    .getString(R.string.syncToGoogleDriveLoading, lastPercent) + " %");
                                                    }
                                                }
                                            }).setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
                                                @Override
                                                public void onResult(DriveApi.ContentsResult contentsResult) {
                                                    if (!contentsResult.getStatus().isSuccess()) {
                                                        sendError(getString(R.string.errorSaveGoogleDrive));
                                                    } else {
                                                        try {
                                                            Log.i(TAG, "write to file");

                                                            final Contents contents = contentsResult.getContents();
                                                            String dir = FileUtils.getPackageFolder(getBaseContext());
                                                            final String fullFilePath = dir + "/" + SynchronizationService.getExportArchiveFileName();
                                                            Log.i(TAG, "file write progress...");
                                                            // If copying fails, the opened contents are
                                                            // discarded rather than committed, so the write is
                                                            // abandoned; the helper has already broadcast the
                                                            // error.
                                                            if (!writeFileToOutPutStream(getBaseContext(), fullFilePath, contents.getOutputStream())) {
                                                                file.discardContents(mGoogleApiClient, contents);
                                                                return;
                                                            }

                                                            // The commit metadata keeps the text/plain type and
                                                            // marks the file as viewed at the current time.
                                                            final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                                    .setViewed(true)
                                                                    .setMimeType("text/plain")
                                                                    .setLastViewedByMeDate(new Date()).build();

                                                            file.commitAndCloseContents(mGoogleApiClient, contents, changeSet)
                                                                    .setResultCallback(new ResultCallback<Status>() {

                                                                        @Override
                                                                        public void onResult(final Status result) {
                                                                            if (result.isSuccess()) {
                                                                                // The update path has no DriveFileResult of its own,
                                                                                // so one is built from the commit status. Its
                                                                                // getDriveFile returns null, which the callback in
                                                                                // saveFileToDrive never reads.
                                                                                DriveFolder.DriveFileResult driveFileResult = new DriveFolder.DriveFileResult() {
                                                                                    @Override
                                                                                    public DriveFile getDriveFile() {
                                                                                        return null;
                                                                                    }

                                                                                    @Override
                                                                                    public Status getStatus() {
                                                                                        return result.getStatus();
                                                                                    }
                                                                                };
                                                                                Log.i(TAG, "file write success status: " + result.getStatus().isSuccess());
                                                                                resultCallback.onResult(driveFileResult);
                                                                            } else {
                                                                                Log.i(TAG, "file write error status: " + result.getStatus().toString());
                                                                                // A commit failure is broadcast only while the
                                                                                // activity is not finishing. resultCallback is not
                                                                                // called, so the local file remains.
                                                                                if (!isFinishing()) {
                                                                                    sendError(getString(R.string.errorSaveGoogleDrive));
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Log.e(TAG, "error read File");
                                                            sendError(getString(R.string.errorSaveGoogleDrive));
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                });

        return true;
    }

    /**
     * Looks up the sync folder in the root, then the newest untrashed text/plain child titled
     * fileName. It downloads that file into the local package folder, closes the Drive contents
     * and reports through returnContent. Each lookup and the download run in nested result
     * callbacks, so the method returns before any of them.
     */
    private void readFile(final String parentFolderName, final String fileName, final ReturnContentListener returnContent) {
        Log.i(TAG, "readFile");

        final SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.CREATED_DATE).build();

        // This is the same folder query as in createTextFile. The loop here does not check
        // isFolder because the MIME filter already limits the results to folders.
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                .addFilter(Filters.eq(SearchableField.TITLE, SYNC_GOOGLE_DRIVE_FOLDER))
                .setSortOrder(sortOrder)
                .build();


        // check folder
        Drive.DriveApi.getRootFolder(mGoogleApiClient).queryChildren(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi
                        .MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        DriveId driveId = null;

                        final MetadataBuffer buffer = metadataBufferResult.getMetadataBuffer();
                        Iterator<Metadata> iterator = buffer.iterator();

                        if (iterator != null) {
                            while (iterator.hasNext()) {
                                final Metadata metadata = iterator.next();
                                if (metadata == null) continue;
                                if (metadata.isTrashed()) continue;
                                // The title comparison uses parentFolderName, which
                                // readFileFromDrive passes as SYNC_GOOGLE_DRIVE_FOLDER, the same
                                // title the query filters on.
                                if (!parentFolderName.equals(metadata.getTitle())) continue;
                                driveId = metadata.getDriveId();
                                Log.i(TAG, "Find folder: " + metadata.getTitle());
                                break;
                            }
                        }


                        if (driveId != null) {
                            final DriveId folderDriveId = driveId;
                            // read folder
                            final SortOrder sortOrder = new SortOrder.Builder()
                                    .addSortDescending(SortableField.CREATED_DATE).build();

                            final Query query = new Query.Builder()
                                    .addFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                                    .setSortOrder(sortOrder)
                                    .build();

                            Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId)
                                    .queryChildren(mGoogleApiClient, query)
                                    .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                                        @Override
                                        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                                            // read file

                                            DriveId fileId = null;
                                            // Starts at -1 and is replaced by the found file's
                                            // quota bytes; it serves as a fallback total for the
                                            // progress percentage.
                                            long size = -1L;

                                            final MetadataBuffer buffer = metadataBufferResult.getMetadataBuffer();
                                            Iterator<Metadata> iterator = buffer.iterator();

                                            if (iterator != null) {
                                                while (iterator.hasNext()) {
                                                    final Metadata metadata = iterator.next();
                                                    if (metadata == null) continue;
                                                    if (metadata.isTrashed()) continue;
                                                    if (!fileName.equals(metadata.getTitle())) continue;
                                                    fileId = metadata.getDriveId();
                                                    size = metadata.getQuotaBytesUsed();
                                                    Log.i(TAG, "Find File '" + metadata.getTitle() + "' .Quota " + metadata.getQuotaBytesUsed());
                                                    break;
                                                }
                                            }
                                            //read
                                            if (fileId != null) {
                                                //read file
                                                final DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, fileId);
                                                final long finalSize = size;
                                                // Opened read-only. Progress is measured against the
                                                // larger of the reported total and the quota size
                                                // taken from the metadata.
                                                file.openContents(mGoogleApiClient, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {
                                                    int lastPercent = -1;

                                                    @Override
                                                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                                                        Log.i(TAG, "Download " + bytesDownloaded + " / " + bytesExpected);
                                                        // Example: bytesExpected 4000 and quota 5000 give a
                                                        // maxSize of 5000, so 1000 bytes downloaded shows
                                                        // 20%. When bytesExpected is 0 or less, the generic
                                                        // sync message is sent instead of a percentage.
                                                        final long maxSize = bytesExpected > finalSize ? bytesExpected : finalSize;
                                                        if (maxSize <= 0 || bytesExpected <= 0) {
                                                            if (getBaseContext() != null)
                                                                sendMessage(getBaseContext()
                                                                        .getString(R.string.syncGoogleDrive));
                                                            return;
                                                        }
                                                        int percentage = (int) (100 * bytesDownloaded / maxSize);
                                                        // Clamped so that a download larger than both totals
                                                        // still shows 100; for example, 6000 of 5000 would
                                                        // otherwise give 120.
                                                        if (percentage > 100) {
                                                            percentage = 100;
                                                        }
                                                        if (percentage != lastPercent) {
                                                            lastPercent = percentage;
                                                            if (getBaseContext() != null)
                                                                sendMessage(getBaseContext()
                                                                        .getString(R.string.syncGoogleDriveLoading, lastPercent) + " %");
                                                        }
                                                    }
                                                }).setResultCallback(new ResultCallback<DriveApi.ContentsResult>() {
                                                    @Override
                                                    public void onResult(DriveApi.ContentsResult contentsResult) {
                                                        Log.i(TAG, "Read File");
                                                        if (!contentsResult.getStatus().isSuccess()) {
                                                            sendError(getString(R.string.errorReadFromGoogleDrive));
                                                            Log.e(TAG, "Read File error" + contentsResult.getStatus().toString());
                                                        } else {
                                                            try {
                                                                final Contents contents = contentsResult.getContents();
                                                                String dir = FileUtils.getPackageFolder(getBaseContext());
                                                                // readOutputStreamToFile closes the contents' input
                                                                // stream itself. commitAndCloseContents then
                                                                // releases the read-only contents whether or not the
                                                                // local write succeeded.
                                                                final boolean saved = readOutputStreamToFile(getBaseContext(),
                                                                        dir,
                                                                        SynchronizationService.getExportArchiveFileName(),
                                                                        contents.getInputStream());
                                                                // Success is reported only after the contents are
                                                                // closed and only when the local copy was written; a
                                                                // failed close reports error even though the local
                                                                // copy was already written.
                                                                file.commitAndCloseContents(mGoogleApiClient, contents)
                                                                        .setResultCallback(new ResultCallback<Status>() {
                                                                            @Override
                                                                            public void onResult(Status status) {
                                                                                if (!status.getStatus().isSuccess()) {
                                                                                    Log.e(TAG, "error read. " + status.getStatus().toString());
                                                                                    returnContent.error(R.string.errorReadFromGoogleDrive);
                                                                                } else if (saved) {
                                                                                    returnContent.success(getString(R.string.syncLoadedFromGoogleDrive));
                                                                                }
                                                                            }
                                                                        });
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Log.e(TAG, "error read File");
                                                                // An exception here is broadcast with the save error
                                                                // string, and no listener method is called.
                                                                sendError(getString(R.string.errorSaveGoogleDrive));
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                Log.e(TAG, "error read. fileId is null");
                                                // The folder was found but holds no untrashed file
                                                // with that title, so this is treated like a first
                                                // sync and handed to empty().
                                                returnContent.empty();
                                            }

                                        }
                                    });
                        } else {
                            Log.e(TAG, "error read. Folder is null");
                            // No sync folder exists in the root, which is treated the same as a
                            // missing file.
                            returnContent.empty();
                        }

                    }
                });

    }

    /**
     * The stream passed in is closed here in every case, so the caller must not use it afterwards.
     * Failures are broadcast and return false; nothing is thrown to the caller.
     */
    private boolean readOutputStreamToFile(Context currContext, String dir, String fileName, InputStream inputStream) {
        Log.i(TAG, "readOutputStreamToFile");
        OutputStream os = null;
        try {
            // write the inputStream to a FileOutputStream
            final File pathDirs = new File(dir);
            // mkdirs creates the package folder if it is missing. Its return value is ignored, so
            // a failure shows up when the FileOutputStream is opened.
            pathDirs.mkdirs();
            //delete old file
            File oldFile = new File(dir, fileName);
            // An existing file is removed and recreated empty before writing; the FileOutputStream
            // below would also truncate it.
            if (oldFile != null && oldFile.exists()) {
                oldFile.delete();
                oldFile.createNewFile();
                Log.i(TAG, "readOutputStreamToFile -> delete");
            }

            // The copy reads the Drive input stream to its end. The finally block closes both
            // streams after the return value is chosen, and a failed close is only printed, so
            // true is still returned.
            os = new FileOutputStream(dir + "/" + fileName);

            // copy the input stream to the file
            long out = IOUtils.copy(inputStream, os);
            Log.i(TAG, "load bytes: " + out);
            return true;
        } catch (Exception e) {
            //Logging exception
            Log.e(TAG, "readOutputStreamToFile", e);
            if (currContext != null) {
                sendError(currContext.getString(R.string.errorReadFromGoogleDrive));
            }
            return false;
        } finally {
            //close resources
            if (inputStream != null) {  try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * A missing or empty file has length 0, so nothing is copied and no error is sent. The output
     * stream is left open because it belongs to the Drive contents that are committed afterwards.
     * A failed read is broadcast and returns false.
     */
    private boolean writeFileToOutPutStream(Context currContext, String fullFilePath, OutputStream outputStream) {
        Log.i(TAG, "writeFileToOutPutStream");
        InputStream is = null;
        try {

            final File exportFIle = new File(fullFilePath);
            long fileLength = exportFIle.length();
            if (fileLength > 0) {
                is = new FileInputStream(fullFilePath);
                // copy the file to the output stream
                long out = IOUtils.copy(is, outputStream);
                Log.i(TAG, "write bytes: " + out);
            }
            // true means no exception occurred, whether or not any bytes were copied.
            return true;
        } catch (Exception e) {
            //Logging exception
            Log.e(TAG, "writeFileToOutPutStream", e);
            if (currContext != null) {
                sendError(currContext.getString(R.string.errorSaveGoogleDrive));
            }
            return false;
        } finally {
            //close resources
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
