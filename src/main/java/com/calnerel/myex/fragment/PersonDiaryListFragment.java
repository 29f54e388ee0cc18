/*
 * Shows the diary entries of one person, identified by a hash passed in the fragment arguments, as
 * a swipeable list loaded from a content provider. onCreate reads the hash, and onCreateView
 * builds the action bar and the list, then starts the loader. DiaryLoader queries rows that are
 * not deleted, newest first, and swaps the resulting cursor into the adapter. Tapping a row opens
 * it in PersonDiaryFragment, and swiping it away deletes it through the adapter and reloads the
 * list. The hash field is shared by the fragment and the loader callbacks, which overwrite it from
 * the loader bundle.
 */
package com.calnerel.myex.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calnerel.myex.R;
import com.calnerel.myex.adapter.SwipeToDismissCursorAdapter;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.view.CustomActionBarMenu;

public class PersonDiaryListFragment extends BaseFragment {
    private static final String TAG = PersonDiaryListFragment.class.getSimpleName();

    /**
     * Loader id; the callbacks act only when the id matches this value, so any other id gets a
     * null loader and no UI change.
     */
    private static final int LOADER_DIARY_LIST = 10;

    private static CustomActionBarMenu customMenuPopup;

    /**
     * Key used both for the fragment arguments and for the bundle handed to the loader.
     */
    private static final String EXTRA_PERSON_ID_HASH = "EXTRA_PERSON_ID_HASH";

    /**
     * Stays empty until onCreate reads the argument; an empty value makes onCreateView go back and
     * return no view.
     */
    String personIdHash = "";

    private ProgressBar pbListLoadProgress;
    private ListView lvDiaryList;
    private DiaryCursorAdapter listAdapter;

    private View btnAddDiary;

