/*
 * Copies one or more images into a person's storage on a background worker and reports each
 * outcome to a ResultReceiver passed in the intent. onHandleIntent reads the extras, checks that
 * there is an image source, a person hash and a receiver, then loads the Person. It calls
 * saveImage once per gallery id, or once for a single URI or bitmap. saveImage turns the source
 * into a file path, hands it to Person.copyImage and sends COMPLETE or ERROR, and onHandleIntent
 * then sends ALL_COMPLETE whenever a receiver was supplied.
 */
package com.calnerel.myex.fragment;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.calnerel.myex.provider.Person;
import com.calnerel.myex.utils.FileUtils;
import com.calnerel.myex.utils.ImageUtils;

import java.util.ArrayList;

public class ImageCopyIntentService extends IntentService {
    private static final String TAG = ImageCopyIntentService.class.getSimpleName();

    public static final String EXTRA_IS_MAIN_IMAGE = "EXTRA_IS_MAIN_IMAGE";
    public static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    public static final String EXTRA_IMAGE_ID_LIST = "EXTRA_IMAGE_LIST_URI";
    public static final String EXTRA_OUT_IMAGE = "EXTRA_OUT_IMAGE";
    public static final String EXTRA_ERROR_OUT_OF_MEMORY = "EXTRA_ERROR_OUT_OF_MEMORY";
    public static final String EXTRA_PERSON_ID_HASH = "EXTRA_PERSON_ID_HASH";
    public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    public static final String EXTRA_IMAGE_DATA = "EXTRA_IMAGE_DATA";

    /**
     * COMPLETE and ERROR report single images, while ALL_COMPLETE is sent once at the end of each
     * intent that carried a receiver.
     */
    public static final int RECEIVER_IMAGE_COPY_COMPLETE = 100;
    public static final int RECEIVER_IMAGE_COPY_ERROR = 200;
    public static final int RECEIVER_IMAGE_COPY_ALL_COMPLETE = 300;

