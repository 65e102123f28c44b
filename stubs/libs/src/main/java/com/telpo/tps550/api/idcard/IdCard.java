/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.idcard.IdCard, which
 * com.common.apiutil.idcard.IdCard(Context) loads by reflection from the package
 * com.common.service; a plain simulated reader, not the vendor's code. Its public methods are
 * exactly the ones (names and parameter types) the wrapper looks up.
 */
package com.telpo.tps550.api.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.common.apiutil.TimeoutException;
import com.common.apiutil.idcard.IdCardNotCheckException;
import com.common.apiutil.idcard.ReadCallBack;
import com.common.service.StandInDevice;
import com.common.service.StandInReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An ID-card reader that is always there, reading the ID card a test put on StandInDevice.
 * checkIdCard waits for nothing: with no card it throws TimeoutException at once (the wrapper
 * reports it as its TimeoutException). The "image" data of a checked card is its full record
 * (StandInDevice.idCardRecord), the layout IdCard.decodeIdCardBaseInfo reads.
 */
public class IdCard {
    private String serialPort;
    private com.common.entity.IdentityMsg checked;

    public IdCard(Context context) {
    }

    public boolean isSerialReader() {
        return serialPort != null;
    }

    public void open() {
    }

    public void open(Context context) {
    }

    public void open(int baudrate, int port) {
        serialPort = "/dev/ttyS" + port;
    }

    public void open(int deviceNumber, String serialPortPath) {
        serialPort = serialPortPath;
    }

    public void open(int deviceNumber) {
    }

    /** 0: opened. */
    public int open(int type, Context context) {
        return 0;
    }

    /** The card on the reader; TimeoutException if there is none. */
    public IdentityMsg checkIdCard(int timeout) throws TimeoutException {
        IdentityMsg msg = StandInReader.readIdentity();
        if (msg == null) {
            throw new TimeoutException("no ID card within " + timeout);
        }
        checked = msg;
        return msg;
    }

    public IdentityMsg checkIdCardOverseas(int timeout) throws TimeoutException {
        return checkIdCard(timeout);
    }

    public IdentityMsg checkIdCardOverseas() throws TimeoutException {
        return checkIdCard(0);
    }

    public String readUIDTypeA() {
        return StandInReader.uid();
    }

    public boolean passwordCheckTypeA(String sectornumber, String passtext) {
        return StandInReader.checkKey(passtext);
    }

    public boolean passwordCheckTypeA(String sectornumber, String passtext, int keytype) {
        return StandInReader.checkKey(passtext);
    }

    public String readDataTYPEA() {
        return StandInReader.readData();
    }

    public boolean writeDataTypeA(String writetext) {
        return StandInReader.writeData(writetext);
    }

    public void checkID_IC(ReadCallBack callBack) {
        StandInReader.checkIdIc(callBack);
    }

    public boolean resetModule() {
        return true;
    }

    /** The last checked card's record with its photo; IdCardNotCheckException if none was checked. */
    public byte[] getIdCardImage() throws IdCardNotCheckException {
        requireChecked();
        return StandInDevice.idCardRecord(false);
    }

    /** Writes the photo part of {@code idCardData} to the file {@code path}: 0, or -1 if it cannot. */
    public int saveIdCardImage(byte[] idCardData, String path) {
        if (idCardData == null || path == null) {
            return -1;
        }
        byte[] photo = idCardData;
        if (idCardData.length == 1297 || idCardData.length == 2321) {
            photo = java.util.Arrays.copyOfRange(idCardData, 272, 1296);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(photo);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public byte[] getIdCardImageOverseas(com.common.entity.IdentityMsg identityMsg) {
        return StandInReader.photo(identityMsg);
    }

    /** Fingerprint data of the last checked card (null if it has none). */
    public byte[] getFringerPrint() throws IdCardNotCheckException {
        requireChecked();
        return StandInReader.fingerprint(checked);
    }

    public byte[] getFringerPrintOverseas(com.common.entity.IdentityMsg identityMsg) {
        return StandInReader.fingerprint(identityMsg);
    }

    public Bitmap decodeIdCardImage(byte[] idCardData) {
        return StandInReader.decodePhoto(idCardData);
    }

    public Bitmap decodeIdCardImageOverseas(byte[] idCardData) {
        return StandInReader.decodePhoto(idCardData);
    }

    public String getSAM() {
        return StandInDevice.SAM_ID;
    }

    public String getVersion() {
        return StandInDevice.VERSION;
    }

    public byte[] getPhyAddr() {
        return StandInDevice.idPhyAddr();
    }

    /** 0: closed. */
    public int close() {
        serialPort = null;
        checked = null;
        return 0;
    }

    public void usbClose() {
    }

    public boolean isNumeric(String str) {
        return StandInDevice.isDigits(str);
    }

    public void closeStream() {
    }

    /** Find, select and read in one go. */
    public void allStep() {
        if (StandInReader.idCardPresent()) {
            checked = StandInReader.readIdentity();
        }
    }

    public boolean findCard() {
        return StandInReader.idCardPresent();
    }

    public boolean selectCard() {
        return StandInReader.idCardPresent();
    }

    public boolean readCard() {
        if (!StandInReader.idCardPresent()) {
            return false;
        }
        checked = StandInReader.readIdentity();
        return true;
    }

    /** 0 if a card is found, -1 if not. */
    public int usb_idcard_find() {
        return StandInReader.idCardPresent() ? 0 : -1;
    }

    public int usb_idcard_select() {
        return StandInReader.idCardPresent() ? 0 : -1;
    }

    public byte[] usb_idcard_read() {
        return StandInDevice.idCardRecord(false);
    }

    /** v1 / v2 rounded half-up to {@code scale} decimals; IllegalAccessException for a negative scale. */
    public double div(double v1, double v2, int scale) throws IllegalAccessException {
        if (scale < 0) {
            throw new IllegalAccessException("scale must not be negative");
        }
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** The serial port the reader was opened on, or null for the USB reader. */
    public String selectSerial() {
        return serialPort;
    }

    /** 0: reset. */
    public int resetModule(int type) {
        return 0;
    }

    /**
     * Copies the card's photo into {@code buffer} and its fingerprint into {@code fingerprint}
     * (as much as fits): 0, or -1 without a card.
     */
    public int getimage(byte[] buffer, byte[] fingerprint) {
        if (!StandInReader.idCardPresent()) {
            return -1;
        }
        byte[] photo = StandInReader.photo(null);
        if (buffer != null && photo != null) {
            System.arraycopy(photo, 0, buffer, 0, Math.min(photo.length, buffer.length));
        }
        byte[] fp = StandInReader.fingerprint(null);
        if (fingerprint != null && fp != null) {
            System.arraycopy(fp, 0, fingerprint, 0, Math.min(fp.length, fingerprint.length));
        }
        return 0;
    }

    private void requireChecked() throws IdCardNotCheckException {
        if (checked == null) {
            throw new IdCardNotCheckException();
        }
    }
}
