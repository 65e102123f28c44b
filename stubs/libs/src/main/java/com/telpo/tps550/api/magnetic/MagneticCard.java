/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.magnetic.MagneticCard, which
 * com.common.apiutil.magnetic.MagneticCard loads by reflection from the package
 * com.common.service; a plain simulated reader, not the vendor's code. Its public methods are
 * exactly the ones (names and parameter types) the wrapper looks up.
 */
package com.telpo.tps550.api.magnetic;

import android.content.Context;

import com.common.apiutil.TimeoutException;
import com.common.service.StandInDevice;

/**
 * A magnetic stripe reader that reads the card a test swiped with
 * StandInDevice.swipeMagneticCard (each swipe once). It waits for nothing: check() with no swipe
 * throws TimeoutException at once.
 */
public class MagneticCard {
    public MagneticCard() {
    }

    public void open() {
    }

    public void open(Context context) {
    }

    public void close() {
    }

    /** The three tracks of the swiped card (a track may be null); TimeoutException if none was swiped. */
    public String[] check(int timeout) throws TimeoutException {
        String[] tracks = StandInDevice.takeMagneticTracks();
        if (tracks == null) {
            throw new TimeoutException("no magnetic card within " + timeout);
        }
        return tracks;
    }

    /** 0: reading started. */
    public int startReading() {
        return 0;
    }
}
