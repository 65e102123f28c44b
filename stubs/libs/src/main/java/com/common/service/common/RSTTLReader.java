/*
 * Stand-in for the device service's class com.common.service.common.RSTTLReader, which
 * com.common.apiutil.pos.RSTTLReader loads by reflection from the package com.common.service; a
 * plain simulated serial port, not the vendor's code. Its public methods are exactly the ones
 * (names and parameter types) the wrapper looks up.
 */
package com.common.service.common;

import com.common.callback.IRSReaderListener;

/** An RSTTL port (see SerialPort): opens, sends (recorded in StandInDevice.serialSent()), closes. */
public class RSTTLReader {
    private final SerialPort port = new SerialPort("/dev/ttyTTL");

    public RSTTLReader() {
    }

    public void setRSReaderListener(IRSReaderListener listener) {
        port.listener = listener;
    }

    /** Opens the port: 0. */
    public int rsOpen(int type, int rate) {
        return port.open(type, rate);
    }

    /** Closes the port: 0. */
    public int rsDestroy() {
        return port.destroy();
    }

    /** Sends {@code sendData}: the number of bytes sent, or -1 if the port is not open. */
    public int rsSend(byte[] sendData) {
        return port.send(sendData);
    }

    /** The device file of port {@code type}. */
    public String getSerialPath(int type) {
        return port.path(type);
    }
}
