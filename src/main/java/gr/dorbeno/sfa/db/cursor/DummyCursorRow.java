/*
 * Implements a CursorRow that reports every column as present and answers each lookup with an
 * empty string or zero, ignoring the column name and any default value.
 */
package gr.dorbeno.sfa.db.cursor;

public class DummyCursorRow extends CursorRow {

    @Override
    public boolean contains(String column) {
        return true;
    }

    @Override
    public Object get(String column, Object defaultValue, boolean ignoreCase) { return ""; }

    @Override
    public String getString(String column)  { return ""; }

    @Override
    public int getInt(String column)  { return 0; }

    @Override
    public float getFloat(String column)  { return 0.0f; }

    @Override
    public double getDouble(String column)  { return 0.0; }

}
