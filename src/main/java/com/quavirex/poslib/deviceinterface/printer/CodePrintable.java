/*
 * A string printable tagged as either a barcode or a QR code.
 */
package com.quavirex.poslib.deviceinterface.printer;

public class CodePrintable extends StringPrintable {

    public enum Type {
        BARCODE,
        QR_CODE,
    }
    Type type;

    public CodePrintable(Type type, String content, PrintFormat format) {
        super(content, format);
        this.type = type;
    }

    @Override
    public PrintFormat getFormat() {
        // Returns a new left-aligned format with zero height and width on every call, so the
        // format passed to the constructor is never returned.
        return new PrintFormat(PrintFormat.Align.LEFT, 0f, 0f);
    }

    public Type getType(){
        return type;
    }
}
