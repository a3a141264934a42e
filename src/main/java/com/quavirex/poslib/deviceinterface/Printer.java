package com.quavirex.poslib.deviceinterface;

import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import java.util.List;

/**
 * Printer interface provides calls to print the given neatly laid out print-items
 */
public interface Printer {

    /**
     * Progress and the final outcome come through printerCallback, not through a return value.
     */
    void print(List<Printable> printables, PrinterCallback printerCallback);

    /**
     * Returns the current state on demand, separate from the updates that print sends.
     */
    PrinterState getPrinterStatus();

    interface PrinterCallback{
        void onNotifyPrinterStatus(PrinterState printerState);
    }
}
