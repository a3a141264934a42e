package com.quavirex.poslib.deviceinterface;

/**
 * OcrScanner provides methods to initiate scan and also notify result
 */
public interface OcrScanner {

    /**
     * Scan results arrive only through scannerCallback. stopScan ends a scan started here.
     */
    void startScan(boolean showNotification, boolean turnOnFlashlight, ScannerCallback scannerCallback);

    void stopScan();

    /**
     * status is 0 for a successful scan; any other value is an error code.
     */
    interface ScannerCallback{
        /**
         * to get the bytes of the scanned image for the first barcode detected on the image
         * @param bytes the byte array for the item and its description.
         */
        void onBarcodeScanned(int status, byte[] bytes);
    }
}
