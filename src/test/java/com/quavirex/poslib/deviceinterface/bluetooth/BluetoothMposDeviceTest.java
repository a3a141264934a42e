/*
 * Covers how BluetoothMposDevice, through SimulatedMposDevice, picks a terminal when none is
 * remembered: an EMV start opens the selector, a tap saves the address and begins, and cancel
 * reports FAILED. It also checks that a saved address is read back and can be forgotten. setUp
 * bonds the terminal and a headset, and the device, idle and awaitSubscriber helpers come from
 * BTSelectorDialogTest.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import static com.quavirex.poslib.deviceinterface.bluetooth.BTSelectorDialogTest.awaitSubscriber;
import static com.quavirex.poslib.deviceinterface.bluetooth.BTSelectorDialogTest.device;
import static com.quavirex.poslib.deviceinterface.bluetooth.BTSelectorDialogTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.device.R;
import com.quavirex.poslib.deviceinterface.CompositeInteractor;
import com.quavirex.poslib.deviceinterface.DeviceState;
import com.quavirex.poslib.deviceinterface.EmvCardReader;
import com.quavirex.poslib.stubs.SimulatedMposDevice;

import io.reactivex.subscribers.TestSubscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A remembered device beginning at once is CompositeInteractorTest's EMV test.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMposDeviceTest {

    private final BluetoothDevice terminal = device("00:11:22:33:44:55", "MyMPOS-01");
    private Activity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
        shadowOf(bluetoothAdapter).setBondedDevices(new HashSet<>(Arrays.asList(terminal, device("00:11:22:33:44:66", "Headset"))));
    }

    /**
     * The returned stream is never subscribed, yet after idle() the selector is found under the
     * tag BTSelectorDialog; waiting for its emitter makes sure a later tap or cancel reaches the
     * device.
     */
    private BTSelectorDialog startWithoutARememberedDevice(CompositeInteractor interactor) throws Exception {
        interactor.startEmvTransaction(1500, 0, EmvTransactionType.PURCHASE);
        idle();
        BTSelectorDialog dialog = (BTSelectorDialog) activity.getFragmentManager().findFragmentByTag("BTSelectorDialog");
        awaitSubscriber(dialog);
        return dialog;
    }

    @Test
    public void withoutARememberedDeviceTheSelectorPicksRemembersAndBegins() throws Exception {
        CompositeInteractor interactor = CompositeInteractor.getInstance(new SimulatedMposDevice(activity));
        TestSubscriber<EmvCardReader.Status> statuses = interactor.observeStatus().test();
        ListView list = startWithoutARememberedDevice(interactor).getDialog().findViewById(android.R.id.list);
        // Only the terminal passes the simulated device's mpos filter; the headset is left out.
        assertEquals(1, list.getAdapter().getCount());

        // The tap saves the address under ATTACHED_BLUETOOTH_DEVICE and begins the transaction,
        // whose first status is INSERT_CARD.
        list.performItemClick(null, 0, 0);
        idle();

        assertEquals("00:11:22:33:44:55", preferences.getString(BluetoothMposDevice.ATTACHED_BLUETOOTH_DEVICE, null));
        assertEquals(DeviceState.INSERT_CARD, statuses.values().get(0).getState());
    }

    @Test
    public void cancelInTheSelectorReportsFailed() throws Exception {
        CompositeInteractor interactor = CompositeInteractor.getInstance(new SimulatedMposDevice(activity));
        TestSubscriber<EmvCardReader.Status> statuses = interactor.observeStatus().test();

        // Cancel gives, as the first status, FAILED carrying the dialog's cancel message.
        startWithoutARememberedDevice(interactor).getDialog().findViewById(R.id.btn_cancel).performClick();
        idle();

        EmvCardReader.Status status = statuses.values().get(0);
        assertEquals(DeviceState.FAILED, status.getState());
        assertEquals("Transaction Cancelled By User", status.getMessage());
    }

    @Test
    public void aMalformedSavedAddressLeavesNoDeviceAndRemoveForgetsTheSavedOne() {
        // Lower-case hex digits make this an invalid address for Android, which accepts only
        // upper-case ones, so the device built next has no Bluetooth device rather than failing.
        preferences.edit().putString(BluetoothMposDevice.ATTACHED_BLUETOOTH_DEVICE, "00:11:22:aa:bb:cc").commit();
        assertNull(new SimulatedMposDevice(activity).getBluetoothDevice());

        preferences.edit().putString(BluetoothMposDevice.ATTACHED_BLUETOOTH_DEVICE, "00:11:22:33:44:55").commit();
        SimulatedMposDevice device = new SimulatedMposDevice(activity);
        assertEquals("00:11:22:33:44:55", device.getBluetoothDevice().getAddress());
        // Removing clears both the device's own reference and the saved preference key.
        device.removeAttachedBluetoothDevice();

        assertNull(device.getBluetoothDevice());
        assertFalse(preferences.contains(BluetoothMposDevice.ATTACHED_BLUETOOTH_DEVICE));
    }
}
