/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.reader.CardReader (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.reader;

import com.common.apiutil.CommonException;
import com.common.apiutil.NoClassObjectsException;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the contact-card readers (SmartCardReader, SLE4428Reader, SLE4442Reader, ...). A
 * subclass's constructor fills in one of two back ends: {@link #icCardReader} and {@link #mSlot}
 * (the SDK's own driver, when the service package is not installed), or {@link #clazz} and
 * {@link #owner} (the reader class loaded from the service package and an instance of it).
 */
public abstract class CardReader {
    /** The local driver, or null when the service's reader is used. */
    protected ICCardReader icCardReader;
    /** The slot the local driver works on. */
    protected int mSlot;
    /** The service's reader class, or null. */
    protected Class<?> clazz;
    /** The service's reader instance, or null. */
    protected Object owner;

    protected CardReader() {
    }

    /**
     * Connects to (powers) the card. With the local driver it opens a CPU card in mSlot (the
     * memory-card readers override this for their card type); otherwise it calls the service
     * reader's open(). False on any failure, including a back end that could not be loaded.
     */
    public synchronized boolean open() {
        if (icCardReader != null) {
            try {
                icCardReader.open(ICCardReader.CARD_CPU, mSlot);
                return true;
            } catch (CommonException e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            Object result = clazz.getMethod("open").invoke(owner);
            return Boolean.TRUE.equals(result);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (NullPointerException e) {
            new NoClassObjectsException().printStackTrace();
        }
        return false;
    }
}
