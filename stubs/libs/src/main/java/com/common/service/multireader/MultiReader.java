/*
 * Stand-in for the device service's class com.common.service.multireader.MultiReader, which
 * com.common.apiutil.multireader.MultiReader loads by reflection from the package
 * com.common.service; a plain simulated reader, not the vendor's code. Its public methods are
 * exactly the ones (names and parameter types) the wrapper looks up.
 */
package com.common.service.multireader;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.service.StandInDevice;
import com.common.service.StandInReader;
import com.telpo.tps550.api.idcard.IdentityMsg;
import com.telpo.tps550.api.idcard.T2OReaderCallBack;

/**
 * An ID-card + contactless reader that is always there, reading the cards a test put in front of
 * StandInDevice (the same reader the stand-in T2OReader reads); with no card it answers false /
 * null.
 */
public class MultiReader {
    public MultiReader(Context context) {
    }

    public Boolean openReader(Context context) {
        return true;
    }

    public void closeReader() {
    }

    public Boolean findIDCard() {
        return StandInReader.idCardPresent();
    }

    public Boolean selectIDCard() {
        return StandInReader.idCardPresent();
    }

    public byte[] readIDCard() {
        return StandInDevice.idCardRecord(false);
    }

    public IdentityMsg checkIDCard(boolean isNeedFp) {
        return StandInReader.readIdentity();
    }

    public byte[] getIDImage(IdentityMsg msg) {
        return StandInReader.photo(msg);
    }

    public Bitmap decodeIDImage(byte[] wltBuf) {
        return StandInReader.decodePhoto(wltBuf);
    }

    public byte[] getIDFinger(IdentityMsg msg) {
        return StandInReader.fingerprint(msg);
    }

    public byte[] sendAPDU(byte[] apduCmd) {
        return StandInReader.apdu(apduCmd);
    }

    /** {uid, card type} of the contactless card, or null. */
    public String[] readUIDType(boolean isNFC) {
        return StandInReader.uidAndType();
    }

    /** Whether {@code key} is the card's key and {@code uid} (if given) its UID. */
    public boolean passwordCheckType(int blockAddr, String key, String uid) {
        String cardUid = StandInReader.uid();
        return StandInReader.checkKey(key) && (uid == null || uid.equalsIgnoreCase(cardUid));
    }

    public String readDataType() {
        return StandInReader.readData();
    }

    public boolean writeDataType(String data) {
        return StandInReader.writeData(data);
    }

    public boolean addSubCommand(int eburseid, String commanddata) {
        return StandInReader.addSub(eburseid, commanddata);
    }

    public String readWalletCommand() {
        return StandInReader.readWallet();
    }

    public boolean writeWalletCommand(String cmd) {
        return StandInReader.writeWalletLog(cmd);
    }

    public String getIDSN() {
        return StandInDevice.SAM_ID;
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    public byte[] getIDPhyAddr() {
        return StandInDevice.idPhyAddr();
    }

    public boolean changePassword(String extra) {
        return StandInReader.changeKey(extra);
    }

    /** The stand-in's module is always up to date: reports success at once, on the caller's thread. */
    public void moduleUpdate(T2OReaderCallBack callBack) {
        if (callBack != null) {
            callBack.updateComplete(true);
        }
    }
}
