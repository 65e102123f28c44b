/*
 * Part of the plain stand-in for the POS device's service package com.common.service (what the
 * wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.common.service;

import android.graphics.Bitmap;

import com.common.entity.IdentityMsg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The one simulated device behind every stand-in class (printers, card readers, magnetic reader,
 * money box, serial ports, sub-LCD), and the hooks a test uses to see what the device did or to
 * put a card in front of it. All state is static (one device per JVM / Robolectric sandbox); call
 * {@link #reset()} between tests.
 *
 * <pre>
 *   StandInDevice.reset();
 *   ...print through com.common.apiutil.printer.ThermalPrinter...
 *   assertEquals(List.of("TOTAL 12.50"), StandInDevice.printedLines());
 *
 *   StandInDevice.presentIdCard(msg);                 // ID card on the reader
 *   StandInDevice.presentContactlessCard("04A1B2C3", "M1").data = "...";
 *   StandInDevice.insertIcCard();                     // contact IC card in the slot
 *   StandInDevice.swipeMagneticCard(null, "6222...=2512", null);
 * </pre>
 */
public final class StandInDevice {
    /** Version string every stand-in class reports. */
    public static final String VERSION = "STANDIN-1.0";
    /** SAM id the ID-card readers report. */
    public static final String SAM_ID = "05.01-20240101-0000000001-0000000001";
    /** Transport key of a new contactless card (and the key password checks compare with). */
    public static final String DEFAULT_KEY = "FFFFFFFFFFFF";
    /** APDU status word "success", the default answer of a card. */
    public static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private StandInDevice() {
    }

    // ------------------------------------------------------------------ printers

    private static final List<Printed> PRINTED = new ArrayList<>();
    private static volatile int printerStatus = 0;

    /** Everything printed so far by any stand-in printer, in order (a copy). */
    public static List<Printed> printed() {
        synchronized (PRINTED) {
            return new ArrayList<>(PRINTED);
        }
    }

    /** The text lines printed so far (TEXT items only), in order. */
    public static List<String> printedLines() {
        List<String> lines = new ArrayList<>();
        for (Printed p : printed()) {
            if (p.kind == Printed.Kind.TEXT) {
                lines.add(p.text);
            }
        }
        return lines;
    }

    /** {@link #printedLines()} joined with "\n". */
    public static String printedText() {
        return String.join("\n", printedLines());
    }

    /** Forgets what was printed (the printers' settings are kept). */
    public static void clearPrinted() {
        synchronized (PRINTED) {
            PRINTED.clear();
        }
    }

    /** Called by the stand-in printers for each mark they put on paper. */
    public static void print(Printed item) {
        synchronized (PRINTED) {
            PRINTED.add(item);
        }
    }

    /** What checkStatus() answers: 0 ready (the default), 1 no paper, 2 over heat, ... */
    public static int getPrinterStatus() {
        return printerStatus;
    }

    /**
     * Sets the printer status. While it is 1 (no paper) or 2 (over heat), printing throws the
     * printer's NoPaperException / OverHeatException, which the wrappers report as theirs.
     */
    public static void setPrinterStatus(int status) {
        printerStatus = status;
    }

    // ------------------------------------------------------------------ ID card

    private static volatile IdentityMsg idCard;
    private static volatile byte[] idFingerprint;
    private static volatile byte[] idPhyAddr;

    /** Puts an ID card on the reader. */
    public static void presentIdCard(IdentityMsg card) {
        presentIdCard(card, null);
    }

    /** Puts an ID card with fingerprint data on the reader. */
    public static void presentIdCard(IdentityMsg card, byte[] fingerprint) {
        idCard = card;
        idFingerprint = fingerprint;
        idPhyAddr = null;
    }

    /** Sets the physical (chip) address the reader reports for the card (8 bytes by default). */
    public static void setIdCardPhyAddr(byte[] phyAddr) {
        idPhyAddr = phyAddr;
    }

    public static void removeIdCard() {
        idCard = null;
        idFingerprint = null;
        idPhyAddr = null;
    }

