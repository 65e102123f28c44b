/*
 * Base for upload response processors: setJob records the owning job, and processResult keeps the
 * context and responses in fields that subclasses read afterwards.
 */
package gr.dorbeno.sfa.sync.upload.resultprocessors;

import android.content.Context;

import gr.dorbeno.sfa.data.api.entities.TicketResponse;
import gr.dorbeno.sfa.sync.upload.UploadEntityJob;

import java.util.List;

public abstract class UploadResultProcessor {
    protected List<TicketResponse> mResults;
    protected UploadEntityJob mParentJob;
    Context mContext;

    public void processResult(Context context, List<TicketResponse> results) {
        mContext = context;
        this.mResults = results;
    }

    public void setJob(UploadEntityJob job) {
        this.mParentJob = job;
    }
}
