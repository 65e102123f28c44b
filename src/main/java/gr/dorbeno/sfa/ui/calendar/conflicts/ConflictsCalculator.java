package gr.dorbeno.sfa.ui.calendar.conflicts;

import java.util.ArrayList;

// This class will read time data from a list of items that must implement ConflictItem interface
// It will then find time slots that conflict and place conflicting items inside columns
// Column information will then be set to each item

// a conflict occurs if
// from > from && from < to
// OR to > from && to < to

public class ConflictsCalculator {

    private ArrayList<ConflictItem> mItems;

    public ConflictsCalculator(ArrayList<ConflictItem> items) {
        mItems = items;
    }

    // build conflict groups in order to place items inside columns
    public void calculate() {

        // Columns are numbered within each group, so groups that do not overlap each reuse column
        // 0.
        ArrayList<ConflictGroup> conflictGroups = calculateConflictGroups();

        for (ConflictGroup group : conflictGroups) {
            group.placeItems();
        }
    }

    ArrayList<ConflictGroup> calculateConflictGroups() {

        // first we create conflict groups

        ArrayList<ConflictGroup> groups = new ArrayList<>();

        // Groups depend on input order only in their membership, which ends up the same; an item
        // that overlaps two groups merges them.
        for (ConflictItem item : mItems) {

            ArrayList<ConflictGroup> conflictingGroups = new ArrayList<>();

            // in each data iteration we check if there are existing
            // groups that must change due to new data

            for (ConflictGroup group : groups) {
                if (group.conflicts(item)) {
                    conflictingGroups.add(group);
                }
            }

            ConflictGroup theGroup;

            if (conflictingGroups.size() == 0) {
                // create a new group
                theGroup = new ConflictGroup();
                theGroup.add(item);
                groups.add(theGroup);
            } else if (conflictingGroups.size() == 1) {
                // add to existing group
                theGroup = conflictingGroups.get(0);
                theGroup.add(item);
            } else {
                // merge groups

                theGroup = new ConflictGroup();
                theGroup.add(item);

                for (ConflictGroup group : conflictingGroups) {
                    for (ConflictItem groupItem : group.getItems()) {
                        theGroup.add(groupItem);
                    }
                    // The merged groups are dropped and their items move into the new group, so no
                    // item belongs to two groups.
                    groups.remove(group);
                }
                groups.add(theGroup);
            }
        }
        return groups;
    }
}
