package gr.dorbeno.sfa.ui.search.filters;

import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles searching editor changes and filter text.
 *
 */

public class SearchFilterHandler {

    //String key is SpecificSearchItemDefinition key
    HashMap<String, FilterChange> mChanges = new HashMap<>();

    /**
     * A later change with the same key replaces the earlier one, so each definition contributes at
     * most one condition.
     */
    public void applyChange(FilterChange change) {
        mChanges.put(change.definition.getKey(), change);
    }


    public String getFilterText() {
        ArrayList<String> list = new ArrayList<>();

        // HashMap order is unspecified, so the order of the joined conditions can vary between
        // runs.
        for (Map.Entry<String, FilterChange> entry : mChanges.entrySet()) {
            String ft = entry.getValue().filterText;
            if (!StringExtKt.isNullOrBlank(ft)) {
                list.add(ft);
            }
        }
        if (list.size() > 0) {
            StringBuilder ft = new StringBuilder(" (");
            int lgc = 0;
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    ft.append(" ").append(list.get(i)).append(" ");
                } else {
                    ft.append(" and ").append(list.get(i)).append(" ");
                }
                // Counts conditions containing a double percent sign.
                if (list.get(i).contains("%%")) {
                    lgc++;
                }
            }
            ft.append(") ");

            // When every condition has a double percent sign the result is an empty string, while
            // no conditions at all give null; callers must tell the two apart.
            return lgc == list.size() ? "" : ft.toString();
        } else {
            return null;
        }
    }

    public HashMap<String, FilterChange> getChanges() {
        return mChanges;
    }

}
