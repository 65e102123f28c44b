package gr.dorbeno.sfa.utils.databindings.columnbrowser;

import java.util.List;

/**
 * A row of named values that data bindings read their columns from.
 */
public interface ColumnDataBrowser {
    /** The column's value as text; an empty string when the row has no value for it. */
    String getData(String column);

    boolean containsColumn(String column);

    List<String> getColumnNames();
}
