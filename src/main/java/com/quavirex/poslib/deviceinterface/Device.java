package com.quavirex.poslib.deviceinterface;

/**
 * Combines {@link EmvCardReader}, {@link Printer} and {@link OcrScanner} which are the minimum
 * requirements for device integration
 */
public interface Device extends EmvCardReader, Printer, OcrScanner {

}
