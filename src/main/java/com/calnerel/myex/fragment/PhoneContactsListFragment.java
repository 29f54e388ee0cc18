/*
 * Lists the phone's contacts that have a phone number, lets the user filter them by name and tick
 * several, and imports the ticked ones as new persons of the app. A list loader queries the
 * contacts provider with the shared searchString. The action bar search field, the back handling
 * and the import all set or reset that string. The list cursor feeds a swipe adapter that
 * remembers ticked contact ids across reloads. Import reads those ids, checks the person limit,
 * then runs a second loader whose rows become persons with their photos copied, and finally leaves
 * through a posted back press.
 */
package com.calnerel.myex.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnerel.myex.InAppBillingActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.adapter.SwipeCursorAdapter;
import com.calnerel.myex.provider.Person;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.utils.FileUtils;
import com.calnerel.myex.utils.ImageUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as the loader callback for both the list query and the import query, and tells them apart
 * by loader id.
 */
public class PhoneContactsListFragment
        extends BaseFragment
        implements
            LoaderManager.LoaderCallbacks<Cursor>,
            AdapterView.OnItemClickListener {
    private static final String TAG = PhoneContactsListFragment.class.getSimpleName();

    /**
     * Loader id for the filtered contact list; restarting it with this id runs the query again
     * with the current searchString.
     */
    private static final int LOADER_GET_LIST = 100;

    /**
     * Loader id for the import query; its args must carry the ticked contact ids under IDS_LIST,
     * or no loader is built.
     */
    private static final int LOADER_IMPORT = 200;

    /**
     * Bundle key under which importContacts passes the ArrayList of ticked contact ids to the
     * import loader.
     */
    private static final String IDS_LIST = "IDS_LIST";

    private static final String SEARCH_STRING = "SEARCH_STRING";

    /**
     * Request code for the billing screen, which is started when the import would exceed the
     * person limit.
     */
    private static final int ACTIVITY_RESULT_BILLING = 11412;

    private TextView tvAllContacts;
    private EditText etActionBarSearch;
    private ImageButton ibPersonSearch;
    private ProgressBar pbContactsLoadProgress;
    private ListView lvContactsList;
    private Button btnImport;

    private ContactsCursorAdapter cursorAdapter;

    private String searchString;

    /**
     * Columns read for each contact row; the adapter and the import loop look columns up by name,
     * so any column they read must stay in this projection.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION =
    {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.PHOTO_ID : Contacts.PHOTO_ID,
            Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME
    };

    /**
     * Name filter for the list loader; its single placeholder is bound to the search text wrapped
     * in % signs, and onCreateLoader appends a phone-number condition to it.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION =
            Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" :
            Contacts.DISPLAY_NAME + " LIKE ?";

    /**
     * Contacts are sorted by the same display name column that the filter matches and the rows
     * show.
     */
    @SuppressLint("InlinedApi")
    private static final String ORDER_BY =
            Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY :
            Contacts.DISPLAY_NAME;

    private static final String[] PHOTO_BITMAP_PROJECTION =
            new String[]{
                ContactsContract.CommonDataKinds.Photo.PHOTO};

    private static final String[] PHOTO_ID_PROJECTION = new String[] {
            ContactsContract.Contacts.PHOTO_ID
    };

    private static final int CONTACT_ID_INDEX = 0;

    private static final int LOOKUP_KEY_INDEX = 1;

    public static PhoneContactsListFragment newInstance() {
        PhoneContactsListFragment fragment = new PhoneContactsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PhoneContactsListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateActionBar();

        final View view = inflater.inflate(R.layout.fragment_phonecontactslist, container, false);

        lvContactsList = (ListView)view.findViewById(R.id.lv_contactsList);
        pbContactsLoadProgress = (ProgressBar)view.findViewById(R.id.pb_contactsLoadProgress);
        btnImport = (Button)view.findViewById(R.id.btn_import);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importContacts();
            }
        });

        // Create the list adapter and set it to the list view

        String[] FROM_COLUMNS = new String[]{
                Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.HONEYCOMB ?Contacts.DISPLAY_NAME_PRIMARY :
                        Contacts.DISPLAY_NAME
        };
        int[] TO_IDS = {
                R.id.tv_contactName
        };

        // Starts with a null cursor; the real one arrives in onLoadFinished through swapCursor.
        // The name column in FROM_COLUMNS is bound to tv_contactName in each row.
        cursorAdapter = new ContactsCursorAdapter(
                getActivity(),
                R.layout.list_contact,
                null,
                FROM_COLUMNS, TO_IDS,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        cursorAdapter.setUseFirstElementActionBarOffset(true);

        lvContactsList.setAdapter(cursorAdapter);
        // Set the item click listener to be the current fragment.
        lvContactsList.setOnItemClickListener(this);

        // An empty search makes the LIKE argument "%%", which matches every name, so the first
        // load lists all contacts that have a phone number.
        searchString = "";
        getLoaderManager().restartLoader(LOADER_GET_LIST, Bundle.EMPTY, this);

        return view;
    }

    /**
     * The custom action bar and search widgets are set up only when the host is an
     * ActionBarActivity; otherwise tvAllContacts, etActionBarSearch and ibPersonSearch stay null.
     */
    private void updateActionBar() {
        if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
            final View customView = updateActionBar(R.layout.actionbar_contactslist);

            tvAllContacts = (TextView) customView.findViewById(R.id.tv_allContacts);
            // Shows a loading text until onLoadFinished replaces it with the contact count.
            tvAllContacts.setText(R.string.loading);
            tvAllContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            etActionBarSearch = (EditText) customView.findViewById(R.id.et_actionBarSearch);

            ibPersonSearch = (ImageButton) customView.findViewById(R.id.ib_personSearch);
            ibPersonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the search field: a visible field is hidden, and a hidden one is
                    // shown and focused.
                    if (etActionBarSearch.getVisibility() == View.VISIBLE) {
                        showActionBarSearch(false);
                    } else {
                        showActionBarSearch(true);
                    }
                }
            });

            etActionBarSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit runs the list query again, even after one character; clearing the
                    // field sets searchString back to empty so all contacts come back.
                    String word = s.toString();
                    if (!TextUtils.isEmpty(word) && word.length() > 0) {
                        searchString = word;
                    } else {
                        searchString = "";
                    }
                    getLoaderManager().restartLoader(LOADER_GET_LIST, Bundle.EMPTY, PhoneContactsListFragment.this);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            etActionBarSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (textView != null) {
                        String word = textView.getText().toString();
                        // The editor action searches only when the text has at least three
                        // characters; otherwise it returns false and the action is handled as
                        // usual.
                        if (!TextUtils.isEmpty(word) && word.length() > 2) {
                            searchString = word;
                            getLoaderManager().restartLoader(LOADER_GET_LIST, Bundle.EMPTY, PhoneContactsListFragment.this);
                            return true;
                        }
                    }
                    return false;
                }
            });

        }
    }

    @Override
    protected void onBackPressed() {
        // While a filter is active, back clears it and reloads the full list instead of leaving;
        // only a back press with no filter closes the keyboard and leaves.
        if (!TextUtils.isEmpty(searchString)) {
            showActionBarSearch(false);
            searchString = "";
            getLoaderManager().restartLoader(LOADER_GET_LIST, Bundle.EMPTY, PhoneContactsListFragment.this);
        } else {
            closeKeyboard();
            super.onBackPressed();
        }
    }

    private void showActionBarSearch(boolean show) {
        if (!show) {
            etActionBarSearch.setVisibility(View.GONE);
            ibPersonSearch.setSelected(false);
        } else {
            etActionBarSearch.setVisibility(View.VISIBLE);
            etActionBarSearch.requestFocus();
            ibPersonSearch.setSelected(true);
        }
    }

    /**
     * Adapter that adds a contact photo and a tick box to each row and keeps the set of ticked
     * contact ids.
     */
    private class ContactsCursorAdapter extends SwipeCursorAdapter {
        /**
         * Holds contact _ID values, not list positions, so ticks survive a new search or reload
         * that puts the same contact at another position.
         */
        private Set<Integer> checkedElement = new HashSet<Integer>();

        public ContactsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LinearLayout rootLaypout = (LinearLayout) super.getView(position, convertView, parent);
            Cursor cursor = getCursor();
            // The cursor is moved to this row's position so that the _ID read below belongs to the
            // row being shown.
            cursor.moveToPosition(position);
            int idContactColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            final int idContactId = cursor.getInt(idContactColumn);

            // Find the contact image view
            try {
                ImageView ivContactImg = (ImageView) rootLaypout.findViewById(R.id.iv_contactImg);
                // The photo is read from the contacts provider every time a row is shown; a
                // failure is only logged, and the image view is then left unchanged.
                ivContactImg.setImageBitmap(loadContactPhoto(
                        getActivity().getContentResolver(),
                        idContactId
                ));
            } catch (Exception e) {
                Log.e(TAG, "Adapter LoadImage " + e.getMessage(), e);
            }
            final CheckBox cbContactChecked = (CheckBox) rootLaypout.findViewById(R.id.cb_contactChecked);
            if (cbContactChecked != null) {
                // Row views can be reused, so the tick state is set from checkedElement on every
                // bind instead of being kept from an earlier contact.
                cbContactChecked.setChecked(checkedElement.contains(idContactId));
                cbContactChecked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cbContactChecked.isChecked()) {
                            checkedElement.add(idContactId);
                        } else {
                            checkedElement.remove(idContactId);
                        }
                        // The import button shows the tick count, so three ticked contacts give
                        // import_selected_x filled with 3. The button is hidden once the count
                        // drops to zero.
                        if (btnImport != null) {
                            if (getCheckedElementCount() > 0) {
                                btnImport.setText(getString(R.string.import_selected_x, getCheckedElementCount()));
                                btnImport.setVisibility(View.VISIBLE);
                            } else {
                                btnImport.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            return rootLaypout;
        }

        /**
         * Returns the live set itself, not a copy, so later ticks show through it; importContacts
         * copies it into a list.
         */
        public Set<Integer> getCheckedElement() {
            return checkedElement;
        }

        public int getCheckedElementCount() {
            return checkedElement.size();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            case LOADER_GET_LIST:
                if (pbContactsLoadProgress != null) {
                    pbContactsLoadProgress.setVisibility(View.VISIBLE);
                }
                String where = SELECTION;
                where += " AND " + Contacts.HAS_PHONE_NUMBER + " > ? ";

                // For example, searchString "an" gives the arguments "%an%" and "0", so the query
                // keeps names containing "an" whose HAS_PHONE_NUMBER is above 0.
                String[] searchSelectedArgs = new String[]{
                        "%" + searchString + "%",
                        String.valueOf(0)
                };
                cursorLoader = new CursorLoader(
                        getActivity(),
                        Contacts.CONTENT_URI,
                        PROJECTION,
                        where,
                        searchSelectedArgs,
                        ORDER_BY
                );
                break;

            case LOADER_IMPORT:
                if (pbContactsLoadProgress != null) {
                    pbContactsLoadProgress.setVisibility(View.VISIBLE);
                }
                // Builds one "_id = ?" term per id, joined by OR; ids 5 and 9 give "_id = ?  OR
                // _id = ? " with the arguments "5" and "9".
                if (args != null && args.containsKey(IDS_LIST)) {
                    ArrayList<Integer> idsList = args.getIntegerArrayList(IDS_LIST);
                    String selectWhere = "";
                    String[] selectArgs = new String[idsList.size()];
                    for (int n = 0; n < idsList.size(); n++) {
                        selectArgs[n] = String.valueOf(idsList.get(n));
                        if (n > 0) {
                            selectWhere += " OR ";
                        }
                        selectWhere += Contacts._ID + " = ? ";
                    }
                    cursorLoader = new CursorLoader(
                            getActivity(), // Context
                            Contacts.CONTENT_URI, // URI
                            PROJECTION, // Projection
                            selectWhere, // Selection
                            selectArgs, // Selection args
                            null // Sort order
                    );
                }
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (pbContactsLoadProgress != null) {
            pbContactsLoadProgress.setVisibility(View.GONE);
        }
        switch (loader.getId()) {
            case LOADER_GET_LIST:
                if (tvAllContacts != null) {
                    // The header shows how many contacts match the current filter, not the total
                    // in the phone book.
                    tvAllContacts.setText(getString(R.string.contacts_x, cursor.getCount()));
                }
                // swapCursor is used rather than changeCursor because the loader owns and closes
                // the cursors it delivers.
                cursorAdapter.swapCursor(cursor);
                break;

            case LOADER_IMPORT:
                // An empty result, or a fragment no longer attached to an activity, skips both the
                // import and the automatic back press.
                if (cursor != null && getActivity() != null && cursor.moveToFirst()) {

                    // Get the column indexes of the data in the Cursor
                    final int colId = cursor.getColumnIndex(Contacts._ID);
                    final int colName = cursor.getColumnIndex(
                            Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY :
                            Contacts.DISPLAY_NAME
                    );

                    // Every photo goes through one fixed temporary file under the package folder:
                    // written, copied into the person, then deleted before the next contact.
                    String outImgPath = FileUtils.getPackageFolder(getActivity()) + "/" + "tmp";

                    Bitmap bitmap = null;
                    do {
                        // A failure for one contact is logged and the loop goes on with the next,
                        // so some contacts can be imported while others are not.
                        try {
                            // Import each contact
                            int id = cursor.getInt(colId);
                            String name = cursor.getString(colName);
                            // Each contact becomes a new person that carries only the display
                            // name, and addNew is called before the image is copied.
                            Person person = new Person("");
                            person.setName(name);
                            person.addNew(getActivity());

                            bitmap = loadContactPhoto(getActivity().getContentResolver(), id);
                            String tmpImageName = "tmpImageName";
                            // The temporary file is copied into the person and removed only when
                            // the save reports success.
                            if (ImageUtils.save(outImgPath, tmpImageName, bitmap)) {
                                String picturePath = outImgPath + "/" +tmpImageName;
                                person.copyImage(picturePath, getActivity(), true);
                                FileUtils.delete(picturePath);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "IMPORT CONTACTS " + e.getMessage(), e);
                        } finally {
                            // The decoded bitmap is recycled after each contact because it is
                            // needed only for the save.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                        }

                    } while (cursor.moveToNext());

                    // Posted through the handler so onBackPressed runs after this loader callback
                    // has returned, not inside it. The search is dropped so that back leaves.
                    searchString = "";
                    handler.sendEmptyMessage(MSG_BACK_PRESS);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursorAdapter.swapCursor(null);
        if (pbContactsLoadProgress != null) {
            pbContactsLoadProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Does nothing unless the fragment is attached and at least one contact is ticked; the ids are
     * copied into an ArrayList because the Bundle holds integer lists in that type.
     */
    private void importContacts() {
        if (isAdded() && cursorAdapter != null && cursorAdapter.getCheckedElementCount() > 0) {
            Set<Integer> contactIds = cursorAdapter.getCheckedElement();
            ArrayList<Integer> idsList = new ArrayList<Integer>();
            idsList.addAll(contactIds);
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList(IDS_LIST, idsList);
            // When the limit would be exceeded, isCanAddNewPerson opens billing and returns false,
            // so no import starts.
            if (isCanAddNewPerson(idsList.size())) {
                getLoaderManager().restartLoader(LOADER_IMPORT, bundle, PhoneContactsListFragment.this);
            }
        }
    }

    /**
     * Builds the contact's URI from its id; the provider gives no stream when the contact has no
     * photo, and null is then returned.
     */
    public Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        return BitmapFactory.decodeStream(input);
    }

    /**
     * For example, with 8 stored persons, 2 new ones and a maximum of 10, the import may go ahead;
     * 3 new ones would make 11, which opens billing and returns false. It also returns false when
     * the fragment is detached.
     */
    public boolean isCanAddNewPerson(int newPersonCount) {
        if (isAdded()) {
            int personCount = getPersonCount();
            if (personCount + newPersonCount <= PayVersion.getMaxPerson(getActivity())) {
                return true;
            } else {
                Intent intent = new Intent(getActivity(), InAppBillingActivity.class);
                startActivityForResult(intent, ACTIVITY_RESULT_BILLING);
            }
        }
        return false;
    }

    /**
     * Counts the persons whose deleted column is 0 with COUNT(*); returns 0 when the fragment is
     * detached or the query gives no usable row.
     */
    private int getPersonCount() {
        if (isAdded()) {
            Uri uri = PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT;
            Cursor cursor = getActivity().getContentResolver().query(
                    uri,
                    new String[]{"COUNT(*) as cnt"},
                    "deleted = ?",
                    new String[]{String.valueOf(0)},
                    null
            );
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int colValue = cursor.getColumnIndex("cnt");
                    String sValue = cursor.getString(colValue);
                    if (!TextUtils.isEmpty(sValue)) {
                        // Non-digit characters are stripped so that only digits reach parseInt; a
                        // value with no digits falls through to return 0.
                        sValue = sValue.replaceAll("[^0-9]", "");
                        if (!TextUtils.isEmpty(sValue)) {
                            int count = Integer.parseInt(sValue);
                            return count;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    private void closeKeyboard() {
        closeKeyboard(etActionBarSearch.getWindowToken());
    }

    /**
     * Message code that the handler maps to onBackPressed; it is sent once an import finishes.
     */
    private final int MSG_BACK_PRESS = 12314;

    /**
     * Bound to the looper of the thread that constructs the fragment, so a message runs after the
     * current callback has returned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BACK_PRESS) {
                onBackPressed();
            }
        }
    };

}
