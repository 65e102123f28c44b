/*
 * Kinds of change that Store reports to its listeners; CLEAR goes to onDataCleared and the others
 * go to onDataChanged.
 */
package gr.dorbeno.sfa.utils.store;

public enum ChangeType {
    CHANGE,
    DELETE,
    CLEAR,
    HEADER
}
