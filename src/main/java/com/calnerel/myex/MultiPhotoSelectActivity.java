/*
 * Lets the user pick images from the external media store. It queries every image's id and file
 * path with the highest id first and shows them in a grid through a cursor adapter. Taps toggle
 * ids in selectedIds, which bindView reads to tick each checkbox. The done button returns that
 * list with RESULT_OK. The adapter owns the cursor and closes it on destroy.
 */
package com.calnerel.myex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Picks images of the phone's media store. The ids of the checked ones go back in
 * EXTRA_IMAGES_LIST; without EXTRA_MULTI_SELECT only one can be checked.
 */
public class MultiPhotoSelectActivity extends ActionBarActivity {

	public static final String EXTRA_MULTI_SELECT = "EXTRA_MULTI_SELECT";
	public static final String EXTRA_IMAGES_LIST = "EXTRA_IMAGES_LIST";

	private final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	private boolean multiSelect;
	private PhotoCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_photo_select);
		// Defaults to false, which means single selection.
		multiSelect = getIntent().getBooleanExtra(EXTRA_MULTI_SELECT, false);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media._ID + " DESC");
		adapter = new PhotoCursorAdapter(this, cursor);

		GridView gvPhotos = (GridView) findViewById(R.id.gv_photos);
		gvPhotos.setAdapter(adapter);
		gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter reports the row's _ID as the item id, which relies on the
				// projection including _ID. The value is boxed to Integer so that remove(imageId)
				// removes that value rather than the element at that index.
				Integer imageId = (int) id;
				if (selectedIds.contains(imageId)) {
					selectedIds.remove(imageId);
				} else {
					// In single mode the list is cleared before the add, so it holds at most one
					// id; tapping the checked image empties it.
					if (!multiSelect) {
						selectedIds.clear();
					}
					selectedIds.add(imageId);
				}
				// Redraws the grid so that bindView re-reads selectedIds for every visible
				// checkbox.
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The list may be empty if nothing is checked; the caller still gets RESULT_OK.
				data.putIntegerArrayListExtra(EXTRA_IMAGES_LIST, selectedIds);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// changeCursor(null) closes the old cursor.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private class PhotoCursorAdapter extends CursorAdapter {

		public PhotoCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_multi_photo_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			ImageLoader.getInstance().displayImage("file://" + path, (ImageView) view.findViewById(R.id.iv_image));
			((CheckBox) view.findViewById(R.id.cb_check)).setChecked(selectedIds.contains(imageId));
		}
	}
}