    public ImageCopyIntentService() {
        super("ImageCopyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        boolean isMainImage = false;
        Uri imageUri = null;
        ArrayList<Integer> imageIds = null;
        // A null string extra is mapped back to the empty string, so the TextUtils.isEmpty check
        // below covers both a missing hash and a null one.
        String personIdHash = "";
        ResultReceiver resultReceiver = null;
        Bitmap imageData = null;

        if (intent.hasExtra(EXTRA_IS_MAIN_IMAGE)) {
            isMainImage = intent.getBooleanExtra(EXTRA_IS_MAIN_IMAGE, false);
        }
        if (intent.hasExtra(EXTRA_IMAGE_URI)) {
            imageUri = intent.getParcelableExtra(EXTRA_IMAGE_URI);
        }
        if (intent.hasExtra(EXTRA_IMAGE_ID_LIST)) {
            imageIds = intent.getIntegerArrayListExtra(EXTRA_IMAGE_ID_LIST);
        }
        if (intent.hasExtra(EXTRA_IMAGE_DATA)) {
            imageData = intent.getParcelableExtra(EXTRA_IMAGE_DATA);
        }
        if (intent.hasExtra(EXTRA_PERSON_ID_HASH)) {
            personIdHash = intent.getStringExtra(EXTRA_PERSON_ID_HASH);
            if (personIdHash == null) personIdHash = "";
        }
        if (intent.hasExtra(EXTRA_RESULT_RECEIVER)) {
            resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        }

        // An intent is rejected if it has no image source, no person hash or no receiver. Without
        // a receiver nothing can be reported. With one, a rejected intent gets ERROR followed by
        // the ALL_COMPLETE below.
        if ((imageUri == null && imageData == null && imageIds == null) || TextUtils.isEmpty(personIdHash) || resultReceiver == null) {
            if (resultReceiver != null) {
                Bundle bundle = new Bundle();
                resultReceiver.send(RECEIVER_IMAGE_COPY_ERROR, bundle);
            }
        } else {
            Person person = new Person(personIdHash);
            person.load(getBaseContext());

            // The id list takes priority: each id becomes a MediaStore external image URI, for
            // example id 42 gives the images content URI ending in /42. Because imageUri is then
            // set, saveImage ignores imageData. An empty list copies nothing, and only
            // ALL_COMPLETE is sent.
            if (imageIds != null) {
                for (Integer imageId : imageIds) {
                    imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    saveImage(imageUri, person, imageData, isMainImage, resultReceiver);
                }
            } else {
                saveImage(imageUri, person, imageData, isMainImage, resultReceiver);
            }
        }

        // This is sent after every path, including rejection and per-image errors, so it marks the
        // end of the work rather than success.
        if (resultReceiver != null) {
            resultReceiver.send(RECEIVER_IMAGE_COPY_ALL_COMPLETE, Bundle.EMPTY);
        }
    }

    /**
     * A URI takes priority over a bitmap. If neither yields a path, the method returns without
     * sending anything. Exceptions become ERROR results instead of escaping, so one failing image
     * does not stop the loop in onHandleIntent.
     */
    private void saveImage(Uri imageUri, Person person, Bitmap imageData, boolean isMainImage, ResultReceiver resultReceiver) {
        try {
            String picturePath = null;

            if (imageUri != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(imageUri,
                        filePathColumn, null, null, null);
                try {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) cursor.close();
                }
            } else if (imageData != null) {
                // The bitmap is written under a fixed name in the package folder's tmp directory,
                // so each bitmap overwrites the last temporary file. A failed save leaves
                // picturePath null.
                final String outImgPath = FileUtils.getPackageFolder(getBaseContext()) + "/tmp";
                final String tmpImageName = "tmpImageName";
                boolean isSaved = ImageUtils.save(outImgPath, tmpImageName, imageData);
                if (isSaved) {
                    picturePath = outImgPath + "/" + tmpImageName;
                }
            }

            if (picturePath == null) {
                return;
            }

            try {
                // A null or empty name is reported as ERROR. A non-empty name is reported as
                // COMPLETE, together with the person's hash and the main-image flag.
                String imageName = person.copyImage(picturePath, getBaseContext(), isMainImage);
                if (resultReceiver != null) {
                    if (!TextUtils.isEmpty(imageName)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_OUT_IMAGE, imageName);
                        bundle.putString(EXTRA_PERSON_ID_HASH, person.getIdHash());
                        bundle.putBoolean(EXTRA_IS_MAIN_IMAGE, isMainImage);
                        resultReceiver.send(RECEIVER_IMAGE_COPY_COMPLETE, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        resultReceiver.send(RECEIVER_IMAGE_COPY_ERROR, bundle);
                    }
                }

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The
                // extra flag tells the receiver that memory caused the failure.
                Log.e(TAG, "onActivityResult -> load image. OutOfMemoryError " + e.getMessage(), e);
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(EXTRA_ERROR_OUT_OF_MEMORY, true);
                    resultReceiver.send(RECEIVER_IMAGE_COPY_ERROR, bundle);
                }
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult -> load image. " + e.getMessage(), e);
                if (resultReceiver != null) {
                    resultReceiver.send(RECEIVER_IMAGE_COPY_ERROR, Bundle.EMPTY);
                }
            } finally {
                // the temporary file is only created for bitmap data, and only without a URI
                if (imageUri == null && imageData != null && !TextUtils.isEmpty(picturePath)) {
                    FileUtils.delete(picturePath);
                }
            }
        } catch (Exception e) {
            // Failures before copyImage end here, such as a null cursor or a query with no row.
            Log.e(TAG, "onActivityResult " + e.getMessage(), e);
            e.printStackTrace();
            if (resultReceiver != null) {
                resultReceiver.send(RECEIVER_IMAGE_COPY_ERROR, Bundle.EMPTY);
            }
        }
    }
}
