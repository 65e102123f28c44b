package gr.dorbeno.sfa.ui.detailsview.data;

import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;

import java.util.HashMap;

/**
 * Helper class that is a container for the data received for the details view fields. The class stores each field
 * data along with its item definition for fast access.
 */
public class DetailsData {

    /**
     * Keyed by field name; setting a name a second time replaces its earlier datum.
     */
    HashMap<String, DetailsDatum> mData = new HashMap<>();

    /**
     * Set the data for the field named name. The definition holds further details for the field.
     *
     * @param name       The name of the field
     * @param data       The string data of the field
     * @param definition The definition of the field
     */
    public void set(String name, String data, ItemDefinition definition) {
        mData.put(name, new DetailsDatum(data, definition));
    }

    /**
     * Returns the live map, so changes by callers alter this container.
     */
    public HashMap<String, DetailsDatum> getData() {
        return mData;
    }

}
