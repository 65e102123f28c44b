/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.reader.SmartCardReader2, which
 * com.common.apiutil.reader.SmartCardReader2 loads by reflection from the package
 * com.common.service; a plain simulated reader, not the vendor's code. Its public methods and
 * constructors are exactly the ones (names and parameter types / counts) the wrapper looks up.
 */
package com.telpo.tps550.api.reader;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.reader.ICCardReader;

/**
 * A CPU-card reader on the device's contact-card slot (see CardSlot). open() powers the card; the
 * other calls need it open and throw otherwise (the wrapper then returns null / -1).
 */
public class SmartCardReader2 {
    private final CardSlot slot;

    public SmartCardReader2(Context context) {
        this(context, 0);
    }

    public SmartCardReader2(Context context, int slot) {
        this.slot = new CardSlot(context, ICCardReader.CARD_CPU, slot);
    }

    public SmartCardReader2(Context context, int slot, int port) {
        this(context, slot);
    }

    public boolean open() {
        return slot.open();
    }

    public byte[] transmit(byte[] C_APDU) throws CommonException {
        return slot.transmit(C_APDU, C_APDU == null ? 0 : C_APDU.length);
    }

    public byte[] transmit(byte[] C_APDU, int length) throws CommonException {
        return slot.transmit(C_APDU, length);
    }

    public int getProtocol() throws CommonException {
        return slot.getProtocol();
    }

    public int getProtocol(int type) throws CommonException {
        return slot.getProtocol();
    }

    /** The wrapper looks up set_mode with one int parameter. */
    public int set_mode(int mode) throws CommonException {
        return slot.setMode(mode, 0);
    }

    public int set_pps(int protocol, int fi) {
        return slot.setPps(protocol, fi);
    }
}
