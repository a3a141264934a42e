/*
 * Describes how a printable is laid out: its alignment, plus either a height and width or a font
 * size and style, depending on the constructor.
 */
package com.quavirex.poslib.deviceinterface.printer;

public class PrintFormat {

    public static enum Align {
        LEFT,
        RIGHT,
        CENTER
    }

    public static enum FontStyle {
        NORMAL,
        BOLD,
        ITALIC
    }

    public static enum FontSize {
        SMALL,
        NORMAL,
        LARGE
    }

    private FontSize fontSize;
    private Align align;
    private FontStyle style;
    private float height;
    private float width;

    /**
     * Size-based form. fontSize and style stay null.
     */
    public PrintFormat(Align align, float height, float width) {
        this.align = align;
        this.height = height;
        this.width = width;
    }

    /**
     * Font-based form. height and width stay 0.
     */
    public PrintFormat(Align align, FontSize fontSize, FontStyle style) {
        this.fontSize = fontSize;
        this.align = align;
        this.style = style;
    }

    public FontSize getFontSize() {
        return fontSize;
    }

    public Align getAlign() {
        return align;
    }

    public FontStyle getStyle() {
        return style;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
