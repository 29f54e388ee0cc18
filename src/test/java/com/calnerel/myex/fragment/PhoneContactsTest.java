/*
 * Drives the contact-import screen end to end against Phone, a fake contacts provider that is
 * registered before each test. Each test starts a registered app, opens the import list from the
 * menu, checks rows and taps import, then looks at the person list and at the rows in the app's
 * person provider. The helpers wrap the list view: rows waits until both the adapter count and the
 * number of built row views equal the expected number. That lets check and text reach real row
 * views through getChildAt. Search filtering goes through the action bar's search field.
 */
package com.calnerel.myex.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.myex.InAppBillingActivity;
import com.calnerel.myex.MainActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.provider.PersonContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Importing the phone's contacts (the phone's contacts provider is the host's). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneContactsTest {

	/**
	 * Registers the provider under the contacts authority so the app's contact queries reach
	 * Phone, and every test starts from the same three contacts.
	 */
	@Before
	public void phoneHasContacts() {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts";
		Robolectric.buildContentProvider(Phone.class).create(info);
	}

	@Test
	public void searchedAndCheckedContactIsImportedWithItsPhoto() {
		MainActivity activity = startRegistered();
		final PhoneContactsListFragment contacts = openImport(activity);
		// Only two rows appear for three contacts; Clara's has_phone_number is 0, so the import
		// list leaves her out, and the header text must be contacts_x formatted with 2.
		final ListView list = rows(contacts, 2);
		assertEquals(activity.getString(R.string.contacts_x, 2),
				((TextView) bar(activity).findViewById(R.id.tv_allContacts)).getText().toString());
		// The first row's photo comes from Phone.query's three-segment photo path, so a drawable
		// here means that lookup worked.
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iv_contactImg)).getDrawable());

		tap(bar(activity), R.id.ib_personSearch);
		// "bor" matches Boris only, so one row is left and checking row 0 selects Boris.
		type(bar(activity), R.id.et_actionBarSearch, "bor");
		rows(contacts, 1);
		check(list, 0);
		// Clearing the search brings both rows back while the button still reads one selected, so
		// a check made under the filter survives the filter change.
		type(bar(activity), R.id.et_actionBarSearch, "");
		rows(contacts, 2);
		TextView importButton = (TextView) contacts.getView().findViewById(R.id.btn_import);
		assertEquals(activity.getString(R.string.import_selected_x, 1), importButton.getText());
		tap(contacts.getView(), R.id.btn_import);

		// The condition holds once the person list shows exactly one entry, named Boris.
		final PersonListFragment persons = waitFor(activity, PersonListFragment.class);
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView shown = (ListView) persons.getView().findViewById(R.id.lv_personList);
				return shown.getCount() == 1 && "Boris".equals(text(shown, R.id.tv_personName));
			}
		});
		Cursor cursor = activity.getContentResolver().query(PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT,
				new String[] { "name", "main_img" }, "deleted = 0", null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(1, cursor.getCount());
		assertEquals("Boris", cursor.getString(0));
		// main_img must be a path ending in ".PNG" to a non-empty file, which shows the contact's
		// photo blob was written out as the avatar.
		assertTrue(cursor.getString(1).endsWith(".PNG") && new File(cursor.getString(1)).length() > 0);
		cursor.close();
	}

	@Test
	public void importPastThePersonLimitOpensBillingAndAddsNobody() {
		MainActivity activity = startRegistered();
		PhoneContactsListFragment contacts = openImport(activity);
		ListView list = rows(contacts, 2);
		// Both contacts are checked, which is more than the person limit allows.
		check(list, 0);
		check(list, 1);
		tap(contacts.getView(), R.id.btn_import);

		// Going past the limit starts the billing screen instead of importing: no person row
		// exists and the import fragment stays the one shown.
		assertEquals(InAppBillingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Cursor cursor = activity.getContentResolver().query(PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT,
				null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		assertSame(contacts, shown(activity));
	}

	@Test
	public void importDuringASearchLeavesTheScreen() {
		MainActivity activity = startRegistered();
		PhoneContactsListFragment contacts = openImport(activity);
		rows(contacts, 2);
		tap(bar(activity), R.id.ib_personSearch);
		type(bar(activity), R.id.et_actionBarSearch, "bor");
		check(rows(contacts, 1), 0);
		// The import is tapped while the "bor" filter is still active and only one row is visible.
		tap(contacts.getView(), R.id.btn_import);

		waitFor(activity, PersonListFragment.class);
		Cursor cursor = activity.getContentResolver().query(PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT,
				null, null, null, null);
		// Exactly one person is stored, so the row checked under the filter is imported without
		// the search being cleared first.
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	/** The list's action bar menu, its "import contacts" row. */
	private static PhoneContactsListFragment openImport(MainActivity activity) {
		// The menu row is picked by its label's string resource.
		chooseMenuItem(activity, R.string.importContacts);
		return waitFor(activity, PhoneContactsListFragment.class);
	}


	/**
	 * Returns the contacts list once it holds exactly count rows.
	 */
	private static ListView rows(PhoneContactsListFragment contacts, final int count) {
		final ListView list = (ListView) contacts.getView().findViewById(R.id.lv_contactsList);
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Robolectric does not lay out list rows by itself; populateItems builds the row
				// views so that getChildCount and getChildAt match the adapter.
				shadowOf(list).populateItems();
				// Requiring both counts stops the wait from ending while the adapter has changed
				// but its row views are stale.
				return list.getCount() == count && list.getChildCount() == count;
			}
		});
		return list;
	}

	private static void check(ListView list, int row) {
		// The checkbox inside the row is clicked, not the row itself; idle() follows so the
		// fragment's reaction is handled before the caller asserts.
		list.getChildAt(row).findViewById(R.id.cb_contactChecked).performClick();
		idle();
	}

	/**
	 * Returns the text of the given view in the first row, or null when the list has no rows.
	 */
	private static String text(ListView list, int id) {
		shadowOf(list).populateItems();
		return list.getChildCount() == 0 ? null
				: ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}

	/** The phone's contacts: Anna and Boris have a number and a photo, Clara has no number. */
	public static class Phone extends ContentProvider {
		/**
		 * Each provider instance gets its own in-memory database, because create(null) opens one
		 * with no file, so it holds only the rows that onCreate adds.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The columns carry the contacts-provider names the import reads, and photo holds the
			// PNG bytes served for photo URIs.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, photo_id INTEGER,"
					+ " display_name TEXT, has_phone_number INTEGER, photo BLOB)");
			// Ids 1 to 3 are given in the order Boris, Anna, Clara; photo_id equals the id.
			add(1, "Boris", 1);
			add(2, "Anna", 1);
			add(3, "Clara", 0);
			return true;
		}

		private void add(int id, String name, int hasPhone) {
			Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			// Each id gets its own opaque colour: id 1 gives 0xff402010, id 2 gives 0xff804020 and
			// id 3 gives 0xffc06030.
			bitmap.eraseColor(0xff000000 | id * 0x402010);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			ContentValues row = new ContentValues();
			row.put("_id", id);
			row.put("lookup", "k" + id);
			row.put("photo_id", id);
			row.put("display_name", name);
			row.put("has_phone_number", hasPhone);
			row.put("photo", png.toByteArray());
			db.insert("contacts", null, row);
		}

		/** contacts, or contacts/<id>/photo read as the Photo.PHOTO column data15. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A three-segment path such as contacts/2/photo takes the id from the middle segment
			// and returns that row's blob under the column name data15, so contacts/2/photo yields
			// Anna's PNG. Any other URI queries the table with the caller's projection, selection
			// and sort.
			if (uri.getPathSegments().size() == 3) {
				return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id = ?",
						new String[] { uri.getPathSegments().get(1) });
			}
			return db.query("contacts", projection, selection, args, null, null, sort);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The import only reads, so the write methods change nothing and return null or 0.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
