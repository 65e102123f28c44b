/*
 * Narrows an upload to one record of one entity and keeps the inherited rule for the documents
 * table.
 */
package gr.dorbeno.sfa.sync.datacollector;

public class SingleRecordFilter extends SyncSendDefaultDataFilter {

    private final String entity;
    private final String idColumn;
    private final String recordID;

    public SingleRecordFilter(String entity, String idColumn, String recordID) {
        this.entity = entity;
        this.idColumn = idColumn;
        this.recordID = recordID;
    }

    @Override
    public String getEntityFilter() {
        return entity;
    }

    public String getRecordID() {
        return recordID;
    }

    /**
     * Example: idColumn Id and recordID O'1 give " and Id='O''1'". A null recordID becomes the
     * text null through String.valueOf.
     */
    @Override
    public String getFilterForRecord() {
        // Escape quotes so the id cannot break out of the SQL literal
        return " and " + idColumn + "=\'" + String.valueOf(recordID).replace("'", "''") + "\'";
    }
}
