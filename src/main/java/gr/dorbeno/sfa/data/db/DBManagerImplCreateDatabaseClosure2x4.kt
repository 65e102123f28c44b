package gr.dorbeno.sfa.data.db

/**
 * Returns the captured query text unchanged on each call, like the 2x1 supplier.
 */
internal class DBManagerImplCreateDatabaseClosure2x4(private val query: String) : Function0<String> {
    override fun invoke(): String {
        return query
    }
}
