package com.quavirex.poslib.stubs;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.DeviceState;
import com.quavirex.poslib.deviceinterface.bluetooth.BluetoothConnector;
import com.quavirex.poslib.deviceinterface.bluetooth.BluetoothMposDevice;
import com.quavirex.poslib.deviceinterface.printer.BitmapPrintable;
import com.quavirex.poslib.deviceinterface.printer.CodePrintable;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Stand-in for a Bluetooth mPOS terminal (card reader, receipt printer and barcode scanner), which
 * is hardware these machines do not have. It connects through {@link BluetoothConnector} and calls
 * back later, posted to the main looper, as a real terminal does. A printout goes to the log; the
 * barcodes given to the constructor are what is held under its scanner.
 */
public class SimulatedMposDevice extends BluetoothMposDevice {

    private static final String TAG = "SimulatedMposDevice";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<String> barcodes;
    private EmvCallback emvCallback;
    private PrinterState printerState = PrinterState.OK;
    private ScannerCallback scannerCallback;

    public SimulatedMposDevice(Activity activity, String... barcodes) {
        super(activity);
        this.barcodes = new ArrayDeque<>(Arrays.asList(barcodes));
    }

    @Override
    public List<String> allowedDevices() {
        return Collections.singletonList("mpos");
    }

    @Override
    protected void beginEMVTransaction(final BluetoothDevice bluetoothDevice, final long amount, long additionalAmount,
                                       EmvTransactionType transactionType, final EmvCallback callback) {
        final BluetoothSocket socket = BluetoothConnector.getInstance().connectToBluetoothDevice(bluetoothDevice);
        emvCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == null) {
                    callback.onNotifyEmvStatus(new Status(DeviceState.FAILED, "Cannot connect to " + bluetoothDevice));
                    return;
                }
                callback.onNotifyEmvStatus(new Status(DeviceState.INSERT_CARD, "Insert card"));
                callback.onNotifyEmvStatus(new Status(DeviceState.PROCESSING, "Reading card for " + amount));
                callback.onRequestOnlineProcessing(new EmvCard());
                callback.onNotifyEmvStatus(new Status(DeviceState.AWAITING_ONLINE_RESPONSE, "Awaiting online response"));
            }
        });
    }

    @Override
    public void executeEmvOnlineResponse(final String hostResponseCode, String issuerAuthData, String issuerScripts,
                                         String postIssuerAuthResponseData) {
        Log.i(TAG, "Online response: " + hostResponseCode + ", " + issuerAuthData + ", " + issuerScripts + ", "
                + postIssuerAuthResponseData);
        final EmvCallback callback = emvCallback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("00".equals(hostResponseCode)) {
                    callback.onNotifyEmvStatus(new Status(DeviceState.APPROVED, "Approved"));
                } else {
                    callback.onNotifyEmvStatus(new Status(DeviceState.DECLINED, "Declined: " + hostResponseCode));
                }
            }
        });
    }

    @Override
    public void print(final List<Printable> printables, final PrinterCallback printerCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setPrinterState(PrinterState.PRINTING, printerCallback);
                for (Printable printable : printables) {
                    if (printable instanceof CodePrintable) {
                        Log.i(TAG, "Print " + ((CodePrintable) printable).getType() + ": " + printable.getContent());
                    } else if (printable instanceof BitmapPrintable) {
                        Log.i(TAG, "Print bitmap " + ((BitmapPrintable) printable).getContent().getWidth() + "x"
                                + ((BitmapPrintable) printable).getContent().getHeight());
                    } else {
                        Log.i(TAG, "Print " + printable.getContent());
                    }
                }
                setPrinterState(PrinterState.OK, printerCallback);
            }
        });
    }

    private void setPrinterState(PrinterState state, PrinterCallback printerCallback) {
        printerState = state;
        printerCallback.onNotifyPrinterStatus(state);
    }

    @Override
    public PrinterState getPrinterStatus() {
        return printerState;
    }

    @Override
    public void startScan(boolean showNotification, boolean turnOnFlashlight, ScannerCallback scannerCallback) {
        this.scannerCallback = scannerCallback;
        handler.post(scanNext);
    }

    /**
     * Reports the next barcode, or status 1 once none is left, and goes on scanning until stopped.
     */
    private final Runnable scanNext = new Runnable() {
        @Override
        public void run() {
            String barcode = barcodes.poll();
            if (barcode == null) {
                scannerCallback.onBarcodeScanned(1, new byte[0]);
            } else {
                handler.post(this);
                scannerCallback.onBarcodeScanned(0, barcode.getBytes());
            }
        }
    };

    @Override
    public void stopScan() {
        handler.removeCallbacks(scanNext);
    }
}
