/*
 * Part of the plain stand-in for the POS device's service package com.common.service (what the
 * wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.common.service;

import android.graphics.Bitmap;

/**
 * One thing a stand-in printer put on paper, in the order printed. See StandInDevice.printed().
 */
public final class Printed {
    /** What kind of mark on the paper. */
    public enum Kind {
        /** A line of text; {@link #text} holds it (without the line break). */
        TEXT,
        /** A barcode; {@link #text} holds its content. */
        BARCODE,
        /** An image; {@link #image} and/or {@link #data} hold it, {@link #width}/{@link #height} its size. */
        IMAGE,
        /** Paper fed; {@link #amount} holds how far (in the caller's unit). */
        FEED,
        /** The paper was cut. */
        CUT,
        /** Raw bytes or a command string sent to the printer; {@link #data} / {@link #text} hold it. */
        COMMAND
    }

    /** Simple name of the stand-in printer class that printed it (e.g. "ThermalPrinter"). */
    public final String printer;
    public final Kind kind;
    public final String text;
    public final Bitmap image;
    public final byte[] data;
    public final int width;
    public final int height;
    public final int amount;
    /** Alignment in force (0 left, 1 middle, 2 right), for TEXT/BARCODE/IMAGE. */
    public final int align;
    /** Font size in force, for TEXT. */
    public final int fontSize;
    /** Bold in force, for TEXT. */
    public final boolean bold;

    public Printed(String printer, Kind kind, String text, Bitmap image, byte[] data, int width, int height,
                   int amount, int align, int fontSize, boolean bold) {
        this.printer = printer;
        this.kind = kind;
        this.text = text;
        this.image = image;
        this.data = data;
        this.width = width;
        this.height = height;
        this.amount = amount;
        this.align = align;
        this.fontSize = fontSize;
        this.bold = bold;
    }

    @Override
    public String toString() {
        switch (kind) {
            case TEXT:
            case BARCODE:
                return kind + "(" + printer + "): " + text;
            case IMAGE:
                return kind + "(" + printer + "): " + width + "x" + height;
            case FEED:
                return kind + "(" + printer + "): " + amount;
            default:
                return kind + "(" + printer + ")" + (text != null ? ": " + text : "");
        }
    }
}
