/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.NewUsbThermalPrinter (no
 * registry serves the SDK); written from what the wrappers in src/main/java/com/common use, not
 * the vendor's code.
 */
package com.common.apiutil.printer;

import android.content.Context;

import com.common.apiutil.CommonException;

/**
 * The SDK's own driver of the USB thermal printer, which the wrapper UsbThermalPrinter uses when
 * the service package is not installed. It drives the same printer as the service's
 * com.telpo.tps550.api.printer.UsbThermalPrinter and the wrapper calls only that class's methods
 * on it, so it is that class (here: the device stand-in), plus the three column-printing calls
 * that only this driver offers.
 */
public class NewUsbThermalPrinter extends com.telpo.tps550.api.printer.UsbThermalPrinter {
    /** Dots across 58mm paper. */
    private static final int PAPER_DOTS = 384;

    public NewUsbThermalPrinter(Context context) {
        super(context);
    }

    /**
     * Prints one row of columns at once (after any content still pending). {@code colsWidthArr}
     * are the columns' relative widths (shares of the line), {@code colsAlign} their alignment
     * (0 left, 1 middle, 2 right), and {@code size} the font size that sets how many characters
     * fit on a line (two per font-size of dots). Text too long for its column is cut.
     */
    public void printColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, int size)
            throws CommonException {
        addPendingLine(row(colsTextArr, colsWidthArr, colsAlign, size));
        printPending();
    }

    /**
     * Starts a box of column rows: the rows added with addColumnsString after it are laid out
     * with {@code align} and kept with the pending content until printString() prints them.
     */
    public void addBox(int align) {
        setAlignment(align);
    }

    /** Adds one row of columns (laid out as in printColumnsString) to the pending content. */
    public void addColumnsString(String[] colsTextArr, int[] colsWidthArr, int[] colsAlign, int size) {
        addPendingLine(row(colsTextArr, colsWidthArr, colsAlign, size));
    }

    private static String row(String[] texts, int[] widths, int[] aligns, int size) {
        if (texts == null || widths == null || texts.length != widths.length
                || (aligns != null && aligns.length != texts.length)) {
            throw new IllegalArgumentException("columns, widths and alignments differ in number");
        }
        int chars = PAPER_DOTS / Math.max(1, size / 2);
        int total = 0;
        for (int w : widths) {
            total += Math.max(0, w);
        }
        StringBuilder line = new StringBuilder();
        int used = 0;
        int shareSoFar = 0;
        for (int i = 0; i < texts.length; i++) {
            shareSoFar += Math.max(0, widths[i]);
            int end = total == 0 ? chars : chars * shareSoFar / total;
            int width = Math.max(0, end - used);
            used = end;
            String t = texts[i] == null ? "" : texts[i];
            if (t.length() > width) {
                t = t.substring(0, width);
            }
            int pad = width - t.length();
            int align = aligns == null ? 0 : aligns[i];
            int left = align == 2 ? pad : align == 1 ? pad / 2 : 0;
            for (int k = 0; k < left; k++) {
                line.append(' ');
            }
            line.append(t);
            for (int k = left; k < pad; k++) {
                line.append(' ');
            }
        }
        int n = line.length();
        while (n > 0 && line.charAt(n - 1) == ' ') {
            n--;
        }
        return line.substring(0, n);
    }
}
