package gr.dorbeno.sfa.data.db

/**
 * Builds a message naming the SQL being executed, without arguments.
 */
internal class DatabaseImplExecClosure5(private val sql: String) : Function0<String> {
    override fun invoke(): String {
        return "Executing query $sql"
    }
}
