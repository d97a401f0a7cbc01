/*
 * Drives a wizard step that finds nearby Wi-Fi Direct peers, connects to one, and moves on once
 * the P2P group reports a connection. onCreate gets the WifiP2pManager and a channel and publishes
 * both to the base class: it reuses channelBase when P.isReciever() is true and otherwise
 * initializes a new channel. onResume registers an inner broadcast receiver for four P2P actions,
 * and onPause unregisters it. The receiver feeds state back into the activity: the P2P enable
 * state gates discover(), peer changes go to the device-list fragment, and a connected network
 * enables Next and normally calls callNextAct. Static flags carry state across instances:
 * isStepJustCreated decides whether a resume starts discovery, isActivityRunning bounds the
 * background loop, and isDisconnectFromForthStep asks for a group removal on the next resume.
 */
package com.pelmetia.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.pelmetia.wifidirect.DeviceListFragment.DeviceActionListener;

/**
 * Acts as the ChannelListener for channels it initializes, and receives the DeviceActionListener
 * callbacks connect, disconnect, cancelDisconnect and showDetails.
 */
public class ThirdStep extends BaseWizard implements ChannelListener, DeviceActionListener {
	
	private static final String TAG = "WifiDirect";
	
	private WifiP2pManager manager;
	/**
	 * Starts false and is set only by the receiver's P2P state handler; until an enabled state
	 * arrives, discover() only shows the warning toast.
	 */
	private boolean isWifiP2pEnabled = false;
	/**
	 * Limits channel recovery to one attempt per activity instance, because nothing resets it;
	 * later channel losses are only logged.
	 */
	private boolean retryChannel = false;
	private final IntentFilter intentFilter = new IntentFilter();
	private Channel channel; 
	private BroadcastReceiver receiver = null;
	/**
	 * Static so it outlives an instance; onCreate sets it and the first onResume clears it, which
	 * tells onResume whether it directly follows creation.
	 */
	private static boolean isStepJustCreated = false;
	/**
	 * True from onResume until onStop; StateCheckAsyncTask polls it from a background thread to
	 * decide when to stop looping.
	 */
	private static boolean isActivityRunning = false;
	// When set, the P2P group is removed on the next resume of this step.
	public static boolean isDisconnectFromForthStep;
	/**
	 * Set at the end of onCreate and consumed by the first P2P-enabled broadcast, so creation
	 * triggers one discovery from the receiver rather than from onResume.
	 */
	private boolean autoDiscover = false;
	
	@Override
	protected boolean handleSwipeDown() {
		Log.i(TAG, "ThirdStep swipe down -> discover");
		Button searchButton = findViewById(R.id.btn_search_devices);
		if (searchButton != null && searchButton.isEnabled()) {
			searchButton.performClick();
		} else {
			discover();
		}
		
		return true;
	}
	
