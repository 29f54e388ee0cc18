/*
 * Tests the person detail screen's avatar and gallery, the photo viewer and the image copy service
 * against MediaStoreProvider, which serves three real PNG files. Setup writes one solid-colour
 * 40x30 PNG per entry in COLORS to the cache folder, registers the fake media store and opens a
 * new person's detail screen. Picks are played by answering the activity's started-for-result
 * intents with chosen results. Copies run when runCopyService takes the next started service
 * intent and handles it on the test thread. Results are checked by the colour of a view's top-left
 * pixel and by the image paths in the person provider's photo rows.
 */
package com.calnerel.myex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.calnerel.myex.MainActivity;
import com.calnerel.myex.MultiPhotoSelectActivity;
import com.calnerel.myex.PhotoViewActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.utils.FileUtils;
import com.calnerel.myex.view.FixedViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Avatar, gallery, photo view and deleting photos, against a media store of real PNG files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/** The phone's media store: images with their ids and file paths. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Holds the image file paths, with list index i served as media id i+1. It is static so
		 * the test and the provider instance built by Robolectric share it, and setup clears it.
		 */
		static final List<String> FILES = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (int i = 0; i < FILES.size(); i++) {
				// The collection URI returns every file, while any other URI returns only the row
				// whose id equals its last segment; for example media/2 gives the second path and
				// an unknown id gives an empty cursor.
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals("" + (i + 1))) {
					cursor.addRow(new Object[] { i + 1, FILES.get(i) });
				}
			}
			return cursor;
		}

		/**
		 * The provider is read-only and reports every item as image/png.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The order fixes the media ids: red is 1, green is 2 and blue is 3.
	 */
	private static final List<Integer> COLORS = Arrays.asList(Color.RED, Color.GREEN, Color.BLUE);
	private MainActivity activity;
	private PersonDetailFragment detail;

	@Before
	public void newPersonInEditMode() throws Exception {
		// Clearing the list first stops paths left by an earlier test from shifting the ids.
		MediaStoreProvider.FILES.clear();
		for (int color : COLORS) {
			// The colour int is part of the file name, so each of the three files gets its own
			// name.
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img" + color + ".png");
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			MediaStoreProvider.FILES.add(file.getPath());
		}
		// The provider is registered under the authority "media", which is the authority of
		// MediaStore's content URIs.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		// checkActivities(true) makes Robolectric fail a start that no registered activity
		// resolves, so a crop activity is only found once hostActivity adds one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		activity = startRegistered();
		// The list's add button opens an empty PersonDetailFragment, which each test then uses.
		tap(shown(activity).getView(), R.id.btn_addContact);
		detail = waitFor(activity, PersonDetailFragment.class);
	}

	@Test
	public void avatarIsCopiedUncroppedWithoutACropperAndCroppedWithOne() throws Exception {
		// Only a picker is registered, so no crop activity resolves; picking image 2 (green) shows
		// the not-supported toast and the image is copied uncropped.
		hostActivity(Intent.ACTION_PICK, null);
		pickAvatar(2);
		assertEquals(activity.getString(R.string.cropFunctionNotSupported), lastToast());
		runCopyService();
		String uncropped = waitForAvatar(Color.GREEN);
		// The uncropped avatar must be a ".PNG" file under the package folder's person/photos
		// directory.
		assertTrue(uncropped, uncropped.startsWith(FileUtils.getPackageFolder(activity) + "/person/photos/")
				&& uncropped.endsWith(".PNG") && new File(uncropped).isFile());

		// an image whose file is gone does not decode: the avatar stays as it was
		assertTrue(new File(MediaStoreProvider.FILES.get(0)).delete());
		// Image 1's file was deleted, so the copy fails: the error toast appears and the single
		// main-photo row still holds the earlier path, whose file remains.
		pickAvatar(1);
		runCopyService();
		assertEquals(activity.getString(R.string.errorImageLoadError), lastToast());
		assertEquals(Arrays.asList(uncropped), paths(1));
		assertTrue(new File(uncropped).isFile());

		// With a crop app that takes image content URIs registered, picking image 3 goes on to a
		// crop request for media(3).
		hostActivity("com.android.camera.action.CROP", "image/*");
		pickAvatar(3);
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(media(3), crop.intent.getData());
		Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.YELLOW);
		// The crop result carries a 20x20 yellow bitmap as "data", so the new avatar can be
		// recognised by its colour.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		runCopyService();
		assertTrue(new File(waitForAvatar(Color.YELLOW)).isFile());
		// Once the yellow avatar is stored, the green avatar's file must be gone.
		assertFalse("the replaced avatar's file is removed", new File(uncropped).exists());

		// a cropper that returns the picked image's URI beside the bitmap: the phone's image stays
		pickAvatar(2);
		crop = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(media(2)).putExtra("data", cropped));
		runCopyService();
		// FILES index 1 is media id 2, the URI that the result handed back as its data.
		assertTrue(new File(MediaStoreProvider.FILES.get(1)).isFile());
	}

	@Test
	public void galleryAddCopiesEveryCheckedImage() {
		// Images 1 and 3 are checked, so exactly two gallery rows (is_main 0) must exist, each
		// pointing to an existing file.
		addToGallery(1, 3);
		assertEquals(2, paths(0).size());
		for (String path : paths(0)) {
			assertTrue(path, new File(path).isFile());
		}
	}

	@Test
	public void photoViewDeletesTheShownPhotoAndTheStripReloads() {
		addToGallery(1, 2, 3);
		List<String> paths = paths(0);
		// Strip child 0 is the add tile (waitForStrip expects photos + 1 children), so child 2 is
		// the second photo and the pager must open at item 1.
		strip().getChildAt(2).performClick();
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, open.intent).setup().get();
		FixedViewPager pager = (FixedViewPager) view.findViewById(R.id.vp_photoPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		tap(view.getWindow().getDecorView(), R.id.btn_deletePhoto);
		// After the deletion is confirmed, the pager drops to two pages; the one path missing from
		// the gallery rows afterwards must have lost its file.
		confirm();
		assertEquals(2, pager.getAdapter().getCount());
		paths.removeAll(paths(0));
		assertEquals(1, paths.size());
		assertFalse(new File(paths.get(0)).exists());
		// The viewer's result flags the change; handing it back to the activity must make the
		// strip reload to two photos.
		Intent result = shadowOf(view).getResultIntent();
		assertTrue(result.getBooleanExtra(PhotoViewActivity.EXTRA_IS_IMAGE_CHANGED, false));

		shadowOf(activity).receiveResult(open.intent, shadowOf(view).getResultCode(), result);
		waitForStrip(2);
	}

	@Test
	public void longPressInEditModeDeletesRowAndFile() {
		addToGallery(1, 2);
		List<String> paths = paths(0);
		// Child 1 is the first photo tile; the assertion ties it to the oldest gallery row, since
		// paths sorts by photo_date_add.
		strip().getChildAt(1).performLongClick();
		confirm();
		waitForStrip(1);
		assertEquals(1, paths(0).size());
		assertFalse(new File(paths.get(0)).exists());
	}

	@Test
	public void serviceAnswersErrorWhenPersonOrSourceIsMissing() {
		// One request lacks the person id hash and the other lacks the image URI; each must send
		// the codes 200 and then 300 to its receiver.
		Intent noPerson = new Intent().putExtra(ImageCopyIntentService.EXTRA_IMAGE_URI, media(1));
		Intent noSource = new Intent().putExtra(ImageCopyIntentService.EXTRA_PERSON_ID_HASH, "anna");
		for (Intent request : new Intent[] { noPerson, noSource }) {
			final List<Integer> codes = new ArrayList<Integer>();
			// A ResultReceiver made with a null handler runs onReceiveResult on the sending
			// thread, so codes is filled when onHandleIntent returns.
			request.putExtra(ImageCopyIntentService.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					codes.add(resultCode);
				}
			});
			Robolectric.buildIntentService(ImageCopyIntentService.class, request).create().get().onHandleIntent(request);
			assertEquals("[200, 300]", codes.toString());
		}
	}

	/** Taps "add", checks the given media store images in the picker, returns them and runs the copy. */
	private void addToGallery(int... ids) {
		// The add tile starts the multi-photo picker for a result, and the picker is built from
		// that same intent.
		tap(strip(), R.id.rl_addNewGalleryImg);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		MultiPhotoSelectActivity picker = Robolectric.buildActivity(MultiPhotoSelectActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gv_photos);
		assertEquals(3, grid.getCount());
		for (int id : ids) {
			// For example, with three images id 1 sits at position 2 and id 3 at position 0.
			int position = grid.getCount() - id; // newest first
			grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		}
		tap(picker.getWindow().getDecorView(), R.id.btn_done);
		// The picker's result code and intent are handed back as the activity's result, then a
		// single service run copies the whole selection.
		shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		runCopyService();
		waitForStrip(ids.length);
	}

	/** An app of the phone that answers action (on content URIs of the type). */
	private void hostActivity(String action, String type) throws Exception {
		// The component uses a fixed package and the action as its class name, so only the filter
		// below decides what it resolves.
		ComponentName app = new ComponentName("com.android.gallery", action);
		IntentFilter filter = new IntentFilter(action);
		// An implicit intent only resolves to filters that carry the DEFAULT category; the content
		// scheme limits matches to content URIs, and a type is added only when one is given.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	private static Uri media(int id) {
		// For example, media(3) is the external images URI with "3" appended, which
		// MediaStoreProvider answers with FILES index 2.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
	}

	private void pickAvatar(int image) {
		// Tapping the avatar must start an ACTION_PICK for a result, and answering it with
		// media(image) plays the user choosing that image.
		tap(detail.getView(), R.id.iv_avatar);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media(image)));
	}

	/** Waits until the avatar shows the colour; returns the person's main image path. */
	private String waitForAvatar(final int color) {
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView avatar = (ImageView) detail.getView().findViewById(R.id.iv_avatar);
				// The avatar must be visible and its top-left pixel must equal the colour; then
				// exactly one main-photo row must exist.
				return avatar.isShown() && shows(avatar) == color;
			}
		});
		List<String> main = paths(1);
		assertEquals(1, main.size());
		return main.get(0);
	}

	private void runCopyService() {
		// The activity's service start is replayed by calling onHandleIntent directly, so the copy
		// is done before idle() runs.
		Intent request = shadowOf(activity).getNextStartedService();
		Robolectric.buildIntentService(ImageCopyIntentService.class, request).create().get().onHandleIntent(request);
		idle();
	}

	private ViewGroup strip() {
		return (ViewGroup) detail.getView().findViewById(R.id.ll_imageGalleryContent);
	}

	private void waitForStrip(final int photos) {
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup strip = strip();
				// The strip holds the add tile plus one tile per photo; from index 1 on, each tile
				// must show a source colour, which means its bitmap has loaded.
				if (strip.getChildCount() != photos + 1) {
					return false;
				}
				for (int i = 1; i <= photos; i++) {
					if (!COLORS.contains(shows((ImageView) strip.getChildAt(i).findViewById(R.id.iv_image)))) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The colour the view shows at its top left, or 0. */
	private static int shows(ImageView view) {
		// 0 is fully transparent black, which is none of the test colours, so a view without a
		// bitmap never matches a colour check.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
	}

	private void confirm() {
		// The positive button of the most recent dialog is clicked, then idle() runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Image paths of the photo rows not deleted, main (avatar) or gallery. */
	private List<String> paths(int main) {
		// main = 1 selects avatar rows and 0 selects gallery rows, excluding soft-deleted ones,
		// oldest first by photo_date_add.
		Cursor cursor = activity.getContentResolver().query(PersonContentProvider.PHOTO_LIST_URI_CONTENT, null,
				"is_main = " + main + " AND deleted = 0", null, "photo_date_add");
		List<String> paths = new ArrayList<String>();
		while (cursor.moveToNext()) {
			paths.add(cursor.getString(cursor.getColumnIndex("image_path")));
		}
		cursor.close();
		return paths;
	}
}
