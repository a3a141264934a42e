package com.quavirex.poslib.deviceinterface.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quavirex.poslib.device.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTSelectorDialogTest {

    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private BTSelectorDialog show(List<String> allowedNames, BluetoothDevice... paired) {
        shadowOf(bluetoothAdapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        BTSelectorDialog dialog = new BTSelectorDialog();
        dialog.setAllowedDeviceNames(allowedNames);
        dialog.show(activity.getFragmentManager(), "selector");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static ListView list(BTSelectorDialog dialog) {
        return dialog.getDialog().findViewById(android.R.id.list);
    }

    @Test
    public void listsPairedDevicesWhoseNameContainsAnAllowedTerm() {
        BluetoothDevice terminal = device("00:11:22:33:44:55", "MyMPOS-01");
        ListView list = list(show(Arrays.asList("mpos"), terminal, device("00:11:22:33:44:66", "Headset")));

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(terminal, list.getAdapter().getItem(0));
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.bluetooth_selector_name_txt);
        assertEquals("MyMPOS-01", name.getText().toString());
    }
}
