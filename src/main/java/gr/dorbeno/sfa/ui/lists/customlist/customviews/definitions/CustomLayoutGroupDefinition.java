/*
 * Holds every layout parsed for one custom list, with its variables and the selector groups that
 * pick a layout for each row. initialize must run after all addLayout and addVariable calls. It
 * builds the VariableResolver, flattens each layout's extends chain into a merged copy, then
 * initializes every layout with that resolver. selectLayout evaluates the selectors against a
 * CursorRow and maps the chosen layout name to an index, and index 0 serves as the default
 * throughout.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;

import java.util.ArrayList;

public class CustomLayoutGroupDefinition {
    String version;
    private ArrayList<CustomLayoutDefinition> layouts = new ArrayList<>();
    private ArrayList<VariableDefinition> variables = new ArrayList<>();
    private VariableResolver mVarResolver;
    private SelectorsGroupDefinition layoutSelectors;
    private SelectorsGroupDefinition selectedLayoutSelectors;
    private Context mContext;

    public void initialize() {
        createVariableResolver();
        // Inheritance is resolved before layouts are initialized, so merged copies, including
        // views brought in from ancestors, also receive the resolver and build their fast-input
        // lists.
        resolveInheritance();

        for (CustomLayoutDefinition layout : layouts) {
            layout.initialize(mVarResolver);
        }
    }

    private void createVariableResolver() {
        mVarResolver = new VariableResolver(variables);
    }

    public CustomLayoutDefinition getDefaultLayout() {
        // Throws when no layouts were added.
        return layouts.get(0);
    }

    private void resolveInheritance() {

        // For each layout, collects the names up its "extends" chain, farthest ancestor first, and
        // ends with the layout's own name.
        for (int i = 0; i < layouts.size(); i++) {
            CustomLayoutDefinition child = layouts.get(i);
            ArrayList<String> hierarchy = new ArrayList<>();
            CustomLayoutDefinition ancestor = child;
            // Example: if C extends B and B extends A, the loop builds [B], then [A, B], and stops
            // at A; adding C gives [A, B, C]. A parent name that matches no layout makes getLayout
            // return null and ends the walk.
            while (ancestor != null && ancestor.parentLayout != null) {
                hierarchy.add(0, ancestor.parentLayout);
                ancestor = getLayout(ancestor.parentLayout);
            }

            hierarchy.add(child.name);
            if (hierarchy.size() > 1) {
                // Layouts with no parent keep their original object. Entries are replaced in
                // place, so a lookup for an ancestor that sits earlier in the list finds its
                // already merged version.
                layouts.set(i, createLayoutFromInheritance(child, hierarchy));
            }
        }
    }

    private CustomLayoutDefinition getLayout(String name) {
        for (CustomLayoutDefinition layout : layouts) {
            // Matches by exact name and returns the first hit.
            if (layout.name.equals(name)) return layout;
        }
        return null;
    }

    public int getLayoutIndex(String name) {
        for (int i = 0; i < layouts.size(); i++) {
            if (layouts.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Levels are merged in list order, from the farthest ancestor inward and last the layout itself,
     * so every later level overrides values set by earlier ones.
     */
    private CustomLayoutDefinition createLayoutFromInheritance(CustomLayoutDefinition child, ArrayList<String> hierarchy) {
        // The copy starts with no views, so the first level that has views contributes copies of
        // them. A view id seen again at a later level is merged into the existing view instead of
        // being added twice. Levels whose name matches no layout are skipped.
        CustomLayoutDefinition newChild = child.copy();
        for (int i = 0; i < hierarchy.size(); i++) {
            String levelName = hierarchy.get(i);
            CustomLayoutDefinition level = getLayout(levelName);
            if (level != null) {
                newChild.mergeWith(level);
                for (CustomViewDefinition levelViewDef : level.views) {
                    CustomViewDefinition childViewDef = newChild.getView(levelViewDef.id);

                    if (childViewDef == null) {
                        newChild.views.add(levelViewDef.copy());
                    } else {
                        childViewDef.mergeWith(levelViewDef);
                    }
                }
            }
        }
        return newChild;
    }

    public int selectLayout(CursorRow row) {
        try {
            return selectLayout(row, false);
        } catch (Exception e) {
            return 0;
        }
    }

    public int selectLayout(CursorRow row, boolean selected) throws NoSelectedLayoutSelectorsDefinedException {
        if (layoutSelectors == null && selectedLayoutSelectors == null) {
            return 0;
        }

        String result;
        if (selected) {
            // With no selected-state selectors, or an empty group, the caller gets
            // NoSelectedLayoutSelectorsDefinedException instead of a default index.
            if (selectedLayoutSelectors == null || selectedLayoutSelectors.size() == 0) {
                throw new NoSelectedLayoutSelectorsDefinedException();
            }

            result = selectedLayoutSelectors.evaluate(row);
        } else {
            result = layoutSelectors.evaluate(row);
        }

        // A null result, or a name that matches no layout, gives index 0; a result naming the
        // third layout gives 2.
        if (result != null) {
            int index = getLayoutIndex(result);
            if (index != -1) {
                return index;
            }
        }
        return 0;
    }

    public CustomLayoutDefinition getLayoutAt(int position) {
        return layouts.get(position);
    }

    public ArrayList<CustomLayoutDefinition> getLayouts() {
        return layouts;
    }

    public void addLayout(CustomLayoutDefinition customLayoutDefinition) {
        layouts.add(customLayoutDefinition);
    }

    public void addVariable(VariableDefinition variableDefinition) {
        variables.add(variableDefinition);
    }

    public void setLayoutSelector(SelectorsGroupDefinition layoutSelector) {
        layoutSelectors = layoutSelector;
    }

    public void setSelectedLayoutSelector(SelectorsGroupDefinition selectedLayoutSelector) {
        selectedLayoutSelectors = selectedLayoutSelector;
    }

    public int size() {
        return layouts != null ? layouts.size() : 0;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public class NoSelectedLayoutSelectorsDefinedException extends Exception {
        @Override
        public String getMessage() {
            return "No selected layout selectors defined";
        }
    }
}
