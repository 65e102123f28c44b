/*
 * Lazily created singleton that records which job id is being picked, with -1 meaning no picking
 * is in progress.
 */
package gr.dorbeno.sfa.screens.list.picking;

public class PickingManager {

    private static PickingManager instance;

    private int currentJobID;

    public static PickingManager getInstance() {
        if (instance == null) {
            instance = new PickingManager();
            instance.currentJobID = -1;
        }
        return instance;
    }

    public void startPicking(int jobID) {
        currentJobID = jobID;
    }

    public boolean isPicking() {
        return currentJobID != -1;
    }

    public int getJobID() {
        return currentJobID;
    }

    public void donePicking() {
        // Discards the singleton, so the next getInstance builds a fresh one whose id is -1.
        instance = null;
    }
}
