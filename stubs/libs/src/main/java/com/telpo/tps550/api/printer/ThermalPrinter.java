/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.printer.ThermalPrinter, which
 * com.common.apiutil.printer.ThermalPrinter loads by reflection from the package
 * com.common.service; a plain simulated printer, not the vendor's code. It has exactly the
 * public methods (names and parameter types) the wrapper looks up.
 */
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.CommonException;
import com.common.service.StandInDevice;

/**
 * A serial thermal printer that is always there and ready (status from
 * StandInDevice.getPrinterStatus()). Whatever it prints goes to StandInDevice.printed():
 * addString/addBarcode collect content, printString puts it on paper.
 */
public class ThermalPrinter {
    private final PrinterState head = new PrinterState("ThermalPrinter");
    private int paperWidth = 384;
    private boolean has80mmUsbPrinter;
    private long lastPrintTextMillis;

    public ThermalPrinter() {
    }

    public void start() {
        head.started = true;
    }

    public void start(boolean has80mmPrinter) {
        this.has80mmUsbPrinter = has80mmPrinter;
        head.started = true;
    }

    public void start(Context context) {
        head.started = true;
    }

    public void start(Context context, boolean has80mmPrinter) {
        start(has80mmPrinter);
    }

    public void printerPowerOn() {
        head.started = true;
    }

    public void printerPowerOff() {
        head.started = false;
    }

    public void reset() {
        head.resetFormat();
    }

    public void clearSerialSY581() {
        head.clear();
    }

    public void walkPaper(int distance) throws CommonException {
        head.feed(distance);
    }

    public void walkPaper681(int distance) throws CommonException {
        head.feed(distance);
    }

    public void stop() {
        head.started = false;
    }

    public void stop(boolean restore) {
        head.started = false;
    }

    public void stop(Context context) {
        head.started = false;
    }

    public void stop(Context context, boolean restore) {
        head.started = false;
    }

    /** 0 (STATUS_OK) unless a test set another status on StandInDevice. */
    public int checkStatus() {
        return StandInDevice.getPrinterStatus();
    }

    public void enlargeFontSize(int widthTimes, int heightTimes) {
        head.widthTimes = widthTimes;
        head.heightTimes = heightTimes;
    }

    public void setFontSize(int fontSize) {
        head.fontSize = fontSize;
    }

    public void setTem(int value) {
    }

    public void setHighlight(boolean highlight) {
    }

    public void setGray(int gray) {
        head.gray = gray;
    }

    public void setAlgin(int align) {
        head.align = align;
    }

    /** Adds {@code str} as one line (more if it holds "\n") to the pending content. */
    public void addString(String str) {
        head.add(str);
        head.closeLine();
    }

    public void addBarcode(String str) {
        head.addBarcode(str);
    }

    public void clearString() {
        head.clear();
    }

    public void printString() throws CommonException {
        long t0 = System.currentTimeMillis();
        head.print();
        lastPrintTextMillis = System.currentTimeMillis() - t0;
    }

    public void printString(String str) throws CommonException {
        head.printLine(str);
    }

    public void printStringPersian() throws CommonException {
        printString();
    }

    /** Prints the pending content, then feeds {@code value}. */
    public void printStringAndWalk(int state, int space, int value) throws CommonException {
        printString();
        head.feed(value);
    }

    public void setLineSpace(int space) {
        head.lineSpace = space;
    }

    public void setLeftIndent(int left) {
        head.leftIndent = left;
    }

    public void printLogo581Left(int leftSpace, Bitmap bitmap) throws CommonException {
        head.image(bitmap, null, 0, 0);
    }

    /** A gray copy of {@code bmpOriginal} (luminance of each pixel), or null for null. */
    public Bitmap toGrayscale(Bitmap bmpOriginal) {
        if (bmpOriginal == null) {
            return null;
        }
        int w = bmpOriginal.getWidth();
        int h = bmpOriginal.getHeight();
        int[] px = new int[w * h];
        bmpOriginal.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int y = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
            px[i] = (c & 0xFF000000) | (y << 16) | (y << 8) | y;
        }
        Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gray.setPixels(px, 0, w, 0, 0, w, h);
        return gray;
    }

    /** Prints {@code line} raw dot lines starting at {@code start}; the chars are the bytes. */
    public void printLogo(int start, int line, char[] data) throws CommonException {
        byte[] bytes = new byte[data == null ? 0 : data.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) data[i];
        }
        head.image(null, bytes, line == 0 ? 0 : bytes.length * 8 / line, line);
    }

    public void printLogo(Bitmap bitmap) throws CommonException {
        head.image(bitmap, null, 0, 0);
    }

    public void printLogo(Bitmap bitmap, int type) throws CommonException {
        head.image(bitmap, null, 0, 0);
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    /** Finds the next black mark; the stand-in's paper has one wherever it is asked for. */
    public void searchMark(int type, int means) {
    }

    public void paperCut() throws CommonException {
        head.cut();
    }

    public void paperCutAll() throws CommonException {
        head.cut();
    }

    public void sendCommand(String command) {
        head.command(command, null);
    }

    public void sendCommand(byte[] command, int len) {
        byte[] data = new byte[Math.max(0, Math.min(len, command == null ? 0 : command.length))];
        if (command != null) {
            System.arraycopy(command, 0, data, 0, data.length);
        }
        head.command(null, data);
    }

    public void setBold(boolean mode) {
        head.bold = mode;
    }

    public void setHas80mmUsbPrinter(boolean has80mm) {
        this.has80mmUsbPrinter = has80mm;
    }

    /** The stand-in has an 80mm USB printer whenever asked: true. */
    public boolean init80mmUsbPrinter(Context context) {
        has80mmUsbPrinter = true;
        paperWidth = 576;
        return true;
    }

    public void setInverse(boolean flag) {
    }

    public void setPaperWidth(int width) {
        this.paperWidth = width;
    }

    /** How many print jobs (text, line or image) this printer has printed. */
    public long getPrintCount() {
        return head.printCount;
    }

    /** Milliseconds the last printString() took. */
    public long getPrintTextTime() {
        return lastPrintTextMillis;
    }
}
