/*
 * A dialog that lists bonded and newly discovered Bluetooth devices, filtered by name, and passes
 * the device the user taps to whoever subscribed to getBluetoothDevice. Subscribing stores the Rx
 * emitter through accept. A tap emits the device, completes the stream and closes the dialog,
 * while Cancel sends an error instead. onCreateView checks Bluetooth first: with no adapter it
 * shows an alert, when Bluetooth is off it asks to turn it on and runs init from onActivityResult,
 * and otherwise it runs init directly. A receiver registered in onStart and removed in onDestroy
 * adds discovered devices to discoveredDevices, the list that also backs the on-screen adapter.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavirex.poslib.device.R;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * BTSelectorDialog is a modal-dialog for allowing users';
 *
 * <ol>
 * <li> select the Bluetooth device for the transactions, </li>
 * <li> allow for adding of new devices etc. </li>
 * </ol>
 * <br/>
 * The dialog allows for filtering of the discovered and/or paired devices
 */
public class BTSelectorDialog extends DialogFragment implements Consumer<Emitter<BluetoothDevice>> {

    public static final String EXTRA_DEVICE = "extra_device";
    /**
     * This code is matched in onRequestPermissionsResult to recognise the location-permission
     * request made in init.
     */
    public static final int PERMISSION_REQUEST_CODE = 134;
    ListView deviceList;
	ProgressBar progressBar;
    /**
     * The list adapter holds this same list object, so items added here appear after
     * notifyDataSetChanged. Entries keep insertion order, and the contains check in
     * addAllowedDevices stops duplicates.
     */
    List<BluetoothDevice> discoveredDevices;
    Button btnAddDevice;
    /**
     * The list that contains the terms that we'll use to get the exact device from the device list
     */
    List<String> allowedDeviceNames;
    BluetoothSelectorAdapter adapter;
    BluetoothAdapter bluetoothAdapter;
    /**
     * The most recent tap is kept here so getBtDevice can still return it after the dialog is
     * dismissed.
     */
    private BluetoothDevice btDevice;
    /**
     * This stays null until someone subscribes to getBluetoothDevice. Until then, taps and Cancel
     * reach no subscriber.
     */
    private Emitter<BluetoothDevice> bluetoothDeviceEmitter;

    public BTSelectorDialog() {
    }


