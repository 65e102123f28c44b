package gr.dorbeno.sfa.data.repos.entities

/**
 * Representation of a constant
 */
data class DataEntity(
    /* The displayed name of the constant */
    val name: String,
    /* The id record of the constant */
    val id: String,
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var description: String = ""

    /** The error met while handling the entity; empty when there was none. */
    var error: String = ""
}
