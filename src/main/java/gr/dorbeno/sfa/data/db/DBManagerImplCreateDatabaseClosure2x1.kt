package gr.dorbeno.sfa.data.db

/**
 * Returns the captured query text unchanged each time it is invoked.
 */
internal class DBManagerImplCreateDatabaseClosure2x1(private val query: String) : Function0<String> {
    override fun invoke(): String {
        return query
    }
}
