/*
 * Abstract strategy that expands one cursor row into a list of rows, with a factory keyed by
 * insert mode.
 */
package gr.dorbeno.sfa.documents.order.items;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.documents.ItemInsertMode;

import java.util.List;

public abstract class ItemDataTransformer
{
	public abstract List<CursorRow> transformData(CursorRow data);

	/**
	 * Only ALWAYS_NEW yields an instance; every other mode, and null, returns null, so callers
	 * must check the result.
	 */
	public static ItemDataTransformer getInstance(ItemInsertMode mode)
	{
		if (mode == ItemInsertMode.ALWAYS_NEW)
		{
			return new DataTransformer();
		}

		return null;
	}
}
