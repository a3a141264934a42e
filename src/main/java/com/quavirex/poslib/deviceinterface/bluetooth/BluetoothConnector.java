/*
 * Keeps one RFCOMM socket to a Bluetooth device for the whole process, behind a lazily created
 * singleton. connectToBluetoothDevice first tries a socket from the service-record lookup. If that
 * fails, it closes it and tries the hidden createRfcommSocket on channel 1. It returns the
 * connected socket, or null after closing it. Connect, disconnect and isConnected are synchronized
 * on the instance, so they never overlap. The constructor throws when there is no Bluetooth
 * adapter, so getInstance fails on such hardware.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Connector class for handling the RFCOMM connection to a bluetooth device.
 */
public class BluetoothConnector {
    /**
     * This UUID is passed to createRfcommSocketToServiceRecord to find the remote service.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothConnector singleConnectorInstance;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Only one socket is held at a time, and each connect attempt overwrites this reference.
     */
    private BluetoothSocket btSocket;
    private boolean isConnected;

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BluetoothConnector getInstance() {
        if (singleConnectorInstance == null) {
            singleConnectorInstance = new BluetoothConnector();
        }
        return singleConnectorInstance;
    }

    private BluetoothConnector() {
        if (bluetoothAdapter == null) {
            throw new RuntimeException("Device is not bluetooth-enabled");
        }
    }

    /**
     *
     * @param btDevice the bluetooth device you want to connect to
     * @return the socket for the given device or null if it can't connect
     */
    public synchronized BluetoothSocket connectToBluetoothDevice(BluetoothDevice btDevice) {

        // Any discovery in progress is cancelled before the socket is opened.
        bluetoothAdapter.cancelDiscovery();

        try {
            try {
                btSocket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
                btSocket.connect();
            } catch (IOException e) {
                // Close the first socket and fall back to the hidden createRfcommSocket method on
                // channel 1
                disconnectBluetoothDevice();
                // Reflection errors, and a second IOException from this path, fall through to the
                // outer catch.
                Method m = btDevice.getClass().getMethod("createRfcommSocket", int.class);
                btSocket = (BluetoothSocket) m.invoke(btDevice, 1);
                btSocket.connect();
            }
            // The flag mirrors the socket's own state right after connect returns.
            isConnected = btSocket.isConnected();
            return btSocket;
        } catch (IOException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // After a failure the field still holds the closed socket, and the caller gets null.
            disconnectBluetoothDevice();
            isConnected = false;
            return null;
        }
    }


    /**
     * If close throws, the exception is swallowed and isConnected keeps its previous value.
     */
    public synchronized void disconnectBluetoothDevice(){
        try {
            if(btSocket != null) {
                btSocket.close();
            }
            isConnected = false;
        } catch (IOException ignore) {
        }
    }

    /**
     * This getter is not synchronized and can return a closed socket from an earlier failed
     * attempt.
     */
    public BluetoothSocket getBtSocket() {
        return btSocket;
    }

    public synchronized boolean isConnected() {
        return isConnected;
    }
}