    /** The ID card on the reader, or null. */
    public static IdentityMsg idCard() {
        return idCard;
    }

    /** Fingerprint data of the ID card on the reader, or null. */
    public static byte[] idFingerprint() {
        return idFingerprint;
    }

    /** Physical address of the ID card on the reader: as set, else the first 8 bytes of its number. */
    public static byte[] idPhyAddr() {
        IdentityMsg card = idCard;
        if (card == null) {
            return null;
        }
        if (idPhyAddr != null) {
            return idPhyAddr.clone();
        }
        String no = card.getNo() == null ? "" : card.getNo();
        return Arrays.copyOf(no.getBytes(StandardCharsets.US_ASCII), 8);
    }

    /** Copies every property of {@code from} onto {@code to} and returns {@code to}. */
    public static <T extends IdentityMsg> T copyIdentity(IdentityMsg from, T to) {
        to.setName(from.getName());
        to.setSex(from.getSex());
        to.setNation(from.getNation());
        to.setBorn(from.getBorn());
        to.setAddress(from.getAddress());
        to.setApartment(from.getApartment());
        to.setPeriod(from.getPeriod());
        to.setNo(from.getNo());
        to.setHead_photo(from.getHead_photo());
        to.setCountry(from.getCountry());
        to.setCn_name(from.getCn_name());
        to.setIdcard_version(from.getIdcard_version());
        to.setCard_type(from.getCard_type());
        to.setReserve(from.getReserve());
        to.setPassNum(from.getPassNum());
        to.setIssuesNum(from.getIssuesNum());
        to.setCardSignal(from.getCardSignal());
        return to;
    }

