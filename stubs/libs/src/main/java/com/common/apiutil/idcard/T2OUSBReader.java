/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.idcard.T2OUSBReader (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.entity.IdentityMsg;

/**
 * The SDK's own driver of the USB ID-card reader, which the wrappers T2OReader and MultiReader use
 * when the service package is not installed. It drives the same reader as the service's
 * com.telpo.tps550.api.idcard.T2OReader and the wrappers call only that class's methods on it, so
 * it is that class (here: the device stand-in). The wrappers hand it the app's IdentityMsg rather
 * than the service's, and ask for readUIDTypeA(int), hence the three overloads below.
 */
public class T2OUSBReader extends com.telpo.tps550.api.idcard.T2OReader {
    public T2OUSBReader() {
        super();
    }

    public byte[] getIDImage(IdentityMsg msg) {
        return com.common.service.StandInReader.photo(msg);
    }

    public byte[] getIDFinger(IdentityMsg msg) {
        return com.common.service.StandInReader.fingerprint(msg);
    }

    /** As readUIDTypeA(num, true). */
    public String readUIDTypeA(int num) {
        return readUIDTypeA(num, true);
    }
}
