/*
 * Inflates the ad_fragment layout and fills its adView1 banner with an ad. onCreateView stores the
 * inflated view before calling initAd, because initAd looks the banner up inside that view. initAd
 * then makes the banner visible and loads an ad request that registers several test devices.
 */
package com.pelmetia.wifidirect;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment {

	/**
	 * Set only in onCreateView, so it is null before then; initAd logs an error in that case.
	 */
	private View mContentView = null;
	
	// Google ad 
	private AdView _adView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The step argument is not read.
	 */
	protected void initAd(int step) {
		Log.d("WifiDirect", "initAd from fragment...");
		if (mContentView != null) {
			_adView = mContentView.findViewById(R.id.adView1);
			// An ad is shown only when P.isPro returns -1 or 0; any other value leaves adView1 at
			// its layout visibility and loads nothing.
			if (P.isPro(getActivity()) == -1 || P.isPro(getActivity()) == 0) {
				_adView.setVisibility(View.VISIBLE);
				// Create an ad request. 
				// Check logcat output for your hashed device ID to get test ads on a physical device
				AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("C6020397DEEF577FBF05C7B53C3205F4")
					.addTestDevice("E06BA0F6754AF384637104158728AA9E")
					.addTestDevice("418A638E0E85D8B95564ADBC5AE2BB87")
					.addTestDevice("45DEE73A53175E67E46722FDA348948B")
					.addTestDevice("876810D97BC9A2511BBB89AD804A81D5")
					.build();
				_adView.loadAd(adRequest);
			}
		} else {
			Log.e("WifiDirect", "mContentView is null in AdFragment");
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("WifiDirect", this.getClass().getName() + " onCreateView");
		// Inflated with a null parent, so the root's layout params are not resolved against
		// container.
		mContentView = inflater.inflate(R.layout.ad_fragment, null);
		initAd(0);
		return mContentView;
	}
	
}
