/*
 * Hands out sales order numbers of the form "SO-n" from a counter stored in settings, and advances
 * the counter on every call.
 */
package gr.dorbeno.sfa.utils;

import gr.dorbeno.sfa.utils.appparams.ISettings;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser;

public class DocumentUtils {

    public static String getCurrentOrderNumbering(ISettings settings, ColumnDataBrowser salesOrderBrowser) {
        return getNextOrderNumber(settings);
    }

    /**
     * With no stored number, counting starts at 125: the first call returns "SO-125" and stores
     * 126.
     */
    private static String getNextOrderNumber(ISettings settings) {
        Integer num = settings.getOrderNum();
        if (num == null) {
            num = 125;
        }
        settings.setOrderNum(num + 1);
        return "SO-" + num;
    }
}
