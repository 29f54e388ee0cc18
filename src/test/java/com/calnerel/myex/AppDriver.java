package com.calnerel.myex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.myex.fragment.EditInfoDialogFragment;
import com.calnerel.myex.fragment.PasswordFragment;
import com.calnerel.myex.fragment.PersonListFragment;
import com.calnerel.myex.provider.Person;
import com.calnerel.myex.provider.SettingsContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: starts it, types, taps and waits for the screens to settle. */
public final class AppDriver {

	private AppDriver() {
	}

	public static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper and gives the loaders' background threads time, until done holds. */
	public static void settle(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				idle();
				if (done.call()) {
					return;
				}
				assertTrue("the screen did not settle", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	public static Fragment shown(FragmentActivity activity) {
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
	}

	public static <T extends Fragment> T waitFor(final FragmentActivity activity, final Class<T> type) {
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
				return type.isInstance(f) && f.isResumed();
			}
		});
		return type.cast(shown(activity));
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void tap(View root, int id) {
		View view = root.findViewById(id);
		assertTrue("not shown: " + root.getResources().getResourceEntryName(id), view.isShown());
		view.performClick();
		idle();
	}

	public static void typePin(View root, String pin, int... ids) {
		for (int i = 0; i < ids.length; i++) {
			type(root, ids[i], pin.substring(i, i + 1));
		}
	}

	/** Types pin into both rows of the shown registration screen and taps enter. */
	public static void register(FragmentActivity activity, String pin, String confirm) {
		View root = shown(activity).getView();
		typePin(root, pin, R.id.et_pass_cahar_1, R.id.et_pass_cahar_2, R.id.et_pass_cahar_3, R.id.et_pass_cahar_4);
		typePin(root, confirm, R.id.et_confirm_pass_cahar_1, R.id.et_confirm_pass_cahar_2,
				R.id.et_confirm_pass_cahar_3, R.id.et_confirm_pass_cahar_4);
		root.findViewById(R.id.btn_enter).performClick();
		idle();
	}

	/** Types pin into the shown PIN screen and taps enter. */
	public static void login(FragmentActivity activity, String pin) {
		View root = waitFor(activity, PasswordFragment.class).getView();
		typePin(root, pin, R.id.et_pass_cahar_1, R.id.et_pass_cahar_2, R.id.et_pass_cahar_3, R.id.et_pass_cahar_4);
		tap(root, R.id.btn_enter);
	}

	/** A later run: the PIN screen, where 1234 is typed. */
	public static MainActivity login() {
		MainActivity activity = start();
		login(activity, "1234");
		return activity;
	}

	/** A first run: registers PIN 1234 and waits for the (empty) person list. */
	public static MainActivity startRegistered() {
		MainActivity activity = start();
		register(activity, "1234", "1234");
		waitFor(activity, PersonListFragment.class);
		return activity;
	}

	/** Opens the person list's action bar menu and taps the row titled title. */
	public static void chooseMenuItem(MainActivity activity, int title) {
		tap(bar(activity), R.id.ib_personMenu);
		ViewGroup rows = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.ll_MenuContent);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.tv_MenuText);
			if (text != null && text.getText().toString().equals(activity.getString(title))) {
				rows.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** A later run: PIN 1234 registered and people with these names stored; shows the PIN screen. */
	public static MainActivity restartWithPeople(String... names) {
		MainActivity first = startRegistered();
		for (String name : names) {
			addPerson(first, name, null);
		}
		first.finish();
		return start();
	}

	/** Stores a person through Person.addNew, as the app does. */
	public static Person addPerson(Context context, String name, String city) {
		Person person = new Person(null);
		person.setName(name);
		person.setFrom(city);
		person.addNew(context);
		return person;
	}

	public static View bar(ActionBarActivity activity) {
		return activity.getSupportActionBar().getCustomView();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** For settle: the list has laid out count rows (the fake clock moves on a frame each time). */
	public static Callable<Boolean> rowsAre(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
				return list.getChildCount() == count;
			}
		};
	}

	public static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
		idle();
	}

	/** Taps a swipeable row: a touch down and up on its front layout. */
	public static void tapRow(View row) {
		View front = row.findViewById(R.id.ll_frontLayout);
		touch(front, MotionEvent.ACTION_DOWN, 100);
		touch(front, MotionEvent.ACTION_UP, 100);
	}

	/** Swipes a row aside and taps the delete button that shows behind it. */
	public static void swipeAndDelete(View row) {
		View front = row.findViewById(R.id.ll_frontLayout);
		touch(front, MotionEvent.ACTION_DOWN, 400);
		touch(front, MotionEvent.ACTION_MOVE, 100);
		touch(front, MotionEvent.ACTION_UP, 100);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue("a quick swipe opens nothing", row.isShown());
		tap(row, R.id.btn_delete);
	}

	/** The view of the shown EditInfoDialogFragment. */
	public static View dialog(FragmentActivity activity) {
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof EditInfoDialogFragment && f.isResumed()) {
				return f.getView();
			}
		}
		throw new AssertionError("no dialog shown");
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void setSetting(Context context, String name, String value) {
		ContentValues cv = new ContentValues();
		cv.put("st_name", name);
		cv.put("st_val", value);
		context.getContentResolver().insert(SettingsContentProvider.SETTINGS_URI_CONTENT, cv);
	}

	public static void pressBack(Activity activity) {
		activity.onBackPressed();
		idle();
	}
}
