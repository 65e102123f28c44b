/*
 * Keeps an ordered list of name-to-id pairs, where set adds a name only once and overwrites the id
 * of a name it already holds. Lookups scan the list in order, and getID returns -1 for an unknown
 * name.
 */
package gr.dorbeno.sfa.utils.childids;

import java.util.ArrayList;

public class ChildIDsHandler {

    private ArrayList<ViewID> mIDs;

    public ChildIDsHandler() {
        mIDs = new ArrayList<>();
    }

    public void set(String pName, int pID) {
        if (!contains(pName)) {
            mIDs.add(new ViewID(pName, pID));
        } else {
            update(pName, pID);
        }
    }

    private void update(String pName, int pID) {
        for (ViewID viewID : mIDs) {
            if (viewID.name.equals(pName)) {
                viewID.id = pID;
            }
        }
    }

    private boolean contains(String pName) {
        for (ViewID viewID : mIDs) {
            if (viewID.name.equals(pName)) {
                return true;
            }
        }

        return false;
    }

    public int getID(String pName) {
        for (ViewID viewID : mIDs) {
            if (viewID.name.equals(pName)) {
                return viewID.id;
            }
        }

        return -1;
    }

    /**
     * Returns the internal list itself, so changes the caller makes to it change this handler.
     */
    public ArrayList<ViewID> getIDs() {
        return mIDs;
    }

    /**
     * Merges rather than replaces: names already held that are missing from pIDs keep their ids.
     */
    public void load(ArrayList<ViewID> pIDs) {
        for (ViewID viewID : pIDs) {
            set(viewID.name, viewID.id);
        }
    }
}
