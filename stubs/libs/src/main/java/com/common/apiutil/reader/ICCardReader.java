/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.reader.ICCardReader (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.reader;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.DeviceNotOpenException;
import com.common.service.StandInDevice;

import java.util.Arrays;

/**
 * The SDK's own low-level driver of the contact IC card slot, which the card-reader wrappers use
 * when the service package is not installed. Here it works on the card a test inserted with
 * StandInDevice.insertIcCard(); the stand-in has one slot, reached by every slot number. The int
 * results are 0 for success and -1 for failure.
 */
public class ICCardReader {
    /** open's card type for a CPU (smart) card; SLE4428 is 1, SLE4442 is 2. */
    public static final int CARD_CPU = 0;
    public static final int CARD_SLE4428 = 1;
    public static final int CARD_SLE4442 = 2;

    private volatile StandInDevice.IcCard opened;

    public ICCardReader(Context context) {
    }

    /** Powers the card in the slot; CommonException if there is none. */
    public void open(int cardType, int slot) throws CommonException {
        StandInDevice.IcCard card = StandInDevice.icCard();
        if (card == null) {
            throw new CommonException("no card in slot " + slot);
        }
        card.pscVerified = false;
        opened = card;
    }

    /** The card's answer to the first {@code length} bytes of {@code apdu}. */
    public byte[] transmit(int slot, byte[] apdu, int length) throws CommonException {
        StandInDevice.IcCard card = card();
        return card.apdu.apply(Arrays.copyOf(apdu, Math.min(length, apdu.length)));
    }

    /** 0 for T=0, 1 for T=1. */
    public int getProtocol(int slot) throws CommonException {
        return card().protocol;
    }

    public int set_mode(int mode, int etu) throws CommonException {
        card();
        return 0;
    }

    /** Selects the protocol (0 or 1) for the card: 0, or -1 without an open card or for another value. */
    public int set_pps(int protocol, int fi) {
        StandInDevice.IcCard card = opened;
        if (card == null || card != StandInDevice.icCard() || (protocol != 0 && protocol != 1)) {
            return -1;
        }
        card.protocol = protocol;
        return 0;
    }

    /** Copies {@code len} bytes of main memory from {@code start} into {@code out}; status 0 for each. */
    public int readmMinMemory(int slot, int start, int len, byte[] out, int[] status) {
        StandInDevice.IcCard card = openedOrNull();
        if (card == null || start < 0 || len < 0 || start + len > card.memory.length || out == null || out.length < len) {
            return -1;
        }
        System.arraycopy(card.memory, start, out, 0, len);
        if (status != null) {
            Arrays.fill(status, 0, Math.min(len, status.length), 0);
        }
        return 0;
    }

    /** Writes {@code len} bytes of {@code content} at {@code start}; needs the PSC verified first. */
    public int writeMainMemory(int slot, int start, byte[] content, int len) {
        StandInDevice.IcCard card = openedOrNull();
        if (card == null || !card.pscVerified || content == null || start < 0 || len < 0
                || len > content.length || start + len > card.memory.length) {
            return -1;
        }
        System.arraycopy(content, 0, card.memory, start, len);
        return 0;
    }

    /** 0 if {@code psc} is the card's PSC (its first psc.length bytes). */
    public int verifyPsc(int slot, byte[] psc) {
        StandInDevice.IcCard card = openedOrNull();
        if (card == null || psc == null || psc.length == 0
                || !Arrays.equals(psc, Arrays.copyOf(card.psc, psc.length))) {
            return -1;
        }
        card.pscVerified = true;
        return 0;
    }

    /** Sets a new PSC; needs the old one verified first. */
    public int updatePsc(int slot, byte[] newPsc) {
        StandInDevice.IcCard card = openedOrNull();
        if (card == null || !card.pscVerified || newPsc == null || newPsc.length == 0) {
            return -1;
        }
        card.psc = newPsc.clone();
        return 0;
    }

    private StandInDevice.IcCard openedOrNull() {
        StandInDevice.IcCard card = opened;
        return card != null && card == StandInDevice.icCard() ? card : null;
    }

    private StandInDevice.IcCard card() throws CommonException {
        StandInDevice.IcCard card = openedOrNull();
        if (card == null) {
            throw new DeviceNotOpenException("no open card");
        }
        return card;
    }
}
