/*
 * Part of the plain stand-in for the POS device's printer classes in com.telpo.tps550.api.printer
 * (what the wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.telpo.tps550.api.printer;

import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.apiutil.printer.NoPaperException;
import com.common.apiutil.printer.OverHeatException;
import com.common.service.Printed;
import com.common.service.StandInDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The print head both stand-in printers share: the format settings in force and the content added
 * but not yet printed. Text is kept as it is added; a line ends at "\n" or endLine(), and print()
 * puts every pending line (and any barcode added in between) on paper, each with the format that
 * was in force when its first piece was added.
 */
final class PrinterState {
    static final int DEFAULT_FONT_SIZE = 24;

    private final String printer;

    int align;
    int fontSize = DEFAULT_FONT_SIZE;
    int widthTimes = 1;
    int heightTimes = 1;
    boolean bold;
    int lineSpace;
    int leftIndent;
    int gray;
    boolean started;
    long printCount;

    /** Pending content: Text lines being built and barcodes, in order. */
    private final List<Object> pending = new ArrayList<>();
    private Line open;

    private static final class Line {
        final StringBuilder text = new StringBuilder();
        final int align;
        final int fontSize;
        final boolean bold;

        Line(int align, int fontSize, boolean bold) {
            this.align = align;
            this.fontSize = fontSize;
            this.bold = bold;
        }
    }

    private static final class Barcode {
        final String content;
        final int align;

        Barcode(String content, int align) {
            this.content = content;
            this.align = align;
        }
    }

    PrinterState(String printer) {
        this.printer = printer;
    }

    /** Back to the power-on format; pending content is dropped. */
    void resetFormat() {
        align = 0;
        fontSize = DEFAULT_FONT_SIZE;
        widthTimes = 1;
        heightTimes = 1;
        bold = false;
        lineSpace = 0;
        leftIndent = 0;
        gray = 0;
        clear();
    }

    /** Adds text to the pending content; "\n" ends a line. */
    void add(String s) {
        if (s == null) {
            return;
        }
        int from = 0;
        while (true) {
            int nl = s.indexOf('\n', from);
            String piece = nl < 0 ? s.substring(from) : s.substring(from, nl);
            if (!piece.isEmpty() || nl >= 0) {
                currentLine().text.append(piece);
            }
            if (nl < 0) {
                break;
            }
            endLine();
            from = nl + 1;
        }
    }

    /** Ends the line being built (an empty line if nothing was added since the last end). */
    void endLine() {
        currentLine();
        open = null;
    }

    /** Ends the line being built, if any (no empty line is made). */
    void closeLine() {
        open = null;
    }

    void addBarcode(String content) {
        open = null;
        pending.add(new Barcode(content, align));
    }

    /** Drops the pending content. */
    void clear() {
        pending.clear();
        open = null;
    }

    /** Puts the pending content on paper. */
    void print() throws CommonException {
        checkPaper();
        for (Object o : pending) {
            if (o instanceof Line) {
                Line l = (Line) o;
                StandInDevice.print(new Printed(printer, Printed.Kind.TEXT, l.text.toString(), null, null, 0, 0, 0,
                        l.align, l.fontSize, l.bold));
            } else {
                Barcode b = (Barcode) o;
                StandInDevice.print(new Printed(printer, Printed.Kind.BARCODE, b.content, null, null, 0, 0, 0,
                        b.align, fontSize, false));
            }
        }
        clear();
        printCount++;
    }

    /** Prints one line at once, ahead of (and without touching) the pending content. */
    void printLine(String text) throws CommonException {
        checkPaper();
        String[] lines = (text == null ? "" : text).split("\n", -1);
        int n = lines.length;
        if (n > 1 && lines[n - 1].isEmpty()) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            StandInDevice.print(new Printed(printer, Printed.Kind.TEXT, lines[i], null, null, 0, 0, 0,
                    align, fontSize, bold));
        }
        printCount++;
    }

    void image(Bitmap bitmap, byte[] data, int width, int height) throws CommonException {
        checkPaper();
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        StandInDevice.print(new Printed(printer, Printed.Kind.IMAGE, null, bitmap, data, width, height, 0,
                align, fontSize, false));
        printCount++;
    }

    void feed(int amount) throws CommonException {
        checkPaper();
        StandInDevice.print(new Printed(printer, Printed.Kind.FEED, null, null, null, 0, 0, amount, align, fontSize, false));
    }

    void cut() throws CommonException {
        checkPaper();
        StandInDevice.print(new Printed(printer, Printed.Kind.CUT, null, null, null, 0, 0, 0, align, fontSize, false));
    }

    void command(String text, byte[] data) {
        StandInDevice.print(new Printed(printer, Printed.Kind.COMMAND, text, null, data, 0, 0, 0, align, fontSize, false));
    }

    /** Width in dots of {@code s} in the current font: half the font size per ASCII char, the full size otherwise. */
    int measure(String s) {
        if (s == null) {
            return 0;
        }
        int dots = 0;
        for (int i = 0; i < s.length(); i++) {
            dots += s.charAt(i) < 0x80 ? fontSize / 2 : fontSize;
        }
        return dots * widthTimes;
    }

    /** Throws what a printer with this status throws when asked to print. */
    static void checkPaper() throws CommonException {
        int status = StandInDevice.getPrinterStatus();
        if (status == 1) {
            throw new NoPaperException();
        } else if (status == 2) {
            throw new OverHeatException();
        }
    }

    private Line currentLine() {
        if (open == null) {
            open = new Line(align, fontSize, bold);
            pending.add(open);
        }
        return open;
    }
}
