// Stand-in for Firebase Analytics, which is a service not rebuilt here: each event is written to
// the log under the tag FirebaseAnalytics instead of being sent. It keeps only the members the app
// calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params));
	}
}
