/*
 * Moves one file per connection from the sender to the group owner over TCP on P.PORT. On the
 * receiving side, onCreate starts a background loop that accepts connections until onDestroy
 * closes the server socket. On the sending side, onActivityResult turns the picked Uri into a path
 * and sends it on its own thread. Each stream is the name written by writeUTF followed by the raw
 * bytes, and results reach the status text through runOnUiThread.
 */
package com.pelmetia.wifidirect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The wizard's fourth step (step 3). The receiver, the group owner, listens on P.PORT while the step
 * is open and keeps each file it gets in the output folder. The sender picks a file and sends its
 * name and bytes to the group owner.
 */
public class ForthStep extends BaseWizard {

	private static final String TAG = "WifiDirect";
	private static final int PICK_FILE = 1;

	private TextView status;
	/**
	 * Written by the receive thread and closed by onDestroy on the main thread, hence volatile.
	 */
	private volatile ServerSocket serverSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forth_step);
		initNavButtons();
		logEvent("step_4_view", null);
		status = findViewById(R.id.transfer_status);

		findViewById(R.id.btn_disconnect).setOnClickListener(v -> {
			ThirdStep.isDisconnectFromForthStep = true;
			callNextAct(false);
		});
		View pickFile = findViewById(R.id.btn_pick_file);
		if (P.isReciever()) {
			pickFile.setVisibility(View.GONE);
			status.setText(R.string.waiting_for_files);
			new Thread(this::receiveFiles).start();
		} else {
			pickFile.setOnClickListener(v -> startActivityForResult(
					new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE));
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super, which finishes this step through callNextAct(false).
		P.isBackStep4Clicked = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (serverSocket != null) {
				// Closing it makes the blocked accept throw, which ends the receive loop.
				serverSocket.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "closing the server socket failed", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null) {
			return;
		}
		final String path = GeneralUtils.getFilePathFromContentUri(this, data.getData());
		final String host = P.getHostAdress();
		if (path == null) {
			status.setText(R.string.file_not_readable);
		} else if (host == null) {
			status.setText(R.string.no_group_owner);
		} else {
			P.setFilePathToShare(path, this);
			status.setText(getString(R.string.sending, GeneralUtils.getFileNameFromFilePath(path)));
			new Thread(() -> sendFile(host, path)).start();
		}
	}

	private void sendFile(String host, String path) {
		String name = GeneralUtils.getFileNameFromFilePath(path);
		try (Socket socket = new Socket(); InputStream in = new FileInputStream(path)) {
			// Fails with an IOException if the owner does not accept within 10000 ms.
			socket.connect(new InetSocketAddress(host, P.PORT), 10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(name);
			// No length is sent: the receiver reads until end of stream, which comes when
			// try-with-resources closes the socket.
			copy(in, out);
			out.flush();
			Log.i(TAG, "sent " + path + " to " + host);
			runOnUiThread(() -> status.setText(getString(R.string.file_sent, name)));
		} catch (IOException e) {
			Log.e(TAG, "sending " + path + " failed", e);
			runOnUiThread(() -> status.setText(getString(R.string.send_failed, name)));
		}
	}

	/** Runs off the main thread until the step closes the server socket. */
	private void receiveFiles() {
		try (ServerSocket server = new ServerSocket()) {
			// Set before bind so the port can be bound again right after an earlier socket on it
			// was closed.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(P.PORT));
			serverSocket = server;
			// onDestroy may have run while serverSocket was still null and so could not close it;
			// returning here closes the socket through try-with-resources.
			if (isDestroyed()) {
				return;
			}
			Log.i(TAG, "listening on " + P.PORT);
			while (true) {
				try (Socket client = server.accept()) {
					DataInputStream in = new DataInputStream(client.getInputStream());
					// Only the last path segment of the sent name is kept, so "/a/b.mp4" lands as
					// "b.mp4" in the output folder, overwriting any file of that name.
					final String name = GeneralUtils.getFileNameFromFilePath(in.readUTF());
					File folder = new File(P.getOutputFolder(this));
					folder.mkdirs();
					try (OutputStream out = new FileOutputStream(new File(folder, name))) {
						copy(in, out);
					}
					runOnUiThread(() -> onFileReceived(name));
				} catch (IOException e) {
					// A closed server means onDestroy ran, so the error is rethrown to leave the
					// loop; any other failure loses only that file, and the next sender is
					// accepted.
					if (server.isClosed()) {
						throw e;
					}
					Log.e(TAG, "receiving a file failed", e);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "stopped listening: " + e.getMessage());
		}
	}

	private void onFileReceived(String name) {
		status.setText(getString(R.string.file_received, name));
		if (P.isShowNotitication(this)) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel("received_files",
					getString(R.string.received_files_title), NotificationManager.IMPORTANCE_DEFAULT));
			// The id is the name's hash, so a second file with the same name replaces the earlier
			// notification rather than adding one.
			notificationManager.notify(name.hashCode(), new Notification.Builder(this, "received_files")
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setContentTitle(getString(R.string.file_received, name))
					.build());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		// read returns -1 only at end of stream; a short read writes just the bytes it got.
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
