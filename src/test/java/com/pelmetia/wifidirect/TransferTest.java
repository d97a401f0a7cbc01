/*
 * Moves a real file between two ForthStep activities in one Robolectric process. A receiver
 * started first listens on P.PORT. A sender reached through the wizard sees a group owner faked at
 * the loopback address, picks a file and sends it. Other tests check the back and disconnect
 * buttons, and the status shown when the picked file can't be read or no host address is set.
 * Static fields are shared by every activity and test, so setUp resets them, and tearDown destroys
 * the receiver if one was started.
 */
package com.pelmetia.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The fourth step sends a file to the receiver's step, which keeps it in the output folder. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in a field only so tearDown can destroy it; it stays null in tests that start no
	 * receiver.
	 */
	private ActivityController<ForthStep> receiver;

	@Before
	public void setUp() {
		// These statics outlive each test in the same JVM, so each one is reset to a wizard
		// standing at the third step, index 2.
		P.setHostAdress(null);
		P.isBackStep4Clicked = false;
		ThirdStep.isDisconnectFromForthStep = false;
		BaseWizard.currentStep = 2;
	}

	@After
	public void tearDown() {
		if (receiver != null) {
			receiver.destroy();
		}
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper after each
	 * sleep so work posted to the main thread can run. The final assertion fails the test if the
	 * condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String status(Activity step) {
		return ((TextView) step.findViewById(R.id.transfer_status)).getText().toString();
	}

	/** ThirdStep as the sender, connected to a group owner at this machine's loopback address. */
	private ActivityController<ThirdStep> connectedThirdStep() {
		P.setReciever(false);
		ActivityController<ThirdStep> third = Host.start(ThirdStep.class, new Intent(app, ThirdStep.class));
		connect();
		return third;
	}

	/**
	 * Sets a formed group owned by the loopback address on BaseWizard.channelBase, then broadcasts
	 * a connected Wi-Fi network and idles so receivers react. The channel must already exist, so a
	 * wizard step has to be started before this is called.
	 */
	private void connect() {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(BaseWizard.channelBase, info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickedFileArrivesWholeInTheReceiversOutputFolder() throws Exception {
		P.setReciever(true);
		receiver = Host.start(ForthStep.class, new Intent(app, ForthStep.class));
		// The sender is driven only after the receiver's log shows it listening on the port.
		waitFor(() -> WizardTest.logged("listening on " + P.PORT));

		Host.readyDevice();
		ActivityController<? extends Activity> second = Host.next(Host.launch());
		// Picks the sender role on the second step before moving on.
		second.get().findViewById(R.id.send_files).performClick();
		second.get().findViewById(R.id.next_button).performClick();
		ActivityController<? extends Activity> third = Host.next(second);
		connect();
		Activity sender = Host.next(third).get();
		assertTrue(sender instanceof ForthStep);
		sender.findViewById(R.id.btn_pick_file).performClick();
		// Picking a file starts a GET_CONTENT request for a result. The test answers that request
		// itself below.
		Intent pick = shadowOf(sender).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		File picked = new File(app.getCacheDir(), "photo.jpg");
		// Each byte is i*31 cut to a byte: index 1 is 31, and index 9 is 279, which wraps to 23. A
		// shortened, reordered or zero-filled copy therefore fails the array comparison.
		byte[] bytes = new byte[100000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31);
		}
		Files.write(picked.toPath(), bytes);
		shadowOf(sender).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A file URI ends up stored as its plain path before anything is sent.
		assertEquals(picked.getPath(), P.getFilePathToShare(app));

		// Both sides are awaited by their status text rather than by a fixed delay. The receiver's
		// copy in its output folder is then compared byte for byte.
		waitFor(() -> status(receiver.get()).equals(app.getString(R.string.file_received, "photo.jpg")));
		assertArrayEquals(bytes, Files.readAllBytes(new File(P.getOutputFolder(app), "photo.jpg").toPath()));
		waitFor(() -> status(sender).equals(app.getString(R.string.file_sent, "photo.jpg")));
		// Sender and receiver share one application here, so this count covers the notifications
		// of both.
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}

	@Test
	public void backAndDisconnectReturnToThirdStep() throws Exception {
		ActivityController<ThirdStep> third = connectedThirdStep();
		ActivityController<? extends Activity> forth = Host.next(third);
		forth.get().findViewById(R.id.back_button).performClick();
		assertTrue(forth.get().isFinishing());
		// Going back from the fourth step drops the step index to 2.
		assertEquals(2, BaseWizard.currentStep);
		// ThirdStep is resumed as if the user had returned to it. A fresh connected broadcast must
		// then neither leave the back flag set nor send it on to step four by itself.
		third.restart().resume();
		connect();
		assertFalse(P.isBackStep4Clicked);
		assertNull(shadowOf(third.get()).getNextStartedActivity());

		third.get().findViewById(R.id.next_button).performClick();
		forth = Host.next(third);
		forth.get().findViewById(R.id.btn_disconnect).performClick();
		assertTrue(forth.get().isFinishing());
		// After the disconnect button, resuming ThirdStep must clear the disconnect flag and log a
		// successful group removal.
		third.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ThirdStep.isDisconnectFromForthStep);
		assertTrue(WizardTest.logged("manager.removeGroup : OK"));
	}

	@Test
	public void unresolvableUriOrNoGroupOwnerSendsNothing() {
		P.setReciever(false);
		ForthStep sender = Host.start(ForthStep.class, new Intent(app, ForthStep.class)).get();
		// A host address is set, so an unreadable URI is the only cause left for the failure.
		P.setHostAdress("127.0.0.1");
		sender.findViewById(R.id.btn_pick_file).performClick();
		Intent pick = shadowOf(sender).getNextStartedActivityForResult().intent;
		// No content provider answers this URI, so the file can't be read and no path is stored to
		// share.
		shadowOf(sender).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.nothing/files/1")));
		assertEquals(app.getString(R.string.file_not_readable), status(sender));
		assertNull(P.getFilePathToShare(app));

		// With the host address cleared, even a file URI gives the no-group-owner status. The
		// named file was never written.
		P.setHostAdress(null);
		sender.findViewById(R.id.btn_pick_file).performClick();
		shadowOf(sender).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "a.txt"))));
		assertEquals(app.getString(R.string.no_group_owner), status(sender));
	}
}
