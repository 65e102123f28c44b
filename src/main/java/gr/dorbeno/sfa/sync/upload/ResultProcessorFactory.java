package gr.dorbeno.sfa.sync.upload;

import android.text.TextUtils;

import gr.dorbeno.sfa.sync.schema.SchemaTableNode;
import gr.dorbeno.sfa.sync.upload.resultprocessors.CustomerContactProcessor;
import gr.dorbeno.sfa.sync.upload.resultprocessors.DefaultProcessor;
import gr.dorbeno.sfa.sync.upload.resultprocessors.UploadResultProcessor;

/**
 * Provides a result processor based on the job information.
 */
class ResultProcessorFactory {

    /**
     * Constructs and configures an upload processor based on the job.
     * @param job The job to be processed.
     * @return A processor if one needs to be provided or null if no special processing is needed.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static UploadResultProcessor getProcessor(UploadEntityJob job) {
        UploadResultProcessor retVal = null;
        if (job == null)
            return null;
        final SchemaTableNode schema = job.getSchema();
        // An empty table name is rejected here because every processor marks rows in that table as
        // submitted.
        if (schema == null || TextUtils.isEmpty(schema.tableName))
            return null;
        // Only "CustomerWithContact" gets special handling; every other non-empty table name falls
        // back to the default processor, so the method never returns null past this point.
        switch (schema.tableName) {
            case "CustomerWithContact":
                retVal = new CustomerContactProcessor(schema.tableName);
                break;
            default:
                retVal = new DefaultProcessor(schema.tableName);
                break;
        }
        // The job is attached after construction so both processor types receive it the same way.
        retVal.setJob(job);
        return retVal;
    }

}
