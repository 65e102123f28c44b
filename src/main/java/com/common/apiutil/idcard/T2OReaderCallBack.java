package com.common.apiutil.idcard;

/**
 * Callback interface for update notifications.
 */
public interface T2OReaderCallBack {
    /**
     * Called when an update has completed.
     *
     * @param success result
     */
    void updateComplete(boolean success);
}