    /**
     * Every subscription passes its emitter to accept and overwrites the previous one, so only the
     * latest subscriber receives the selection or the error.
     */
    public Observable<BluetoothDevice> getBluetoothDevice() {
        return Observable.create(new ObservableOnSubscribe<BluetoothDevice>() {
            @Override
            public void subscribe(ObservableEmitter<BluetoothDevice> e) throws Exception {
                accept(e);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_bluetooth_selector_dialog, container);
        deviceList = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        btnAddDevice = view.findViewById(R.id.btn_add_new_device);
        btnAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewBluetoothDevice(btnAddDevice);
            }
        });
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscriber's onError receives this message. The dialog is dismissed whether
                // or not anyone is subscribed.
                if (bluetoothDeviceEmitter != null) {
                    bluetoothDeviceEmitter.onError(new RuntimeException("Transaction Cancelled By User"));
                }
                dismiss();
            }
        });

        discoveredDevices = new ArrayList<>();
        // getDefaultAdapter returns null on hardware without Bluetooth, which leads to the alert
        // branch below.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Device is not bluetooth enabled")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dismiss();
                        }
                    })
                    .show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request code 100 is the one onActivityResult checks for. init runs only after
            // the user agrees to turn Bluetooth on.
            startActivityForResult(enableBT, 100);
        } else {
            init();
        }
        getDialog().setTitle(R.string.title_activity_bluetooth_selector_dialog);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user refuses to turn Bluetooth on, the host activity's result is set to canceled
        // and the dialog closes. The emitter gets no event on this path.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                init();
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                dismiss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If coarse location is refused, the Add device button is hidden, so discovery is
            // never started from this dialog.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                btnAddDevice.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        if (getActivity() != null) {
            // This registration is matched by unregisterReceiver in onDestroy.
            getActivity().registerReceiver(receiver, filter); // Don't forget to unregister during onDestroy
        }
    }

    /**
     * The permission request is asynchronous, so the bonded devices are listed and the click
     * handler is attached right away, whatever the user answers.
     */
    void init() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_CODE);
        }

        // Bonded devices go through the same name filter as discovered ones before they reach the
        // list.
        addAllowedDevices(bluetoothAdapter.getBondedDevices());
        adapter = new BluetoothSelectorAdapter(getActivity(), discoveredDevices);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any discovery started by Add device is stopped before the device is handed over
                // and the dialog closes.
                bluetoothAdapter.cancelDiscovery();
                btDevice = discoveredDevices.get(position);
                // onNext followed by onComplete means each dialog delivers exactly one device. As
                // with Cancel, no subscriber may have handed over an emitter yet.
                if (bluetoothDeviceEmitter != null) {
                    bluetoothDeviceEmitter.onNext(btDevice);
                    bluetoothDeviceEmitter.onComplete();
                }
                dismiss();
            }
        });
    }

    /**
     * Starts discovery and locks the list and the button for ten seconds, then unlocks them and
     * cancels discovery. The v parameter is not read.
     */
    public void addNewBluetoothDevice(View v) {
        progressBar.setVisibility(View.VISIBLE);
        // An adapter that is already discovering is left alone rather than started again.
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }
        // The list stays disabled until the receiver gets any broadcast or the ten-second timer
        // ends, whichever comes first.
        deviceList.setEnabled(false);
        btnAddDevice.setVisibility(View.INVISIBLE);
        // TODO the thread doesn't get killed
        new Thread() {
            @Override
            public void run() {
                try {
                    // 10 * 1000 = 10000 ms, which is ten seconds.
                    sleep(10*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The fragment may be detached by now, so the UI is restored only while an
                // activity is still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deviceList.setEnabled(true);
                            btnAddDevice.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // Discovery is cancelled after the delay even when the UI was not restored.
                bluetoothAdapter.cancelDiscovery();
            }
        }.start();
    }

    /**
     * Passing null lists every device. Otherwise a device is kept when its name contains any of
     * these terms, ignoring case.
     */
    public void setAllowedDeviceNames(List<String> allowedDeviceNames) {
        this.allowedDeviceNames = allowedDeviceNames;
    }

    private String getAllowedDevicePattern() {
        StringBuilder sb = new StringBuilder();
        for (String item : allowedDeviceNames) {
            sb.append("|");
            sb.append(item);
        }
        sb.deleteCharAt(0);
        return sb.toString();
    }

    private void addAllowedDevice(BluetoothDevice... devices) {
        addAllowedDevices(Arrays.asList(devices));
    }

    /**
     * Devices already in the list are skipped. With a filter set, a device without a name never
     * matches. For example, the term "reader" matches a device named "Card-READER-7".
     */
    private void addAllowedDevices(Collection<BluetoothDevice> devices) {
        for (BluetoothDevice device : devices) {
            if (!discoveredDevices.contains(device)) {
                if (allowedDeviceNames != null) {
                    for (String name : allowedDeviceNames) {
                        if (device != null && device.getName() != null && device.getName().toLowerCase().contains(name.toLowerCase())) {
                            discoveredDevices.add(device);
                            // Stopping at the first matching term keeps a device that matches
                            // several terms from being added more than once.
                            break;
                        }
                    }
                } else {
                    // allow all devices
                    discoveredDevices.add(device);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // This removes the receiver registered in onStart, while an activity is still
            // attached.
            getActivity().unregisterReceiver(receiver);
        }
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    @Override
    public void accept(Emitter<BluetoothDevice> bluetoothDeviceEmitter) throws Exception {
        this.bluetoothDeviceEmitter = bluetoothDeviceEmitter;
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // A found device goes through the name filter and the list is refreshed. The list is
        // re-enabled for any broadcast, even when the device was filtered out.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addAllowedDevice(device);
                adapter.notifyDataSetChanged();
            }
            // Re-enable the device list
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceList.setEnabled(true);
                }
            });
        }
    };

    /**
     * Shows the shared device list, with each row's id equal to its position.
     */
    class BluetoothSelectorAdapter extends BaseAdapter {

        Activity context;

        List<BluetoothDevice> bluetoothDevices;

        BluetoothSelectorAdapter(Activity context, List<BluetoothDevice> bluetoothDevices) {
            this.bluetoothDevices = bluetoothDevices;
            this.context = context;
        }

        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call and filled with the device's name and hardware
            // address.
            convertView = inflater.inflate(R.layout.bluetooth_selector_item, null);

            TextView nameView = convertView.findViewById(R.id.bluetooth_selector_name_txt);
            nameView.setText(bluetoothDevices.get(position).getName());
            TextView addressView = convertView.findViewById(R.id.bluetooth_selector_address_txt);
            addressView.setText(bluetoothDevices.get(position).getAddress());

            return convertView;
        }
    }
}
