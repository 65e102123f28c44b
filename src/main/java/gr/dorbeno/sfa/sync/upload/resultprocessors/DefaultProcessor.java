/*
 * Takes the server responses for an upload, lets the base class keep them, pulls the entity ID
 * from each, and marks that ID as submitted in the table given at construction; subclasses replace
 * processIDs to mark other tables.
 */
package gr.dorbeno.sfa.sync.upload.resultprocessors;

import android.content.Context;

import gr.dorbeno.sfa.data.api.entities.TicketResponse;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.utils.RecordStatus;

import java.util.ArrayList;
import java.util.List;

public class DefaultProcessor extends UploadResultProcessor {
    private final String tableName;

    public DefaultProcessor(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void processResult(Context context, List<TicketResponse> results) {
        // This must run first, because getResultIDs reads the mResults field that it sets.
        super.processResult(context, results);
        processIDs(context, getResultIDs());
    }

    protected void processIDs(Context context, List<String> ids) {
        for (String id : ids) {
            RecordStatusHandler.setStatus(tableName, RecordStatus.SUBMITTED, id);
        }
    }

    List<String> getResultIDs() {
        List<String> retval = new ArrayList<>();
        // A null or empty response list gives an empty ID list, so nothing is marked.
        if (mResults == null || mResults.isEmpty())
            return retval;
        for (TicketResponse r : mResults) {
            // One ID per response, in response order; duplicates are kept.
            retval.add(r.getEntityID());
        }
        return retval;
    }

}
