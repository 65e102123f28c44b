package gr.dorbeno.sfa.documents;

/**
 * Enumeration with all possible item insertion modes
 */
public enum ItemInsertMode {

    /* an unconditional new line representing this item is always added */
    ALWAYS_NEW

}
