/*
 * Checks the help screen and the settings screen under Robolectric. The help activity must load an
 * HTML page with the expected heading into its WebView. Clicking the first settings row must make
 * P.isDarkTheme report true, finish the settings screen and start MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. The restarted main screen, the step it opens next and a newly built
 * ReceivedFilesActivity must all use AppThemeDark.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The help page and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

	@Test
	public void helpShowsItsPage() {
		HelpAct help = Robolectric.buildActivity(HelpAct.class).setup().get();
		// getLastLoadData returns what the WebView was last given through loadData, so the page is
		// matched by one heading rather than compared whole.
		String page = shadowOf((WebView) help.findViewById(R.id.WebViewHelp)).getLastLoadData().data;
		assertTrue(page.contains("<h2>Moving a file between two phones</h2>"));
	}

	@Test
	public void tickingTheDarkThemeRestartsTheMainScreenDark() throws Exception {
		ActivityController<P> settings = Robolectric.buildActivity(P.class).setup();
		// The PreferenceFragment sits in the content view. Finding the notifications key proves
		// the preferences were inflated before the list is clicked.
		PreferenceFragment prefs = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(prefs.findPreference("is_show_notifications"));
		ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
		// Position 0 must be the row that turns the dark theme on. Reordering the preferences
		// would make this click another row.
		shadowOf(list).performItemClick(0);

		assertTrue(P.isDarkTheme(settings.get()));
		assertTrue(settings.get().isFinishing());
		Intent restart = shadowOf(settings.get()).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ActivityController<? extends Activity> main = Host.next(settings);
		assertEquals(R.style.AppThemeDark, main.get().getThemeResId());
		assertEquals(R.style.AppThemeDark, Host.next(main).get().getThemeResId());
		assertEquals(R.style.AppThemeDark, Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get().getThemeResId());
	}
}
