/*
 * Holds one parent-to-child column relation as RelationsXmlParser fills it.
 */
package gr.dorbeno.sfa.db.schema.data;

public class DBRelation {
    public String name;
    public String parentTable;
    public String parentColumn;
    public String childTable;
    public String childColumn;

}
