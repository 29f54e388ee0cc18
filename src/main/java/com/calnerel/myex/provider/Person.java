/*
 * Model of one person record that maps its fields to and from the PersonContentProvider person
 * list. The row is addressed by idHash appended to the list URI. load and loadFromCursor fill the
 * fields from a cursor, and createValues turns them back into column values for update.
 * updateOrErrorInsert chooses between update and addNew; addNew creates a new hash and adopts it
 * once the insert succeeds. copyImage resizes a picture, saves it as a PNG, records it in the
 * photo list and then calls update, so the person row keeps its main-image fields.
 */
package com.calnerel.myex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calnerel.myex.R;
import com.calnerel.myex.utils.AndroidMetrics;
import com.calnerel.myex.utils.FileUtils;
import com.calnerel.myex.utils.ImageUtils;
import com.calnerel.myex.utils.MD5;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Date;
import java.util.Random;

public class Person {

	public static final int MAX_PHOTO_LIMIT = 13;

	private static final String TAG = "PERSON";
	/**
	 * Row key: an empty value sends updateOrErrorInsert to addNew, and a non-empty one is appended
	 * to URIs for load, update and delete.
	 */
	private String idHash;
	private String name;
	private String from;
	private String comment;
	private String mainImagePath;
	/**
	 * These dates are stored as epoch milliseconds, with -1 written when the value is null.
	 */
	private Date meetFrom;
	private Date meetTo;
	private Date birthDate;
	private boolean nowBirthYearOnly;
	private boolean atTheMoment;
	private int mainImageId;

	public static final String PERSON_EXPORT_FOLDER = "person/export";
	public static final String PERSON_FOLDER = "person";
	/**
	 * Appended to the package folder in copyImage to form the directory for saved photos.
	 */
	public static final String PERSON_PHOTO_FOLDER = "person/photos";

	public String getMainImagePath() {
		return mainImagePath;
	}

	public void setMainImagePath(String mainImagePath) {
		this.mainImagePath = mainImagePath;
	}

	public int getMainImageId() {
		return mainImageId;
	}

	public void setMainImageId(int mainImageId) {
		this.mainImageId = mainImageId;
	}

	public Person(String personIdHash) {
		this.idHash = personIdHash;
	}

	public boolean isNowBirthYearOnly() {
		return nowBirthYearOnly;
	}

