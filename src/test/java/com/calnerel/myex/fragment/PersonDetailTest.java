/*
 * Drives the person detail screen, a diary entry and the diary list through the UI. Tests seed
 * rows with one activity, finish it, and log in again, so the list reads them from the provider.
 * openAnna and previews wait on settle conditions, because rows appear only after the screens have
 * loaded them.
 */
package com.calnerel.myex.fragment;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.calnerel.myex.MainActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.provider.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static com.calnerel.myex.AppDriver.*;
import static com.calnerel.myex.provider.PersonContentProvider.DIARY_LIST_URI_CONTENT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A person's details, a diary entry, the diary list. */
@RunWith(RobolectricTestRunner.class)
public class PersonDetailTest {

	@Test
	public void openShowsStoredValuesAndSavesAnEdit() {
		MainActivity first = startRegistered();
		Person anna = new Person(null);
		anna.setName("Anna");
		Calendar cal = Calendar.getInstance();
		// The list shows only the month and year, so 5 March 2010 appears as "March 2010".
		cal.set(2010, Calendar.MARCH, 5);
		anna.setMeetFrom(cal.getTime());
		cal.set(2012, Calendar.MAY, 5);
		anna.setMeetTo(cal.getTime());
		cal = Calendar.getInstance();
		// A birth date exactly 21 years before today gives an age of 21, shown with year_1 as the
		// unit.
		cal.add(Calendar.YEAR, -21);
		anna.setBirthDate(cal.getTime());
		anna.addNew(first);
		// Finishing this activity lets openAnna's login start a new one that loads Anna from the
		// provider.
		first.finish();
		MainActivity activity = openAnna();
		View detail = shown(activity).getView();
		settle(() -> text(detail, R.id.tv_personName).equals("Anna"));
		assertEquals("March 2010", text(detail, R.id.tv_meetFrom));
		assertEquals("May 2012", text(detail, R.id.tv_meetTo));
		assertEquals("21 " + activity.getString(R.string.year_1), text(detail, R.id.tv_birthDate));

		// The edit button is tapped before the name is changed and tapped again after the dialog
		// to save it.
		tap(bar(activity), R.id.ll_editBtn);
		tap(detail, R.id.tv_personName);
		assertEquals("Anna", text(dialog(activity), R.id.et_editText));
		type(dialog(activity), R.id.et_editText, "Anna K");
		tap(dialog(activity), R.id.btn_ok);
		tap(bar(activity), R.id.ll_editBtn);
		// Back returns to the list, which must show the renamed row.
		pressBack(activity);
		ListView list = (ListView) waitFor(activity, PersonListFragment.class).getView().findViewById(R.id.lv_personList);
		settle(rowsAre(list, 1));
		assertEquals("Anna K", text(list.getChildAt(0), R.id.tv_personName));
	}

	@Test
	public void diaryEntryIsAddedWithItsDateAndEdited() {
		seedAnna();
		MainActivity activity = openAnna();
		View detail = shown(activity).getView();
		// With no diary rows, the more button is hidden.
		assertFalse(detail.findViewById(R.id.btn_moreDiary).isShown());
		tap(detail, R.id.btn_addDiary);
		View diary = waitFor(activity, PersonDiaryFragment.class).getView();
		// Saving an empty entry shows errorEmptyInsert as a toast.
		tap(bar(activity), R.id.ll_editBtn);
		assertEquals(activity.getString(R.string.errorEmptyInsert), lastToast());

		tap(bar(activity), R.id.ll_editBtn);
		type(diary, R.id.et_title, "Cinema");
		type(diary, R.id.et_content, "We saw a film");
		// 4 May 2015 with 13:07 set in the dialog later reads "04.05.2015 13:07".
		tap(diary, R.id.tv_editDate);
		((DatePicker) dialog(activity).findViewById(R.id.dp_date)).updateDate(2015, Calendar.MAY, 4);
		TimePicker time = (TimePicker) dialog(activity).findViewById(R.id.tp_time);
		time.setHour(13);
		time.setMinute(7);
		tap(dialog(activity), R.id.btn_ok);
		tap(bar(activity), R.id.ll_editBtn);
		pressBack(activity);

		// The preview holds one row, the new entry, and tapping it opens that entry.
		tapRow(previews(activity, 1).getChildAt(0));
		diary = waitFor(activity, PersonDiaryFragment.class).getView();
		View entry = diary;
		// the entry's row arrives from a loader after the screen is shown
		settle(() -> text(entry, R.id.et_title).length() > 0);
		assertEquals("Cinema", text(diary, R.id.et_title));
		assertEquals("We saw a film", text(diary, R.id.et_content));
		assertEquals("04.05.2015 13:07", text(diary, R.id.tv_editDate));
		tap(bar(activity), R.id.ll_editBtn);
		type(diary, R.id.et_title, "Theatre");
		tap(bar(activity), R.id.ll_editBtn);
		pressBack(activity);
		waitFor(activity, PersonDetailFragment.class);
		// the preview first shows the loader's old rows again, then the reloaded ones
		settle(() -> text(previews(activity, 1).getChildAt(0), R.id.tv_diayTitle).equals("Theatre"));
	}

