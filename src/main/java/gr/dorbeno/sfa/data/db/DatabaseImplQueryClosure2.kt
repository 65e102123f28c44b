/*
 * Builds a message with the query SQL and its string arguments joined by commas.
 */
package gr.dorbeno.sfa.data.db

internal class DatabaseImplQueryClosure2(private val sql: String, private val args: Array<String>) : Function0<String> {
    override fun invoke(): String {
        return "Running query $sql \n with args ${args.joinToString(",")}"
    }
}
