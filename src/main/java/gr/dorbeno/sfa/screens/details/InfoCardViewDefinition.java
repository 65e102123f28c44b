/*
 * Holds an ordered, growable list of info-item definitions that callers build up one at a time
 * through add and read back through the getter.
 */
package gr.dorbeno.sfa.screens.details;

import gr.dorbeno.sfa.commands.parsers.infocard.DetailInfoDefinition;

import java.util.ArrayList;

public class InfoCardViewDefinition {
    private ArrayList<DetailInfoDefinition> mItemDefinitions;


    public InfoCardViewDefinition(String widgetID) {
        mItemDefinitions = new ArrayList<>();
    }


    /**
     * Returns the backing list itself, so changes made by callers show up in this definition.
     */
    public ArrayList<DetailInfoDefinition> getmItemDefinitions() {
        return mItemDefinitions;
    }

    public void add(DetailInfoDefinition iDef) {
        mItemDefinitions.add(iDef);
    }
}
