/*
 * Checks CompositeInteractor over SimulatedMposDevice: the EMV status order and host outcome, the
 * printer states and printout, and the scan stream's values, its error, dropped early scans and
 * stopping. Each test makes a new Activity with an enabled shadow adapter and subscribes through
 * RxJava test subscribers. It then calls idle() so the callbacks the device posted to the main
 * looper run before the assertions.
 */
package com.quavirex.poslib.deviceinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.bluetooth.BluetoothMposDevice;
import com.quavirex.poslib.deviceinterface.interactors.ScannerInteractor;
import com.quavirex.poslib.deviceinterface.printer.BitmapPrintable;
import com.quavirex.poslib.deviceinterface.printer.CodePrintable;
import com.quavirex.poslib.deviceinterface.printer.PrintFormat;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;
import com.quavirex.poslib.deviceinterface.printer.StringPrintable;
import com.quavirex.poslib.stubs.SimulatedMposDevice;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.TestObserver;
import io.reactivex.subscribers.TestSubscriber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositeInteractorTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Builds a new interactor over a simulated device whose scanner queue holds the given barcodes
     * in order; with none, the first scan reports status 1.
     */
    private CompositeInteractor interactor(String... barcodes) {
        return CompositeInteractor.getInstance(new SimulatedMposDevice(activity, barcodes));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only each status's state, in arrival order, so a whole sequence can be compared with
     * one assertEquals.
     */
    private static List<DeviceState> states(TestSubscriber<EmvCardReader.Status> statuses) {
        List<DeviceState> states = new ArrayList<>();
        for (EmvCardReader.Status status : statuses.values()) {
            states.add(status.getState());
        }
        return states;
    }

    /**
     * Collects the messages logged under the simulated device's tag; the assertions compare whole
     * lists, so any extra line under that tag in a test fails them.
     */
    private static List<String> deviceLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SimulatedMposDevice")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void emvTransactionHandsUpTheCardAndReportsTheHostOutcome() {
        // A terminal remembered from an earlier use: the transaction begins without the selector.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(BluetoothMposDevice.ATTACHED_BLUETOOTH_DEVICE, "00:11:22:33:44:55").commit();
        CompositeInteractor interactor = interactor();
        // Subscribed before starting, so the three states posted during the first idle() are all
        // captured at indices 0 to 2.
        TestSubscriber<EmvCardReader.Status> statuses = interactor.observeStatus().test();

        TestObserver<EmvCard> card = interactor.startEmvTransaction(1500, 0, EmvTransactionType.PURCHASE).test();
        idle();
        // The single card is handed up through onRequestOnlineProcessing, between PROCESSING and
        // AWAITING_ONLINE_RESPONSE.
        card.assertValueCount(1);
        assertEquals(Arrays.asList(DeviceState.INSERT_CARD, DeviceState.PROCESSING, DeviceState.AWAITING_ONLINE_RESPONSE),
                states(statuses));

        // The four values reach the device unchanged, and it logs them joined with commas; "00"
        // makes the fourth state APPROVED.
        interactor.processOnlineResponse("00", "91-auth", "71-script", "72-script");
        idle();
        assertEquals(Arrays.asList("Online response: 00, 91-auth, 71-script, 72-script"), deviceLog());
        assertEquals(DeviceState.APPROVED, states(statuses).get(3));
    }

    @Test
    public void printStreamsThePrinterStatesForThePrintables() {
        CompositeInteractor interactor = interactor();
        List<Printable> printables = Arrays.<Printable>asList(
                new StringPrintable("Total 15.00", new PrintFormat(PrintFormat.Align.LEFT,
                        PrintFormat.FontSize.NORMAL, PrintFormat.FontStyle.BOLD)),
                new CodePrintable(CodePrintable.Type.QR_CODE, "receipt/0001", null),
                new BitmapPrintable(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888),
                        new PrintFormat(PrintFormat.Align.CENTER, 4f, 8f)));

        TestSubscriber<PrinterState> states = interactor.print(printables).test();
        idle();

        // Exactly these two values: PRINTING is set before the printables are logged and OK after
        // the last one.
        states.assertValues(PrinterState.PRINTING, PrinterState.OK);
        // Each kind logs differently: text logs its content, a code logs its type and content, and
        // a bitmap logs its width by height, here 8x4.
        assertEquals(Arrays.asList("Print Total 15.00", "Print QR_CODE: receipt/0001", "Print bitmap 8x4"), deviceLog());
        // Reads back the state the simulated device holds after printing; assertResult also needs
        // the stream to complete after that one value.
        interactor.observePrinterStatus().test().assertResult(PrinterState.OK);
    }

    @Test
    public void scanStreamsTheScannedBytesUntilAFailedScanEndsIt() {
        // With one barcode queued, the first poll emits it and reposts; the second poll finds the
        // queue empty and reports status 1 with no bytes, so the stream errors with that code.
        TestSubscriber<byte[]> scan = interactor("4006381333931").scan(true, false).test();
        idle();

        assertEquals(1, scan.values().size());
        assertArrayEquals("4006381333931".getBytes(), scan.values().get(0));
        scan.assertErrorMessage("Scan failed. Error code: 1");
    }

    @Test
    public void scansReportedBeforeAnyoneSubscribesAreDropped() throws Exception {
        SimulatedMposDevice device = new SimulatedMposDevice(activity, "4006381333931");
        CompositeInteractor interactor = CompositeInteractor.getInstance(device);
        // As in a process where no scan has been subscribed to yet.
        Field emitter = ScannerInteractor.class.getDeclaredField("barcodeEmitter");
        emitter.setAccessible(true);
        emitter.set(ScannerInteractor.getInstance(device), null);

        Flowable<byte[]> scan = interactor.scan(false, false);
        idle();

        scan.test().assertEmpty();
    }

    @Test
    public void stopScanStopsTheDevice() {
        final CompositeInteractor interactor = interactor("4006381333931", "5901234123457");
        // The first value stops the scan and removes the pending repost, so the second barcode and
        // the status-1 error never arrive.
        TestSubscriber<byte[]> scan = interactor.scan(true, false).doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                interactor.stopScan();
            }
        }).test();
        idle();

        scan.assertValueCount(1).assertNoErrors();
    }
}