	public void setNowBirthYearOnly(boolean nowBirthYearOnly) {
		this.nowBirthYearOnly = nowBirthYearOnly;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getMeetTo() {
		return meetTo;
	}

	public void setMeetTo(Date meetTo) {
		this.meetTo = meetTo;
	}

	public Date getMeetFrom() {
		return meetFrom;
	}

	public void setMeetFrom(Date meetFrom) {
		this.meetFrom = meetFrom;
	}

	public String getIdHash() {
		return idHash;
	}

	public void setIdHash(String idHash) {
		this.idHash = idHash;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean getAtTheMoment() {
		return atTheMoment;
	}

	public void setAtTheMoment(boolean atTheMoment) {
		this.atTheMoment = atTheMoment;
	}

	/**
	 * Queries the row for idHash, copies its first row into the fields and closes the cursor;
	 * nothing happens with a null context or an empty hash.
	 */
	public void load(Context context) {
		if (context != null && !TextUtils.isEmpty(idHash)) {
			Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT.buildUpon()
					.appendPath(idHash).build();
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			loadFromCursor(cursor);
			cursor.close();
		}
	}
	
	/**
	 * Reads only the first row and leaves every field as it was when the cursor is null or empty.
	 */
	public void loadFromCursor(Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int colPersonIdHash = cursor
					.getColumnIndex("person_id_hash");
			int colName = cursor.getColumnIndex("name");
			int colCity = cursor.getColumnIndex("city");
			int colComment = cursor.getColumnIndex("comment");
			int colMeetFrom = cursor.getColumnIndex("meet_form");
			int colMeetTo = cursor.getColumnIndex("meet_to");
			int colBirthDate = cursor.getColumnIndex("birth_date");
			int colBirthDateOnlyYear = cursor
					.getColumnIndex("birth_date_only_year");

			int colMainImg = cursor.getColumnIndex("main_img");
			int colMainImgId = cursor.getColumnIndex("main_img_id");
			int colAtTheMoment = cursor.getColumnIndex("at_the_moment");

			long lMeetFrom = cursor.getLong(colMeetFrom);
			long lMeetTo = cursor.getLong(colMeetTo);
			long lBirthDate = cursor.getLong(colBirthDate);

			idHash = cursor.getString(colPersonIdHash);
			name = cursor.getString(colName);
			from = cursor.getString(colCity);
			comment = cursor.getString(colComment);
			// Only positive timestamps set a date, so the -1 that createValues writes for null
			// reads back as "unchanged" rather than as null.
			if (lMeetFrom > 0) {
				meetFrom = new Date(lMeetFrom);
			}
			if (lMeetTo > 0) {
				meetTo = new Date(lMeetTo);
			}
			if (lBirthDate > 0) {
				birthDate = new Date(lBirthDate);
			}
			// Any positive stored int counts as true, and 0 or a negative value counts as false.
			nowBirthYearOnly = cursor.getInt(colBirthDateOnlyYear) > 0 ? true : false;
			atTheMoment = cursor.getInt(colAtTheMoment) > 0 ? true : false;

			mainImagePath = cursor.getString(colMainImg);
			mainImageId = cursor.getInt(colMainImgId);
		}		
	}

	/**
	 * Chooses the operation only by whether idHash is empty.
	 */
	public void updateOrErrorInsert(Context context) {
		if (!TextUtils.isEmpty(idHash)) {
			// update
			update(context);
		} else {
			addNew(context);
		}
	}

	public void addNew(Context context) {
		if (context != null) {
			Log.i(TAG, "prepare add");
			Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT
					.buildUpon().build();
			ContentValues cv = createValues();
			
			MD5 md5 = new MD5();
			// The hash is the MD5 of the joined fields followed by the current milliseconds. For
			// example, name "Ann", city "Kyiv" and null path and dates hash
			// "Ann_null_null_null_Kyiv", then append the time digits.
			String personHash = md5.getMD5(getName() + "_" + getMainImagePath()
					+ "_" + getBirthDate() + "_" + getMeetFrom() + "_" + getFrom()
					)  + System.currentTimeMillis();
			cv.put("person_id_hash", personHash);
			cv.put("person_date_add", System.currentTimeMillis());
			cv.put("deleted", 0);
			Uri resultUri = context.getContentResolver().insert(uri, cv);			
			String personId = resultUri.getLastPathSegment();
			// idHash changes only when the insert returns a URI with a non-empty last segment, so
			// a failed insert leaves the object still counted as new.
			if (personId != null && !TextUtils.isEmpty(personId)) {
				idHash = personHash;
			}
		}
	}
	
	
	/**
	 * Rewrites every column from createValues on the row for idHash, which also refreshes
	 * person_date_update, and logs the affected count.
	 */
	public void update(Context context) {
		if (context != null) {
			Log.i(TAG, "prepare update");
			Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT
					.buildUpon().appendPath(String.valueOf(idHash)).build();
			ContentValues cv = createValues();
			int count = context.getContentResolver().update(uri, cv, null, null);
			Log.i(TAG, "Update count = " + count);
		}
	}

	/**
	 * Deletes the row addressed by idHash and logs the count that the resolver returns.
	 */
	public void delete(Context context) {
		if (context != null) {
			Log.i(TAG, "prepare delete");
			Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT
					.buildUpon().appendPath(String.valueOf(idHash)).build();
			int count = context.getContentResolver().delete(uri, null, null);
			Log.i(TAG, "Update count = " + count);
		}
	}

	/**
	 * Builds the full column set; a null date becomes -1, for example meetTo null gives meet_to =
	 * -1.
	 */
	private ContentValues createValues() {
		ContentValues cv = new ContentValues();

		long lMeetFrom = -1;
		long lMeetTo = -1;
		long lBirthDate = -1;

		if (meetFrom != null) {
			lMeetFrom = meetFrom.getTime();
		}

		if (meetTo != null) {
			lMeetTo = meetTo.getTime();
		}

		if (birthDate != null) {
			lBirthDate = birthDate.getTime();
		}

		// Replacing a null name with "" also changes the field, and the toLowerCase call for
		// name_normalized needs that.
		if (name == null) {
			name = "";
		}

		cv.put("name", name);
		cv.put("name_normalized", name.toLowerCase());
		cv.put("city", from);
		cv.put("comment", comment);
		cv.put("meet_form", lMeetFrom);
		cv.put("meet_to", lMeetTo);
		cv.put("birth_date", lBirthDate);
		cv.put("birth_date_only_year", nowBirthYearOnly ? 1 : 0);
		cv.put("at_the_moment", atTheMoment ? 1 : 0);
		cv.put("main_img", mainImagePath);
		cv.put("main_img_id", mainImageId);
		cv.put("person_date_update", System.currentTimeMillis());
		return cv;
	}
	
	/**
	 * Saves a resized copy of sourceImg and returns its full path, or null when sourceImg is
	 * empty, or the load or the save fails.
	 */
	public String copyImage(final String sourceImg, Context context, boolean isMainImage) throws OutOfMemoryError {
		String outImageName = null;
		if (sourceImg != null && !TextUtils.isEmpty(sourceImg)) {

			// save to SD folder
			Random rand = new Random();

			String[] splitSoucePath = sourceImg.split("/");
			// The file name joins idHash, a random int, the time and the source file name with
			// characters outside the allowed set removed; "/sd/my pic.jpg" adds "mypicjpg".
			String imageName = idHash + "_" + rand.nextInt() + "_" + System.currentTimeMillis()
					+ "_"
					+ splitSoucePath[splitSoucePath.length-1].replaceAll("[^0-9A-Za-z-_]", "");

			String outImgPath = FileUtils.getPackageFolder(context) + "/"
					+ Person.PERSON_PHOTO_FOLDER;
			int imagePixWidth = 0;
			int imagePixHeight = 0;
			// A main image is a square of the person_list_image dimension; other images are
			// squares of the larger screen side, so 1080×1920 gives 1920×1920.
			if (isMainImage) {
				imagePixWidth = context.getResources().getDimensionPixelSize(R.dimen.person_list_image);
				imagePixHeight = imagePixWidth;
			} else {
				imagePixWidth = AndroidMetrics.getDisplayWidthPixels(context);
				imagePixHeight = AndroidMetrics.getDisplayHeightPixels(context);
				imagePixWidth = Math.max(imagePixWidth, imagePixHeight); 
				imagePixHeight = imagePixWidth;
			}
			
			// RGB_565 with IN_SAMPLE_INT decoding lowers memory use while the library loads the
			// picture at about the target size.
			DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
				   .showImageOnLoading(R.drawable.bg_round_transparent)
				   .showImageForEmptyUri(R.drawable.no_photo)
				   .showImageOnFail(R.drawable.no_photo)
				   .resetViewBeforeLoading(false)					   
				   .bitmapConfig(Bitmap.Config.RGB_565)
				   .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				   .build();
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			ImageSize imageSize = new ImageSize(imagePixWidth, imagePixHeight);
			Bitmap resizedImage = imageLoader.loadImageSync("file://" + sourceImg, imageSize, defaultDisplayOptions);
								
			// the image is saved before any record changes, so a failure leaves them as they were
			if (resizedImage == null || !ImageUtils.save(outImgPath, imageName + ".PNG", resizedImage)) {
				return null;
			}
			// Before a new main image is added, every photo row for this person with is_main = 1
			// is removed.
			if (isMainImage && !TextUtils.isEmpty(getMainImagePath())) {
				// remove records of the previous main image
				Uri uriGAllery = PersonContentProvider.PHOTO_LIST_URI_CONTENT
						.buildUpon().build();
				String galSelect = "person_id_hash = ? AND is_main = ?";
				String[] galSelectArr = { String.valueOf(idHash), "1" };
				context.getContentResolver().delete(uriGAllery, galSelect, galSelectArr);

			}
			// save new image to SD card
			{
				// save to DB
				Uri uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT
						.buildUpon().build();

				ContentValues cv = new ContentValues();
				cv.put("image_path", outImgPath + "/" + imageName
						+ ".PNG");
				cv.put("person_id_hash", idHash);				
				cv.put("is_main", isMainImage ? 1 : 0);
				cv.put("deleted", 0);
				cv.put("photo_date_add", System.currentTimeMillis());

				// Delete prev one
				if (isMainImage && getMainImageId() > 0) {
					context.getContentResolver().delete(uri.buildUpon()
							.appendPath(String.valueOf(getMainImageId()))
							.build(), null, null);
				}


				Uri resultUri = context.getContentResolver().insert(uri, cv);			
				String photoId = resultUri.getLastPathSegment();
				
				// The new photo id comes from the digits of the returned URI; it stays 0 when none
				// are found.
				int iPhotoId = 0;
				if (photoId != null && !TextUtils.isEmpty(photoId)) {
					photoId = photoId.replaceAll("[^0-9]", "");
					if (!TextUtils.isEmpty(photoId)) {
						iPhotoId = Integer.parseInt(photoId);
						Log.i(TAG, "iPhotoId new = " + iPhotoId);
					}
				}				
				
				// Only a main image replaces mainImagePath and mainImageId.
				if (isMainImage) {
					setMainImagePath(outImgPath + "/" + imageName + ".PNG");
					setMainImageId(iPhotoId);
				}
				// Runs for every image, so the person row is rewritten and its person_date_update
				// is refreshed even when only a gallery photo was added.
				update(context);
				outImageName = outImgPath + "/" + imageName + ".PNG";

				// The bitmap is recycled only after it has been saved and recorded, so it can't be
				// used again after this point.
				resizedImage.recycle();

			}
		}
		return outImageName;
	}	
	
	
}
