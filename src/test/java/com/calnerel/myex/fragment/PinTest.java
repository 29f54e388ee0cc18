/*
 * Tests how the start screen routes on the stored PIN: with no "account" setting the app shows
 * registration, and with one it asks for the PIN. Registering writes a digest string into that
 * settings row, which account() reads back. Login is checked with a wrong and a right PIN, and the
 * forgot button leads back to registration, which replaces the digest and removes every person.
 */
package com.calnerel.myex.fragment;

import android.database.Cursor;
import android.view.View;

import com.calnerel.myex.MainActivity;
import com.calnerel.myex.R;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.provider.SettingsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;

/** The start routes by the stored PIN, registering one, logging in, forgetting it. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	@Test
	public void firstRunRegistersAndLaterRunsAskForThePin() {
		MainActivity activity = start();
		RegistrationFragment registration = waitFor(activity, RegistrationFragment.class);
		assertTrue(registration.getView().findViewById(R.id.fl_welcomePopup).isShown());
		// A fresh start leaves the person limit at its default.
		assertEquals(Integer.valueOf(PayVersion.DEFAULT_MAX_PERSON), PayVersion.getMaxPerson(activity));

		// A later start opens the password screen once the account row has any value.
		setSetting(activity, "account", "x");
		waitFor(start(), PasswordFragment.class);
	}

	@Test
	public void registeringStoresTheMd5AndOpensTheList() {
		MainActivity activity = start();
		View root = shown(activity).getView();
		root.findViewById(R.id.et_pass_cahar_1).requestFocus();
		type(root, R.id.et_pass_cahar_1, "1");
		// Each digit has its own field: typing moves focus to the next one, and the fourth digit
		// moves it to the confirm row's first field.
		assertTrue("focus moves on", root.findViewById(R.id.et_pass_cahar_2).isFocused());
		type(root, R.id.et_pass_cahar_4, "4");
		assertTrue("fourth leads to the confirm row", root.findViewById(R.id.et_confirm_pass_cahar_1).isFocused());

		register(activity, "1234", "1234");
		waitFor(activity, PersonListFragment.class);
		// The account row must hold this fixed 32-character hex string, not the typed digits.
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", account(activity));
	}

	@Test
	public void mismatchAndEmptyFieldAreRefused() {
		MainActivity activity = start();
		register(activity, "1234", "1235");
		assertEquals(activity.getString(R.string.errorConfirmPass), lastToast());

		// Clearing the last confirm digit and pressing enter gives the empty-field error; the
		// registration screen stays and no account row is written.
		type(shown(activity).getView(), R.id.et_confirm_pass_cahar_4, "");
		shown(activity).getView().findViewById(R.id.btn_enter).performClick();
		assertEquals(activity.getString(R.string.errorPassEmpty), lastToast());
		assertTrue(shown(activity) instanceof RegistrationFragment);
		assertNull(account(activity));
	}

	@Test
	public void loginWithRightAndWrongPin() {
		MainActivity activity = restartWithPeople();
		login(activity, "9999");
		assertEquals(activity.getString(R.string.errorWrongPass), lastToast());
		assertTrue(shown(activity) instanceof PasswordFragment);

		// After the wrong PIN has been refused on the password screen, the right PIN still opens
		// the list.
		login(activity, "1234");
		waitFor(activity, PersonListFragment.class);
	}

	@Test
	public void forgottenPinIsReplacedAndTheDataWiped() {
		MainActivity activity = restartWithPeople("Anna");
		PasswordFragment password = waitFor(activity, PasswordFragment.class);
		tap(password.getView(), R.id.btn_forgotPass);
		RegistrationFragment registration = waitFor(activity, RegistrationFragment.class);
		assertTrue(registration.getView().findViewById(R.id.fl_registerPopup).isShown());

		register(activity, "5678", "5678");
		waitFor(activity, PersonListFragment.class);
		// The new PIN's digest replaces the old one.
		assertEquals("674f3c2c1a8a6f90461e8a66fb5550ba", account(activity));
		Cursor persons = activity.getContentResolver().query(PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT,
				null, null, null, null);
		// The person table's unfiltered list is empty, so the persons were removed, not only
		// marked deleted.
		assertEquals(0, persons.getCount());
		persons.close();
	}

	private static String account(MainActivity activity) {
		Cursor cursor = activity.getContentResolver().query(SettingsContentProvider.SETTINGS_URI_CONTENT, null,
				"st_name = ?", new String[] { "account" }, null);
		// Returns null when no account row exists.
		String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("st_val")) : null;
		cursor.close();
		return value;
	}
}
