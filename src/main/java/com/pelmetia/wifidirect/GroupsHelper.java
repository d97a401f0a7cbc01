/*
 * Wraps a WifiP2pManager taken from the context. createGroupForReceiver forms a new group on a
 * fresh channel and hands that channel back, while deleteGroups reaches the platform's hidden
 * persistent-group calls through reflection and deletes each remembered group inside the callback.
 * The results of every request are only logged and are never reported to the caller.
 */
package com.pelmetia.wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Creates the receiver's Wi-Fi P2P group, and removes the groups that the platform remembers
 * (persistent groups) through its hidden calls.
 */
public class GroupsHelper {

	private final Context context;
	private final boolean isVerbose;
	private final WifiP2pManager manager;

	public GroupsHelper(Context context, boolean isVerbose) {
		this.context = context;
		this.isVerbose = isVerbose;
		this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
	}

	/** @return the channel that the group was created on */
	public Channel createGroupForReceiver() {
		// Each call opens its own channel on the main looper, so the callbacks arrive on the main
		// thread.
		Channel channel = manager.initialize(context, context.getMainLooper(), null);
		manager.createGroup(channel, logging("createGroup"));
		return channel;
	}

	/** Asks for the remembered groups and deletes each one. */
	public void deleteGroups() {
		try {
			final Channel channel = manager.initialize(context, context.getMainLooper(), null);
			Class<?> listenerClass = Class.forName("android.net.wifi.p2p.WifiP2pManager$PersistentGroupInfoListener");
			final Method delete = WifiP2pManager.class.getMethod("deletePersistentGroup", Channel.class, int.class, ActionListener.class);
			// The listener type is hidden, so a dynamic proxy implements it; calls to any other
			// method just return null.
			Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
					(proxy, method, args) -> {
						if (!method.getName().equals("onPersistentGroupInfoAvailable")) {
							return null;
						}
						try {
							Collection<?> groups = (Collection<?>) args[0].getClass().getMethod("getGroupList").invoke(args[0]);
							for (Object group : groups) {
								WifiP2pGroup p2pGroup = (WifiP2pGroup) group;
								if (isVerbose) {
									Log.d(P.TAG, "deleting group " + p2pGroup.getNetworkName());
								}
								// Uses the same channel that asked for the list; failures come
								// back only through the logging listener.
								delete.invoke(manager, channel, p2pGroup.getNetworkId(), logging("deletePersistentGroup"));
							}
						} catch (Exception e) {
							Log.e(P.TAG, "deletePersistentGroup failed: " + e, e);
						}
						return null;
					});
			WifiP2pManager.class.getMethod("requestPersistentGroupInfo", Channel.class, listenerClass)
					.invoke(manager, channel, listener);
		} catch (Exception e) {
			// A missing hidden class or method ends up here, so the call logs the error and
			// returns without deleting anything.
			Log.e(P.TAG, "deleteGroups failed: " + e, e);
		}
	}

	private static ActionListener logging(final String call) {
		return new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(P.TAG, call + " : OK");
			}

			@Override
			public void onFailure(int reason) {
				Log.w(P.TAG, call + " failed: " + reason);
			}
		};
	}
}
