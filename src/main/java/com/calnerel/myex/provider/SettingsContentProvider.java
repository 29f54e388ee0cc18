/*
 * Serves name/value settings from the single table of SettingsDatabaseHelper. Query and insert go
 * straight to that table whatever URI they are given. Update and delete throw, and getType returns
 * null.
 */
package com.calnerel.myex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Name/value settings (table SettingsTable.TABLE). Inserting a name that exists replaces its value.
 */
public class SettingsContentProvider extends ContentProvider {

	/**
	 * Must match the authority the provider is registered under, or the resolver cannot reach it.
	 */
	public static final String CONTENT_AUTHORITY = "com.calnerel.myex.provider.SettingsContentProvider";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	public static final Uri SETTINGS_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(SettingsDatabaseHelper.SettingsTable.TABLE).build();

	private SettingsDatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens or creates the database lazily, on the first getReadableDatabase
		// or getWritableDatabase call.
		helper = new SettingsDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(SettingsDatabaseHelper.SettingsTable.TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Registers the cursor for change notifications sent on uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that -1 is appended to the returned URI
		// as is.
		long id = helper.getWritableDatabase().insert(SettingsDatabaseHelper.SettingsTable.TABLE, null, values);
		return SETTINGS_URI_CONTENT.buildUpon().appendPath(String.valueOf(id)).build();
	}

	/** Settings are only inserted and read. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
