// Stand-in for the Google Mobile Ads banner view, which is a service not rebuilt here: a plain
// view that loads nothing. It keeps only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "stand-in: no ad is loaded");
	}
}
