/*
 * Keeps the latest filter change for each search item and joins their conditions into one AND
 * clause. applyChange stores each change under its definition's key, replacing any earlier change
 * for the same item. getFilterText reads every stored change each time it is called.
 */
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

    public void applyChange(FilterChange change) {
        // A later change for the same key overwrites the earlier one, so clearing an item means
        // applying a change with null text.
        mChanges.put(change.definition.getKey(), change);
    }


    public String getFilterText() {
        ArrayList<String> conditions = new ArrayList<>();

        for (Map.Entry<String, FilterChange> entry : mChanges.entrySet()) {
            String filterText = entry.getValue().filterText;
            if (!StringExtKt.isNullOrBlank(filterText)) {
                conditions.add(filterText);
            }
        }
        // Returns null when no condition is set, and an empty string when every condition contains
        // "%%". Otherwise conditions A and B give " ( A  and B ) ". Their order follows HashMap
        // iteration and is not fixed.
        if (conditions.size() > 0) {
            StringBuilder result = new StringBuilder(" (");
            int doublePercentCount = 0;
            for (int i = 0; i < conditions.size(); i++) {
                if (i == 0) {
                    result.append(" ").append(conditions.get(i)).append(" ");
                } else {
                    result.append(" and ").append(conditions.get(i)).append(" ");
                }
                if (conditions.get(i).contains("%%")) {
                    doublePercentCount++;
                }
            }
            result.append(") ");

            return doublePercentCount == conditions.size() ? "" : result.toString();
        } else {
            return null;
        }
    }

    public HashMap<String, FilterChange> getChanges() {
        return mChanges;
    }

}
