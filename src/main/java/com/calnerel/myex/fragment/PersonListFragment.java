/*
 * Shows the stored persons from a content provider in a swipeable list, with a search box in the
 * action bar that narrows it, and opens the detail, import, sync, billing and store screens. Any
 * change to the search text, a dismissed row or a return from sync stores the filter in
 * searchString and restarts the one loader id. PersonLoader builds a LIKE selection from
 * searchString, and onLoadFinished swaps the cursor into PersonCursorAdapter, records personCount
 * and switches the progress and empty views. personCount stays -1 until the first load finishes,
 * and adding a person is refused until then. The menu popup lives in a static field that each
 * instance rebinds to itself.
 */
package com.calnerel.myex.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.InAppBillingActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.SynchronizationActivity;
import com.calnerel.myex.adapter.SwipeToDismissCursorAdapter;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.utils.AndroidMetrics;
import com.calnerel.myex.utils.PhrasesUtils;
import com.calnerel.myex.view.CustomActionBarMenu;
import com.calnerel.myex.view.CustomMenuInflater;
import com.calnerel.myex.view.ExtTextView;
import com.calnerel.myex.view.kToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class PersonListFragment extends BaseFragment {
	private static final String TAG = PersonListFragment.class.getSimpleName();
	/**
	 * The only loader id PersonLoader handles; for any other id onCreateLoader returns null and
	 * the result callbacks do nothing.
	 */
	private static final int LOADER_PERSON_LIST = 10;
	/**
	 * Of the two request codes, only this one is acted on in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_SYNC = 19412;
	private static final int ACTIVITY_RESULT_BILLING = 11412;
	// Views
	private ImageButton actionBarMenu;
	private ListView lvPersonList;
	private ProgressBar pbListLoadProgress;
	private LinearLayout llContactsNotFound;
	private View llSearchNotFound;
	private ExtTextView tvSearchNotFound;
	private Button btnAddContact;
	private PersonCursorAdapter listAdapter;
	private Button btnSynchronization;
	private TextView tvAllContacts;
	private EditText etActionBarSearch;
	private ImageButton ibPersonSearch;
	//
	private String searchString;
	/**
	 * -1 means no load has finished yet, and isCanAddNewPerson returns false while it is negative.
	 * After a load it holds that load's row count, which under an active search is the number of
	 * matches. In the non-empty case it is written only when tvAllContacts exists.
	 */
	private int personCount = -1;
	// Shared action bar menu popup
	private static CustomActionBarMenu customMenuPopup;

	public PersonListFragment() {
	}

	/**
	 * The arguments bundle is empty; openPerson replaces it with one that carries a hash.
	 */
	public static PersonListFragment newInstance() {
		PersonListFragment fragment = new PersonListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the custom action bar before the list layout, so the title and search views exist
		// before the loader restarted at the end of this method reports its results.
		updateActionBar();
		View view = inflater.inflate(R.layout.fragment_personlist, container, false);
		//
		pbListLoadProgress = (ProgressBar) view.findViewById(R.id.pb_listLoadProgress);
		llContactsNotFound = (LinearLayout) view.findViewById(R.id.ll_contactsNotFound);
		llSearchNotFound = view.findViewById(R.id.ll_searchNotFound);
		tvSearchNotFound = (ExtTextView) view.findViewById(R.id.tv_searchNotFound);
		// Add contact bnt
		btnAddContact = (Button) view.findViewById(R.id.btn_addContact);
		btnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPerson();
			}
		});
		// Person list
		lvPersonList = (ListView) view.findViewById(R.id.lv_personList);
		// The cursor starts as null and is supplied by the loader.
		listAdapter = new PersonCursorAdapter(getActivity(), R.layout.list_person, null, new String[] { "name" }, new int[] { R.id.tv_personName }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// These ids name child views of each list_person row; getView looks up the same
		// ll_frontLayout and btn_delete ids.
		listAdapter.setSwipeFrontLayoutId(R.id.ll_frontLayout);
		listAdapter.setSwipeBackLayoutId(R.id.ll_backLayout);
		listAdapter.setDeleteViewResourceId(R.id.btn_delete);
		listAdapter.setUseFirstElementActionBarOffset(true);
		listAdapter.setUseSwipeElement(true);
		lvPersonList.setAdapter(listAdapter);
		listAdapter.setOnSwipeItemClickListener(new SwipeToDismissCursorAdapter.OnSwipeItemClickListener() {
			@Override
			public void onItemClick(Cursor cursor, int position) {
				// The hash is read while the cursor is positioned on the clicked row. openPerson
				// is posted to the list's queue, so it runs after this callback returns, using the
				// copied string rather than the cursor.
				cursor.moveToPosition(position);
				int colPersonId = cursor.getColumnIndex("person_id_hash");
				final String personIdHash = cursor.getString(colPersonId);
				//
				lvPersonList.post(new Runnable() {
					@Override
					public void run() {
						openPerson(personIdHash);
					}
				});
			}

			@Override
			public void onDismiss(Cursor cursor, int position) {
				cursor.moveToPosition(position);
				int colPersonId = cursor.getColumnIndex("person_id_hash");
				String personIdHash = cursor.getString(colPersonId);
				//
				if (isAdded() && getActivity() != null) {
					if (listAdapter != null) {
						if (!TextUtils.isEmpty(personIdHash)) {
							listAdapter.deleteElement(personIdHash);
							// Restart loader for rebuild data
							listAdapter.notifyDataSetChanged();
							// Restarting the loader requeries the provider, so the deleted row
							// disappears once the new cursor arrives.
							getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());
							// Set position
							position--;
							if (position < 0) {
								position = 0;
							}
							if (lvPersonList != null) {
								lvPersonList.setSelection(position);
							}
						}
					}
				}
			}
		});
		// Synchronization
		btnSynchronization = (Button) view.findViewById(R.id.btn_synchronization);
		btnSynchronization.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSynchronization();
			}
		});

		// Data
		searchString = "";
		// restartLoader replaces any earlier loader with this id, so the query always uses the
		// current searchString.
		getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());

		return view;
	}

	/**
	 * Binds each row in getView from the current cursor: name, the meeting range, the main image
	 * and the delete button.
	 */
	private class PersonCursorAdapter extends SwipeToDismissCursorAdapter {
		private ImageLoader imageLoader;
		private String[] mounths;

		public PersonCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			// Indexed with Calendar.MONTH, which runs from 0 to 11, so the array needs at least
			// twelve entries.
			mounths = getResources().getStringArray(R.array.mounth);
			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row layout's root must be a FrameLayout for this cast to succeed.
			FrameLayout rootLaypout = (FrameLayout) super.getView(position, convertView, parent);
			LinearLayout llFrontLayout = (LinearLayout) rootLaypout.findViewById(R.id.ll_frontLayout);
			// Custom margin for front layout
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			llFrontLayout.setLayoutParams(lp);
			llFrontLayout.setTag(null);
			// Get data
			Cursor cursor = getCursor();
			// getColumnIndex returns -1 for a column the cursor does not hold.
			cursor.moveToPosition(position);
			int colName = cursor.getColumnIndex("name");
			int colMeetFrom = cursor.getColumnIndex("meet_form");
			int colMeetTo = cursor.getColumnIndex("meet_to");
			int colBirthDate = cursor.getColumnIndex("birth_date");
			int colMainImg = cursor.getColumnIndex("main_img");
			int colAtTheMoment = cursor.getColumnIndex("at_the_moment");
			long lMeetFrom = cursor.getLong(colMeetFrom);
			long lMeetTo = cursor.getLong(colMeetTo);
			cursor.getLong(colBirthDate);
			boolean atTheMoment = false;
			// Any positive value counts as true.
			if (cursor.getInt(colAtTheMoment) > 0) {
				atTheMoment = true;
			} else {
				atTheMoment = false;
			}
			// Name
			ExtTextView tvPersonName = (ExtTextView) rootLaypout.findViewById(R.id.tv_personName);
			String personName = cursor.getString(colName);
			if (personName != null) {
				// The stored name is parsed as HTML, so markup in it is rendered.
				tvPersonName.setText(Html.fromHtml(personName));
			}
			// Font face
			tvPersonName.setCustomFont(getActivity(), "fonts/MyriadPro-Semibold.ttf");
			// Birth date
			View llBirthDate = rootLaypout.findViewById(R.id.ll_birthDate);
			llBirthDate.setVisibility(View.GONE);
			// Meet
			View llMeet = rootLaypout.findViewById(R.id.ll_meet);
			ExtTextView tvMeetFrom = (ExtTextView) rootLaypout.findViewById(R.id.tv_meetFrom);
			ExtTextView tvMeetTo = (ExtTextView) rootLaypout.findViewById(R.id.tv_meetTo);
			// The block appears when either timestamp is positive, and 0 means unset. For example,
			// meet_form 0 with a positive meet_to shows "-" on the first line and a month and year
			// on the second. A month index of 0 shows mounths[0], a space, then the year.
			if (lMeetFrom > 0 || lMeetTo > 0) {
				// First line
				if (lMeetFrom > 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(lMeetFrom));
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					if (year > 0 && month >= 0) {
						tvMeetFrom.setText(mounths[month] + " " + year);
					}
				} else {
					tvMeetFrom.setText("-");
				}
				// Second line
				if (atTheMoment) {
					tvMeetTo.setText(R.string.atTheMomentShort);
				} else if (lMeetTo > 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(lMeetTo));
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH);
					if (year > 0 && month >= 0) {
						tvMeetTo.setText(mounths[month] + " " + year);
					}
				} else {
					tvMeetTo.setText("-");
				}
				tvMeetFrom.updateTextSize();
				tvMeetTo.updateTextSize();
				llMeet.setVisibility(View.VISIBLE);
			} else {
				llMeet.setVisibility(View.GONE);
			}
			// Main Ima
			String mainImgPath = cursor.getString(colMainImg);
			ImageView ivMainImg = (ImageView) rootLaypout.findViewById(R.id.iv_mainImg);
			if (mainImgPath != null && !TextUtils.isEmpty(mainImgPath)) {
				File imgFile = new File(mainImgPath);
				if (imgFile.exists()) {
					if (imageLoader != null) {
						imageLoader.displayImage("file://" + imgFile.getAbsolutePath(), ivMainImg);
					}
				} else {
					ivMainImg.setImageResource(R.drawable.no_photo);
				}
			} else {
				ivMainImg.setImageResource(R.drawable.no_photo);
			}
			// Set delete listener
			View btnDelete = rootLaypout.findViewById(R.id.btn_delete);
			// A tap on the delete button goes to the same onDismiss handler as a swipe. It uses
			// the position from this getView call and the cursor the adapter holds at tap time.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getOnSwipeItemClickListener() != null) {
						getOnSwipeItemClickListener().onDismiss(getCursor(), position);
					}
				}
			});
			//
			return rootLaypout;
		}

		/**
		 * Only calendar years are compared, so a birth in any month of last year gives 1. The
		 * string is empty unless the birth year is before the current year. PhrasesUtils picks one
		 * of three plural forms for the number.
		 */
		private String getBirth(Date birthDate) {
			String birth = "";
			// Year
			Calendar calBirth = Calendar.getInstance();
			calBirth.setTime(birthDate);
			int yearBirth = calBirth.get(Calendar.YEAR);
			Calendar calNow = Calendar.getInstance();
			calNow.setTime(new Date(System.currentTimeMillis()));
			int yearNow = calNow.get(Calendar.YEAR);
			if (yearNow > yearBirth) {
				long year = yearNow - yearBirth;
				String yearStr = PhrasesUtils.numerals(getActivity(), year, R.string.year_1, R.string.year_2, R.string.year_3);
				birth = year + " " + yearStr;
			}
			return birth;
		}

		public void onDismiss(Cursor cursor, int position) {
			// Not use
		}

		/**
		 * Does nothing when the fragment is detached or the hash is empty. The number of deleted
		 * rows is only logged.
		 */
		public void deleteElement(String personIdHash) {
			if (isAdded() && !TextUtils.isEmpty(personIdHash)) {
				// Delete person
				Log.i(TAG, "prepare delete");
				// The item URI is the list URI with the hash added as one more path segment; for
				// hash "abc" that adds "/abc".
				Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT.buildUpon().appendPath(personIdHash).build();
				int count = getActivity().getContentResolver().delete(uri, null, null);
				Log.i(TAG, "Delete count = " + count);
			}

		}

	}

	/**
	 * Runs only under an ActionBarActivity. Each call inflates a new custom view and looks up its
	 * title, search and menu views again. onActivityResult calls it again after sync, so the
	 * listeners are attached to the new views.
	 */
	private void updateActionBar() {
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			View customView = updateActionBar(R.layout.actionbar_personlist);
			// Title
			tvAllContacts = (TextView) customView.findViewById(R.id.tv_allContacts);
			// Shows 0 until onLoadFinished writes the loaded count.
			tvAllContacts.setText(getString(R.string.contacts_x, 0));
			// Search
			etActionBarSearch = (EditText) customView.findViewById(R.id.et_actionBarSearch);
			ibPersonSearch = (ImageButton) customView.findViewById(R.id.ib_personSearch);
			ibPersonSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (etActionBarSearch.getVisibility() == View.VISIBLE) {
						showActionBarSearch(false);
					} else {
						showActionBarSearch(true);
					}
				}
			});
			etActionBarSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					// Every edit restarts the loader. Clearing the text resets searchString to
					// empty, which brings back the unfiltered list.
					if (isAdded()) {
						String word = charSequence.toString();
						if (!TextUtils.isEmpty(word) && word.length() > 0) {
							searchString = word;
						} else {
							searchString = "";
						}
						getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {
				}
			});
			etActionBarSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// Returns true only when the text has more than two characters: "abc" restarts
					// the load, while "ab" returns false and leaves the action to default
					// handling.
					if (textView != null) {
						String word = textView.getText().toString();
						if (!TextUtils.isEmpty(word) && word.length() > 2) {
							searchString = word;
							getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());
							return true;
						}
					}
					return false;
				}
			});

			// Menu
			actionBarMenu = (ImageButton) customView.findViewById(R.id.ib_personMenu);
			actionBarMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opening the menu also hides the search box, but the filter in searchString
					// stays in effect.
					showCustomMenu();
					showActionBarSearch(false);
				}
			});
			// Create action bar menu
			if (customMenuPopup == null) {
				customMenuPopup = new CustomActionBarMenu();
			} else {
				customMenuPopup.setFragment(this);
			}
			// Menu items
			Menu topMenu = new MenuBuilder(getActivity());
			CustomMenuInflater inflater = new CustomMenuInflater(getActivity());
			inflater.inflate(R.menu.menu_person_list_main, topMenu);
			setCustomMenuBinders(customMenuPopup);
			customMenuPopup.setFragment(this);
			customMenuPopup.init(topMenu, R.layout.menu_main_layout);
			// When the menu finishes building while the popup counts as shown, its status is reset
			// to hidden and showCustomMenu opens it again.
			customMenuPopup.setOnCreateMenuCompleteListener(new CustomActionBarMenu.OnCreateMenuCompleteListener() {
				@Override
				public void complete(Menu menu) {
					if (customMenuPopup.isShow()) {
						customMenuPopup.setHideStatus();
						showCustomMenu();
					}
				}
			});
		}
	}

	private void showActionBarSearch(boolean show) {
		// Hiding the box does not clear searchString; only onBackPressed does.
		if (!show) {
			etActionBarSearch.setVisibility(View.GONE);
			ibPersonSearch.setSelected(false);
		} else {
			etActionBarSearch.setVisibility(View.VISIBLE);
			etActionBarSearch.requestFocus();
			ibPersonSearch.setSelected(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids show the item title in a toast. The superclass is called for every item.
		switch (item.getItemId()) {
			case R.id.menu_addcontact:
				addPerson();
				break;
			case R.id.menu_importContacts:
				openPhoneContacts();
				break;
			case R.id.menu_synchonizationt:
				openSynchronization();
				break;
			case R.id.menu_createPost:
				createGooglePlayPost();
				break;
			default:
				kToast.makeText(getActivity(), item.getTitle(), Toast.LENGTH_SHORT).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onBackPressed() {
		// While a filter is active, back clears it, hides the box, reloads the full list and
		// consumes the press. Only with no filter does the default back handling run.
		if (!TextUtils.isEmpty(searchString)) {
			showActionBarSearch(false);
			searchString = "";
			getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());
			return;
		} else {
			super.onBackPressed();
		}
	}

	protected void showCustomMenu() {
		if (getActivity() != null) {
			if (actionBarMenu != null) {
				// Deferred through the button's queue, so the added and resumed state is checked
				// when the Runnable runs. A popup already shown is not shown twice.
				actionBarMenu.post(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && isResumed()) {
							if (customMenuPopup != null) {
								if (!customMenuPopup.isShow()) {
									customMenuPopup.show(actionBarMenu);
								}
							}
						}
					}
				});
			}
		}
	}

	private void addPerson() {
		// isCanAddNewPerson may open the billing screen instead and return false, in which case no
		// fragment is added.
		if (isAdded() && isCanAddNewPerson()) {
			closeKeyboard();
			Fragment fragment = PersonDetailFragment.newInstance();
			addFragment(fragment);
		}
	}

	private void openPerson(final String personIdHash) {
		closeKeyboard();
		Fragment fragment = PersonDetailFragment.newInstance();
		Bundle bundle = new Bundle();
		// Unlike addPerson, this sets arguments that carry the hash under EXTRA_PERSON_ID_HASH.
		bundle.putString("EXTRA_PERSON_ID_HASH", personIdHash);
		fragment.setArguments(bundle);
		addFragment(fragment);
	}

	private void openPhoneContacts() {
		closeKeyboard();
		Fragment fragment = PhoneContactsListFragment.newInstance();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		addFragment(fragment);
	}

	private void closeKeyboard() {
		// The keyboard is closed for the window that holds the search field.
		closeKeyboard(etActionBarSearch.getWindowToken());
	}

	/**
	 * Three outcomes. With a limit of 5 from PayVersion, personCount 4 returns true, personCount 5
	 * gives 6 > 5, which starts billing and returns false, and personCount -1 returns false
	 * without billing.
	 */
	public boolean isCanAddNewPerson() {
		if (isAdded()) {
			if (personCount >= 0) {
				if (personCount + 1 > PayVersion.getMaxPerson(getActivity())) {
					Intent intent = new Intent(getActivity(), InAppBillingActivity.class);
					startActivityForResult(intent, ACTIVITY_RESULT_BILLING);
				} else {
					return true;
				}
			}
		}
		return false;
	}

	class PersonLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			switch (id) {
				case LOADER_PERSON_LIST:
					// Each load shows the progress bar and hides the "search not found" view until
					// results arrive.
					pbListLoadProgress.setVisibility(View.VISIBLE);
					llSearchNotFound.setVisibility(View.GONE);
					// Search
					String searchSelection = null;
					String[] searchSelectedArgs = null;
					// A selection is built only for a non-empty search. The lowercased text is
					// matched against name_normalized, the raw text against sname and comment, and
					// the capitalized text against name, sname and comment, with deleted = 0. For
					// "anna" the arguments are "%anna%" three times, then "%Anna%" three times,
					// then "0". With no search the selection is null.
					if (!TextUtils.isEmpty(searchString)) {
						String capsFirstChar = capitalizeFirstCharOfWord(searchString);
						searchSelection = "( name_normalized LIKE ? "
								+ " OR sname LIKE ? "
								+ " OR comment LIKE ? "
								+ " OR name LIKE ? "
								+ " OR sname LIKE ? "
								+ " OR comment LIKE ? "
								+ " ) AND deleted = ? ";
						searchSelectedArgs = new String[] {
								"%" + searchString.toLowerCase() + "%",
								"%" + searchString + "%",
								"%" + searchString + "%",
								"%" + capsFirstChar + "%",
								"%" + capsFirstChar + "%",
								"%" + capsFirstChar + "%",
								String.valueOf(0)
						};
					}
					//
					Uri uri = PersonContentProvider.PERSON_LIST_URI_CONTENT;
					// Rows come back in _id order.
					String sortOrder = "_id";
					loader = new CursorLoader(getActivity(), uri, null, searchSelection, searchSelectedArgs, sortOrder);
					break;
				default:
					break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch (loader.getId()) {
				case LOADER_PERSON_LIST:
					pbListLoadProgress.setVisibility(View.GONE);
					// A non-empty result replaces the adapter's cursor, updates the title count
					// and hides both empty-state views.
					if (data.getCount() > 0) {
						if (data.moveToFirst()) {
							listAdapter.changeCursor(data);
						}
						if (tvAllContacts != null) {
							personCount = data.getCount();
							tvAllContacts.setText(getString(R.string.contacts_x, personCount));
						}
						llSearchNotFound.setVisibility(View.GONE);
						llContactsNotFound.setVisibility(View.GONE);
					} else {
						listAdapter.changeCursor(data);
						// An empty result shows "search not found" only while a filter is active
						// and the general empty view is not already visible; otherwise it shows
						// the contacts-not-found view.
						if (!TextUtils.isEmpty(searchString) && llContactsNotFound.getVisibility() != View.VISIBLE) {
							llSearchNotFound.setVisibility(View.VISIBLE);
							tvSearchNotFound.setText(getString(R.string.searchNotFound, searchString));
						} else {
							llContactsNotFound.setVisibility(View.VISIBLE);
						}
						personCount = 0;
						if (tvAllContacts != null) {
							tvAllContacts.setText(getString(R.string.contacts_x, personCount));
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			switch (loader.getId()) {
				case LOADER_PERSON_LIST:
					// Clears the adapter's cursor when the loader resets its data.
					listAdapter.changeCursor(null);
					break;
				default:
					break;
			}
		}

		/**
		 * Splits on single spaces and keeps only words longer than one character, uppercasing the
		 * first letter of each. The words are joined with spaces and trimmed, so "anna maria"
		 * gives "Anna Maria" and "a bc" gives "Bc".
		 */
		private String capitalizeFirstCharOfWord(String text) {
			String out = "";
			if (!TextUtils.isEmpty(text)) {
				String[] words = text.split(" ");
				for (int i = 0; i < words.length; i++) {
					if (words[i].length() > 1) {
						out += words[i].substring(0, 1).toUpperCase() + words[i].substring(1) + " ";
					}
				}
			}
			return out.trim();
		}

	}

	private void openSynchronization() {
		if (isAdded()) {
			Intent intent = new Intent(getActivity(), SynchronizationActivity.class);
			// The extra asks the sync screen to start at once. The request code lets
			// onActivityResult reload the list afterwards.
			intent.putExtra("EXTRA_AUTO_SYNC_START", true);
			startActivityForResult(intent, ACTIVITY_RESULT_SYNC);
		}
	}

	private void createGooglePlayPost() {
		if (isAdded()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the store listing for this app's own package through the market: scheme.
			intent.setData(Uri.parse("market://details?id=" + AndroidMetrics.getPackageName(getActivity())));
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isAdded()) {
			// Handled for any result code. The action bar is rebuilt and the list is queried
			// again, so rows changed by the sync show up.
			if (requestCode == ACTIVITY_RESULT_SYNC) {
				updateActionBar();
				// Rebuild list
				getLoaderManager().restartLoader(LOADER_PERSON_LIST, Bundle.EMPTY, new PersonLoader());
			}
		}
	}

}
