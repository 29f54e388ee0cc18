/*
 * Shows one diary entry of a person, lets the user switch between reading and editing it, and
 * writes it to PersonContentProvider. newInstance stores the person hash and diary id as
 * arguments, and onCreate reads them back. onCreateView builds the views and picks the starting
 * mode, and onViewCreated starts DiaryLoader, which fills the fields from a single provider row.
 * The action-bar edit button toggles editMode and saves on leaving it through updateOrErrorInsert,
 * while onPause saves through updateDiary. The date comes back from EditInfoDialogFragment through
 * EditInfoReceiver, whose flag is set in onResume and cleared in onPause.
 */
package com.calnerel.myex.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.R;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.view.kToast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PersonDiaryFragment extends BaseFragment implements OnClickListener {

	private final static String TAG = PersonDiaryFragment.class.getSimpleName();

	/**
	 * Argument keys written by newInstance and read in onCreate; EXTRA_DIARY_ID also keys the
	 * loader's argument bundle.
	 */
	public final static String EXTRA_PERSON_ID_HASH = "EXTRA_PERSON_ID_HASH";
	public final static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
	public final static String DD_MM_YYYY_HH_MM = "dd.MM.yyyy HH:mm";	

	/**
	 * diaryId stays -1 (or any value <= 0) for a new entry until addNewDiary replaces it with the
	 * id parsed from the insert result.
	 */
	String personIdHash = "";
	int diaryId = -1;
	boolean editMode = false;
	/**
	 * Stays null until onViewCreated, the loader or the date dialog sets it, and createValues
	 * leaves out diary_date while it is null.
	 */
	private Date diaryDate = null;
	
	private static final int LOADER_DIARY = 10;
	
	private LinearLayout llBackBtn;
	private LinearLayout llEditBtn;
	private TextView btnEditBtn;
	private ImageView ivEditBtnIcon;
	
	private EditText etTitle;
	private EditText etContent;
	private TextView tvEditDate;
	private Button btnSave;
	
	private TextView tvProgressTextInfo;
	private RelativeLayout rlProgressBar;
	
	/**
	 * Rebuilt on each onResume, so it is still null if the date label is clicked before the first
	 * resume.
	 */
	private EditInfoReceiver receiverInfo;	
	private DiaryLoader diaryLoader = new DiaryLoader();

	public static PersonDiaryFragment newInstance(String personIdHash,
			int diaryId) {
		PersonDiaryFragment fragment = new PersonDiaryFragment();

		Bundle args = new Bundle();

		args.putString(EXTRA_PERSON_ID_HASH, personIdHash);
		args.putInt(EXTRA_DIARY_ID, diaryId);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing argument gives -1, which the rest of the class treats as a new entry.
		diaryId = getArguments().getInt(EXTRA_DIARY_ID, -1);
		personIdHash = getArguments().getString(EXTRA_PERSON_ID_HASH);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a person hash nothing is inflated: the fragment backs out and returns a null
		// view.
		if (TextUtils.isEmpty(personIdHash)) {
			onBackPressed();
		} else {
			updateActionBar();
			view = inflater.inflate(R.layout.fragment_persondiary, container,
					false);

			tvProgressTextInfo = (TextView) view
					.findViewById(R.id.tv_progressTextInfo);
			rlProgressBar = (RelativeLayout) view
					.findViewById(R.id.rl_progressBar);
			
			tvEditDate =  (TextView) view.findViewById(R.id.tv_editDate);
			etTitle =  (EditText) view.findViewById(R.id.et_title);
			etContent =  (EditText) view.findViewById(R.id.et_content);
			
			
			// Only reacts in edit mode. The view id goes to the dialog as params.viewId and comes
			// back as the result code that EditInfoReceiver matches against R.id.tv_editDate.
			tvEditDate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editMode){
						EditInfoDialogFragment.Params params = new EditInfoDialogFragment.Params();
						params.viewId = v.getId();
						params.textTitle = "";
						params.selectTime = true;
						if (diaryDate == null)
							params.date = new Date(System.currentTimeMillis());
						else params.date = diaryDate;						
						
						EditInfoDialogFragment.showDialog((ActionBarActivity) getActivity(),
								params, receiverInfo);
					}
				}
			});
			
			
			
			
			// A new entry (id <= 0) opens ready for typing, and an existing one opens read-only.
			if (diaryId <= 0){
				editMode = true;
			} else editMode = false;
			setEditMode(editMode);			
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume makes a fresh receiver. The old one had its flag cleared in onPause, so it
		// drops any result it still gets.
		receiverInfo = new EditInfoReceiver(new Handler());
		receiverInfo.setRecevie(true);		
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiverInfo != null)
			receiverInfo.setRecevie(false);
		
		// Saving on pause goes through updateDiary, not updateOrErrorInsert. It only updates the
		// row at the current diaryId and never inserts.
		updateDiary();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Run loader
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_DIARY_ID, diaryId);
		// restartLoader drops any earlier load for LOADER_DIARY. For a negative id, onCreateLoader
		// returns no loader, so nothing is queried.
		getLoaderManager().restartLoader(LOADER_DIARY, bundle, diaryLoader);

		// A new entry's date defaults to now, and the label shows it as day.month.year
		// hours:minutes, for example 05.03.2024 14:07.
		if (diaryId <= 0) {
			diaryDate = new Date(System.currentTimeMillis());
	        Calendar cal = Calendar.getInstance();
	        cal.setTime(diaryDate);
	        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	        String reportDate = df.format(cal.getTime());
	        
			tvEditDate.setText(reportDate);
		}
		
	}

	private void updateActionBar(){
		// The base-class overload installs the given layout as the action bar view and returns it,
		// so the buttons are looked up inside it.
		View customView = updateActionBar(R.layout.actionbar_persondetail);
		llBackBtn = (LinearLayout) customView.findViewById(R.id.ll_backBtn);
		llEditBtn = (LinearLayout) customView.findViewById(R.id.ll_editBtn);
		btnEditBtn = (TextView) customView.findViewById(R.id.btn_editBtn);
		ivEditBtnIcon = (ImageView) customView.findViewById(R.id.iv_editBtnIcon);

		llBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		llEditBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving edit mode saves and ignores the boolean result. Entering it only changes
				// state. The keyboard is closed in both cases.
				if (editMode){
					// save
					llEditBtn.setSelected(false);
					btnEditBtn.setText(R.string.edit);
					editMode = false;
					updateOrErrorInsert();
				} else {
					llEditBtn.setSelected(true);
					btnEditBtn.setText(R.string.save);
					editMode = true;
				}
				setEditMode(editMode);
				
				if (etTitle != null)
					closeKeyboard(etTitle.getWindowToken());
				if (etContent != null)
					closeKeyboard(etContent.getWindowToken());
			}
		});		
	}	
	/**
	 * 
	 * @return - true if success 
	 */
	public boolean updateOrErrorInsert(){
		boolean ret;
		if (diaryId <= 0){
			ret = addNewDiary();
		} else ret = updateDiary();
		return ret;
	}
	
	/**
	 * 
	 * @return - true if success adding
	 */
	public boolean addNewDiary(){
		boolean ret = false;
		// Needs an attached activity, both fields, and at least one non-empty text. Otherwise the
		// user gets the empty-insert toast and false is returned.
		if (getActivity() != null && etTitle != null && etContent != null &&
				( !TextUtils.isEmpty(etTitle.getText()) || !TextUtils.isEmpty(etContent.getText()) ) ){
			Log.i(TAG, "prepare add");
			Uri uri = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon().build();
			ContentValues cv = createValues();
			// diary_date_add and deleted are set only here, because createValues leaves them out
			// and updates must not reset them.
			cv.put("diary_date_add", System.currentTimeMillis());
			cv.put("deleted", 0);
			Uri resultUri = getActivity().getContentResolver().insert(uri, cv);
			String strDiaryId = resultUri.getLastPathSegment();
			if (strDiaryId != null && !TextUtils.isEmpty(strDiaryId)){
				// Non-digits are stripped from the last path segment, so a segment like "42" gives
				// diaryId 42. Later saves then take the update path.
				strDiaryId = strDiaryId.replaceAll("[^0-9]", "");
				if (!TextUtils.isEmpty(strDiaryId)){
					diaryId = Integer.parseInt(strDiaryId);
					Log.i(TAG, "Add new = " + diaryId);
					ret = true;
				}
			}
		} else {
			if (getActivity() != null){
				kToast.makeText(getActivity(), R.string.errorEmptyInsert, Toast.LENGTH_SHORT).show();
			}
		}	
		return ret;
	}
	
	/**
	 * 
	 * @return - true if success update
	 */
	public boolean updateDiary(){
		// Uses the same non-empty guard as addNewDiary but shows no toast. Returns true only when
		// the provider reports at least one changed row.
		if (getActivity() != null && etTitle != null && etContent != null &&
				( !TextUtils.isEmpty(etTitle.getText()) || !TextUtils.isEmpty(etContent.getText()) ) ){
			Log.i(TAG, "prepare update");
			Uri uri = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon().appendPath(String.valueOf(diaryId)).build();
			ContentValues cv = createValues();
			cv.put("diary_date_update", System.currentTimeMillis());
			int count = getActivity().getContentResolver().update(uri, cv, null, null);
			Log.i(TAG, "Update count = " + count);
			if (count > 0) return true;
		}
		return false;
	}	
	
	/**
	 * 
	 * @return - return values for ContentProvider (without 'id' and 'deleted')
	 */
	private ContentValues createValues(){
		// person_id_hash is always written. Title and text are written only when their views
		// exist, and the date only once set.
		ContentValues cv = new ContentValues();
		cv.put("person_id_hash", personIdHash);
		if (etTitle != null) cv.put("diary_title", etTitle.getText().toString());
		if (etContent != null) cv.put("diary_text", etContent.getText().toString());
		if (diaryDate != null) cv.put("diary_date", diaryDate.getTime());
		return cv;		
	}

	/**
	 * 
	 * Receiver for all entered info
	 *
	 */
	private class EditInfoReceiver extends ResultReceiver {

		/**
		 * While false, onReceiveResult ignores every result. onResume sets it and onPause clears
		 * it.
		 */
		private boolean recevie = true;
		
		public boolean isRecevie() {
			return recevie;
		}

		public void setRecevie(boolean recevie) {
			this.recevie = recevie;
		}

		public EditInfoReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (isRecevie()){
				String resultValue = resultData.getString("EXTRA_RECEIVER_VALUE");
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy_HH:mm");
				Date setDate = null;
				if (resultValue != null){
					// The result code is the id of the view that opened the dialog, and only the
					// date label is handled.
					switch (resultCode) {
					case R.id.tv_editDate:
						try {
							setDate = dateFormat.parse(resultValue);
						} catch (ParseException e) {
							Log.e("ERROR", e.getMessage()); 
							e.printStackTrace();
						}
						
						diaryDate = setDate;
				        Calendar cal = Calendar.getInstance();
				        cal.setTime(diaryDate);
				        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				        String reportDate = df.format(cal.getTime());
						
						tvEditDate.setText(reportDate);
						
						break;

					default:
						
						break;
					}
					
					
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (editMode){
			switch (v.getId()) {
			default:
				break;
			}
		}
	}
	
	/**
	 * All editTexts callback
	 * @param editMode
	 */
	private void setEditMode(boolean editMode){
		if (editMode){
			int backgroundResource = R.drawable.abc_textfield_searchview_holo_light;
			if (etTitle != null)
				{etTitle.setBackgroundResource(backgroundResource);
				etTitle.setVisibility(View.VISIBLE);}
			if (etContent != null)
				{etContent.setBackgroundResource(backgroundResource);
				etContent.setVisibility(View.VISIBLE);}
			if (tvEditDate != null)
				{tvEditDate.setBackgroundResource(backgroundResource);
				tvEditDate.setTextColor(getResources().getColor(R.color.diaryValue));}
			
			if (btnEditBtn != null)
				btnEditBtn.setText(R.string.save);
			if (ivEditBtnIcon != null)
				ivEditBtnIcon.setImageResource(R.drawable.ic_save);

		} else {
			int backgroundColor = Color.TRANSPARENT;
			if (etTitle != null)
				{etTitle.setBackgroundColor(backgroundColor);
				// In read mode an empty title or content is hidden (GONE), so a blank field takes
				// no space.
				if (etTitle.getText().length() <= 0)
					etTitle.setVisibility(View.GONE);}
			if (etContent != null)
				{etContent.setBackgroundColor(backgroundColor);
				if (etContent.getText().length() <= 0)
					etContent.setVisibility(View.GONE);}
			if (tvEditDate != null)
				{tvEditDate.setBackgroundColor(backgroundColor);
				tvEditDate.setTextColor(getResources().getColor(R.color.diaryValue));}
			
			if (btnEditBtn != null)
				btnEditBtn.setText(R.string.edit);
			if (ivEditBtnIcon != null)
				ivEditBtnIcon.setImageResource(R.drawable.ic_edit);
		}
		if (llEditBtn != null)
			llEditBtn.setSelected(editMode);

		// Turning off focus and clicks in read mode stops the fields from taking input, though
		// they stay visible.
		if (etTitle != null){
			etTitle.setFocusable(editMode);
			etTitle.setFocusableInTouchMode(editMode);
			etTitle.setClickable(editMode);
		}
		if (etContent != null){
			etContent.setFocusable(editMode);
			etContent.setFocusableInTouchMode(editMode);
			etContent.setClickable(editMode);
		}		
	}
	
	/**
	 * Closes the keyboard for both fields before the base class handles the back action.
	 */
	@Override
	protected void onBackPressed() {
		// close keyboard if opened
		if (etTitle != null)
			closeKeyboard(etTitle.getWindowToken());
		if (etContent != null)
			closeKeyboard(etContent.getWindowToken());
		super.onBackPressed();
	}
	
	/**
	 * Loads the single diary row for diaryId and copies its title, text and date into the views.
	 */
	private class DiaryLoader implements LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			switch (id) {
			case LOADER_DIARY:
				// The progress overlay shows while loading. It is hidden again right away when no
				// query is made.
				if (rlProgressBar != null)
					rlProgressBar.setVisibility(View.VISIBLE);
				if (tvProgressTextInfo != null)
					tvProgressTextInfo.setText(R.string.loading);
				
				int diaryId = args.getInt(EXTRA_DIARY_ID, -1);
				// An id >= 0 queries the row by appending the id to the diary URI. A negative id
				// leaves the loader null.
				if (diaryId >= 0){
					Uri uri = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon().appendPath(String.valueOf(diaryId)).build();
					loader = new CursorLoader(getActivity(), uri, null, null, null, null);	
				} else {
					if (rlProgressBar != null)
						rlProgressBar.setVisibility(View.GONE);
					if (tvProgressTextInfo != null)
						tvProgressTextInfo.setText("");							
					
				}
				
				
				break;
			default:
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (rlProgressBar != null)
				rlProgressBar.setVisibility(View.GONE);
			if (tvProgressTextInfo != null)
				tvProgressTextInfo.setText("");		
			
			switch (loader.getId()) {
			case LOADER_DIARY:
				// Only a cursor with exactly one row is used. Any other count leaves the fields as
				// they were.
				if (data != null && data.getCount() == 1){
					
					data.moveToFirst();
					int colTitle = data.getColumnIndex("diary_title");
					int colText = data.getColumnIndex("diary_text");
					int colDate = data.getColumnIndex("diary_date");
					
					String title = data.getString(colTitle);	
					String text = data.getString(colText);
					long date = data.getLong(colDate);
					
					if (etTitle != null)
						etTitle.setText(title);
					if (etContent != null)
						etContent.setText(text);
					// A stored date of 0 keeps the current diaryDate and label.
					if (date > 0){
						diaryDate = new Date(date);
				        Calendar cal = Calendar.getInstance();
				        cal.setTime(diaryDate);
				        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				        String reportDate = df.format(cal.getTime());
						
						tvEditDate.setText(reportDate);
					}
					
					// Read mode may have hidden the fields while they were still empty before
					// loading. Forcing edit mode first makes them visible, then the real mode is
					// applied, which hides again only those still empty.
					setEditMode(true);
					setEditMode(editMode);
					
				}				
				
				
				break;
			default:
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
		
	}
}
