// Stand-in for the Wi-Fi P2P radio, a device that is not rebuilt here: a Robolectric shadow that
// adds to ShadowWifiP2pManager the calls it lacks (discovery, the peer list, cancelConnect and the
// hidden persistent-group calls) and keeps what connect asked for. A run gives it the peers nearby
// and the remembered groups. It is registered for every run in src/test/resources/robolectric.properties.
package com.pelmetia.wifidirect.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pGroupList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.WifiP2pManager.PersistentGroupInfoListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class P2pRadioShadow extends ShadowWifiP2pManager {

	private static final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	private static final List<WifiP2pGroup> persistentGroups = new ArrayList<WifiP2pGroup>();
	private static int cancelConnectCount;
	private static WifiP2pConfig lastConfig;

	/** The peers that the next discovery finds. */
	public static void setPeers(List<WifiP2pDevice> nearby) {
		peers.clear();
		peers.addAll(nearby);
	}

	/** The groups the radio remembers; deletePersistentGroup removes from this same list. */
	public static List<WifiP2pGroup> getPersistentGroups() {
		return persistentGroups;
	}

	public static int getCancelConnectCount() {
		return cancelConnectCount;
	}

	/** What the last connect asked for. */
	public static WifiP2pConfig getLastConfig() {
		return lastConfig;
	}

	@Implementation
	protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
		lastConfig = config;
		super.connect(channel, config, listener);
	}

	@Implementation
	protected void discoverPeers(Channel channel, ActionListener listener) {
		if (listener != null) {
			listener.onSuccess();
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
	}

	@Implementation
	protected void requestPeers(Channel channel, PeerListListener listener) {
		listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)));
	}

	@Implementation
	protected void cancelConnect(Channel channel, ActionListener listener) {
		cancelConnectCount++;
		if (listener != null) {
			listener.onSuccess();
		}
	}

	@Implementation
	protected void requestPersistentGroupInfo(Channel channel, PersistentGroupInfoListener listener) {
		WifiP2pGroupList groups = new WifiP2pGroupList();
		for (WifiP2pGroup group : persistentGroups) {
			groups.add(group);
		}
		listener.onPersistentGroupInfoAvailable(groups);
	}

	@Implementation
	protected void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
		persistentGroups.removeIf(group -> group.getNetworkId() == netId);
		if (listener != null) {
			listener.onSuccess();
		}
	}
}
