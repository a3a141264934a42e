/*
 * A printable that holds a bitmap image and its print format, both returned unchanged through the
 * Printable getters.
 */
package com.quavirex.poslib.deviceinterface.printer;

import android.graphics.Bitmap;

public class BitmapPrintable implements Printable {

    Bitmap content;
    PrintFormat format;

    public BitmapPrintable(Bitmap content, PrintFormat format) {
        this.content = content;
        this.format = format;
    }

    @Override
    public Bitmap getContent() {
        return content;
    }

    @Override
    public PrintFormat getFormat() {
        return format;
    }
}