	@Test
	public void diaryListShowsNewestFirstOpensAddsAndDeletes() {
		Person anna = seedAnna();
		String[] titles = { "Old", "Mid", "New" };
		for (int i = 0; i < titles.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("person_id_hash", anna.getIdHash());
			cv.put("diary_title", titles[i]);
			// diary_date_add values 1, 2 and 3 make Old the oldest and New the newest. The list
			// shows them newest first.
			cv.put("diary_date_add", i + 1);
			cv.put("deleted", 0);
			RuntimeEnvironment.getApplication().getContentResolver().insert(DIARY_LIST_URI_CONTENT, cv);
		}
		MainActivity activity = openAnna();
		previews(activity, 3);
		tap(shown(activity).getView(), R.id.btn_moreDiary);
		ListView list = (ListView) waitFor(activity, PersonDiaryListFragment.class).getView().findViewById(R.id.lv_diaryList);
		settle(rowsAre(list, 3));
		assertEquals("New", text(list.getChildAt(0), R.id.tv_diayTitle));
		assertEquals("Old", text(list.getChildAt(2), R.id.tv_diayTitle));

		tapRow(list.getChildAt(1));
		assertEquals("Mid", text(waitFor(activity, PersonDiaryFragment.class).getView(), R.id.et_title));
		pressBack(activity);
		waitFor(activity, PersonDiaryListFragment.class);
		// Adding from the diary list opens an empty entry.
		tap(bar(activity), R.id.ll_addBtn);
		assertEquals("", text(waitFor(activity, PersonDiaryFragment.class).getView(), R.id.et_title));
		pressBack(activity);

		list = (ListView) waitFor(activity, PersonDiaryListFragment.class).getView().findViewById(R.id.lv_diaryList);
		settle(rowsAre(list, 3));
		// Deleting the newest row leaves Mid at the top.
		swipeAndDelete(list.getChildAt(0));
		settle(rowsAre(list, 2));
		assertEquals("Mid", text(list.getChildAt(0), R.id.tv_diayTitle));
		pressBack(activity);
		waitFor(activity, PersonDetailFragment.class);
		previews(activity, 2);
		// With two rows, the preview hides the more button again.
		assertFalse(shown(activity).getView().findViewById(R.id.btn_moreDiary).isShown());
	}

	private static Person seedAnna() {
		// Stores Anna and finishes the activity, so the next login reads her from the provider.
		MainActivity first = startRegistered();
		Person anna = addPerson(first, "Anna", null);
		first.finish();
		return anna;
	}

	/** Logs in and taps Anna's row. */
	private static MainActivity openAnna() {
		MainActivity activity = login();
		ListView list = (ListView) waitFor(activity, PersonListFragment.class).getView().findViewById(R.id.lv_personList);
		settle(rowsAre(list, 1));
		tapRow(list.getChildAt(0));
		waitFor(activity, PersonDetailFragment.class);
		return activity;
	}

	/** The detail screen's diary preview, once it holds count rows. */
	private static ViewGroup previews(MainActivity activity, int count) {
		// Looks the view up again on each poll, because the fragment shown can change while
		// waiting.
		settle(() -> ((ViewGroup) shown(activity).getView().findViewById(R.id.ll_diaryList)).getChildCount() == count);
		return (ViewGroup) shown(activity).getView().findViewById(R.id.ll_diaryList);
	}






}
