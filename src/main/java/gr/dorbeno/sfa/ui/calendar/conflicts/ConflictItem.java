/*
 * Timed item contract: conflict code reads start and end, writes column placement back.
 */
package gr.dorbeno.sfa.ui.calendar.conflicts;

public interface ConflictItem {

    long getFrom();

    long getTo();

    void setStartingColumn(int column);

    void setEndingColumn(int column);

    void setTotalColumns(int columns);

    String getID();
}