    /**
     * Factory that keeps the hash in the arguments bundle, which Android restores when it
     * recreates the fragment.
     */
    public static PersonDiaryListFragment newInstance(String personIdHash) {
        PersonDiaryListFragment fragment = new PersonDiaryListFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_PERSON_ID_HASH, personIdHash);    // передаём идентификатор объекта с которым пколучаем данные
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment is expected to be created
        // through newInstance.
        personIdHash = getArguments().getString(EXTRA_PERSON_ID_HASH);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // Without a hash there is nothing to query, so the fragment navigates back and returns a
        // null view.
        if (TextUtils.isEmpty(personIdHash)) {
            onBackPressed();
        } else {
            updateActionBar();

            v = inflater.inflate(R.layout.fragment_diarylist, container, false);

            pbListLoadProgress = (ProgressBar) v.findViewById(R.id.pb_listLoadProgress);

            lvDiaryList = (ListView) v.findViewById(R.id.lv_diaryList);
            // The adapter starts with no cursor and the loader supplies one later; the diary_title
            // column is bound to the title text view.
            listAdapter =
                    new DiaryCursorAdapter(this, getActivity(),
                            R.layout.list_diary,
                            null,
                            new String[] {"diary_title"},
                            new int[] {R.id.tv_diayTitle}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            // Tells the adapter which views in each row form the swipe front, the swipe back and
            // the delete button.
            listAdapter.setSwipeFrontLayoutId(R.id.ll_frontLayout);
            listAdapter.setSwipeBackLayoutId(R.id.ll_backLayout);
            listAdapter.setDeleteViewResourceId(R.id.btn_delete);
            listAdapter.setUseSwipeElement(true);

            lvDiaryList.setAdapter(listAdapter);

            listAdapter.setOnSwipeItemClickListener(
                    new SwipeToDismissCursorAdapter.OnSwipeItemClickListener() {
                        @Override
                        public void onItemClick(Cursor cursor, int position) {
                            // открываем дневник для редактирования
                            cursor.moveToPosition(position);
                            // The cursor is first moved to the tapped row because the adapter
                            // shares it, so its position is otherwise arbitrary.
                            int colDiaryId = cursor.getColumnIndex("_id");
                            final int diaryId = cursor.getInt(colDiaryId);

                            // Posting defers the fragment transaction until the current click
                            // handling has finished.
                            lvDiaryList.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDiary(diaryId);
                                }
                            });
                        }

                        @Override
                        public void onDismiss(Cursor cursor, int position) {
                            cursor.moveToPosition(position);
                            int colDiaryId = cursor.getColumnIndex("_id");
                            final int diaryId = cursor.getInt(colDiaryId);

                            // A swipe can finish after the fragment has been detached; in that
                            // case nothing is deleted.
                            if (isAdded() && getActivity() != null) {
                                if (listAdapter != null && diaryId > 0) {
                                    listAdapter.deleteElement(diaryId);
                                    listAdapter.notifyDataSetChanged();

                                    Bundle bundle = new Bundle();
                                    bundle.putString(EXTRA_PERSON_ID_HASH, personIdHash);
                                    // Re-running the query refreshes the list from the provider
                                    // after the deletion.
                                    getLoaderManager().restartLoader(LOADER_DIARY_LIST, bundle, new DiaryLoader());


                                    // Selects the row above the dismissed one, clamped at zero:
                                    // dismissing position 3 selects 2, and dismissing position 0
                                    // selects 0.
                                    int selPosition = position - 1;
                                    if (selPosition < 0)
                                        selPosition = 0;

                                    lvDiaryList.setSelection(selPosition);

                                }
                            }
                        }
                    });

            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_PERSON_ID_HASH, personIdHash);
            // restartLoader discards any earlier load, so every view creation queries again with
            // the current hash.
            getLoaderManager().restartLoader(LOADER_DIARY_LIST, bundle, new DiaryLoader());

        }

        return v;
    }

    private void updateActionBar() {
        if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
            // Inflates the custom action bar layout and returns its root view, which is used to
            // find the buttons.
            View customView = updateActionBar(R.layout.actionbar_diarylist);

            // set BACK button listener
            View llBackBtn = customView.findViewById(R.id.ll_backBtn);
            // The back button is optional, but the add button is not null-checked, so the layout
            // must contain it.
            if (llBackBtn != null) {
                llBackBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            View llAddBtn = customView.findViewById(R.id.ll_addBtn);
            llAddBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToDiary();
                }
            });
        }
    }

    private void addToDiary() {
        if (!TextUtils.isEmpty(personIdHash)) {
            // A diary id of -1 opens an empty entry; openDiary passes only positive ids.
            Fragment fPersonDiary = PersonDiaryFragment.newInstance(personIdHash, -1);
            addFragment(fPersonDiary);
        }
    }

    private void openDiary(int diaryId) {
        if (!TextUtils.isEmpty(personIdHash) && diaryId > 0) {
            Fragment fPersonDiary = PersonDiaryFragment.newInstance(personIdHash, diaryId);
            addFragment(fPersonDiary);
        }
    }

    /**
     * An inner class, so the callbacks can use the fragment's views, adapter and hash.
     */
    class DiaryLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            CursorLoader loader = null;
            switch (id) {
                case LOADER_DIARY_LIST:

                    // The progress bar is shown when loading starts and hidden again in
                    // onLoadFinished.
                    if (pbListLoadProgress != null)
                        pbListLoadProgress.setVisibility(View.VISIBLE);

                    // Overwrites the fragment's hash with the value from the loader bundle.
                    personIdHash = args.getString(EXTRA_PERSON_ID_HASH);

                    // An empty hash produces a null loader, so no query runs.
                    if (!TextUtils.isEmpty(personIdHash)) {
                        Uri uriDiaryList = PersonContentProvider.DIARY_LIST_URI_CONTENT.buildUpon().build();
                        // выборка событий этого контакта, событие - не удалено
                        String where = "person_id_hash = ? " +
                                " AND " + "deleted = ? ";
                        // The deleted column is bound to "0", so only rows not marked deleted are
                        // returned; results are ordered by diary_date_add, newest first.
                        String[] selArgs = {personIdHash, String.valueOf(0)};

                        loader = new CursorLoader(
                                getActivity(),
                                uriDiaryList,
                                null,
                                where,
                                selArgs,
                                "diary_date_add DESC");
                    }
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_DIARY_LIST:

                    // Results that arrive after the fragment is detached leave the views
                    // untouched.
                    if (isAdded()) {
                        if (pbListLoadProgress != null)
                            pbListLoadProgress.setVisibility(View.GONE);

                        // An empty result is swapped in too, so the adapter never keeps a cursor
                        // the loader has closed.
                        if (data != null) {
                            listAdapter.swapCursor(data);
                        }
                    }

                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            switch (loader.getId()) {
                case LOADER_DIARY_LIST:
                    // changeCursor, unlike swapCursor, closes the previous cursor, so nothing
                    // stays open once the loader resets.
                    listAdapter.changeCursor(null);
                    break;
            }
        }
    }

}
