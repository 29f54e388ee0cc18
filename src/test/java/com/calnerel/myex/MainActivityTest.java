/*
 * Checks that the back button pops a pushed screen but finishes the activity on the first one. The
 * add-contact button pushes the detail screen over the registered list, and the first back returns
 * to the list with the activity still running. A second back finishes the activity.
 */
package com.calnerel.myex;

import com.calnerel.myex.fragment.PersonDetailFragment;
import com.calnerel.myex.fragment.PersonListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;

/** Back goes to the shown screen, which pops itself or finishes the first one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void backPopsAPushedScreenAndFinishesOnTheFirst() {
		MainActivity activity = startRegistered();
		tap(shown(activity).getView(), R.id.btn_addContact);
		waitFor(activity, PersonDetailFragment.class);

		pressBack(activity);
		waitFor(activity, PersonListFragment.class);
		assertFalse(activity.isFinishing());

		// The list is the first screen, so it has nothing to pop and the activity itself finishes.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
