/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.magnetic.MagneticCard2 (no registry
 * serves the SDK); written from what the wrappers in src/main/java/com/common use, not the
 * vendor's code.
 */
package com.common.apiutil.magnetic;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.DeviceNotOpenException;
import com.common.service.StandInDevice;

/**
 * The SDK's own driver of the magnetic stripe reader, which the wrapper MagneticCard uses when the
 * service package is not installed: check(time) says whether a card was swiped (0) or not (-1),
 * then read() gives its three tracks. Here it reads the card a test swiped with
 * StandInDevice.swipeMagneticCard, like the service's reader.
 */
public final class MagneticCard2 {
    private static volatile boolean open;

    private MagneticCard2() {
    }

    public static void open(Context context) throws CommonException {
        open = true;
    }

    public static void close() throws CommonException {
        open = false;
    }

    /** 0 if a swiped card waits to be read, -1 if none came (the stand-in does not wait). */
    public static int check(int time) throws CommonException {
        requireOpen();
        return StandInDevice.pendingMagneticTracks() != null ? 0 : -1;
    }

    /** The swiped card's three tracks (each may be null), or null if none was swiped. */
    public static String[] read() throws CommonException {
        requireOpen();
        return StandInDevice.takeMagneticTracks();
    }

    private static void requireOpen() throws DeviceNotOpenException {
        if (!open) {
            throw new DeviceNotOpenException("magnetic reader not open");
        }
    }
}
