/*
 * Printer conditions delivered through the printer callback and the status query.
 */
package com.quavirex.poslib.deviceinterface.printer;

public enum  PrinterState {
    OK,
    NO_PAPER,
    OVER_HEATING,
    BUSY,
    LOW_OR_NO_BATTERY,
    PRINTING,
    ERROR, NO_PRINTER_FOUND, OVER_FLOW
}
