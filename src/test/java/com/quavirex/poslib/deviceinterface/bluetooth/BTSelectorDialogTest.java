/*
 * Exercises BTSelectorDialog as a fragment of a Robolectric Activity with a shadow adapter. It
 * covers which bonded devices the dialog lists under a name filter, how a tap or cancel reaches
 * the subscriber of getBluetoothDevice(), discovery, and the disabled-adapter, denied-permission
 * and no-Bluetooth paths. show() fills the adapter, sets the filter, commits the dialog and drains
 * the main looper. Tests that tap or cancel subscribe on an io thread and wait in awaitSubscriber
 * until the dialog stores the emitter, then wait up to 5 seconds for the result.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavirex.poslib.device.R;

import io.reactivex.Emitter;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BTSelectorDialogTest {

    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice terminal = device("00:11:22:33:44:55", "MyMPOS-01");
    private final BluetoothDevice headset = device("00:11:22:33:44:66", "Headset");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
    }

    /**
     * Package-private and static so BluetoothMposDeviceTest can import it; a null name is allowed,
     * and such a device is listed only when no filter is set.
     */
    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BTSelectorDialog show(List<String> allowedNames, BluetoothDevice... paired) {
        shadowOf(bluetoothAdapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        BTSelectorDialog dialog = new BTSelectorDialog();
        dialog.setAllowedDeviceNames(allowedNames);
        dialog.show(activity.getFragmentManager(), "selector");
        // Without this the show transaction is only queued, and getDialog() would still be null
        // when list() reads it.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return dialog;
    }

    private static ListView list(BTSelectorDialog dialog) {
        return dialog.getDialog().findViewById(android.R.id.list);
    }

    /**
     * getBluetoothDevice() hands its emitter over on the subscribing thread; a tap needs it stored.
     */
    static void awaitSubscriber(BTSelectorDialog dialog) throws Exception {
        Field emitter = BTSelectorDialog.class.getDeclaredField("bluetoothDeviceEmitter");
        emitter.setAccessible(true);
        // Polls up to 500 times, 10 ms apart, so about 5 seconds; if the field stays null it
        // returns quietly and the test fails later at its own assertion.
        for (int i = 0; i < 500 && emitter.get(dialog) == null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void listsPairedDevicesWhoseNameContainsAnAllowedTermOnce() {
        BluetoothDevice nameless = device("00:11:22:33:44:77", null);
        // The terms are lower-case yet match MyMPOS-01, so matching ignores case; that device
        // contains both terms but is listed once, the headset contains neither, and the nameless
        // device cannot match.
        ListView list = list(show(Arrays.asList("mpos", "my"), terminal, headset, nameless));

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(terminal, list.getAdapter().getItem(0));
        // The row shows the device name and address in two text views of the library's layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MyMPOS-01", ((TextView) row.findViewById(R.id.bluetooth_selector_name_txt)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.bluetooth_selector_address_txt)).getText().toString());
    }

    @Test
    public void withoutAFilterListsEveryPairedDevice() {
        // A null filter lists all three bonded devices, the nameless one included.
        assertEquals(3, list(show(null, terminal, headset, device("00:11:22:33:44:77", null))).getAdapter().getCount());
    }

    @Test
    public void aTapHandsTheDeviceToTheSubscriber() throws Exception {
        BTSelectorDialog dialog = show(null, terminal);
        // subscribeOn(Schedulers.io()) runs the subscription off the main thread, where the tap
        // below is performed.
        TestObserver<BluetoothDevice> picked = dialog.getBluetoothDevice().subscribeOn(Schedulers.io()).test();
        awaitSubscriber(dialog);

        list(dialog).performItemClick(null, 0, 0);

        // assertResult needs exactly this device followed by completion, and getBtDevice() keeps
        // the tapped device afterwards.
        picked.awaitDone(5, TimeUnit.SECONDS).assertResult(terminal);
        assertEquals(terminal, dialog.getBtDevice());
    }

    @Test
    public void aSubscriptionHandsItsEmitterOverOnceAndLeavesItsThread() throws Exception {
        final AtomicInteger handOvers = new AtomicInteger();
        // Counts calls to accept(), through which a subscription hands over its emitter; the extra
        // 100 ms gives a second hand-over time to show up before disposing.
        BTSelectorDialog dialog = new BTSelectorDialog() {
            @Override
            public void accept(Emitter<BluetoothDevice> emitter) throws Exception {
                handOvers.incrementAndGet();
                super.accept(emitter);
            }
        };
        TestObserver<BluetoothDevice> picked = dialog.getBluetoothDevice().subscribeOn(Schedulers.io()).test();
        awaitSubscriber(dialog);
        Thread.sleep(100);
        picked.dispose();

        assertEquals(1, handOvers.get());
    }

    @Test
    public void aTapBeforeAnySubscriberClosesTheDialog() {
        BTSelectorDialog dialog = show(null, terminal);

        // With no subscriber the tap still records the device and dismisses the dialog;
        // executePendingTransactions() applies the removal, so isAdded() is false.
        list(dialog).performItemClick(null, 0, 0);
        activity.getFragmentManager().executePendingTransactions();

        assertEquals(terminal, dialog.getBtDevice());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelEndsTheSubscriptionWithAnError() throws Exception {
        BTSelectorDialog dialog = show(null, terminal);
        TestObserver<BluetoothDevice> picked = dialog.getBluetoothDevice().subscribeOn(Schedulers.io()).test();
        awaitSubscriber(dialog);

        // Cancel ends the subscription with an error carrying this message rather than completing
        // empty.
        dialog.getDialog().findViewById(R.id.btn_cancel).performClick();

        picked.awaitDone(5, TimeUnit.SECONDS).assertErrorMessage("Transaction Cancelled By User");
    }

    @Test
    public void addNewDeviceDiscoversAndListsFoundDevices() {
        BTSelectorDialog dialog = show(Arrays.asList("mpos"), terminal);

        // The button starts discovery on the adapter, and the ACTION_FOUND broadcast then reaches
        // the dialog; the found name contains mpos, so the device is appended after the bonded
        // terminal at index 1.
        dialog.getDialog().findViewById(R.id.btn_add_new_device).performClick();
        assertTrue(bluetoothAdapter.isDiscovering());
        BluetoothDevice found = device("00:11:22:33:44:88", "Counter-MPOS-02");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();

        assertEquals(2, list(dialog).getAdapter().getCount());
        assertEquals(found, list(dialog).getAdapter().getItem(1));
    }

    @Test
    public void aDisabledAdapterAsksToEnableBluetoothAndListsOnceEnabled() {
        shadowOf(bluetoothAdapter).setEnabled(false);
        BTSelectorDialog dialog = show(null, terminal);
        // With the adapter off, the list gets no adapter at all; the dialog asks for Bluetooth
        // with request code 100, and RESULT_OK for that request fills the list.
        assertNull(list(dialog).getAdapter());

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(100, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(1, list(dialog).getAdapter().getCount());
    }

    @Test
    public void aRefusedLocationPermissionHidesAddNewDevice() {
        BTSelectorDialog dialog = show(null, terminal);
        // With the adapter on, the first activity started for a result is taken here as the
        // location permission request; answering it with coarse location denied hides the
        // add-new-device button.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent refusal = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, refusal);

        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.btn_add_new_device).getVisibility());
    }

    @Test
    public void withoutBluetoothShowsAnAlert() {
        // With Bluetooth unsupported there is no default adapter, so show() with no bonded devices
        // ends in an alert with this message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        show(null);

        assertEquals("Device is not bluetooth enabled",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
