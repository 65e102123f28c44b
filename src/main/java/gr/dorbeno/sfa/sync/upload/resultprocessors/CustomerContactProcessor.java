/*
 * Marks each uploaded customer as submitted, then reads that customer's ContactId from the
 * Customers table and marks that contact as submitted too, in place of the default marking of the
 * job's own table.
 */
package gr.dorbeno.sfa.sync.upload.resultprocessors;

import android.content.Context;

import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;

import java.util.List;

public class CustomerContactProcessor extends DefaultProcessor {

    public CustomerContactProcessor(String tableName) {
        super(tableName);
    }

    @Override
    protected void processIDs(Context context, List<String> ids) {
        for (String customerID : ids) {
            RecordStatusHandler.setStatus("Customers", RecordStatus.SUBMITTED, customerID);
            // escape quotes so the id cannot break out of the SQL literal
            String escapedID = String.valueOf(customerID).replace("'", "''");
            // The contact is found through the Customers row with this CustomerId, so the customer
            // must already be stored locally for its contact to be marked.
            String contactID = new SingleLineQueryResult().executeQuery("SELECT ContactId FROM Customers \n WHERE CustomerId='" + escapedID + "' ", "ContactId").getString();
            RecordStatusHandler.setStatus("Contacts", RecordStatus.SUBMITTED, contactID);
        }
    }
}
