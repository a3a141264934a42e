/*
 * Checks BluetoothConnector's singleton: connecting to a shadow device gives a non-null socket
 * that reports connected, the connector reports connected too, and disconnectBluetoothDevice()
 * turns that off.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

    @Test
    public void connectsTheRfcommSocketAndDisconnects() {
        BluetoothConnector connector = BluetoothConnector.getInstance();

        // No adapter is enabled or bonded first; the shadow device alone is enough for the connect
        // to succeed here.
        BluetoothSocket socket = connector.connectToBluetoothDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        assertNotNull(socket);
        assertTrue(socket.isConnected());
        assertTrue(connector.isConnected());

        connector.disconnectBluetoothDevice();
        assertFalse(connector.isConnected());
    }
}
