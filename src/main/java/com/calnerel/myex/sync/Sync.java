/*
 * Moves the person, photo and diary tables between the content provider and a single JSON
 * document, and prunes the photo folder. export reads the three tables through
 * PersonContentProvider into a PersonData tree and passes the Gson text to an OnSyncListener.
 * importData parses that text and inserts or updates rows, comparing each record's update time
 * with the stored one. The private *LastUpdate helpers supply that stored time, returning -1 when
 * no row exists. cleanPhotoDir works separately: it deletes files in the photo folder that no live
 * photo row points to, and since the class holds no state, calls may come in any order.
 */
package com.calnerel.myex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.calnerel.myex.R;
import com.calnerel.myex.fragment.PayVersion;
import com.calnerel.myex.provider.Account;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sync {
    public static final String TAG = "Sync";
    public static final String FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Callbacks for both directions: error gets a string resource id, complete gets the exported
     * JSON or, after an import, a fixed marker, and empty means there was nothing to export or
     * import.
     */
    public interface OnSyncListener {
        public void error(int strResId);
        public void complete(String text);
        public void empty();
    }

    /*============================================================================
    *PUBLIC METHODS
    *==============================================================================*/
    public static Gson getGson() {
        // A new Gson is built on each call. The date pattern applies only to Date values, and the
        // sync classes carry every time as a Long, which is written as a plain number. Gson leaves
        // null fields out, so unset times do not appear in the text.
        return new GsonBuilder()
                .setDateFormat(FORMAT_STRING)
                .create();
    }

    public void export(Context context, OnSyncListener listener) {
        // Without a context the method returns at once, and the listener gets no callback at all.
        if (context == null) {
            return;
        }
        /*************GET PERSONS FROM DB****************/
        Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT;
        // Persons are read first. personData stays null when this cursor has no rows, the photo
        // and diary passes below are then skipped, and the listener gets empty().
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        int personCount = 0;
        PersonData personData = null;
        try {
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                personData = new PersonData();
                // The current person limit goes out with the data so that importData can raise the
                // limit on the receiving side.
                personData.maxPerson = PayVersion.getMaxPerson(context);
                personCount = cursor.getCount();
                // Each array is sized from the cursor count and filled through counter, one slot
                // per row, in cursor order.
                personData.personJson = new PersonJson[personCount];
                int counter = 0;
                do {
                    personData.personJson[counter] = new PersonJson();

                    // Column indices are looked up again on every row. Only the columns listed
                    // here are copied, so sname, person_date_add, deleted and accountId keep their
                    // defaults in the exported person.
                    int personIdHashColumnIndex = cursor.getColumnIndex("person_id_hash");
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    int nameNormalizedColumnIndex = cursor.getColumnIndex("name_normalized");
                    int cityColumnIndex = cursor.getColumnIndex("city");
                    int commentColumnIndex = cursor.getColumnIndex("comment");
                    int meetFormColumnIndex = cursor.getColumnIndex("meet_form");
                    int meetToColumnIndex = cursor.getColumnIndex("meet_to");
                    int birthDateColumnIndex = cursor.getColumnIndex("birth_date");
                    int birthDateOnlyYearColumnIndex = cursor.getColumnIndex("birth_date_only_year");
                    int atTheMomentColumnIndex = cursor.getColumnIndex("at_the_moment");
                    int mainImgColumnIndex = cursor.getColumnIndex("main_img");
                    int mainImgIdColumnIndex = cursor.getColumnIndex("main_img_id");
                    int personDateUpdateColumnIndex = cursor.getColumnIndex("person_date_update");

                    long meetFormLongValue = cursor.getLong(meetFormColumnIndex);
                    long meetToLongValue = cursor.getLong(meetToColumnIndex);
                    long birthDateLongValue = cursor.getLong(birthDateColumnIndex);
                    long personDateUpdate = cursor.getLong(personDateUpdateColumnIndex);

                    personData.personJson[counter].person_id_hash = cursor.getString(personIdHashColumnIndex);
                    personData.personJson[counter].name = cursor.getString(nameColumnIndex);
                    personData.personJson[counter].name_normalized = cursor.getString(nameNormalizedColumnIndex);
                    personData.personJson[counter].city = cursor.getString(cityColumnIndex);
                    personData.personJson[counter].comment = cursor.getString(commentColumnIndex);
                    // Values of zero or less keep the defaults: -1 for the meet and birth dates,
                    // null for the update time, which Gson then omits. For example, meet_form 0 in
                    // the table goes out as -1, and importData skips it because it only writes
                    // dates above zero.
                    if (meetFormLongValue > 0) {
                        personData.personJson[counter].meet_form = meetFormLongValue;
                    }
                    if (meetToLongValue > 0) {
                        personData.personJson[counter].meet_to = meetToLongValue;
                    }
                    if (birthDateLongValue > 0) {
                        personData.personJson[counter].birth_date = birthDateLongValue;
                    }
                    personData.personJson[counter].birth_date_only_year = cursor.getInt(birthDateOnlyYearColumnIndex);
                    personData.personJson[counter].at_the_moment = cursor.getInt(atTheMomentColumnIndex);
                    personData.personJson[counter].main_img = cursor.getString(mainImgColumnIndex);
                    personData.personJson[counter].main_img_id = cursor.getInt(mainImgIdColumnIndex);
                    if (personDateUpdate > 0) {
                        personData.personJson[counter].person_date_update = personDateUpdate;
                    }
                    counter++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure is logged and reported through error(), but the method carries on, and
            // whatever personData already holds still reaches the final complete or empty call.
            Log.e("SYNC", "export", e);
            if (listener != null) {
                listener.error(R.string.errorExport);
            }
        } finally {
            // The cursor is closed whether the loop finished or threw.
            if (cursor != null) {
                cursor.close();
            }
        }

        /**************GET PHOTOS FROM DB****************/
        if (personData != null) {
            // Photos are read only when persons were found, and each row keeps its _id so that
            // importData can match it on the other side.
            uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT;
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            int photoCount = 0;
            try {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    photoCount = cursor.getCount();
                    personData.photoJson = new PhotoJson[photoCount];
                    int counter = 0;
                    do {
                        personData.photoJson[counter] = new PhotoJson();

                        int photoIdColumnIndex = cursor.getColumnIndex("_id");
                        int personIdHashColumnIndex = cursor.getColumnIndex("person_id_hash");
                        int imagePathColumnIndex = cursor.getColumnIndex("image_path");
                        int isMainColumnIndex = cursor.getColumnIndex("is_main");
                        int photoDateAddColumnIndex = cursor.getColumnIndex("photo_date_add");
                        int photoDateUpdateColumnIndex = cursor.getColumnIndex("photo_date_update");
                        int deletedColumnIndex = cursor.getColumnIndex("deleted");

                        long photoDateAdd = cursor.getLong(photoDateAddColumnIndex);
                        long photoDateUpdate = cursor.getLong(photoDateUpdateColumnIndex);

                        personData.photoJson[counter]._id = cursor.getInt(photoIdColumnIndex);
                        // Times at or below zero stay null and are left out of the JSON.
                        if (photoDateAdd > 0) {
                            personData.photoJson[counter].photo_date_add = photoDateAdd;
                        }
                        if (photoDateUpdate > 0) {
                            personData.photoJson[counter].photo_date_update = photoDateUpdate;
                        }

                        personData.photoJson[counter].person_id_hash = cursor.getString(personIdHashColumnIndex);
                        personData.photoJson[counter].image_path = cursor.getString(imagePathColumnIndex);
                        personData.photoJson[counter].is_main = cursor.getInt(isMainColumnIndex);
                        // The deleted flag is copied as stored, so a photo marked deleted keeps
                        // that mark after import.
                        personData.photoJson[counter].deleted = cursor.getInt(deletedColumnIndex);
                        counter++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("SYNC", "export", e);
                if (listener != null) {
                    listener.error(R.string.errorExport);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**************GET DIARIES FROM DB****************/
        if (personData != null) {
            // Diaries follow the photo pattern: _id, owner hash, title and text, only positive
            // times, and the deleted flag.
            uri = PersonContentProvider.DIARY_LIST_URI_CONTENT;
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            int diaryCount = 0;
            try {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    diaryCount = cursor.getCount();
                    personData.diaryJson = new DiaryJson[diaryCount];
                    int counter = 0;
                    do {
                        personData.diaryJson[counter] = new DiaryJson();

                        int diaryIdColumnIndex = cursor.getColumnIndex("_id");
                        int personIdHashColumnIndex = cursor.getColumnIndex("person_id_hash");
                        int diaryTitleColumnIndex = cursor.getColumnIndex("diary_title");
                        int diaryTextColumnIndex = cursor.getColumnIndex("diary_text");
                        int diaryDateColumnIndex = cursor.getColumnIndex("diary_date");
                        int diaryDateAddColumnIndex = cursor.getColumnIndex("diary_date_add");
                        int diaryDateUpdateColumnIndex = cursor.getColumnIndex("diary_date_update");
                        int deletedColumnIndex = cursor.getColumnIndex("deleted");

                        long diaryDatelongValue = cursor.getLong(diaryDateColumnIndex);
                        long diaryDateAddlongValue = cursor.getLong(diaryDateAddColumnIndex);
                        long diaryDateUpdatelongValue = cursor.getLong(diaryDateUpdateColumnIndex);

                        // The diary _id is exported because importData uses it to find an existing
                        // row.
                        personData.diaryJson[counter]._id = cursor.getInt(diaryIdColumnIndex);
                        personData.diaryJson[counter].person_id_hash = cursor.getString(personIdHashColumnIndex);
                        personData.diaryJson[counter].diary_title = cursor.getString(diaryTitleColumnIndex);
                        personData.diaryJson[counter].diary_text = cursor.getString(diaryTextColumnIndex);
                        if (diaryDatelongValue > 0) {
                            personData.diaryJson[counter].diary_date = diaryDatelongValue;
                        }
                        if (diaryDateAddlongValue > 0) {
                            personData.diaryJson[counter].diary_date_add = diaryDateAddlongValue;
                        }
                        if (diaryDateUpdatelongValue > 0) {
                            personData.diaryJson[counter].diary_date_update = diaryDateUpdatelongValue;
                        }
                        personData.diaryJson[counter].deleted = cursor.getInt(deletedColumnIndex);
                        counter++;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("SYNC", "export", e);
                if (listener != null) {
                    listener.error(R.string.errorExport);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (listener != null) {
            // personData is created only when the person cursor had rows, so in the normal case
            // the whole tree, photos and diaries included, goes out as one JSON string.
            if (personData != null && personData.personJson.length > 0) {
                String text = getGson().toJson(personData);
                listener.complete(text);
            } else {
                // Reached when there were no persons; photos and diaries alone are never exported.
                listener.empty();
            }
        }
    }

    public void importData(Context context, String json, OnSyncListener listener) {
        // Records are applied in the order persons, photos, diaries. Each record is inserted when
        // no matching row exists, or updated when its update time is newer than the stored one.
        PersonData personJson;
        try {
            // Gson returns null for empty input, which leads to empty() below. Malformed text
            // throws and ends in error().
            personJson = getGson().fromJson(json, PersonData.class);
            if (personJson != null) {
                try {
                    // The person limit only grows. With a stored limit of 5, an incoming 10 is
                    // saved and an incoming 3 is ignored. A failure here is printed, and the
                    // import continues.
                    if (personJson.maxPerson != null) {
                        Integer curMax = PayVersion.getMaxPerson(context);
                        if (curMax == null || curMax < personJson.maxPerson) {
                            PayVersion.setMaxPersonValue(context, personJson.maxPerson);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (personJson.personJson != null && personJson.personJson.length > 0) {
                    Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT;
                    for (PersonJson pJson : personJson.personJson) {
                        ContentValues cv = new ContentValues();
                        // Every imported person gets the local account id; the accountId carried
                        // in the JSON is not used.
                        cv.put("accountId", Account.getAccountId());
                        // Only non-null fields are put, so an update leaves any column the JSON
                        // lacks untouched.
                        if (pJson.name != null) {
                            cv.put("name", pJson.name);
                        }
                        if (pJson.name_normalized != null) {
                            cv.put("name_normalized", pJson.name_normalized);
                        }
                        if (pJson.sname != null) {
                            cv.put("sname", pJson.sname);
                        }
                        if (pJson.city != null) {
                            cv.put("city", pJson.city);
                        }
                        if (pJson.comment != null) {
                            cv.put("comment", pJson.comment);
                        }
                        // Dates must be above zero, so the -1 exported for no date never
                        // overwrites a stored date.
                        if (pJson.meet_form != null && pJson.meet_form > 0) {
                            cv.put("meet_form", pJson.meet_form);
                        }
                        if (pJson.meet_to != null && pJson.meet_to > 0) {
                            cv.put("meet_to", pJson.meet_to);
                        }
                        if (pJson.birth_date != null && pJson.birth_date > 0) {
                            cv.put("birth_date", pJson.birth_date);
                        }
                        if (pJson.birth_date_only_year != null) {
                            cv.put("birth_date_only_year", pJson.birth_date_only_year);
                        }
                        if (pJson.at_the_moment != null) {
                            cv.put("at_the_moment", pJson.at_the_moment);
                        }
                        if (pJson.main_img_id != null) {
                            cv.put("main_img_id", pJson.main_img_id);
                        }
                        if (pJson.main_img != null) {
                            cv.put("main_img", pJson.main_img);
                        }
                        if (pJson.person_date_add != null) {
                            cv.put("person_date_add", pJson.person_date_add);
                        }
                        if (pJson.person_date_update != null) {
                            cv.put("person_date_update", pJson.person_date_update);
                        }
                        if (pJson.deleted != null) {
                            // A missing deleted flag is written as 0.
                            cv.put("deleted", pJson.deleted);
                        } else {
                            cv.put("deleted", 0);
                        }
                        // baseUpdateTime is -1 when no row has this hash, and otherwise the stored
                        // update time, with negatives raised to 0. For example, with a stored
                        // 1000, an incoming 2000 updates the row, an incoming 500 is skipped and
                        // an incoming null updates anyway. With no row, the record is inserted.
                        long baseUpdateTime = getPersonLastUpdate(context, pJson.person_id_hash);
                        if (baseUpdateTime >= 0 &&
                                (pJson.person_date_update == null || baseUpdateTime < pJson.person_date_update)) {
                            // The update addresses the row by the hash appended to the person URI,
                            // so person_id_hash itself is not among the updated values.
                            context.getContentResolver().update(uri.buildUpon().appendPath(String.valueOf(pJson.person_id_hash)).build(), cv, null, null);
                        } else if (baseUpdateTime < 0) {
                            if (pJson.deleted == null) {
                                cv.put("deleted", 0);
                            }
                            // The hash is put only for an insert, where it becomes the key that
                            // later imports match on.
                            cv.put("person_id_hash", pJson.person_id_hash);
                            context.getContentResolver().insert(uri, cv);
                        }
                    }
                }
                if (personJson.photoJson != null && personJson.photoJson.length > 0) {
                    Uri uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT;
                    for (PhotoJson pJson : personJson.photoJson) {
                        ContentValues cv = new ContentValues();
                        // Photo fields are put only when present, and the two times only when
                        // above zero, as with persons.
                        if (pJson.person_id_hash != null) {
                            cv.put("person_id_hash", pJson.person_id_hash);
                        }
                        if (pJson.image_path != null) {
                            cv.put("image_path", pJson.image_path);
                        }
                        if (pJson.is_main != null) {
                            cv.put("is_main", pJson.is_main);
                        }
                        if (pJson.photo_date_add != null) {
                            if (pJson.photo_date_add > 0) {
                                cv.put("photo_date_add", pJson.photo_date_add);
                            }
                        }
                        if (pJson.photo_date_update != null) {
                            if (pJson.photo_date_update > 0) {
                                cv.put("photo_date_update", pJson.photo_date_update);
                            }
                        }
                        if (pJson.deleted != null) {
                            cv.put("deleted", pJson.deleted);
                        } else {
                            cv.put("deleted", 0);
                        }

                        // A missing update time counts as 0. A stored time is never below 0, so
                        // such a photo never updates an existing row and can only be inserted.
                        if (pJson.photo_date_update == null) {
                            pJson.photo_date_update = 0L;
                        }
                        // Photos are matched by _id. For example, no row gives -1 and an insert; a
                        // stored 300 with an incoming 400 updates; equal times leave the row
                        // alone.
                        long baseUpdateTime = getPhotoLastUpdate(context, pJson._id);
                        if (baseUpdateTime < 0) {
                            context.getContentResolver().insert(uri, cv);
                        } else if (baseUpdateTime < pJson.photo_date_update) {
                            // The update URI is the photo list URI with the _id appended.
                            context.getContentResolver().update(uri.buildUpon().appendPath(String.valueOf(pJson._id)).build(), cv, null, null);
                        }
                    }

                }
                if (personJson.diaryJson != null && personJson.diaryJson.length > 0) {
                    Uri uri = PersonContentProvider.DIARY_LIST_URI_CONTENT;
                    for (DiaryJson dJson : personJson.diaryJson) {
                        ContentValues cv = new ContentValues();
                        if (dJson.person_id_hash != null) {
                            cv.put("person_id_hash", dJson.person_id_hash);
                        }
                        if (dJson.diary_title != null) {
                            cv.put("diary_title", dJson.diary_title);
                        }
                        if (dJson.diary_text != null) {
                            cv.put("diary_text", dJson.diary_text);
                        }
                        if (dJson.diary_date != null) {
                            if (dJson.diary_date > 0) {
                                cv.put("diary_date", dJson.diary_date);
                            }
                        }
                        if (dJson.diary_date_add != null) {
                            if (dJson.diary_date_add > 0) {
                                cv.put("diary_date_add", dJson.diary_date_add);
                            }
                        }
                        if (dJson.diary_date_update != null) {
                            if (dJson.diary_date_update > 0) {
                                cv.put("diary_date_update", dJson.diary_date_update);
                            }
                        }
                        if (dJson.deleted != null) {
                            cv.put("deleted", dJson.deleted);
                        } else {
                            cv.put("deleted", 0);
                        }
                        // Diaries are matched by _id. An update needs a non-null incoming
                        // diary_date_update greater than the stored one, so a diary without that
                        // time is only ever inserted.
                        long baseUpdateTime = getDiaryLastUpdate(context, dJson._id);
                        if (baseUpdateTime < 0) {
                            context.getContentResolver().insert(uri, cv);
                        } else if (dJson.diary_date_update != null && baseUpdateTime < dJson.diary_date_update) {
                            context.getContentResolver().update(uri.buildUpon().appendPath(String.valueOf(dJson._id)).build(), cv, null, null);
                        }
                    }
                }
            } else {
                // Nothing was parsed, so empty() is reported and complete() is skipped.
                listener.empty();
                return;
            }
            // complete() gets the fixed text FINISH here rather than data.
            listener.complete("FINISH");
        } catch (Exception e) {
            // Any exception from parsing or from a provider call stops the loop, and records after
            // the failing one are not applied.
            Log.e(TAG, "import", e);
            listener.error(R.string.errorImportToDb);
        }
    }

    /*==============================================================================
    *PRIVATE METHODS
    *==============================================================================*/
    private long getPersonLastUpdate(Context context, String person_id_hash) {
        // -1 means no matching row. A found row never yields less than 0, so callers can tell a
        // missing row from a stored time at or below zero.
        long lastUpdate = -1;
        Uri uri = PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT;
        String[] proj = new String[]{"person_id_hash", "person_date_update"};
        String where = "person_id_hash = ?";
        String[] attr = new String[]{String.valueOf(person_id_hash)};
        Cursor cursor = context.getContentResolver().query(uri, proj, where, attr, null);
        try {
            if (cursor.moveToFirst()) {
                int updateCol = cursor.getColumnIndex("person_date_update");
                lastUpdate = cursor.getLong(updateCol);
                if (lastUpdate < 0) {
                    lastUpdate = 0;
                }
            }
        } catch (Exception e) {
            // When the query or read fails, lastUpdate is still -1, so the caller treats the
            // person as new and inserts it.
            Log.e(TAG, "getPersonLastUpdate", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUpdate;
    }

    /**
     * Same contract as getPersonLastUpdate, keyed by _id: -1 when no row is found, otherwise the
     * stored photo_date_update, raised to at least 0.
     */
    private long getPhotoLastUpdate(Context context, int photoId) {
        long lastUpdate = -1;
        Uri uri = PersonContentProvider.PHOTO_STRONG_LIST_URI_CONTENT;
        String[] proj = new String[]{"person_id_hash", "photo_date_update", "deleted"};
        String where = "_id = ?";
        String[] attr = new String[]{String.valueOf(photoId)};
        Cursor cursor = context.getContentResolver().query(uri, proj, where, attr, null);
        try {
            if (cursor.moveToFirst()) {
                int updateCol = cursor.getColumnIndex("photo_date_update");
                lastUpdate = cursor.getLong(updateCol);
                if (lastUpdate < 0) {
                    lastUpdate = 0;
                }
            }
        } catch (Exception e) {
            // On failure -1 is returned, which importData answers with an insert.
            Log.e(TAG, "getPhotoLastUpdate", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUpdate;
    }

    /**
     * Same contract for diaries: -1 when no row has this _id, otherwise diary_date_update, raised
     * to at least 0.
     */
    private long getDiaryLastUpdate(Context context, int id) {
        long lastUpdate = -1;
        Uri uri = PersonContentProvider.DIARY_STRONG_LIST_URI_CONTENT;
        String[] proj = new String[]{"person_id_hash", "diary_date_update"};
        String where = "_id = ?";
        String[] attr = new String[]{String.valueOf(id)};
        Cursor cursor = context.getContentResolver().query(uri, proj, where, attr, null);
        try {
            if (cursor.moveToFirst()) {
                int updateCol = cursor.getColumnIndex("diary_date_update");
                lastUpdate = cursor.getLong(updateCol);
                if (lastUpdate < 0) {
                    lastUpdate = 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getDiaryLastUpdate", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUpdate;
    }

    /******************************************************************************
     * IMAGE IN DIR
     * *****************************************************************************/
    public void cleanPhotoDir(Context context) {
        // Deletes each file in the photo folder whose absolute path equals no image_path of a
        // non-deleted photo row. The match is an exact string comparison, so a stored path must be
        // written the same way as File.getAbsolutePath for its file to survive.
        List<String> dirPhotos = getPhotosInPhotoDir(context);
        List<String> dbPhotos = getAllNotDeletedPhotos(context);
        // Nothing is deleted when either list is empty, so an empty or unreadable photo table
        // leaves the folder as it is.
        if (dirPhotos.size() > 0 && dbPhotos.size() > 0) {
            for (String dirImg : dirPhotos) {
                boolean find = false;
                // Each file is checked against every stored path, so the work grows with files
                // times rows.
                for (String dbImg : dbPhotos) {
                    if (dbImg.equals(dirImg)) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    File delFile = new File(dirImg);
                    if (delFile.exists()) {
                        // The result of delete is not checked, so a file that cannot be removed
                        // stays and is tried again on the next call.
                        delFile.delete();
                    }
                }
            }
        }
    }

    private List<String> getPhotosInPhotoDir(Context context) {
        String pathName = FileUtils.getPackageFolder(context);
        // The folder is the package folder followed by /person/photos.
        String outImgPath = pathName + "/person/photos";

        List<String> paths = new ArrayList<>();
        File directory = new File(outImgPath);
        File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, and the result is
        // then an empty list, which makes cleanPhotoDir do nothing.
        if (files == null) {
            return paths;
        }
        for (int i = 0; i < files.length; i++) {
            paths.add(files[i].getAbsolutePath());
        }
        return paths;
    }

    private List<String> getAllNotDeletedPhotos(Context context) {
        List<String> dbImagePath = new ArrayList<>();
        Uri uri = PersonContentProvider.PHOTO_STRONG_LIST_URI_CONTENT;
        String[] proj = new String[]{"image_path", "deleted"};
        // Rows whose deleted value is anything other than 1 count as live.
        String where = "deleted != ?";
        String[] attr = new String[]{String.valueOf(1)};
        Cursor cursor = context.getContentResolver().query(uri, proj, where, attr, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int colImagePath = cursor.getColumnIndex("image_path");
                    dbImagePath.add(cursor.getString(colImagePath));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On failure the paths read so far are returned, and cleanPhotoDir treats any file not
            // among them as unused.
            Log.e(TAG, "cleanPhotos", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dbImagePath;
    }

}
