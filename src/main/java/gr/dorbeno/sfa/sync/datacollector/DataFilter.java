/*
 * Supplies SQL filter fragments for upload collection; each hook returns an empty string unless
 * overridden.
 */
package gr.dorbeno.sfa.sync.datacollector;

public abstract class DataFilter {

    public String getEntityFilter() {
        return "";
    }

    public String getFilterForTable(String tableName) {
        return "";
    }

    public String getFilterForRecord() {
        return "";
    }
}
