/*
 * Checks that CodePrintable ignores the format it is given: a centred format with sizes 40 and 300
 * comes back as LEFT alignment with height and width both 0.
 */
package com.quavirex.poslib.deviceinterface.printer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodePrintableTest {

    @Test
    public void aCodeIsPrintedLeftAlignedWithZeroSizeWhateverFormatItIsGiven() {
        PrintFormat format = new CodePrintable(CodePrintable.Type.BARCODE, "4006381333931",
                new PrintFormat(PrintFormat.Align.CENTER, 40f, 300f)).getFormat();

        assertEquals(PrintFormat.Align.LEFT, format.getAlign());
        assertEquals(0f, format.getHeight(), 0f);
        assertEquals(0f, format.getWidth(), 0f);
    }
}
