/*
 * Exposes the person, photos and diary tables of PersonDatabaseHelper through content URIs. Each
 * call is routed by the code that the static UriMatcher assigns to the URI path. Plain list URIs
 * hide rows whose deleted column is not "0", the STRONG_ variants see every row, and single-item
 * URIs address a person by its person_id_hash and a photo or diary entry by its _id. Deletes
 * through the plain photo and diary URIs and through every single-item URI set deleted to 1
 * instead of removing rows; the person list and the STRONG_ photo and diary URIs remove rows.
 * After a delete, insert or update the request URI is notified, and each query cursor watches that
 * URI.
 */
package com.calnerel.myex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calnerel.myex.utils.FileUtils;

/**
 * Работа с таблицами person, photos, diary
 */
public class PersonContentProvider extends ContentProvider {
	/**
	 * происходит загрузка не удаленных записей таблицы Person
	 * **/
	private static final int PERSON_LIST = 100;
	/**
	 * Holds the same text as PersonTable.TABLE, which is what the matcher and
	 * PERSON_LIST_URI_CONTENT actually use, so the two must stay equal for this constant to name
	 * the routed path.
	 */
	public static final String PATH_PERSON_LIST = "person";
	/**
	 * происходит загрузка всей таблицы Person целиком, включая удаленные записи
	 * **/
	private static final int PERSON_STRONG_LIST = 150;
	public static final String PATH_PERSON_STRONG_LIST = "STRONG_person";
	/**
	 * на удаление или редактиравание не удаленной записи
	 * **/
	private static final int PERSON = 200;
	
	/**
	 * происходит загрузка не удаленных записей таблицы Photo
	 * **/
	private static final int PHOTO_LIST = 300;
	public static final String PATH_PHOTOS_LIST = "photos";
	
	/**
	 * вся таблица Photo, включая удаленные записи; удаление физическое
	 * **/
	private static final int PHOTO_STRONG_LIST = 350;
	public static final String PATH_PHOTOS_STRONG_LIST = "STRONG_photos";
	
	/**
	 * на удаление или редактиравание одного фото
	 * **/
	private static final int PHOTO = 400;
	
	/**
	 * происходит загрузка не удаленных записей таблицы Diary
	 * **/
	private static final int DIARY_LIST = 500;
	public static final String PATH_DIARY_LIST = "diary";
	
	/**
	 * происходит загрузка всей таблицы Diary, включая удаленные записи
	 * **/
	private static final int DIARY_STRONG_LIST = 550;
	public static final String PATH_DIARY_STRONG_LIST = "STRONG_diary";
	
