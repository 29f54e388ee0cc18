/*
 * Tests PersonContentProvider's soft delete: the plain list URIs hide rows whose deleted flag is
 * 1, while the STRONG URIs return every row. Persons are added through AppDriver.addPerson, and
 * photo and diary rows are inserted directly with a person_id_hash. count() runs a query and
 * closes the cursor.
 */
package com.calnerel.myex.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.calnerel.myex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.calnerel.myex.provider.PersonContentProvider.*;
import static org.junit.Assert.assertEquals;

/** A person's soft delete and the deleted filter that the lists and the search rest on. */
@RunWith(RobolectricTestRunner.class)
public class PersonContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void deletingAPersonMarksItAndHidesOnlyItsRows() {
		String anna = person("Anna");
		String boris = person("Boris");
		row(PHOTO_LIST_URI_CONTENT, anna, "image_path");
		row(DIARY_LIST_URI_CONTENT, anna, "diary_title");
		row(DIARY_LIST_URI_CONTENT, boris, "diary_title");

		// Deleting Anna by her id-hash path keeps her row, marked deleted = 1 with main_img
		// emptied, and marks her photo row deleted.
		resolver.delete(PERSON_LIST_URI_CONTENT.buildUpon().appendPath(anna).build(), null, null);

		assertEquals(2, count(PERSON_STRONG_LIST_URI_CONTENT, "deleted IN (0, 1)"));
		assertEquals(1, count(PERSON_STRONG_LIST_URI_CONTENT, "deleted = 1 AND main_img = ''"));
		assertEquals(0, count(PERSON_LIST_URI_CONTENT.buildUpon().appendPath(anna).build(), null));
		assertEquals(1, count(PHOTO_STRONG_LIST_URI_CONTENT, "deleted = 1"));
		assertEquals(0, count(PHOTO_LIST_URI_CONTENT, null));
		// Only one diary row is left unfiltered, so Anna's diary row is removed outright while
		// Boris's stays.
		assertEquals(1, count(DIARY_STRONG_LIST_URI_CONTENT, null));
		assertEquals(1, count(DIARY_LIST_URI_CONTENT, "person_id_hash = ?", boris));
		// the list adds the deleted filter after the caller's selection and arguments
		assertEquals(1, count(PERSON_LIST_URI_CONTENT, null));
		// Even when the caller selects Anna by name, the added filter still hides her.
		assertEquals(0, count(PERSON_LIST_URI_CONTENT, "name = ?", "Anna"));
		assertEquals(1, count(PERSON_LIST_URI_CONTENT, "name = ?", "Boris"));
	}

	@Test
	public void theInsertedUriAddressesThePersonAndAListDeleteKeepsTheUnselected() {
		ContentValues cv = new ContentValues();
		cv.put("person_id_hash", "anna");
		cv.put("name", "Anna");
		cv.put("deleted", 0);
		// The URI that insert returns queries back exactly the inserted person.
		Uri anna = resolver.insert(PERSON_LIST_URI_CONTENT, cv);
		assertEquals(1, count(anna, null));
		person("Boris");

		resolver.delete(PERSON_LIST_URI_CONTENT, "name = ?", new String[] { "Boris" });
		// Only Boris matched the selection; the unfiltered count of 1 shows his row was removed
		// rather than marked, and Anna is untouched.
		assertEquals(1, count(PERSON_STRONG_LIST_URI_CONTENT, null));
		assertEquals(1, count(anna, null));
	}

	@Test
	public void aCursorQueriedBeforeADeleteStaysReadable() {
		person("Anna");
		// a loader's thread has the cursor from query and counts it after a delete on another thread
		ContentProviderClient client = resolver.acquireContentProviderClient(CONTENT_AUTHORITY);
		// The cursor comes straight from the provider without the resolver, and it must still
		// count one row after a diary delete.
		Cursor cursor = client.getLocalContentProvider().query(PERSON_LIST_URI_CONTENT, null, null, null, null);
		resolver.delete(DIARY_LIST_URI_CONTENT, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		client.close();
	}

	private String person(String name) {
		return AppDriver.addPerson(RuntimeEnvironment.getApplication(), name, null).getIdHash();
	}

	private void row(Uri uri, String personIdHash, String column) {
		ContentValues cv = new ContentValues();
		cv.put("person_id_hash", personIdHash);
		cv.put(column, "x");
		cv.put("deleted", 0);
		resolver.insert(uri, cv);
	}

	private int count(Uri uri, String selection, String... args) {
		// Empty varargs become null selection arguments.
		Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
