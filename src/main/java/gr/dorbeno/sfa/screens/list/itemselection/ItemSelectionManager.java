/*
 * Lazily created singleton registry of selection jobs, keyed by ids that run upward from 12301 and
 * wrap back. jobDone removes a job from the registry. isJobDone is true for any id that is not
 * registered, including ids that were never created.
 */
package gr.dorbeno.sfa.screens.list.itemselection;

import android.util.SparseArray;

public class ItemSelectionManager {

    public static final String PARAM_SELECTION_JOB_ID = "PARAM_SELECTION_JOB_ID";
    private static ItemSelectionManager instance;
    private int lastJobId = 12300;
    private SparseArray<ItemSelectionJob> mJobs;

    private ItemSelectionManager() {
        mJobs = new SparseArray<>();
    }

    public static ItemSelectionManager getInstance() {
        if (instance == null) {
            instance = new ItemSelectionManager();
        }
        return instance;
    }

    public ItemSelectionJob createNewJob() {
        lastJobId++;
        int jobId = lastJobId;
        // Example: when lastJobId is 12500, the next job gets 12501 and the counter resets to
        // 12300, so the job after that gets 12301 again.
        if (lastJobId > 12500) {
            lastJobId = 12300;
        }
        ItemSelectionJob job = new ItemSelectionJob(jobId);
        mJobs.put(jobId, job);
        return job;
    }

    public ItemSelectionJob getJob(int id) {
        return mJobs.get(id);
    }

    public void jobDone(int id) {
        mJobs.remove(id);
    }

    public ItemSelectionJob getCurrentJob() {
        return getJob(lastJobId);
    }

    public boolean isJobDone(int jobId) {
        return mJobs.get(jobId) == null;
    }
}
