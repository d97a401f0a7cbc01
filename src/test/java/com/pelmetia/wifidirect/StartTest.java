/*
 * Starts the app as the launcher does and checks that MainActivity hands over to SecondStep with
 * BaseWizard.currentStep at 1. That step must hide its ad view, log nothing under the AdView tag
 * and log a step_2_view analytics event.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's start, as the launcher does it; also the README's start example, which prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheMainScreen() throws Exception {
		ActivityController<? extends Activity> launcher = Host.launch();
		assertTrue(launcher.get() instanceof MainActivity);
		Activity main = Host.next(launcher).get();
		System.out.println(Host.screen(main));
		assertEquals(SecondStep.class, main.getClass());
		// The step index counts from zero: SecondStep reports 1, and the transfer tests put
		// ThirdStep at 2.
		assertEquals(1, BaseWizard.currentStep);
	}

	@Test
	public void wizardStepRequestsNoAdAndLogsItsViewToAnalytics() throws Exception {
		Activity main = Host.next(Host.launch()).get();
		assertEquals(View.GONE, main.findViewById(R.id.adView1).getVisibility());
		// AdView.loadAd always logs under this tag, so an empty log proves no ad was requested.
		assertTrue(ShadowLog.getLogsForTag("AdView").isEmpty());
		// The analytics class logs "event " plus the name, and appends the params only when they
		// are not null. An exact match therefore also requires the event to be sent with null
		// params.
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("event step_2_view")));
	}
}
