/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.reader.CardReader2 (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.reader;

/**
 * Base of the second-generation memory-card readers (SLE4428Reader2, SLE4442Reader2). They use
 * exactly what CardReader offers (icCardReader, mSlot, clazz, owner, open()), so it is a
 * CardReader.
 */
public abstract class CardReader2 extends CardReader {
    protected CardReader2() {
    }
}
