/*
 * Second wizard screen, where the user picks whether this device sends or receives files before
 * going on. On creation it checks location, Bluetooth and the coarse-location permission; the
 * location and Bluetooth checks may show a dialog that leads to system settings. Each radio
 * handler passes the choice to P.setReciever, and the receive choice also creates a receiver
 * group. Each handler then calls GroupsHelper.deleteGroups when a reflection probe finds
 * requestPersistentGroupInfo, and shows toasts asking the user to delete groups when it does not.
 * The Next button combines isRadioSelectedFlag, which the radio handlers set, with the permission
 * and location checks to decide when callNextAct runs.
 */
package com.pelmetia.wifidirect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

/**
 * Second step Activity - this is the main screen.
 */

public class SecondStep extends BaseWizard{

    /**
     * Checks if BT is not enabled, if so - ask user to turn it on
     * @return always false
     */
    private boolean checkAndHandleBluetoothNotEnabled() {
        // The application context is used only for strings; the dialog itself is built on the
        // activity, which AlertDialog needs.
        Context context = getApplicationContext();
        boolean isBluetoothOn = false;
        BluetoothAdapter mBluetoothAdapter = null;
        try {
            // Any exception here is swallowed and leaves the adapter null, which skips the dialog
            // just as on a device without Bluetooth.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {}
        if (mBluetoothAdapter != null) {  // Might be null if device does not have BT capabilities (tablet)
            isBluetoothOn = mBluetoothAdapter.isEnabled();
            if (!isBluetoothOn) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SecondStep.this);
                alertDialog.setTitle(context.getResources().getString(R.string.bt_not_enabled));
                alertDialog.setMessage(context.getResources().getString(R.string.explain_the_need_for_bt));
                alertDialog.setPositiveButton(context.getResources().getString(R.string.open_bt_settings),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The catch covers devices where the Bluetooth settings screen
                                    // cannot be started; the user is told to enable Bluetooth
                                    // manually.
                                    startActivityForResult(new Intent(
                                            Settings.ACTION_BLUETOOTH_SETTINGS), 0);
                                } catch(Exception e) {
                                    Log.e("WifiDirect", "ACTION_BLUETOOTH_SETTINGS failed: " + e.getMessage());
                                    Toast.makeText(getApplicationContext(), "Enable Bluetooth manually (failed to open)", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("WifiDirect", "cancel clicked, doing nothing");
                    }
                });
                // Showing Alert Message
                alertDialog.show();

            }
        }
        return false;
    }


    /**
     * Checks if location (GPS) is enabled, if not - ask user to turn it on.
     * Bypassed in TV mode.
     */
    private boolean checkAndHandleLocationNotEnabled() {
        Log.i("WifiDirect", "===checkAndHandleLocationNotEnabled===");
        Context context = getApplicationContext();

        // Returning true before LocationManager is touched lets the Next button go ahead on TV
        // without a location prompt.
        if (GeneralUtils.isTvMode(context)) {
            Log.i("WifiDirect", "TV Mode detected, bypassing location check.");
            return true; // TV doesn't have GPS, so we pretend it's fine.
        }

        boolean isGPSOn = false;
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only the GPS provider is checked, so a device with network location alone still
            // counts as off and gets the dialog.
            isGPSOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception e) {
            // A failure here leaves isGPSOn false, so the dialog is shown.
            Log.w("WifiDirect", "LocationManager isProviderEnabled issue", e);
        }
        if (!isGPSOn) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SecondStep.this);

            // Setting Dialog Title
            alertDialog.setTitle(context.getResources().getString(R.string.coarse_location_not_enabled));

            // Setting Dialog Message
            alertDialog.setMessage(context.getResources().getString(R.string.explain_the_need_for_coarse_location));

            // On pressing Settings button
            alertDialog.setPositiveButton(context.getResources().getString(R.string.open_location_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

                        }
                    });

            // on pressing cancel button
            alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i("WifiDirect", "cancel clicked, doing nothing");
                }
            });

            // Showing Alert Message
            alertDialog.show();

        }
        // The value was read before the dialog appeared, so turning location on in settings does
        // not change this call's result; the user must press Next again.
        return isGPSOn;
    }

    private boolean isRequestPestitentInfoMethodExists() {
        try {
            // The method is looked up by reflection with exact Channel and
            // PersistentGroupInfoListener parameter types, so the probe succeeds only when the
            // device's framework class has that signature.
            Class.forName("android.net.wifi.p2p.WifiP2pManager").getMethod("requestPersistentGroupInfo",
                    Class.forName("android.net.wifi.p2p.WifiP2pManager$Channel"),
                    Class.forName("android.net.wifi.p2p.WifiP2pManager$PersistentGroupInfoListener"));

            Log.i("WifiDirect", "isRequestPestitentInfo Method Exists");
            return true;
        } catch (ClassNotFoundException e) {
            Log.e("WifiDirect", "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("WifiDirect", "NoSuchMethodException: " + e.getMessage());
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_step);

        // Initialize the navigation buttons
        initNavButtons();

        // Log step 2 view event
        logEvent("step_2_view", null);

        // The results are ignored here; the location check runs again when Next is pressed.
        checkAndHandleLocationNotEnabled();
        checkAndHandleBluetoothNotEnabled();
        // for later SDK versions we must supply coarse permission
        checkForPermissionsMAndAboveCoarseLocation();

        final Button next = findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The flag is set by either radio handler on any click. Until then, Next only
                // shows a toast.
                if (isRadioSelectedFlag == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_sender), Toast.LENGTH_LONG).show();
                } else {
                    // A false permission result leads straight to the next step. Otherwise the
                    // location check must also pass, and that check returns true at once in TV
                    // mode.
                    if (checkForPermissionsMAndAboveCoarseLocation() == false) {
                        callNextAct(true);

                    } else {
                        // at this point if GPS is on, callNextAct as well
                        if (checkAndHandleLocationNotEnabled() == true) {
                            callNextAct(true);
                        }

                    }

                }

                // This check runs on every click, whether or not a role was selected, and can show
                // the Bluetooth dialog.
                if (checkAndHandleBluetoothNotEnabled() == true) {
                    callNextAct(true);
                }

            }
        });

        final RadioButton rb_send = findViewById(R.id.send_files);
        rb_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((RadioButton) v).isChecked();

                // The flag is set even when the click leaves the button unchecked.
                isRadioSelectedFlag = true;
                if (checked) {
                    P.setReciever(false);
                    Log.d("WifiDirect", "sendRadio on (send files), setting as sender");
                }

                // delete group only if requestPersistent Method exists
                if (isRequestPestitentInfoMethodExists()) {
                    GroupsHelper groupsHelper = new GroupsHelper(getApplicationContext(), false);
                    groupsHelper.deleteGroups();
                } else {
                    // condition the user to delete manually
                    Log.w("WifiDirect", "requestPersistentGroupInfo does not exits in SDK");
                    // The two long toasts are queued and shown one after the other.
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_group1), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_group2), Toast.LENGTH_LONG).show();

                }


            }
        });

        final RadioButton rb_recieve = findViewById(R.id.recieve_files);
        rb_recieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((RadioButton) v).isChecked();

                isRadioSelectedFlag = true;
                if (checked) {
                    Log.d("WifiDirect", "recieveRadio on (recieve files), setting as reciever");
                    P.setReciever(true);

                    GroupsHelper groupsHelper = new GroupsHelper(getApplicationContext(), false);
                    // The channel returned for the new receiver group is stored in channelBase.
                    // This happens before the group-deletion step below runs in the same click.
                    channelBase = groupsHelper.createGroupForReceiver();
                }


                // delete group only if requestPersistent Method exists
                if (isRequestPestitentInfoMethodExists()) {
                    GroupsHelper groupsHelper = new GroupsHelper(getApplicationContext(), false);
                    groupsHelper.deleteGroups();
                } else {
                    // condition the user to delete manually
                    Log.w("WifiDirect", "requestPersistentGroupInfo does not exits in SDK");
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_group1), Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), getString(R.string.delete_group2), Toast.LENGTH_LONG).show();

                }

            }
        });

    }

}
