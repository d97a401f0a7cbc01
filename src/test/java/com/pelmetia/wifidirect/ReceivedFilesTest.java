/*
 * Tests ReceivedFilesActivity against files written straight into the output folder. Each test
 * builds the screen after its files exist and acts through views, menu items and dialogs. It then
 * reads the outcome from the intents the activity started, the toast shown, or the zip that the
 * share-all action produced.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The received files, shared one by one or all as a zip, and on a TV through the app's own list. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * FileProvider keeps its path roots per authority in this static cache; clearing it stops a
	 * root built for an earlier test's application from being reused.
	 */
	@Before
	public void setUp() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/**
	 * Writes the file where a received one lies on disk, in the same folder that ForthStep writes
	 * into.
	 */
	private void receive(String name, String text) throws Exception {
		File folder = new File(P.getOutputFolder(app));
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static View shareButtonOfRow(Activity screen, int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_files);
		// RecyclerView attaches row views only during layout, so the list is measured and laid out
		// at 1000 by 1000 pixels before a row is read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 1000);
		return list.getChildAt(row).findViewById(R.id.btn_share_file);
	}

	/** The file behind the FileProvider stream that the chooser was started with. */
	private File sharedFile(Activity screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must come from the app's FileProvider under the received path; its last
		// segment then names the file in the output folder.
		assertEquals("content://com.pelmetia.wifidirect.fileprovider/received/" + stream.getLastPathSegment(), stream.toString());
		return new File(P.getOutputFolder(app), stream.getLastPathSegment());
	}

	private Map<String, String> zipEntries(File zip) throws Exception {
		// A TreeMap orders entries by name, so the comparison does not depend on the order in
		// which the zip was written.
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	private File waitForZipShare(Activity screen) throws Exception {
		// Up to 100 rounds of 50 ms, about five seconds, waiting for the share-all button to be
		// enabled again; idling the main looper lets work posted to it finish.
		for (int i = 0; i < 100 && !screen.findViewById(R.id.btn_share_all).isEnabled(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return sharedFile(screen);
	}

	@Test
	public void filesAreListedAndSharedOneByOneOrAllAsZip() throws Exception {
		receive("a.txt", "alpha");
		receive("b.txt", "beta");
		Activity screen = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view_files)).getAdapter().getItemCount());
		assertEquals(View.GONE, screen.findViewById(R.id.tv_empty_state).getVisibility());

		shareButtonOfRow(screen, 0).performClick();
		// Row 0 is whatever the adapter puts first, so the shared file is compared with that row's
		// shown name rather than with "a.txt".
		assertEquals(((TextView) ((RecyclerView) screen.findViewById(R.id.recycler_view_files)).getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString(),
				sharedFile(screen).getName());

		screen.findViewById(R.id.btn_share_all).performClick();
		Map<String, String> expected = new TreeMap<String, String>(Map.of("a.txt", "alpha", "b.txt", "beta"));
		assertEquals(expected, zipEntries(waitForZipShare(screen)));

		shadowOf(screen).clickMenuItem(R.id.action_share_all);
		// The menu action must produce the same zip, with both files and their contents unchanged.
		assertEquals(expected, zipEntries(waitForZipShare(screen)));

		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyFolderShowsTheEmptyStateAndSharesNothing() {
		Activity screen = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
		TextView empty = (TextView) screen.findViewById(R.id.tv_empty_state);
		// With no files, the empty-state text is shown, and share-all only shows a toast and
		// starts no activity.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(screen.getString(R.string.no_files_found), empty.getText().toString());
		screen.findViewById(R.id.btn_share_all).performClick();
		assertEquals(screen.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void onTvTheShareGoesThroughTheAppsOwnList() throws Exception {
		// The television mode and a single ACTION_SEND handler labelled "Mail" are set up so that
		// the dialog's own app list holds exactly that one entry.
		shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
		receive("a.txt", "alpha");
		Activity screen = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();

		shareButtonOfRow(screen, 0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.rv_share_apps);
		// The dialog's list is laid out too, 800 wide and at most 800 high, so that its first row
		// exists.
		apps.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		apps.layout(0, 0, 800, 800);
		assertEquals("Mail", ((TextView) apps.getChildAt(0).findViewById(R.id.tv_app_name)).getText().toString());

		// Tapping the row must start ACTION_SEND at that app's component and close the dialog.
		apps.getChildAt(0).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), started.getComponent());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertFalse(dialog.isShowing());
	}
}
