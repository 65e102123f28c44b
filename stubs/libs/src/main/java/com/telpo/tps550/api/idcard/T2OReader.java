/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.idcard.T2OReader, which
 * com.common.apiutil.idcard.T2OReader loads by reflection from the package com.common.service; a
 * plain simulated reader, not the vendor's code. Its public methods are the ones (names and
 * parameter types) the wrapper looks up, except serialModuleUpdate (see below).
 */
package com.telpo.tps550.api.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.idcard.ReadCallBack;
import com.common.service.StandInDevice;
import com.common.service.StandInReader;

/**
 * A USB ID-card + contactless (Type A) reader that is always there, reading the cards a test put
 * in front of StandInDevice; with no card it answers false / null.
 * <p>
 * Not here: serialModuleUpdate(com.common.apiutil.idcard.T2OReaderCallBack). Its parameter type is
 * one of the app's own files (src/main/java), which this module, built before the app, cannot
 * see; the wrapper's call therefore ends in its NoSuchMethodException branch (printed, no call).
 */
public class T2OReader {
    private boolean open;

    public T2OReader() {
    }

    public boolean isSerialReader() {
        return false;
    }

    public boolean isSerialNFCReader() {
        return false;
    }

    public boolean isUSBReader(Context context) {
        return true;
    }

    public boolean openReader() {
        open = true;
        return true;
    }

    public boolean openReader(String port) {
        open = true;
        return true;
    }

    public boolean openReader(Context context) {
        open = true;
        return true;
    }

    public boolean resetModule() {
        return true;
    }

    public void closeReader() {
        open = false;
    }

    public boolean findIDCard() {
        return StandInReader.idCardPresent();
    }

    public boolean selectIDCard() {
        return StandInReader.idCardPresent();
    }

    /** The card's raw record (see StandInDevice.idCardRecord), without fingerprint. */
    public byte[] readIDCard() {
        return StandInDevice.idCardRecord(false);
    }

    public byte[] readIDCard(boolean isNeedFp) {
        return StandInDevice.idCardRecord(isNeedFp);
    }

    public IdentityMsg checkIDCard() {
        return StandInReader.readIdentity();
    }

    public IdentityMsg checkIDCard(boolean isNeedFp) {
        return StandInReader.readIdentity();
    }

    public void checkID_IC(ReadCallBack callBack) {
        StandInReader.checkIdIc(callBack);
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    public String getIDSam() {
        return StandInDevice.SAM_ID;
    }

    public byte[] getIDPhyAddr() {
        return StandInDevice.idPhyAddr();
    }

    public byte[] getIDImage(IdentityMsg msg) {
        return StandInReader.photo(msg);
    }

    public Bitmap decodeIDImage(byte[] image) {
        return StandInReader.decodePhoto(image);
    }

    public Bitmap old32DecodeIDImage(byte[] image) {
        return StandInReader.decodePhoto(image);
    }

    public byte[] getIDFinger(IdentityMsg msg) {
        return StandInReader.fingerprint(msg);
    }

    public byte[] sendAPDU(byte[] commandBytes) {
        return StandInReader.apdu(commandBytes);
    }

    public String readUIDTypeA() {
        return StandInReader.uid();
    }

    /** {uid, card type}, or null without a card. */
    public String[] readUIDTypeA(boolean isSelected, boolean isUID) {
        return StandInReader.uidAndType();
    }

    public String readUIDTypeA(boolean isSelected) {
        return StandInReader.uid();
    }

    public String readUIDTypeA(int num, boolean isSelected) {
        return StandInReader.uid();
    }

    public boolean passwordCheckTypeA(String keyType, String keyPass) {
        return StandInReader.checkKey(keyPass);
    }

    public boolean passwordCheckTypeA(String keyType, String keyPass, int blockNum) {
        return StandInReader.checkKey(keyPass);
    }

    public String readDataTYPEA() {
        return StandInReader.readData();
    }

    public boolean addSubCommand(int addOrSub, String money) {
        return StandInReader.addSub(addOrSub, money);
    }

    public String readWalletCommand() {
        return StandInReader.readWallet();
    }

    public boolean writeWalletCommand(String commandLog) {
        return StandInReader.writeWalletLog(commandLog);
    }

    public boolean changePassword(String oldNewPassnum) {
        return StandInReader.changeKey(oldNewPassnum);
    }

    public boolean writeDataTypeA(String data) {
        return StandInReader.writeData(data);
    }

    /** The stand-in's module is always up to date: true. */
    public boolean usbModuleUpdate(Context context) {
        return true;
    }

    /** The module firmware image; the stand-in has none: an empty array. */
    public byte[] decodeProjectBin() {
        return new byte[0];
    }

    public String readCreditNum() {
        return StandInReader.creditNum();
    }
}
