/*
 * The common contract for items sent to the printer: the content and how to format it.
 */
package com.quavirex.poslib.deviceinterface.printer;

public interface Printable {

    /**
     * Returns Object so implementations can narrow it, for example to Bitmap or String.
     */
    Object getContent();

    PrintFormat getFormat();

}
