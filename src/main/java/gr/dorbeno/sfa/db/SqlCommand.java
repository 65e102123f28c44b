/*
 * Holds an SQL string with @name placeholders together with a ParamsArray of their values.
 * setQuery registers each placeholder with a null value. set fills a value by name, with or
 * without the leading @. The values are then exported as object or string arrays for SQLite calls.
 */
package gr.dorbeno.sfa.db;

import gr.dorbeno.sfa.utils.structs.keyvalue.ParamsArray;

public class SqlCommand {
    private String query;
    private final ParamsArray<String, Object> params = new ParamsArray<>();

    public SqlCommand() {
    }

    public SqlCommand(final String query) {
        setQuery(query);
    }

    public Object[] getParamsArray() {
        return this.params.toValuesArray();
    }

    public String[] getParamsStringArray() {
        return this.params.toStringValuesArray();
    }

    public void setQuery(final String query) {
        this.query = query;

        // Splits on commas, parentheses, whitespace and '=', so "where id=@id and x in (@y)"
        // registers id and y; a placeholder followed by any other character, such as ';', keeps
        // that character in its name.
        String[] words = query.split("[\\,\\(\\)\\s=]", -1);
        for (String word : words) {
            if (word.startsWith("@")) {
                String name = word.substring(1);
                this.params.add(name, null);
            }
        }
    }

    public void set(final String name, final Object value) throws Exception {
        String strippedName = name.startsWith("@")
                ? name.substring(1)
                : name;

        this.params.set(strippedName, value);
    }

    public String getQuery() {
        return this.query;
    }
}
