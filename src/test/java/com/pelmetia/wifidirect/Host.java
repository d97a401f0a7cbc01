/*
 * Drives the app's activities under Robolectric the way the launcher and startActivity would.
 * launch resolves the package's launcher activity, next builds whatever activity the current one
 * started last, and start runs a full setup. readyDevice prepares the location, permission and
 * Bluetooth state beforehand, and screen dumps what a screen shows so tests can assert on it.
 */
package com.pelmetia.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts activities the way Android does: from the manifest's launcher, or from the intent a screen started. */
final class Host {

	private Host() {
	}

	/** Location and Bluetooth on, the location permissions granted. */
	static void readyDevice() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// These are the same three permissions BaseWizard asks for on Tiramisu and later, so its
		// check finds them all granted and starts no request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.NEARBY_WIFI_DEVICES);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	static ActivityController<? extends Activity> launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The manifest's launcher entry decides the class, and the launcher intent itself is
		// passed on to it.
		return start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
	}

	/** Starts the activity that the given one asked for last; the given one stays below it, stopped. */
	static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		// The earlier activity is paused and stopped, not destroyed, as when a new screen covers
		// it.
		from.pause().stop();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the activity is resumed
		// with its window shown.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The texts that the screen shows, one a line. */
	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(" (").append(activity.getTitle()).append(")\n");
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden view hides its whole subtree, which is then skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views are visited depth first in child order; TextView subclasses such as buttons count
		// too, and empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
