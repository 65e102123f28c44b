/*
 * Stand-in for the device vendor's SDK class com.telpo.tps550.api.moneybox.MoneyBox, which
 * com.common.apiutil.moneybox.MoneyBox loads by reflection from the package com.common.service; a
 * plain simulated money box, not the vendor's code. Its public methods are exactly the ones the
 * wrapper looks up.
 */
package com.telpo.tps550.api.moneybox;

import com.common.service.StandInDevice;

/** A money box that opens and closes when told (see StandInDevice.isMoneyBoxOpen / moneyBoxOpenCount). */
public class MoneyBox {
    public MoneyBox() {
    }

    /** Opens the box: 0. */
    public int open() {
        StandInDevice.setMoneyBox(true);
        return 0;
    }

    /** Closes the box: 0. */
    public int close() {
        StandInDevice.setMoneyBox(false);
        return 0;
    }
}
