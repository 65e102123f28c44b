package gr.dorbeno.sfa.utils.store.datachanges.changes;

import gr.dorbeno.sfa.db.cursor.CursorRow;

import java.util.ArrayList;

/**
 * Ordered edits for one row, replayed in insertion order.
 */
public class DataChangeSequence {

    ArrayList<DataChange> mChanges;

    public DataChangeSequence()
    {
        mChanges = new ArrayList<>();
    }

    public void appendChange(DataChange dataChange)
    {
        // If we have already added a change for this column
        // remove it to make room for the latest one
        if (dataChange instanceof FieldChange)
        {
            // Walks backwards so removals don't shift the indexes still to visit; column names
            // match case-insensitively.
            for (int i = mChanges.size() - 1; i >= 0; i--) {
                DataChange change = mChanges.get(i);
                if (change instanceof FieldChange && ((FieldChange) change).column.equalsIgnoreCase(((FieldChange) dataChange).column)) {
                    mChanges.remove(i);
                }
            }

            mChanges.add(dataChange);
        }
        else
        {
            // A different kind of change resets the entire sequence
            mChanges.clear();
            mChanges.add(dataChange);
        }
    }

    public CursorRow applyChanges(CursorRow data){
        for (DataChange change : mChanges){
            data = change.applyTo(data);
        }
        return data;
    }
}
