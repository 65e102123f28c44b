/*
 * Stand-in for the device vendor's SDK interface com.telpo.tps550.api.idcard.T2OReaderCallBack,
 * which MultiReader loads by reflection from the package com.common.service and implements with a
 * proxy; not the vendor's code.
 */
package com.telpo.tps550.api.idcard;

/** The service's callback for a reader module update (the twin of com.common.apiutil.idcard.T2OReaderCallBack). */
public interface T2OReaderCallBack {
    /**
     * @param success whether the module was updated
     */
    void updateComplete(boolean success);
}
