/*
 * Contract for turning a QueryParts into a DBCursorConnection, with a name that a creator may use
 * for the result.
 */
package gr.dorbeno.sfa.screens.list.cursorcreator;

import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.utils.query.QueryParts;

public interface CursorCreator {
   DBCursorConnection createCursor(QueryParts query, String name);
}
