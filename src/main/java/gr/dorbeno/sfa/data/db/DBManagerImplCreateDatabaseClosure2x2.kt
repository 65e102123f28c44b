package gr.dorbeno.sfa.data.db

/**
 * Joins the captured index items into one string, separating them with CRLF line breaks.
 */
internal class DBManagerImplCreateDatabaseClosure2x2(private val indices: List<Any?>) : Function0<String> {
    override fun invoke(): String {
        return indices.joinToString("\r\n")
    }
}
