/*
 * Part of the plain stand-in for the POS device's service package com.common.service (what the
 * wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.common.service;

import android.graphics.Bitmap;

import com.common.apiutil.idcard.ReadCallBack;
import com.common.entity.IdentityMsg;

import java.util.Arrays;

/**
 * What the stand-in ID-card / contactless readers (IdCard, T2OReader, MultiReader and the SDK's
 * T2OUSBReader) do, over the cards a test put in front of StandInDevice. A reader that finds no
 * card answers false / null.
 */
public final class StandInReader {
    /** addSubCommand's "add" (T2OReader.ADD). */
    public static final int ADD = 1;
    /** addSubCommand's "subtract" (T2OReader.SUB). */
    public static final int SUB = 2;

    private StandInReader() {
    }

    public static boolean idCardPresent() {
        return StandInDevice.idCard() != null;
    }

    /** The ID card on the reader, as the service's IdentityMsg; null if none. */
    public static com.telpo.tps550.api.idcard.IdentityMsg readIdentity() {
        IdentityMsg card = StandInDevice.idCard();
        return card == null ? null
                : StandInDevice.copyIdentity(card, new com.telpo.tps550.api.idcard.IdentityMsg());
    }

    /** The card's photo bytes: those of {@code msg} if it has any, else those of the card on the reader. */
    public static byte[] photo(IdentityMsg msg) {
        if (msg != null && msg.getHead_photo() != null) {
            return msg.getHead_photo().clone();
        }
        IdentityMsg card = StandInDevice.idCard();
        return card == null || card.getHead_photo() == null ? null : card.getHead_photo().clone();
    }

    /** Fingerprint data of the card on the reader (whose number is {@code msg}'s, if given); null if none. */
    public static byte[] fingerprint(IdentityMsg msg) {
        IdentityMsg card = StandInDevice.idCard();
        byte[] fp = StandInDevice.idFingerprint();
        if (card == null || fp == null) {
            return null;
        }
        if (msg != null && msg.getNo() != null && !msg.getNo().equals(card.getNo())) {
            return null;
        }
        return fp.clone();
    }

    /** Decodes a photo: the photo part of a full card record, or the bytes as an image. */
    public static Bitmap decodePhoto(byte[] data) {
        if (data != null && (data.length == 1297 || data.length == 2321)) {
            data = Arrays.copyOfRange(data, 272, 1296);
        }
        return StandInDevice.decodeImage(data);
    }

    // ---- contactless

    private static StandInDevice.ContactlessCard card() {
        return StandInDevice.contactlessCard();
    }

    /** UID of the contactless card in the field, or null. */
    public static String uid() {
        StandInDevice.ContactlessCard c = card();
        return c == null ? null : c.uid;
    }

    /** {uid, type} of the contactless card in the field, or null. */
    public static String[] uidAndType() {
        StandInDevice.ContactlessCard c = card();
        return c == null ? null : new String[]{c.uid, c.type};
    }

    /** Whether a card is in the field and {@code key} is its key (case ignored). */
    public static boolean checkKey(String key) {
        StandInDevice.ContactlessCard c = card();
        return c != null && key != null && key.equalsIgnoreCase(c.key);
    }

    public static String readData() {
        StandInDevice.ContactlessCard c = card();
        return c == null ? null : c.data;
    }

    public static boolean writeData(String data) {
        StandInDevice.ContactlessCard c = card();
        if (c == null || data == null) {
            return false;
        }
        c.data = data;
        return true;
    }

    /**
     * Adds to (ADD) or takes from (SUB) the purse {@code money}, a whole number of the purse's
     * unit. False if no card, not a number, another operation, or not enough in the purse.
     */
    public static boolean addSub(int addOrSub, String money) {
        StandInDevice.ContactlessCard c = card();
        if (c == null || !StandInDevice.isDigits(money)) {
            return false;
        }
        long amount = Long.parseLong(money);
        if (addOrSub == ADD) {
            c.balance += amount;
            return true;
        } else if (addOrSub == SUB && c.balance >= amount) {
            c.balance -= amount;
            return true;
        }
        return false;
    }

    /** The purse balance as a decimal string, or null if no card. */
    public static String readWallet() {
        StandInDevice.ContactlessCard c = card();
        return c == null ? null : Long.toString(c.balance);
    }

    public static boolean writeWalletLog(String log) {
        StandInDevice.ContactlessCard c = card();
        if (c == null) {
            return false;
        }
        c.walletLog = log;
        return true;
    }

    /**
     * Changes the card's key. {@code oldNew} is the old key followed by the new one (12 hex digits
     * each); the change is made only if the old one is right.
     */
    public static boolean changeKey(String oldNew) {
        StandInDevice.ContactlessCard c = card();
        if (c == null || oldNew == null || oldNew.length() < 24) {
            return false;
        }
        String old = oldNew.substring(0, 12);
        if (!old.equalsIgnoreCase(c.key)) {
            return false;
        }
        c.key = oldNew.substring(12, 24).toUpperCase();
        return true;
    }

    /** The contactless card's answer to {@code apdu}, or null if no card. */
    public static byte[] apdu(byte[] apdu) {
        StandInDevice.ContactlessCard c = card();
        return c == null || apdu == null ? null : c.apdu.apply(apdu.clone());
    }

    public static String creditNum() {
        StandInDevice.ContactlessCard c = card();
        return c == null ? null : c.creditNum;
    }

    /**
     * checkID_IC: an ID card on the reader gives checkIDSuccess, else a contactless card gives
     * checkICSuccess with its UID, else (no card) checkIDfailed. Called on the caller's thread.
     */
    public static void checkIdIc(ReadCallBack callBack) {
        if (callBack == null) {
            return;
        }
        IdentityMsg id = StandInDevice.idCard();
        if (id != null) {
            callBack.checkIDSuccess(StandInDevice.copyIdentity(id, new IdentityMsg()));
        } else if (uid() != null) {
            callBack.checkICSuccess(uid());
        } else {
            callBack.checkIDfailed();
        }
    }
}
