/*
 * Turns the scanner's callback into a Flowable of scanned byte buffers on one shared instance.
 * scan starts the scanner with the shared callback and returns the data stream. A status of 0
 * emits the buffer; any other status ends the stream with an error. Only the emitter from the most
 * recent subscription receives results.
 */
package com.quavirex.poslib.deviceinterface.interactors;

import com.quavirex.poslib.deviceinterface.OcrScanner;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

public class ScannerInteractor {


    private static final ScannerInteractor ourInstance = new ScannerInteractor();

    private Emitter<byte[]> barcodeEmitter;

    /**
     * Each subscription replaces barcodeEmitter. BUFFER queues scans for a slow subscriber.
     */
    private Flowable<byte[]> data = Flowable.create(new FlowableOnSubscribe<byte[]>() {
        @Override
        public void subscribe(FlowableEmitter<byte[]> e) throws Exception {
            barcodeEmitter = e;
        }
    }, BackpressureStrategy.BUFFER);

    private OcrScanner scanner;


    public static ScannerInteractor getInstance(OcrScanner scanner) {
        ourInstance.scanner = scanner;
        return ourInstance;
    }

    private ScannerInteractor() {
    }

    private OcrScanner.ScannerCallback scannerCallback = new OcrScanner.ScannerCallback() {
        @Override
        public void onBarcodeScanned(int status, byte[] buffer) {
            // Scans reported before anyone subscribes are dropped.
            if (barcodeEmitter == null) {
                return;
            }

            // For example, status 3 ends the stream with "Scan failed. Error code: 3". Later scans
            // reach the caller only after a new subscription.
            if (status == 0) {
                barcodeEmitter.onNext(buffer);
            } else {
                barcodeEmitter.onError(new RuntimeException("Scan failed. Error code: " + status));
            }
        }
    };

    /**
     * The flags go to the scanner unchanged. The scanner is null until getInstance has run.
     */
    public Flowable<byte[]> scan(boolean shouldContinueScanning, boolean turnOnFlashlight) {
        scanner.startScan(shouldContinueScanning, turnOnFlashlight, scannerCallback);
        return data;
    }

    /**
     * This does not complete the data stream, so subscribers stay attached.
     */
    public void stopScan() {
        scanner.stopScan();
    }

}
