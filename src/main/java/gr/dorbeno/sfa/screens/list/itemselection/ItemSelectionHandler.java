/*
 * Holds the selection job a list is working on, either a new one or one fetched by id from the
 * shared ItemSelectionManager, together with a target string that callers set and read.
 */
package gr.dorbeno.sfa.screens.list.itemselection;

public class ItemSelectionHandler {

    private ItemSelectionJob currentJob;
    private String mSelectionTarget;

    public void createSelectionJob() {
        currentJob = ItemSelectionManager.getInstance().createNewJob();
    }

    public void loadSelectionJob(int id) {
        currentJob = ItemSelectionManager.getInstance().getJob(id);
    }

    public ItemSelectionJob getJob() {
        return currentJob;
    }

    public void clear() {
        // Only drops this reference; the job stays registered in the manager until jobDone is
        // called.
        currentJob = null;
    }

    public String getTarget() {
        return mSelectionTarget;
    }

    public void setSelectionTarget(String selectionTarget) {
        mSelectionTarget = selectionTarget;
    }
}
