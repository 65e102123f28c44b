/*
 * A plain holder with one public Store field, set and read directly.
 */
package gr.dorbeno.sfa.screens.list.utils;

import gr.dorbeno.sfa.utils.store.Store;

public class ListHandlerRestoreInfo {
    public Store store;
}
