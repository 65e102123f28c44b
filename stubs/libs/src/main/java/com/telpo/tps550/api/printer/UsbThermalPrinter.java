/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.printer.UsbThermalPrinter,
 * which com.common.apiutil.printer.UsbThermalPrinter loads by reflection from the package
 * com.common.service; a plain simulated printer, not the vendor's code. Its public methods are
 * exactly the ones (names and parameter types) the wrapper looks up.
 */
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.service.StandInDevice;

/**
 * A USB thermal printer that is always there and ready (status from
 * StandInDevice.getPrinterStatus()). Whatever it prints goes to StandInDevice.printed():
 * addString/addStringOffset collect text (a line ends at "\n" or endLine()), printString puts it
 * on paper. com.common.apiutil.printer.NewUsbThermalPrinter, the SDK's own driver for the same
 * printer, is this class.
 */
public class UsbThermalPrinter {
    /** The print head; subclasses (NewUsbThermalPrinter) add to the same pending content. */
    final PrinterState head;
    private boolean autoAdjGray;

    public UsbThermalPrinter(Context context) {
        this.head = new PrinterState(getClass().getSimpleName());
    }

    public void start(int level) {
        head.gray = level;
        head.started = true;
    }

    public void start(String level) {
        head.started = true;
    }

    public void setPrintAuthLevel(int grade, String privateKey) {
    }

    public void reset() {
        head.resetFormat();
    }

    public void walkPaper(int step) throws CommonException {
        head.feed(step);
    }

    public void stop() {
        head.started = false;
    }

    /** 0 (STATUS_OK) unless a test set another status on StandInDevice. */
    public int checkStatus() {
        return StandInDevice.getPrinterStatus();
    }

    public void enlargeFontSize(int w, int h) {
        head.widthTimes = w;
        head.heightTimes = h;
    }

    public void setFontSize(int fontsize) {
        head.fontSize = fontsize;
    }

    public void setTextSize(int size) {
        head.fontSize = size;
    }

    public void setUnderline(boolean isUnderLine) {
    }

    public void setMonoSpace(boolean monospace) {
    }

    public void setHighlight(boolean highlight) {
    }

    public void setGray(int grayLevel) {
        head.gray = grayLevel;
    }

    public void setAlgin(int alginstyle) {
        head.align = alginstyle;
    }

    /** Adds {@code data} and ends the line. */
    public void addSringOneLine(String data) {
        head.add(data);
        head.endLine();
    }

    public void addString(String data) {
        head.add(data);
    }

    /** Adds {@code data} after {@code offset} blanks' worth of dots (one blank per half font size). */
    public void addStringOffset(int offset, String data) {
        int half = Math.max(1, head.fontSize / 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < offset / half; i++) {
            sb.append(' ');
        }
        head.add(sb.append(data == null ? "" : data).toString());
    }

    public void endLine() {
        head.endLine();
    }

    public void clearString() {
        head.clear();
    }

    public void printString() throws CommonException {
        head.print();
    }

    /** Prints the pending content, then feeds {@code walk}. */
    public void printStringAndWalk(int content, int space, int walk) throws CommonException {
        head.print();
        head.feed(walk);
    }

    public void setLineSpace(int height) {
        head.lineSpace = height;
    }

    public void setLeftIndent(int step) {
        head.leftIndent = step;
    }

    public void printLogo(Bitmap logo, boolean black) throws CommonException {
        head.image(logo, null, 0, 0);
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    /** Finds the next black mark; the stand-in's paper has one wherever it is asked for. */
    public void searchMark(int level, int dire) {
    }

    public void paperCut() throws CommonException {
        head.cut();
    }

    public void setBold(boolean bold) {
        head.bold = bold;
    }

    /** Width in dots {@code data} would take in the current font. */
    public int measureText(String data) {
        return head.measure(data);
    }

    public void autoBreakSet(boolean autobreak) {
    }

    public void setThripleHeight(boolean triple) {
        head.heightTimes = triple ? 3 : 1;
    }

    /** Prints a raw 1-bit image of {@code w} x {@code h} dots. */
    public void printLogoRaw(byte[] data, int w, int h) throws CommonException {
        head.image(null, data == null ? null : data.clone(), w, h);
    }

    public void printLogoRaw(byte[] data, int w, int h, boolean inBox) throws CommonException {
        head.image(null, data == null ? null : data.clone(), w, h);
    }

    /** Sends ESC/POS bytes as they are. */
    public void EscPosCommandExe(byte[] datas) {
        head.command(null, datas == null ? null : datas.clone());
    }

    public void setAutoAdjGray(boolean enable) {
        autoAdjGray = enable;
    }

    public boolean isAutoAdjGray() {
        return autoAdjGray;
    }

    public void setItalic(boolean enable) {
    }

    public void setAlgorithm(int algorithm) {
    }

    /**
     * For the SDK's own driver of this printer (NewUsbThermalPrinter): adds {@code text} to the
     * pending content as a line of its own.
     */
    protected void addPendingLine(String text) {
        head.closeLine();
        head.add(text);
        head.endLine();
    }

    /** For NewUsbThermalPrinter: prints the pending content. */
    protected void printPending() throws CommonException {
        head.print();
    }

    /** For NewUsbThermalPrinter: sets the alignment. */
    protected void setAlignment(int align) {
        head.closeLine();
        head.align = align;
    }
}
