/*
 * Runs synchronisation end to end. A test seeds a person with a photo and a diary entry, then
 * opens the sync screen from the list. It plays the host's part by building each
 * SynchronizationService the screen starts, and finally reads the encrypted archive from the
 * folder named by the myex.drive.dir system property. That property points at a new temporary
 * folder before each test and is cleared after, so no drive state leaks between tests. The started
 * field carries the list's result request from openSync to runSync. Two tests call Sync directly
 * to check how import merges copies and how it reports malformed input.
 */
package com.calnerel.myex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.myex.fragment.PasswordFragment;
import com.calnerel.myex.fragment.PersonListFragment;
import com.calnerel.myex.fragment.RegistrationFragment;
import com.calnerel.myex.provider.Person;
import com.calnerel.myex.provider.PersonContentProvider;
import com.calnerel.myex.sync.Sync;
import com.calnerel.myex.utils.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static com.calnerel.myex.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Synchronising with the Drive (the stand-in keeps it in a temporary folder). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the request the list made when it opened the sync screen, and runSync answers it with
	 * RESULT_CANCELED. It is set to null where a test builds the screen directly, so no result is
	 * sent.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void emptyDrive() throws Exception {
		// Points the drive at this test's own empty folder.
		System.setProperty("myex.drive.dir", tmp.newFolder("drive").getPath());
	}

	@After
	public void forgetDrive() {
		// Clearing the property keeps later tests from using a folder that TemporaryFolder
		// deletes.
		System.clearProperty("myex.drive.dir");
	}

	@Test
	public void firstSyncFromAnEmptyDriveUploadsTheArchive() throws Exception {
		MainActivity main = startRegistered();
		String photo = seed(main);

		chooseMenuItem(main, R.string.sycnhronization);
		runSync(main, openSync(main));

		File out = tmp.newFolder("out");
		// The archive is a password-protected zip. Extracting it with the service's password
		// writes the person/export and person/photos trees into out.
		ZipFile zip = new ZipFile(archiveOnDrive());
		zip.setPassword(SynchronizationService.getPassword());
		zip.extractAll(out.getPath());
		String data = new String(Files.readAllBytes(new File(out, "person/export/export_v1_1.data").toPath()),
				StandardCharsets.UTF_8);
		// The name check matches the exact quoted JSON pair, and the diary title is matched as
		// plain text. Passing data as the message shows the whole file when the check fails.
		assertTrue(data, data.contains("\"name\":\"Anna\"") && data.contains("First date"));
		// The photo is stored in the archive under its file name alone.
		assertTrue(new File(out, "person/photos/" + new File(photo).getName()).isFile());
	}

	@Test
	public void aScreenOpenedWithoutAutoStartSyncsOnlyOnTheTap() throws Exception {
		MainActivity main = startRegistered();
		seed(main);
		// No result request exists for a screen built directly, so runSync must not send one.
		started = null;
		SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class,
				new Intent(main, SynchronizationActivity.class)).setup().get();
		// Idling twice also runs work posted during the first round, before the check that no
		// service has started.
		idle();
		idle();
		assertNull("nothing started before the tap", shadowOf(main.getApplication()).getNextStartedService());

		tap(sync.getWindow().getDecorView(), R.id.bt_startSync);
		runSync(main, sync);
		// archiveOnDrive asserts that the archive exists, so this call proves the tap uploaded it.
		archiveOnDrive();
	}

	@Test
	public void anArchiveWithoutItsDataFileShowsTheImportError() throws Exception {
		MainActivity main = startRegistered();
		seed(main);
		chooseMenuItem(main, R.string.sycnhronization);
		// The first sync uploads this phone's archive and creates the drive folder whose archive
		// body is replaced below.
		runSync(main, openSync(main));

		// another phone's archive that holds photos but no data file; this phone keeps no export of its own
		File photos = new File(tmp.newFolder("other"), "person/photos");
		// mkdirs returning true confirms that both person and photos were created.
		assertTrue(photos.mkdirs());
		Files.write(new File(photos, "face.png").toPath(), new byte[] { 1, 2, 3 });
		File other = new File(tmp.getRoot(), "other.pack");
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(SynchronizationService.getPassword());
		// Adding the parent of photos puts person/photos at the top of the zip. The file is
		// encrypted with the same password, so the only difference from a real archive is the
		// missing data file.
		new ZipFile(other).addFolder(photos.getParent(), parameters);
		// The crafted zip overwrites the uploaded body in place, so the folder and file entries
		// stay as the app made them.
		Files.copy(other.toPath(), archiveOnDrive().toPath(), StandardCopyOption.REPLACE_EXISTING);
		File export = new File(FileUtils.getPackageFolder(main), "person/export/" + SynchronizationService.EXPORT_FILE);
		// delete returning true proves that the first sync left an export file on this phone.
		assertTrue(export.delete());

		chooseMenuItem(main, R.string.sycnhronization);
		SynchronizationActivity sync = openSync(main);
		final TextView error = (TextView) sync.findViewById(R.id.tv_error);
		// serve always returns false, so the condition holds only once the error text appears.
		// Each poll meanwhile runs any service the screen has started.
		settle(() -> serve() || error.getText().length() > 0);
		assertEquals(sync.getString(R.string.errorImport), error.getText().toString());
		assertTrue(sync.findViewById(R.id.bt_load).isShown());
	}

	@Test
	public void secondSyncOnAFreshInstallBringsTheDataBack() throws Exception {
		MainActivity main = startRegistered();
		String photo = seed(main);
		chooseMenuItem(main, R.string.sycnhronization);
		runSync(main, openSync(main));

		// From here on, main is the new activity, because freshInstall finished the old one.
		main = freshInstall(main);
		// The photo file is gone, so only the archive can bring it back.
		assertFalse(new File(photo).exists());

		// The second sync starts from the empty list's own button rather than from the menu.
		openSyncFromTheEmptyList(main);
		runSync(main, openSync(main));

		assertEquals("Anna", value(main, PersonContentProvider.PERSON_LIST_URI_CONTENT, "name"));
		// The photo row comes back with the same absolute path it had before the wipe, and the
		// next line checks the file is there again.
		assertEquals(photo, value(main, PersonContentProvider.PHOTO_LIST_URI_CONTENT, "image_path"));
		assertTrue(new File(photo).isFile());
		assertEquals("First date", value(main, PersonContentProvider.DIARY_LIST_URI_CONTENT, "diary_title"));
		final ListView list = (ListView) main.findViewById(R.id.lv_personList);
		// Polls until the list's adapter holds the single restored person.
		settle(() -> list.getAdapter().getCount() == 1);
		// The archive is still on the drive after the download.
		archiveOnDrive();
	}

	@Test
	public void anUnusableDriveShowsTheErrorAndSaveUploadsOnceItWorks() throws Exception {
		// Keeps the working folder so it can be restored once the error has been seen.
		String drive = System.getProperty("myex.drive.dir");
		// A plain file where the drive folder should be makes the automatic sync fail with
		// errorGoogleDriveSync.
		System.setProperty("myex.drive.dir", tmp.newFile("not-a-folder").getPath());
		MainActivity main = startRegistered();
		seed(main);
		chooseMenuItem(main, R.string.sycnhronization);
		SynchronizationActivity sync = openSync(main);
		final TextView error = (TextView) sync.findViewById(R.id.tv_error);
		settle(() -> error.getText().length() > 0);
		assertEquals(sync.getString(R.string.errorGoogleDriveSync), error.getText().toString());
		assertTrue(sync.findViewById(R.id.bt_load).isShown());

		System.setProperty("myex.drive.dir", drive);
		// With the folder restored, bt_save uploads from the same screen, and runSync serves the
		// service it starts.
		tap(sync.getWindow().getDecorView(), R.id.bt_save);
		runSync(main, sync);

		// A fresh install that downloads Anna proves the save uploaded the data.
		main = freshInstall(main);
		openSyncFromTheEmptyList(main);
		runSync(main, openSync(main));
		assertEquals("Anna", value(main, PersonContentProvider.PERSON_LIST_URI_CONTENT, "name"));
	}

	@Test
	public void importKeepsWhicheverCopyIsNewer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Person edited = addPerson(context, "Lena Sokolova", "Tallinn");
		Person restored = addPerson(context, "Anna", "Riga");
		ContentValues photo = new ContentValues();
		photo.put("person_id_hash", restored.getIdHash());
		photo.put("image_path", "/photos/a.png");
		photo.put("is_main", 0);
		photo.put("deleted", 0);
		String photoId = context.getContentResolver().insert(PersonContentProvider.PHOTO_LIST_URI_CONTENT, photo)
				.getLastPathSegment();
		ContentValues diary = new ContentValues();
		diary.put("person_id_hash", restored.getIdHash());
		diary.put("diary_title", "Cinema");
		diary.put("deleted", 0);
		context.getContentResolver().insert(PersonContentProvider.DIARY_LIST_URI_CONTENT, diary);
		// Exports through Sync without any screen. The JSON holds the arrays personJson, photoJson
		// and diaryJson, with one object per row.
		JsonObject archive = Sync.getGson().fromJson(new Done().export(context), JsonObject.class);

		// The short sleep makes Lena's local edit newer than her exported copy.
		Thread.sleep(5);
		edited.setName("Lena Tamm");
		edited.setFrom("Tartu");
		edited.update(context);
		// Anna's exported copy gets an update time a minute ahead, so it is newer than her local
		// row, while Lena's copy stays older than her edit.
		for (JsonElement element : archive.getAsJsonArray("personJson")) {
			JsonObject copy = element.getAsJsonObject();
			if (restored.getIdHash().equals(copy.get("person_id_hash").getAsString())) {
				copy.addProperty("city", "Oslo");
				copy.addProperty("person_date_update", System.currentTimeMillis() + 60000);
			}
		}
		// The photo and diary copies are also moved a minute ahead, so their changed fields must
		// win.
		JsonObject photoCopy = archive.getAsJsonArray("photoJson").get(0).getAsJsonObject();
		photoCopy.addProperty("is_main", 1);
		photoCopy.addProperty("photo_date_update", System.currentTimeMillis() + 60000);
		JsonObject diaryCopy = archive.getAsJsonArray("diaryJson").get(0).getAsJsonObject();
		diaryCopy.addProperty("diary_title", "Theatre");
		diaryCopy.addProperty("diary_date_update", System.currentTimeMillis() + 60000);
		// Import has to keep Anna's Oslo from the archive and Lena's local Tartu edit, matching
		// people by person_id_hash.
		new Sync().importData(context, archive.toString(), new Done());

		// Rows are sorted by name, so "Anna" comes before "Lena Tamm".
		assertEquals(Arrays.asList("Anna / Oslo", "Lena Tamm / Tartu"),
				rows(context, PersonContentProvider.PERSON_STRONG_LIST_URI_CONTENT, "name", "city"));
		// The photo keeps its original _id, so the import updated the existing row and took
		// is_main 1 from the newer copy.
		assertEquals(Arrays.asList(photoId + " / /photos/a.png / 1"),
				rows(context, PersonContentProvider.PHOTO_STRONG_LIST_URI_CONTENT, "_id", "image_path", "is_main"));
		assertEquals(Arrays.asList("Theatre"),
				rows(context, PersonContentProvider.DIARY_STRONG_LIST_URI_CONTENT, "diary_title"));
	}

	@Test
	public void aTruncatedArchiveIsReportedAsAnImportError() {
		final List<Integer> errors = new ArrayList<>();
		// The input ends inside a string, so parsing fails. The listener overrides error to record
		// the id instead of failing the test, and exactly one errorImportToDb is expected.
		new Sync().importData(RuntimeEnvironment.getApplication(), "{\"personJson\":[{\"name\":\"An", new Done() {
			@Override
			public void error(int strResId) {
				errors.add(strResId);
			}
		});
		assertEquals(Arrays.asList(R.string.errorImportToDb), errors);
	}

	/**
	 * Queries the given columns ordered by the first one and joins each row's values with " / ".
	 * For name and city, a row reads "Anna / Oslo", and a null value appears as the text null.
	 */
	private static List<String> rows(Context context, Uri uri, String... columns) {
		Cursor cursor = context.getContentResolver().query(uri, columns, null, null, columns[0]);
		List<String> rows = new ArrayList<>();
		while (cursor.moveToNext()) {
			String row = cursor.getString(0);
			for (int i = 1; i < columns.length; i++) {
				row += " / " + cursor.getString(i);
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/** Fails on an error; keeps what complete gets. */
	private static class Done implements Sync.OnSyncListener {
		/**
		 * The last text passed to complete, and null until then.
		 */
		String text;

		/**
		 * Sync reports through this listener. The assert requires complete to have run before
		 * export returns, so the export has to finish synchronously.
		 */
		String export(Context context) {
			new Sync().export(context, this);
			assertNotNull(text);
			return text;
		}

		/**
		 * Turns the error's string resource into the failure message.
		 */
		public void error(int strResId) {
			fail(RuntimeEnvironment.getApplication().getString(strResId));
		}

		public void complete(String text) {
			this.text = text;
		}

		/**
		 * An empty result is accepted without any check.
		 */
		public void empty() {
		}
	}

	/** A new PIN through "forgot PIN" wipes the provider's rows and photo files, as a fresh install starts empty. */
	private static MainActivity freshInstall(MainActivity main) {
		// The old activity finishes first, and the new one opens at the PIN screen, where forgot
		// PIN leads to registration.
		main.finish();
		main = start();
		tap(waitFor(main, PasswordFragment.class).getView(), R.id.btn_forgotPass);
		waitFor(main, RegistrationFragment.class);
		register(main, "1234", "1234");
		waitFor(main, PersonListFragment.class);
		return main;
	}

	/** A person with a main photo and a diary entry; returns the photo's path. */
	private String seed(Context context) throws Exception {
		File source = tmp.newFile("face.png");
		try (FileOutputStream out = new FileOutputStream(source)) {
			// An 8 by 8 PNG in the temporary folder serves as the source image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Person person = addPerson(context, "Anna", null);
		// Returns the path of the stored copy. A fresh install deletes that file and a sync has to
		// restore it.
		String photo = person.copyImage(source.getPath(), context, true);
		assertNotNull(photo);

		ContentValues diary = new ContentValues();
		diary.put("person_id_hash", person.getIdHash());
		diary.put("diary_title", "First date");
		diary.put("diary_text", "Cinema");
		diary.put("diary_date", System.currentTimeMillis());
		diary.put("deleted", 0);
		context.getContentResolver().insert(PersonContentProvider.DIARY_LIST_URI_CONTENT, diary);
		return photo;
	}

	private void openSyncFromTheEmptyList(MainActivity main) {
		final View root = shown(main).getView();
		// Waits until the empty list shows its sync button before tapping it.
		settle(() -> root.findViewById(R.id.btn_synchronization).isShown());
		tap(root, R.id.btn_synchronization);
	}

	/** Builds the screen that the list started, as the system would. */
	private SynchronizationActivity openSync(MainActivity main) {
		// Takes the request the list recorded and keeps it in started for runSync. The list must
		// have set EXTRA_AUTO_SYNC_START.
		started = shadowOf(main).getNextStartedActivityForResult();
		assertTrue(started.intent.getBooleanExtra(SynchronizationActivity.EXTRA_AUTO_SYNC_START, false));
		SynchronizationActivity sync = Robolectric.buildActivity(SynchronizationActivity.class, started.intent)
				.setup().get();
		// The screen's custom action-bar view must take its height from the action_bar_height
		// dimension.
		assertEquals(sync.getResources().getDimensionPixelSize(R.dimen.action_bar_height),
				sync.getSupportActionBar().getCustomView().getLayoutParams().height);
		return sync;
	}

	/** Plays the host's part for the services the screen starts until it returns to the list, which gets its result. */
	private void runSync(MainActivity main, final SynchronizationActivity sync) {
		final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		// Stops once the screen finishes. Until then, each poll serves one started service, since
		// serve never ends the wait by itself.
		settle(() -> sync.isFinishing() || serve());
		// Runs whatever the finishing screen posted before checking its final state.
		idle();
		assertNull("nothing more is started", host.getNextStartedService());
		// A successful run leaves the error empty and shows the upload message in tv_info.
		assertEquals("", ((TextView) sync.findViewById(R.id.tv_error)).getText().toString());
		assertEquals(sync.getString(R.string.syncUploadGoogleDrive),
				((TextView) sync.findViewById(R.id.tv_info)).getText().toString());
		// Robolectric only records the return to MainActivity with CLEAR_TOP, so the test delivers
		// the list's result itself.
		Intent back = shadowOf(sync).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// started is null when the test built the screen without the list asking for a result.
		if (started != null) {
			shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		}
		waitFor(main, PersonListFragment.class);
	}

	/** Plays the host's part for a service the screen started; false, for settle. */
	private static boolean serve() {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			// Runs the service's start with flags 0 and startId 1, as for a first start.
			Robolectric.buildService(SynchronizationService.class, service).create().startCommand(0, 1);
		}
		return false;
	}

	/**
	 * Reads one column from a query that must return exactly one row, and any other count fails
	 * the test.
	 */
	private static String value(Context context, Uri uri, String column) {
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		String value = cursor.getString(cursor.getColumnIndex(column));
		cursor.close();
		return value;
	}

	/** The body of the one file sync_v1_1.pack in the Drive's folder MYEX_SYNC, as the stand-in keeps it. */
	private File archiveOnDrive() throws Exception {
		// Each drive item is a pair of files sharing a name: name.properties holds its title and
		// parent, and name.body holds its content.
		File[] items = new File(System.getProperty("myex.drive.dir"), "items").listFiles();
		String folder = null;
		File body = null;
		// The first pass finds the single sync folder whose parent is root. Its id is the
		// properties file's name without the extension.
		for (File f : items) {
			Properties p = load(f);
			if (p != null && SynchronizationActivity.SYNC_GOOGLE_DRIVE_FOLDER.equals(p.getProperty("title"))
					&& "root".equals(p.getProperty("parent"))) {
				assertNull("one folder", folder);
				folder = f.getName().replace(".properties", "");
			}
		}
		// The second pass finds the archive inside that folder. If there is none, body stays null
		// and assertNotNull fails.
		for (File f : items) {
			Properties p = load(f);
			if (p != null && SynchronizationService.EXPORT_ARCHIVE_FILE.equals(p.getProperty("title"))
					&& p.getProperty("parent").equals(folder)) {
				assertNull("one archive", body);
				body = new File(f.getPath().replace(".properties", ".body"));
			}
		}
		assertNotNull(body);
		return body;
	}

	private static Properties load(File f) throws Exception {
		// Any file that is not a properties file yields null, which both passes skip.
		if (!f.getName().endsWith(".properties")) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}
}
