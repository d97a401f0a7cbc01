package com.pelmetia.wifidirect;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the wizard's steps. The steps count from 0: MainActivity, SecondStep, ThirdStep and
 * ForthStep. The Wi-Fi P2P manager, channel and device list are shared between the steps here.
 */
public class BaseWizard extends Activity {

	private static final Class<?>[] STEPS = { MainActivity.class, SecondStep.class, ThirdStep.class, ForthStep.class };

	public static WifiP2pManager managerBase;
	public static Channel channelBase;
	public static DeviceListFragment fragmentListBase;
	public static int currentStep = 0;
	public static boolean isRadioSelectedFlag = false;

	private GestureDetector swipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(P.isDarkTheme(getApplicationContext()) ? R.style.AppThemeDark : R.style.AppTheme);
		super.onCreate(savedInstanceState);
		swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return e1 != null && e2.getY() - e1.getY() > Math.abs(e2.getX() - e1.getX()) && handleSwipeDown();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		swipeDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/** Called on a downward swipe; returns true when the step consumed it. */
	protected boolean handleSwipeDown() {
		return false;
	}

	/** Wires the layout's next and back buttons to the next and the previous step. */
	protected void initNavButtons() {
		View next = findViewById(R.id.next_button);
		if (next != null) {
			next.setOnClickListener(v -> callNextAct(true));
		}
		View back = findViewById(R.id.back_button);
		if (back != null) {
			back.setOnClickListener(v -> onBackPressed());
		}
	}

	@Override
	public void onBackPressed() {
		callNextAct(false);
	}

	/**
	 * Opens the next step above this one (true), or closes this step to go back to the one below
	 * it (false).
	 */
	protected void callNextAct(boolean isNext) {
		if (!isNext) {
			currentStep = Math.max(0, currentStep - 1);
			finish();
		} else if (currentStep + 1 < STEPS.length) {
			currentStep++;
			startActivity(new Intent(this, STEPS[currentStep]));
		}
	}

	protected void logEvent(String name, Bundle params) {
		FirebaseAnalytics.getInstance(this).logEvent(name, params);
	}

	/**
	 * Asks for the location permissions when missing (the app's minimum SDK is above M).
	 * @return true: location applies, so the wizard moves on only with location enabled
	 */
	protected boolean checkForPermissionsMAndAboveCoarseLocation() {
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES }
				: new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, 0);
				break;
			}
		}
		return true;
	}
}
