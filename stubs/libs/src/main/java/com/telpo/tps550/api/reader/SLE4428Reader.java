/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.reader.SLE4428Reader, which
 * com.common.apiutil.reader.SLE4428Reader loads by reflection from the package
 * com.common.service; a plain simulated reader, not the vendor's code. Its public methods are
 * exactly the ones (names and parameter types) the wrapper looks up (open() for CardReader).
 */
package com.telpo.tps550.api.reader;

import android.content.Context;

import com.common.apiutil.reader.ICCardReader;

/**
 * An SLE4428 memory-card reader on the device's contact-card slot (see CardSlot): open() powers
 * the card, memory is read freely and written after pscVerify.
 */
public class SLE4428Reader {
    private final CardSlot slot;

    public SLE4428Reader(Context context) {
        this.slot = new CardSlot(context, ICCardReader.CARD_SLE4428, 0);
    }

    public boolean open() {
        return slot.open();
    }

    /** {@code dataLen} bytes of main memory from {@code startAddress}, or null. */
    public byte[] readMainMemory(int startAddress, int dataLen) {
        return slot.read(startAddress, dataLen);
    }

    public boolean updateMainMemory(int startAddress, byte[] content) {
        return slot.write(startAddress, content);
    }

    public boolean pscVerify(byte[] pscCode) {
        return slot.verify(pscCode);
    }

    public boolean pscModify(byte[] newPsc) {
        return slot.modify(newPsc);
    }

    public byte[] getUserCode() {
        return slot.userCode();
    }
}
