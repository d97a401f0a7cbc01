/*
 * Walks the second and third wizard steps with the P2P radio served by P2pRadioShadow. It covers
 * choosing a role, the location check before moving on, listing peers, connecting to one, and
 * reacting to state, connection and this-device broadcasts. setUp clears the static wizard state
 * and the shadow's remembered groups, and gives two nearby peers: Phone B, available, and Phone C,
 * invited. The broadcast helpers idle the main looper after sending, so receivers have run before
 * each assertion.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmetia.wifidirect.stubs.P2pRadioShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.Arrays;

/** Pick a role, then find a peer and connect to it. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		P.setReciever(false);
		P.setHostAdress(null);
		P.isBackStep4Clicked = false;
		BaseWizard.currentStep = 0;
		BaseWizard.isRadioSelectedFlag = false;
		// With no channel left over, each test's step has to create its own.
		BaseWizard.channelBase = null;
		P2pRadioShadow.getPersistentGroups().clear();
		P2pRadioShadow.setPeers(Arrays.asList(peer("Phone B", "02:00:00:00:00:0b", WifiP2pDevice.AVAILABLE),
				peer("Phone C", "02:00:00:00:00:0c", WifiP2pDevice.INVITED)));
		Host.readyDevice();
	}

	/**
	 * Only name, address and status are set. The status is what the tap tests vary.
	 */
	static WifiP2pDevice peer(String name, String address, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		device.status = status;
		return device;
	}

	/**
	 * Matches the whole message under the WifiDirect tag, and TransferTest uses it too. After
	 * ShadowLog.clear, only messages logged later can match.
	 */
	static boolean logged(String message) {
		return ShadowLog.getLogsForTag("WifiDirect").stream().anyMatch(log -> log.msg.equals(message));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Activity mainScreen() throws Exception {
		return Host.next(Host.launch()).get();
	}

	@Test
	public void receiverPicksItsRoleAndMovesOn() throws Exception {
		// A remembered group with network id 7. The shadow's deletePersistentGroup removes by
		// network id, so choosing the receiver role must empty the list.
		WifiP2pGroup remembered = new WifiP2pGroup();
		remembered.setNetworkId(7);
		P2pRadioShadow.getPersistentGroups().add(remembered);
		Activity second = mainScreen();

		// With no role chosen, Next shows a toast and starts nothing.
		second.findViewById(R.id.next_button).performClick();
		assertEquals(second.getString(R.string.select_sender), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(second).getNextStartedActivity());

		second.findViewById(R.id.recieve_files).performClick();
		// Idling lets the channel and group callbacks run before the checks.
		idle();
		assertTrue(P.isReciever());
		assertNotNull(BaseWizard.channelBase);
		assertTrue(logged("createGroup : OK"));
		assertTrue(P2pRadioShadow.getPersistentGroups().isEmpty());

		second.findViewById(R.id.next_button).performClick();
		assertEquals(ThirdStep.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, BaseWizard.currentStep);
	}

	@Test
	public void nextWaitsForLocationAndSenderRoleIsKept() throws Exception {
		// The role starts as receiver so the test can prove that tapping send_files switches it to
		// sender.
		P.setReciever(true);
		// With GPS off, Next opens a dialog offering the location settings instead of starting
		// ThirdStep.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity second = mainScreen();
		second.findViewById(R.id.send_files).performClick();
		assertFalse(P.isReciever());

		second.findViewById(R.id.next_button).performClick();
		assertNull(shadowOf(second).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.getString(R.string.open_location_settings), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	private ThirdStep thirdStep(Intent intent) {
		return Host.start(ThirdStep.class, intent).get();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private void p2pState(int state) {
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
	}

	private void thisDevice(int status) {
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, peer("Phone A", "02:00:00:00:00:0a", status)));
	}

	private void connection(boolean connected) {
		// true gives CONNECTED with isConnected true; false gives DISCONNECTED and not connected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected);
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
	}

	private static ListView peerList(Activity step) {
		return (ListView) step.findViewById(android.R.id.list);
	}

	/**
	 * populateItems builds the rows so the click reaches the adapter. The row is found by device
	 * name, whatever the adapter's order, and a name not listed fails the test.
	 */
	private static void tap(ListView list, String name) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((WifiP2pDevice) list.getAdapter().getItem(i)).deviceName.equals(name)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void senderFindsPeersConnectsAndMovesOn() throws Exception {
		ThirdStep third = thirdStep(new Intent(app, ThirdStep.class));
		// Once P2P is reported enabled, the list holds both setUp peers, which the shadow's
		// requestPeers hands over as a copy.
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		ListView list = peerList(third);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());

		thisDevice(WifiP2pDevice.AVAILABLE);
		assertEquals("Phone A", ((TextView) third.findViewById(R.id.my_name)).getText().toString());

		tap(list, "Phone B");
		// The shadow keeps the config of the last connect, which must carry Phone B's address.
		assertEquals("02:00:00:00:00:0b", P2pRadioShadow.getLastConfig().deviceAddress);
		assertEquals(third.getString(R.string.approve_connect), ShadowToast.getTextOfLatestToast());

		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		// The connection info is set on the step's channel before the broadcast. The loopback
		// owner then shows up as the host address 127.0.0.1.
		shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(BaseWizard.channelBase, info);
		connection(true);
		assertEquals("127.0.0.1", P.getHostAdress());
		assertTrue(third.findViewById(R.id.next_button).isEnabled());

		// A disconnected broadcast must empty the peer list.
		connection(false);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void searchSwipeAndRadioOffRules() throws Exception {
		ThirdStep third = thirdStep(new Intent(app, ThirdStep.class));
		// Before P2P is reported enabled, searching only warns and lists nothing.
		third.findViewById(R.id.btn_search_devices).performClick();
		assertEquals(third.getString(R.string.p2p_off_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(0, peerList(third).getAdapter().getCount());

		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		// The new peer list is set before the swipe, so the swipe's search finds only Phone D.
		P2pRadioShadow.setPeers(Arrays.asList(peer("Phone D", "02:00:00:00:00:0d", WifiP2pDevice.AVAILABLE)));
		// A drag straight down from y 100 to y 500 over 100 ms triggers a search. After idling,
		// the single new peer is listed.
		long down = SystemClock.uptimeMillis();
		third.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
		third.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		third.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, 500, 0));
		idle();
		assertEquals(1, peerList(third).getAdapter().getCount());

		// Disabling P2P empties the list again.
		p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		assertEquals(0, peerList(third).getAdapter().getCount());
	}

	@Test
	public void tappingAPendingPeerCancelsAndAConnectedOneDisconnects() throws Exception {
		ThirdStep third = thirdStep(new Intent(app, ThirdStep.class));
		p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		ListView list = peerList(third);

		thisDevice(WifiP2pDevice.INVITED);
		// The shadow's cancel counter is static and setUp never resets it, so the test compares
		// against a value read beforehand.
		int cancels = P2pRadioShadow.getCancelConnectCount();
		tap(list, "Phone C");
		assertEquals(cancels + 1, P2pRadioShadow.getCancelConnectCount());

		// Once this device is CONNECTED, a tap removes the group instead and cancels nothing. The
		// log is cleared first, so only this tap's removeGroup message can match.
		thisDevice(WifiP2pDevice.CONNECTED);
		ShadowLog.clear();
		tap(list, "Phone C");
		idle();
		assertTrue(logged("manager.removeGroup : OK"));
		assertEquals(cancels + 1, P2pRadioShadow.getCancelConnectCount());
	}

	@Test
	public void shortcutSetsTheRoleAndALostChannelIsRebuiltOnce() {
		// The netcomps.receive action sets the receiver role and step index 2 without passing
		// through SecondStep.
		ThirdStep third = thirdStep(new Intent("netcomps.receive").setClass(app, ThirdStep.class));
		assertTrue(P.isReciever());
		assertEquals(2, BaseWizard.currentStep);

		P.setReciever(false);
		third = thirdStep(new Intent(app, ThirdStep.class));
		Channel first = BaseWizard.channelBase;
		// The first channel loss builds a new channel. The second keeps the rebuilt one, so here
		// the rebuild happens only once.
		third.onChannelDisconnected();
		Channel rebuilt = BaseWizard.channelBase;
		assertNotSame(first, rebuilt);
		third.onChannelDisconnected();
		assertSame(rebuilt, BaseWizard.channelBase);
	}
}
