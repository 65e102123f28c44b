/*
 * Holds a reusable set of edits for a CursorRow: column renames, constant values written into
 * named columns, and columns to drop. Callers register edits through translateColumn, setValue and
 * deleteColumn(s), then call transformRow on each row. The copy constructor gives an independent
 * instruction set that can be extended without changing the source.
 */
package gr.dorbeno.sfa.db.cursor;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Map;

public class ColumnInstructions {
    private final ArrayMap<String, String> mTranslations = new ArrayMap<>();
    private final ArrayMap<String, Object> mConstantValues = new ArrayMap<>();
    private final ArrayList<String> mDeleteColumns = new ArrayList<>();

    public ColumnInstructions() {
    }

    /**
     * Copies each entry into this instance's own collections, so later edits to either instance
     * leave the other unchanged; the value objects themselves are shared references.
     */
    public ColumnInstructions(ColumnInstructions columnInstructions) {
        this();
        for (Map.Entry<String, String> entry : columnInstructions.mTranslations.entrySet()) {
            mTranslations.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : columnInstructions.mConstantValues.entrySet()) {
            mConstantValues.put(entry.getKey(), entry.getValue());
        }
        for (String entry : columnInstructions.mDeleteColumns) {
            mDeleteColumns.add(entry);
        }
    }

    /**
     * Registering the same source column again replaces its earlier destination, since the map
     * keeps one destination per source.
     */
    public void translateColumn(String srcColumn, String dstColumn) {
        mTranslations.put(srcColumn, dstColumn);
    }

    public void setValue(String dstColumn, Object value) {
        mConstantValues.put(dstColumn, value);
    }

    public void deleteColumns(String... dstColumn) {
        for (String item : dstColumn) {
            mDeleteColumns.add(item);
        }
    }

    public void deleteColumn(String column) {
        mDeleteColumns.add(column);
    }

    /**
     * Renames run first, then constants, then deletions. So a constant can overwrite a renamed
     * value, and a deletion removes a column even if a rename or constant just wrote it. Example:
     * rename "a" to "b" and setValue("b", 1) leaves b equal to 1.
     */
    public void transformRow(CursorRow data) {
        for (Map.Entry<String, String> entry : mTranslations.entrySet()) {
            String srcColumn = entry.getKey();
            String dstColumn = entry.getValue();
            // Renames whose source column is absent are skipped, so no destination column is
            // created for them.
            if (!data.contains(srcColumn)) {
                continue;
            }
            Object value = data.get(srcColumn);
            data.remove(srcColumn);
            data.put(dstColumn, value);
        }
        for (Map.Entry<String, Object> entry : mConstantValues.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        for (String column : mDeleteColumns) {
            data.remove(column);
        }
    }

    public static ColumnInstructions empty() {
        return new ColumnInstructions();
    }
}
