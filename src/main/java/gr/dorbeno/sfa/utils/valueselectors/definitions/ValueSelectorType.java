/*
 * Kinds of value selector, each tied to the name used for it in XML.
 */
package gr.dorbeno.sfa.utils.valueselectors.definitions;

public enum ValueSelectorType {
    COLUMN("column"),
    COMPOUND("compound"),
    INDEX("index"),
    CONSTANT("constant"),
    CHECK("check");

    private String type;

    ValueSelectorType(String type){
        this.type = type;
    }

    /**
     * Matches the XML name, ignoring case. A null or unknown name gives null, which leaves the
     * COLUMN default in place in ValueSelectorDefinition's XML constructor.
     */
    public static ValueSelectorType fromString(String str) {
        if (str != null) {
            for (ValueSelectorType selectorType : ValueSelectorType.values()) {
                if (str.equalsIgnoreCase(selectorType.type)) {
                    return selectorType;
                }
            }
        }

        return null;
    }
}
