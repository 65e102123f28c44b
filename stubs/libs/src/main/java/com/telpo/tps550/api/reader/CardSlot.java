/*
 * Part of the plain stand-in for the POS device's reader classes in com.telpo.tps550.api.reader
 * (what the wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.telpo.tps550.api.reader;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.reader.ICCardReader;
import com.common.service.StandInDevice;

import java.security.InvalidParameterException;

/**
 * What the stand-in service readers share: they drive the device's one contact-card slot through
 * the same low-level driver the SDK uses locally (ICCardReader), on the card a test inserted with
 * StandInDevice.insertIcCard(). Bad arguments throw InvalidParameterException, which the wrappers
 * pass on to their callers.
 */
final class CardSlot {
    private final ICCardReader driver;
    private final int cardType;
    final int slot;

    CardSlot(Context context, int cardType, int slot) {
        this.driver = new ICCardReader(context);
        this.cardType = cardType;
        this.slot = slot;
    }

    boolean open() {
        try {
            driver.open(cardType, slot);
            return true;
        } catch (CommonException e) {
            return false;
        }
    }

    byte[] transmit(byte[] apdu, int length) throws CommonException {
        if (apdu == null) {
            throw new NullPointerException("C_APDU");
        }
        if (apdu.length < 4 || length < 4 || length > apdu.length) {
            throw new InvalidParameterException("APDU too short or length out of range");
        }
        return driver.transmit(slot, apdu, length);
    }

    int getProtocol() throws CommonException {
        return driver.getProtocol(slot);
    }

    int setMode(int mode, int etu) throws CommonException {
        return driver.set_mode(mode, etu);
    }

    int setPps(int protocol, int fi) {
        return driver.set_pps(protocol, fi);
    }

    byte[] read(int start, int length) {
        if (start < 0 || length < 0) {
            throw new InvalidParameterException("start or length negative");
        }
        byte[] out = new byte[length];
        return driver.readmMinMemory(slot, start, length, out, new int[length]) == 0 ? out : null;
    }

    boolean write(int start, byte[] content) {
        if (content == null) {
            throw new NullPointerException("content");
        }
        if (start < 0) {
            throw new InvalidParameterException("start negative");
        }
        return driver.writeMainMemory(slot, start, content, content.length) == 0;
    }

    boolean verify(byte[] psc) {
        if (psc == null) {
            throw new NullPointerException("psc");
        }
        return driver.verifyPsc(slot, psc) == 0;
    }

    boolean modify(byte[] psc) {
        if (psc == null) {
            throw new NullPointerException("psc");
        }
        return driver.updatePsc(slot, psc) == 0;
    }

    byte[] protectionMemory() {
        StandInDevice.IcCard card = StandInDevice.icCard();
        return card == null ? null : card.protection.clone();
    }

    byte[] userCode() {
        StandInDevice.IcCard card = StandInDevice.icCard();
        return card == null ? null : card.userCode.clone();
    }
}
