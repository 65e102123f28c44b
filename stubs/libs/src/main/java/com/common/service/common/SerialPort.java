/*
 * Part of the plain stand-in for the POS device's service package com.common.service (what the
 * wrappers in src/main/java/com/common load by reflection); not the vendor's code.
 */
package com.common.service.common;

import com.common.callback.IRSReaderListener;
import com.common.service.StandInDevice;

/**
 * What the three stand-in serial readers share: a port that opens at any type and rate, keeps the
 * listener it is given, and records what it sends in StandInDevice.serialSent(). Nothing is
 * received (IRSReaderListener declares no call to deliver it with).
 */
final class SerialPort {
    private final String device;
    private volatile boolean open;
    private volatile int type;
    private volatile int rate;
    volatile int mode;
    volatile IRSReaderListener listener;

    SerialPort(String device) {
        this.device = device;
    }

    int open(int type, int rate) {
        this.type = type;
        this.rate = rate;
        open = true;
        return 0;
    }

    int destroy() {
        open = false;
        listener = null;
        return 0;
    }

    /** The number of bytes sent, or -1 if the port is not open or there is nothing to send. */
    int send(byte[] data) {
        if (!open || data == null) {
            return -1;
        }
        StandInDevice.serialSend(data);
        return data.length;
    }

    String path(int type) {
        return device + type;
    }
}
