/*
 * Plain holder for a map's query and the names of its latitude, longitude and data key columns.
 */
package gr.dorbeno.sfa.ui.maps.cursormap;

import gr.dorbeno.sfa.utils.query.QueryParts;

/**
 * Holds Specific Map Object Params.
 */
public class MapParams {
    public QueryParts query;
    public String latitudeColumn;
    public String longitudeColumn;
    public String dataKey;

}
