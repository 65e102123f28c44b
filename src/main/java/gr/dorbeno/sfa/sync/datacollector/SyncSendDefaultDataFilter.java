/*
 * Limits the documents table, matched case-insensitively, to RecordStatus 2; other tables get no
 * extra condition.
 */
package gr.dorbeno.sfa.sync.datacollector;

public class SyncSendDefaultDataFilter extends DataFilter {

    @Override
    public String getFilterForTable(String tableName) {
        if (tableName.toLowerCase().equals("documents")) {
            return " and RecordStatus == 2 ";
        }
        return "";
    }
}
