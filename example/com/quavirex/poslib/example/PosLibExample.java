/*
 * Runs one session of the library as a host app would, on a Robolectric Activity: a purchase is
 * started, the terminal is picked in the selector dialog, the online request is answered, and then
 * a receipt is printed, one barcode is scanned and a beep plays. SimulatedMposDevice posts its
 * callbacks to the main looper, so each step is followed by idle() before the next step reads its
 * outcome. Results are only printed to stdout, and nothing is asserted.
 */
package com.quavirex.poslib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.CompositeInteractor;
import com.quavirex.poslib.deviceinterface.DeviceUtils;
import com.quavirex.poslib.deviceinterface.EmvCardReader;
import com.quavirex.poslib.deviceinterface.printer.CodePrintable;
import com.quavirex.poslib.deviceinterface.printer.PrintFormat;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;
import com.quavirex.poslib.deviceinterface.printer.StringPrintable;
import com.quavirex.poslib.stubs.SimulatedMposDevice;

import io.reactivex.functions.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The host app's part, run under Robolectric: {@code mvn -B test -Dtest=PosLibExample}. The shadow
 * Bluetooth adapter stands in for the radio and {@link SimulatedMposDevice} for the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class PosLibExample {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to stdout alongside the println calls, including the
        // lines the simulated device logs for each printout.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
        // Only the first device's name contains mpos, the single term
        // SimulatedMposDevice.allowedDevices() returns, so the selector below prints a count of 1
        // and leaves the headset out.
        shadowOf(bluetoothAdapter).setBondedDevices(new HashSet<>(Arrays.asList(
                pairedDevice("00:11:22:33:44:55", "Shop-MPOS-01"), pairedDevice("00:11:22:33:44:66", "Headset"))));

        final CompositeInteractor interactor = CompositeInteractor.getInstance(new SimulatedMposDevice(activity, "4006381333931"));
        // Subscribed before the transaction starts, so every status the simulated device posts,
        // from INSERT_CARD through APPROVED, is printed.
        interactor.observeStatus().subscribe(new Consumer<EmvCardReader.Status>() {
            @Override
            public void accept(EmvCardReader.Status status) {
                System.out.println("EMV status: " + status.getState() + " - " + status.getMessage());
            }
        });

        // First use: no terminal is remembered, so the selector dialog lists the paired terminal.
        interactor.startEmvTransaction(1500, 0, EmvTransactionType.PURCHASE).subscribe(new Consumer<EmvCard>() {
            @Override
            public void accept(EmvCard card) {
                System.out.println("Card handed up for online processing");
            }
        });
        // Runs the posted main-looper work so the selector dialog exists before getLatestDialog()
        // looks it up.
        idle();
        ListView deviceList = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        System.out.println("Selector lists " + deviceList.getAdapter().getCount() + " device(s): "
                + ((BluetoothDevice) deviceList.getAdapter().getItem(0)).getName());
        // The person takes a moment to tap; the dialog's subscriber is in place by then.
        Thread.sleep(1000);
        // Position 0 is the one listed terminal, and the following idle() lets the transaction run
        // up to AWAITING_ONLINE_RESPONSE and hand up the card.
        deviceList.performItemClick(null, 0, 0);
        idle();

        // A host response code of "00" makes the simulated device report APPROVED, and any other
        // code gives DECLINED; the other three values are only logged.
        interactor.processOnlineResponse("00", "910A1122334455667788", "", "");
        idle();

        // The QR code gets a null format, since CodePrintable reports a left-aligned, zero-size
        // format whatever it is given.
        List<Printable> receipt = Arrays.<Printable>asList(
                new StringPrintable("QUAVIREX SHOP", new PrintFormat(PrintFormat.Align.CENTER,
                        PrintFormat.FontSize.LARGE, PrintFormat.FontStyle.BOLD)),
                new StringPrintable("Purchase      15.00", new PrintFormat(PrintFormat.Align.LEFT,
                        PrintFormat.FontSize.NORMAL, PrintFormat.FontStyle.NORMAL)),
                new CodePrintable(CodePrintable.Type.QR_CODE, "receipt/0001", null));
        // Prints PRINTING and then OK, the two states the simulated device reports around logging
        // the printables.
        interactor.print(receipt).subscribe(new Consumer<PrinterState>() {
            @Override
            public void accept(PrinterState state) {
                System.out.println("Printer: " + state);
            }
        });
        idle();
        System.out.println("Printer status: " + interactor.observePrinterStatus().blockingFirst());

        interactor.scan(false, false).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                System.out.println("Scanned: " + new String(bytes));
                // Stopping from inside the first value removes the pending repost of the next
                // scan, so the empty queue never reports status 1, which would end the stream with
                // an error.
                interactor.stopScan();
            }
        });
        idle();

        DeviceUtils.beep();
        System.out.println("Beeped");
    }

    private static BluetoothDevice pairedDevice(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Runs every task queued on the main looper, where the simulated device posts its callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
