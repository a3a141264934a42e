/*
 * A single shared facade that forwards card payment, printing and scanning calls to three
 * interactors built for one Device. getInstance must be called first: it rebuilds all three
 * interactors from the device it is given and returns the one shared instance. Every other method
 * passes its arguments straight through and returns the interactor's result unchanged, so the
 * Single and Flowable values come directly from those interactors.
 */
package com.quavirex.poslib.deviceinterface;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.interactors.EmvInteractor;
import com.quavirex.poslib.deviceinterface.interactors.PrinterInteractor;
import com.quavirex.poslib.deviceinterface.interactors.ScannerInteractor;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Class for combining all the interactors and reducing the API to just one class.
 */
public class CompositeInteractor {

    /**
     * Created eagerly and shared by every caller. Only its three interactor fields change, and
     * they are replaced on each getInstance call.
     */
    private static final CompositeInteractor ourInstance = new CompositeInteractor();
    private EmvInteractor emvInteractor;
    private PrinterInteractor printerInteractor;
    private ScannerInteractor scannerInteractor;

    /**
     * Each call replaces all three interactors with ones for this device. References obtained
     * earlier point to the same object, so they also switch to the device from the most recent
     * call.
     */
    public static CompositeInteractor getInstance(Device device) {
        ourInstance.emvInteractor = EmvInteractor.getInstance(device);
        ourInstance.printerInteractor = PrinterInteractor.getInstance(device);
        ourInstance.scannerInteractor = ScannerInteractor.getInstance(device);
        return ourInstance;
    }

    private CompositeInteractor() {
    }

    /**
     * The card, or an error, comes from the EMV interactor's Single. Status changes during the
     * transaction come from observeStatus.
     */
    public Single<EmvCard> startEmvTransaction(long amount, long additionalAmount, EmvTransactionType emvTransactionType) {
        return emvInteractor.startEmvTransaction(amount, additionalAmount, emvTransactionType);
    }

    public Flowable<PrinterState> print(List<Printable> printables) {
        return printerInteractor.print(printables);
    }

    public Flowable<EmvCardReader.Status> observeStatus() {
        return emvInteractor.observeStatus();
    }

    /**
     * The four host-response strings are passed on in the same order to the EMV interactor.
     */
    public void processOnlineResponse(String hostResponseCode, String issuerAuthData_91,
                                      String issuerScripts_71, String issuerScripts_72) {
        emvInteractor.processOnlineResponse(hostResponseCode,
                issuerAuthData_91, issuerScripts_71, issuerScripts_72);
    }

    public Flowable<PrinterState> observePrinterStatus() {
        return printerInteractor.observePrinterStatus();
    }

    /**
     * Both flags are handed to the scanner interactor unchanged. Each emitted byte array is
     * whatever that interactor produces.
     */
    public Flowable<byte[]> scan(boolean shouldContinueScanning, boolean turnOnFlashlight) {
        return scannerInteractor.scan(shouldContinueScanning, turnOnFlashlight);
    }

    public void stopScan() {
        scannerInteractor.stopScan();
    }
}
