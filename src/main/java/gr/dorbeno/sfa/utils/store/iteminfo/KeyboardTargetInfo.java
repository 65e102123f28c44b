/*
 * One-way flag: false until setChangesApplied is called, then true for good.
 */
package gr.dorbeno.sfa.utils.store.iteminfo;

public class KeyboardTargetInfo {
    private boolean mAppliedChanges;

    public boolean hasAppliedChanges() {
        return mAppliedChanges;
    }

    public void setChangesApplied() {
        mAppliedChanges = true;
    }
}
