/*
 * Holds time items that overlap one another and lays them out in side-by-side columns. conflicts
 * tests a candidate against every member through checkConflict, which applies
 * checkItemConflictsItem in both argument orders. placeItems sets the column count by
 * calculateMaxConflictNumber and sorts members by start time. It then puts each member in the
 * first column subgroup it does not overlap, and writes that column index and the count back onto
 * the item.
 */
package gr.dorbeno.sfa.ui.calendar.conflicts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ConflictGroup {

    private ArrayList<ConflictItem> mItems = new ArrayList<>();
    /**
     * Column index; set only on the subgroups that placeItems creates.
     */
    private int tag;

    public ConflictGroup() {
    }

    public void add(ConflictItem item) {
        mItems.add(item);
    }

    public ArrayList<ConflictItem> getItems() {
        return mItems;
    }

    // returns true if the given item conflicts with another item of the group
    public boolean conflicts(ConflictItem item) {

        for (ConflictItem currentItem : mItems) {
            if (checkConflict(currentItem, item)) return true;
        }
        return false;
    }

    // returns true if item1 & item2 conflict in time
    private boolean checkConflict(ConflictItem item1, ConflictItem item2) {

        // Each order catches cases the other misses: a 10–11 item inside a 9–12 item is found only
        // with 9–12 as item1.
        boolean conflict = checkItemConflictsItem(item1, item2);
        conflict = conflict || checkItemConflictsItem(item2, item1);
        return conflict;
    }

    private boolean checkItemConflictsItem(ConflictItem item1, ConflictItem item2) {
        // item2 starts inside item1
        if (item1.getFrom() < item2.getFrom() && item1.getTo() > item2.getFrom()) return true;
        // item2 overlaps to item1
        if (item1.getFrom() < item2.getTo() && item1.getTo() > item2.getTo()) return true;
        // items are the same
        return (item1.getFrom() == item2.getFrom() && item1.getTo() == item2.getTo());
    }

    // places items inside a group having the group assigned column
    // note that what is assigned here is a starting column
    public void placeItems() {

        // Example: A 9–11, B 9–10, C 10–11 gives 2 columns, A in column 0, B and C in column 1,
        // because B and C only touch.
        int totalColumns = calculateMaxConflictNumber();

        Collections.sort(mItems, new Comparator<ConflictItem>() {
            @Override
            public int compare(ConflictItem o1, ConflictItem o2) {
                // Ascending start time, so earlier items claim lower columns first.
                return (int) (o1.getFrom() - o2.getFrom());
            }
        });

        // create sub groups that will assist on laying out the items
        ArrayList<ConflictGroup> columnGroups = new ArrayList<>();

        for (int i = 0; i < totalColumns; i++) {
            ConflictGroup newGroup = new ConflictGroup();
            // The column index later written onto items placed in this subgroup.
            newGroup.tag = i;
            columnGroups.add(newGroup);
        }

        for (ConflictItem item : mItems) {
            for (ConflictGroup group : columnGroups) {
                if (!group.conflicts(item)) {
                    group.add(item);
                    item.setStartingColumn(group.tag);
                    item.setTotalColumns(totalColumns);
                    break;
                }
            }
        }
    }

    private int calculateMaxConflictNumber() {

        int maxGroupConflicts = 0;

        for (ConflictItem item : mItems) {

            // For A in the example above, the siblings are B and C; they do not overlap each
            // other, so they form two groups of one, giving 2.
            ArrayList<ConflictItem> siblings = getConflictingSiblings(item);

            ConflictsCalculator calculator = new ConflictsCalculator(siblings);

            ArrayList<ConflictGroup> conflictGroups = calculator.calculateConflictGroups();

            int max = 0;

            for (ConflictGroup group : conflictGroups) {

                // The largest group of connected siblings, plus the item itself, is how many items
                // must share width at once.
                int conflicts = group.size() + 1; // add the item itself
                if (conflicts > max) max = conflicts;
            }

            if (max > maxGroupConflicts) maxGroupConflicts = max;
        }

        // An empty group still reports one column.
        if (maxGroupConflicts == 0) maxGroupConflicts = 1;

        return maxGroupConflicts;
    }

    private int size() {
        int size = 0;
        if (mItems != null) size = mItems.size();
        return size;
    }

    private ArrayList<ConflictItem> getConflictingSiblings(ConflictItem item) {

        ArrayList<ConflictItem> siblings = new ArrayList<>();

        for (ConflictItem currentItem : mItems) {

            // Identity comparison, so a distinct item with equal times still counts as a sibling.
            if (currentItem != item) {

                if (checkConflict(item, currentItem)) {

                    siblings.add(currentItem);
                }
            }
        }
        return siblings;
    }
}
