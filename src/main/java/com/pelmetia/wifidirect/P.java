/*
 * Serves as both the settings screen and the app's shared store of constants and state. As an
 * activity it applies the saved theme and shows a fragment built from R.xml.prefs; toggling the
 * dark-theme entry relaunches MainActivity. Its static methods read and write default
 * SharedPreferences keys for the first-run clock and trial, the ad timer, the back-door check
 * timer and its cached ad flag, the pro flag and the path to share. Static fields hold the peer
 * device, host address and receiver role in memory only.
 */
package com.pelmetia.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class P  extends PreferenceActivity{

	public static final String Tag = "WifiDirect";
	public static final String TAG = "WifiDirect";
	/**
	 * Values for the isPro preference. IS_PRO_NO_INFO is the default when nothing is stored.
	 */
	public static final int IS_PRO_NO_INFO = 0;
	public static final int IS_PRO_NO = -1;
	public static final int IS_PRO_YES = 1;
	
	public static boolean sleepLoopOn = false;
	public static boolean sleepLoopCancel = false;
	
	public static final int FILE_TYPE_PIC = 2;
	
	// 24 hours
	public static long BACK_DOOR_TIMER_MAX_DIFF = 86400000L;
	// 15 minutes
	public static long AD_TIMER_MAX_DIFF = 900000L;
	
	public static boolean isBackStep4Clicked = false;
	
	public static String SERVER_URL_BACK_DOOR = "https://backend.example/run?oper=wd_bd_is_use_ad";
	public static String SERVER_URL_BACK_DOOR2 = "https://backend.example/run?oper=wd_bd_is_use_ad2";
	
	/**
	 * Connection state kept only in static memory: shared across the process, never written to
	 * preferences, and lost when the process ends.
	 */
	private static String hostAdress;
	private static boolean isReciever = false;
	public static WifiP2pDevice device;
	

	public static final String DEFAULT_OUTPUT_FOLDER_NAME = "wifi_direct_files";
	
	public static final int PORT = 8988;
	
	
	/**
	 * File-type codes returned by GeneralUtils.getFileTypeFromFilePath; FILE_TYPE_PIC (2) is
	 * declared above.
	 */
	public static final int FILE_TYPE_VIDEO = 0;
	public static final int FILE_TYPE_AUDIO = 1;
	public static final int FILE_TYPE_DOC = 3;
	public static final int FILE_TYPE_UNKNOWN = 4;
	
	// Trial period: 15 days
	public static final long TRIAL_TIME_MS = 1000*60*60*24*15;
	
	/**
	 * Stores the current time under timeOfFirstRun only when the key is absent (read as -1), and
	 * returns true just for that call. Later calls change nothing and return false. commit writes
	 * synchronously.
	 */
	public static boolean setFirstTimeClockIfNeeded(Context context){
		boolean isCalled = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Long time = settings.getLong("timeOfFirstRun", -1L);
		if (time == -1L){
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("timeOfFirstRun", System.currentTimeMillis());
			editor.commit();
			isCalled = true;
		}
		
		return isCalled;
	}
	
	
	/**
	 * An unset first-run time counts as not over. Otherwise the trial ends once more than
	 * TRIAL_TIME_MS has passed: exactly 1,296,000,000 ms after first run is still false, and one
	 * ms later is true. A clock set before the first-run time gives a negative diff and false.
	 */
	public static boolean isTrialOver(Context context){
		boolean isOver = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Long timeOfFirstRun = settings.getLong("timeOfFirstRun", -1L);
		if (timeOfFirstRun == -1L){
			isOver = false;
		} else {
			long diff = System.currentTimeMillis() - timeOfFirstRun;
			long timeLeft = TRIAL_TIME_MS - diff;
			Log.d(TAG, "isTrialOver time left for trial (ms): " + timeLeft);
			if (diff > TRIAL_TIME_MS){
				isOver = true;
			}
		}
		
		return isOver;
	}
	
	/**
	 * Null until setFilePathToShare has stored a value.
	 */
	public static String getFilePathToShare(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("FilePathToShare", null);
	}
	
	public static void setFilePathToShare(String filePathToShare, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FilePathToShare", filePathToShare);
		editor.commit();
	}
	
	// Internal only
	public static String getOutputFolder(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String outputFolder = prefs.getString("OutputFolder", null);
		// With no stored OutputFolder, falls back to the app's private files directory plus a
		// trailing "/". The fallback is returned but not saved.
		if (outputFolder == null){
			Log.i(P.TAG, "outputFolder from prefs is null, setting default");
			outputFolder = context.getFilesDir().getAbsolutePath() + "/";
		}
		return outputFolder;
	}
	
	// OutputFolder is fixed to internal
	public static void setOutputFolder(Context context, String outputFolder){
		Log.i(P.TAG, "OutputFolder is fixed to internal");
	}
	
	/**
	 * An unset ad_timer gives false. The result turns true only once strictly more than
	 * AD_TIMER_MAX_DIFF ms have passed since setAdTimer last ran.
	 */
	public static boolean isAdTimerFinished(Context context) {
		boolean isOver = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Long timer = settings.getLong("ad_timer", -1L);
		if (timer == -1L){
			Log.d(P.Tag, "Ad timer -1 returning false");
			isOver = false;
		} else {
			long diff = System.currentTimeMillis() - timer;
			Log.d(TAG, "Ad timer diff: " + diff + " (needs: " + AD_TIMER_MAX_DIFF + ")");
			if (diff > AD_TIMER_MAX_DIFF){
				isOver = true;	
			}
		}
		
		return isOver;
	}
	

	public static void setAdTimer(Context context) {
		Log.d(P.Tag, "=== resetting ad timer");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("ad_timer", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * A stored ads flag of 1 stops all further checks, whatever the timer says. Otherwise a check
	 * is due when back_door_timer was never set or more than BACK_DOOR_TIMER_MAX_DIFF ms have
	 * passed, e.g. a timer set 25 hours ago gives true.
	 */
	public static boolean isNeedToCallBackDoor(Context context) {
		boolean isNeedToCallBackDoor = false;
		
		// check locally for info first
		int backDoorData = getBackDoorInfoLocally(context);
		if (backDoorData == 1){
			Log.i(P.Tag, "Not calling BD anymore, got 1 for showing ads");
			return false;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Long timer = preferences.getLong("back_door_timer", -1L);
		if (timer == -1L){
			Log.d(P.Tag, "bd timer -1 returning true");
			isNeedToCallBackDoor = true;
		} else {
			long diff = System.currentTimeMillis() - timer;
			Log.d(TAG, "bd timer diff: " + diff + " (needs: " + BACK_DOOR_TIMER_MAX_DIFF + ")");
			if (diff > BACK_DOOR_TIMER_MAX_DIFF){
				isNeedToCallBackDoor = true;	
			}
		}
		
		return isNeedToCallBackDoor;
	}

	/**
	 * Writes the timestamp and flag in one commit, which restarts the wait. Storing 1 also makes
	 * isNeedToCallBackDoor stop asking.
	 */
	public static void setBackDoorTimerAndInfo(Context context, int isUseAdsFlag) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("back_door_timer", System.currentTimeMillis());
		editor.putInt("back_door_is_ads", isUseAdsFlag);
		editor.commit();
	}
	
	/**
	 * Returns -1 when no flag has been stored.
	 */
	public static int getBackDoorInfoLocally(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int infoData =  preferences.getInt("back_door_is_ads", -1);
		
		return infoData;
	}
	
	public static void setPro(int isPro, Context context) {
		Log.i(P.Tag, "setPro: " + isPro);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("isPro", isPro);
		editor.commit();
		
	}
	// The stored value is read but every user is treated as pro.
	public static int isPro(Context context) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.getInt("isPro", IS_PRO_NO_INFO);
		
		return IS_PRO_YES;
	}

	/**
	 * @return the reciever
	 */
	public static boolean isReciever() {
		return isReciever;
	}

	/**
	 * @param reciever the reciever to set
	 */
	public static void setReciever(boolean reciever) {
		Log.i(P.Tag, "setReciever: " + reciever);
		isReciever = reciever;
	}

	/**
	 * @return the host_adress
	 */
	public static String getHostAdress() {
		return hostAdress;
	}

	/**
	 * @param host_adress the host_adress to set
	 */
	public static void setHostAdress(String host_adress) {
		hostAdress = host_adress;
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(Tag, "No version code found, returning -1");
			return "";
		}		
	}
	
	/**
	 * The theme is set before super.onCreate so the activity's views use it. The fragment then
	 * replaces whatever is in the content view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

    	if (isDarkTheme(getApplicationContext())){
    		this.setTheme(R.style.AppThemeDark);
    	} else {
    		this.setTheme(R.style.AppTheme);
    	} 
		super.onCreate(savedInstanceState);
		
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
		
	}

	/**
	 * When unset, dark theme defaults to off, and notifications, below, default to on.
	 */
	public static boolean isDarkTheme(Context context){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("is_dark_theme", false);				
	}
	
	public static boolean isShowNotitication(Context context){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("is_show_notifications", true);				
	}
	
	public static  class MyPreferenceFragment extends PreferenceFragment{

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.prefs);
		}

		/**
		 * On the dark-theme key, this settings activity closes and MainActivity starts with
		 * CLEAR_TOP and NEW_TASK, which drops any activities above an existing instance. Every
		 * click, that one included, is still passed to the superclass.
		 */
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			Log.d(TAG, "preference.getKey(): " + preference.getKey());
			if (preference.getKey().equals("is_dark_theme")){
				// restart the main screen so the new theme is applied
				getActivity().finish();
	            Intent goToActivity = new Intent(getActivity(), MainActivity.class);
	            goToActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            goToActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(goToActivity);
			}
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
		
	}
	
	/**
	 * @return the device
	 */
	public static WifiP2pDevice getDevice() {
		return device;
	}

	/**
	 * @param device the device to set
	 */
	public static void setDevice(WifiP2pDevice device) {
		P.device = device;
	}
	
	
	

}