    /**
     * The raw record a reader returns for the card on it (readIDCard and the like), in the layout
     * IdCard.decodeIdCardBaseInfo reads: 10 header bytes, 6 length bytes (text 256, photo 1024,
     * fingerprint 0 or 1024, big-endian), 256 bytes of text (UTF-16LE, fixed-width fields padded
     * with blanks), 1024 photo bytes, the fingerprint bytes if asked for, and a check byte:
     * 1297 bytes, or 2321 with the fingerprint. Null when no card is on the reader.
     */
    public static byte[] idCardRecord(boolean withFingerprint) {
        IdentityMsg c = idCard;
        if (c == null) {
            return null;
        }
        boolean foreign = "I".equals(c.getCard_type());
        StringBuilder t = new StringBuilder();
        if (foreign) {
            field(t, c.getName(), 60);
            field(t, c.getSex(), 1);
            field(t, c.getNo(), 15);
            field(t, c.getCountry(), 3);
            field(t, c.getCn_name(), 15);
            field(t, c.getPeriod(), 16);
            field(t, c.getBorn(), 8);
            field(t, c.getIdcard_version(), 2);
            field(t, c.getApartment(), 4);
            field(t, c.getCard_type(), 1);
            field(t, c.getReserve(), 3);
        } else {
            field(t, c.getName(), 15);
            field(t, c.getSex(), 1);
            field(t, c.getNation(), 2);
            field(t, c.getBorn(), 8);
            field(t, c.getAddress(), 35);
            field(t, c.getNo(), 18);
            field(t, c.getApartment(), 15);
            field(t, c.getPeriod(), 16);
            field(t, c.getPassNum(), 9);
            field(t, c.getIssuesNum(), 2);
            field(t, null, 3);
            field(t, c.getCardSignal(), 1);
            field(t, c.getReserve(), 3);
        }
        field(t, null, 128 - t.length());
        byte[] text = t.toString().getBytes(StandardCharsets.UTF_16LE);
        byte[] photo = Arrays.copyOf(c.getHead_photo() == null ? new byte[0] : c.getHead_photo(), 1024);
        byte[] fp = withFingerprint
                ? Arrays.copyOf(idFingerprint == null ? new byte[0] : idFingerprint, 1024) : new byte[0];
        byte[] out = new byte[10 + 6 + 256 + 1024 + fp.length + 1];
        byte[] header = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 0, 0, 0, (byte) 0x90};
        int bodyLength = out.length - 7;
        header[5] = (byte) (bodyLength >> 8);
        header[6] = (byte) bodyLength;
        System.arraycopy(header, 0, out, 0, 10);
        out[10] = 0x01;
        out[11] = 0x00;
        out[12] = 0x04;
        out[13] = 0x00;
        out[14] = (byte) (fp.length >> 8);
        out[15] = (byte) fp.length;
        System.arraycopy(text, 0, out, 16, 256);
        System.arraycopy(photo, 0, out, 272, 1024);
        System.arraycopy(fp, 0, out, 1296, fp.length);
        byte check = 0;
        for (int i = 5; i < out.length - 1; i++) {
            check ^= out[i];
        }
        out[out.length - 1] = check;
        return out;
    }

    private static void field(StringBuilder t, String value, int width) {
        String v = value == null ? "" : value;
        if (v.length() > width) {
            v = v.substring(0, width);
        }
        t.append(v);
        for (int i = v.length(); i < width; i++) {
            t.append(' ');
        }
    }

    // ------------------------------------------------------------------ contactless card

    /** A contactless (Type A / M1 / CPU) card in the reader's field. Fields may be changed by a test. */
    public static final class ContactlessCard {
        /** UID as uppercase hex. */
        public volatile String uid;
        /** Card type as the reader reports it, e.g. "M1" or "CPU". */
        public volatile String type;
        /** What readDataTYPEA / readDataType return; writeDataTypeA stores here. */
        public volatile String data = "";
        /** The key password checks compare with; changePassword changes it. */
        public volatile String key = DEFAULT_KEY;
        /** Electronic purse balance, in the unit of the amounts given to addSubCommand. */
        public volatile long balance;
        /** Last purse command log written with writeWalletCommand. */
        public volatile String walletLog;
        /** Card number readCreditNum returns (null if the card has none). */
        public volatile String creditNum;
        /** Answers APDUs sent to the card; by default 90 00. */
        public volatile Function<byte[], byte[]> apdu = c -> SW_OK.clone();

        ContactlessCard(String uid, String type) {
            this.uid = uid;
            this.type = type;
        }
    }

    private static volatile ContactlessCard contactless;

    /** Puts a contactless card in the field and returns it for further setup. */
    public static ContactlessCard presentContactlessCard(String uidHex, String type) {
        ContactlessCard card = new ContactlessCard(uidHex == null ? null : uidHex.toUpperCase(), type);
        contactless = card;
        return card;
    }

    public static void removeContactlessCard() {
        contactless = null;
    }

    /** The contactless card in the field, or null. */
    public static ContactlessCard contactlessCard() {
        return contactless;
    }

    // ------------------------------------------------------------------ contact IC card

    /** A contact IC card in the slot (CPU card, SLE4442 or SLE4428 memory card). */
    public static final class IcCard {
        /** Answer to reset. */
        public volatile byte[] atr = {0x3B, 0x00};
        /** 0 for T=0, 1 for T=1. */
        public volatile int protocol = 0;
        /** Main memory of a memory card (SLE4442: 256 bytes, SLE4428: 1024 bytes). */
        public final byte[] memory = new byte[1024];
        /** Protection memory of an SLE4442 card. */
        public final byte[] protection = new byte[4];
        /** PSC (password) of a memory card: 3 bytes for SLE4442, 2 for SLE4428. */
        public volatile byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        /** User (issuer) code of the card. */
        public volatile byte[] userCode = {0x00, 0x00, 0x00, 0x00};
        /** Whether the PSC has been verified since the card was inserted. */
        public volatile boolean pscVerified;
        /** Answers APDUs sent to a CPU card; by default 90 00. */
        public volatile Function<byte[], byte[]> apdu = c -> SW_OK.clone();

        IcCard() {
            Arrays.fill(memory, (byte) 0xFF);
        }
    }

    private static volatile IcCard icCard;

    /** Inserts a contact IC card in the slot and returns it for further setup. */
    public static IcCard insertIcCard() {
        IcCard card = new IcCard();
        icCard = card;
        return card;
    }

    public static void removeIcCard() {
        icCard = null;
    }

    /** The contact IC card in the slot, or null. */
    public static IcCard icCard() {
        return icCard;
    }

    // ------------------------------------------------------------------ magnetic card

    private static volatile String[] magneticTracks;

    /**
     * Swipes a magnetic card: the next check/read of the magnetic reader returns these three
     * tracks (a track may be null), once.
     */
    public static void swipeMagneticCard(String track1, String track2, String track3) {
        magneticTracks = new String[]{track1, track2, track3};
    }

    /** Tracks of the swiped card not yet read, or null. */
    public static String[] pendingMagneticTracks() {
        String[] t = magneticTracks;
        return t == null ? null : t.clone();
    }

    /** Takes the swiped card's tracks (null if none), so that each swipe is read once. */
    public static String[] takeMagneticTracks() {
        String[] t = magneticTracks;
        magneticTracks = null;
        return t;
    }

    // ------------------------------------------------------------------ money box

    private static volatile boolean moneyBoxOpen;
    private static volatile int moneyBoxOpenCount;

    /** Opens (true) or closes (false) the money box. */
    public static void setMoneyBox(boolean open) {
        if (open) {
            moneyBoxOpenCount++;
        }
        moneyBoxOpen = open;
    }

    public static boolean isMoneyBoxOpen() {
        return moneyBoxOpen;
    }

    /** How many times the money box was opened. */
    public static int moneyBoxOpenCount() {
        return moneyBoxOpenCount;
    }

    // ------------------------------------------------------------------ serial ports

    private static final List<byte[]> SERIAL_SENT = new ArrayList<>();

    /** Records bytes a stand-in serial port sent. */
    public static void serialSend(byte[] data) {
        synchronized (SERIAL_SENT) {
            SERIAL_SENT.add(data == null ? new byte[0] : data.clone());
        }
    }

    /** Everything sent through the stand-in serial ports (RS232 / RS485 / TTL), in order. */
    public static List<byte[]> serialSent() {
        synchronized (SERIAL_SENT) {
            return new ArrayList<>(SERIAL_SENT);
        }
    }

    // ------------------------------------------------------------------ sub LCD

    private static final List<Object> LCD_SHOWN = new ArrayList<>();

    /** Records what the sub-LCD showed (a String or a Bitmap). */
    public static void lcdShow(Object content) {
        synchronized (LCD_SHOWN) {
            LCD_SHOWN.add(content);
        }
    }

    /** Everything the sub-LCD showed, in order: Strings for text, Bitmaps for images. */
    public static List<Object> lcdShown() {
        synchronized (LCD_SHOWN) {
            return Collections.unmodifiableList(new ArrayList<>(LCD_SHOWN));
        }
    }

    /** What the sub-LCD shows now (its last content), or null. */
    public static Object lcdContent() {
        synchronized (LCD_SHOWN) {
            return LCD_SHOWN.isEmpty() ? null : LCD_SHOWN.get(LCD_SHOWN.size() - 1);
        }
    }

    // ------------------------------------------------------------------ all

    /** Back to a new device: nothing printed, status ready, no card anywhere, box closed. */
    public static void reset() {
        clearPrinted();
        printerStatus = 0;
        removeIdCard();
        contactless = null;
        icCard = null;
        magneticTracks = null;
        moneyBoxOpen = false;
        moneyBoxOpenCount = 0;
        synchronized (SERIAL_SENT) {
            SERIAL_SENT.clear();
        }
        synchronized (LCD_SHOWN) {
            LCD_SHOWN.clear();
        }
    }

    /** Whether {@code s} is not empty and all decimal digits. */
    public static boolean isDigits(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A bitmap decoded from encoded image bytes (PNG, JPEG, ...), or null. */
    public static Bitmap decodeImage(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