	/**
	 * на удаление или редактиравание не удаленной записи
	 * **/
	private static final int DIARY = 600;
	
	
	/**
	 * Built during class initialisation, before the constants declared below it; this works only
	 * because CONTENT_AUTHORITY, the PATH_ strings and the table names are compile-time constants
	 * inlined by the compiler. Making any of them non-constant would leave them null when
	 * buildUriMatcher runs.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
 // content://com.calnerel.myex.provider.PersonContentProvider/person
	
	public static final String CONTENT_AUTHORITY = "com.calnerel.myex.provider.PersonContentProvider";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://"+ CONTENT_AUTHORITY);
	public static final Uri PERSON_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PersonDatabaseHelper.PersonTable.TABLE).build();
	public static final Uri PHOTO_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PersonDatabaseHelper.PhotoTable.TABLE).build();
	public static final Uri DIARY_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PersonDatabaseHelper.DiaryTable.TABLE).build();
	
	/**
	 * Clients use these to reach every row, including soft-deleted ones, for queries and physical
	 * deletes.
	 */
	public static final Uri PERSON_STRONG_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH_PERSON_STRONG_LIST).build();
	public static final Uri PHOTO_STRONG_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH_PHOTOS_STRONG_LIST).build();
	public static final Uri DIARY_STRONG_LIST_URI_CONTENT = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH_DIARY_STRONG_LIST).build();
	
	/**
	 * Assigned in onCreate; every delete, insert, query and update dereferences it, so none may
	 * run before onCreate.
	 */
	private PersonDatabaseHelper helper;

	/**
	 * Registers the nine path patterns for CONTENT_AUTHORITY; anything else matches NO_MATCH (-1),
	 * which no switch below handles.
	 */
	private static UriMatcher buildUriMatcher() {

		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// PersonTable
		matcher.addURI(CONTENT_AUTHORITY, 
				PersonDatabaseHelper.PersonTable.TABLE, 
				PERSON_LIST);
		matcher.addURI(CONTENT_AUTHORITY, 
				PATH_PERSON_STRONG_LIST, 
				PERSON_STRONG_LIST);
		// "*" accepts any single segment, so a person is addressed by its text person_id_hash
		// rather than a numeric id; "person/abc" gives PERSON.
		matcher.addURI(CONTENT_AUTHORITY, 
				PersonDatabaseHelper.PersonTable.TABLE + "/*",
				PERSON);
		
		// PhotoTable
		matcher.addURI(CONTENT_AUTHORITY, 
				PersonDatabaseHelper.PhotoTable.TABLE, 
				PHOTO_LIST);
		matcher.addURI(CONTENT_AUTHORITY, 
				PATH_PHOTOS_STRONG_LIST, 
				PHOTO_STRONG_LIST);
		// "#" accepts digits only: "photos/12" gives PHOTO, while "photos/abc" and "photos/-1"
		// give NO_MATCH.
		matcher.addURI(CONTENT_AUTHORITY, 
				PersonDatabaseHelper.PhotoTable.TABLE + "/#",
				PHOTO);	
		
		// DiaryTable
		matcher.addURI(CONTENT_AUTHORITY, 
				PersonDatabaseHelper.DiaryTable.TABLE, 
				DIARY_LIST);
		matcher.addURI(CONTENT_AUTHORITY, 
				PATH_DIARY_STRONG_LIST, 
				DIARY_STRONG_LIST);
		matcher.addURI(CONTENT_AUTHORITY,
				PersonDatabaseHelper.DiaryTable.TABLE + "/#", 
				DIARY);
	
		
		return matcher;
	}

	/**
	 * Only constructs the helper; SQLiteOpenHelper opens or creates personDB on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		helper = new PersonDatabaseHelper(getContext());
		return true;
	}
	
	/**
	 * Returns the number of rows removed or marked deleted in the table the URI names; rows
	 * touched in other tables by a cascade are not counted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int delCount = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		// URIs with no case here, such as STRONG_person or an unmatched path, change nothing and
		// leave delCount at 0, yet still reach the notification below.
		switch (uriMatcher.match(uri)){
		// Removes the selected person rows (every row for a null selection); photo and diary rows
		// are not touched.
		case PERSON_LIST:
			// TODO delete photo file in storage
		
			delCount = db.delete(PersonDatabaseHelper.PersonTable.TABLE, selection, selectionArgs);
			
			break;
		// Soft-deletes the person whose hash is the last path segment, then cascades: image files
		// of all that person's photo rows are removed from storage, those rows are marked deleted,
		// and the person's diary rows are removed outright.
		case PERSON:
			// Обновляем таблицу Persons
			ContentValues personCv = new ContentValues();
			// Resets the main image columns to "" and 0 together with setting deleted;
			// person_date_update is not written here, unlike the photo and diary soft deletes.
			personCv.put(PersonDatabaseHelper.PersonTable.COLUN_MAIN_IMG, "");
			personCv.put(PersonDatabaseHelper.PersonTable.COLUN_MAIN_IMG_ID, 0);
			personCv.put(PersonDatabaseHelper.PersonTable.COLUN_DELETED, 1);
			
			// For …/person/abc this yields "abc"; because the pattern is "*", no numeric check
			// applies.
			String person_id_hash = uri.getLastPathSegment();
			String deletePerson = PersonDatabaseHelper.PersonTable.COLUN_PERSON_ID_HASH + " = ?";
			String[] deletePersonAr = new String[]{ person_id_hash };
			// The UNIQUE key is person_id_hash together with name, sname and city, so the hash
			// alone is not unique; every row sharing it is updated and counted.
			delCount = db.update(PersonDatabaseHelper.PersonTable.TABLE, personCv, deletePerson, deletePersonAr);
			
			// Чистим таблицу Photos
			String whereUpdatePhotos = PersonDatabaseHelper.PhotoTable.COLUN_PERSON_ID_HASH + " = ?";
			String[] wherePhotosAr = new String[]{ person_id_hash };
			
			// удаляем фотки из папки 
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        qb.setTables(PersonDatabaseHelper.PhotoTable.TABLE);

	        // The null projection returns all columns, and there is no deleted filter, so rows
	        // already marked deleted are included and their files are passed to FileUtils.delete
	        // as well.
	        Cursor pCursor = qb.query(db, null, whereUpdatePhotos, wherePhotosAr,null, null, null);
			if (pCursor.moveToFirst()) {
				do
					{
						// delete photo file in storage
						int colImagePath = pCursor.getColumnIndex(PersonDatabaseHelper.PhotoTable.COLUN_IMAGE_PATH);
						String imagePath = pCursor.getString(colImagePath);			
						// TextUtils.isEmpty covers both null and "", so rows without a path skip
						// the file step.
						if (!TextUtils.isEmpty(imagePath)) FileUtils.delete(imagePath);
			
					} while (pCursor.moveToNext());
				} 
				pCursor.close();
			ContentValues photoCv = new ContentValues();
			photoCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DELETED, 1);
			photoCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DATE_UPDATE, System.currentTimeMillis());
			// Marks the person's photo rows deleted and stamps photo_date_update; this count is
			// not added to delCount.
			db.update(PersonDatabaseHelper.PhotoTable.TABLE, photoCv, whereUpdatePhotos, wherePhotosAr);
			
			// Чистим таблицу Diary
			String diaryWhere = PersonDatabaseHelper.DiaryTable.COLUN_PERSON_ID_HASH  + " = ?";
			String[] deleteDiaryAr = new String[]{ person_id_hash };
			// Diary rows of the person are removed physically here, unlike the soft delete used by
			// the DIARY and DIARY_LIST cases.
			db.delete(PersonDatabaseHelper.DiaryTable.TABLE, diaryWhere, deleteDiaryAr);         
			
			break;
		// Performs the same file cleanup as the person cascade but is driven by the caller's
		// selection; a null selection selects every photo row, so every stored file with a path is
		// removed and every row is marked deleted.
		case PHOTO_LIST:
			
			// удаляем фотки из папки 
			SQLiteQueryBuilder qbPhoto = new SQLiteQueryBuilder();
	        qbPhoto.setTables(PersonDatabaseHelper.PhotoTable.TABLE);

	        Cursor pPhotoCursor = qbPhoto.query(db, null, selection, selectionArgs,null, null, null);
			if (pPhotoCursor.moveToFirst()) {
				do
					{
						// delete photo file in storage
						int colImagePath = pPhotoCursor.getColumnIndex(PersonDatabaseHelper.PhotoTable.COLUN_IMAGE_PATH);
						String imagePath = pPhotoCursor.getString(colImagePath);			
						if (!TextUtils.isEmpty(imagePath)) FileUtils.delete(imagePath);
			
					} while (pPhotoCursor.moveToNext());
				} 
				pPhotoCursor.close();
			
			ContentValues photoStrongCv = new ContentValues();
			photoStrongCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DELETED, 1);
			photoStrongCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DATE_UPDATE, System.currentTimeMillis());
			// The count is the number of rows marked deleted; the rows stay in the table and
			// remain visible through STRONG_photos.
			delCount = db.update(PersonDatabaseHelper.PhotoTable.TABLE, photoStrongCv, selection, selectionArgs);
			
			break;
		// The files are removed first because the db.delete below removes the rows that hold
		// image_path; reversing the order would lose the paths.
		case PHOTO_STRONG_LIST:
			
			// удаляем фотки из папки 
			SQLiteQueryBuilder qbStrongPhoto = new SQLiteQueryBuilder();
			qbStrongPhoto.setTables(PersonDatabaseHelper.PhotoTable.TABLE);

	        Cursor photoStrongCursor = qbStrongPhoto.query(db, null, selection, selectionArgs,null, null, null);
			if (photoStrongCursor.moveToFirst()) {
				do
					{
						// delete photo file in storage
						int colImagePath = photoStrongCursor.getColumnIndex(PersonDatabaseHelper.PhotoTable.COLUN_IMAGE_PATH);
						String imagPath = photoStrongCursor.getString(colImagePath);			
						if (!TextUtils.isEmpty(imagPath)) FileUtils.delete(imagPath);
			
					} while (photoStrongCursor.moveToNext());
				} 
			photoStrongCursor.close();
			
			delCount = db.delete(PersonDatabaseHelper.PhotoTable.TABLE, selection, selectionArgs);
			break;
		// The "#" pattern guarantees that the segment is digits, compared against the _id primary
		// key.
		case PHOTO:
			String photo_Id = uri.getLastPathSegment();
			String deletePhoto = PersonDatabaseHelper.PhotoTable.COLUN_PHOTO_ID + " = ?";
			String[] deletePhotoAr = new String[]{ photo_Id };
			
			// delete photo file in storage
			SQLiteQueryBuilder qbP = new SQLiteQueryBuilder();
	        qbP.setTables(PersonDatabaseHelper.PhotoTable.TABLE);
	        // Because _id is the primary key, the cursor holds at most one row and the loop runs
	        // at most once.
	        Cursor c = qbP.query(db, null, deletePhoto, deletePhotoAr,null, null, null);
			if (c.moveToFirst()) {
				
				do
				{
					int colImagePath = c.getColumnIndex(PersonDatabaseHelper.PhotoTable.COLUN_IMAGE_PATH);
					
					String imPath = c.getString(colImagePath);
					
					if (!TextUtils.isEmpty(imPath)) FileUtils.delete(imPath);
			
				} while (c.moveToNext());
			} 
			c.close();
			
			ContentValues photoOneCv = new ContentValues();
			photoOneCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DELETED, 1);
			photoOneCv.put(PersonDatabaseHelper.PhotoTable.COLUN_DATE_UPDATE, System.currentTimeMillis());
			// Returns 1 when the photo exists, even if it was already marked deleted, because the
			// update has no deleted filter.
			delCount = db.update(PersonDatabaseHelper.PhotoTable.TABLE, photoOneCv, deletePhoto, deletePhotoAr);
			
			break;
		// Marks matching diary entries deleted and stamps diary_date_update without touching any
		// files; a null selection marks every entry.
		case DIARY_LIST:
			ContentValues diaryCv = new ContentValues();
			diaryCv.put(PersonDatabaseHelper.DiaryTable.COLUN_DELETED, 1);
			diaryCv.put(PersonDatabaseHelper.DiaryTable.COLUN_DATE_UPDATE, System.currentTimeMillis());
			delCount = db.update(PersonDatabaseHelper.DiaryTable.TABLE, diaryCv, selection, selectionArgs);
			break;
		// Removes the matching diary rows physically; a null selection empties the table.
		case DIARY_STRONG_LIST:
			delCount = db.delete(PersonDatabaseHelper.DiaryTable.TABLE, selection, selectionArgs);
			break;
		// Soft-deletes one diary entry by its numeric _id; the "#" pattern has already rejected
		// non-digit segments.
		case DIARY:
			String diary_id = uri.getLastPathSegment();
			String deleteDiary = PersonDatabaseHelper.DiaryTable.COLUN_DIARY_ID + " = ?";
			String[] deleteDiaryById = new String[]{ diary_id };
			
			ContentValues diaryById = new ContentValues();
			diaryById.put(PersonDatabaseHelper.DiaryTable.COLUN_DELETED, 1);
			diaryById.put(PersonDatabaseHelper.DiaryTable.COLUN_DATE_UPDATE, System.currentTimeMillis());
			delCount = db.update(PersonDatabaseHelper.DiaryTable.TABLE, diaryById, deleteDiary, deleteDiaryById);
			
			break;
		}
		// Runs for matched and unmatched URIs alike, even when delCount is 0, so observers may
		// reload with nothing changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Inserts are accepted only on the three plain list URIs. Each one first writes
	 * System.currentTimeMillis() into its table's date_update column directly in the caller's
	 * ContentValues, so the caller's object is modified.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// Returned unchanged when the URI is unmatched or when an exception is thrown inside the
		// switch, because the catch block leaves it as it is.
		Uri resultUri = uri;
		long insertRowNumber = 0;
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase inserdb = helper.getWritableDatabase();

		try {
			switch (uriType) {
			case PERSON_LIST:
				values.put(PersonDatabaseHelper.PersonTable.COLUN_DATE_UPDATE,
						System.currentTimeMillis());
				// SQLiteDatabase.insert returns -1 on failure, giving a URI ending in "/-1". Under
				// ON CONFLICT REPLACE, an insert that repeats a unique key replaces the old row
				// and gets a new row id. Person rows are addressed by their person_id_hash.
				insertRowNumber = inserdb.insert(
						PersonDatabaseHelper.PersonTable.TABLE, null, values);
				// Example: values with person_id_hash "p1" give …/person/p1, which the PERSON
				// pattern matches for later query, update and delete calls.
				resultUri = PERSON_LIST_URI_CONTENT.buildUpon()
						.appendPath(insertRowNumber == -1 ? "-1" : values.getAsString(PersonDatabaseHelper.PersonTable.COLUN_PERSON_ID_HASH)).build();
				break;
			case PHOTO_LIST:
				values.put(PersonDatabaseHelper.PhotoTable.COLUN_DATE_UPDATE,
						System.currentTimeMillis());
				insertRowNumber = inserdb.insert(
						PersonDatabaseHelper.PhotoTable.TABLE, null, values);
				// Photo and diary URIs carry the new _id, for example …/photos/7; a failed insert
				// yields …/photos/-1, which the "#" pattern does not match.
				resultUri = PHOTO_LIST_URI_CONTENT.buildUpon()
						.appendPath(String.valueOf(insertRowNumber)).build();
				break;
			case DIARY_LIST:
				values.put(PersonDatabaseHelper.DiaryTable.COLUN_DATE_UPDATE,
						System.currentTimeMillis());
				insertRowNumber = inserdb.insert(
						PersonDatabaseHelper.DiaryTable.TABLE, null, values);
				resultUri = DIARY_LIST_URI_CONTENT.buildUpon()
						.appendPath(String.valueOf(insertRowNumber)).build();
				break;
			// Unmatched, STRONG_ and single-item URIs insert nothing; insertRowNumber is still 0
			// in this log line.
			default:
				Log.i("INSERT", "inserted row number is " + insertRowNumber);
				break;
			}
		} catch (Exception e) {
		}
		// Notifies the request list URI rather than resultUri, so cursors registered on the list
		// reload.
		getContext().getContentResolver().notifyChange(uri, null);
		return resultUri;
	}

	/**
	 * Returns a cursor registered for notifications on the request URI. An unmatched URI returns
	 * null without running a query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase readdb = helper.getReadableDatabase();

		int uriType = uriMatcher.match(uri);

		Cursor cursor = null;

		String person_id_hash;
		String photo_Id;
		String diary_id;

		switch (uriType) {
		case PERSON_LIST:
            // Делаем выборку из таблицы: Person
            SQLiteQueryBuilder persQb = new SQLiteQueryBuilder();
            persQb.setTables(PersonDatabaseHelper.PersonTable.TABLE);
            
            // Appends the deleted filter to the caller's selection. Example: "name = ?" with
            // {"Ann"} becomes "name = ? AND deleted = ? " with {"Ann", "0"}, while a null
            // selection becomes "deleted = ? " with {"0"}.
            String selectionWithDeleted = selection == null ? new String() : selection + " AND ";
			selectionWithDeleted += PersonDatabaseHelper.PersonTable.COLUN_DELETED + " = ? ";
			String[] selectionArgsWithDeleted;
			// The "0" argument is placed last in both branches so that it binds to the appended
			// "?" after all of the caller's arguments.
			if(selectionArgs == null){
				
				selectionArgsWithDeleted = new String[1];
				selectionArgsWithDeleted[0] = "0";
			}
			else{
				
				// The caller's arguments are copied in order into an array that is one element
				// longer.
				selectionArgsWithDeleted = new String[selectionArgs.length + 1];
				int i = 0;
				for(String arg : selectionArgs) {
					
					selectionArgsWithDeleted[i] = selectionArgs[i];
					i++;
				}
				
				selectionArgsWithDeleted[selectionArgs.length] = "0";
			}
            
            cursor = persQb.query(readdb, projection, selectionWithDeleted, selectionArgsWithDeleted,
                                    null, null, sortOrder);
            
            // Watching the request URI means that notifyChange from insert, update or delete on
            // this same URI makes loaders re-query.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case PERSON_STRONG_LIST:
			// Делаем выборку из таблицы: Person
            SQLiteQueryBuilder persStrongQb = new SQLiteQueryBuilder();
            persStrongQb.setTables(PersonDatabaseHelper.PersonTable.TABLE);
           
            // The caller's selection and arguments are passed through unchanged, so rows with
            // deleted = 1 are included.
            cursor = persStrongQb.query(readdb, projection, selection, selectionArgs,
                                    null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case PERSON:
			// Returns only non-deleted rows with this hash and ignores sortOrder; because the hash
			// alone is not unique, the cursor can hold more than one row.
			person_id_hash = uri.getLastPathSegment();
			
            String wherePerson = PersonDatabaseHelper.PersonTable.COLUN_PERSON_ID_HASH + " = ? AND " + PersonDatabaseHelper.PersonTable.COLUN_DELETED + " = ? ";
            String[] wherePersonAr = new String[]{ person_id_hash, "0" };
            
            // Делаем выборку из таблицы: Person
            SQLiteQueryBuilder oneQb = new SQLiteQueryBuilder();
            oneQb.setTables(PersonDatabaseHelper.PersonTable.TABLE);
            
            cursor = oneQb.query(readdb, projection, wherePerson, wherePersonAr,
                                    null, null, null);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case PHOTO_LIST:
			// Делаем выборку из таблицы: Photo 
            SQLiteQueryBuilder phoQb = new SQLiteQueryBuilder();
            phoQb.setTables(PersonDatabaseHelper.PhotoTable.TABLE);

            
            // Applies the same deleted-filter rewrite as the person list, against the photos
            // table.
            String selectionWithDeletedPhotos = selection == null ? new String() : selection + " AND ";
            selectionWithDeletedPhotos += PersonDatabaseHelper.PhotoTable.COLUN_DELETED + " = ? ";
			String[] selectionArgsWithDeletedPhotos;
			if(selectionArgs == null){
				
				selectionArgsWithDeletedPhotos = new String[1];
				selectionArgsWithDeletedPhotos[0] = "0";
			}
			else{
				
				selectionArgsWithDeletedPhotos = new String[selectionArgs.length + 1];
				int i = 0;
				for(String arg : selectionArgs) {
					
					selectionArgsWithDeletedPhotos[i] = selectionArgs[i];
					i++;
				}
				
				selectionArgsWithDeletedPhotos[selectionArgs.length] = "0";
			}
            
            cursor = phoQb.query(readdb, projection, selectionWithDeletedPhotos, selectionArgsWithDeletedPhotos,
                                    null, null, sortOrder);
            
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case PHOTO_STRONG_LIST:
			// Делаем выборку из таблицы: Photo 
            SQLiteQueryBuilder strongPhoQb = new SQLiteQueryBuilder();
            strongPhoQb.setTables(PersonDatabaseHelper.PhotoTable.TABLE);
            
            cursor = strongPhoQb.query(readdb, projection, selection, selectionArgs,
                                    null, null, sortOrder);
            
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case PHOTO:
			photo_Id = uri.getLastPathSegment();
			
            // Matches on _id and deleted = 0, so a soft-deleted photo yields an empty cursor
            // rather than null.
            String wherePhotos = PersonDatabaseHelper.PhotoTable.COLUN_PHOTO_ID + " = ? AND " + PersonDatabaseHelper.PhotoTable.COLUN_DELETED + " = ? ";
            String[] wherePhotosAr = new String[]{ photo_Id, "0" };
            
            // Делаем выборку из таблицы: photo
            SQLiteQueryBuilder phQb = new SQLiteQueryBuilder();
            phQb.setTables(PersonDatabaseHelper.PhotoTable.TABLE);
            
            cursor = phQb.query(readdb, projection, wherePhotos, wherePhotosAr,
                                    null, null, null);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case DIARY_LIST:
            // Делаем выборку из таблицы: Diary
            SQLiteQueryBuilder diaryQb = new SQLiteQueryBuilder();
            diaryQb.setTables(PersonDatabaseHelper.DiaryTable.TABLE);
            
            // Applies the same deleted-filter rewrite as the person and photo lists, against the
            // diary table.
            String selectionWithDeletedDiary = selection == null ? new String() : selection + " AND ";
            selectionWithDeletedDiary += PersonDatabaseHelper.DiaryTable.COLUN_DELETED + " = ? ";
			String[] selectionArgsWithDeletedDiary;
			if(selectionArgs == null){
				
				selectionArgsWithDeletedDiary = new String[1];
				selectionArgsWithDeletedDiary[0] = "0";
			}
			else{
				
				selectionArgsWithDeletedDiary = new String[selectionArgs.length + 1];
				int i = 0;
				for(String arg : selectionArgs) {
					
					selectionArgsWithDeletedDiary[i] = selectionArgs[i];
					i++;
				}
				
				selectionArgsWithDeletedDiary[selectionArgs.length] = "0";
			}
            
            cursor = diaryQb.query(readdb, projection, selectionWithDeletedDiary, selectionArgsWithDeletedDiary,
                                    null, null, sortOrder);
            
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case DIARY_STRONG_LIST:
			// Делаем выборку из таблицы: Diary 
            SQLiteQueryBuilder strongDiaryQb = new SQLiteQueryBuilder();
            strongDiaryQb.setTables(PersonDatabaseHelper.DiaryTable.TABLE);
            
            cursor = strongDiaryQb.query(readdb, projection, selection, selectionArgs,
                                    null, null, sortOrder);
            
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		case DIARY:
			diary_id = uri.getLastPathSegment();
			
            String whereDiary = PersonDatabaseHelper.DiaryTable.COLUN_DIARY_ID + " = ? AND " + PersonDatabaseHelper.DiaryTable.COLUN_DELETED + " = ? ";
            String[] whereDiaryAr = new String[]{ diary_id, "0" };
            
            // Делаем выборку из таблицы: diary
            SQLiteQueryBuilder diQb = new SQLiteQueryBuilder();
            diQb.setTables(PersonDatabaseHelper.DiaryTable.TABLE);
            
            cursor = diQb.query(readdb, projection, whereDiary, whereDiaryAr,
                                    null, null, null);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
			break;
		}
		// Null only when no case matched.
		return cursor;
	}

	/**
	 * Updates only single-item URIs, stamping the table's date_update column into the caller's
	 * values first. Selection and selectionArgs are ignored, and list or STRONG_ URIs update
	 * nothing and return 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String id;
		String where;
		String[] whereAr;
		int rowsCount = 0;
		SQLiteDatabase updatedb = helper.getWritableDatabase();

		int uriType = uriMatcher.match(uri);

		switch (uriType) {
		case PERSON:
			// The filter is person_id_hash alone, so every row sharing the hash is updated,
			// soft-deleted ones included.
			id = uri.getLastPathSegment();
			where = PersonDatabaseHelper.PersonTable.COLUN_PERSON_ID_HASH + " = ?";
			whereAr = new String[] { id };
			values.put(PersonDatabaseHelper.PersonTable.COLUN_DATE_UPDATE,
					System.currentTimeMillis());
			rowsCount = updatedb.update(PersonDatabaseHelper.PersonTable.TABLE,
					values, where, whereAr);
			Log.i("UPDATE", "Person update row id = " + id);
			break;

		case PHOTO:
			// The filter has no deleted condition, so a photo already marked deleted is updated
			// too, and values carrying deleted = 0 bring it back into plain queries.
			id = uri.getLastPathSegment();
			where = PersonDatabaseHelper.PhotoTable.COLUN_PHOTO_ID + " = ?";
			whereAr = new String[] { id };
			values.put(PersonDatabaseHelper.PhotoTable.COLUN_DATE_UPDATE,
					System.currentTimeMillis());
			rowsCount = updatedb.update(PersonDatabaseHelper.PhotoTable.TABLE,
					values, where, whereAr);
			Log.i("UPDATE", "Photo update row id = " + id);
			break;
			
		case DIARY:
			id = uri.getLastPathSegment();
			where = PersonDatabaseHelper.DiaryTable.COLUN_DIARY_ID + " = ?";
			whereAr = new String[] { id };
			values.put(PersonDatabaseHelper.DiaryTable.COLUN_DATE_UPDATE,
					System.currentTimeMillis());
			rowsCount = updatedb.update(PersonDatabaseHelper.DiaryTable.TABLE,
					values, where, whereAr);
			Log.i("UPDATE", "Diary update row id = " + id);
			break;
		}
		// Runs even when rowsCount is 0 or the URI is unmatched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsCount;
	}

}
