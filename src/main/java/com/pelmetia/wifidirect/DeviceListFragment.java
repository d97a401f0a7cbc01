/*
 * Shows the Wi-Fi P2P peers that the framework reports, along with this device's own name and
 * status. onPeersAvailable refills the single peer list that the adapter reads, and
 * onInitiateDiscovery empties it. A tap on a row becomes either cancelDisconnect, or showDetails
 * then connect, on the hosting activity, which must implement DeviceActionListener.
 * onConnectionInfoAvailable passes the group owner's address on through P.setHostAdress, and
 * updateThisDevice fills the header views, so it can only run after onCreateView.
 */
package com.pelmetia.wifidirect;

import android.app.ListFragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.WpsInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi P2P peers found nearby and this device's name and status. Tapping a peer asks
 * the activity, a DeviceActionListener, to connect to it.
 */
public class DeviceListFragment extends ListFragment implements PeerListListener, ConnectionInfoListener {

	/**
	 * The adapter is built on this same list object, so clearing or refilling it changes the rows
	 * shown; each change must be followed by notifyDataSetChanged.
	 */
	private final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	private View mContentView;
	private WifiP2pDevice device;

	/** The peer actions that the hosting activity carries out. */
	public interface DeviceActionListener {
		void showDetails(WifiP2pDevice device);
		void cancelDisconnect();
		void connect(WifiP2pConfig config);
		void disconnect();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.device_list, container, false);
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A built-in two-line row: super.getView first puts the peer's toString into text1, and
		// the lines below replace that with the device name and the status text.
		setListAdapter(new ArrayAdapter<WifiP2pDevice>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, peers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				WifiP2pDevice peer = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(peer.deviceName);
				((TextView) row.findViewById(android.R.id.text2)).setText(getDeviceStatus(peer.status));
				return row;
			}
		});
	}

	/**
	 * Any status without its own case, such as UNAVAILABLE, falls through to the unavailable text.
	 */
	private String getDeviceStatus(int status) {
		switch (status) {
			case WifiP2pDevice.AVAILABLE: return getString(R.string.status_available);
			case WifiP2pDevice.INVITED: return getString(R.string.status_invited);
			case WifiP2pDevice.CONNECTED: return getString(R.string.status_connected);
			case WifiP2pDevice.FAILED: return getString(R.string.status_failed);
			default: return getString(R.string.status_unavailable);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Rows and peers share one order, so the position indexes the tapped peer directly.
		WifiP2pDevice peer = peers.get(position);
		// Tapping the peer that is invited or connected cancels that connection.
		if (peer.status == WifiP2pDevice.INVITED || peer.status == WifiP2pDevice.CONNECTED) {
			((DeviceActionListener) getActivity()).cancelDisconnect();
			return;
		}
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = peer.deviceAddress;
		// Push-button WPS setup, so neither side has to enter a PIN.
		config.wps.setup = WpsInfo.PBC;
		((DeviceActionListener) getActivity()).showDetails(peer);
		((DeviceActionListener) getActivity()).connect(config);
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		Log.d(P.TAG, "peers found: " + peers.size());
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Only a formed group with a known owner address is stored; other reports are ignored and
		// leave the last stored address as it was.
		if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
			P.setHostAdress(info.groupOwnerAddress.getHostAddress());
			Log.i(P.TAG, "group owner address: " + P.getHostAdress() + ", this device is owner: " + info.isGroupOwner);
		}
	}

	/** The list is emptied while a new search runs. */
	public void onInitiateDiscovery() {
		clearPeers();
	}

	public void clearPeers() {
		peers.clear();
		// The adapter is set in onActivityCreated, so a clear that comes earlier only empties the
		// list.
		if (getListAdapter() != null) {
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
		}
	}

	/** @return this device, as last reported by updateThisDevice */
	public WifiP2pDevice getDevice() {
		return device;
	}

	public void updateThisDevice(WifiP2pDevice device) {
		this.device = device;
		((TextView) mContentView.findViewById(R.id.my_name)).setText(device.deviceName);
		((TextView) mContentView.findViewById(R.id.my_status)).setText(getDeviceStatus(device.status));
	}
}
