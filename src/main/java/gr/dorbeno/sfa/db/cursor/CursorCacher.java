package gr.dorbeno.sfa.db.cursor;

import android.database.Cursor;

import androidx.collection.LruCache;

import java.util.HashMap;

/**
 * This class handles the caching of rows read from a given {@link Cursor},
 * so that there is no need to visit the DB every time a column value is needed.
 * <br/>
 * There are 2 levels of map. The 1st level uses as key the cursor hashcode along with the hashcode of
 * the cursor's column names array.
 * The 2nd level cache (holding up to 100 rows) uses the cursor position as key.
 * If the 2nd level cache exists and also the key exists then the cached row may just be returned.
 */
public class CursorCacher {

  private static CursorCacher INSTANCE;
  /**
   * Cache of all incoming {@link Cursor} queries.
   */
  private static HashMap<String, LruCache<Integer, CursorRow>> cursorCacherMap;

  private CursorCacher() {
  }

  public static synchronized CursorCacher getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new CursorCacher();
    }
    return INSTANCE;
  }

  public void putCursorRowInMap(final Cursor pCursor, final CursorRow pRow) {
    // The key joins the cursor's identity hash with the column-names array's hash; arrays hash by
    // identity, so a cursor returning a new array on each call would yield a new key and miss
    // cached rows.
    String key = pCursor.hashCode() + "-" + pCursor.getColumnNames().hashCode();
    if (cursorCacherMap == null) {
      cursorCacherMap = new HashMap<>();
    }
    if (cursorCacherMap.containsKey(key)) {
      LruCache<Integer, CursorRow> rowCache = cursorCacherMap.get(key);
      rowCache.put(pCursor.getPosition(), pRow);
    } else {
      // Each cursor keeps at most 100 rows; older positions are evicted least-recently-used first,
      // so containsCursor must be checked before reading.
      LruCache<Integer, CursorRow> rowCache = new LruCache<Integer, CursorRow>(100);
      rowCache.put(pCursor.getPosition(), pRow);
      cursorCacherMap.put(key, rowCache);
    }
  }

  public boolean containsCursor(final Cursor pCursor) {
    String key = pCursor.hashCode() + "-" + pCursor.getColumnNames().hashCode();
    return cursorCacherMap != null &&
        cursorCacherMap.containsKey(key) &&
        cursorCacherMap.get(key).get(pCursor.getPosition()) != null;
  }

  public CursorRow getCursorRow(final Cursor pCursor) {
    // Throws NullPointerException if nothing was ever put or the cursor was removed; call
    // containsCursor first.
    return cursorCacherMap.get(pCursor.hashCode() + "-" + pCursor.getColumnNames().hashCode()).get(pCursor.getPosition());
  }

  public void removeCursor(final Cursor pCursor) {
    String key = pCursor.hashCode() + "-" + pCursor.getColumnNames().hashCode();
    if (cursorCacherMap != null) {
      // Drops every cached row of this cursor; without this, closed cursors stay in the static
      // map.
      cursorCacherMap.remove(key);
    }
  }

}
