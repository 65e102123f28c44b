/*
 * Records column edits per row, grouped by the text value of one key column, and replays them onto
 * rows read later. change records an edit and also writes it into the given row at once.
 * applyChanges and getDataForItem replay a row's recorded edits, and clear and deleteChangesFor
 * drop them.
 */
package gr.dorbeno.sfa.utils.store.datachanges;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.datachanges.changes.DataChangeSequence;
import gr.dorbeno.sfa.utils.store.datachanges.changes.FieldChange;

import java.util.HashMap;

public class DataChanges {

	/**
	 * Maps each key column value to its edit sequence, so there is at most one sequence per value.
	 */
	private HashMap<String, DataChangeSequence> mChanges;
	String mKey;

	public DataChanges(String key) {
		mKey = key;
		mChanges = new HashMap<String, DataChangeSequence>();
	}

	/**
	 * Apply the current changes to the specified {@link CursorRow}
	 *
	 * @param cursorRow the CursorRow to apply the changes to
	 * @return the CursorRow with the changes applied
	 */
	public CursorRow applyChanges(CursorRow cursorRow) {
		String keyValue = cursorRow.getString(mKey);
		if (mChanges.containsKey(keyValue)) {
			return mChanges.get(keyValue).applyChanges(cursorRow);
		}

		return cursorRow;
	}

	public void change(Context context, CursorRow target, String column, Object value) {
		// Without the key column the edit cannot be filed, so it is reported and is neither
		// recorded nor written to the row.
		if (!target.contains(mKey)) {
			ErrorReporter.reportError(new Exception("Column '" + mKey + "' was not found. It is the key."));
			return;
		}

		String key = target.getString(mKey);
		FieldChange fieldChange = new FieldChange(column, value);

		if (!mChanges.containsKey(key)) {
			mChanges.put(key, new DataChangeSequence());
		}

		mChanges.get(key).appendChange(fieldChange);
		// Writing into target as well keeps the caller's row in step with the recorded edit.
		target.put(column, value);
	}

	public CursorRow getDataForItem(String key, CursorRow data) {
		if (mChanges.containsKey(key)) {
			return mChanges.get(key).applyChanges(data);
		}

		return data;
	}

	public void clear() {
		mChanges.clear();
	}

	public void deleteChangesFor(CursorRow item) {
		String key = item.getString(mKey);
		if (mChanges.containsKey(key)) {
			mChanges.remove(key);
		}
	}
}