    /**
     * Returns false only when the channel is null; when P2P is off it shows a warning and still
     * returns true. The fragment is told discovery is starting before the channel check, so it is
     * notified even on the false path.
     */
    private boolean discover() {
	    Log.i(TAG, "discover called...");
		if (!isWifiP2pEnabled) {
			Toast.makeText(ThirdStep.this, R.string.p2p_off_warning,Toast.LENGTH_SHORT).show();
			return true;
		}
		final DeviceListFragment fragment = (DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list);
		fragment.onInitiateDiscovery();
		if (channel == null) {
			Log.e(TAG, "discover failed, channel is null");
			return false;
		}
		// discoverPeers only starts the scan; found peers arrive later as
		// WIFI_P2P_PEERS_CHANGED_ACTION, which the receiver handles. On failure the reason code is
		// appended to the toast text.
		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "discoverPeers onSuccess called");
			}
			
			@Override
			public void onFailure(int reasonCode) {
				Toast.makeText(getApplicationContext(), getString(R.string.discovery_failed) + " : " + reasonCode, Toast.LENGTH_LONG).show();
				Log.d(TAG, "discoverPeers onFailure called: " + reasonCode);
			}
		});
		return true;
	}
	
    @Override
    public void onChannelDisconnected() {
		// we will try once more
		Log.i(TAG, "=======onChannelDisconnected");
		// Re-initializes the channel once, clearing the listed peers first, and also stores it in
		// channelBase. The receiver registered in onResume keeps the old channel until the next
		// resume builds a new receiver.
		if (manager != null && !retryChannel) { 
			resetData();
            retryChannel = true;
            channel = manager.initialize(getApplicationContext(), getMainLooper(), this);
            channelBase = channel;
        }
		
	}

    @Override
    public void cancelDisconnect() {

		/*
		 * A cancel abort request by user. Disconnect i.e. removeGroup if
		 * already connected. Else, cancel the pending connection.
		 */
        if (manager != null) {
            final DeviceListFragment fragment = (DeviceListFragment) getFragmentManager()
                    .findFragmentById(R.id.frag_list);
            // With no selected device or a CONNECTED one, the group is removed. With AVAILABLE or
            // INVITED, a connection is still pending, so it is cancelled. Any other status, such
            // as FAILED or UNAVAILABLE, does nothing.
            if (fragment.getDevice() == null
            		|| fragment.getDevice().status == WifiP2pDevice.CONNECTED) {
            	disconnect();
			} else if (fragment.getDevice().status == WifiP2pDevice.AVAILABLE
                    || fragment.getDevice().status == WifiP2pDevice.INVITED) {
                manager.cancelConnect(channel, new ActionListener() {

            		@Override
            		public void onSuccess() { 
            			Log.w(TAG, "cancelConnect");
            		}

            		@Override
            		public void onFailure(int reasonCode) {
            			Log.w(TAG, "cancelConnect failed");
            		}
                });
            }
        }
    }

    @Override
    public void showDetails(WifiP2pDevice device) {
    	// This step shows no device details; the method exists only to satisfy
    	// DeviceActionListener.
    	Log.i(TAG, "showDetails has empty impl");
    }

    @Override
    public void connect(WifiP2pConfig config) {
        // A new device was selected -> new connection was requested.
    	Log.i(TAG, "ThirdStep connect(WifiP2pConfig config) called.");
        Toast.makeText(this, getString(R.string.approve_connect), Toast.LENGTH_LONG).show();
        
        // onSuccess means only that the framework accepted the request; the actual link is
        // reported later through WIFI_P2P_CONNECTION_CHANGED_ACTION, and that branch is what
        // advances the step.
        manager.connect(channel, config, new ActionListener() {

            @Override
            public void onSuccess() { 
            	Log.i(TAG, "connect onSuccess()");
            	
            	// only logs the connection info
            	manager.requestConnectionInfo(channel, new ConnectionInfoListener() {
					
					@Override
					public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
						Log.i(TAG, "thirdStep groupFormed: " + wifiP2pInfo.groupFormed + "wifiP2pInfo.isGroupOwner: " + wifiP2pInfo.isGroupOwner + " " + wifiP2pInfo.groupOwnerAddress);
						
					}
				});
            }

            @Override
            public void onFailure(int reason) { 
            	Log.w(TAG, "connect onFailure(): " + reason);
            }
        });
    }
	
	@Override
	public void disconnect() {
		Log.i(TAG, "ThirdStep disconnect");
		// When the group is torn down, a connection-changed broadcast follows, and its
		// not-connected branch clears the peer list.
		manager.removeGroup(channel, new ActionListener() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "manager.removeGroup : OK");
			}
			
			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "manager.removeGroup failed, Reason( BUSY-2, Error-0, P2P_UNSUPPORTED-1) :" + reason);
				
			}
		});
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, which builds and registers a new receiver each time, so each
        // receiver is unregistered once here.
        unregisterReceiver(receiver);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.i(TAG, "ThirdStep onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_step);
		// Makes the following onResume skip its own discovery and leave the first search to the
		// P2P-enabled broadcast through autoDiscover.
		isStepJustCreated = true;   
		initNavButtons();
		logEvent("step_3_view", null);
		
		Button btnNext = findViewById(R.id.next_button);
		// Next stays disabled until the receiver sees a connected network.
		btnNext.setEnabled(false);
		
		Button btnSearchDevices = findViewById(R.id.btn_search_devices);
		btnSearchDevices.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				discover();
			}
		});

		//  Indicates a change in the Wi-Fi P2P status.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		// Indicates a change in the list of available peers.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		// Indicates the state of Wi-Fi P2P connectivity has changed.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// Indicates this device's details have changed.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		
		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		// Without the P2P service, onCreate returns here, leaving manager, channel, managerBase
		// and channelBase unassigned by this step, and autoDiscover false.
		if (manager == null) {
			Log.e(TAG, "manager is null WIFI_P2P_SERVICE is not available on this device");
			Toast.makeText(getApplicationContext(), "WiFi Direct is not available on this device", Toast.LENGTH_SHORT).show();
			 return;
		}
		
		// reciever init channel from previous (2) page
		if (P.isReciever()) {
			Log.i(TAG, "====Its a receiver. Init channel from second step====");
			channel = channelBase;
		// other device need to init channel itself.
		// Essential: initialize on both sides channel base in BaseWizard must be updated.
		} else {
			Log.i(TAG, "====Its a sender. using manager initialize====");
			channel = manager.initialize(getApplicationContext(), getMainLooper(), this);
		}
		
		// Both roles publish the manager and channel they ended up with, so the base class holds
		// the same objects this step uses.
		managerBase = manager;
		channelBase = channel;
		
		// discover once Wi-Fi P2P is reported enabled
		autoDiscover = true;
	}

	
    @Override
    public void onResume() {
        super.onResume();
        
        isActivityRunning = true;
        Log.d(TAG, "ThirdStep onResume");
        // A launch action of "netcomps.send" or "netcomps.receive" sets the role through
        // P.setReciever and sets currentStep to 2. getIntent() returns the same intent on every
        // resume, so this runs each time.
        String intentAction = getIntent().getAction();
        if (intentAction != null) {
            if (intentAction.equals("netcomps.send")) {
            	currentStep = 2;
            	Log.d(TAG, "shortcut netcomps.send");
            	P.setReciever(false);
            } else if (intentAction.equals("netcomps.receive")) {
            	currentStep = 2;
            	Log.d(TAG, "shortcut netcomps.receive");
            	P.setReciever(true);
            }

        }
        
        fragmentListBase = (DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list);
        Log.i(TAG, "registering new WiFiDirectBroadcastReceiver");
		// The receiver captures the manager and channel at construction, so building it here uses
		// whatever channel the field holds on this resume.
		receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
        registerReceiver(receiver, intentFilter);     
        // Auto discover when resumed without being recreated
        if (!isStepJustCreated) {
        	Log.i(TAG, "resume without create, init discovery forcefully");
        	discover();
        } else {
        	Log.i(TAG, "resume after create, not initing discovery");
        	isStepJustCreated = false;
        }
        
        // The receiver is already registered at this point, so the connection change that follows
        // removeGroup is delivered to it; the flag is cleared so the removal happens once.
        if (isDisconnectFromForthStep) {
			disconnect();
			isDisconnectFromForthStep = false;
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	Log.d(TAG, "ThirdStep onStop called");
    	// The StateCheckAsyncTask loop sees this after its current one-second sleep and ends.
    	isActivityRunning = false;
    }    
   
	/**
	 * Remove all peers from the device list.
	 */
	public void resetData() {
		DeviceListFragment fragment = (DeviceListFragment) getFragmentManager()
				.findFragmentById(R.id.frag_list);
		if (fragment != null) {
			fragment.clearPeers();
		}

	}
	
	/**
	 * @param isWifiP2pEnabled
	 *            the isWifiP2pEnabled to set
	 */
	public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
		this.isWifiP2pEnabled = isWifiP2pEnabled;
	}

	/**
	 * Loops in the background, sleeping one second per pass and logging while isActivityRunning is
	 * true, then returns null. An interrupted sleep is ignored and the loop continues.
	 */
	public class StateCheckAsyncTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			Log.d(TAG, "StateCheckAsyncTask doInBackground");
			while (isActivityRunning) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					
				}
				Log.d(TAG, "StateCheckAsyncTask: working");
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG, "StateCheckAsyncTask onPostExecute");
			
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "StateCheckAsyncTask onPreExecute");
		}
	}
	
	/**
	 * An inner class, so besides its own activity field it reaches the outer instance's
	 * autoDiscover, discover(), findViewById and callNextAct directly.
	 */
	public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
		
		private WifiP2pManager manager;
		private Channel channel;
		private ThirdStep activity;
		
		public WiFiDirectBroadcastReceiver(WifiP2pManager manager, Channel channel, ThirdStep activity) {
			super();
			this.manager = manager;
			this.channel = channel;
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "WiFiDirectBroadcastReceiver onReceive called");
			
			String action = intent.getAction();
			
			// Looked up on every broadcast and used by the connection-changed and this-device
			// branches.
			DeviceListFragment fragment = (DeviceListFragment) activity.getFragmentManager().findFragmentById(R.id.frag_list);

			
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// Check to see if Wi-Fi is enabled and notify appropriate activity
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				Log.d(TAG, "P2P state changed - " + state);
				
				if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					activity.setIsWifiP2pEnabled(false);
					Log.i(TAG, "onReceive calles resetData because WiFI is not enabled");
					activity.resetData();
					return;
				}
				
				activity.setIsWifiP2pEnabled(true);
				Log.d(TAG, "autoDiscover: " + autoDiscover);
				// first discovery after creation is started here
				if (autoDiscover) {
					// Cleared before calling discover(), so later enabled broadcasts don't start
					// further searches.
					autoDiscover = false;
					discover();
				}
				
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				
				Log.d(TAG, "P2P peers changed");
				// request available peers from the wifi p2p manager. This is an
				// asynchronous call and the calling activity is notified with a
				// callback on PeerListListener.onPeersAvailable()
				if (manager != null) {
					// The fragment in R.id.frag_list is cast to PeerListListener, so it receives
					// the peer list itself.
					manager.requestPeers(channel,
							(PeerListListener) activity.getFragmentManager().findFragmentById(R.id.frag_list));
				}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				Log.d(TAG, "P2P connection changed");


				if (manager != null) {
					NetworkInfo networkInfo = intent
							.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
	
					// Only a connected network changes the step; the fragment gets the group
					// details through requestConnectionInfo as its ConnectionInfoListener.
					if (networkInfo.isConnected()) {
						Log.i(TAG, "ThirdStep: networkInfo.isConnected() true");
						manager.requestConnectionInfo(channel, fragment);
						// Jump to the next step, unless coming back from step 4
						if (!P.isBackStep4Clicked) {
							Log.i(TAG, "Step 3 connected -> next step");
							findViewById(R.id.next_button).setEnabled(true);
							callNextAct(true);
						} else {
							Log.i(TAG, "back from step 4 was clicked, not jumping step");
							findViewById(R.id.next_button).setEnabled(true);
							P.isBackStep4Clicked = false;
						}
					}
					else {
						Log.i(TAG, "Not connected, resting data");
						// Any not-connected broadcast clears the peer list, including the one that
						// follows disconnect().
						activity.resetData();
					}
				}
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				
				Log.i(TAG, "PTP This device changed");
				// Passes this device's updated WifiP2pDevice from the intent to the fragment.
				fragment.updateThisDevice(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));

			}	
		}

		@SuppressWarnings("unused")
		private void getStateManually() {
			Log.d(TAG, "android.net.wifi.p2p.STATE_CHANGED");
		}
	}
}
