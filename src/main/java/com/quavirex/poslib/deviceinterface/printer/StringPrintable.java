/*
 * A text printable that holds a string and its print format.
 */
package com.quavirex.poslib.deviceinterface.printer;

public class StringPrintable implements Printable {

    private String content;
    /**
     * Package-private, unlike content, so other classes in the package can read it directly.
     */
    PrintFormat format;

    public StringPrintable(String content, PrintFormat format) {
        this.content = content;
        this.format = format;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public PrintFormat getFormat() {
        return format;
    }
}
