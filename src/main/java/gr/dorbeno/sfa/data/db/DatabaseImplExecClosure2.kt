package gr.dorbeno.sfa.data.db

/**
 * Builds a message with the SQL and its arguments, each turned to text by ArgumentText and joined
 * by commas.
 */
internal class DatabaseImplExecClosure2(private val sql: String, private val args: Array<out Any?>) : Function0<String> {
    override fun invoke(): String {
        return "Executing query $sql \n with args ${args.joinToString(",", transform = ArgumentText)}"
    }
}
