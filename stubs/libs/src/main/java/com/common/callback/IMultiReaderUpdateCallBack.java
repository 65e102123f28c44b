/*
 * Stand-in for the POS vendor SDK interface com.common.callback.IMultiReaderUpdateCallBack (no
 * registry serves the SDK); written from what the wrappers in src/main/java/com/common use, not
 * the vendor's code.
 */
package com.common.callback;

/**
 * Callback of MultiReader.moduleUpdate. MultiReader hands the service a proxy of the service's
 * T2OReaderCallBack whose calls IMultiReaderUpdateCallBackHandler forwards here, so this carries
 * the same call as T2OReaderCallBack: the end of the module update.
 */
public interface IMultiReaderUpdateCallBack {
    /**
     * @param success whether the reader module was updated
     */
    void updateComplete(boolean success);
}
