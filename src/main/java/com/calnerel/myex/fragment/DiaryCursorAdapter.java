/*
 * List adapter for diary entries read from a cursor, built on a swipe-to-dismiss cursor adapter.
 * For each row the parent adapter builds or recycles the view, the front card's layout is reset,
 * and then the title, body and an optional date block are filled from the columns diary_title,
 * diary_text and diary_date. The row's delete button hands the cursor and position to the swipe
 * listener. deleteElement removes an entry through the content resolver, using the provider's
 * diary URI plus the entry id.
 */
package com.calnerel.myex.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerel.myex.R;
import com.calnerel.myex.adapter.SwipeToDismissCursorAdapter;
import com.calnerel.myex.provider.PersonContentProvider;

import java.util.Calendar;
import java.util.Date;

class DiaryCursorAdapter extends SwipeToDismissCursorAdapter {

	private static final String TAG = "DiaryCursorAdapter";
	/**
	 * Month names from the mounth array resource, indexed by Calendar.MONTH, which counts from 0
	 * for January.
	 */
	private String[] mounths;
	private BaseFragment listFragment;

	public DiaryCursorAdapter(BaseFragment listFragment, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.listFragment = listFragment;
		mounths = listFragment.getResources().getStringArray(R.array.mounth);
	}

	/**
	 * Scratch fields overwritten on every getView call; they hold only the last row bound and
	 * carry nothing between rows. The diaryRow field is shadowed by the local of the same name in
	 * getView.
	 */
	String title, text;
	long date;
	View diaryRow;
	TextView titleView, textView;
	LinearLayout llDiaryDate;
	TextView tvDiaryDateTime;
	TextView tvDiaryDateDate;
	TextView tvDiaryDateMonth;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewGroup diaryRow = (ViewGroup) super.getView(position, convertView, parent);
		// set front card size
		LinearLayout llFrontLayout = (LinearLayout) diaryRow.findViewById(R.id.ll_frontLayout);
		// The front card gets full width, wrapped height, zero margins and a null tag on each
		// bind, so a recycled row does not keep layout or tag values set on it during earlier use.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		llFrontLayout.setLayoutParams(lp);
		llFrontLayout.setTag(null);
		// load data
		getCursor().moveToPosition(position);
		int colTitle = getCursor().getColumnIndex("diary_title");
		int colText = getCursor().getColumnIndex("diary_text");
		int colDate = getCursor().getColumnIndex("diary_date");
		title = getCursor().getString(colTitle);
		text = getCursor().getString(colText);
		date = getCursor().getLong(colDate);

		titleView = (TextView) diaryRow.findViewById(R.id.tv_diayTitle);
		textView = (TextView) diaryRow.findViewById(R.id.tv_diayContent);
		llDiaryDate = (LinearLayout) diaryRow.findViewById(R.id.ll_diaryDate);

		// diary date
		if (date > 0) {
			llDiaryDate.setVisibility(View.VISIBLE);
			tvDiaryDateTime = (TextView) diaryRow.findViewById(R.id.tv_diaryDateTime);
			tvDiaryDateDate = (TextView) diaryRow.findViewById(R.id.tv_diaryDateDate);
			tvDiaryDateMonth = (TextView) diaryRow.findViewById(R.id.tv_diaryDateMonth);
			tvDiaryDateTime.setText("");
			tvDiaryDateDate.setText("");
			tvDiaryDateMonth.setText("");
			// The millisecond timestamp is split in the default time zone: an entry at 9:05 on the
			// 14th of March gives hour 9, minute 5, day 14 and month index 2, so the label is
			// mounths[2].
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(date));
			int hourNum = cal.get(Calendar.HOUR_OF_DAY);
			int minNum = cal.get(Calendar.MINUTE);
			int dayNum = cal.get(Calendar.DAY_OF_MONTH);
			int monthNum = cal.get(Calendar.MONTH);
			tvDiaryDateTime.setText(listFragment.getString(R.string.diaryTime, hourNum, minNum));
			tvDiaryDateDate.setText(String.valueOf(dayNum));
			// A month index beyond the array length leaves the label blank, since it was cleared
			// above.
			if (monthNum >= 0 && monthNum < mounths.length) {
				tvDiaryDateMonth.setText(mounths[monthNum]);
			}
		} else {
			llDiaryDate.setVisibility(View.INVISIBLE);
		}

		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}

		View btnDelete = diaryRow.findViewById(R.id.btn_delete);
		// The click is forwarded as a dismiss of this row, using the position captured from this
		// bind; nothing happens when no listener is set.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getOnSwipeItemClickListener() != null){
					getOnSwipeItemClickListener().onDismiss(getCursor(), position);
				}
			}
		});
		return diaryRow;
	}

	public void onDismiss(Cursor cursor, int position) {
	}

	/**
	 * delete element by ID
	 * 
	 * @param diaryID - ID of the diary entry to delete
	 */
	public void deleteElement(int diaryID) {
		// Skipped when the fragment is not added or the id is 0 or negative. For id 42 the URI
		// becomes the diary list URI with /42 appended, and the number of deleted rows is only
		// logged.
		if (listFragment != null && listFragment.isAdded() && diaryID > 0) {
			Log.i(TAG, "prepare delete");
			Uri uri = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon()
					.appendPath(String.valueOf(diaryID)).build();
			int count = listFragment.getActivity().getContentResolver().delete(uri, null, null);
			Log.i(TAG, "Delete count = " + count);
		}
	}
}
