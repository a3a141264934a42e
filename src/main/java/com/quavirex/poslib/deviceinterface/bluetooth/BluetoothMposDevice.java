package com.quavirex.poslib.deviceinterface.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.Device;
import com.quavirex.poslib.deviceinterface.DeviceState;
import com.quavirex.poslib.deviceinterface.EmvCardReader;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * BluetoothMposDevice serves as base class for all bluetooth mpos devices. In order to process EMV transaction
 * via bluetooth, a user needs to extend this class and also implement/override the
 * {@link BluetoothMposDevice#beginEMVTransaction(BluetoothDevice, long, long, EmvTransactionType, Device.EmvCallback)} method.
 * The transaction is started once a bluetooth device is available.
 */
public abstract class BluetoothMposDevice implements Device {

    /**
     * SharedPreferences keys. Changing them means a device saved earlier is no longer found.
     */
    public static final String ATTACHED_BLUETOOTH_DEVICE = "attached+bluetooth_device";
    public static final String ATTACHED_BLUETOOTH_DEVICE_NAME = "attached+bluetooth_device_name";
    private BluetoothDevice bluetoothDevice;
    private Activity activity;
    private SharedPreferences preferences;

    /**
     * The constructor reads preferences, so a device saved earlier is reused without showing the
     * selector.
     */
    public BluetoothMposDevice(Activity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        loadAttachedBluetoothDevice();
    }

    @Override
    public void startEmvTransaction(long amount, long additionalAmount, EmvTransactionType transactionType, EmvCallback callback) {
        // When a device is remembered, the transaction starts at once. Otherwise the selector is
        // shown and the transaction begins once the user picks a device.
        if (bluetoothDevice != null) {
            beginEMVTransaction(bluetoothDevice, amount, additionalAmount, transactionType, callback);
        } else {
            BTSelectorDialog btSelectorDialog = new BTSelectorDialog();
            btSelectorDialog.setAllowedDeviceNames(allowedDevices());
            // subscribeOn affects only the subscription. The device is delivered on whichever
            // thread calls the emitter, which is the UI thread for a list click.
            btSelectorDialog.getBluetoothDevice().subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<BluetoothDevice>() {
                        @Override
                        public void accept(BluetoothDevice bluetoothDevice) throws Exception {
                            // The device is saved first, so later transactions skip the dialog.
                            setBluetoothDevice(bluetoothDevice);
                            beginEMVTransaction(bluetoothDevice, amount, additionalAmount, transactionType, callback);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Cancelling in the dialog arrives here as FAILED with the cancel
                            // message.
                            callback.onNotifyEmvStatus(new Status(DeviceState.FAILED, throwable.getLocalizedMessage()));
                            // Clears only the in-memory device. The saved address stays in
                            // preferences and comes back on the next loadAttachedBluetoothDevice.
                            bluetoothDevice = null;
                        }
                    });

            btSelectorDialog.show(activity.getFragmentManager(), btSelectorDialog.getClass().getSimpleName());
        }
    }

    /**
     * override this method to begin your emv transaction by connecting to bluetooth socket
     */
    protected abstract void beginEMVTransaction(
            @Nullable BluetoothDevice bluetoothDevice, long amount,
            long additionalAmount,
            EmvTransactionType transactionType,
            EmvCallback callback);

    /**
     * Override this to return the filtered list of allowed bluetooth devices for your implementation
     * if this returns null then all bluetooth devices are listed.
     */
    public abstract List<String> allowedDevices();

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * A null argument is ignored, so this cannot clear the device; use
     * removeAttachedBluetoothDevice for that.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            this.bluetoothDevice = bluetoothDevice;
            saveAttachedBluetoothDevice();
        }
    }

    /**
     * loads previously saved bluetooth device from shared preferences if it exists.
     */
    public void loadAttachedBluetoothDevice() {
        // def is not a valid address, so a missing or malformed value leaves bluetoothDevice
        // unchanged. checkBluetoothAddress accepts only the upper-case "00:11:22:AA:BB:CC" form.
        if (preferences.contains(ATTACHED_BLUETOOTH_DEVICE)) {
            String def = "---------";
            String btAddress = preferences.getString(ATTACHED_BLUETOOTH_DEVICE, def);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!btAddress.equals(def) && BluetoothAdapter.checkBluetoothAddress(btAddress)) {
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(btAddress);
            }
        }
    }

    public void removeAttachedBluetoothDevice() {
        preferences.edit()
                .remove(ATTACHED_BLUETOOTH_DEVICE)
                .remove(ATTACHED_BLUETOOTH_DEVICE_NAME)
                .apply();
        bluetoothDevice = null;
    }

    /**
     * The name is stored alongside the address, but only the address is read back when loading.
     */
    public void saveAttachedBluetoothDevice() {
        if (bluetoothDevice != null) {
            preferences.edit()
                    .putString(ATTACHED_BLUETOOTH_DEVICE, bluetoothDevice.getAddress())
                    .putString(ATTACHED_BLUETOOTH_DEVICE_NAME, bluetoothDevice.getName())
                    .apply();
        }
    }
}
