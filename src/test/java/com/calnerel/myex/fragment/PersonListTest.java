/*
 * Tests the person list through its UI: rows, the contact count and search; adding a person
 * through the detail dialogs and the one-person limit; swipe-delete with photo cleanup; and each
 * item of the list's pop-up menu. Data is stored with Person.addNew on an activity that is then
 * finished before login opens a new one. PhoneContacts is registered as the contacts provider, so
 * the import screen can query it and get an empty result.
 */
package com.calnerel.myex.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calnerel.myex.InAppBillingActivity;
import com.calnerel.myex.MainActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.SynchronizationActivity;
import com.calnerel.myex.provider.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import static com.calnerel.myex.AppDriver.*;
import static android.os.Looper.getMainLooper;
import static com.calnerel.myex.provider.PersonContentProvider.PHOTO_LIST_URI_CONTENT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The person list and its search, adding and deleting a person, the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class PersonListTest {

	@Test
	public void listShowsRowsCountAndSearch() {
		MainActivity first = startRegistered();
		// Two people are stored: Anna, met from March 2010 and still seen, and a person with no
		// fields set, whose row hides the meeting line.
		seed(first, "Anna");
		new Person(null).addNew(first);
		first.finish();
		MainActivity activity = login();
		ListView list = list(activity);
		settle(rowsAre(list, 2));
		assertEquals("Contacts: 2", text(bar(activity), R.id.tv_allContacts));
		View anna = list.getChildAt(0);
		assertEquals("Anna", text(anna, R.id.tv_personName));
		assertEquals("March 2010", text(anna, R.id.tv_meetFrom));
		assertEquals(activity.getString(R.string.atTheMomentShort), text(anna, R.id.tv_meetTo));
		ImageView photo = (ImageView) anna.findViewById(R.id.iv_mainImg);
		// A person with no photo row shows the no_photo drawable.
		assertEquals(R.drawable.no_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertFalse(list.getChildAt(1).findViewById(R.id.ll_meet).isShown());

		tap(bar(activity), R.id.ib_personSearch);
		// "ann" matches "Anna", so the search ignores case.
		type(bar(activity), R.id.et_actionBarSearch, "ann");
		settle(rowsAre(list, 1));
		assertEquals("Anna", text(list.getChildAt(0), R.id.tv_personName));
		type(bar(activity), R.id.et_actionBarSearch, "zzz");
		View notFound = shown(activity).getView().findViewById(R.id.ll_searchNotFound);
		// rowsAre's condition is run with call() so it can be combined with the visibility check.
		settle(() -> notFound.isShown() && rowsAre(list, 0).call());
		assertEquals("Nothing found for \"zzz\"", text(notFound, R.id.tv_searchNotFound));

		// The first back closes the search, restoring both rows and hiding the field. Only a later
		// back on the plain list finishes the activity.
		pressBack(activity);
		settle(rowsAre(list, 2));
		assertFalse(bar(activity).findViewById(R.id.et_actionBarSearch).isShown());
		// a person stored elsewhere (a sync, a contact import) shows without the screen asking
		seed(activity, "Boris");
		settle(rowsAre(list, 3));
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addPersonThroughTheDialogsThenTheLimitOpensBilling() {
		MainActivity activity = startRegistered();
		View root = shown(activity).getView();
		// The add button is tapped only once the list has shown it.
		settle(() -> root.findViewById(R.id.btn_addContact).isShown());
		tap(root, R.id.btn_addContact);
		View detail = waitFor(activity, PersonDetailFragment.class).getView();
		tap(detail, R.id.tv_personName);
		type(dialog(activity), R.id.et_editText, "Anna");
		tap(dialog(activity), R.id.btn_ok);
		// 5 March 2010 as the start date shows as "March 2010" in the list.
		tap(detail, R.id.tv_meetFrom);
		((DatePicker) dialog(activity).findViewById(R.id.dp_date)).updateDate(2010, Calendar.MARCH, 5);
		tap(dialog(activity), R.id.btn_ok);
		tap(detail, R.id.tv_meetTo);
		// Checking cb_atTheMoment makes the end read atTheMomentShort instead of a date.
		tap(dialog(activity), R.id.cb_atTheMoment);
		tap(dialog(activity), R.id.btn_ok);
		tap(detail, R.id.tv_birthDate);
		// A birthday on 1 January of the year 20 years back has always passed by today, so the age
		// is exactly 20, shown with year_3.
		int age = 20;
		((DatePicker) dialog(activity).findViewById(R.id.dp_date)).updateDate(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
		tap(dialog(activity), R.id.btn_ok);
		assertEquals(age + " " + activity.getString(R.string.year_3), text(detail, R.id.tv_birthDate));
		tap(bar(activity), R.id.ll_editBtn);
		// Back returns to the list, which now holds the saved Anna.
		pressBack(activity);

		ListView list = list(activity);
		settle(rowsAre(list, 1));
		assertEquals("Anna", text(list.getChildAt(0), R.id.tv_personName));
		assertEquals("March 2010", text(list.getChildAt(0), R.id.tv_meetFrom));
		assertEquals(activity.getString(R.string.atTheMomentShort), text(list.getChildAt(0), R.id.tv_meetTo));
		// one person is the default limit: adding another opens the purchase screen instead
		chooseMenuItem(activity, R.string.addContact);
		// The purchase screen is only recorded as started, and the list stays shown.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shown(activity) instanceof PersonListFragment);
	}

	@Test
	public void swipeAndDeleteRemovesThePersonAndItsPhotoFiles() throws Exception {
		MainActivity first = startRegistered();
		// The photo file is in the app's files folder, and the photo row points at it by path.
		File photo = new File(first.getFilesDir(), "anna.PNG");
		assertTrue(photo.createNewFile());
		ContentValues cv = new ContentValues();
		cv.put("person_id_hash", seed(first, "Anna").getIdHash());
		cv.put("image_path", photo.getPath());
		cv.put("deleted", 0);
		first.getContentResolver().insert(PHOTO_LIST_URI_CONTENT, cv);
		first.finish();
		MainActivity activity = login();
		ListView list = list(activity);
		View root = shown(activity).getView();
		settle(rowsAre(list, 1));

		swipeAndDelete(list.getChildAt(0));
		settle(() -> root.findViewById(R.id.ll_contactsNotFound).isShown() && rowsAre(list, 0).call());
		assertEquals("Contacts: 0", text(bar(activity), R.id.tv_allContacts));
		// Deleting the person also removed the photo file from disk.
		assertFalse(photo.exists());

		// the person is only marked deleted (see PersonContentProviderTest) and counts no more against the limit
		tap(root, R.id.btn_addContact);
		// Reaching the detail screen, rather than the purchase screen, shows the deleted person no
		// longer uses up the limit.
		waitFor(activity, PersonDetailFragment.class);
	}

	@Test
	public void menuAddsImportsSynchronisesAndPosts() {
		MainActivity activity = startRegistered();
		settle(() -> shown(activity).getView().findViewById(R.id.btn_addContact).isShown());
		// a tap outside the open menu, on its button, closes it and does not open it again at once
		tap(bar(activity), R.id.ib_personMenu);
		// The menu is the latest pop-up window the application has shown.
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_OUTSIDE touch at (5, 5), with down time and event time both set to the
		// current uptime.
		menu.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 5, 5, 0));
		tap(bar(activity), R.id.ib_personMenu);
		assertFalse(menu.isShowing());
		// a later tap opens it; back closes it, and the button opens it again
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		tap(bar(activity), R.id.ib_personMenu);
		assertTrue(menu.isShowing());
		// A full back press, key down then key up, is sent to the pop-up's root view.
		menu.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(menu.isShowing());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		tap(bar(activity), R.id.ib_personMenu);
		assertTrue(menu.isShowing());
		// With no people stored, adding goes to the detail screen rather than to billing.
		chooseMenuItem(activity, R.string.addContact);
		waitFor(activity, PersonDetailFragment.class);
		pressBack(activity);

		// Registers the empty PhoneContacts provider under the contacts authority, so the import
		// screen's query returns no rows.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		chooseMenuItem(activity, R.string.importContacts);
		waitFor(activity, PhoneContactsListFragment.class);
		pressBack(activity);

		chooseMenuItem(activity, R.string.sycnhronization);
		Intent sync = shadowOf(activity).getNextStartedActivity();
		assertEquals(SynchronizationActivity.class.getName(), sync.getComponent().getClassName());
		// Opening sync from the menu also requests automatic start.
		assertTrue(sync.getBooleanExtra(SynchronizationActivity.EXTRA_AUTO_SYNC_START, false));

		chooseMenuItem(activity, R.string.createPost);
		Intent post = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, post.getAction());
		// The post item opens the app's own store page through a market: URI.
		assertEquals("market://details?id=com.calnerel.myex", post.getDataString());
	}


	/** A person met in March 2010 and still seen. */
	private static Person seed(MainActivity activity, String name) {
		Person person = new Person(null);
		person.setName(name);
		Calendar cal = Calendar.getInstance();
		cal.set(2010, Calendar.MARCH, 5);
		person.setMeetFrom(cal.getTime());
		person.setAtTheMoment(true);
		person.addNew(activity);
		return person;
	}

	private static ListView list(MainActivity activity) {
		// Waits for the list fragment and returns its ListView, so callers get the view of the
		// fragment now shown.
		return (ListView) waitFor(activity, PersonListFragment.class).getView().findViewById(R.id.lv_personList);
	}






	/** The phone's contacts provider, holding no contacts. */
	public static class PhoneContacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An empty cursor with the requested columns, so callers can look up column indexes
			// and find no rows.
			return new MatrixCursor(projection);
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: null and 0 report that nothing was inserted, deleted or updated.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
