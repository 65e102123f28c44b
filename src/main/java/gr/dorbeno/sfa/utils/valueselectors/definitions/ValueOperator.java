/*
 * Comparison and logic operators for selector definitions, each tied to the name used for it in
 * XML.
 */
package gr.dorbeno.sfa.utils.valueselectors.definitions;

public enum ValueOperator {
    EQUALS("equals"),
    NOT_EQUALS("notEquals"),
    GREATER_OR_EQUAL("greaterOrEqual"),
    GREATER("greaterThan"),
    LESS_OR_EQUAL("lessOrEqual"),
    LESS("lessThan"),
    IN("in"),
    NOT_IN("notIn"),
    AND("and"),
    OR("or"),
    IS_ODD_NUMBER("isOddNumber"),
    IS_NULL("isNull"),
    IS_EMPTY("isEmpty"),
    IS_NOT_NULL("isNotNull"),
    IS_NOT_EMPTY("isNotEmpty"),
    /**
     * EvaluatorParser gives this operator to defaultResult entries, which have no comparison.
     */
    NO_OPERATOR("-")
    ;

    private String type;

    ValueOperator(String type){
        this.type = type;
    }

    /**
     * Matches the XML name, ignoring case; for example "GREATERTHAN" gives GREATER. A null or
     * unknown name gives null rather than an exception.
     */
    public static ValueOperator fromString(String str) {
        if (str != null) {
            for (ValueOperator operator : ValueOperator.values()) {
                if (str.equalsIgnoreCase(operator.type)) {
                    return operator;
                }
            }
        }
        return null;
    }
}
