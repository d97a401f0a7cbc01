/*
 * Checks timers and flags kept in the default shared preferences, and the path helpers in
 * GeneralUtils. The timer tests call the setters, backdate the stored time to now minus a span
 * just over the limit, and expect the due state to flip. The Uri test registers fake document
 * providers and a content provider that echoes its query, so each returned path shows which branch
 * GeneralUtils took.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P's stored timers and flags, and GeneralUtils' path rules. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private void storeTime(String key, long millisAgo) {
		// commit writes synchronously, so the next read already sees the backdated time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, System.currentTimeMillis() - millisAgo).commit();
	}

	@Test
	public void trialClockIsSetOnceAndEndsAfterFifteenDays() {
		assertFalse(P.isTrialOver(app));
		// The first call returns true and any later call returns false.
		assertTrue(P.setFirstTimeClockIfNeeded(app));
		assertFalse(P.setFirstTimeClockIfNeeded(app));
		assertFalse(P.isTrialOver(app));
		// Backdating by TRIAL_TIME_MS plus one second puts the first run just past the limit.
		storeTime("timeOfFirstRun", P.TRIAL_TIME_MS + 1000);
		assertTrue(P.isTrialOver(app));
	}

	@Test
	public void adTimerIsDueFifteenMinutesAfterItWasSet() {
		// An unset ad timer does not count as finished, and neither does one that was just set.
		assertFalse(P.isAdTimerFinished(app));
		P.setAdTimer(app);
		assertFalse(P.isAdTimerFinished(app));
		storeTime("ad_timer", P.AD_TIMER_MAX_DIFF + 1000);
		assertTrue(P.isAdTimerFinished(app));
	}

	@Test
	public void backDoorIsCalledOncePerDayUntilItAnswersOne() {
		// With nothing stored, the info reads -1 and a call is needed.
		assertEquals(-1, P.getBackDoorInfoLocally(app));
		assertTrue(P.isNeedToCallBackDoor(app));
		P.setBackDoorTimerAndInfo(app, 0);
		assertFalse(P.isNeedToCallBackDoor(app));
		storeTime("back_door_timer", P.BACK_DOOR_TIMER_MAX_DIFF + 1000);
		assertTrue(P.isNeedToCallBackDoor(app));
		// Once the stored info is 1, an expired timer no longer asks for a call, unlike the 0 case
		// above.
		P.setBackDoorTimerAndInfo(app, 1);
		storeTime("back_door_timer", P.BACK_DOOR_TIMER_MAX_DIFF + 1000);
		assertFalse(P.isNeedToCallBackDoor(app));
	}

	@Test
	public void extensionNameAndTypeRules() {
		assertEquals("mp4", GeneralUtils.getExtensionFromPath("/a/b.mp4"));
		// A path with no dot returns the whole path, and a dot in a folder name yields everything
		// after it, so "/a.b/c" gives "b/c".
		assertEquals("/a/b", GeneralUtils.getExtensionFromPath("/a/b"));
		assertEquals("b/c", GeneralUtils.getExtensionFromPath("/a.b/c"));
		assertEquals("b.mp4", GeneralUtils.getFileNameFromFilePath("/a/b.mp4"));
		assertEquals("b.mp4", GeneralUtils.getFileNameFromFilePath("b.mp4"));
		assertEquals("", GeneralUtils.getFileNameFromFilePath("/a/"));
		// Type matching ignores case, as "MP3" shows, and a bare extension such as "mp3" is typed
		// the same way as a path.
		assertEquals(P.FILE_TYPE_AUDIO, GeneralUtils.getFileTypeFromFilePath("/a/song.MP3"));
		assertEquals(P.FILE_TYPE_PIC, GeneralUtils.getFileTypeFromFilePath("/a/p.jpeg"));
		assertEquals(P.FILE_TYPE_VIDEO, GeneralUtils.getFileTypeFromFilePath("/a/v.mkv"));
		assertEquals(P.FILE_TYPE_UNKNOWN, GeneralUtils.getFileTypeFromFilePath("/a/readme.txt"));
		assertEquals(P.FILE_TYPE_AUDIO, GeneralUtils.getFileTypeFromFilePath("mp3"));
	}

	/** Answers a _data query with the Uri and selection argument it was asked for. */
	public static class DataProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { uri + (selectionArgs == null ? "" : " " + selection + " " + selectionArgs[0]) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private void documentsProvider(String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		info.packageName = "com.android.providers";
		info.name = authority;
		// Registering a provider with the documents-provider intent filter lets
		// DocumentsContract.isDocumentUri accept Uris built for this authority.
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
	}

	private String path(String authority, String documentId) {
		return GeneralUtils.getFilePathFromContentUri(app, DocumentsContract.buildDocumentUri(authority, documentId));
	}

	@Test
	public void uriBranchesTurnIntoPaths() {
		String downloads = "com.android.providers.downloads.documents";
		String media = "com.android.providers.media.documents";
		String volumes = "com.android.externalstorage.documents";
		documentsProvider(downloads);
		documentsProvider(media);
		documentsProvider(volumes);
		// These fake providers answer the "downloads" and "media" authorities that the document
		// branches query.
		Robolectric.buildContentProvider(DataProvider.class).create("downloads");
		Robolectric.buildContentProvider(DataProvider.class).create("media");

		assertEquals("/sdcard/a.txt", GeneralUtils.getFilePathFromContentUri(app, Uri.parse("file:///sdcard/a.txt")));
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", path(volumes, "primary:DCIM/a.jpg"));
		// A volume id other than primary becomes a folder under /storage.
		assertEquals("/storage/1234-5678/DCIM/a.jpg", path(volumes, "1234-5678:DCIM/a.jpg"));
		assertEquals("/storage/emulated/0/Download/a.pdf", path(downloads, "raw:/storage/emulated/0/Download/a.pdf"));
		// A plain numeric download id is queried under public_downloads, and the echo returns that
		// Uri; an "msf:" id yields null.
		assertEquals("content://downloads/public_downloads/5", path(downloads, "5"));
		assertNull(path(downloads, "msf:12"));
		assertEquals("content://media/external/images/media _id=? 42", path(media, "image:42"));
		// An authority that none of the branches knows yields null.
		assertNull(GeneralUtils.getFilePathFromContentUri(app, Uri.parse("content://com.example.nothing/1")));
	}
}
