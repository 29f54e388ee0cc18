/*
 * Shows a person's photos in a pager and lets the user delete them. Params arrives as a
 * serializable intent extra, and loadPhotos fills photoIds and photoPaths from
 * PersonContentProvider's photo list. The two lists are parallel, with index i being pager page i,
 * so they are always refilled together and followed by a new adapter. Delete asks for
 * confirmation, deletes the photo by its item URI, and sets a result with EXTRA_IS_IMAGE_CHANGED.
 * It then reloads, keeping the page position, and closes when no photo is left.
 */
package com.calnerel.myex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.view.FixedViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The person's gallery photos in a pager, starting at the selected one. A deleted photo is
 * reported back with EXTRA_IS_IMAGE_CHANGED.
 */
public class PhotoViewActivity extends ActionBarActivity {
	private static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	public static final String EXTRA_IS_IMAGE_CHANGED = "EXTRA_IS_IMAGE_CHANGED";

	/**
	 * Serializable so that it can travel as a single intent extra; selectedPhotoId is the _id of
	 * the row to open on.
	 */
	public static class Params implements Serializable {
		public int selectedPhotoId;
		public String personHashId;
	}

	/**
	 * Starting from the fragment sends the result to that fragment's onActivityResult with the
	 * given requestCode.
	 */
	public static void showForResult(Fragment fragment, Params params, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), PhotoViewActivity.class);
		intent.putExtra(EXTRA_PARAMS, params);
		fragment.startActivityForResult(intent, requestCode);
	}

	private Params params;
	private FixedViewPager vpPhotoPager;
	private final List<Integer> photoIds = new ArrayList<Integer>();
	private final List<String> photoPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		params = (Params) getIntent().getSerializableExtra(EXTRA_PARAMS);
		vpPhotoPager = (FixedViewPager) findViewById(R.id.vp_photoPager);

		findViewById(R.id.ll_backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_deletePhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps get(currentItem) from running on an empty list.
				if (!photoIds.isEmpty()) {
					deletePhoto(photoIds.get(vpPhotoPager.getCurrentItem()));
				}
			}
		});
		loadPhotos(params.selectedPhotoId);
	}

	/** Loads the photos as the detail screen's gallery selects them and shows selectedId. */
	private void loadPhotos(int selectedId) {
		// Clearing first keeps a reload from appending duplicates.
		photoIds.clear();
		photoPaths.clear();
		// Selects this person's photos that are not marked main and not deleted, oldest
		// photo_date_add first.
		Cursor cursor = getContentResolver().query(PersonContentProvider.PHOTO_LIST_URI_CONTENT,
				null, "person_id_hash = ?  AND is_main != ? AND deleted = ?",
				new String[] { params.personHashId, "1", "0" }, "photo_date_add");
		// current stays 0 when selectedId is not found, so the first page opens. Example: ids 5,
		// 8, 9 with selectedId 8 gives current 1.
		int current = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				if (id == selectedId) {
					current = photoIds.size();
				}
				photoIds.add(id);
				photoPaths.add(cursor.getString(cursor.getColumnIndex("image_path")));
			}
			cursor.close();
		}
		// A fresh adapter is set because the lists behind the old one have changed.
		vpPhotoPager.setAdapter(new PhotoPagerAdapter());
		vpPhotoPager.setCurrentItem(current);
	}

	private void deletePhoto(final int photoId) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.deletePhotoTitle)
				.setMessage(R.string.deletePhotoMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.deleteBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Uri uri = PersonContentProvider.PHOTO_LIST_URI_CONTENT.buildUpon()
								.appendPath(String.valueOf(photoId)).build();
						getContentResolver().delete(uri, null, null);
						// The result is set before the reload, so the caller learns of the change
						// even when finish runs below.
						setResult(RESULT_OK, new Intent().putExtra(EXTRA_IS_IMAGE_CHANGED, true));
						int position = vpPhotoPager.getCurrentItem();
						// 0 selects no particular photo unless one has id 0; the old position is
						// restored just below.
						loadPhotos(0);
						if (photoIds.isEmpty()) {
							finish();
						} else {
							// Clamps to the last page. Example: deleting page 2 of 3 leaves 2
							// photos, and min(2, 1) shows page 1.
							vpPhotoPager.setCurrentItem(Math.min(position, photoIds.size() - 1));
						}
					}
				})
				.setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create().show();
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = View.inflate(PhotoViewActivity.this, R.layout.fragment_single_photoview, null);
			// The progress bar is hidden at once; ImageLoader fills the image when it is ready.
			page.findViewById(R.id.rl_progressBar).setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage("file://" + photoPaths.get(position),
					(ImageView) page.findViewById(R.id.pv_photoView));
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return photoPaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem.
			return view == object;
		}
	}
}
